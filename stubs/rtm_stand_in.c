/*
 * Stand-in for the SDK's native library (libagora-rtm-sdk.so), for building and testing without
 * it. Every native method of the SDK is forwarded, with its arguments, to the static method of the
 * same name and parameters on io.agora.rtm2.internal.RtmStandIn (stubs/RtmStandIn.java), which
 * stands in for the messaging service. A method that class lacks fails with NoSuchMethodError.
 */
#include <jni.h>

static jclass standIn;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) {
        return JNI_ERR;
    }
    jclass cls = (*env)->FindClass(env, "io/agora/rtm2/internal/RtmStandIn");
    if (cls == NULL) {
        return JNI_ERR;
    }
    standIn = (*env)->NewGlobalRef(env, cls);
    return JNI_VERSION_1_8;
}

#define FORWARD(type, Kind, owner, name, sig, params, ...) \
    JNIEXPORT type JNICALL Java_io_agora_rtm2_internal_##owner##_##name params { \
        jmethodID m = (*env)->GetStaticMethodID(env, standIn, #name, sig); \
        return m == NULL ? 0 : (*env)->CallStatic##Kind##Method(env, standIn, m, ##__VA_ARGS__); \
    }

#define FORWARD_VOID(owner, name, sig, params, ...) \
    JNIEXPORT void JNICALL Java_io_agora_rtm2_internal_##owner##_##name params { \
        jmethodID m = (*env)->GetStaticMethodID(env, standIn, #name, sig); \
        if (m != NULL) { \
            (*env)->CallStaticVoidMethod(env, standIn, m, ##__VA_ARGS__); \
        } \
    }

#define STR "Ljava/lang/String;"
#define REQ "Lio/agora/rtm2/internal/RequestInfo;"
#define SDK(name) "Lio/agora/rtm2/" name ";"
#define ENV JNIEnv *env, jobject self

/* RtmClientImpl */
FORWARD(jlong, Long, RtmClientImpl, nativeObjectInit, "()J", (ENV))
FORWARD(jint, Int, RtmClientImpl, nativeDestroy, "(J)I", (ENV, jlong h), h)
FORWARD(jint, Int, RtmClientImpl, nativeInitialize, "(J" SDK("RtmConfig") "Ljava/lang/Object;)I",
        (ENV, jlong h, jobject config, jobject handler), h, config, handler)
FORWARD(jlong, Long, RtmClientImpl, nativeCreateStreamChannel, "(J" STR ")J", (ENV, jlong h, jstring name), h, name)
FORWARD(jlong, Long, RtmClientImpl, nativeGetStorage, "(J)J", (ENV, jlong h), h)
FORWARD(jlong, Long, RtmClientImpl, nativeGetLock, "(J)J", (ENV, jlong h), h)
FORWARD(jlong, Long, RtmClientImpl, nativeGetPresence, "(J)J", (ENV, jlong h), h)
FORWARD(jint, Int, RtmClientImpl, nativeLogin, "(J" STR ")I", (ENV, jlong h, jstring token), h, token)
FORWARD(jint, Int, RtmClientImpl, nativeLogout, "(J)I", (ENV, jlong h), h)
FORWARD(jint, Int, RtmClientImpl, nativeRenewToken, "(J" STR ")I", (ENV, jlong h, jstring token), h, token)
FORWARD(jint, Int, RtmClientImpl, nativePublishStringMessage, "(J" STR STR SDK("PublishOptions") REQ ")I",
        (ENV, jlong h, jstring channel, jstring message, jobject options, jobject info), h, channel, message, options, info)
FORWARD(jint, Int, RtmClientImpl, nativePublishBinaryMessage, "(J" STR "[B" SDK("PublishOptions") REQ ")I",
        (ENV, jlong h, jstring channel, jbyteArray message, jobject options, jobject info), h, channel, message, options, info)
FORWARD(jint, Int, RtmClientImpl, nativeSubscribe, "(J" STR SDK("SubscribeOptions") REQ ")I",
        (ENV, jlong h, jstring channel, jobject options, jobject info), h, channel, options, info)
FORWARD(jint, Int, RtmClientImpl, nativeUnsubscribe, "(J" STR ")I", (ENV, jlong h, jstring channel), h, channel)
FORWARD(jint, Int, RtmClientImpl, nativeSetParameters, "(J" STR ")I", (ENV, jlong h, jstring parameters), h, parameters)
FORWARD(jobject, Object, RtmClientImpl, nativeGetErrorReason, "(JI)" STR, (ENV, jlong h, jint code), h, code)
FORWARD(jobject, Object, RtmClientImpl, nativeGetVersion, "(J)" STR, (ENV, jlong h), h)

/* StreamChannelImpl */
FORWARD(jint, Int, StreamChannelImpl, nativeDestroy, "(J)I", (ENV, jlong h), h)
FORWARD(jint, Int, StreamChannelImpl, nativeJoin, "(J" SDK("JoinChannelOptions") REQ ")I",
        (ENV, jlong h, jobject options, jobject info), h, options, info)
FORWARD(jint, Int, StreamChannelImpl, nativeLeave, "(J" REQ ")I", (ENV, jlong h, jobject info), h, info)
FORWARD(jint, Int, StreamChannelImpl, nativeRenewToken, "(J" STR ")I", (ENV, jlong h, jstring token), h, token)
FORWARD(jobject, Object, StreamChannelImpl, nativeGetChannelName, "(J)" STR, (ENV, jlong h), h)
FORWARD(jint, Int, StreamChannelImpl, nativeJoinTopic, "(J" STR SDK("JoinTopicOptions") REQ ")I",
        (ENV, jlong h, jstring topic, jobject options, jobject info), h, topic, options, info)
FORWARD(jint, Int, StreamChannelImpl, nativePublishTopicBinaryMessage, "(J" STR "[B" SDK("PublishOptions") ")I",
        (ENV, jlong h, jstring topic, jbyteArray message, jobject options), h, topic, message, options)
FORWARD(jint, Int, StreamChannelImpl, nativePublishTopicStringMessage, "(J" STR STR SDK("PublishOptions") ")I",
        (ENV, jlong h, jstring topic, jstring message, jobject options), h, topic, message, options)
FORWARD(jint, Int, StreamChannelImpl, nativeLeaveTopic, "(J" STR REQ ")I", (ENV, jlong h, jstring topic, jobject info), h, topic, info)
FORWARD(jint, Int, StreamChannelImpl, nativeSubscribeTopic, "(J" STR SDK("TopicOptions") REQ ")I",
        (ENV, jlong h, jstring topic, jobject options, jobject info), h, topic, options, info)
FORWARD(jint, Int, StreamChannelImpl, nativeUnsubscribeTopic, "(J" STR SDK("TopicOptions") ")I",
        (ENV, jlong h, jstring topic, jobject options), h, topic, options)
FORWARD(jint, Int, StreamChannelImpl, nativeGetSubscribedUserList, "(J" STR "Lio/agora/rtm2/internal/UserList;)I",
        (ENV, jlong h, jstring topic, jobject users), h, topic, users)

/* RtmStorageImpl */
#define MODIFY_CHANNEL "(J" STR "ILjava/lang/Long;" SDK("MetadataOptions") STR REQ ")I"
#define MODIFY_CHANNEL_PARAMS (ENV, jlong h, jstring channel, jint type, jobject data, jobject options, jstring lock, jobject info)
#define MODIFY_USER "(J" STR "Ljava/lang/Long;" SDK("MetadataOptions") REQ ")I"
#define MODIFY_USER_PARAMS (ENV, jlong h, jstring user, jobject data, jobject options, jobject info)
FORWARD(jlong, Long, RtmStorageImpl, nativeCreateMetadata, "(J)J", (ENV, jlong h), h)
FORWARD(jint, Int, RtmStorageImpl, nativeSetChannelMetadata, MODIFY_CHANNEL, MODIFY_CHANNEL_PARAMS, h, channel, type, data, options, lock, info)
FORWARD(jint, Int, RtmStorageImpl, nativeUpdateChannelMetadata, MODIFY_CHANNEL, MODIFY_CHANNEL_PARAMS, h, channel, type, data, options, lock, info)
FORWARD(jint, Int, RtmStorageImpl, nativeRemoveChannelMetadata, MODIFY_CHANNEL, MODIFY_CHANNEL_PARAMS, h, channel, type, data, options, lock, info)
FORWARD(jint, Int, RtmStorageImpl, nativeGetChannelMetadata, "(J" STR "I" REQ ")I",
        (ENV, jlong h, jstring channel, jint type, jobject info), h, channel, type, info)
FORWARD(jint, Int, RtmStorageImpl, nativeSetUserMetadata, MODIFY_USER, MODIFY_USER_PARAMS, h, user, data, options, info)
FORWARD(jint, Int, RtmStorageImpl, nativeUpdateUserMetadata, MODIFY_USER, MODIFY_USER_PARAMS, h, user, data, options, info)
FORWARD(jint, Int, RtmStorageImpl, nativeRemoveUserMetadata, MODIFY_USER, MODIFY_USER_PARAMS, h, user, data, options, info)
FORWARD(jint, Int, RtmStorageImpl, nativeGetUserMetadata, "(J" STR REQ ")I", (ENV, jlong h, jstring user, jobject info), h, user, info)
FORWARD(jint, Int, RtmStorageImpl, nativeSubscribeUserMetadata, "(J" STR REQ ")I", (ENV, jlong h, jstring user, jobject info), h, user, info)
FORWARD(jint, Int, RtmStorageImpl, nativeUnsubscribeUserMetadata, "(J" STR ")I", (ENV, jlong h, jstring user), h, user)

/* RtmPresenceImpl */
FORWARD(jint, Int, RtmPresenceImpl, nativeWhoNow, "(J" STR "I" SDK("PresenceOptions") REQ ")I",
        (ENV, jlong h, jstring channel, jint type, jobject options, jobject info), h, channel, type, options, info)
FORWARD(jint, Int, RtmPresenceImpl, nativeWhereNow, "(J" STR REQ ")I", (ENV, jlong h, jstring user, jobject info), h, user, info)
FORWARD(jint, Int, RtmPresenceImpl, nativeSetState, "(J" STR "I[" SDK("StateItem") REQ ")I",
        (ENV, jlong h, jstring channel, jint type, jobjectArray items, jobject info), h, channel, type, items, info)
FORWARD(jint, Int, RtmPresenceImpl, nativeRemoveState, "(J" STR "ILjava/util/ArrayList;" REQ ")I",
        (ENV, jlong h, jstring channel, jint type, jobject keys, jobject info), h, channel, type, keys, info)
FORWARD(jint, Int, RtmPresenceImpl, nativeGetState, "(J" STR "I" STR REQ ")I",
        (ENV, jlong h, jstring channel, jint type, jstring user, jobject info), h, channel, type, user, info)

/* RtmLockImpl */
FORWARD(jint, Int, RtmLockImpl, nativeSetLock, "(J" STR "I" STR "I" REQ ")I",
        (ENV, jlong h, jstring channel, jint type, jstring lock, jint ttl, jobject info), h, channel, type, lock, ttl, info)
FORWARD(jint, Int, RtmLockImpl, nativeGetLocks, "(J" STR "I" REQ ")I",
        (ENV, jlong h, jstring channel, jint type, jobject info), h, channel, type, info)
FORWARD(jint, Int, RtmLockImpl, nativeRemoveLock, "(J" STR "I" STR REQ ")I",
        (ENV, jlong h, jstring channel, jint type, jstring lock, jobject info), h, channel, type, lock, info)
FORWARD(jint, Int, RtmLockImpl, nativeAcquireLock, "(J" STR "I" STR "Z" REQ ")I",
        (ENV, jlong h, jstring channel, jint type, jstring lock, jboolean retry, jobject info), h, channel, type, lock, retry, info)
FORWARD(jint, Int, RtmLockImpl, nativeReleaseLock, "(J" STR "I" STR REQ ")I",
        (ENV, jlong h, jstring channel, jint type, jstring lock, jobject info), h, channel, type, lock, info)
FORWARD(jint, Int, RtmLockImpl, nativeRevokeLock, "(J" STR "I" STR STR REQ ")I",
        (ENV, jlong h, jstring channel, jint type, jstring lock, jstring owner, jobject info), h, channel, type, lock, owner, info)

/* MetadataImpl */
FORWARD(jlong, Long, MetadataImpl, nativeGetMajorRevision, "(J)J", (ENV, jlong h), h)
FORWARD_VOID(MetadataImpl, nativeSetMajorRevision, "(JJ)V", (ENV, jlong h, jlong major), h, major)
FORWARD(jobject, Object, MetadataImpl, nativeGetMetadataItems, "(J)[" SDK("MetadataItem"), (ENV, jlong h), h)
FORWARD_VOID(MetadataImpl, nativeSetMetadataItem, "(J" SDK("MetadataItem") ")V", (ENV, jlong h, jobject item), h, item)
FORWARD_VOID(MetadataImpl, nativeClearMetadata, "(J)V", (ENV, jlong h), h)
