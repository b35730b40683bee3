package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The no-arg constructor leaves all four lists null; only the native constructor fills them.
 */
public class IntervalInfo {
    /**
     * List of users who have joined.
     */
    public ArrayList<String> joinUserList;

    /**
     * List of users who have left.
     */
    public ArrayList<String> leaveUserList;

    /**
     * List of users who have timed out.
     */
    public ArrayList<String> timeoutUserList;

    /**
     * (Optional) Presence state list.
     */
    public ArrayList<UserState> userStateList = null;

    /**
     * Constructor.
     */
    public IntervalInfo() {}

    /**
     * Constructor for internal use.
     * @param joinUserList List of users who have joined.
     * @param leaveUserList List of users who have left.
     * @param timeoutUserList List of users who have timed out.
     * @param userStateList (Optional) Presence state list.
     */
    @CalledByNative
    public IntervalInfo(String[] joinUserList, String[] leaveUserList,
                        String[] timeoutUserList, UserState[] userStateList) {
        // Arrays.asList throws NullPointerException on a null array, so native must pass all four
        // arrays, empty when there is nothing to report. Copying into ArrayList makes the lists
        // resizable.
        this.joinUserList = new ArrayList<>(Arrays.asList(joinUserList));
        this.leaveUserList = new ArrayList<>(Arrays.asList(leaveUserList));
        this.timeoutUserList = new ArrayList<>(Arrays.asList(timeoutUserList));
        this.userStateList = new ArrayList<>(Arrays.asList(userStateList));
    }
}
