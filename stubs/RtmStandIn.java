/*
 * Each native call runs under the class lock and checks its preconditions at once, and most
 * failures come back as the returned code. The real service authenticates clients by app id and
 * token. Here the app id and the tokens given to login and renewToken are never looked at, so any
 * token logs in and any renewal of a logged-in client or joined channel succeeds.
 */
package io.agora.rtm2.internal;

import io.agora.rtm2.ChannelInfo;
import io.agora.rtm2.JoinChannelOptions;
import io.agora.rtm2.JoinTopicOptions;
import io.agora.rtm2.LockDetail;
import io.agora.rtm2.LockEvent;
import io.agora.rtm2.MessageEvent;
import io.agora.rtm2.MetadataItem;
import io.agora.rtm2.MetadataOptions;
import io.agora.rtm2.PresenceEvent;
import io.agora.rtm2.PresenceOptions;
import io.agora.rtm2.PublishOptions;
import io.agora.rtm2.PublisherInfo;
import io.agora.rtm2.RtmConfig;
import io.agora.rtm2.RtmConstants.RtmChannelType;
import io.agora.rtm2.RtmConstants.RtmConnectionChangeReason;
import io.agora.rtm2.RtmConstants.RtmConnectionState;
import io.agora.rtm2.RtmConstants.RtmErrorCode;
import io.agora.rtm2.RtmConstants.RtmLockEventType;
import io.agora.rtm2.RtmConstants.RtmPresenceEventType;
import io.agora.rtm2.RtmConstants.RtmStorageEventType;
import io.agora.rtm2.RtmConstants.RtmStorageType;
import io.agora.rtm2.RtmConstants.RtmTopicEventType;
import io.agora.rtm2.RtmMessage;
import io.agora.rtm2.SnapshotInfo;
import io.agora.rtm2.StateItem;
import io.agora.rtm2.StorageEvent;
import io.agora.rtm2.SubscribeOptions;
import io.agora.rtm2.TopicEvent;
import io.agora.rtm2.TopicInfo;
import io.agora.rtm2.TopicOptions;
import io.agora.rtm2.UserState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.ObjLongConsumer;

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
    private static final int STREAM = RtmChannelType.getValue(RtmChannelType.STREAM);
    private static final Map<Long, Object> handles = new HashMap<>();
    private static final Set<Client> clients = new LinkedHashSet<>();
    /** Channel metadata by place(type, channel), user metadata by "user/" + user id. */
    private static final Map<String, Meta> storage = new HashMap<>();
    /** Locks by place(type, channel), then by name. */
    private static final Map<String, Map<String, Lock>> locks = new HashMap<>();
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
        /** Users whose metadata changes this client subscribed to. */
        final Set<String> watchedUsers = new HashSet<>();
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
        /** The member's presence state items. */
        final Map<String, String> state = new LinkedHashMap<>();
        /** Topics this member publishes to, with its meta for each (stream channels). */
        final Map<String, String> topics = new LinkedHashMap<>();
        /** The publishers this member subscribed to, by topic (stream channels). */
        final Map<String, Set<String>> subscriptions = new HashMap<>();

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

    /**
     * A client's stream channel, as createStreamChannel made it.
     */
    private static final class Stream {
        final Client client;
        final String name;

        Stream(Client client, String name) {
            this.client = client;
            this.name = name;
        }
    }

    /**
     * Metadata: a major revision and items by key, in insertion order.
     */
    private static final class Meta {
        long majorRevision = -1;
        final Map<String, MetadataItem> items = new LinkedHashMap<>();
    }

    /**
     * A lock of a channel: its ttl, its owner ("" when free) and the acquire requests waiting for it.
     */
    private static final class Lock {
        final String name;
        final int ttl;
        String owner = "";
        /** Grants of the acquire requests waiting for the lock, in arrival order. */
        final Deque<Runnable> waiters = new ArrayDeque<>();

        Lock(String name, int ttl) {
            this.name = name;
            this.ttl = ttl;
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

    private static Stream stream(long handle) {
        return (Stream) handles.get(handle);
    }

    /**
     * The stream channel's member, or null when the channel is not joined.
     */
    private static Member joined(Stream stream) {
        return stream.client.places.get(place(STREAM, stream.name));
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

    /**
     * Makes the client present in the channel. A newcomer asking for presence gets a snapshot of
     * the present users, and the others asking for it a remote join.
     */
    private static void enter(Member member) {
        if (member.client.places.put(place(member.type, member.channel), member) == null) {
            if (member.withPresence) {
                SnapshotInfo snapshot = new SnapshotInfo(members(member.type, member.channel).stream()
                        .map(RtmStandIn::userState).toArray(UserState[]::new));
                PresenceEvent event = new PresenceEvent(RtmPresenceEventType.getValue(RtmPresenceEventType.SNAPSHOT),
                        member.type, member.channel, "", new StateItem[0], null, snapshot);
                post(member.client, handler -> handler.onPresenceEvent(event));
            }
            presenceEvent(member, RtmPresenceEventType.REMOTE_JOIN);
        }
        if (member.withLock) {
            Collection<Lock> all = locks(member.type, member.channel).values();
            LockEvent event = new LockEvent(member.channel, member.type, RtmLockEventType.getValue(RtmLockEventType.SNAPSHOT), details(all));
            post(member.client, handler -> handler.onLockEvent(event));
        }
    }

    private static void leave(Member member) {
        member.client.places.remove(place(member.type, member.channel));
        presenceEvent(member, RtmPresenceEventType.REMOTE_LEAVE);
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
        } else if (target instanceof Stream) {
            Member member = joined((Stream) target);
            if (member != null) {
                leave(member);
            }
            handles.remove(handle);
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
        Object target = handles.get(handle);
        if (target instanceof Stream) {
            return joined((Stream) target) != null ? 0 : error(RtmErrorCode.CHANNEL_NOT_JOINED);
        }
        return ((Client) target).loggedIn ? 0 : error(RtmErrorCode.NOT_LOGIN);
    }

    static synchronized int nativeSetParameters(long handle, String parameters) {
        String text = parameters == null ? "" : parameters.trim();
        return text.startsWith("{") && text.endsWith("}") ? 0 : error(RtmErrorCode.INVALID_ARGUMENT);
    }

    /**
     * Returns one fixed text whatever the handle, where the real SDK reports its own build
     * version.
     */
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

    // Stream channels and topics

    static synchronized long nativeCreateStreamChannel(long handle, String channelName) {
        return handle(new Stream(client(handle), channelName));
    }

    static synchronized String nativeGetChannelName(long handle) {
        return stream(handle).name;
    }

    static synchronized int nativeJoin(long handle, JoinChannelOptions options, RequestInfo info) {
        Stream stream = stream(handle);
        if (!stream.client.loggedIn) {
            return error(RtmErrorCode.NOT_LOGIN);
        }
        if (joined(stream) != null) {
            return error(RtmErrorCode.CHANNEL_ALREADY_JOINED);
        }
        long id = request(info);
        enter(new Member(stream.client, STREAM, stream.name, true, options.isWithMetadata(),
                options.isWithPresence(), options.isWithLock()));
        post(stream.client, handler -> handler.onJoinResult(id, 0));
        stateChange(stream.client, stream.name, RtmConnectionState.CONNECTED, RtmConnectionChangeReason.JOIN_SUCCESS);
        return 0;
    }

    static synchronized int nativeLeave(long handle, RequestInfo info) {
        Stream stream = stream(handle);
        Member member = joined(stream);
        if (member == null) {
            return error(RtmErrorCode.CHANNEL_NOT_JOINED);
        }
        long id = request(info);
        leave(member);
        post(stream.client, handler -> handler.onLeaveResult(id, 0));
        return 0;
    }

    static synchronized int nativeJoinTopic(long handle, String topic, JoinTopicOptions options, RequestInfo info) {
        Member member = joined(stream(handle));
        if (member == null) {
            return error(RtmErrorCode.CHANNEL_NOT_JOINED);
        }
        long id = request(info);
        member.topics.put(topic, options.getTopicMeta());
        post(member.client, handler -> handler.onJoinTopicResult(id, 0));
        topicEvent(member, topic, options.getTopicMeta(), RtmTopicEventType.REMOTE_JOIN_TOPIC);
        return 0;
    }

    static synchronized int nativeLeaveTopic(long handle, String topic, RequestInfo info) {
        Member member = joined(stream(handle));
        if (member == null || !member.topics.containsKey(topic)) {
            return error(RtmErrorCode.CHANNEL_TOPIC_NOT_JOINED);
        }
        long id = request(info);
        String meta = member.topics.remove(topic);
        post(member.client, handler -> handler.onLeaveTopicResult(id, 0));
        topicEvent(member, topic, meta, RtmTopicEventType.REMOTE_LEAVE_TOPIC);
        return 0;
    }

    /**
     * Tells the channel's other members that the publisher joined or left the topic.
     */
    private static void topicEvent(Member publisher, String topic, String meta, RtmTopicEventType type) {
        TopicInfo[] topics = {new TopicInfo(topic, new PublisherInfo[] {new PublisherInfo(publisher.client.userId, meta)})};
        for (Member member : members(STREAM, publisher.channel)) {
            if (member != publisher) {
                TopicEvent event = new TopicEvent(RtmTopicEventType.getValue(type), publisher.channel, publisher.client.userId, topics);
                post(member.client, handler -> handler.onTopicEvent(event));
            }
        }
    }

    static synchronized int nativePublishTopicStringMessage(long handle, String topic, String message, PublishOptions options) {
        return publishTopic(stream(handle), topic, new RtmMessage(message), options);
    }

    static synchronized int nativePublishTopicBinaryMessage(long handle, String topic, byte[] message, PublishOptions options) {
        return publishTopic(stream(handle), topic, new RtmMessage(message), options);
    }

    private static int publishTopic(Stream stream, String topic, RtmMessage message, PublishOptions options) {
        Member publisher = joined(stream);
        if (publisher == null || !publisher.topics.containsKey(topic)) {
            return error(RtmErrorCode.CHANNEL_TOPIC_NOT_JOINED);
        }
        String userId = stream.client.userId;
        for (Member member : members(STREAM, stream.name)) {
            if (member.subscriptions.getOrDefault(topic, Collections.emptySet()).contains(userId)) {
                MessageEvent event = new MessageEvent(STREAM, stream.name, topic, message, userId, options.getCustomType());
                post(member.client, handler -> handler.onMessageEvent(event));
            }
        }
        return 0;
    }

    static synchronized int nativeSubscribeTopic(long handle, String topic, TopicOptions options, RequestInfo info) {
        Member member = joined(stream(handle));
        if (member == null) {
            return error(RtmErrorCode.CHANNEL_NOT_JOINED);
        }
        List<String> publishers = new ArrayList<>();
        for (Member other : members(STREAM, member.channel)) {
            if (other.topics.containsKey(topic)) {
                publishers.add(other.client.userId);
            }
        }
        String[] named = options.getUsers();
        List<String> succeeded = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (String user : named.length == 0 ? publishers : Arrays.asList(named)) {
            (publishers.contains(user) ? succeeded : failed).add(user);
        }
        member.subscriptions.computeIfAbsent(topic, key -> new LinkedHashSet<>()).addAll(succeeded);
        long id = request(info);
        String[] succeededUsers = succeeded.toArray(new String[0]);
        String[] failedUsers = failed.toArray(new String[0]);
        post(member.client, handler -> handler.onSubscribeTopicResult(id, succeededUsers, failedUsers, 0));
        return 0;
    }

    static synchronized int nativeUnsubscribeTopic(long handle, String topic, TopicOptions options) {
        Member member = joined(stream(handle));
        if (member == null) {
            return error(RtmErrorCode.CHANNEL_NOT_JOINED);
        }
        Set<String> subscribed = member.subscriptions.getOrDefault(topic, new HashSet<>());
        String[] named = options.getUsers();
        if (named.length == 0) {
            subscribed.clear();
        } else {
            subscribed.removeAll(Arrays.asList(named));
        }
        return 0;
    }

    static synchronized int nativeGetSubscribedUserList(long handle, String topic, UserList users) {
        Member member = joined(stream(handle));
        if (member == null) {
            return error(RtmErrorCode.CHANNEL_NOT_JOINED);
        }
        users.setUsers(member.subscriptions.getOrDefault(topic, Collections.emptySet()).toArray(new String[0]));
        return 0;
    }

    // Storage

    private static Meta meta(long handle) {
        return (Meta) handles.get(handle);
    }

    private static MetadataItem copy(MetadataItem item) {
        return new MetadataItem(item.getKey(), item.getValue(), item.getAuthorUserId(), item.getRevision(), item.getUpdateTs());
    }

    /**
     * A new metadata handle holding a copy of what is stored under the key (empty when nothing is).
     */
    private static long storedCopy(String key) {
        Meta copy = new Meta();
        Meta stored = storage.get(key);
        if (stored != null) {
            copy.majorRevision = stored.majorRevision;
            stored.items.forEach((itemKey, item) -> copy.items.put(itemKey, copy(item)));
        }
        return handle(copy);
    }

    static synchronized long nativeCreateMetadata(long handle) {
        return handle(new Meta());
    }

    static synchronized long nativeGetMajorRevision(long handle) {
        return meta(handle).majorRevision;
    }

    static synchronized void nativeSetMajorRevision(long handle, long major) {
        meta(handle).majorRevision = major;
    }

    static synchronized MetadataItem[] nativeGetMetadataItems(long handle) {
        return meta(handle).items.values().stream().map(RtmStandIn::copy).toArray(MetadataItem[]::new);
    }

    static synchronized void nativeSetMetadataItem(long handle, MetadataItem item) {
        meta(handle).items.put(item.getKey(), copy(item));
    }

    static synchronized void nativeClearMetadata(long handle) {
        meta(handle).items.clear();
    }

    static synchronized int nativeSetChannelMetadata(long handle, String channel, int type, Long metadata, MetadataOptions options, String lock, RequestInfo info) {
        return modifyChannel(handle, channel, type, metadata, options, lock, info, RtmStorageEventType.SET,
                (handler, id) -> handler.onSetChannelMetadataResult(id, 0));
    }

    static synchronized int nativeUpdateChannelMetadata(long handle, String channel, int type, Long metadata, MetadataOptions options, String lock, RequestInfo info) {
        return modifyChannel(handle, channel, type, metadata, options, lock, info, RtmStorageEventType.UPDATE,
                (handler, id) -> handler.onUpdateChannelMetadataResult(id, 0));
    }

    static synchronized int nativeRemoveChannelMetadata(long handle, String channel, int type, Long metadata, MetadataOptions options, String lock, RequestInfo info) {
        return modifyChannel(handle, channel, type, metadata, options, lock, info, RtmStorageEventType.REMOVE,
                (handler, id) -> handler.onRemoveChannelMetadataResult(id, 0));
    }

    private static int modifyChannel(long handle, String channel, int type, Long metadata, MetadataOptions options,
                                     String lock, RequestInfo info, RtmStorageEventType operation,
                                     ObjLongConsumer<IRtmEventHandler> result) {
        Client client = client(handle);
        String key = place(type, channel);
        int code = !client.loggedIn ? error(RtmErrorCode.NOT_LOGIN)
                : !holds(client, type, channel, lock) ? error(RtmErrorCode.LOCK_NOT_ACQUIRED)
                : modify(client, key, meta(metadata), options, operation);
        if (code != 0) {
            return code;
        }
        long id = request(info);
        for (Member member : members(type, channel)) {
            if (member.withMetadata) {
                storageEvent(member.client, type, RtmStorageType.CHANNEL, operation, channel, key);
            }
        }
        post(client, handler -> result.accept(handler, id));
        return 0;
    }

    static synchronized int nativeSetUserMetadata(long handle, String userId, Long metadata, MetadataOptions options, RequestInfo info) {
        return modifyUser(handle, userId, metadata, options, info, RtmStorageEventType.SET,
                (handler, id) -> handler.onSetUserMetadataResult(id, 0));
    }

    static synchronized int nativeUpdateUserMetadata(long handle, String userId, Long metadata, MetadataOptions options, RequestInfo info) {
        return modifyUser(handle, userId, metadata, options, info, RtmStorageEventType.UPDATE,
                (handler, id) -> handler.onUpdateUserMetadataResult(id, 0));
    }

    static synchronized int nativeRemoveUserMetadata(long handle, String userId, Long metadata, MetadataOptions options, RequestInfo info) {
        return modifyUser(handle, userId, metadata, options, info, RtmStorageEventType.REMOVE,
                (handler, id) -> handler.onRemoveUserMetadataResult(id, 0));
    }

    private static int modifyUser(long handle, String userId, Long metadata, MetadataOptions options, RequestInfo info,
                                  RtmStorageEventType operation, ObjLongConsumer<IRtmEventHandler> result) {
        Client client = client(handle);
        String key = "user/" + userId;
        int code = client.loggedIn ? modify(client, key, meta(metadata), options, operation) : error(RtmErrorCode.NOT_LOGIN);
        if (code != 0) {
            return code;
        }
        long id = request(info);
        for (Client watcher : clients) {
            if (watcher.watchedUsers.contains(userId)) {
                storageEvent(watcher, RtmChannelType.getValue(RtmChannelType.NONE), RtmStorageType.USER, operation, userId, key);
            }
        }
        post(client, handler -> result.accept(handler, id));
        return 0;
    }

    /**
     * Applies the given items to what is stored under the key: set adds or overwrites them, update
     * overwrites existing ones only, remove drops them (all when none is given).
     */
    private static int modify(Client client, String key, Meta given, MetadataOptions options, RtmStorageEventType operation) {
        Meta stored = storage.computeIfAbsent(key, unused -> new Meta());
        if (operation == RtmStorageEventType.REMOVE) {
            if (given.items.isEmpty()) {
                stored.items.clear();
            } else {
                stored.items.keySet().removeAll(given.items.keySet());
            }
            return 0;
        }
        if (operation == RtmStorageEventType.UPDATE && !stored.items.keySet().containsAll(given.items.keySet())) {
            return error(RtmErrorCode.STORAGE_METADATA_ITEM_NOT_FOUND);
        }
        for (MetadataItem item : given.items.values()) {
            MetadataItem old = stored.items.get(item.getKey());
            stored.items.put(item.getKey(), new MetadataItem(item.getKey(), item.getValue(),
                    options.isRecordUserId() ? client.userId : "", (old == null ? 0 : old.getRevision()) + 1,
                    options.isRecordTs() ? System.currentTimeMillis() : 0));
        }
        return 0;
    }

    private static void storageEvent(Client to, int channelType, RtmStorageType storageType, RtmStorageEventType operation,
                                     String target, String key) {
        StorageEvent event = new StorageEvent(channelType, RtmStorageType.getValue(storageType),
                RtmStorageEventType.getValue(operation), target, new MetadataImpl(storedCopy(key)));
        post(to, handler -> handler.onStorageEvent(event));
    }

    static synchronized int nativeGetChannelMetadata(long handle, String channel, int type, RequestInfo info) {
        return getStored(handle, place(type, channel), info, false);
    }

    static synchronized int nativeGetUserMetadata(long handle, String userId, RequestInfo info) {
        return getStored(handle, "user/" + userId, info, true);
    }

    private static int getStored(long handle, String key, RequestInfo info, boolean user) {
        Client client = client(handle);
        if (!client.loggedIn) {
            return error(RtmErrorCode.NOT_LOGIN);
        }
        long id = request(info);
        long data = storedCopy(key);
        post(client, handler -> {
            if (user) {
                handler.onGetUserMetadataResult(id, data, 0);
            } else {
                handler.onGetChannelMetadataResult(id, data, 0);
            }
        });
        return 0;
    }

    static synchronized int nativeSubscribeUserMetadata(long handle, String userId, RequestInfo info) {
        Client client = client(handle);
        if (!client.loggedIn) {
            return error(RtmErrorCode.NOT_LOGIN);
        }
        long id = request(info);
        client.watchedUsers.add(userId);
        post(client, handler -> handler.onSubscribeUserMetadataResult(id, 0));
        return 0;
    }

    static synchronized int nativeUnsubscribeUserMetadata(long handle, String userId) {
        client(handle).watchedUsers.remove(userId);
        return 0;
    }

    // Locks

    private static Map<String, Lock> locks(int type, String channel) {
        return locks.computeIfAbsent(place(type, channel), unused -> new LinkedHashMap<>());
    }

    private static LockDetail[] details(Collection<Lock> locks) {
        return locks.stream().map(lock -> new LockDetail(lock.name, lock.owner, lock.ttl)).toArray(LockDetail[]::new);
    }

    /**
     * Whether the client holds the named lock of the channel; an empty name needs no lock.
     */
    private static boolean holds(Client client, int type, String channel, String lockName) {
        if (lockName == null || lockName.isEmpty()) {
            return true;
        }
        Lock lock = locks(type, channel).get(lockName);
        return lock != null && lock.owner.equals(client.userId);
    }

    /**
     * A request on an existing lock, made by a logged-in client; returns its code.
     */
    private interface LockOperation {
        int apply(Client client, Lock lock);
    }

    private static int onLock(long handle, String channel, int type, String lockName, LockOperation operation) {
        Client client = client(handle);
        Lock lock = locks(type, channel).get(lockName);
        return !client.loggedIn ? error(RtmErrorCode.NOT_LOGIN)
                : lock == null ? error(RtmErrorCode.LOCK_NOT_EXIST) : operation.apply(client, lock);
    }

    private static void lockEvent(int type, String channel, RtmLockEventType eventType, Lock lock) {
        for (Member member : members(type, channel)) {
            if (member.withLock) {
                LockEvent event = new LockEvent(channel, type, RtmLockEventType.getValue(eventType), details(Collections.singleton(lock)));
                post(member.client, handler -> handler.onLockEvent(event));
            }
        }
    }

    static synchronized int nativeSetLock(long handle, String channel, int type, String lockName, int ttl, RequestInfo info) {
        Client client = client(handle);
        if (!client.loggedIn) {
            return error(RtmErrorCode.NOT_LOGIN);
        }
        if (locks(type, channel).containsKey(lockName)) {
            return error(RtmErrorCode.LOCK_ALREADY_EXIST);
        }
        Lock lock = new Lock(lockName, ttl);
        locks(type, channel).put(lockName, lock);
        long id = request(info);
        lockEvent(type, channel, RtmLockEventType.SET, lock);
        post(client, handler -> handler.onSetLockResult(id, 0));
        return 0;
    }

    static synchronized int nativeGetLocks(long handle, String channel, int type, RequestInfo info) {
        Client client = client(handle);
        if (!client.loggedIn) {
            return error(RtmErrorCode.NOT_LOGIN);
        }
        long id = request(info);
        LockDetail[] details = details(locks(type, channel).values());
        post(client, handler -> handler.onGetLocksResult(id, details, 0));
        return 0;
    }

    static synchronized int nativeAcquireLock(long handle, String channel, int type, String lockName, boolean retry, RequestInfo info) {
        return onLock(handle, channel, type, lockName, (client, lock) -> {
            long id = request(info);
            if (lock.owner.isEmpty() || lock.owner.equals(client.userId)) {
                grant(type, channel, lock, client, id);
            } else if (retry) {
                lock.waiters.add(() -> grant(type, channel, lock, client, id));
            } else {
                String owner = lock.owner;
                post(client, handler -> handler.onAcquireLockResult(id, owner, error(RtmErrorCode.LOCK_ACQUIRE_FAILED)));
            }
            return 0;
        });
    }

    private static void grant(int type, String channel, Lock lock, Client client, long id) {
        lock.owner = client.userId;
        lockEvent(type, channel, RtmLockEventType.ACQUIRED, lock);
        post(client, handler -> handler.onAcquireLockResult(id, "", 0));
    }

    /**
     * Frees the lock and hands it to the next waiter.
     */
    private static void free(int type, String channel, Lock lock) {
        lock.owner = "";
        lockEvent(type, channel, RtmLockEventType.RELEASED, lock);
        Runnable next = lock.waiters.poll();
        if (next != null) {
            next.run();
        }
    }

    static synchronized int nativeReleaseLock(long handle, String channel, int type, String lockName, RequestInfo info) {
        return onLock(handle, channel, type, lockName, (client, lock) -> {
            if (!lock.owner.equals(client.userId)) {
                return error(RtmErrorCode.LOCK_NOT_ACQUIRED);
            }
            long id = request(info);
            free(type, channel, lock);
            post(client, handler -> handler.onReleaseLockResult(id, 0));
            return 0;
        });
    }

    static synchronized int nativeRevokeLock(long handle, String channel, int type, String lockName, String owner, RequestInfo info) {
        return onLock(handle, channel, type, lockName, (client, lock) -> {
            long id = request(info);
            if (!lock.owner.isEmpty() && lock.owner.equals(owner)) {
                free(type, channel, lock);
            }
            post(client, handler -> handler.onRevokeLockResult(id, 0));
            return 0;
        });
    }

    static synchronized int nativeRemoveLock(long handle, String channel, int type, String lockName, RequestInfo info) {
        return onLock(handle, channel, type, lockName, (client, lock) -> {
            long id = request(info);
            locks(type, channel).remove(lockName);
            lockEvent(type, channel, RtmLockEventType.REMOVED, lock);
            post(client, handler -> handler.onRemoveLockResult(id, 0));
            return 0;
        });
    }

    // Presence

    private static UserState userState(Member member) {
        return new UserState(member.client.userId, items(member));
    }

    private static StateItem[] items(Member member) {
        return member.state.entrySet().stream()
                .map(item -> new StateItem(item.getKey(), item.getValue())).toArray(StateItem[]::new);
    }

    /**
     * Tells the others present in the member's channel, who asked for presence, about the member.
     */
    private static void presenceEvent(Member about, RtmPresenceEventType type) {
        for (Member member : members(about.type, about.channel)) {
            if (member != about && member.withPresence) {
                PresenceEvent event = new PresenceEvent(RtmPresenceEventType.getValue(type), about.type, about.channel,
                        about.client.userId, items(about), null, null);
                post(member.client, handler -> handler.onPresenceEvent(event));
            }
        }
    }

    static synchronized int nativeWhoNow(long handle, String channel, int type, PresenceOptions options, RequestInfo info) {
        Client client = client(handle);
        if (!client.loggedIn) {
            return error(RtmErrorCode.NOT_LOGIN);
        }
        long id = request(info);
        UserState[] users = members(type, channel).stream()
                .map(member -> new UserState(options.isIncludeUserId() ? member.client.userId : "",
                        options.isIncludeState() ? items(member) : new StateItem[0]))
                .toArray(UserState[]::new);
        post(client, handler -> handler.onWhoNowResult(id, users, users.length, "", 0));
        return 0;
    }

    static synchronized int nativeWhereNow(long handle, String userId, RequestInfo info) {
        Client client = client(handle);
        if (!client.loggedIn) {
            return error(RtmErrorCode.NOT_LOGIN);
        }
        long id = request(info);
        List<ChannelInfo> channels = new ArrayList<>();
        for (Client user : clients) {
            if (user.userId.equals(userId)) {
                user.places.values().forEach(member -> channels.add(new ChannelInfo(member.channel, member.type)));
            }
        }
        ChannelInfo[] found = channels.toArray(new ChannelInfo[0]);
        post(client, handler -> handler.onWhereNowResult(id, found, found.length, 0));
        return 0;
    }

    static synchronized int nativeSetState(long handle, String channel, int type, StateItem[] items, RequestInfo info) {
        return changeState(handle, channel, type, info, member -> {
            for (StateItem item : items) {
                member.state.put(item.getKey(), item.getValue());
            }
        }, (handler, id) -> handler.onPresenceSetStateResult(id, 0));
    }

    static synchronized int nativeRemoveState(long handle, String channel, int type, ArrayList<String> keys, RequestInfo info) {
        return changeState(handle, channel, type, info, member -> {
            if (keys.isEmpty()) {
                member.state.clear();
            } else {
                member.state.keySet().removeAll(keys);
            }
        }, (handler, id) -> handler.onPresenceRemoveStateResult(id, 0));
    }

    /**
     * Changes the caller's state in the channel, where it must be present, and tells the others.
     */
    private static int changeState(long handle, String channel, int type, RequestInfo info, Consumer<Member> change,
                                   ObjLongConsumer<IRtmEventHandler> result) {
        Client client = client(handle);
        if (!client.loggedIn) {
            return error(RtmErrorCode.NOT_LOGIN);
        }
        Member member = client.places.get(place(type, channel));
        if (member == null) {
            return error(RtmErrorCode.PRESENCE_USER_NOT_EXIST);
        }
        long id = request(info);
        change.accept(member);
        presenceEvent(member, RtmPresenceEventType.REMOTE_STATE_CHANGED);
        post(client, handler -> result.accept(handler, id));
        return 0;
    }

    static synchronized int nativeGetState(long handle, String channel, int type, String userId, RequestInfo info) {
        Client client = client(handle);
        if (!client.loggedIn) {
            return error(RtmErrorCode.NOT_LOGIN);
        }
        for (Member member : members(type, channel)) {
            if (member.client.userId.equals(userId)) {
                long id = request(info);
                UserState state = userState(member);
                post(client, handler -> handler.onPresenceGetStateResult(id, state, 0));
                return 0;
            }
        }
        return error(RtmErrorCode.PRESENCE_USER_NOT_EXIST);
    }
}
