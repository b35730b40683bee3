package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

/**
 * Fields default to an empty name and type NONE; the native constructor replaces both, converting
 * the int type through getEnum.
 */
public class ChannelInfo {
    /**
     * Channel name.
     */
    public String channelName = "";

    /**
     * Channel type.
     */
    public RtmConstants.RtmChannelType channelType = RtmConstants.RtmChannelType.NONE;

    /**
     * Constructor.
     */
    ChannelInfo() {}

    /**
     * Constructor for internal use.
     * @param channelName Channel name.
     * @param channelType Channel type.
     */
    @CalledByNative
    public ChannelInfo(String channelName, int channelType) {
        this.channelName = channelName;
        this.channelType = RtmConstants.RtmChannelType.getEnum(channelType);
    }
}
