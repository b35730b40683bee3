package io.agora.rtm2;

import io.agora.rtm2.RtmConstants.RtmErrorCode;
import io.agora.rtm2.internal.RtmClientImpl;

/**
 * The RTM client: logs in, publishes to and subscribes to message channels, and hands out the
 * stream channels, storage, lock and presence parts. Several clients may live in one process.
 */
public abstract class RtmClient {

    /**
     * Creates and initializes a client.
     *
     * @param config The configuration; its eventListener must be set.
     * @return The client.
     * @throws NullPointerException when config or its eventListener is null.
     * @throws IllegalStateException when the native library can't be loaded or initialization
     *                               fails.
     */
    public static RtmClient create(RtmConfig config) {
        if (!RtmClientImpl.initializeNativeLibs()) {
            throw new IllegalStateException("failed to load the native library");
        }
        RtmClient client = new RtmClientImpl();
        RtmErrorCode errorCode = client.initialize(config);
        if (errorCode != RtmErrorCode.OK) {
            client.releaseClient();
            throw new IllegalStateException("failed to initialize the client: " + errorCode);
        }
        return client;
    }

    /**
     * Releases the client and the stream channels it created. Every later call fails with
     * INSTANCE_ALREADY_RELEASED.
     *
     * @return OK.
     */
    public RtmErrorCode release() {
        return releaseClient();
    }

    protected abstract RtmErrorCode initialize(RtmConfig config);

    protected abstract RtmErrorCode releaseClient();

    /**
     * @return The storage part, or null after release.
     */
    public abstract RtmStorage getStorage();

    /**
     * @return The lock part, or null after release.
     */
    public abstract RtmLock getLock();

    /**
     * @return The presence part, or null after release.
     */
    public abstract RtmPresence getPresence();

    /**
     * Logs in to the RTM service.
     *
     * @param token The token, or the app id when the project has no token.
     * @param callback Result callback.
     */
    public abstract void login(String token, ResultCallback<Void> callback);

    /**
     * Logs out of the RTM service.
     *
     * @param callback Result callback.
     */
    public abstract void logout(ResultCallback<Void> callback);

    /**
     * Renews the token of the logged-in client.
     *
     * @param token The new token.
     * @param callback Result callback.
     */
    public abstract void renewToken(String token, ResultCallback<Void> callback);

    /**
     * Publishes a string message to a message channel.
     *
     * @param channel Channel name.
     * @param message The message.
     * @param options Publish options, or null for the defaults.
     * @param callback Result callback.
     */
    public abstract void publish(String channel, String message, PublishOptions options, ResultCallback<Void> callback);

    /**
     * Publishes a binary message to a message channel.
     *
     * @param channel Channel name.
     * @param message The message.
     * @param options Publish options, or null for the defaults.
     * @param callback Result callback.
     */
    public abstract void publish(String channel, byte[] message, PublishOptions options, ResultCallback<Void> callback);

    /**
     * Subscribes to a message channel.
     *
     * @param channel Channel name.
     * @param options Subscribe options, or null for the defaults.
     * @param callback Result callback.
     */
    public abstract void subscribe(String channel, SubscribeOptions options, ResultCallback<Void> callback);

    /**
     * Unsubscribes from a message channel.
     *
     * @param channel Channel name.
     * @param callback Result callback.
     */
    public abstract void unsubscribe(String channel, ResultCallback<Void> callback);

    /**
     * Sets SDK parameters.
     *
     * @param parameters The parameters, as a JSON object text.
     * @return OK, or the error code.
     */
    public abstract RtmErrorCode setParameters(String parameters);

    /**
     * Creates a stream channel, or returns the one this client already has of that name.
     *
     * @param channelName Channel name.
     * @return The channel, or null after release.
     */
    public abstract StreamChannel createStreamChannel(String channelName) throws RuntimeException;

    /**
     * @return The SDK version, or "" after release.
     */
    public abstract String getVersion();

    /**
     * @param errorCode An error code.
     * @return The text that describes it, or "" after release.
     */
    public abstract String getErrorReason(RtmErrorCode errorCode);
}
