package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

import java.util.ArrayList;
import java.util.Arrays;

public class PresenceEvent {
    /**
     * Event type.
     */
    public RtmConstants.RtmPresenceEventType type = RtmConstants.RtmPresenceEventType.NONE;

    /**
     * Channel type.
     */
    public RtmConstants.RtmChannelType channelType = RtmConstants.RtmChannelType.NONE;

    /**
     * Channel name.
     */
    public String channelName = "";

    /**
     * User ID of the publisher.
     */
    public String publisher = "";

    /**
     * The state item list.
     */
    public ArrayList<StateItem> stateItems = null;

    /**
     * The interval info.
     */
    public IntervalInfo interval = null;

    /**
     * The snapshot info.
     */
    public SnapshotInfo snapshot = null;

    /**
     * Constructor.
     */
    public PresenceEvent() {
    }

    /**
     * Constructor for internal use.
     * @param type Event type.
     * @param channelType Channel type.
     * @param channelName Channel name.
     * @param publisher User ID of the publisher.
     * @param stateItems The state item list.
     * @param interval The interval info.
     * @param snapshot The snapshot info.
     */
    @CalledByNative
    public PresenceEvent(int type, int channelType, String channelName, String publisher,
                         StateItem[] stateItems, IntervalInfo interval, SnapshotInfo snapshot) {
        // Native ints become enums through getEnum; after the no-arg constructor, type and
        // channelType stay NONE and the list and infos stay null.
        this.type = RtmConstants.RtmPresenceEventType.getEnum(type);
        this.channelType = RtmConstants.RtmChannelType.getEnum(channelType);
        this.channelName = channelName;
        this.publisher = publisher;
        // stateItems must be a non-null array, since Arrays.asList throws NullPointerException on
        // null; interval and snapshot are stored as given and may be null.
        this.stateItems = new ArrayList<>(Arrays.asList(stateItems));
        this.interval = interval;
        this.snapshot = snapshot;
    }
}
