package io.agora.rtm2.internal;

import io.agora.rtm2.MessageEvent;
import io.agora.rtm2.PublishOptions;
import io.agora.rtm2.RtmConfig;
import io.agora.rtm2.RtmConstants.RtmChannelType;
import io.agora.rtm2.RtmConstants.RtmConnectionChangeReason;
import io.agora.rtm2.RtmConstants.RtmConnectionState;
import io.agora.rtm2.RtmConstants.RtmErrorCode;
import io.agora.rtm2.RtmMessage;
import io.agora.rtm2.SubscribeOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Stand-in for the RTM messaging service behind the SDK's native library. stubs/rtm_stand_in.c
 * forwards each native method of the SDK to the static method of the same name here. All state is
 * kept in memory, for every client in the JVM. Handles are nonzero longs from one counter, request
 * ids count up from 1, and results and events reach each client's IRtmEventHandler on one dispatch
 * thread, in the order they were made. A returned code is 0 for OK, else an RtmErrorCode value.
 * Left out: revision checks, TTL timers, paging, interval presence and token expiry.
 */
final class RtmStandIn {
    private static final String VERSION = "2.0.0-stand-in";
    private static final int MESSAGE = RtmChannelType.getValue(RtmChannelType.MESSAGE);
    private static final Map<Long, Object> handles = new HashMap<>();
    private static final Set<Client> clients = new LinkedHashSet<>();
    private static final ExecutorService dispatcher = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "rtm-stand-in-dispatch");
        thread.setDaemon(true);
        return thread;
    });
    private static long lastHandle = 0;
    private static long lastRequest = 0;

    /**
     * A client of the service. Its storage, lock and presence handles lead to it too.
     */
    private static final class Client {
        String userId = "";
        IRtmEventHandler handler;
        boolean loggedIn;
        /** Subscribed message channels and joined stream channels, by place(type, channel). */
        final Map<String, Member> places = new LinkedHashMap<>();
    }

    /**
     * A client's subscription to a message channel or membership of a stream channel, with what it
     * asked to receive there.
     */
    private static final class Member {
        final Client client;
        final int type;
        final String channel;
        final boolean withMessage;
        final boolean withMetadata;
        final boolean withPresence;
        final boolean withLock;

        Member(Client client, int type, String channel, boolean withMessage, boolean withMetadata,
               boolean withPresence, boolean withLock) {
            this.client = client;
            this.type = type;
            this.channel = channel;
            this.withMessage = withMessage;
            this.withMetadata = withMetadata;
            this.withPresence = withPresence;
            this.withLock = withLock;
        }
    }

    private RtmStandIn() {}

    private static long handle(Object target) {
        handles.put(++lastHandle, target);
        return lastHandle;
    }

    private static Client client(long handle) {
        return (Client) handles.get(handle);
    }

    private static long request(RequestInfo info) {
        info.requestId = ++lastRequest;
        return info.requestId;
    }

    private static int error(RtmErrorCode code) {
        return RtmErrorCode.getValue(code);
    }

    /**
     * Queues a result or an event for the client's handler.
     */
    private static void post(Client client, Consumer<IRtmEventHandler> event) {
        IRtmEventHandler handler = client.handler;
        dispatcher.execute(() -> event.accept(handler));
    }

    private static String place(int type, String channel) {
        return type + "/" + channel;
    }

    /**
     * The clients subscribed to (message) or joined to (stream) the channel.
     */
    private static List<Member> members(int type, String channel) {
        List<Member> members = new ArrayList<>();
        for (Client client : clients) {
            Member member = client.places.get(place(type, channel));
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    private static void enter(Member member) {
        member.client.places.put(place(member.type, member.channel), member);
    }

    private static void leave(Member member) {
        member.client.places.remove(place(member.type, member.channel));
    }

    private static void stateChange(Client client, String channel, RtmConnectionState state, RtmConnectionChangeReason reason) {
        post(client, handler -> handler.onConnectionStateChange(channel,
                RtmConnectionState.getValue(state), RtmConnectionChangeReason.getValue(reason)));
    }

    // Client

    static synchronized long nativeObjectInit() {
        Client client = new Client();
        clients.add(client);
        return handle(client);
    }

    static synchronized int nativeInitialize(long handle, RtmConfig config, Object handler) {
        Client client = client(handle);
        client.userId = config.getUserId();
        client.handler = (IRtmEventHandler) handler;
        return 0;
    }

    static synchronized int nativeDestroy(long handle) {
        Object target = handles.get(handle);
        if (target instanceof Client) {
            logout((Client) target);
            clients.remove(target);
            handles.values().removeIf(value -> value == target);
        }
        return 0;
    }

    static synchronized int nativeLogin(long handle, String token) {
        Client client = client(handle);
        client.loggedIn = true;
        stateChange(client, "", RtmConnectionState.CONNECTED, RtmConnectionChangeReason.LOGIN_SUCCESS);
        post(client, handler -> handler.onLoginResult(0));
        return 0;
    }

    static synchronized int nativeLogout(long handle) {
        logout(client(handle));
        return 0;
    }

    private static void logout(Client client) {
        if (client.loggedIn) {
            new ArrayList<>(client.places.values()).forEach(RtmStandIn::leave);
            client.loggedIn = false;
            stateChange(client, "", RtmConnectionState.DISCONNECTED, RtmConnectionChangeReason.LOGOUT);
        }
    }

    static synchronized int nativeRenewToken(long handle, String token) {
        return client(handle).loggedIn ? 0 : error(RtmErrorCode.NOT_LOGIN);
    }

    static synchronized int nativeSetParameters(long handle, String parameters) {
        String text = parameters == null ? "" : parameters.trim();
        return text.startsWith("{") && text.endsWith("}") ? 0 : error(RtmErrorCode.INVALID_ARGUMENT);
    }

    static String nativeGetVersion(long handle) {
        return VERSION;
    }

    static String nativeGetErrorReason(long handle, int code) {
        return String.valueOf(RtmErrorCode.getEnum(code));
    }

    static synchronized long nativeGetStorage(long handle) {
        return handle(client(handle));
    }

    static synchronized long nativeGetLock(long handle) {
        return handle(client(handle));
    }

    static synchronized long nativeGetPresence(long handle) {
        return handle(client(handle));
    }

    // Messaging

    static synchronized int nativeSubscribe(long handle, String channel, SubscribeOptions options, RequestInfo info) {
        Client client = client(handle);
        if (!client.loggedIn) {
            return error(RtmErrorCode.NOT_LOGIN);
        }
        long id = request(info);
        enter(new Member(client, MESSAGE, channel, options.isWithMessage(), options.isWithMetadata(),
                options.isWithPresence(), options.isWithLock()));
        post(client, handler -> handler.onSubscribeResult(id, 0));
        return 0;
    }

    static synchronized int nativeUnsubscribe(long handle, String channel) {
        Member member = client(handle).places.get(place(MESSAGE, channel));
        if (member == null) {
            return error(RtmErrorCode.CHANNEL_NOT_SUBSCRIBED);
        }
        leave(member);
        return 0;
    }

    static synchronized int nativePublishStringMessage(long handle, String channel, String message, PublishOptions options, RequestInfo info) {
        return publish(client(handle), channel, new RtmMessage(message), options, info);
    }

    static synchronized int nativePublishBinaryMessage(long handle, String channel, byte[] message, PublishOptions options, RequestInfo info) {
        return publish(client(handle), channel, new RtmMessage(message), options, info);
    }

    private static int publish(Client client, String channel, RtmMessage message, PublishOptions options, RequestInfo info) {
        if (!client.loggedIn) {
            return error(RtmErrorCode.NOT_LOGIN);
        }
        long id = request(info);
        for (Member member : members(MESSAGE, channel)) {
            if (member.withMessage) {
                MessageEvent event = new MessageEvent(MESSAGE, channel, "", message, client.userId, options.getCustomType());
                post(member.client, handler -> handler.onMessageEvent(event));
            }
        }
        post(client, handler -> handler.onPublishResult(id, 0));
        return 0;
    }
}
