package io.agora.rtm2;

import java.util.ArrayList;

/**
 * A stream channel, made by RtmClient.createStreamChannel.
 */
public abstract class StreamChannel {
    /**
     * Releases the channel, leaving it when joined.
     * @return OK, or INSTANCE_ALREADY_RELEASED when released before.
     */
    public abstract RtmConstants.RtmErrorCode release();

    /**
     * Joins the channel.
     * @param options Join options, or null for the defaults.
     * @param callback Result callback.
     */
    public abstract void join(JoinChannelOptions options, ResultCallback<Void> callback);

    /**
     * Renews the channel's token.
     * @param token The new token.
     * @param callback Result callback.
     */
    public abstract void renewToken(String token, ResultCallback<Void> callback);

    /**
     * Leaves the channel.
     * @param callback Result callback.
     */
    public abstract void leave(ResultCallback<Void> callback);

    /**
     * @return The channel's name, or "" after release.
     */
    public abstract String getChannelName();

    /**
     * Becomes a publisher of a topic.
     * @param topic Topic name.
     * @param options Join options, or null for the defaults.
     * @param callback Result callback.
     */
    public abstract void joinTopic(String topic, JoinTopicOptions options, ResultCallback<Void> callback);

    /**
     * Publishes a binary message to a topic the caller has joined.
     * @param topic Topic name.
     * @param message The message.
     * @param options Publish options, or null for the defaults.
     * @param callback Result callback.
     */
    public abstract void publishTopicMessage(String topic, byte[] message, PublishOptions options, ResultCallback<Void> callback);

    /**
     * Publishes a string message to a topic the caller has joined.
     * @param topic Topic name.
     * @param message The message.
     * @param options Publish options, or null for the defaults.
     * @param callback Result callback.
     */
    public abstract void publishTopicMessage(String topic, String message, PublishOptions options, ResultCallback<Void> callback);

    /**
     * Stops publishing to a topic.
     * @param topic Topic name.
     * @param callback Result callback.
     */
    public abstract void leaveTopic(String topic, ResultCallback<Void> callback);

    /**
     * Subscribes to publishers of a topic.
     * @param topic Topic name.
     * @param options The users to subscribe to, or null for all the topic's publishers.
     * @param callback Result callback.
     */
    public abstract void subscribeTopic(String topic, TopicOptions options, ResultCallback<SubscribeTopicResult> callback);

    /**
     * Unsubscribes from publishers of a topic.
     * @param topic Topic name.
     * @param options The users to unsubscribe from, or null for all of them.
     * @param callback Result callback.
     */
    public abstract void unsubscribeTopic(String topic, TopicOptions options, ResultCallback<Void> callback);

    /**
     * Lists the users subscribed to in a topic.
     * @param topicName Topic name.
     * @param callback Result callback.
     */
    public abstract void getSubscribedUserList(String topicName, ResultCallback<ArrayList<String>> callback);
}
