// Small working replacement for the OpenTok Session: sessions of one session id in this process meet each other.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Meets only other sessions in this process. connect adds the session to a static room keyed by
 * session id, and publish, unpublish and disconnect post stream-received or stream-dropped
 * callbacks to the other sessions in that room. The OpenTok SDK instead connects to OpenTok
 * servers and reaches other devices. Here the API key is stored but never checked, and any
 * non-empty token is accepted.
 */
public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(context, apiKey, sessionId);
        }
    }

    /** Connected sessions by session id. */
    private static final Map<String, List<Session>> rooms = new HashMap<>();

    private final Context context;
    private final String apiKey;
    private final String sessionId;
    private SessionListener listener;
    private boolean connected;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();
    /** Streams of others this session has been told about. */
    private final Set<Stream> known = new HashSet<>();

    public Session(Context context, String apiKey, String sessionId) {
        this.context = context;
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    /** Every callback reaches its listener later, on the main thread. */
    static void later(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public void connect(String token) {
        if (connected) {
            return;
        }
        if (sessionId == null || sessionId.isEmpty() || token == null || token.isEmpty()) {
            error("Invalid session id or token");
            return;
        }
        connected = true;
        later(() -> {
            if (connected && listener != null) {
                listener.onConnected(this);
            }
        });
        for (Session other : others()) {
            for (PublisherKit publisher : other.publishers) {
                streamArrived(publisher.stream);
            }
        }
        synchronized (rooms) {
            List<Session> room = rooms.get(sessionId);
            if (room == null) {
                room = new ArrayList<>();
                rooms.put(sessionId, room);
            }
            room.add(this);
        }
    }

    public void disconnect() {
        if (!connected) {
            return;
        }
        for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
            unsubscribe(subscriber);
        }
        for (PublisherKit publisher : new ArrayList<>(publishers)) {
            unpublish(publisher);
        }
        connected = false;
        known.clear();
        synchronized (rooms) {
            rooms.get(sessionId).remove(this);
        }
        later(() -> {
            if (listener != null) {
                listener.onDisconnected(this);
            }
        });
    }

    public void publish(PublisherKit publisher) {
        if (!connected) {
            error("Session is not connected");
            return;
        }
        if (publisher.stream != null) {
            return;
        }
        Stream stream = new Stream(publisher);
        publisher.stream = stream;
        publisher.session = this;
        publishers.add(publisher);
        later(() -> {
            if (publisher.listener != null) {
                publisher.listener.onStreamCreated(publisher, stream);
            }
        });
        for (Session other : others()) {
            other.streamArrived(stream);
        }
    }

    public void unpublish(PublisherKit publisher) {
        if (!publishers.remove(publisher)) {
            return;
        }
        Stream stream = publisher.stream;
        stream.live = false;
        publisher.stream = null;
        publisher.session = null;
        later(() -> {
            if (publisher.listener != null) {
                publisher.listener.onStreamDestroyed(publisher, stream);
            }
        });
        for (Session other : others()) {
            other.streamLeft(stream);
        }
    }

    public void subscribe(SubscriberKit subscriber) {
        if (!connected) {
            error("Session is not connected");
            return;
        }
        if (subscriber.session != null) {
            return;
        }
        subscriber.session = this;
        subscribers.add(subscriber);
        subscriber.getStream().subscribers.add(subscriber);
        later(subscriber::videoArrives);
    }

    public void unsubscribe(SubscriberKit subscriber) {
        if (!subscribers.remove(subscriber)) {
            return;
        }
        subscriber.session = null;
        subscriber.getStream().subscribers.remove(subscriber);
    }

    public void onPause() {
        // No camera or renderer runs here, so there is nothing to hold back.
    }

    public void onResume() {
    }

    private List<Session> others() {
        List<Session> result = new ArrayList<>();
        synchronized (rooms) {
            List<Session> room = rooms.get(sessionId);
            if (room != null) {
                result.addAll(room);
            }
        }
        result.remove(this);
        return result;
    }

    private void streamArrived(Stream stream) {
        later(() -> {
            if (connected && stream.live && known.add(stream) && listener != null) {
                listener.onStreamReceived(this, stream);
            }
        });
    }

    private void streamLeft(Stream stream) {
        later(() -> {
            if (known.remove(stream) && listener != null) {
                listener.onStreamDropped(this, stream);
            }
        });
    }

    private void error(String message) {
        OpentokError error = new OpentokError(message);
        later(() -> {
            if (listener != null) {
                listener.onError(this, error);
            }
        });
    }
}
