package io.agora.rtm2;

/**
 * Encryption configuration, handed to native with the RtmConfig. It has no settings yet.
 */
public class RtmEncryptionConfig {
}
