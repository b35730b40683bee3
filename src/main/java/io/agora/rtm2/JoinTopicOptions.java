package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

/**
 * Type for setting what qos you want to send to the channel.
 */
public class JoinTopicOptions {
    /**
     * Message QoS setting. Default is UNORDERED.
     */
    public RtmConstants.RtmMessageQos messageQos = RtmConstants.RtmMessageQos.UNORDERED;

    /**
     * Message priority setting. Default is NORMAL.
     */
    public RtmConstants.RtmMessagePriority priority = RtmConstants.RtmMessagePriority.NORMAL;

    /**
     * Whether to synchronize this message with media data. Default is false.
     */
    public boolean syncWithMedia = false;

    /**
     * topic extension meta.
     */
    public String topicMeta = "";

    /**
     * Get the message Qos.
     *
     * @return The message qos of enum value
     */
    @CalledByNative
    public int getMessageQos() {
        // The getters hand native an int from getValue rather than the enum itself; native sees
        // only that mapped number.
        return RtmConstants.RtmMessageQos.getValue(messageQos);
    }

    /**
     * Get the message priority.
     *
     * @return The message priority of enum value
     */
    @CalledByNative
    public int getMessagePriority() {
        // Same conversion for priority; it defaults to NORMAL and messageQos to UNORDERED when the
        // caller sets nothing.
        return RtmConstants.RtmMessagePriority.getValue(priority);
    }

    /**
     * Get whether the message synchronizes media data.
     *
     * @return Whether the message synchronizes media data
     */
    @CalledByNative
    public boolean isSyncWithMedia() {
        return syncWithMedia;
    }

    /**
     * Get topic meta value
     *
     * @return topic meta value
     */
    @CalledByNative
    public String getTopicMeta() {
        return topicMeta;
    }
}
