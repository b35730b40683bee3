/*
 * Wraps a native messaging client behind the RtmClient API. A handle from nativeObjectInit is
 * passed to each native call, and a zero handle marks a client that was never initialized or has
 * been released. Requests that finish later store their ResultCallback in a map keyed by the
 * request id that the native call writes into a RequestInfo. The inner RtmEventHandler, given to
 * nativeInitialize, looks that callback up when the native layer reports the result, invokes it
 * and removes it. Requests that finish at once report through processCallback from the native
 * return code, and the native library must be loaded through initializeNativeLibs before any
 * native method runs.
 */
package io.agora.rtm2.internal;

import io.agora.rtm2.ChannelInfo;
import io.agora.rtm2.ErrorInfo;
import io.agora.rtm2.LockDetail;
import io.agora.rtm2.LockEvent;
import io.agora.rtm2.MessageEvent;
import io.agora.rtm2.Metadata;
import io.agora.rtm2.PresenceEvent;
import io.agora.rtm2.PublishOptions;
import io.agora.rtm2.ResultCallback;
import io.agora.rtm2.RtmClient;
import io.agora.rtm2.RtmConfig;
import io.agora.rtm2.RtmConstants.RtmConnectionChangeReason;
import io.agora.rtm2.RtmConstants.RtmConnectionState;
import io.agora.rtm2.RtmConstants.RtmErrorCode;
import io.agora.rtm2.RtmEventListener;
import io.agora.rtm2.RtmLock;
import io.agora.rtm2.RtmPresence;
import io.agora.rtm2.RtmStorage;
import io.agora.rtm2.StorageEvent;
import io.agora.rtm2.StreamChannel;
import io.agora.rtm2.SubscribeOptions;
import io.agora.rtm2.SubscribeTopicResult;
import io.agora.rtm2.TopicEvent;
import io.agora.rtm2.UserState;
import io.agora.rtm2.WhereNowResult;
import io.agora.rtm2.WhoNowResult;
import io.agora.utils2.internal.Logging;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class RtmClientImpl extends RtmClient {
    private static final String TAG = RtmClientImpl.class.getSimpleName();
    /**
     * Set only after a successful load, so a failed load is tried again on the next
     * initializeNativeLibs call.
     */
    private static boolean sLibLoaded = false;
    static String nativeLibraryNameMixed = "agora-rtc-sdk";
    static String nativeLibraryNameIndependent = "agora-rtm-sdk";
    /**
     * Prefix and suffix wrap a library name into a file name in getNativeLibFullPath; for example,
     * foo becomes libfoo.so.
     */
    static String nativeLibraryPrefix = "lib";
    static String nativeLibrarySuffix = ".so";

    /**
     * Address of the native client: 0 before initialize and after releaseClient. Every public
     * method checks it before doing native work.
     */
    private long mNativeClient;
    /**
     * Wrappers created lazily by the getters below and cached after the first nonzero native
     * lookup. They are not cleared on release, but the getters check mNativeClient first and
     * return null then.
     */
    private RtmStorageImpl mRtmStorage;
    private RtmLockImpl mRtmLock;
    private RtmPresenceImpl mRtmPresence;
    private RtmEventListener mRtmEventListener;
    /**
     * The handler passed to nativeInitialize; it forwards events to mRtmEventListener and
     * completes pending callbacks.
     */
    private RtmEventHandler mRtmEventHandler;
    /**
     * Stream channels of this client. createStreamChannel matches on name, so a repeated name
     * returns the existing channel, and releaseClient releases all of them before destroying the
     * client.
     */
    private HashSet<StreamChannelImpl> mChannels = new HashSet<>();
    /**
     * Monitor shared by the request methods and the result handlers. A request holds it across the
     * native call and the map insert, so a result arriving on another thread waits until its
     * callback is stored instead of finding no entry and being dropped.
     */
    public final byte[] mRtmCallbackLock = new byte[0];
    /**
     * Single slot: a later accepted login replaces the stored callback, and onLoginResult reads it
     * without clearing it.
     */
    private ResultCallback<Void> mLoginCallback;
    /**
     * Pending callbacks keyed by request id. An entry is removed once its result arrives, and
     * results with an unknown id are ignored.
     */
    private HashMap<Long, ResultCallback<Void>> mPublishCallback = new HashMap<>();
    private HashMap<Long, ResultCallback<Void>> mSubscribeCallback = new HashMap<>();
    /**
     * Public maps for requests issued outside this class. The handler looks up and removes entries
     * while holding mRtmCallbackLock, so code that adds entries should hold that lock too.
     */
    public HashMap<Long, ResultCallback<Void>> mJoinCallback = new HashMap<>();
    /**
     * Leave results are matched by order, not by request id: each onLeaveResult takes the oldest
     * queued callback.
     */
    public Deque<ResultCallback<Void>> mLeaveCallback = new LinkedList<>();
    public HashMap<Long, ResultCallback<Void>> mJoinTopicCallback = new HashMap<>();
    public HashMap<Long, ResultCallback<Void>> mLeaveTopicCallback = new HashMap<>();
    public HashMap<Long, ResultCallback<SubscribeTopicResult>> mSubscribeTopicCallback = new HashMap<>();
    public HashMap<Long, ResultCallback<Void>> mModifyMetadataCallback = new HashMap<>();
    public HashMap<Long, ResultCallback<Metadata>> mGetMetadataCallback = new HashMap<>();
    public HashMap<Long, ResultCallback<Void>> mSubscribeUserMetadataCallback = new HashMap<>();
    public HashMap<Long, ResultCallback<Void>> mModifyLockCallback = new HashMap<>();
    public HashMap<Long, ResultCallback<Void>> mAcquireLockCallback = new HashMap<>();
    public HashMap<Long, ResultCallback<ArrayList<LockDetail>>> mGetLocksCallback = new HashMap<>();
    public HashMap<Long, ResultCallback<WhoNowResult>> mWhoNowCallback = new HashMap<>();
    public HashMap<Long, ResultCallback<WhereNowResult>> mWhereNowCallback = new HashMap<>();
    public HashMap<Long, ResultCallback<Void>> mModifyStateCallback = new HashMap<>();
    public HashMap<Long, ResultCallback<UserState>> mGetStateCallback = new HashMap<>();

    /**
     * A null path makes safeLoadLibrary search the default library path by name.
     */
    public static synchronized boolean initializeNativeLibs() {
        return initializeNativeLibs(null);
    }

    /**
     * Static and synchronized, so concurrent callers do not load twice. Once a load has succeeded,
     * later calls return true at once whatever path they pass.
     */
    public static synchronized boolean initializeNativeLibs(String libPath) {
        if(!sLibLoaded) {
            sLibLoaded = safeLoadLibrary(libPath,nativeLibraryNameIndependent);
        }

        return sLibLoaded;
    }

    /**
     * With a null or empty path, System.loadLibrary resolves the bare name against the library
     * search path; otherwise System.load needs the absolute file name built by
     * getNativeLibFullPath. Any Exception or UnsatisfiedLinkError becomes false plus a warning
     * log; other Errors propagate to the caller.
     */
    private static boolean safeLoadLibrary(String path, String lib) {
        boolean res = true;

        try {
            if (path == null || path.length() == 0) {
                System.loadLibrary(lib);
            } else {
                System.load(getNativeLibFullPath(path, lib));
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            res = false;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            res = false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            res = false;
        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        }

        if (!res) {
            Logging.w(TAG, "failed to load library " + lib + " from " + path);
        }

        return res;
    }

    /**
     * Example with '/' as separator: ("/data/libs", "foo") and ("/data/libs/", "foo") both give
     * "/data/libs/libfoo.so", because a trailing separator is not doubled. A null or empty path
     * gives just "libfoo.so".
     */
    static String getNativeLibFullPath(String libPath, String libName) {
        String libFile = nativeLibraryPrefix + libName + nativeLibrarySuffix;
        if (libPath == null || libPath.length() == 0) {
            return libFile;
        } else {
            return libPath.endsWith(File.separator) ? libPath + libFile : libPath + File.separator + libFile;
        }
    }

    /**
     * Null is ignored, and re-adding a present channel has no effect because mChannels is a set.
     */
    public void addChannel(StreamChannelImpl streamChannel) {
        if (streamChannel != null) {
            mChannels.add(streamChannel);
        }
    }

    public void removeChannel(StreamChannelImpl streamChannel) {
        if (streamChannel != null) {
            mChannels.remove(streamChannel);
        }
    }

    /**
     * Throws instead of returning an error code when config or its listener is null, or when the
     * native object cannot be created. After a handle exists, further calls return OK.
     */
    @Override
    protected RtmErrorCode initialize(RtmConfig config) {
        if (config == null || config.eventListener == null) {
            throw new NullPointerException("eventListener is null");
        }

        // Already initialized: the new config and listener are ignored entirely.
        if (mNativeClient != 0) {
            return RtmErrorCode.OK;
        }

        mNativeClient = nativeObjectInit();
        if (mNativeClient == 0) {
            throw new IllegalArgumentException("create native rtm client failed");
        }

        // The listener is stored before nativeInitialize, so any event the handler receives from
        // then on reaches it.
        mRtmEventHandler = new RtmEventHandler();
        mRtmEventListener = config.eventListener;
        int ret = nativeInitialize(mNativeClient, config, mRtmEventHandler);
        // A nonzero native result is returned as its enum but leaves the handle set, so a second
        // initialize call returns OK without calling nativeInitialize again.
        return RtmErrorCode.getEnum(ret);
    }

    /**
     * Repeated calls skip the native part, clear mChannels again and return OK.
     */
    @Override
    protected RtmErrorCode releaseClient() {
        if (mNativeClient != 0) {
            // Channels are released before nativeDestroy frees the client they were created from.
            // Setting the handle to 0 afterwards makes every other method report
            // INSTANCE_ALREADY_RELEASED or return null or an empty string.
            // Loops over a copy, since channel.release() removes the channel from mChannels.
            for (StreamChannelImpl channel : new ArrayList<>(mChannels)) {
                if (channel != null) {
                    channel.release();
                }
            }

            nativeDestroy(mNativeClient);
            mNativeClient = 0;
        }

        // Cleared on every call, whether or not a native client existed.
        mChannels.clear();
        return RtmErrorCode.OK;
    }

    /**
     * Synchronized so concurrent first calls create a single wrapper. Returns null after release
     * or when the native lookup yields 0; in the latter case nothing is cached and the next call
     * asks again.
     */
    @Override
    public synchronized RtmStorage getStorage() {
        if (mNativeClient == 0) {
            return null;
        }

        if (mRtmStorage == null) {
            long rtmStorage = nativeGetStorage(mNativeClient);
            if (rtmStorage == 0) { return null; }
            mRtmStorage = new RtmStorageImpl(rtmStorage, this);
        }

        return mRtmStorage;
    }

    /**
     * Same lazy, cached lookup as getStorage, for the lock wrapper.
     */
    @Override
    public synchronized RtmLock getLock() {
        if (mNativeClient == 0) {
            return null;
        }

        if (mRtmLock == null) {
            long rtmLock = nativeGetLock(mNativeClient);
            if (rtmLock == 0) { return null; }
            mRtmLock = new RtmLockImpl(rtmLock, this);
        }

        return mRtmLock;
    }

    /**
     * Same lazy, cached lookup as getStorage, for the presence wrapper.
     */
    @Override
    public synchronized RtmPresence getPresence() {
        if (mNativeClient == 0) {
            return null;
        }

        if (mRtmPresence == null) {
            long rtmPresence = nativeGetPresence(mNativeClient);
            if (rtmPresence == 0) { return null; }
            mRtmPresence = new RtmPresenceImpl(rtmPresence, this);
        }

        return mRtmPresence;
    }

    /**
     * Only a rejected request fails at once; once accepted, the callback waits in mLoginCallback
     * for onLoginResult. After release it fails with INSTANCE_ALREADY_RELEASED and an empty
     * reason, since getErrorReason also returns "" then.
     */
    @Override
    public synchronized void login(String token, ResultCallback<Void> callback) {
        if (mNativeClient == 0) {
            processFailureCallback(callback, RtmErrorCode.INSTANCE_ALREADY_RELEASED, getCurrentMethodName());
            return;
        }

        // Held across nativeLogin and the store, so a login result handled on another thread
        // cannot read mLoginCallback before this callback is in place.
        synchronized (mRtmCallbackLock) {
            int ret = nativeLogin(mNativeClient, token);
            RtmErrorCode errorCode = RtmErrorCode.getEnum(ret);
            if (errorCode == RtmErrorCode.OK) {
                mLoginCallback = callback;
            } else {
                processFailureCallback(callback, errorCode, getCurrentMethodName());
            }
        }
    }

    /**
     * Completes synchronously: the callback fires before this method returns, based only on the
     * native return code.
     */
    @Override
    public synchronized void logout(ResultCallback<Void> callback) {
        if (mNativeClient == 0) {
            processFailureCallback(callback, RtmErrorCode.INSTANCE_ALREADY_RELEASED, getCurrentMethodName());
            return;
        }

        int ret = nativeLogout(mNativeClient);
        processCallback(ret, callback, getCurrentMethodName());
    }

    /**
     * Like logout, the callback reflects only the return code of nativeRenewToken.
     */
    @Override
    public synchronized void renewToken(String token, ResultCallback<Void> callback) {
        if (mNativeClient == 0) {
            processFailureCallback(callback, RtmErrorCode.INSTANCE_ALREADY_RELEASED, getCurrentMethodName());
            return;
        }

        int ret = nativeRenewToken(mNativeClient, token);
        processCallback(ret, callback, getCurrentMethodName());
    }

    /**
     * A null options object is replaced by a default PublishOptions before it reaches native code.
     */
    @Override
    public synchronized void publish(String channel, String message, PublishOptions options, ResultCallback<Void> callback) {
        if (mNativeClient == 0) {
            processFailureCallback(callback, RtmErrorCode.INSTANCE_ALREADY_RELEASED, getCurrentMethodName());
            return;
        }

        if (options == null) {
            options = new PublishOptions();
        }
        
        synchronized (mRtmCallbackLock) {
            // The native call fills info.requestId, and onPublishResult uses that id to find the
            // callback stored below.
            RequestInfo info = new RequestInfo();
            int ret = nativePublishStringMessage(mNativeClient, channel, message, options, info);
            RtmErrorCode errorCode = RtmErrorCode.getEnum(ret);
            if (errorCode == RtmErrorCode.OK) {
                mPublishCallback.put(info.requestId, callback);
            } else {
                processFailureCallback(callback, errorCode, getCurrentMethodName());
            }
        }
    }

    /**
     * Binary form of the string publish. Both store into mPublishCallback, so results for either
     * reach the callback through the same handler.
     */
    @Override
    public synchronized void publish(String channel, byte[] message, PublishOptions options, ResultCallback<Void> callback) {
        if (mNativeClient == 0) {
            processFailureCallback(callback, RtmErrorCode.INSTANCE_ALREADY_RELEASED, getCurrentMethodName());
            return;
        }

        if (options == null) {
            options = new PublishOptions();
        }
        
        synchronized (mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativePublishBinaryMessage(mNativeClient, channel, message, options, info);
            RtmErrorCode errorCode = RtmErrorCode.getEnum(ret);
            if (errorCode == RtmErrorCode.OK) {
                mPublishCallback.put(info.requestId, callback);
            } else {
                processFailureCallback(callback, errorCode, getCurrentMethodName());
            }
        }
    }

    /**
     * Options default as in publish; the callback waits in mSubscribeCallback for
     * onSubscribeResult.
     */
    @Override
    public synchronized void subscribe(String channel, SubscribeOptions options, ResultCallback<Void> callback) {
        if (mNativeClient == 0) {
            processFailureCallback(callback, RtmErrorCode.INSTANCE_ALREADY_RELEASED, getCurrentMethodName());
            return;
        }

        if (options == null) {
            options = new SubscribeOptions();
        }
        synchronized (mRtmCallbackLock) {
            RequestInfo info = new RequestInfo();
            int ret = nativeSubscribe(mNativeClient, channel, options, info);
            RtmErrorCode errorCode = RtmErrorCode.getEnum(ret);
            if (errorCode == RtmErrorCode.OK) {
                mSubscribeCallback.put(info.requestId, callback);
            } else {
                processFailureCallback(callback, errorCode, getCurrentMethodName());
            }
        }
    }

    /**
     * Unlike subscribe, this completes from the native return code before it returns.
     */
    @Override
    public synchronized void unsubscribe(String channel, ResultCallback<Void> callback) {
        if (mNativeClient == 0) {
            processFailureCallback(callback, RtmErrorCode.INSTANCE_ALREADY_RELEASED, getCurrentMethodName());
            return;
        }

        int ret = nativeUnsubscribe(mNativeClient, channel);
        processCallback(ret, callback, getCurrentMethodName());
    }

    /**
     * Returns INSTANCE_ALREADY_RELEASED after release instead of throwing; any other code comes
     * from the native call.
     */
    @Override
    public synchronized RtmErrorCode setParameters(String parameters) {
        if (mNativeClient == 0) {
            return RtmErrorCode.INSTANCE_ALREADY_RELEASED;
        }

        int ret = nativeSetParameters(mNativeClient, parameters);
        return RtmErrorCode.getEnum(ret);
    }

    /**
     * The release check comes before the name check, so after release even a null name yields null
     * rather than an exception.
     */
    @Override
    public synchronized StreamChannel createStreamChannel(String channelName) throws RuntimeException {
        if (mNativeClient == 0) {
            return null;
        }

        if (channelName == null) {
            throw new IllegalArgumentException("invalid channel name");
        }

        // Linear scan by name: a repeated name returns the existing channel, so the native layer
        // is never asked for a second channel of that name.
        for (StreamChannelImpl channel : mChannels) {
            if (channel != null && channel.getChannelName().equals(channelName)) {
                return channel;
            }
        }

        long nativeStreamChannel = nativeCreateStreamChannel(mNativeClient, channelName);
        // A zero native handle returns null and leaves mChannels unchanged.
        if (nativeStreamChannel == 0) {
            return null;
        }

        // The channel is stored in mChannels before attach(this) runs.
        StreamChannelImpl channel = new StreamChannelImpl(nativeStreamChannel);
        mChannels.add(channel);
        channel.attach(this);
        return channel;
    }

    /**
     * Not synchronized, unlike most methods here; it returns an empty string after release.
     */
    @Override
    public String getVersion() {
        if (mNativeClient == 0) {
            return "";
        }
        return nativeGetVersion(mNativeClient);
    }

    // Name of the method "depth" frames above the caller's frame in the current stack.
    public String getMethodName(final int depth) {
        // Example: onSetChannelMetadataResult calls onModifyMetadataResult, which calls
        // getMethodName(1). The stack then starts with getStackTrace, getMethodName,
        // onModifyMetadataResult and onSetChannelMetadataResult, so index 3 yields
        // onSetChannelMetadataResult.
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        String methodName = "";
        if (ste.length > 2+depth) {
            methodName  = ste[2+depth].getMethodName();
        }
        return methodName;
    }

    /**
     * Returns the name of the method that called this one, read at a fixed stack index of 2. The
     * lower indices hold getStackTrace and this helper itself. If it is called through
     * another helper, the index shifts and the helper's name is returned instead, so it must be
     * called directly from the method whose name should appear in ErrorInfo. Returns an empty
     * string when the stack has fewer than three frames.
     */
    public String getCurrentMethodName() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if (stackTraceElements.length > 2) {
            return stackTraceElements[2].getMethodName();
        }

        return "";
    }

    /**
     * Converts the enum to its int value and delegates to the int overload.
     */
    @Override
    public String getErrorReason(RtmErrorCode errorCode) {
        return getErrorReason(RtmErrorCode.getValue(errorCode));
    }

    /**
     * Returns an empty string after release, so failure callbacks built then carry no reason text.
     */
    public String getErrorReason(int errorCode) {
        if (mNativeClient == 0) {
            return "";
        }
        return nativeGetErrorReason(mNativeClient, errorCode);
    }

    /**
     * Used for requests that complete synchronously. OK calls onSuccess(null); any other code
     * builds an ErrorInfo with the native reason text and the given method name. With a null
     * callback the result is dropped.
     */
    public void processCallback(int error, ResultCallback<Void> callback, String methodName) {
        if (callback == null) return;
        RtmErrorCode errorCode = RtmErrorCode.getEnum(error);
        if (errorCode == RtmErrorCode.OK) {
            callback.onSuccess(null);
        } else {
            callback.onFailure(new ErrorInfo(errorCode, getErrorReason(errorCode), methodName));
        }
    }

    /**
     * For failures known before any result event exists, such as a released client or a native
     * call that rejected the request.
     */
    public void processFailureCallback(ResultCallback<Void> callback, RtmErrorCode errorCode, String methodName) {
        if (callback == null) return;
        callback.onFailure(new ErrorInfo(errorCode, getErrorReason(errorCode), methodName));
    }

    /**
     * Native entry points. Each takes the handle from nativeObjectInit, and the request methods
     * fill a RequestInfo with the id that a later handler result carries back.
     */
    private native long nativeObjectInit();
    private static native int nativeDestroy(long handler);
    private native int nativeInitialize(long handler, RtmConfig config, Object rtmEventHandler);
    private native long nativeCreateStreamChannel(long handler, String channelName);
    private native long nativeGetStorage(long handler);
    private native long nativeGetLock(long handler);
    private native long nativeGetPresence(long handler);
    private native int nativeLogin(long handler, String token);
    private native int nativeLogout(long handler);
    private native int nativeRenewToken(long handler, String token);
    private native int nativePublishStringMessage(long handler, String channel, String message, PublishOptions options, RequestInfo info);
    private native int nativePublishBinaryMessage(long handler, String channel, byte[] message, PublishOptions options, RequestInfo info);
    private native int nativeSubscribe(long handler, String channel, SubscribeOptions options, RequestInfo info);
    private native int nativeUnsubscribe(long handler, String channel);
    private native int nativeSetParameters(long handler, String parameters);
    private native String nativeGetErrorReason(long handler, int errorCode);
    private native String nativeGetVersion(long handler);

    /**
     * Receives native events and request results. Event methods forward to mRtmEventListener, and
     * result methods find the pending callback by request id while holding mRtmCallbackLock,
     * invoke it and drop it. Calls to processCallback in here resolve to the private
     * callback-first method at the end of this class, which hides the outer methods of that name.
     */
    private class RtmEventHandler implements IRtmEventHandler {

        @Override
        public void onMessageEvent(MessageEvent event) {
            Logging.d(TAG, "onMessageEvent");
            // Events that arrive with no listener set are logged and dropped.
            if (mRtmEventListener == null) {
                return;
            }
            mRtmEventListener.onMessageEvent(event);
        }

        @Override
        public void onPresenceEvent(PresenceEvent event) {
            Logging.d(TAG, "onPresenceEvent");
            if (mRtmEventListener == null) {
                return;
            }
            mRtmEventListener.onPresenceEvent(event);
        }

        @Override
        public void onTopicEvent(TopicEvent event) {
            Logging.d(TAG, "onTopicEvent");
            if (mRtmEventListener == null) {
                return;
            }
            mRtmEventListener.onTopicEvent(event);
        }

        @Override
        public void onLockEvent(LockEvent event) {
            Logging.d(TAG, "onLockEvent");
            if (mRtmEventListener == null) {
                return;
            }
            mRtmEventListener.onLockEvent(event);
        }

        @Override
        public void onStorageEvent(StorageEvent event) {
            Logging.d(TAG, "onStorageEvent");
            if (mRtmEventListener == null) {
                return;
            }
            mRtmEventListener.onStorageEvent(event);
        }

        /**
         * The native ints are mapped to their enums before they reach the listener.
         */
        @Override
        public void onConnectionStateChange(String channelName, int state, int reason) {
            if (mRtmEventListener == null) {
                return;
            }

            mRtmEventListener.onConnectionStateChange(channelName,
                    RtmConnectionState.getEnum(state), RtmConnectionChangeReason.getEnum(reason));
        }

        @Override
        public void onTokenPrivilegeWillExpire(String channelName) {
            if (mRtmEventListener == null) {
                return;
            }

            mRtmEventListener.onTokenPrivilegeWillExpire(channelName);
        }

        /**
         * Invokes, then removes. An id with no entry, whether unknown or already handled, is
         * ignored, and a stored null callback is removed without any call. Here
         * getCurrentMethodName yields onJoinResult for the ErrorInfo.
         */
        @Override
        public void onJoinResult(long requestId, int errorCode) {
            Logging.d(TAG, "onJoinResult, requestId " + requestId + ", errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (!mJoinCallback.containsKey(requestId)) {
                    return;
                }
                processCallback(mJoinCallback.get(requestId), errorCode, getCurrentMethodName());
                mJoinCallback.remove(requestId);
            }
        }

        /**
         * requestId is only logged: the oldest queued leave callback receives this result, so
         * callbacks must be queued in the order the native layer reports leaves. An empty queue
         * drops the result.
         */
        @Override
        public void onLeaveResult(long requestId, int errorCode) {
            Logging.d(TAG, "onLeaveResult, requestId " + requestId + ", errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (mLeaveCallback.size() == 0) {
                    return;
                }
                processCallback(mLeaveCallback.pollFirst(), errorCode, getCurrentMethodName());
            }
        }

        @Override
        public void onJoinTopicResult(long requestId, int errorCode) {
            Logging.d(TAG, "onJoinTopicResult, requestId " + requestId + ", errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (!mJoinTopicCallback.containsKey(requestId)) {
                    return;
                }
                processCallback(mJoinTopicCallback.get(requestId), errorCode, getCurrentMethodName());
                mJoinTopicCallback.remove(requestId);
            }
        }

        @Override
        public void onLeaveTopicResult(long requestId, int errorCode) {
            Logging.d(TAG, "onLeaveTopicResult, requestId " + requestId + ", errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (!mLeaveTopicCallback.containsKey(requestId)) {
                    return;
                }
                processCallback(mLeaveTopicCallback.get(requestId), errorCode, getCurrentMethodName());
                mLeaveTopicCallback.remove(requestId);
            }
        }

        /**
         * Removes the entry before invoking, so nothing stays in the map even if the callback
         * throws. On success both user arrays are copied into mutable ArrayLists.
         */
        @Override
        public void onSubscribeTopicResult(long requestId, String[] succeedUsers, String[] failedUsers, int errorCode) {
            Logging.d(TAG, "onSubscribeTopicResult, requestId " + requestId + ", errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (!mSubscribeTopicCallback.containsKey(requestId)){
                    return;
                }
                ResultCallback<SubscribeTopicResult> callback = mSubscribeTopicCallback.get(requestId);
                mSubscribeTopicCallback.remove(requestId);
                if (callback == null) {
                    return;
                }
                // Success is tested against 0 directly rather than through RtmErrorCode, as in the
                // other typed handlers.
                if(errorCode == 0) {
                    SubscribeTopicResult res = new SubscribeTopicResult();
                    res.succeedUsers = new ArrayList<String>(Arrays.asList(succeedUsers));
                    res.failedUsers = new ArrayList<String>(Arrays.asList(failedUsers));
                    callback.onSuccess(res);
                }
                else {
                    callback.onFailure(new ErrorInfo(RtmErrorCode.getEnum(errorCode), getErrorReason(errorCode), getCurrentMethodName()));
                }
            }
        }

        @Override
        public void onSubscribeResult(long requestId, int errorCode) {
            Logging.d(TAG, "onSubscribeResult, requestId " + requestId + ", errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (!mSubscribeCallback.containsKey(requestId)) {
                    return;
                }
                processCallback(mSubscribeCallback.get(requestId), errorCode, getCurrentMethodName());
                mSubscribeCallback.remove(requestId);
            }
        }

        @Override
        public void onPublishResult(long requestId, int errorCode) {
            Logging.d(TAG, "onPublishResult, requestId " + requestId + ", errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (!mPublishCallback.containsKey(requestId)) {
                    return;
                }
                processCallback(mPublishCallback.get(requestId), errorCode, getCurrentMethodName());
                mPublishCallback.remove(requestId);
            }
        }

        /**
         * Success is tested against 0. The stored callback stays set after being called, so it
         * also receives any further login result.
         */
        @Override
        public void onLoginResult(int errorCode) {
            Logging.d(TAG, "onLoginResult, errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (mLoginCallback == null) {
                    return;
                }

                if (errorCode == 0) {
                    mLoginCallback.onSuccess(null);
                }
                else {
                    mLoginCallback.onFailure(new ErrorInfo(RtmErrorCode.getEnum(errorCode), getErrorReason(errorCode), getCurrentMethodName()));
                }
            }
        }

        /**
         * All six set, update and remove variants for channel and user metadata share
         * mModifyMetadataCallback through onModifyMetadataResult. Only the log text and the method
         * name in ErrorInfo tell them apart.
         */
        @Override
        public void onSetChannelMetadataResult(long requestId, int errorCode) {
            Logging.d(TAG, "onSetChannelMetadataResult, requestId " + requestId + ", errorCode " + errorCode);
            onModifyMetadataResult(requestId, errorCode);
        }

        @Override
        public void onUpdateChannelMetadataResult(long requestId, int errorCode) {
            Logging.d(TAG, "onUpdateChannelMetadataResult, requestId " + requestId + ", errorCode " + errorCode);
            onModifyMetadataResult(requestId, errorCode);
        }

        @Override
        public void onRemoveChannelMetadataResult(long requestId, int errorCode) {
            Logging.d(TAG, "onRemoveChannelMetadataResult, requestId " + requestId + ", errorCode " + errorCode);
            onModifyMetadataResult(requestId, errorCode);
        }

        /**
         * Both get variants share mGetMetadataCallback. data is a native handle that is wrapped
         * into MetadataImpl only on success.
         */
        @Override
        public void onGetChannelMetadataResult(long requestId, long data, int errorCode) {
            Logging.d(TAG, "onGetChannelMetadataResult, requestId " + requestId + ", errorCode " + errorCode);
            onGetMetadataResult(requestId, data, errorCode);
        }

        @Override
        public void onSetUserMetadataResult(long requestId, int errorCode) {
            Logging.d(TAG, "onSetUserMetadataResult, requestId " + requestId + ", errorCode " + errorCode);
            onModifyMetadataResult(requestId, errorCode);
        }

        @Override
        public void onUpdateUserMetadataResult(long requestId, int errorCode) {
            Logging.d(TAG, "onUpdateUserMetadataResult, requestId " + requestId + ", errorCode " + errorCode);
            onModifyMetadataResult(requestId, errorCode);
        }

        @Override
        public void onRemoveUserMetadataResult(long requestId, int errorCode) {
            Logging.d(TAG, "onRemoveUserMetadataResult, requestId " + requestId + ", errorCode " + errorCode);
            onModifyMetadataResult(requestId, errorCode);
        }

        @Override
        public void onGetUserMetadataResult(long requestId, long data, int errorCode) {
            Logging.d(TAG, "onGetUserMetadataResult, requestId " + requestId + ", errorCode " + errorCode);
            onGetMetadataResult(requestId, data, errorCode);
        }

        @Override
        public void onSubscribeUserMetadataResult(long requestId, int errorCode) {
            Logging.d(TAG, "onSubscribeUserMetadataResult, requestId " + requestId + ", errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (!mSubscribeUserMetadataCallback.containsKey(requestId)) {
                    return;
                }
                processCallback(mSubscribeUserMetadataCallback.get(requestId), errorCode, getCurrentMethodName());
                mSubscribeUserMetadataCallback.remove(requestId);
            }
        }

        /**
         * Set, remove, release and revoke results share mModifyLockCallback through
         * onModifyLockResult; acquire and get-locks results use their own maps.
         */
        @Override
        public void onSetLockResult(long requestId, int errorCode) {
            Logging.d(TAG, "onSetLockResult, requestId " + requestId + ", errorCode " + errorCode);
            onModifyLockResult(requestId, errorCode);
        }

        @Override
        public void onRemoveLockResult(long requestId, int errorCode) {
            Logging.d(TAG, "onRemoveLockResult, requestId " + requestId + ", errorCode " + errorCode);
            onModifyLockResult(requestId, errorCode);
        }

        @Override
        public void onReleaseLockResult(long requestId, int errorCode) {
            Logging.d(TAG, "onReleaseLockResult, requestId " + requestId + ", errorCode " + errorCode);
            onModifyLockResult(requestId, errorCode);
        }

        /**
         * Unlike the other failures, the ErrorInfo reason here is errorDetails from the native
         * layer rather than getErrorReason.
         */
        @Override
        public void onAcquireLockResult(long requestId, String errorDetails, int errorCode) {
            Logging.d(TAG, "onAcquireLockResult, requestId " + requestId + ", errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (!mAcquireLockCallback.containsKey(requestId)) {
                    return;
                }
                ResultCallback<Void> callback = mAcquireLockCallback.get(requestId);
                mAcquireLockCallback.remove(requestId);
                if (callback == null) {
                    return;
                }

                if (errorCode == 0) {
                    callback.onSuccess(null);
                }
                else {
                    // errorDetails names the user who holds the lock.
                    callback.onFailure(new ErrorInfo(RtmErrorCode.getEnum(errorCode), errorDetails, getCurrentMethodName()));
                }
            }
        }

        @Override
        public void onRevokeLockResult(long requestId, int errorCode) {
            Logging.d(TAG, "onRevokeLockResult, requestId " + requestId + ", errorCode " + errorCode);
            onModifyLockResult(requestId, errorCode);
        }

        /**
         * On success the native array is copied into a mutable ArrayList for the callback.
         */
        @Override
        public void onGetLocksResult(long requestId, LockDetail[] lockDetailList, int errorCode) {
            Logging.d(TAG, "onGetLocksResult, requestId " + requestId + ", errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (!mGetLocksCallback.containsKey(requestId)) {
                    return;
                }

                ResultCallback<ArrayList<LockDetail>> callback = mGetLocksCallback.get(requestId);
                mGetLocksCallback.remove(requestId);
                if (callback == null) {
                    return;
                }

                if (errorCode == 0) {
                    callback.onSuccess(new ArrayList<LockDetail>(Arrays.asList(lockDetailList)));
                }
                else {
                    callback.onFailure(new ErrorInfo(RtmErrorCode.getEnum(errorCode), getErrorReason(errorCode), getCurrentMethodName()));
                }
            }
        }

        /**
         * userCount becomes totalOccupancy, nextPage is passed through unchanged, and the user
         * states are copied into a list.
         */
        @Override
        public void onWhoNowResult(long requestId, UserState[] userStateList, long userCount, String nextPage, int errorCode) {
            Logging.d(TAG, "whoNowResult, requestId " + requestId + ", errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (!mWhoNowCallback.containsKey(requestId)) {
                    return;
                }

                ResultCallback<WhoNowResult> callback = mWhoNowCallback.get(requestId);
                mWhoNowCallback.remove(requestId);
                if (callback == null) {
                    return;
                }

                if (errorCode == 0) {
                    WhoNowResult res = new WhoNowResult();
                    res.totalOccupancy = userCount;
                    res.nextPage = nextPage;
                    res.userStateList = new ArrayList<UserState>(Arrays.asList(userStateList));
                    callback.onSuccess(res);
                }
                else {
                    callback.onFailure(new ErrorInfo(RtmErrorCode.getEnum(errorCode), getErrorReason(errorCode), getCurrentMethodName()));
                }
            }
        }

        /**
         * channelCount becomes totalChannel, next to the copied channel list.
         */
        @Override
        public void onWhereNowResult(long requestId, ChannelInfo[] channels, long channelCount, int errorCode) {
            Logging.d(TAG, "whereNowResult, requestId " + requestId + ", errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (!mWhereNowCallback.containsKey(requestId)) {
                    return;
                }

                ResultCallback<WhereNowResult> callback = mWhereNowCallback.get(requestId);
                mWhereNowCallback.remove(requestId);
                if (callback == null) {
                    return;
                }

                if (errorCode == 0) {
                    WhereNowResult res = new WhereNowResult();
                    res.totalChannel = channelCount;
                    res.channels = new ArrayList<ChannelInfo>(Arrays.asList(channels));
                    callback.onSuccess(res);
                }
                else {
                    callback.onFailure(new ErrorInfo(RtmErrorCode.getEnum(errorCode), getErrorReason(errorCode), getCurrentMethodName()));
                }
            }
        }

        /**
         * Set and remove state results share mModifyStateCallback through onModifyStateResult.
         */
        @Override
        public void onPresenceSetStateResult(long requestId, int errorCode) {
            Logging.d(TAG, "onPresenceSetStateResult, requestId " + requestId + ", errorCode " + errorCode);
            onModifyStateResult(requestId, errorCode);
        }

        @Override
        public void onPresenceRemoveStateResult(long requestId, int errorCode) {
            Logging.d(TAG, "onPresenceRemoveStateResult, requestId " + requestId + ", errorCode " + errorCode);
            onModifyStateResult(requestId, errorCode);
        }

        /**
         * On success the UserState from native code is handed to the callback as it is.
         */
        @Override
        public void onPresenceGetStateResult(long requestId, UserState state, int errorCode) {
            Logging.d(TAG, "onPresenceGetStateResult, requestId " + requestId + ", errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (!mGetStateCallback.containsKey(requestId)) {
                    return;
                }

                ResultCallback<UserState> callback = mGetStateCallback.get(requestId);
                mGetStateCallback.remove(requestId);
                if (callback == null) {
                    return;
                }

                if (errorCode == 0) {
                    callback.onSuccess(state);
                }
                else {
                    callback.onFailure(new ErrorInfo(RtmErrorCode.getEnum(errorCode), getErrorReason(errorCode), getCurrentMethodName()));
                }
            }
        }

        /**
         * getMethodName(1) skips this helper's own frame and names the public handler that called
         * it, such as onSetUserMetadataResult. This lets the ErrorInfo show which variant failed.
         */
        private void onModifyMetadataResult(long requestId, int errorCode) {
            synchronized (mRtmCallbackLock) {
                if (!mModifyMetadataCallback.containsKey(requestId)) {
                    return;
                }
                processCallback(mModifyMetadataCallback.get(requestId), errorCode, getMethodName(1));
                mModifyMetadataCallback.remove(requestId);
            }
        }

        /**
         * Removes the entry before invoking, like the other typed handlers, and builds the result
         * only when errorCode is 0.
         */
        private void onGetMetadataResult(long requestId, long data, int errorCode) {
            synchronized (mRtmCallbackLock) {
                if (!mGetMetadataCallback.containsKey(requestId)) {
                    return;
                }
                ResultCallback<Metadata> callback = mGetMetadataCallback.get(requestId);
                mGetMetadataCallback.remove(requestId);
                if (callback == null) {
                    return;
                }

                if (errorCode == 0) {
                    callback.onSuccess(new MetadataImpl(data));
                } else {
                    callback.onFailure(new ErrorInfo(RtmErrorCode.getEnum(errorCode), getErrorReason(errorCode), getMethodName(1)));
                }
            }
        }

        /**
         * Same lookup, invoke and remove steps as onModifyMetadataResult, over the lock map.
         */
        private void onModifyLockResult(long requestId, int errorCode) {
            synchronized (mRtmCallbackLock) {
                if (!mModifyLockCallback.containsKey(requestId)) {
                    return;
                }
                processCallback(mModifyLockCallback.get(requestId), errorCode, getMethodName(1));
                mModifyLockCallback.remove(requestId);
            }
        }

        /**
         * Same lookup, invoke and remove steps as onModifyMetadataResult, over the state map.
         */
        private void onModifyStateResult(long requestId, int errorCode) {
            Logging.d(TAG, "onModifyStateResult, requestId " + requestId + ", errorCode " + errorCode);
            synchronized (mRtmCallbackLock) {
                if (!mModifyStateCallback.containsKey(requestId)) {
                    return;
                }

                processCallback(mModifyStateCallback.get(requestId), errorCode, getMethodName(1));
                mModifyStateCallback.remove(requestId);
            }
        }

        /**
         * Takes the raw int: 0 means success, and any other value goes through
         * RtmErrorCode.getEnum, paired with the native reason text for that code.
         */
        private void processCallback(ResultCallback<Void> callback, int error, String methodName) {
            if (callback == null) return;
            if (error == 0) {
                callback.onSuccess(null);
            } else {
                callback.onFailure(new ErrorInfo(RtmErrorCode.getEnum(error), getErrorReason(error), methodName));
            }
        }
    }
}
