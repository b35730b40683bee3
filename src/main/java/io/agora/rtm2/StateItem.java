package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

/**
 * One key-value item of a user's presence state.
 */
public class StateItem {
    /**
     * Key of the item.
     */
    public String key = "";

    /**
     * Value of the item.
     */
    public String value = "";

    /**
     * Constructor.
     */
    public StateItem() {}

    /**
     * Constructor, also used by native.
     * @param key Key of the item.
     * @param value Value of the item.
     */
    @CalledByNative
    public StateItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @CalledByNative
    public String getKey() {
        return key;
    }

    @CalledByNative
    public String getValue() {
        return value;
    }
}
