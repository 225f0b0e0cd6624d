// Small working replacement for the OpenTok PublisherKit: a local stream with audio/video flags and a plain view.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final Context context;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();
    private View view;
    private boolean publishAudio = true;
    private boolean publishVideo = true;
    PublisherListener listener;
    Session session;
    Stream stream;

    protected PublisherKit(Context context) {
        this.context = context;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    /** Where the camera picture would be: a solid green area. */
    public View getView() {
        if (view == null) {
            view = new View(context);
            view.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
        }
        return view;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    /** Subscribers of the stream are told that its video went off or came back. */
    public void setPublishVideo(boolean publishVideo) {
        if (this.publishVideo == publishVideo) {
            return;
        }
        this.publishVideo = publishVideo;
        if (stream == null) {
            return;
        }
        for (SubscriberKit subscriber : stream.subscribers) {
            subscriber.videoChanged(publishVideo);
        }
    }

    public void destroy() {
        if (session != null) {
            session.unpublish(this);
        }
    }
}
