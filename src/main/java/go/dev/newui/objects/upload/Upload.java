/*
 * Builder-configured upload: UploadBuilder collects a context, file path, URL and listener, and
 * load() builds an Upload. The Upload constructor immediately starts an UploadAsyncTask with
 * itself and the listener, so building an Upload starts the transfer, and the getters serve that
 * task.
 */
package go.dev.newui.objects.upload;

import android.content.Context;

import java.net.URL;

public class Upload {
    private UploadListener listener;
    private Context context;
    private String filePath;
    private URL uploadUrl;

    public Upload(UploadBuilder builder) {
        this.filePath = builder.filePath;
        this.uploadUrl = builder.uploadUrl;
        this.context = builder.context;
        this.listener = builder.listener;
        // All fields are assigned before the task starts, so the task can read them through the
        // getters.
        new UploadAsyncTask(this, listener).execute();
    }

    public String getFilePath() {
        return filePath;
    }

    public URL getUploadUrl() {
        return uploadUrl;
    }

    public UploadListener getListener() {
        return listener;
    }

    public Context getContext() {
        return context;
    }

    public static class UploadBuilder {
        private UploadListener listener;
        private Context context;
        private String filePath;
        private URL uploadUrl;

        public UploadBuilder(Context context) {
            this.context = context;
        }

        public UploadBuilder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public UploadBuilder uploadUrl(URL url) {
            this.uploadUrl = url;
            return this;
        }

        public UploadBuilder addListener(UploadListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Every call builds a new Upload and starts another task.
         */
        public Upload load() {
            return new Upload(this);
        }
    }
}
