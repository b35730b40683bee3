package io.agora.rtm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the tests share: a callback to wait on, a listener that keeps its events, and a logged-in
 * client. Results and events come in the order they were made, so the events of an action have
 * arrived by the time its own result has.
 */
final class TestSupport {
    private static final long WAIT_SECONDS = 5;

    private TestSupport() {}

    /**
     * A callback whose result the test waits for.
     */
    static final class Result<T> implements ResultCallback<T> {
        private final CountDownLatch done = new CountDownLatch(1);
        private T value;
        private ErrorInfo error;

        @Override
        public void onSuccess(T responseInfo) {
            value = responseInfo;
            done.countDown();
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {
            error = errorInfo;
            done.countDown();
        }

        private void await() {
            try {
                if (!done.await(WAIT_SECONDS, TimeUnit.SECONDS)) {
                    fail("no result came");
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        /** Waits for success and returns the value. */
        T get() {
            await();
            assertNull(String.valueOf(error), error);
            return value;
        }

        /** Waits for a failure, checks its code and returns it. */
        ErrorInfo failure(RtmConstants.RtmErrorCode code) {
            await();
            assertNotNull("the call succeeded", error);
            assertEquals(code, error.getErrorCode());
            return error;
        }
    }

    /**
     * A listener that keeps every event in arrival order; a connection state change is kept as the
     * text "channel state reason".
     */
    static final class Events implements RtmEventListener {
        private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        @Override
        public void onMessageEvent(MessageEvent event) {
            events.add(event);
        }

        @Override
        public void onPresenceEvent(PresenceEvent event) {
            events.add(event);
        }

        @Override
        public void onTopicEvent(TopicEvent event) {
            events.add(event);
        }

        @Override
        public void onLockEvent(LockEvent event) {
            events.add(event);
        }

        @Override
        public void onStorageEvent(StorageEvent event) {
            events.add(event);
        }

        @Override
        public void onConnectionStateChange(String channelName, RtmConstants.RtmConnectionState state,
                                            RtmConstants.RtmConnectionChangeReason reason) {
            events.add(channelName + " " + state + " " + reason);
        }

        /** Waits for the next event of that type, passing over the others. */
        <E> E next(Class<E> type) {
            try {
                for (Object event; (event = events.poll(WAIT_SECONDS, TimeUnit.SECONDS)) != null; ) {
                    if (type.isInstance(event)) {
                        return type.cast(event);
                    }
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            throw new AssertionError("no " + type.getSimpleName() + " came");
        }

        /** Checks that no event of that type has come, and forgets the others. */
        void none(Class<?> type) {
            for (Object event; (event = events.poll()) != null; ) {
                if (type.isInstance(event)) {
                    fail("unexpected " + type.getSimpleName());
                }
            }
        }
    }

    static RtmConfig config(String userId, RtmEventListener listener) {
        RtmConfig config = new RtmConfig();
        config.appId = "app";
        config.userId = userId;
        config.eventListener = listener;
        return config;
    }

    /** Creates a client for the user and logs it in. */
    static RtmClient login(String userId, Events events) {
        RtmClient client = RtmClient.create(config(userId, events));
        Result<Void> login = new Result<>();
        client.login("token", login);
        login.get();
        return client;
    }
}
