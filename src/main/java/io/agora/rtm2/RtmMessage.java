package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

/**
 * The payload of a message: a String or a byte[].
 */
public class RtmMessage {
    private final Object data;
    private final RtmConstants.RtmMessageType type;

    /**
     * Constructor for internal use, for a string message.
     * @param data The message.
     */
    @CalledByNative
    public RtmMessage(String data) {
        this.data = data;
        this.type = RtmConstants.RtmMessageType.STRING;
    }

    /**
     * Constructor for internal use, for a binary message.
     * @param data The message.
     */
    @CalledByNative
    public RtmMessage(byte[] data) {
        this.data = data;
        this.type = RtmConstants.RtmMessageType.BINARY;
    }

    /**
     * @return The message: a String when getType() is STRING, else a byte[].
     */
    public Object getData() {
        return data;
    }

    /**
     * @return Which of the two the message holds.
     */
    public RtmConstants.RtmMessageType getType() {
        return type;
    }
}
