/*
 * Runs one lock named "door" through set, acquire, release, revoke and remove with two clients,
 * while a third client subscribed with lock events records each change. It checks both request
 * results and the exact order of lock events with their owners.
 */
package io.agora.rtm2;

import static org.junit.Assert.assertEquals;

import io.agora.rtm2.RtmConstants.RtmChannelType;
import io.agora.rtm2.RtmConstants.RtmErrorCode;
import io.agora.rtm2.RtmConstants.RtmLockEventType;
import io.agora.rtm2.TestSupport.Events;
import io.agora.rtm2.TestSupport.Result;
import java.util.ArrayList;
import org.junit.Test;

public class LockTest {
    private static final String ROOM = "j12-room";
    private static final RtmChannelType TYPE = RtmChannelType.MESSAGE;

    /**
     * Runs one lock request and waits for success; any name other than the four listed removes the
     * lock, and owner is used only by revoke.
     */
    private static void ok(RtmLock lock, String operation, String owner) {
        Result<Void> result = new Result<>();
        switch (operation) {
            case "set": lock.setLock(ROOM, TYPE, "door", 10, result); break;
            case "acquire": lock.acquireLock(ROOM, TYPE, "door", false, result); break;
            case "release": lock.releaseLock(ROOM, TYPE, "door", result); break;
            case "revoke": lock.revokeLock(ROOM, TYPE, "door", owner, result); break;
            default: lock.removeLock(ROOM, TYPE, "door", result); break;
        }
        result.get();
    }

    @Test
    public void locksAreSetAcquiredReleasedAndRemoved() {
        Events watcher = new Events();
        RtmClient watcherClient = TestSupport.login("j12-watcher", watcher);
        SubscribeOptions withLock = new SubscribeOptions();
        // Lock events are off by default, so the watcher turns them on and expects a SNAPSHOT
        // first.
        withLock.withLock = true;
        watcherClient.subscribe(ROOM, withLock, new Result<>());
        assertEquals(RtmLockEventType.SNAPSHOT, watcher.next(LockEvent.class).eventType);
        RtmClient a = TestSupport.login("j12-a", new Events());
        RtmClient b = TestSupport.login("j12-b", new Events());
        RtmLock lockA = a.getLock();
        RtmLock lockB = b.getLock();

        ok(lockA, "set", null);
        Result<ArrayList<LockDetail>> get = new Result<>();
        lockB.getLocks(ROOM, TYPE, get);
        assertEquals("door", get.get().get(0).lockName);
        assertEquals(10, get.get().get(0).ttl);
        ok(lockA, "acquire", null);
        Result<Void> refused = new Result<>();
        lockB.acquireLock(ROOM, TYPE, "door", false, refused);
        // A non-retrying acquire of a held lock fails at once, and the holder's id comes back as
        // the error reason.
        ErrorInfo error = refused.failure(RtmErrorCode.LOCK_ACQUIRE_FAILED);
        assertEquals("j12-a", error.getErrorReason());

        Result<Void> notOwner = new Result<>();
        lockB.releaseLock(ROOM, TYPE, "door", notOwner);
        notOwner.failure(RtmErrorCode.LOCK_NOT_ACQUIRED);
        Result<Void> metadata = new Result<>();
        // A metadata write guarded by the lock is refused because b does not hold "door".
        b.getStorage().setChannelMetadata(ROOM, TYPE, b.getStorage().createMetadata(), null, "door", metadata);
        metadata.failure(RtmErrorCode.LOCK_NOT_ACQUIRED);

        Result<Void> waiting = new Result<>();
        // With retry, this result arrives only once a's release frees the lock.
        lockB.acquireLock(ROOM, TYPE, "door", true, waiting);
        ok(lockA, "release", null);
        waiting.get();
        // Revoking b's hold frees the lock again, so a's next acquire succeeds.
        ok(lockA, "revoke", "j12-b");
        ok(lockA, "acquire", null);
        ok(lockB, "remove", null);
        Result<ArrayList<LockDetail>> none = new Result<>();
        lockB.getLocks(ROOM, TYPE, none);
        assertEquals(0, none.get().size());

        RtmLockEventType[] expected = {RtmLockEventType.SET, RtmLockEventType.ACQUIRED, RtmLockEventType.RELEASED,
            RtmLockEventType.ACQUIRED, RtmLockEventType.RELEASED, RtmLockEventType.ACQUIRED, RtmLockEventType.REMOVED};
        // An owner of "" comes with SET and both RELEASED events, the second from the revoke,
        // while REMOVED still names j12-a, who held the lock when b removed it.
        String[] owners = {"", "j12-a", "", "j12-b", "", "j12-a", "j12-a"};
        for (int i = 0; i < expected.length; i++) {
            LockEvent event = watcher.next(LockEvent.class);
            assertEquals(expected[i], event.eventType);
            assertEquals(owners[i], event.lockDetailList.get(0).lockOwner);
        }
        for (RtmClient client : new RtmClient[] {watcherClient, a, b}) {
            client.release();
        }
    }
}
