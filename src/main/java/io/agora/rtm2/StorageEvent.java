package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

public class StorageEvent {
    /**
     * Channel type, for channel metadata.
     */
    public RtmConstants.RtmChannelType channelType = RtmConstants.RtmChannelType.NONE;

    /**
     * Storage type: channel or user metadata.
     */
    public RtmConstants.RtmStorageType storageType = RtmConstants.RtmStorageType.NONE;

    /**
     * Event type.
     */
    public RtmConstants.RtmStorageEventType eventType = RtmConstants.RtmStorageEventType.NONE;

    /**
     * The channel name or the user id whose metadata changed.
     */
    public String target = "";

    /**
     * The metadata after the change.
     */
    public Metadata data = null;

    /**
     * Constructor for internal use.
     * @param channelType Channel type.
     * @param storageType Storage type.
     * @param eventType Event type.
     * @param target Channel name or user id.
     * @param data The metadata.
     */
    @CalledByNative
    public StorageEvent(int channelType, int storageType, int eventType, String target, Metadata data) {
        this.channelType = RtmConstants.RtmChannelType.getEnum(channelType);
        this.storageType = RtmConstants.RtmStorageType.getEnum(storageType);
        this.eventType = RtmConstants.RtmStorageEventType.getEnum(eventType);
        this.target = target;
        this.data = data;
    }
}
