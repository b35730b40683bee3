package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The users present in a channel, with their states, when a user comes in.
 */
public class SnapshotInfo {
    /**
     * The users present.
     */
    public ArrayList<UserState> userStateList = new ArrayList<>();

    /**
     * Constructor for internal use.
     * @param userStateList The users present; native passes an empty array when there are none.
     */
    @CalledByNative
    public SnapshotInfo(UserState[] userStateList) {
        this.userStateList = new ArrayList<>(Arrays.asList(userStateList));
    }
}
