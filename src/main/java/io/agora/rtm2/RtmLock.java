package io.agora.rtm2;

import java.util.ArrayList;

/**
 * Locks of a channel.
 */
public abstract class RtmLock {
    /**
     * Creates a lock.
     * @param channelName Channel name.
     * @param channelType Channel type.
     * @param lockName Lock name.
     * @param ttl Time to live of the lock, in seconds.
     * @param callback Result callback.
     */
    public abstract void setLock(String channelName, RtmConstants.RtmChannelType channelType, String lockName, int ttl, ResultCallback<Void> callback);

    /**
     * Gets the channel's locks.
     * @param channelName Channel name.
     * @param channelType Channel type.
     * @param callback Result callback.
     */
    public abstract void getLocks(String channelName, RtmConstants.RtmChannelType channelType, ResultCallback<ArrayList<LockDetail>> callback);

    /**
     * Removes a lock.
     * @param channelName Channel name.
     * @param channelType Channel type.
     * @param lockName Lock name.
     * @param callback Result callback.
     */
    public abstract void removeLock(String channelName, RtmConstants.RtmChannelType channelType, String lockName, ResultCallback<Void> callback);

    /**
     * Acquires a lock.
     * @param channelName Channel name.
     * @param channelType Channel type.
     * @param lockName Lock name.
     * @param retry Whether to wait for the lock when another user holds it.
     * @param callback Result callback.
     */
    public abstract void acquireLock(String channelName, RtmConstants.RtmChannelType channelType, String lockName, boolean retry, ResultCallback<Void> callback);

    /**
     * Releases a lock the caller holds.
     * @param channelName Channel name.
     * @param channelType Channel type.
     * @param lockName Lock name.
     * @param callback Result callback.
     */
    public abstract void releaseLock(String channelName, RtmConstants.RtmChannelType channelType, String lockName, ResultCallback<Void> callback);

    /**
     * Frees a lock that the given user holds.
     * @param channelName Channel name.
     * @param channelType Channel type.
     * @param lockName Lock name.
     * @param owner User id of the holder.
     * @param callback Result callback.
     */
    public abstract void revokeLock(String channelName, RtmConstants.RtmChannelType channelType, String lockName, String owner, ResultCallback<Void> callback);
}
