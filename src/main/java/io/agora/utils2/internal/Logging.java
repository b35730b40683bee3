package io.agora.utils2.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SDK logging, written through java.util.logging under the logger "io.agora.rtm2".
 */
public class Logging {
    private static final Logger LOGGER = Logger.getLogger("io.agora.rtm2");

    /**
     * Logs a debug message.
     * @param tag The class or area the message comes from.
     * @param message The message.
     */
    public static void d(String tag, String message) {
        LOGGER.log(Level.FINE, tag + ": " + message);
    }

    /**
     * Logs a warning.
     * @param tag The class or area the message comes from.
     * @param message The message.
     */
    public static void w(String tag, String message) {
        LOGGER.log(Level.WARNING, tag + ": " + message);
    }
}
