package io.agora.rtm2;

import java.util.function.ToIntFunction;

/**
 * Constants of the RTM SDK. Each enum carries the int value that crosses the native boundary:
 * getValue(E) gives it, and getEnum(int) maps it back.
 */
public class RtmConstants {

    /**
     * Finds the constant with the given value, or returns fallback when none has it.
     */
    private static <E> E find(E[] constants, ToIntFunction<E> valueOf, int value, E fallback) {
        for (E constant : constants) {
            if (valueOf.applyAsInt(constant) == value) {
                return constant;
            }
        }
        return fallback;
    }

    /**
     * Channel types.
     */
    public enum RtmChannelType {
        /** Unknown channel type. */
        NONE(0),
        /** Message channel. */
        MESSAGE(1),
        /** Stream channel. */
        STREAM(2);

        private final int value;

        RtmChannelType(int value) {
            this.value = value;
        }

        public static int getValue(RtmChannelType type) {
            return type.value;
        }

        public static RtmChannelType getEnum(int value) {
            return find(values(), type -> type.value, value, NONE);
        }
    }

    /**
     * Error codes of the RTM API operations.
     */
    public enum RtmErrorCode {
        /** No error. */
        OK(0),
        /** The SDK or the requested part of it is not initialized. */
        NOT_INITIALIZED(1),
        /** The operation needs a logged-in client. */
        NOT_LOGIN(2),
        /** An argument is not valid. */
        INVALID_ARGUMENT(3),
        /** The instance has already been released. */
        INSTANCE_ALREADY_RELEASED(4),
        /** The message channel is not subscribed. */
        CHANNEL_NOT_SUBSCRIBED(101),
        /** The stream channel is already joined. */
        CHANNEL_ALREADY_JOINED(102),
        /** The stream channel is not joined. */
        CHANNEL_NOT_JOINED(103),
        /** The message is not valid. */
        CHANNEL_INVALID_MESSAGE(104),
        /** The topic name is not valid. */
        CHANNEL_INVALID_TOPIC_NAME(105),
        /** The user is not a publisher of the topic. */
        CHANNEL_TOPIC_NOT_JOINED(106),
        /** The metadata instance is not valid. */
        STORAGE_INVALID_METADATA_INSTANCE(201),
        /** A metadata item to update does not exist. */
        STORAGE_METADATA_ITEM_NOT_FOUND(202),
        /** A presence argument is not valid. */
        PRESENCE_INVALID_ARGUMENT(301),
        /** The user is not present in the channel. */
        PRESENCE_USER_NOT_EXIST(302),
        /** The lock already exists. */
        LOCK_ALREADY_EXIST(401),
        /** The lock does not exist. */
        LOCK_NOT_EXIST(402),
        /** The lock is not held by the user. */
        LOCK_NOT_ACQUIRED(403),
        /** The lock is held by another user. */
        LOCK_ACQUIRE_FAILED(404);

        private final int value;

        RtmErrorCode(int value) {
            this.value = value;
        }

        public static int getValue(RtmErrorCode code) {
            return code.value;
        }

        /**
         * @return The code with that value, or null for a value that no code has.
         */
        public static RtmErrorCode getEnum(int value) {
            return find(values(), code -> code.value, value, null);
        }
    }

    /**
     * Message QoS.
     */
    public enum RtmMessageQos {
        /** Messages may arrive out of order. */
        UNORDERED(0),
        /** Messages arrive in order. */
        ORDERED(1);

        private final int value;

        RtmMessageQos(int value) {
            this.value = value;
        }

        public static int getValue(RtmMessageQos qos) {
            return qos.value;
        }

        public static RtmMessageQos getEnum(int value) {
            return find(values(), qos -> qos.value, value, UNORDERED);
        }
    }

    /**
     * Message priority.
     */
    public enum RtmMessagePriority {
        HIGHEST(0),
        HIGH(1),
        NORMAL(4),
        LOW(8);

        private final int value;

        RtmMessagePriority(int value) {
            this.value = value;
        }

        public static int getValue(RtmMessagePriority priority) {
            return priority.value;
        }

        public static RtmMessagePriority getEnum(int value) {
            return find(values(), priority -> priority.value, value, NORMAL);
        }
    }

    /**
     * Service areas.
     */
    public enum RtmAreaCode {
        /** Mainland China. */
        CN(0x1),
        /** North America. */
        NA(0x2),
        /** Europe. */
        EU(0x4),
        /** Asia, excluding mainland China. */
        AS(0x8),
        /** Japan. */
        JP(0x10),
        /** India. */
        IN(0x20),
        /** Global. */
        GLOB(0xFFFFFFFF);

        private final int value;

        RtmAreaCode(int value) {
            this.value = value;
        }

        public static int getValue(RtmAreaCode area) {
            return area.value;
        }

        public static RtmAreaCode getEnum(int value) {
            return find(values(), area -> area.value, value, GLOB);
        }
    }

    /**
     * Connection states, of the client or of a stream channel.
     */
    public enum RtmConnectionState {
        DISCONNECTED(1),
        CONNECTING(2),
        CONNECTED(3),
        RECONNECTING(4),
        FAILED(5);

        private final int value;

        RtmConnectionState(int value) {
            this.value = value;
        }

        public static int getValue(RtmConnectionState state) {
            return state.value;
        }

        public static RtmConnectionState getEnum(int value) {
            return find(values(), state -> state.value, value, DISCONNECTED);
        }
    }

    /**
     * Reasons of a connection state change.
     */
    public enum RtmConnectionChangeReason {
        /** Unknown reason. */
        UNKNOWN(0),
        /** The client logged in. */
        LOGIN_SUCCESS(1),
        /** The client logged out. */
        LOGOUT(2),
        /** The stream channel was joined. */
        JOIN_SUCCESS(3);

        private final int value;

        RtmConnectionChangeReason(int value) {
            this.value = value;
        }

        public static int getValue(RtmConnectionChangeReason reason) {
            return reason.value;
        }

        public static RtmConnectionChangeReason getEnum(int value) {
            return find(values(), reason -> reason.value, value, UNKNOWN);
        }
    }

    /**
     * Lock event types.
     */
    public enum RtmLockEventType {
        NONE(0),
        /** All the channel's locks, when a user comes in. */
        SNAPSHOT(1),
        SET(2),
        REMOVED(3),
        ACQUIRED(4),
        RELEASED(5);

        private final int value;

        RtmLockEventType(int value) {
            this.value = value;
        }

        public static int getValue(RtmLockEventType type) {
            return type.value;
        }

        public static RtmLockEventType getEnum(int value) {
            return find(values(), type -> type.value, value, NONE);
        }
    }

    /**
     * Presence event types.
     */
    public enum RtmPresenceEventType {
        NONE(0),
        /** The users present, and their states, when a user comes in. */
        SNAPSHOT(1),
        REMOTE_JOIN(2),
        REMOTE_LEAVE(3),
        REMOTE_STATE_CHANGED(4);

        private final int value;

        RtmPresenceEventType(int value) {
            this.value = value;
        }

        public static int getValue(RtmPresenceEventType type) {
            return type.value;
        }

        public static RtmPresenceEventType getEnum(int value) {
            return find(values(), type -> type.value, value, NONE);
        }
    }

    /**
     * Topic event types.
     */
    public enum RtmTopicEventType {
        NONE(0),
        /** Another user became a publisher of a topic. */
        REMOTE_JOIN_TOPIC(1),
        /** Another user stopped publishing to a topic. */
        REMOTE_LEAVE_TOPIC(2);

        private final int value;

        RtmTopicEventType(int value) {
            this.value = value;
        }

        public static int getValue(RtmTopicEventType type) {
            return type.value;
        }

        public static RtmTopicEventType getEnum(int value) {
            return find(values(), type -> type.value, value, NONE);
        }
    }

    /**
     * Storage types.
     */
    public enum RtmStorageType {
        NONE(0),
        /** User metadata. */
        USER(1),
        /** Channel metadata. */
        CHANNEL(2);

        private final int value;

        RtmStorageType(int value) {
            this.value = value;
        }

        public static int getValue(RtmStorageType type) {
            return type.value;
        }

        public static RtmStorageType getEnum(int value) {
            return find(values(), type -> type.value, value, NONE);
        }
    }

    /**
     * Storage event types.
     */
    public enum RtmStorageEventType {
        NONE(0),
        SET(1),
        UPDATE(2),
        REMOVE(3);

        private final int value;

        RtmStorageEventType(int value) {
            this.value = value;
        }

        public static int getValue(RtmStorageEventType type) {
            return type.value;
        }

        public static RtmStorageEventType getEnum(int value) {
            return find(values(), type -> type.value, value, NONE);
        }
    }

    /**
     * Payload types of a message.
     */
    public enum RtmMessageType {
        BINARY(0),
        STRING(1);

        private final int value;

        RtmMessageType(int value) {
            this.value = value;
        }

        public static int getValue(RtmMessageType type) {
            return type.value;
        }

        public static RtmMessageType getEnum(int value) {
            return find(values(), type -> type.value, value, BINARY);
        }
    }
}
