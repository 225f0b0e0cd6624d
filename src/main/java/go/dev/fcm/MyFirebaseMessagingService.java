package go.dev.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import go.dev.newui.BaseActivity;
import go.dev.newui.NCallActivity;
import go.dev.newui.NRandomPlusCall;
import go.dev.newui.utility.MyPreference;
import go.dev.newui.utility.OpenTokConfig;

/**
 * Receives the app's pushes. The data's "type" says what a push is: "call" rings the incoming call
 * screen, "message" tells the open chat, "random" offers a random call.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        MyPreference.getInstance().setString(this, MyPreference.FCM_TOKEN, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");
        if ("call".equals(type)) {
            // The ringing screen shows the caller from these before its first poke.
            OpenTokConfig.otherUserId = data.get("user_id");
            OpenTokConfig.otherUsername = data.get("user_name");
            OpenTokConfig.otherUserPhoto = data.get("photo");
            BaseActivity open = BaseActivity.instance;
            if (open != null && !open.isFinishing()) {
                open.startActivityForCall(NCallActivity.class, data.get("call_type"));
            } else {
                startActivity(new Intent(this, NCallActivity.class).putExtra("call_type", data.get("call_type"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if ("message".equals(type)) {
            sendBroadcast(new Intent("message.reciver").putExtra("user_id", data.get("user_id")));
        } else if ("random".equals(type)) {
            Intent intent = new Intent(this, NRandomPlusCall.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            for (String key : new String[]{"call_photo", "call_w_1", "call_w_2", "call_w_button"}) {
                intent.putExtra(key, data.get(key));
            }
            startActivity(intent);
        }
    }
}
