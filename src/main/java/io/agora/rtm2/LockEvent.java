package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

import java.util.ArrayList;
import java.util.Arrays;

public class LockEvent {
    /**
     * Channel name.
     */
    public String channelName = "";

    /**
     * Channel type.
     */
    public RtmConstants.RtmChannelType channelType = RtmConstants.RtmChannelType.NONE;

    /**
     * List of all lock details, such as name and owner.
     */
    public ArrayList<LockDetail> lockDetailList = null;

    /**
     * Event type.
     */
    public RtmConstants.RtmLockEventType eventType = RtmConstants.RtmLockEventType.NONE;

    /**
     * Constructor.
     */
    public LockEvent() {
    }

    /**
     * Constructor for internal use.
     * @param channelName Channel name.
     * @param channelType Channel type.
     * @param eventType Event type.
     * @param lockDetails Lock detail.
     */
    @CalledByNative
    public LockEvent(String channelName, int channelType, int eventType, LockDetail[] lockDetails) {
        // Both ints pass through getEnum before storage; the NONE defaults remain only after the
        // no-arg constructor.
        this.channelType = RtmConstants.RtmChannelType.getEnum(channelType);
        this.eventType = RtmConstants.RtmLockEventType.getEnum(eventType);
        this.channelName = channelName;
        // A null lockDetails array throws NullPointerException in Arrays.asList, so native must
        // pass an empty array instead. The copy is resizable.
        this.lockDetailList = new ArrayList<>(Arrays.asList(lockDetails));
    }
}
