/*
 * Forwards channel and user metadata operations to a native storage object, identified by the
 * handle `mNativeStorage`. `createMetadata` supplies the `MetadataImpl` instances that the set,
 * update and remove calls require, because those calls pass the instance's native handle to native
 * code. Requests that succeed at call time store their callback under the native `requestId`. Set,
 * update and remove share `mModifyMetadataCallback`, the two gets share `mGetMetadataCallback`,
 * and subscribe uses `mSubscribeUserMetadataCallback`. `unsubscribeUserMetadata` alone completes
 * synchronously through `processCallback`, with no request id.
 */
package io.agora.rtm2.internal;

import io.agora.rtm2.ErrorInfo;
import io.agora.rtm2.Metadata;
import io.agora.rtm2.MetadataOptions;
import io.agora.rtm2.ResultCallback;
import io.agora.rtm2.RtmConstants;
import io.agora.rtm2.RtmStorage;

class RtmStorageImpl extends RtmStorage {

    private static final String TAG = RtmStorageImpl.class.getSimpleName();

    /**
     * Handle to the native storage object; while it is 0, `createMetadata` returns null and every
     * other method reports `NOT_INITIALIZED`.
     */
    private long mNativeStorage = 0;
    /**
     * Owning client, which provides error reporting, the pending-callback maps and
     * `mRtmCallbackLock`.
     */
    private RtmClientImpl m_rtmClient;

    /**
     * Stores the handle and client as given, with no validation.
     */
    RtmStorageImpl(long storage, RtmClientImpl rtmClient) {
        mNativeStorage = storage;
        m_rtmClient = rtmClient;
    }

    /**
     * Returns null in two cases: the storage handle is 0, or the native side returns a 0 metadata
     * handle. Callers must check for null before passing the result to a write method.
     */
    @Override
    public Metadata createMetadata() {
        if (mNativeStorage == 0) {
            return null;
        }

        long metadata = nativeCreateMetadata(mNativeStorage);
        return metadata == 0 ? null : new MetadataImpl(metadata);
    }

    /**
     * The callback may be null here; it is handed to `processFailureCallback` on errors and stored
     * as is on success.
     */
    @Override
    public synchronized void setChannelMetadata(String channelName, RtmConstants.RtmChannelType channelType, Metadata data, MetadataOptions options, String lock, ResultCallback<Void> callback) {
        if (mNativeStorage == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());

            return;
        }

        // A null metadata argument fails with `STORAGE_INVALID_METADATA_INSTANCE` before any
        // native call.
        if (data == null) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.STORAGE_INVALID_METADATA_INSTANCE, m_rtmClient.getCurrentMethodName());

            return;
        }

        // A null options argument is replaced with a default `MetadataOptions`, so the native side
        // always receives an object.
        if (options == null) {
            options = new MetadataOptions();
        }

        // The native call and the callback registration both run while the client's lock is held,
        // making them one step relative to other holders of that lock.
        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            // The cast requires `data` to be a `MetadataImpl`, as returned by `createMetadata`;
            // any other `Metadata` subclass throws `ClassCastException` here. The `lock` string is
            // passed through unchecked.
            int ret = nativeSetChannelMetadata(mNativeStorage, channelName, RtmConstants.RtmChannelType.getValue(channelType), ((MetadataImpl) data).getNativeMetadata(), options, lock, info);
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            if (err == RtmConstants.RtmErrorCode.OK) {
                // A request that the native call accepts stays pending in
                // `mModifyMetadataCallback` under `info.requestId` until the client completes it.
                m_rtmClient.mModifyMetadataCallback.put(info.requestId, callback);
            } else {
                // A non-`OK` code is reported immediately through the client's failure helper, and
                // the callback is not stored.
                m_rtmClient.processFailureCallback(callback, err, m_rtmClient.getCurrentMethodName());
            }
        }
    }

    /**
     * Same checks, defaults and registration as `setChannelMetadata`; only the native call
     * differs.
     */
    @Override
    public synchronized void updateChannelMetadata(String channelName, RtmConstants.RtmChannelType channelType, Metadata data, MetadataOptions options, String lock, ResultCallback<Void> callback) {
        if (mNativeStorage == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());

            return;
        }

        if (data == null) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.STORAGE_INVALID_METADATA_INSTANCE, m_rtmClient.getCurrentMethodName());

            return;
        }

        if (options == null) {
            options = new MetadataOptions();
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeUpdateChannelMetadata(mNativeStorage, channelName, RtmConstants.RtmChannelType.getValue(channelType), ((MetadataImpl) data).getNativeMetadata(), options, lock, info);
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            if (err == RtmConstants.RtmErrorCode.OK) {
                m_rtmClient.mModifyMetadataCallback.put(info.requestId, callback);
            } else {
                m_rtmClient.processFailureCallback(callback, err, m_rtmClient.getCurrentMethodName());
            }
        }
    }

    /**
     * Removal also requires a non-null `MetadataImpl` and fails with
     * `STORAGE_INVALID_METADATA_INSTANCE` without one, exactly like set and update.
     */
    @Override
    public synchronized void removeChannelMetadata(String channelName, RtmConstants.RtmChannelType channelType, Metadata data, MetadataOptions options, String lock, ResultCallback<Void> callback) {
        if (mNativeStorage == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());

            return;
        }

        if (data == null) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.STORAGE_INVALID_METADATA_INSTANCE, m_rtmClient.getCurrentMethodName());

            return;
        }

        if (options == null) {
            options = new MetadataOptions();
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeRemoveChannelMetadata(mNativeStorage, channelName, RtmConstants.RtmChannelType.getValue(channelType), ((MetadataImpl) data).getNativeMetadata(), options, lock, info);
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            if (err == RtmConstants.RtmErrorCode.OK) {
                m_rtmClient.mModifyMetadataCallback.put(info.requestId, callback);
            } else {
                m_rtmClient.processFailureCallback(callback, err, m_rtmClient.getCurrentMethodName());
            }
        }
    }

    @Override
    public synchronized void getChannelMetadata(String channelName, RtmConstants.RtmChannelType channelType, ResultCallback<Metadata> callback) {
        // Get calls return silently on a null callback, because there is nowhere to deliver the
        // metadata.
        if (callback == null) {
            return;
        }

        if (mNativeStorage == 0) {
            callback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getErrorReason(RtmConstants.RtmErrorCode.NOT_INITIALIZED), m_rtmClient.getCurrentMethodName()));

            return;
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeGetChannelMetadata(mNativeStorage, channelName, RtmConstants.RtmChannelType.getValue(channelType), info);
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            if (err == RtmConstants.RtmErrorCode.OK) {
                // `mGetMetadataCallback` is shared with `getUserMetadata`, so channel and user
                // reads complete through the same map.
                m_rtmClient.mGetMetadataCallback.put(info.requestId, callback);
            } else {
                // Unlike the write methods, failures here call `onFailure` directly with an
                // `ErrorInfo` built from the raw return code.
                callback.onFailure(new ErrorInfo(err, m_rtmClient.getErrorReason(ret), m_rtmClient.getCurrentMethodName()));
            }
        }
    }

    /**
     * User-level variant of `setChannelMetadata`: it takes no channel or lock, but has the same
     * null checks, default options and shared modify map.
     */
    @Override
    public synchronized void setUserMetadata(String userId, Metadata data, MetadataOptions options, ResultCallback<Void> callback) {
        if (mNativeStorage == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());

            return;
        }

        if (data == null) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.STORAGE_INVALID_METADATA_INSTANCE, m_rtmClient.getCurrentMethodName());

            return;
        }

        if (options == null) {
            options = new MetadataOptions();
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            // Same cast requirement as the channel methods: `data` must be a `MetadataImpl`.
            int ret = nativeSetUserMetadata(mNativeStorage, userId, ((MetadataImpl) data).getNativeMetadata(), options, info);
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            if (err == RtmConstants.RtmErrorCode.OK) {
                m_rtmClient.mModifyMetadataCallback.put(info.requestId, callback);
            } else {
                m_rtmClient.processFailureCallback(callback, err, m_rtmClient.getCurrentMethodName());
            }
        }
    }

    /**
     * Same flow as `setUserMetadata`, with `nativeUpdateUserMetadata` in place of the set call.
     */
    @Override
    public synchronized void updateUserMetadata(String userId, Metadata data, MetadataOptions options, ResultCallback<Void> callback) {
        if (mNativeStorage == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());

            return;
        }

        if (data == null) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.STORAGE_INVALID_METADATA_INSTANCE, m_rtmClient.getCurrentMethodName());

            return;
        }

        if (options == null) {
            options = new MetadataOptions();
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeUpdateUserMetadata(mNativeStorage, userId, ((MetadataImpl) data).getNativeMetadata(), options, info);
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            if (err == RtmConstants.RtmErrorCode.OK) {
                m_rtmClient.mModifyMetadataCallback.put(info.requestId, callback);
            } else {
                m_rtmClient.processFailureCallback(callback, err, m_rtmClient.getCurrentMethodName());
            }
        }
    }

    /**
     * Same flow as `setUserMetadata`; a null `data` argument is rejected even though this removes
     * metadata.
     */
    @Override
    public synchronized void removeUserMetadata(String userId, Metadata data, MetadataOptions options, ResultCallback<Void> callback) {
        if (mNativeStorage == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());

            return;
        }

        if (data == null) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.STORAGE_INVALID_METADATA_INSTANCE, m_rtmClient.getCurrentMethodName());

            return;
        }

        if (options == null) {
            options = new MetadataOptions();
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeRemoveUserMetadata(mNativeStorage, userId, ((MetadataImpl) data).getNativeMetadata(), options, info);
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            if (err == RtmConstants.RtmErrorCode.OK) {
                m_rtmClient.mModifyMetadataCallback.put(info.requestId, callback);
            } else {
                m_rtmClient.processFailureCallback(callback, err, m_rtmClient.getCurrentMethodName());
            }
        }
    }

    /**
     * User-level counterpart of `getChannelMetadata`, registering in the same
     * `mGetMetadataCallback` map.
     */
    @Override
    public synchronized void getUserMetadata(String userId, ResultCallback<Metadata> callback) {
        if (callback == null) {
            return;
        }

        if (mNativeStorage == 0) {
            callback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getErrorReason(RtmConstants.RtmErrorCode.NOT_INITIALIZED), m_rtmClient.getCurrentMethodName()));

            return;
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeGetUserMetadata(mNativeStorage, userId, info);
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            if (err == RtmConstants.RtmErrorCode.OK) {
                m_rtmClient.mGetMetadataCallback.put(info.requestId, callback);
            } else {
                callback.onFailure(new ErrorInfo(err, m_rtmClient.getErrorReason(ret), m_rtmClient.getCurrentMethodName()));
            }
        }
    }

    /**
     * No null-callback check; on `OK` the callback, even a null one, is stored in
     * `mSubscribeUserMetadataCallback`.
     */
    @Override
    public synchronized void subscribeUserMetadata(String userId, ResultCallback<Void> callback) {
        if (mNativeStorage == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());

            return;
        }

        synchronized (m_rtmClient.mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeSubscribeUserMetadata(mNativeStorage, userId, info);
            RtmConstants.RtmErrorCode err = RtmConstants.RtmErrorCode.getEnum(ret);
            if (err == RtmConstants.RtmErrorCode.OK) {
                m_rtmClient.mSubscribeUserMetadataCallback.put(info.requestId, callback);
            } else {
                m_rtmClient.processFailureCallback(callback, err, m_rtmClient.getCurrentMethodName());
            }
        }
    }

    /**
     * Takes no `RequestInfo` and no lock. The native return code is final, so `processCallback`
     * reports success or failure before this method returns, and nothing is stored for later
     * completion.
     */
    @Override
    public synchronized void unsubscribeUserMetadata(String userId, ResultCallback<Void> callback) {
        if (mNativeStorage == 0) {
            m_rtmClient.processFailureCallback(callback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, m_rtmClient.getCurrentMethodName());

            return;
        }

        int ret = nativeUnsubscribeUserMetadata(mNativeStorage, userId);
        m_rtmClient.processCallback(ret, callback, m_rtmClient.getCurrentMethodName());
    }

    /**
     * Returns a native metadata handle, with 0 treated as failure by `createMetadata`.
     */
    private native long nativeCreateMetadata(long storage);
    /**
     * The metadata handle is passed as a boxed `Long` taken from
     * `MetadataImpl.getNativeMetadata()`.
     */
    private native int nativeSetChannelMetadata(long storage, String channelName, int channelType, Long metadata, MetadataOptions options, String lock, RequestInfo info);
    private native int nativeUpdateChannelMetadata(long storage, String channelName, int channelType, Long metadata, MetadataOptions options, String lock, RequestInfo info);
    private native int nativeRemoveChannelMetadata(long storage, String channelName, int channelType, Long metadata, MetadataOptions options, String lock, RequestInfo info);
    private native int nativeGetChannelMetadata(long storage, String channelName, int channelType, RequestInfo info);
    private native int nativeSetUserMetadata(long storage, String userId, Long metadata, MetadataOptions options, RequestInfo info);
    private native int nativeUpdateUserMetadata(long storage, String userId, Long metadata, MetadataOptions options, RequestInfo info);
    private native int nativeRemoveUserMetadata(long storage, String userId, Long metadata, MetadataOptions options, RequestInfo info);
    private native int nativeGetUserMetadata(long storage, String userId, RequestInfo info);
    private native int nativeSubscribeUserMetadata(long storage, String userId, RequestInfo info);
    /**
     * Returns only an error code, matching the synchronous completion in
     * `unsubscribeUserMetadata`.
     */
    private native int nativeUnsubscribeUserMetadata(long storage, String userId);
}
