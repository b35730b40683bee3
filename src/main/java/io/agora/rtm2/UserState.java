package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A user and the items of their presence state.
 */
public class UserState {
    /**
     * User id.
     */
    public String userId = "";

    /**
     * State items.
     */
    public ArrayList<StateItem> states = new ArrayList<>();

    /**
     * Constructor for internal use.
     * @param userId User id.
     * @param states State items; native passes an empty array when there are none.
     */
    @CalledByNative
    public UserState(String userId, StateItem[] states) {
        this.userId = userId;
        this.states = new ArrayList<>(Arrays.asList(states));
    }
}
