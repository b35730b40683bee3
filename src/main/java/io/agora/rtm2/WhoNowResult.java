package io.agora.rtm2;

import java.util.ArrayList;

/**
 * Result of whoNow.
 */
public class WhoNowResult {
    /**
     * The users in the channel.
     */
    public ArrayList<UserState> userStateList = new ArrayList<>();

    /**
     * Number of users in the channel.
     */
    public long totalOccupancy = 0;

    /**
     * The next page, or "" when there is none.
     */
    public String nextPage = "";
}
