package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

/**
 * Type for publisher information.
 */
public class PublisherInfo {
  /**
   * Post user id.
   */
  public String publisherUserId = "";

  /**
   * Release meta data.
   */
  public String publisherMeta = "";

  /**
   * Constructor.
   */
  public PublisherInfo() {}

  /**
   * Constructor for internal use.
   * @param publisherUserId Post user id.
   * @param publisherMeta Release meta data.
   */
  @CalledByNative
  public PublisherInfo(String publisherUserId, String publisherMeta) {
    // Both strings are stored as native passes them; the "" defaults hold only after the no-arg
    // constructor.
    this.publisherUserId = publisherUserId;
    this.publisherMeta = publisherMeta;
  }
}
