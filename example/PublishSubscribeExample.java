/*
 * Runs two RTM clients in one process to show a message round trip: the reader's listener prints
 * each message it receives and counts down a latch. main runs each login, subscribe and publish
 * step through call(), which blocks until the SDK's callback completes a Done future. The steps
 * therefore run strictly in order, the reader subscribing before the writer publishes, and a
 * failed step throws.
 */
package io.agora.rtm2.example;

import io.agora.rtm2.ErrorInfo;
import io.agora.rtm2.MessageEvent;
import io.agora.rtm2.ResultCallback;
import io.agora.rtm2.RtmClient;
import io.agora.rtm2.RtmConfig;
import io.agora.rtm2.RtmConstants;
import io.agora.rtm2.RtmEventListener;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Two clients log in; one subscribes to a channel, the other publishes a string and a binary
 * message to it, and the subscriber prints what it got.
 */
public class PublishSubscribeExample {

    public static void main(String[] args) throws Exception {
        // Set to two, one for each published message (the string and the binary one); main waits
        // on it before releasing the clients.
        CountDownLatch received = new CountDownLatch(2);
        RtmClient reader = RtmClient.create(config("reader", new RtmEventListener() {
            @Override
            public void onMessageEvent(MessageEvent event) {
                Object data = event.message.getData();
                // A STRING message holds a String; otherwise the data is a byte[], so {1, 2, 3}
                // prints as "[1, 2, 3]".
                String payload = event.message.getType() == RtmConstants.RtmMessageType.STRING
                        ? (String) data : Arrays.toString((byte[]) data);
                System.out.println(event.publisher + " in " + event.channelName + ": " + payload);
                received.countDown();
            }
        }));
        RtmClient writer = RtmClient.create(config("writer", new RtmEventListener() {}));

        call(done -> reader.login("token", done));
        call(done -> writer.login("token", done));
        call(done -> reader.subscribe("news", null, done));
        call(done -> writer.publish("news", "hello", null, done));
        call(done -> writer.publish("news", new byte[] {1, 2, 3}, null, done));

        // Waits at most five seconds and ignores the result, so both clients are released even if
        // fewer than two messages arrived.
        received.await(5, TimeUnit.SECONDS);
        reader.release();
        writer.release();
    }

    private static RtmConfig config(String userId, RtmEventListener listener) {
        RtmConfig config = new RtmConfig();
        config.appId = "example";
        config.userId = userId;
        config.eventListener = listener;
        return config;
    }

    /**
     * Makes the call with a callback and waits for its result; a failure throws.
     */
    private static void call(Consumer<ResultCallback<Void>> call) throws Exception {
        Done done = new Done();
        call.accept(done);
        // get rethrows the IllegalStateException from onFailure wrapped in an ExecutionException,
        // or throws TimeoutException after five seconds.
        done.get(5, TimeUnit.SECONDS);
    }

    /**
     * Bridges the SDK's ResultCallback to a CompletableFuture so that call can block on it.
     */
    private static class Done extends CompletableFuture<Void> implements ResultCallback<Void> {
        @Override
        public void onSuccess(Void responseInfo) {
            complete(null);
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {
            completeExceptionally(new IllegalStateException(errorInfo.toString()));
        }
    }
}
