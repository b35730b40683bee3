/*
 * Wraps a native metadata object in the public Metadata type. It keeps no Java-side copy, so every
 * read sees the native state at the moment of the call and every write changes it at once.
 */
package io.agora.rtm2.internal;

import io.agora.rtm2.Metadata;
import io.agora.rtm2.MetadataItem;

/**
 * Java face of a native metadata handle; every method reads or writes the native object.
 */
public class MetadataImpl extends Metadata {
    /**
     * The handle is fixed at construction and is never checked for zero here.
     */
    private final long mNativeMetadata;

    public MetadataImpl(long nativeMetadata) {
        mNativeMetadata = nativeMetadata;
    }

    /**
     * @return The native handle, boxed as the storage natives take it.
     */
    Long getNativeMetadata() {
        // Autoboxing turns the primitive field into a Long on each call.
        return mNativeMetadata;
    }

    @Override
    public long getMajorRevision() {
        return nativeGetMajorRevision(mNativeMetadata);
    }

    @Override
    public void setMajorRevision(long major) {
        nativeSetMajorRevision(mNativeMetadata, major);
    }

    @Override
    public MetadataItem[] getMetadataItems() {
        // Returns a fresh array from native code, so changes to it do not reach the stored
        // metadata until setMetadataItem is called.
        return nativeGetMetadataItems(mNativeMetadata);
    }

    @Override
    public void setMetadataItem(MetadataItem metadataItem) {
        nativeSetMetadataItem(mNativeMetadata, metadataItem);
    }

    @Override
    public void clearMetadata() {
        nativeClearMetadata(mNativeMetadata);
    }

    /**
     * Each native takes the handle as its first argument, and the Java methods simply forward
     * their own arguments after it.
     */
    private native long nativeGetMajorRevision(long metadata);
    private native void nativeSetMajorRevision(long metadata, long major);
    private native MetadataItem[] nativeGetMetadataItems(long metadata);
    private native void nativeSetMetadataItem(long metadata, MetadataItem item);
    private native void nativeClearMetadata(long metadata);
}
