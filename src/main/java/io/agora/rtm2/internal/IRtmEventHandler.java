/*
 * Declares every callback through which native code hands the SDK asynchronous events and request
 * results. Push events come as ready-built objects such as MessageEvent or TopicEvent, while most
 * results come as a request id, any payload and an int error code. An implementation uses the id
 * to find the caller's stored callback, so a result is useful only after the request that produced
 * its id was registered. All methods are marked as called from native code, so renaming one or
 * changing its parameters breaks the native side's lookup.
 */
package io.agora.rtm2.internal;

import io.agora.base.internal.CalledByNative;
import io.agora.rtm2.ChannelInfo;
import io.agora.rtm2.LockDetail;
import io.agora.rtm2.LockEvent;
import io.agora.rtm2.MessageEvent;
import io.agora.rtm2.PresenceEvent;
import io.agora.rtm2.StorageEvent;
import io.agora.rtm2.TopicEvent;
import io.agora.rtm2.UserState;

/**
 * Events and request results that native hands to the SDK. Results carry the request id that
 * native wrote into the request's RequestInfo, and an error code that is 0 on success.
 */
public interface IRtmEventHandler {
    @CalledByNative
    void onMessageEvent(MessageEvent event);

    @CalledByNative
    void onPresenceEvent(PresenceEvent event);

    @CalledByNative
    void onTopicEvent(TopicEvent event);

    @CalledByNative
    void onLockEvent(LockEvent event);

    @CalledByNative
    void onStorageEvent(StorageEvent event);

    /**
     * State and reason come as raw ints, and converting them to constants is left to the
     * implementation.
     */
    @CalledByNative
    void onConnectionStateChange(String channelName, int state, int reason);

    @CalledByNative
    void onTokenPrivilegeWillExpire(String channelName);

    /**
     * Every result method that takes a request id places it first and the error code last,
     * whatever payload sits between.
     */
    @CalledByNative
    void onJoinResult(long requestId, int errorCode);

    @CalledByNative
    void onLeaveResult(long requestId, int errorCode);

    @CalledByNative
    void onJoinTopicResult(long requestId, int errorCode);

    @CalledByNative
    void onLeaveTopicResult(long requestId, int errorCode);

    /**
     * The two arrays split the requested publishers the same way SubscribeTopicResult does with
     * its succeedUsers and failedUsers lists.
     */
    @CalledByNative
    void onSubscribeTopicResult(long requestId, String[] succeedUsers, String[] failedUsers, int errorCode);

    @CalledByNative
    void onSubscribeResult(long requestId, int errorCode);

    @CalledByNative
    void onPublishResult(long requestId, int errorCode);

    /**
     * Unlike the other results, login carries no request id, so its callback cannot be matched by
     * id.
     */
    @CalledByNative
    void onLoginResult(int errorCode);

    @CalledByNative
    void onSetChannelMetadataResult(long requestId, int errorCode);

    @CalledByNative
    void onUpdateChannelMetadataResult(long requestId, int errorCode);

    @CalledByNative
    void onRemoveChannelMetadataResult(long requestId, int errorCode);

    /**
     * @param data Handle of the native metadata holding the result.
     */
    @CalledByNative
    void onGetChannelMetadataResult(long requestId, long data, int errorCode);

    @CalledByNative
    void onSetUserMetadataResult(long requestId, int errorCode);

    @CalledByNative
    void onUpdateUserMetadataResult(long requestId, int errorCode);

    @CalledByNative
    void onRemoveUserMetadataResult(long requestId, int errorCode);

    /**
     * @param data Handle of the native metadata holding the result.
     */
    @CalledByNative
    void onGetUserMetadataResult(long requestId, long data, int errorCode);

    @CalledByNative
    void onSubscribeUserMetadataResult(long requestId, int errorCode);

    @CalledByNative
    void onSetLockResult(long requestId, int errorCode);

    @CalledByNative
    void onRemoveLockResult(long requestId, int errorCode);

    @CalledByNative
    void onReleaseLockResult(long requestId, int errorCode);

    /**
     * @param errorDetails The lock's owner when another user holds it, else "".
     */
    @CalledByNative
    void onAcquireLockResult(long requestId, String errorDetails, int errorCode);

    @CalledByNative
    void onRevokeLockResult(long requestId, int errorCode);

    @CalledByNative
    void onGetLocksResult(long requestId, LockDetail[] lockDetailList, int errorCode);

    /**
     * userCount and nextPage line up with WhoNowResult's totalOccupancy and nextPage.
     */
    @CalledByNative
    void onWhoNowResult(long requestId, UserState[] userStateList, long userCount, String nextPage, int errorCode);

    /**
     * channelCount lines up with WhereNowResult's totalChannel.
     */
    @CalledByNative
    void onWhereNowResult(long requestId, ChannelInfo[] channels, long channelCount, int errorCode);

    @CalledByNative
    void onPresenceSetStateResult(long requestId, int errorCode);

    @CalledByNative
    void onPresenceRemoveStateResult(long requestId, int errorCode);

    /**
     * A single UserState is returned, for the one user asked about.
     */
    @CalledByNative
    void onPresenceGetStateResult(long requestId, UserState state, int errorCode);
}
