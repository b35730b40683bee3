package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

/**
 * Detailed information for each lock.
 * <p>
 *   Including:
 *   <ul> Lock name. </ul>
 *   <ul> Name of the user who owns the lock. </ul>
 *   <ul> Length of time the user will own the lock. The unit is seconds (s). </ul>
 * </p>
 */
public class LockDetail {
    /**
     * Lock name.
     */
    public String lockName = "";

    /**
     * Owner of the lock.
     */
    public String lockOwner = "";

    /**
     * Length of time the user will own the lock. The unit is second.
     */
    public int ttl = 0;

    /**
     * Constructor.
     */
    LockDetail() {}

    /**
     * Constructor for internal use.
     * @param lockName Lock name.
     * @param lockOwner Owner of the lock.
     * @param ttl Time range.
     */
    @CalledByNative
    public LockDetail(String lockName, String lockOwner, int ttl) {
        // Values are stored as native passes them; ttl is in seconds, and the package-private
        // no-arg constructor leaves "", "" and 0.
        this.lockName = lockName;
        this.lockOwner = lockOwner;
        this.ttl = ttl;
    }
}
