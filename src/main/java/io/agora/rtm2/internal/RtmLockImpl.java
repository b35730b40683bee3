/*
 * Sends lock requests for one client to native code and connects their results back to callers.
 * Each public method checks for a native handle, then, under the client's callback lock, calls
 * native code with a fresh RequestInfo. Native code fills in the request id, and the callback is
 * filed under that id in one of the client's maps: mModifyLockCallback for set, remove, release
 * and revoke, mAcquireLockCallback for acquire, and mGetLocksCallback for getLocks. The client's
 * event handler later takes the callback out of the same map by id.
 */
package io.agora.rtm2.internal;

import io.agora.rtm2.ErrorInfo;
import io.agora.rtm2.LockDetail;
import io.agora.rtm2.ResultCallback;
import io.agora.rtm2.RtmConstants;
import io.agora.rtm2.RtmLock;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Java face of a native lock handle. Requests follow the same pattern as presence: each one either
 * fails at once through the callback, or its callback is stored by request id until the native
 * result arrives.
 */
class RtmLockImpl extends RtmLock {

    /**
     * Zero means there is no native object. Every request then fails with NOT_INITIALIZED and
     * never calls native code.
     */
    private long mNativeLock = 0;
    /**
     * Supplies the shared callback maps, the callback lock and the helpers for error reasons and
     * method names, so its state must outlive this object.
     */
    private RtmClientImpl m_rtmClient;

    RtmLockImpl(long lock, RtmClientImpl client) {
        mNativeLock = lock;
        m_rtmClient = client;
    }

    /**
     * Each public method is synchronized on this object and then takes the client's callback lock,
     * so these two locks are always taken in that order here. ttl is passed unchanged; LockTest
     * sets 10 and reads 10 back from getLocks.
     */
    @Override
    public synchronized void setLock(String channelName, RtmConstants.RtmChannelType channelType, String lockName, int ttl, ResultCallback<Void> callback) {
        if (mNativeLock == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());
            return;
        }

        // The native call and the registration run under the client's callback lock, so the
        // result handler never looks up the request id before its callback is stored.
        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeSetLock(mNativeLock, channelName, RtmConstants.RtmChannelType.getValue(channelType), lockName, ttl, info);
            register(ret, info, m_rtmClient.mModifyLockCallback, callback, m_rtmClient.getCurrentMethodName());
        }
    }

    /**
     * Handled without register because its callback type differs, and a null callback ends the
     * request before native code is called.
     */
    @Override
    public synchronized void getLocks(String channelName, RtmConstants.RtmChannelType channelType, ResultCallback<ArrayList<LockDetail>> callback) {
        if (callback == null) {
            return;
        }

        if (mNativeLock == 0) {
            // Builds the ErrorInfo directly with the code's reason string, where the other methods
            // go through processFailureCallback.
            callback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getErrorReason(RtmConstants.RtmErrorCode.NOT_INITIALIZED), m_rtmClient.getCurrentMethodName()));
            return;
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeGetLocks(mNativeLock, channelName, RtmConstants.RtmChannelType.getValue(channelType), info);
            // The native int is mapped to an error constant; only OK means native code has
            // accepted the request and written a request id.
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            if (err == RtmConstants.RtmErrorCode.OK) {
                m_rtmClient.mGetLocksCallback.put(info.requestId, callback);
            } else {
                callback.onFailure(new ErrorInfo(err, m_rtmClient.getErrorReason(ret), m_rtmClient.getCurrentMethodName()));
            }
        }
    }

    @Override
    public synchronized void removeLock(String channelName, RtmConstants.RtmChannelType channelType, String lockName, ResultCallback<Void> callback) {
        if (mNativeLock == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());
            return;
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeRemoveLock(mNativeLock, channelName, RtmConstants.RtmChannelType.getValue(channelType), lockName, info);
            register(ret, info, m_rtmClient.mModifyLockCallback, callback, m_rtmClient.getCurrentMethodName());
        }
    }

    /**
     * Its callbacks go in a separate map from mModifyLockCallback, which matches
     * onAcquireLockResult carrying an extra errorDetails argument.
     */
    @Override
    public synchronized void acquireLock(String channelName, RtmConstants.RtmChannelType channelType, String lockName, boolean retry, ResultCallback<Void> callback) {
        if (mNativeLock == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());
            return;
        }

        // With retry, the result may come long after this call, when the holder frees the lock.
        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeAcquireLock(mNativeLock, channelName, RtmConstants.RtmChannelType.getValue(channelType), lockName, retry, info);
            register(ret, info, m_rtmClient.mAcquireLockCallback, callback, m_rtmClient.getCurrentMethodName());
        }
    }

    @Override
    public synchronized void releaseLock(String channelName, RtmConstants.RtmChannelType channelType, String lockName, ResultCallback<Void> callback) {
        if (mNativeLock == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());
            return;
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeReleaseLock(mNativeLock, channelName, RtmConstants.RtmChannelType.getValue(channelType), lockName, info);
            register(ret, info, m_rtmClient.mModifyLockCallback, callback, m_rtmClient.getCurrentMethodName());
        }
    }

    /**
     * owner names the client whose hold is revoked; LockTest revokes another client's hold this
     * way.
     */
    @Override
    public synchronized void revokeLock(String channelName, RtmConstants.RtmChannelType channelType, String lockName, String owner, ResultCallback<Void> callback) {
        if (mNativeLock == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());
            return;
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeRevokeLock(mNativeLock, channelName, RtmConstants.RtmChannelType.getValue(channelType), lockName, owner, info);
            register(ret, info, m_rtmClient.mModifyLockCallback, callback, m_rtmClient.getCurrentMethodName());
        }
    }

    /**
     * Stores the callback by request id when the native call accepted the request, else fails it
     * at once. Called with the client's callback lock held.
     */
    private void register(int ret, RequestInfo info, HashMap<Long, ResultCallback<Void>> callbacks, ResultCallback<Void> callback, String methodName) {
        // For example, a return value mapping to LOCK_NOT_ACQUIRED never touches the map, and the
        // caller hears of it before this method returns.
        RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
        if (err == RtmConstants.RtmErrorCode.OK) {
            // info.requestId is read only on OK, since on failure it may still be the default 0.
            callbacks.put(info.requestId, callback);
        } else {
            m_rtmClient.processFailureCallback(callback, err, methodName);
        }
    }

    /**
     * Channel types reach native code as ints from RtmChannelType.getValue, and each request
     * writes its id into the RequestInfo passed last.
     */
    private native int nativeSetLock(long lock, String channelName, int channelType, String lockName, int ttl, RequestInfo info);
    private native int nativeGetLocks(long lock, String channelName, int channelType, RequestInfo info);
    private native int nativeRemoveLock(long lock, String channelName, int channelType, String lockName, RequestInfo info);
    private native int nativeAcquireLock(long lock, String channelName, int channelType, String lockName, boolean retry, RequestInfo info);
    private native int nativeReleaseLock(long lock, String channelName, int channelType, String lockName, RequestInfo info);
    private native int nativeRevokeLock(long lock, String channelName, int channelType, String lockName, String owner, RequestInfo info);
}
