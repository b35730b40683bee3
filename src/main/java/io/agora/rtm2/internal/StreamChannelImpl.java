/*
 * Wraps a native stream-channel handle and turns each channel operation into a call on that
 * handle, reporting outcomes to ResultCallback objects through the attached RtmClientImpl. Join,
 * leave, joinTopic, leaveTopic and subscribeTopic register their callback with the client under
 * its callback lock, to be completed later. RenewToken, publish, unsubscribe and user-list queries
 * answer at once from the native return code. Attach must run before any operation, since failure
 * reporting goes through the client. After release zeroes the handle, later operations fail with
 * INSTANCE_ALREADY_RELEASED and getChannelName returns an empty string.
 */
package io.agora.rtm2.internal;

import io.agora.rtm2.ErrorInfo;
import io.agora.rtm2.JoinChannelOptions;
import io.agora.rtm2.JoinTopicOptions;
import io.agora.rtm2.PublishOptions;
import io.agora.rtm2.ResultCallback;
import io.agora.rtm2.RtmClient;
import io.agora.rtm2.RtmConstants;
import io.agora.rtm2.StreamChannel;
import io.agora.rtm2.SubscribeTopicResult;
import io.agora.rtm2.TopicOptions;

import java.util.ArrayList;

public class StreamChannelImpl extends StreamChannel {
    private static final String TAG = StreamChannelImpl.class.getSimpleName();
    /**
     * Client used for callback maps, the leave queue and failure reporting; it is set only by
     * attach and is dereferenced by operations even on the released path.
     */
    private RtmClientImpl mRtmClient;
    /**
     * Native handle. 0 means released, and each operation checks it before passing the handle to
     * native code.
     */
    private long mNativeChannel = 0L;

    public StreamChannelImpl(long nativeChannel) {
        mNativeChannel = nativeChannel;
    }

    /**
     * Stores the client and hands this channel to its addChannel. A null argument is stored
     * without registering, which leaves later operations with no client to report through.
     */
    public synchronized void attach(RtmClient rtmClient) {
        mRtmClient = (RtmClientImpl) rtmClient;
        if (mRtmClient != null) {
            mRtmClient.addChannel(this);
        }
    }

    /**
     * Counterpart of attach. mRtmClient is kept after removal, so calls made after release can
     * still report INSTANCE_ALREADY_RELEASED through it.
     */
    private synchronized void detach() {
        if (mRtmClient != null) {
            mRtmClient.removeChannel(this);
        }
    }

    /**
     * Idempotent: a second call returns INSTANCE_ALREADY_RELEASED without touching native code.
     * The channel is detached from the client before the handle is destroyed. Zeroing the handle
     * afterward sends later operations into their released branch rather than passing a destroyed
     * handle to native code. The whole method is synchronized with the other operations, so the
     * handle cannot be zeroed partway through one of them.
     */
    @Override
    public synchronized RtmConstants.RtmErrorCode release() {
        if (mNativeChannel == 0L) {
            return RtmConstants.RtmErrorCode.INSTANCE_ALREADY_RELEASED;
        }

        detach();
        int errorCode = nativeDestroy(mNativeChannel);
        mNativeChannel = 0L;
        return RtmConstants.RtmErrorCode.getEnum(errorCode);
    }

    /**
     * Asynchronous. Null options become defaults. On a native OK the callback is stored in
     * mJoinCallback under the requestId that the native call wrote into the fresh RequestInfo, and
     * it is completed later. On an immediate error code the callback is completed at once through
     * processFailureCallback and nothing is stored.
     */
    @Override
    public synchronized void join(JoinChannelOptions options, ResultCallback<Void> callback) {
        if (mNativeChannel == 0L) {
            mRtmClient.processFailureCallback(callback,
                    RtmConstants.RtmErrorCode.INSTANCE_ALREADY_RELEASED,
                    mRtmClient.getCurrentMethodName());
            return;
        }

        if (options == null) {
            options = new JoinChannelOptions();
        }

        RequestInfo requestInfo;
        // The native call and the map insert run inside one critical section on the client's
        // callback lock. Any code that takes this lock to look up the requestId therefore finds
        // the callback already stored.
        synchronized (mRtmClient.mRtmCallbackLock) {
            requestInfo = new RequestInfo();
            int error_code = nativeJoin(mNativeChannel, options, requestInfo);
            RtmConstants.RtmErrorCode errorCode = RtmConstants.RtmErrorCode.getEnum(error_code);
            if (errorCode == RtmConstants.RtmErrorCode.OK) {
                mRtmClient.mJoinCallback.put(requestInfo.requestId, callback);
            } else {
                mRtmClient.processFailureCallback(callback,
                        errorCode,
                        mRtmClient.getCurrentMethodName());
            }
        }
    }

    /**
     * Synchronous: no request id or stored callback. The native return code goes straight to
     * processCallback, which decides between success and failure.
     */
    @Override
    public synchronized void renewToken(String token, ResultCallback<Void> callback) {
        if (mNativeChannel == 0L) {
            mRtmClient.processFailureCallback(callback,
                    RtmConstants.RtmErrorCode.INSTANCE_ALREADY_RELEASED,
                    mRtmClient.getCurrentMethodName());
            return;
        }

        int error_code = nativeRenewToken(mNativeChannel, token);
        mRtmClient.processCallback(error_code, callback, mRtmClient.getCurrentMethodName());
    }

    /**
     * Unlike join, leave callbacks go into an ordered queue rather than a map keyed by request id.
     * The callback is appended before the native call and removed again if that call fails.
     */
    @Override
    public synchronized void leave(ResultCallback<Void> callback) {
        if (mNativeChannel == 0L) {
            mRtmClient.processFailureCallback(callback,
                    RtmConstants.RtmErrorCode.INSTANCE_ALREADY_RELEASED,
                    mRtmClient.getCurrentMethodName());
            return;
        }

        RequestInfo requestInfo;
        synchronized (mRtmClient.mRtmCallbackLock) {
            mRtmClient.mLeaveCallback.offerLast(callback);
            requestInfo = new RequestInfo();
            int error_code = nativeLeave(mNativeChannel, requestInfo);
            RtmConstants.RtmErrorCode errorCode = RtmConstants.RtmErrorCode.getEnum(error_code);
            if (errorCode != RtmConstants.RtmErrorCode.OK) {
                // Drops the callback appended above. The callback lock is still held, so no other
                // leave can have queued behind it, and the last entry is this one.
                mRtmClient.mLeaveCallback.pollLast();
                mRtmClient.processFailureCallback(callback,
                        errorCode,
                        mRtmClient.getCurrentMethodName());
            }
        }
    }

    /**
     * Unlike the other operations, there is no callback to fail, so a released channel yields an
     * empty name instead of an error.
     */
    @Override
    public synchronized String getChannelName() {
        if (mNativeChannel == 0L) {
            return "";
        }
        return nativeGetChannelName(mNativeChannel);
    }

    /**
     * Same flow as join, including the default options and the lock-guarded registration. Here the
     * pending callback is keyed by requestId in mJoinTopicCallback.
     */
    @Override
    public synchronized void joinTopic(String topic, JoinTopicOptions options, ResultCallback<Void> callback)
    {
        if (mNativeChannel == 0L) {
            mRtmClient.processFailureCallback(callback,
                    RtmConstants.RtmErrorCode.INSTANCE_ALREADY_RELEASED,
                    mRtmClient.getCurrentMethodName());
            return;
        }
        if (options == null) {
            options = new JoinTopicOptions();
        }
        RequestInfo requestInfo;
        synchronized (mRtmClient.mRtmCallbackLock) {
            requestInfo = new RequestInfo();
            int error_code = nativeJoinTopic(mNativeChannel, topic, options, requestInfo);
            RtmConstants.RtmErrorCode errorCode = RtmConstants.RtmErrorCode.getEnum(error_code);
            if (errorCode == RtmConstants.RtmErrorCode.OK) {
                mRtmClient.mJoinTopicCallback.put(requestInfo.requestId, callback);
            } else {
                mRtmClient.processFailureCallback(callback,
                        errorCode,
                        mRtmClient.getCurrentMethodName());
            }
        }
    }

    /**
     * Completes synchronously: an OK return code calls onSuccess(null) right away, so success
     * reflects only the native call's result. A null byte array is rejected with
     * CHANNEL_INVALID_MESSAGE before native code sees it. Null options become defaults.
     */
    @Override
    public synchronized void publishTopicMessage(String topic, byte[] message, PublishOptions options, ResultCallback<Void> callback)
    {
        if (mNativeChannel == 0L) {
            mRtmClient.processFailureCallback(callback,
                    RtmConstants.RtmErrorCode.INSTANCE_ALREADY_RELEASED,
                    mRtmClient.getCurrentMethodName());
            return;
        }
        if (message == null) {
            mRtmClient.processFailureCallback(callback,
                    RtmConstants.RtmErrorCode.CHANNEL_INVALID_MESSAGE,
                    mRtmClient.getCurrentMethodName());
            return;
        }
        if (options == null) {
            options = new PublishOptions();
        }
        int error_code = nativePublishTopicBinaryMessage(mNativeChannel, topic, message, options);
        // The message is already handed to native code at this point; without a callback the
        // return code is simply discarded.
        if (callback != null) {
            RtmConstants.RtmErrorCode errorCode = RtmConstants.RtmErrorCode.getEnum(error_code);
            if (errorCode == RtmConstants.RtmErrorCode.OK) {
                callback.onSuccess(null);
            } else {
                mRtmClient.processFailureCallback(callback,
                        errorCode,
                        mRtmClient.getCurrentMethodName());
            }
        }
    }

    /**
     * Same flow as the byte-array overload, except that a null message string is not checked here
     * and goes to native code as given.
     */
    @Override
    public synchronized void publishTopicMessage(String topic, String message, PublishOptions options, ResultCallback<Void> callback)
    {
        if (mNativeChannel == 0L) {
            mRtmClient.processFailureCallback(callback,
                    RtmConstants.RtmErrorCode.INSTANCE_ALREADY_RELEASED,
                    mRtmClient.getCurrentMethodName());
            return;
        }
        if (options == null) {
            options = new PublishOptions();
        }
        int error_code = nativePublishTopicStringMessage(mNativeChannel, topic, message, options);
        if (callback != null) {
            RtmConstants.RtmErrorCode errorCode = RtmConstants.RtmErrorCode.getEnum(error_code);
            if (errorCode == RtmConstants.RtmErrorCode.OK) {
                callback.onSuccess(null);
            } else {
                mRtmClient.processFailureCallback(callback,
                        errorCode,
                        mRtmClient.getCurrentMethodName());
            }
        }
    }

    /**
     * Pending callback is keyed by requestId in mLeaveTopicCallback, unlike leave's ordered queue.
     * There is no options object to default.
     */
    @Override
    public synchronized void leaveTopic(String topic, ResultCallback<Void> callback)
    {
        if (mNativeChannel == 0L) {
            mRtmClient.processFailureCallback(callback,
                    RtmConstants.RtmErrorCode.INSTANCE_ALREADY_RELEASED,
                    mRtmClient.getCurrentMethodName());
            return;
        }
        RequestInfo requestInfo;
        synchronized (mRtmClient.mRtmCallbackLock) {
            requestInfo = new RequestInfo();
            int error_code = nativeLeaveTopic(mNativeChannel, topic, requestInfo);
            RtmConstants.RtmErrorCode errorCode = RtmConstants.RtmErrorCode.getEnum(error_code);
            if (errorCode == RtmConstants.RtmErrorCode.OK) {
                mRtmClient.mLeaveTopicCallback.put(requestInfo.requestId, callback);
            } else {
                mRtmClient.processFailureCallback(callback,
                        errorCode,
                        mRtmClient.getCurrentMethodName());
            }
        }
    }

    /**
     * Builds ErrorInfo and calls onFailure directly instead of using processFailureCallback, so
     * every failure branch guards against a null callback itself. The SubscribeTopicResult arrives
     * later through mSubscribeTopicCallback.
     */
    @Override
    public synchronized void subscribeTopic(String topic, TopicOptions options, ResultCallback<SubscribeTopicResult> callback)
    {
        if (mNativeChannel == 0L) {
            if (callback != null) {
                callback.onFailure(
                        new ErrorInfo(RtmConstants.RtmErrorCode.INSTANCE_ALREADY_RELEASED,
                                mRtmClient.getErrorReason(RtmConstants.RtmErrorCode.INSTANCE_ALREADY_RELEASED),
                                mRtmClient.getCurrentMethodName()));
            }
            return;
        }
        if (options == null) {
            options = new TopicOptions();
        }
        RequestInfo requestInfo;
        synchronized (mRtmClient.mRtmCallbackLock) {
            requestInfo = new RequestInfo();
            int error_code = nativeSubscribeTopic(mNativeChannel, topic, options, requestInfo);
            // The native subscribe has already been issued. With a null callback nothing is
            // registered, so its eventual result has no callback under its requestId.
            if (callback != null) {
                RtmConstants.RtmErrorCode errorCode = RtmConstants.RtmErrorCode.getEnum(error_code);
                if (errorCode == RtmConstants.RtmErrorCode.OK) {
                    mRtmClient.mSubscribeTopicCallback.put(requestInfo.requestId, callback);
                } else {
                    callback.onFailure(
                            new ErrorInfo(errorCode,
                                    mRtmClient.getErrorReason(error_code),
                                    mRtmClient.getCurrentMethodName()));
                }
            }
        }
    }

    /**
     * Synchronous, unlike subscribeTopic: the return code goes straight to processCallback. A null
     * topic is rejected with CHANNEL_INVALID_TOPIC_NAME before native code is called.
     */
    @Override
    public synchronized void unsubscribeTopic(String topic, TopicOptions options, ResultCallback<Void> callback)
    {
        if (mNativeChannel == 0L) {
            mRtmClient.processFailureCallback(callback,
                    RtmConstants.RtmErrorCode.INSTANCE_ALREADY_RELEASED,
                    mRtmClient.getCurrentMethodName());
            return;
        }
        if (topic == null) {
            mRtmClient.processFailureCallback(callback,
                    RtmConstants.RtmErrorCode.CHANNEL_INVALID_TOPIC_NAME,
                    mRtmClient.getCurrentMethodName());
            return;
        }
        if (options == null) {
            options = new TopicOptions();
        }
        int error_code = nativeUnsubscribeTopic(mNativeChannel, topic, options);
        mRtmClient.processCallback(error_code, callback, mRtmClient.getCurrentMethodName());
    }

    /**
     * Synchronous query. A null callback returns before any check, since there is nowhere to
     * deliver the list. Native code fills a fresh UserList; on OK its users are copied into a new
     * ArrayList for onSuccess, so the caller never holds the UserList's own list.
     */
    @Override
    public synchronized void getSubscribedUserList(String topicName, ResultCallback<ArrayList<String>> callback) {

        if (callback == null) {
            return;
        }
        if (mNativeChannel == 0L) {
            callback.onFailure(
                    new ErrorInfo(RtmConstants.RtmErrorCode.INSTANCE_ALREADY_RELEASED,
                            mRtmClient.getErrorReason(RtmConstants.RtmErrorCode.INSTANCE_ALREADY_RELEASED),
                            mRtmClient.getCurrentMethodName()));
            return;
        }
        if (topicName == null) {
            callback.onFailure(
                    new ErrorInfo(RtmConstants.RtmErrorCode.CHANNEL_INVALID_TOPIC_NAME,
                            mRtmClient.getErrorReason(RtmConstants.RtmErrorCode.CHANNEL_INVALID_TOPIC_NAME),
                            mRtmClient.getCurrentMethodName()));
            return;
        }
        UserList userList = new UserList();
        int error_code = nativeGetSubscribedUserList(mNativeChannel, topicName, userList);
        RtmConstants.RtmErrorCode errorCode = RtmConstants.RtmErrorCode.getEnum(error_code);
        if (errorCode == RtmConstants.RtmErrorCode.OK) {
            callback.onSuccess(new ArrayList<>(userList.users));
        } else {
            callback.onFailure(new ErrorInfo(errorCode,
                    mRtmClient.getErrorReason(error_code),
                    mRtmClient.getCurrentMethodName()));
        }
    }

    /**
     * Static, so it needs only the handle. The instance native methods below also take the handle
     * as an explicit argument instead of reading mNativeChannel.
     */
    private static native int nativeDestroy(long nativeChannel);

    private native int nativeJoin(
            long nativeChannel,
            JoinChannelOptions options,
            RequestInfo requestInfo);

    private native int nativeLeave(long nativeChannel, RequestInfo requestInfo);

    private native int nativeRenewToken(long nativeChannel, String token);

    private native String nativeGetChannelName(long nativeChannel);

    private native int nativeJoinTopic(long nativeChannel, String topic, JoinTopicOptions options, RequestInfo requestInfo);

    private native int nativePublishTopicBinaryMessage(long nativeChannel, String topic, byte[] message, PublishOptions options);

    private native int nativePublishTopicStringMessage(long nativeChannel, String topic, String message, PublishOptions options);

    private native int nativeLeaveTopic(long nativeChannel, String topic, RequestInfo requestInfo);

    private native int nativeSubscribeTopic(long nativeChannel, String topic, TopicOptions options, RequestInfo requestInfo);

    private native int nativeUnsubscribeTopic(long nativeChannel, String topic, TopicOptions options);

    private native int nativeGetSubscribedUserList(long nativeChannel, String topic, UserList userList);
}
