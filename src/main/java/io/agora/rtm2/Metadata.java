package io.agora.rtm2;

/**
 * Represents the metadata associated with a channel.
 */
public abstract class Metadata {

  /**
   * Retrieves the major revision number of the metadata.
   *
   * @return The current major revision number associated with the metadata.
   */
  public abstract long getMajorRevision();

  /**
   * Sets the major revision number of the metadata.
   *
   * @param major The new major revision number to be set.
   */
  public abstract void setMajorRevision(long major);

  /**
   * Retrieves the metadata items contained within this metadata entity.
   *
   * @return An array of {@link MetadataItem} objects representing the metadata items.
   */
  public abstract MetadataItem[] getMetadataItems();

  /**
   * Sets a metadata item for the attribute with the specified key.
   *
   * @param metadataItem The {@link MetadataItem} instance to be set, containing the key, value,
   *                     and optionally other properties such as the revision number.
   */
  public abstract void setMetadataItem(MetadataItem metadataItem);

  /**
   * Clears all metadata within this metadata entity.
   */
  public abstract void clearMetadata();
}
