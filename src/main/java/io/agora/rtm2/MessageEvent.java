package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

public class MessageEvent {
    /**
     * Channel type.
     */
    public RtmConstants.RtmChannelType channelType = RtmConstants.RtmChannelType.NONE;

    /**
     * Channel name.
     */
    public String channelName = "";

    /**
     * Topic name of the message.
     */
    public String topicName = "";

    /**
     * Message object.
     */
    public RtmMessage message = null;

    /**
     * User ( User ID ) to which the message is published.
     */
    public String publisher = "";

    /**
     * User message type.
     */
    public String customType = "";

    /**
     * Constructor.
     */
    public MessageEvent() {
    }

    /**
     * Constructor for internal use.
     * @param channelType Channel type.
     * @param channelName Channel name.
     * @param topicName Topic name of the message.
     * @param message Message object.
     * @param publisher User ( User ID ) to which the message is published.
     * @param customType User message type.
     */
    @CalledByNative
    public MessageEvent(int channelType, String channelName, String topicName,
                        RtmMessage message, String publisher, String customType) {
        // Only channelType is converted; the other arguments, including the RtmMessage, are stored
        // by reference without null checks, so the "" and null defaults apply only after the
        // no-arg constructor.
        this.channelType = RtmConstants.RtmChannelType.getEnum(channelType);
        this.channelName = channelName;
        this.topicName = topicName;
        this.message = message;
        this.publisher = publisher;
        this.customType = customType;
    }
}
