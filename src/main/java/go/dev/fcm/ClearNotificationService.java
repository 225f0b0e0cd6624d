package go.dev.fcm;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps the ongoing call notification from outliving the call screen: it cancels notification
 * NOTIFICATION_ID when the app's task is removed, when the service ends, and when a restart
 * finds it left behind.
 */
public class ClearNotificationService extends Service {
    public static int NOTIFICATION_ID = 1001;

    public class ClearBinder extends Binder {
        public final Service service;

        public ClearBinder(Service service) {
            this.service = service;
        }
    }

    private final IBinder mBinder = new ClearBinder(this);

    @Override
    public void onCreate() {
        super.onCreate();
        clearNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        clearNotification();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        clearNotification();
        super.onDestroy();
    }

    private void clearNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
