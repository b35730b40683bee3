/*
 * Holds user-ID strings supplied by native code, either at construction or through setUsers, each
 * time copying the given array into a fresh ArrayList.
 */
package io.agora.rtm2.internal;

import io.agora.base.internal.CalledByNative;

import java.util.ArrayList;
import java.util.Arrays;

public class UserList {

    public ArrayList<String> users;

    public UserList() {
        users = new ArrayList<>();
    }

    @CalledByNative
    public UserList(String[] users) {
        this.users = new ArrayList<>(Arrays.asList(users));
    }

    @CalledByNative
    public void setUsers(String[] users) {
        this.users = new ArrayList<>(Arrays.asList(users));
    }
}
