package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

public class MetadataOptions {
    /**
     * Whether to record timestamp.
     */
    public boolean recordTs = false;

    /**
     * Whether to record user id.
     */
    public boolean recordUserId = false;

    /**
     * Get whether to record timestamp.
     *
     * @return Whether to record timestamp
     */
    @CalledByNative
    public boolean isRecordTs() {
        // Both flags default to false, so timestamp and user id are not recorded unless set before
        // the call.
        return recordTs;
    }

    /**
     * Get whether to record user id.
     *
     * @return Whether to record user id
     */
    @CalledByNative
    public boolean isRecordUserId() {
        return recordUserId;
    }
}
