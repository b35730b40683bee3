/*
 * Checks message-channel subscription and publishing between logged-in clients. Subscribers see
 * text and binary messages with publisher, channel, type and custom type intact, a subscriber that
 * opted out of messages sees none, and each publish result arrives.
 */
package io.agora.rtm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import io.agora.rtm2.RtmConstants.RtmErrorCode;
import io.agora.rtm2.TestSupport.Events;
import io.agora.rtm2.TestSupport.Result;
import org.junit.Test;

public class MessagingTest {

    @Test
    public void subscribeAndUnsubscribe() {
        RtmClient client = TestSupport.login("j3", new Events());
        Result<Void> subscribe = new Result<>();
        client.subscribe("j3-news", new SubscribeOptions(), subscribe);
        subscribe.get();
        Result<Void> unsubscribe = new Result<>();
        client.unsubscribe("j3-news", unsubscribe);
        unsubscribe.get();
        Result<Void> again = new Result<>();
        // A second unsubscribe of the same channel fails with CHANNEL_NOT_SUBSCRIBED.
        client.unsubscribe("j3-news", again);
        again.failure(RtmErrorCode.CHANNEL_NOT_SUBSCRIBED);
        client.release();
    }

    @Test
    public void subscribersGetPublishedMessages() {
        Events reader = new Events();
        Events muted = new Events();
        RtmClient readerClient = TestSupport.login("j4-reader", reader);
        RtmClient mutedClient = TestSupport.login("j4-muted", muted);
        RtmClient writer = TestSupport.login("j4-writer", new Events());
        Result<Void> subscribed = new Result<>();
        // A null SubscribeOptions is accepted and delivers messages, like the defaults.
        readerClient.subscribe("j4-news", null, subscribed);
        subscribed.get();
        SubscribeOptions noMessages = new SubscribeOptions();
        // Subscribed but with message delivery off, so this client stays in the channel without
        // receiving publishes.
        noMessages.withMessage = false;
        Result<Void> mutedSubscribed = new Result<>();
        mutedClient.subscribe("j4-news", noMessages, mutedSubscribed);
        mutedSubscribed.get();

        PublishOptions options = new PublishOptions();
        options.customType = "greeting";
        Result<Void> text = new Result<>();
        writer.publish("j4-news", "hello", options, text);
        text.get();
        Result<Void> binary = new Result<>();
        // Binary payloads may be published with null options, and the reader gets a BINARY message
        // holding the same bytes.
        writer.publish("j4-news", new byte[] {1, 2}, null, binary);
        binary.get();

        MessageEvent first = reader.next(MessageEvent.class);
        assertEquals("j4-writer", first.publisher);
        assertEquals("j4-news", first.channelName);
        assertEquals(RtmConstants.RtmChannelType.MESSAGE, first.channelType);
        assertEquals("greeting", first.customType);
        assertEquals("hello", first.message.getData());
        MessageEvent second = reader.next(MessageEvent.class);
        assertEquals(RtmConstants.RtmMessageType.BINARY, second.message.getType());
        assertArrayEquals(new byte[] {1, 2}, (byte[]) second.message.getData());
        // The muted client must have received no MessageEvent at all.
        muted.none(MessageEvent.class);

        RtmClient loggedOut = RtmClient.create(TestSupport.config("j4-late", new Events()));
        Result<Void> early = new Result<>();
        loggedOut.publish("j4-news", "too early", null, early);
        // Publishing from a created but not logged-in client fails with NOT_LOGIN.
        early.failure(RtmErrorCode.NOT_LOGIN);
        for (RtmClient client : new RtmClient[] {readerClient, mutedClient, writer, loggedOut}) {
            client.release();
        }
    }

    @Test
    public void everyPublishGetsItsResult() {
        RtmClient writer = TestSupport.login("j4-fast", new Events());
        // Publishes 1000 messages one after another, 500 text and 500 binary, waiting on each, so
        // a lost result stalls this loop.
        for (int i = 0; i < 500; i++) {
            Result<Void> text = new Result<>();
            writer.publish("j4-fast-news", "m" + i, null, text);
            text.get();
            Result<Void> binary = new Result<>();
            writer.publish("j4-fast-news", new byte[] {1}, null, binary);
            binary.get();
        }
        writer.release();
    }
}
