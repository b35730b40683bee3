package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

/**
 * Represents a metadata item.
 * <ul> A metadata item is a key-value pair. </ul>
 * <ul> A metadata item records the user who last modified it. </ul>
 * <ul> A metadata item has a revision number. </ul>
 * <ul> A metadata item has a last modification time. </ul>
 */
public class MetadataItem {
  /**
   * Key for the metadata item.
   */
  public String key = "";

  /**
   * Value for the metadata item.
   */
  public String value = "";

  /**
   * The revision number of the metadata.
   */
  public long revision = -1;

  /**
   * Timestamp of the last modification of the value.
   */
  public long updateTs = 0;

  /**
   * User ID of the last modification of the value.
   */
  public String authorUserId = "";

  /**
   * Constructor.
   */
  public MetadataItem() {}

  /**
   * Constructor for internal use.
   * @param key Key for the metadata item.
   * @param value Value for the metadata item.
   * @param authorUserId User ID of the last modification of the value.
   * @param revision The revision number of the metadata.
   * @param updateTs Timestamp of the last modification of the value.
   */
  @CalledByNative
  public MetadataItem(String key, String value, String authorUserId,
                      long revision, long updateTs) {
    // Argument order differs from field order: authorUserId comes third, before revision and
    // updateTs, and native calls this constructor by that signature.
    this.key = key;
    this.value = value;
    this.authorUserId = authorUserId;
    // revision defaults to -1, not 0, so an item built with the no-arg constructor keeps -1 unless
    // the field is set.
    this.revision = revision;
    this.updateTs = updateTs;
  }

  /**
   * These getters are how native reads an item the app built, so their names and return types must
   * stay in step with the native lookup.
   */
  @CalledByNative
  public String getKey() {
    return key;
  }

  @CalledByNative
  public String getValue() {
    return value;
  }

  @CalledByNative
  public String getAuthorUserId() {
    return authorUserId;
  }

  @CalledByNative
  public long getRevision() {
    return revision;
  }

  @CalledByNative
  public long getUpdateTs() {
    return updateTs;
  }
}
