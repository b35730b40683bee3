package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

/**
 * Type for publish options.
 */
public class PublishOptions {
  /**
   * Send timestamp in ms. Default is 0.
   */
  public long sendTs = 0;

  /**
   * User message type.
   */
  public String customType = "";

  /**
   * Get the custom type.
   *
   * @return The custom type value
   */
  @CalledByNative
  public String getCustomType() {
      return customType;
  }

  /**
   * Get the send timestamp.
   *
   * @return The send timestamp value
   */
  @CalledByNative
  public long getSendTs() {
      // sendTs is a long in milliseconds and defaults to 0 when the caller does not set it.
      return sendTs;
  }
}
