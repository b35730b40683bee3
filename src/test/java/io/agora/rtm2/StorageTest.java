/*
 * Tests channel and user metadata storage end to end. One client writes through its RtmStorage and
 * reads the data back with get calls. A second client's Events listener is checked for the
 * matching storage events. Each watcher subscribes and waits for its result before the first
 * write, and every Result is awaited before the next step.
 */
package io.agora.rtm2;

import static org.junit.Assert.assertEquals;

import io.agora.rtm2.RtmConstants.RtmChannelType;
import io.agora.rtm2.RtmConstants.RtmErrorCode;
import io.agora.rtm2.TestSupport.Events;
import io.agora.rtm2.TestSupport.Result;
import org.junit.Test;

public class StorageTest {

    /**
     * Builds a Metadata from alternating keys and values, so metadata(s, "a", "1", "b", "2") holds
     * items a=1 and b=2. An odd argument count makes keysAndValues[i + 1] throw
     * ArrayIndexOutOfBoundsException. No arguments give an empty Metadata.
     */
    private static Metadata metadata(RtmStorage storage, String... keysAndValues) {
        Metadata metadata = storage.createMetadata();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            MetadataItem item = new MetadataItem();
            item.key = keysAndValues[i];
            item.value = keysAndValues[i + 1];
            metadata.setMetadataItem(item);
        }
        return metadata;
    }

    /**
     * Reads a message channel's metadata and blocks until the result comes. Result.get fails the
     * test on an error, or when no result arrives within the wait.
     */
    private static Metadata channelMetadata(RtmStorage storage, String channel) {
        Result<Metadata> get = new Result<>();
        storage.getChannelMetadata(channel, RtmChannelType.MESSAGE, get);
        return get.get();
    }

    @Test
    public void channelMetadata() {
        Events watcher = new Events();
        RtmClient watcherClient = TestSupport.login("j10-watcher", watcher);
        // withMetadata asks for the channel's storage events. The subscribe result is awaited
        // before the writer even logs in, so the watcher is listening before the first write.
        SubscribeOptions withMetadata = new SubscribeOptions();
        withMetadata.withMetadata = true;
        Result<Void> subscribed = new Result<>();
        watcherClient.subscribe("j10-room", withMetadata, subscribed);
        subscribed.get();
        RtmClient client = TestSupport.login("j10", new Events());
        RtmStorage storage = client.getStorage();

        MetadataOptions options = new MetadataOptions();
        // recordUserId keeps the writer's user id as each item's author, which the authorUserId
        // check below depends on.
        options.recordUserId = true;
        Result<Void> set = new Result<>();
        storage.setChannelMetadata("j10-room", RtmChannelType.MESSAGE, metadata(storage, "a", "1", "b", "2"), options, "", set);
        set.get();
        // Items come back in the order they were set, so index 1 is b. Its revision is 1 because
        // this is the first write of that key.
        MetadataItem[] items = channelMetadata(storage, "j10-room").getMetadataItems();
        assertEquals(2, items.length);
        assertEquals("b", items[1].key);
        assertEquals("2", items[1].value);
        assertEquals(1, items[1].revision);
        assertEquals("j10", items[1].authorUserId);
        // next passes over the watcher's connection state texts and returns the first
        // StorageEvent, whose data holds both items just set.
        StorageEvent event = watcher.next(StorageEvent.class);
        assertEquals(RtmConstants.RtmStorageType.CHANNEL, event.storageType);
        assertEquals(RtmConstants.RtmStorageEventType.SET, event.eventType);
        assertEquals("j10-room", event.target);
        assertEquals(2, event.data.getMetadataItems().length);

        Result<Void> update = new Result<>();
        // Update only changes keys that already exist, and c was never set. So the call fails with
        // STORAGE_METADATA_ITEM_NOT_FOUND and leaves a and b untouched, which is why one item
        // remains after a is removed.
        storage.updateChannelMetadata("j10-room", RtmChannelType.MESSAGE, metadata(storage, "c", "3"), null, "", update);
        update.failure(RtmErrorCode.STORAGE_METADATA_ITEM_NOT_FOUND);
        Result<Void> remove = new Result<>();
        // Removal goes by key: the empty value given for a is not matched against the stored "1",
        // and the remove still succeeds.
        storage.removeChannelMetadata("j10-room", RtmChannelType.MESSAGE, metadata(storage, "a", ""), null, "", remove);
        remove.get();
        assertEquals("b", channelMetadata(storage, "j10-room").getMetadataItems()[0].key);
        assertEquals(1, channelMetadata(storage, "j10-room").getMetadataItems().length);

        Result<Void> invalid = new Result<>();
        storage.setChannelMetadata("j10-room", RtmChannelType.MESSAGE, null, null, "", invalid);
        invalid.failure(RtmErrorCode.STORAGE_INVALID_METADATA_INSTANCE);
        watcherClient.release();
        client.release();
    }

    @Test
    public void userMetadata() {
        Events watcher = new Events();
        RtmClient watcherClient = TestSupport.login("j11-watcher", watcher);
        RtmClient client = TestSupport.login("j11", new Events());
        RtmStorage storage = client.getStorage();
        Result<Void> subscribe = new Result<>();
        // User metadata is watched per user id rather than per channel. Subscribing before the set
        // is what makes the USER event below arrive.
        watcherClient.getStorage().subscribeUserMetadata("j11", subscribe);
        subscribe.get();

        Result<Void> set = new Result<>();
        storage.setUserMetadata("j11", metadata(storage, "mood", "happy"), null, set);
        set.get();
        Result<Metadata> get = new Result<>();
        storage.getUserMetadata("j11", get);
        assertEquals("happy", get.get().getMetadataItems()[0].value);
        StorageEvent event = watcher.next(StorageEvent.class);
        assertEquals(RtmConstants.RtmStorageType.USER, event.storageType);
        assertEquals("j11", event.target);

        Result<Void> unsubscribe = new Result<>();
        // After unsubscribing, the update of the existing key still succeeds for the writer. An
        // action's events arrive by the time its result does, so none can check the queue right
        // after update.get() and find no StorageEvent for the watcher.
        watcherClient.getStorage().unsubscribeUserMetadata("j11", unsubscribe);
        unsubscribe.get();
        Result<Void> update = new Result<>();
        storage.updateUserMetadata("j11", metadata(storage, "mood", "calm"), null, update);
        update.get();
        watcher.none(StorageEvent.class);
        watcherClient.release();
        client.release();
    }
}
