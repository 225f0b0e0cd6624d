// Small working replacement for the OpenTok SubscriberKit: receives one stream and tells its video listener.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Shows a solid blue view instead of decoded video. The first frame is reported only as a
 * callback, once the stream is live with video on. Audio and style settings change nothing here,
 * unlike the OpenTok SDK, which renders the remote stream.
 */
public class SubscriberKit {

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private final Context context;
    private final Stream stream;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();
    private View view;
    private boolean subscribeToAudio = true;
    private boolean subscribeToVideo = true;
    private boolean videoDataReceived;
    private VideoListener videoListener;
    Session session;

    protected SubscriberKit(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /** Where the other side's picture would be: a solid blue area. */
    public View getView() {
        if (view == null) {
            view = new View(context);
            view.setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
        }
        return view;
    }

    public Stream getStream() {
        return stream;
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }

    public boolean getSubscribeToAudio() {
        return subscribeToAudio;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public boolean getSubscribeToVideo() {
        return subscribeToVideo;
    }

    public void destroy() {
        if (session != null) {
            session.unsubscribe(this);
        }
    }

    /** The first picture of a subscribed stream that has video on. */
    void videoArrives() {
        if (session == null || !stream.live || !stream.hasVideo() || !subscribeToVideo || videoDataReceived) {
            return;
        }
        videoDataReceived = true;
        if (videoListener != null) {
            videoListener.onVideoDataReceived(this);
        }
    }

    void videoChanged(boolean on) {
        Session.later(() -> {
            if (session == null || videoListener == null) {
                return;
            }
            if (on) {
                videoListener.onVideoEnabled(this, "publishVideo");
                videoArrives();
            } else {
                videoListener.onVideoDisabled(this, "publishVideo");
            }
        });
    }
}
