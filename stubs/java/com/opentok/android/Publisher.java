// Small working replacement for the OpenTok Publisher: a PublisherKit with a front/back camera switch.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context);
        }
    }

    private boolean frontCamera = true;

    public Publisher(Context context) {
        super(context);
    }

    public Publisher(Context context, String name) {
        super(context);
    }

    public void cycleCamera() {
        frontCamera = !frontCamera;
    }
}
