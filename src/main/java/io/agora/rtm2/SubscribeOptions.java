package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

/**
 * Options for subscribing to a message channel.
 */
public class SubscribeOptions {
  /**
   * Whether to receive the channel's messages. Default is true.
   */
  public boolean withMessage = true;

  /**
   * Whether to receive the channel's metadata events. Default is false.
   */
  public boolean withMetadata = false;

  /**
   * Whether to receive the channel's presence events. Default is true.
   */
  public boolean withPresence = true;

  /**
   * Whether to receive the channel's lock events. Default is false.
   */
  public boolean withLock = false;

  @CalledByNative
  public boolean isWithMessage() {
      return withMessage;
  }

  @CalledByNative
  public boolean isWithMetadata() {
      return withMetadata;
  }

  @CalledByNative
  public boolean isWithPresence() {
      return withPresence;
  }

  @CalledByNative
  public boolean isWithLock() {
      return withLock;
  }
}
