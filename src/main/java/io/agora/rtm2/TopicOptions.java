package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

import java.util.ArrayList;

/**
 * Options for subscribing to or unsubscribing from a topic.
 */
public class TopicOptions {
  /**
   * The publishers to subscribe to or unsubscribe from; empty means all of them.
   */
  public ArrayList<String> users = new ArrayList<>();

  /**
   * Get the users.
   *
   * @return The users
   */
  @CalledByNative
  public String[] getUsers() {
      return users.toArray(new String[0]);
  }
}
