/*
 * Tests stream channels through RtmClient. It covers joining, token renewal, leaving and release,
 * two threads releasing at once, and topic messages going from a writer client to a reader client.
 * Channels and topics are joined through helpers that block on the result, so each step starts
 * only after the previous one has finished. Results are checked through Result and remote events
 * through an Events listener.
 */
package io.agora.rtm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import io.agora.rtm2.RtmConstants.RtmErrorCode;
import io.agora.rtm2.TestSupport.Events;
import io.agora.rtm2.TestSupport.Result;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;
import org.junit.Test;

public class StreamChannelTest {

    /**
     * Creates, or gets back, the client's stream channel of that name and joins it with null
     * options. The test fails unless the join succeeds.
     */
    private static StreamChannel join(RtmClient client, String name) {
        StreamChannel channel = client.createStreamChannel(name);
        Result<Void> join = new Result<>();
        channel.join(null, join);
        join.get();
        return channel;
    }

    /**
     * Joins the topic as a publisher with the given meta, which other members later see as
     * publisherMeta in their topic event.
     */
    private static void joinTopic(StreamChannel channel, String topic, String meta) {
        JoinTopicOptions options = new JoinTopicOptions();
        options.topicMeta = meta;
        Result<Void> joined = new Result<>();
        channel.joinTopic(topic, options, joined);
        joined.get();
    }

    @Test
    public void joinRenewLeaveAndRelease() {
        Events events = new Events();
        RtmClient client = TestSupport.login("j7", events);
        StreamChannel channel = join(client, "j7-room");
        // The login's state change has an empty channel name, hence the leading space. It comes
        // before the join's change because events arrive in the order they were made.
        assertEquals(" CONNECTED LOGIN_SUCCESS", events.next(String.class));
        assertEquals("j7-room CONNECTED JOIN_SUCCESS", events.next(String.class));
        assertEquals("j7-room", channel.getChannelName());
        // Asking again for the same name gives back the same object, not a second channel.
        assertSame(channel, client.createStreamChannel("j7-room"));
        Result<Void> again = new Result<>();
        channel.join(null, again);
        // A second join fails with CHANNEL_ALREADY_JOINED, and the error names the operation that
        // failed.
        assertEquals("join", again.failure(RtmErrorCode.CHANNEL_ALREADY_JOINED).getOperation());
        Result<Void> renew = new Result<>();
        channel.renewToken("token2", renew);
        renew.get();
        Result<Void> leave = new Result<>();
        channel.leave(leave);
        leave.get();
        // renewToken on a stream channel needs the channel to be joined, so after leave it fails
        // with CHANNEL_NOT_JOINED.
        Result<Void> renewAfterLeave = new Result<>();
        channel.renewToken("token3", renewAfterLeave);
        renewAfterLeave.failure(RtmErrorCode.CHANNEL_NOT_JOINED);

        // Releasing the client also releases its stream channels, both the one already left and
        // the one still joined. Releasing either afterwards reports INSTANCE_ALREADY_RELEASED.
        StreamChannel other = join(client, "j7-other");
        assertEquals(RtmErrorCode.OK, client.release());
        assertEquals(RtmErrorCode.INSTANCE_ALREADY_RELEASED, channel.release());
        assertEquals(RtmErrorCode.INSTANCE_ALREADY_RELEASED, other.release());
    }

    @Test
    public void releaseFromTwoThreadsDestroysOnce() throws Exception {
        RtmClient client = TestSupport.login("j7-release", new Events());
        // Repeated 200 times because a race between two release calls shows only in some
        // interleavings. Each round uses a fresh channel and a two-party barrier, so both threads
        // call release at about the same moment.
        for (int i = 0; i < 200; i++) {
            StreamChannel channel = client.createStreamChannel("j7-release-" + i);
            CyclicBarrier start = new CyclicBarrier(2);
            FutureTask<RtmErrorCode> other = new FutureTask<>(() -> {
                start.await();
                return channel.release();
            });
            new Thread(other).start();
            start.await();
            RtmErrorCode mine = channel.release();
            // Comparing the two codes as a set requires exactly one OK and one
            // INSTANCE_ALREADY_RELEASED. Two OKs give the set {OK}, which is not equal.
            // other.get() also rethrows anything the second thread threw.
            assertEquals(EnumSet.of(RtmErrorCode.OK, RtmErrorCode.INSTANCE_ALREADY_RELEASED),
                    EnumSet.of(mine, other.get()));
        }
        client.release();
    }

    @Test
    public void topicsCarryMessagesToSubscribers() {
        Events reader = new Events();
        RtmClient readerClient = TestSupport.login("j8-reader", reader);
        RtmClient writerClient = TestSupport.login("j8-writer", new Events());
        StreamChannel readerChannel = join(readerClient, "j8-room");
        StreamChannel writerChannel = join(writerClient, "j8-room");

        // Publishing to a topic before joining it as a publisher fails with
        // CHANNEL_TOPIC_NOT_JOINED.
        Result<Void> early = new Result<>();
        writerChannel.publishTopicMessage("scores", "1:0", null, early);
        early.failure(RtmErrorCode.CHANNEL_TOPIC_NOT_JOINED);
        joinTopic(writerChannel, "scores", "live");
        // The reader hears of the writer's topic join because both are members of j8-room. The
        // event names the writer, the topic and the meta it joined with.
        TopicEvent joined = reader.next(TopicEvent.class);
        assertEquals(RtmConstants.RtmTopicEventType.REMOTE_JOIN_TOPIC, joined.type);
        assertEquals("j8-writer", joined.publisher);
        assertEquals("scores", joined.topicInfos.get(0).topic);
        assertEquals("live", joined.topicInfos.get(0).publishers.get(0).publisherMeta);

        // This subscribe result is not awaited. Results arrive in the order the calls were made,
        // so it has come by the time text.get() returns.
        readerChannel.subscribeTopic("scores", null, new Result<>());
        Result<Void> text = new Result<>();
        writerChannel.publishTopicMessage("scores", "1:0", null, text);
        text.get();
        Result<Void> binary = new Result<>();
        writerChannel.publishTopicMessage("scores", new byte[] {2}, null, binary);
        binary.get();
        Result<Void> invalid = new Result<>();
        // Casting null to byte[] picks the binary overload, and a null message is refused with
        // CHANNEL_INVALID_MESSAGE.
        writerChannel.publishTopicMessage("scores", (byte[]) null, null, invalid);
        invalid.failure(RtmErrorCode.CHANNEL_INVALID_MESSAGE);

        // Messages reach the reader in publish order, so the first MessageEvent is the text and
        // the next the binary one. getData gives a String or a byte[] depending on how the message
        // was sent.
        MessageEvent first = reader.next(MessageEvent.class);
        assertEquals(RtmConstants.RtmChannelType.STREAM, first.channelType);
        assertEquals("scores", first.topicName);
        assertEquals("j8-writer", first.publisher);
        assertEquals("1:0", first.message.getData());
        assertArrayEquals(new byte[] {2}, (byte[]) reader.next(MessageEvent.class).message.getData());
        readerClient.release();
        writerClient.release();
    }

    @Test
    public void subscribeAndUnsubscribeTopicPublishers() {
        RtmClient readerClient = TestSupport.login("j9-reader", new Events());
        RtmClient writerClient = TestSupport.login("j9-writer", new Events());
        StreamChannel readerChannel = join(readerClient, "j9-room");
        joinTopic(join(writerClient, "j9-room"), "news", "");

        TopicOptions options = new TopicOptions();
        // Naming users subscribes to just those publishers. j9-writer publishes to news and is
        // accepted, while j9-nobody never joined and comes back in failedUsers.
        options.users.addAll(Arrays.asList("j9-writer", "j9-nobody"));
        Result<SubscribeTopicResult> subscribe = new Result<>();
        readerChannel.subscribeTopic("news", options, subscribe);
        SubscribeTopicResult result = subscribe.get();
        assertEquals(Arrays.asList("j9-writer"), result.succeedUsers);
        assertEquals(Arrays.asList("j9-nobody"), result.failedUsers);
        Result<ArrayList<String>> users = new Result<>();
        readerChannel.getSubscribedUserList("news", users);
        assertEquals(Arrays.asList("j9-writer"), users.get());

        Result<Void> unsubscribe = new Result<>();
        // Null options unsubscribe from every publisher of the topic, so the list that follows is
        // empty rather than an error.
        readerChannel.unsubscribeTopic("news", null, unsubscribe);
        unsubscribe.get();
        Result<ArrayList<String>> none = new Result<>();
        readerChannel.getSubscribedUserList("news", none);
        assertEquals(new ArrayList<String>(), none.get());
        Result<Void> nullTopic = new Result<>();
        // A null topic name is refused with CHANNEL_INVALID_TOPIC_NAME.
        readerChannel.unsubscribeTopic(null, null, nullTopic);
        nullTopic.failure(RtmErrorCode.CHANNEL_INVALID_TOPIC_NAME);
        readerClient.release();
        writerClient.release();
    }
}
