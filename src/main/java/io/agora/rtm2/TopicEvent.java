package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

import java.util.ArrayList;
import java.util.Arrays;

public class TopicEvent {
    /**
     * Event type.
     */
    public RtmConstants.RtmTopicEventType type = RtmConstants.RtmTopicEventType.NONE;

    /**
     * Channel name.
     */
    public String channelName = "";

    /**
     * User ID of the publisher.
     */
    public String publisher = "";

    /**
     * The topics the event is about.
     */
    public ArrayList<TopicInfo> topicInfos = new ArrayList<>();

    /**
     * Constructor for internal use.
     * @param type Event type.
     * @param channelName Channel name.
     * @param publisher User ID of the publisher.
     * @param topicInfos The topics; native passes an empty array when there are none.
     */
    @CalledByNative
    public TopicEvent(int type, String channelName, String publisher, TopicInfo[] topicInfos) {
        this.type = RtmConstants.RtmTopicEventType.getEnum(type);
        this.channelName = channelName;
        this.publisher = publisher;
        this.topicInfos = new ArrayList<>(Arrays.asList(topicInfos));
    }
}
