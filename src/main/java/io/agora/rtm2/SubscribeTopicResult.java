package io.agora.rtm2;

import java.util.ArrayList;

/**
 * Result of subscribing to a topic.
 */
public class SubscribeTopicResult {
    /**
     * Users subscribed to.
     */
    public ArrayList<String> succeedUsers = new ArrayList<>();

    /**
     * Users that could not be subscribed to.
     */
    public ArrayList<String> failedUsers = new ArrayList<>();
}
