/*
 * Forwards presence queries and presence-state changes to a native presence object, identified by
 * the handle `mNativePresence`. Each method first checks that the handle is nonzero, then calls
 * the matching native method with a fresh `RequestInfo`. On `OK` it stores the caller's callback
 * in one of the client's maps, keyed by the `requestId` that the native call wrote; any other code
 * is reported to the callback at once. Query methods return silently when the callback is null,
 * while `setState` and `removeState` pass their callback, null or not, to the client's
 * `processFailureCallback`.
 */
package io.agora.rtm2.internal;

import io.agora.rtm2.ErrorInfo;
import io.agora.rtm2.PresenceOptions;
import io.agora.rtm2.ResultCallback;
import io.agora.rtm2.RtmConstants;
import io.agora.rtm2.RtmPresence;
import io.agora.rtm2.StateItem;
import io.agora.rtm2.UserState;
import io.agora.rtm2.WhereNowResult;
import io.agora.rtm2.WhoNowResult;

import java.util.ArrayList;

class RtmPresenceImpl extends RtmPresence {

    private static final String TAG = RtmPresenceImpl.class.getSimpleName();

    /**
     * Handle to the native presence object; while it is 0, every method reports `NOT_INITIALIZED`
     * instead of calling native code.
     */
    private long mNativePresence = 0;
    /**
     * Owning client, which supplies error texts, the current method name, the failure helpers, the
     * pending-callback maps and `mRtmCallbackLock`.
     */
    private RtmClientImpl m_rtmClient;

    /**
     * Stores both arguments as given, with no check; a 0 handle leaves the instance usable only
     * for `NOT_INITIALIZED` failures.
     */
    public RtmPresenceImpl(long presence, RtmClientImpl client) {
        mNativePresence = presence;
        m_rtmClient = client;
    }

    @Override
    public synchronized void whoNow(String channelName, RtmConstants.RtmChannelType channelType, PresenceOptions options, ResultCallback<WhoNowResult> callback) {
        // With no callback there is nowhere to deliver a result, so no native request is issued at
        // all.
        if (callback == null) {
            return;
        }

        if (mNativePresence == 0) {
           callback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getErrorReason(RtmConstants.RtmErrorCode.NOT_INITIALIZED), m_rtmClient.getCurrentMethodName()));

            return;
        }

        // A null options argument is replaced with a default `PresenceOptions`, so the native side
        // always receives an object.
        if (options == null) {
            options = new PresenceOptions();
        }

        // The native call and the map insertion both run while the client's `mRtmCallbackLock` is
        // held, making them one step relative to any other code that takes the same lock.
        synchronized (m_rtmClient.mRtmCallbackLock) {
            // Output parameter: the native call fills `requestId`, which becomes the key under
            // which the callback waits.
            RequestInfo info = new RequestInfo();
            int ret = nativeWhoNow(mNativePresence, channelName, RtmConstants.RtmChannelType.getValue(channelType), options, info);
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            // Only `OK` registers the callback. Any other return value is mapped through `getEnum`
            // and reported immediately, so that callback is never stored.
            if (err == RtmConstants.RtmErrorCode.OK) {
                m_rtmClient.mWhoNowCallback.put(info.requestId, callback);
            } else {
                callback.onFailure(new ErrorInfo(err, m_rtmClient.getErrorReason(ret), m_rtmClient.getCurrentMethodName()));
            }
        }
    }

    @Override
    public synchronized void whereNow(String userId, ResultCallback<WhereNowResult> callback) {
        if (callback == null) {
            return;
        }

        if (mNativePresence == 0) {
            callback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getErrorReason(RtmConstants.RtmErrorCode.NOT_INITIALIZED), m_rtmClient.getCurrentMethodName()));

            return;
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeWhereNow(mNativePresence, userId, info);
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            if (err == RtmConstants.RtmErrorCode.OK) {
                m_rtmClient.mWhereNowCallback.put(info.requestId, callback);
            } else {
                callback.onFailure(new ErrorInfo(err, m_rtmClient.getErrorReason(ret), m_rtmClient.getCurrentMethodName()));
            }
        }
    }

    @Override
    public synchronized void setState(String channelName, RtmConstants.RtmChannelType channelType, ArrayList<StateItem> items, ResultCallback<Void> callback) {
        // There is no null-callback check here; the callback is passed unchanged to
        // `processFailureCallback` or stored in the map.
        if (mNativePresence == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());

            return;
        }

        if (items == null) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.PRESENCE_INVALID_ARGUMENT, m_rtmClient.getCurrentMethodName());

            return;
        }

        // Every item needs a non-null key and value. For example, with three items where the
        // second has a null value, the whole call fails with `PRESENCE_INVALID_ARGUMENT` and
        // nothing reaches native code.
        for (StateItem item : items) {
            if (item == null || item.key == null || item.value == null) {
                m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.PRESENCE_INVALID_ARGUMENT, m_rtmClient.getCurrentMethodName());

                return;
            }
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();

            // The list is copied into an array to match the native signature; passing `new
            // StateItem[0]` lets `toArray` allocate one of the right size.
            int ret = nativeSetState(mNativePresence, channelName, RtmConstants.RtmChannelType.getValue(channelType), items.toArray(new StateItem[0]), info);
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            if (err == RtmConstants.RtmErrorCode.OK) {
                // `setState` and `removeState` share `mModifyStateCallback`, so both complete
                // through the same map.
                m_rtmClient.mModifyStateCallback.put(info.requestId, callback);
            } else {
                m_rtmClient.processFailureCallback(callback, err, m_rtmClient.getCurrentMethodName());
            }
        }
    }

    @Override
    public synchronized void removeState(String channelName, RtmConstants.RtmChannelType channelType, ArrayList<String> keys, ResultCallback<Void> callback) {
        if (mNativePresence == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());

            return;
        }

        // Only the list itself is checked; an empty list or null keys inside it are passed to
        // native code unchanged.
        if (keys == null) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.PRESENCE_INVALID_ARGUMENT, m_rtmClient.getCurrentMethodName());
            return;
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            // Unlike `setState`, the key list is handed to native code as the `ArrayList` itself,
            // not as an array.
            int ret = nativeRemoveState(mNativePresence, channelName, RtmConstants.RtmChannelType.getValue(channelType), keys, info);
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            if (err == RtmConstants.RtmErrorCode.OK) {
                m_rtmClient.mModifyStateCallback.put(info.requestId, callback);
            } else {
                m_rtmClient.processFailureCallback(callback, err, m_rtmClient.getCurrentMethodName());
            }
        }
    }

    @Override
    public synchronized void getState(String channelName, RtmConstants.RtmChannelType channelType, String userId, ResultCallback<UserState> callback) {
        // As in `whoNow`, a null callback ends the call before any handle check or native request.
        if (callback == null) {
            return;
        }

        if (mNativePresence == 0) {
            callback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getErrorReason(RtmConstants.RtmErrorCode.NOT_INITIALIZED),m_rtmClient.getCurrentMethodName()));

            return;
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeGetState(mNativePresence, channelName, RtmConstants.RtmChannelType.getValue(channelType), userId, info);
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            if (err == RtmConstants.RtmErrorCode.OK) {
                // Results for `getState` wait in their own map, `mGetStateCallback`.
                m_rtmClient.mGetStateCallback.put(info.requestId, callback);
            } else {
                callback.onFailure(new ErrorInfo(err, m_rtmClient.getErrorReason(ret), m_rtmClient.getCurrentMethodName()));
            }
        }
    }

    /**
     * Each native method returns an error code; only when that code maps to `OK` is
     * `info.requestId` used.
     */
    private native int nativeWhoNow(long presence, String channelName, int channelType, PresenceOptions options, RequestInfo info);
    private native int nativeWhereNow(long presence, String userId, RequestInfo info);
    private native int nativeSetState(long presence, String channelName, int channelType, StateItem[] items, RequestInfo info);
    private native int nativeRemoveState(long presence, String channelName, int channelType, ArrayList<String> keys, RequestInfo info);
    private native int nativeGetState(long presence, String channelName, int channelType, String userId, RequestInfo info);
}
