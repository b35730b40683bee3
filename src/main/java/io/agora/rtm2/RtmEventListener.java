package io.agora.rtm2;

/**
 * Receives the events of an RTM client. Every method does nothing unless overridden.
 */
public interface RtmEventListener {
    /**
     * A message arrived in a subscribed message channel or a subscribed topic.
     * @param event The message event.
     */
    default void onMessageEvent(MessageEvent event) {}

    /**
     * A presence event arrived.
     * @param event The presence event.
     */
    default void onPresenceEvent(PresenceEvent event) {}

    /**
     * A topic event arrived.
     * @param event The topic event.
     */
    default void onTopicEvent(TopicEvent event) {}

    /**
     * A lock event arrived.
     * @param event The lock event.
     */
    default void onLockEvent(LockEvent event) {}

    /**
     * A storage event arrived.
     * @param event The storage event.
     */
    default void onStorageEvent(StorageEvent event) {}

    /**
     * The connection state of the client or of a stream channel changed.
     * @param channelName The stream channel's name, or "" for the client.
     * @param state The new state.
     * @param reason The reason of the change.
     */
    default void onConnectionStateChange(String channelName, RtmConstants.RtmConnectionState state,
                                         RtmConstants.RtmConnectionChangeReason reason) {}

    /**
     * The token will expire soon.
     * @param channelName The stream channel's name, or "" for the client's token.
     */
    default void onTokenPrivilegeWillExpire(String channelName) {}
}
