package io.agora.rtm2;

import io.agora.base.internal.CalledByNative;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A topic and its publishers.
 */
public class TopicInfo {
    /**
     * Topic name.
     */
    public String topic = "";

    /**
     * Publishers of the topic.
     */
    public ArrayList<PublisherInfo> publishers = new ArrayList<>();

    /**
     * Constructor for internal use.
     * @param topic Topic name.
     * @param publishers Publishers of the topic; native passes an empty array when there are none.
     */
    @CalledByNative
    public TopicInfo(String topic, PublisherInfo[] publishers) {
        this.topic = topic;
        this.publishers = new ArrayList<>(Arrays.asList(publishers));
    }
}
