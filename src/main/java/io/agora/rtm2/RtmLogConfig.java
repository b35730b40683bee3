package io.agora.rtm2;

/**
 * Log configuration, handed to native with the RtmConfig. It has no settings yet.
 */
public class RtmLogConfig {
}
