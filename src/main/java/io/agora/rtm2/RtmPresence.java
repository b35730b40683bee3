package io.agora.rtm2;

import java.util.ArrayList;

/**
 * Who is where, and the users' presence states.
 */
public abstract class RtmPresence {
    /**
     * Lists the users in a channel.
     * @param channelName Channel name.
     * @param channelType Channel type.
     * @param options Presence options, or null for the defaults.
     * @param callback Result callback.
     */
    public abstract void whoNow(String channelName, RtmConstants.RtmChannelType channelType, PresenceOptions options, ResultCallback<WhoNowResult> callback);

    /**
     * Lists the channels a user is in.
     * @param userId User id.
     * @param callback Result callback.
     */
    public abstract void whereNow(String userId, ResultCallback<WhereNowResult> callback);

    /**
     * Sets (adds or overwrites) items of the caller's state in a channel.
     * @param channelName Channel name.
     * @param channelType Channel type.
     * @param items State items.
     * @param callback Result callback.
     */
    public abstract void setState(String channelName, RtmConstants.RtmChannelType channelType, ArrayList<StateItem> items, ResultCallback<Void> callback);

    /**
     * Removes items of the caller's state in a channel, or all of them when keys is empty.
     * @param channelName Channel name.
     * @param channelType Channel type.
     * @param keys Keys of the items.
     * @param callback Result callback.
     */
    public abstract void removeState(String channelName, RtmConstants.RtmChannelType channelType, ArrayList<String> keys, ResultCallback<Void> callback);

    /**
     * Gets a user's state in a channel.
     * @param channelName Channel name.
     * @param channelType Channel type.
     * @param userId User id.
     * @param callback Result callback.
     */
    public abstract void getState(String channelName, RtmConstants.RtmChannelType channelType, String userId, ResultCallback<UserState> callback);
}
