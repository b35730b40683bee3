package io.agora.rtm2;

/**
 * Proxy configuration, handed to native with the RtmConfig. It has no settings yet.
 */
public class RtmProxyConfig {
}
