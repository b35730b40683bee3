package io.agora.rtm2;

/**
 * Channel and user metadata.
 */
public abstract class RtmStorage {
    /**
     * Creates an empty metadata instance to pass to the methods below.
     * @return The metadata, or null when it can't be created.
     */
    public abstract Metadata createMetadata();

    /**
     * Sets (adds or overwrites) channel metadata items.
     * @param channelName Channel name.
     * @param channelType Channel type.
     * @param data Metadata made by createMetadata.
     * @param options Metadata options, or null for the defaults.
     * @param lock Name of a lock the caller must hold, or "" for none.
     * @param callback Result callback.
     */
    public abstract void setChannelMetadata(String channelName, RtmConstants.RtmChannelType channelType, Metadata data, MetadataOptions options, String lock, ResultCallback<Void> callback);

    /**
     * Updates existing channel metadata items. Parameters as in setChannelMetadata.
     */
    public abstract void updateChannelMetadata(String channelName, RtmConstants.RtmChannelType channelType, Metadata data, MetadataOptions options, String lock, ResultCallback<Void> callback);

    /**
     * Removes the given channel metadata items, or all of them when data holds none. Parameters as
     * in setChannelMetadata.
     */
    public abstract void removeChannelMetadata(String channelName, RtmConstants.RtmChannelType channelType, Metadata data, MetadataOptions options, String lock, ResultCallback<Void> callback);

    /**
     * Gets a channel's metadata.
     * @param channelName Channel name.
     * @param channelType Channel type.
     * @param callback Result callback.
     */
    public abstract void getChannelMetadata(String channelName, RtmConstants.RtmChannelType channelType, ResultCallback<Metadata> callback);

    /**
     * Sets (adds or overwrites) user metadata items.
     * @param userId User id.
     * @param data Metadata made by createMetadata.
     * @param options Metadata options, or null for the defaults.
     * @param callback Result callback.
     */
    public abstract void setUserMetadata(String userId, Metadata data, MetadataOptions options, ResultCallback<Void> callback);

    /**
     * Updates existing user metadata items. Parameters as in setUserMetadata.
     */
    public abstract void updateUserMetadata(String userId, Metadata data, MetadataOptions options, ResultCallback<Void> callback);

    /**
     * Removes the given user metadata items, or all of them when data holds none. Parameters as in
     * setUserMetadata.
     */
    public abstract void removeUserMetadata(String userId, Metadata data, MetadataOptions options, ResultCallback<Void> callback);

    /**
     * Gets a user's metadata.
     * @param userId User id.
     * @param callback Result callback.
     */
    public abstract void getUserMetadata(String userId, ResultCallback<Metadata> callback);

    /**
     * Subscribes to the changes of a user's metadata.
     * @param userId User id.
     * @param callback Result callback.
     */
    public abstract void subscribeUserMetadata(String userId, ResultCallback<Void> callback);

    /**
     * Unsubscribes from the changes of a user's metadata.
     * @param userId User id.
     * @param callback Result callback.
     */
    public abstract void unsubscribeUserMetadata(String userId, ResultCallback<Void> callback);
}
