package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

/**
 * Type for joining a channel options.
 */
public class JoinChannelOptions {
  /**
   * Token used for authentication.
   */
  public String token = "";

  /**
   * Whether it will automatically subscribe the metadata of the channel after joining the channel.
   * Default is false.
   */
  public boolean withMetadata = false;

  /**
   * Whether it will automatically subscribe the presence of users when joining the
   * channel, and receive the event callback of user join and leave. Default is true.
   */
  public boolean withPresence = true;

  /**
   * Whether it will automatically acquire the lock status after joining the channel, it is false
   * default.
   */
  public boolean withLock = false;

  /**
   * Get the token.
   *
   * @return The token
   */
  @CalledByNative
  public String getToken() {
      // Native reads these options through the annotated getters, so renaming one or changing its
      // return type breaks the native lookup even though Java still compiles.
      return token;
  }

  /**
   * Get withMetadata.
   *
   * @return Whether to subscribe to metadata
   */
  @CalledByNative
  public boolean isWithMetadata() {
      return withMetadata;
  }

  /**
   * Get withPresence.
   *
   * @return Whether to subscribe to presence
   */
  @CalledByNative
  public boolean isWithPresence() {
      // Unlike withMetadata and withLock, presence defaults to true, so callers must clear it to
      // skip join and leave events.
      return withPresence;
  }

  /**
   * Get withLock.
   *
   * @return Whether to acquire lock status
   */
  @CalledByNative
  public boolean isWithLock() {
      return withLock;
  }
}
