/*
 * Checks presence across two scenarios with several clients. whoNow and whereNow report members,
 * states and channels of both types, and state changes, joins and leaves reach a subscribed
 * watcher as presence events in order. Null arguments to setState and removeState are rejected
 * with PRESENCE_INVALID_ARGUMENT.
 */
package io.agora.rtm2;

import static org.junit.Assert.assertEquals;

import io.agora.rtm2.RtmConstants.RtmChannelType;
import io.agora.rtm2.RtmConstants.RtmErrorCode;
import io.agora.rtm2.RtmConstants.RtmPresenceEventType;
import io.agora.rtm2.TestSupport.Events;
import io.agora.rtm2.TestSupport.Result;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class PresenceTest {

    /**
     * Subscribes with null options, which include presence by default, and waits for success.
     */
    private static void subscribe(RtmClient client, String channel) {
        Result<Void> subscribed = new Result<>();
        client.subscribe(channel, null, subscribed);
        subscribed.get();
    }

    /**
     * Sets exactly one key and value as the user's state in a message channel.
     */
    private static void setState(RtmClient client, String channel, String key, String value) {
        Result<Void> set = new Result<>();
        client.getPresence().setState(channel, RtmChannelType.MESSAGE, new ArrayList<>(Arrays.asList(new StateItem(key, value))), set);
        set.get();
    }

    @Test
    public void whoIsWhere() {
        RtmClient a = TestSupport.login("j13-a", new Events());
        RtmClient b = TestSupport.login("j13-b", new Events());
        subscribe(a, "j13-lobby");
        subscribe(b, "j13-lobby");
        setState(b, "j13-lobby", "mood", "busy");
        Result<Void> joined = new Result<>();
        // Joining a stream channel makes a appear in two channels for the whereNow check.
        a.createStreamChannel("j13-stage").join(null, joined);
        joined.get();

        PresenceOptions options = new PresenceOptions();
        Result<WhoNowResult> who = new Result<>();
        a.getPresence().whoNow("j13-lobby", RtmChannelType.MESSAGE, options, who);
        WhoNowResult lobby = who.get();
        // Two users are subscribed, so occupancy is 2, and index 1 is expected to be j13-b.
        assertEquals(2, lobby.totalOccupancy);
        assertEquals("j13-b", lobby.userStateList.get(1).userId);
        // States are left out unless includeState is set, even though j13-b has one.
        assertEquals(0, lobby.userStateList.get(1).states.size());
        options.includeState = true;
        Result<WhoNowResult> withStates = new Result<>();
        a.getPresence().whoNow("j13-lobby", RtmChannelType.MESSAGE, options, withStates);
        assertEquals("busy", withStates.get().userStateList.get(1).states.get(0).value);

        Result<WhereNowResult> where = new Result<>();
        b.getPresence().whereNow("j13-a", where);
        WhereNowResult places = where.get();
        // Expected count 2 is the lobby as a MESSAGE channel plus the stage as a STREAM channel,
        // in that order.
        assertEquals(2, places.totalChannel);
        assertEquals("j13-lobby", places.channels.get(0).channelName);
        assertEquals(RtmChannelType.MESSAGE, places.channels.get(0).channelType);
        assertEquals("j13-stage", places.channels.get(1).channelName);
        assertEquals(RtmChannelType.STREAM, places.channels.get(1).channelType);
        a.release();
        b.release();
    }

    @Test
    public void statesAndPresenceEvents() {
        Events watcher = new Events();
        RtmClient watcherClient = TestSupport.login("j14-watcher", watcher);
        RtmClient user = TestSupport.login("j14-user", new Events());
        subscribe(user, "j14-room");
        setState(user, "j14-room", "mood", "happy");
        // The watcher subscribes after the state was set, so it learns the state from the SNAPSHOT
        // event.
        subscribe(watcherClient, "j14-room");
        PresenceEvent snapshot = watcher.next(PresenceEvent.class);
        assertEquals(RtmPresenceEventType.SNAPSHOT, snapshot.type);
        // The user is looked up by id because the snapshot's user order is not asserted.
        UserState present = snapshot.snapshot.userStateList.stream()
                .filter(userState -> userState.userId.equals("j14-user")).findFirst().get();
        assertEquals("happy", present.states.get(0).value);

        setState(user, "j14-room", "task", "tests");
        PresenceEvent changed = watcher.next(PresenceEvent.class);
        assertEquals(RtmPresenceEventType.REMOTE_STATE_CHANGED, changed.type);
        assertEquals("j14-user", changed.publisher);
        // The change event carries the user's whole state, both mood and task, not only the new
        // key.
        assertEquals(2, changed.stateItems.size());
        Result<Void> remove = new Result<>();
        user.getPresence().removeState("j14-room", RtmChannelType.MESSAGE, new ArrayList<>(Arrays.asList("mood")), remove);
        remove.get();
        // Removing mood leaves one item, task, which getState confirms.
        assertEquals(1, watcher.next(PresenceEvent.class).stateItems.size());
        Result<UserState> get = new Result<>();
        watcherClient.getPresence().getState("j14-room", RtmChannelType.MESSAGE, "j14-user", get);
        UserState state = get.get();
        assertEquals(1, state.states.size());
        assertEquals("task", state.states.get(0).key);

        Result<Void> nullItems = new Result<>();
        user.getPresence().setState("j14-room", RtmChannelType.MESSAGE, null, nullItems);
        nullItems.failure(RtmErrorCode.PRESENCE_INVALID_ARGUMENT);
        Result<Void> nullKeys = new Result<>();
        user.getPresence().removeState("j14-room", RtmChannelType.MESSAGE, null, nullKeys);
        nullKeys.failure(RtmErrorCode.PRESENCE_INVALID_ARGUMENT);

        RtmClient newcomer = TestSupport.login("j14-newcomer", new Events());
        subscribe(newcomer, "j14-room");
        Result<Void> unsubscribe = new Result<>();
        newcomer.unsubscribe("j14-room", unsubscribe);
        unsubscribe.get();
        // The newcomer's subscribe and unsubscribe reach the watcher as REMOTE_JOIN then
        // REMOTE_LEAVE.
        PresenceEvent join = watcher.next(PresenceEvent.class);
        assertEquals(RtmPresenceEventType.REMOTE_JOIN, join.type);
        assertEquals("j14-newcomer", join.publisher);
        PresenceEvent leave = watcher.next(PresenceEvent.class);
        assertEquals(RtmPresenceEventType.REMOTE_LEAVE, leave.type);
        assertEquals("j14-newcomer", leave.publisher);
        for (RtmClient client : new RtmClient[] {watcherClient, user, newcomer}) {
            client.release();
        }
    }
}
