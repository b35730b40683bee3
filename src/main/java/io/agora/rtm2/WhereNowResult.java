package io.agora.rtm2;

import java.util.ArrayList;

/**
 * Result of whereNow.
 */
public class WhereNowResult {
    /**
     * The channels the user is in.
     */
    public ArrayList<ChannelInfo> channels = new ArrayList<>();

    /**
     * Number of channels.
     */
    public long totalChannel = 0;
}
