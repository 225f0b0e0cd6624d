// Small working replacement for the OpenTok Stream: one published stream, shared by every session of its id.
package com.opentok.android;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Stream {

    private final String streamId = UUID.randomUUID().toString();
    final PublisherKit publisher;
    final List<SubscriberKit> subscribers = new ArrayList<>();
    boolean live = true;

    Stream(PublisherKit publisher) {
        this.publisher = publisher;
    }

    public String getStreamId() {
        return streamId;
    }

    boolean hasVideo() {
        return publisher.getPublishVideo();
    }
}
