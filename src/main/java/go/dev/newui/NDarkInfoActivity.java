/*
 * Shows an info screen whose close icon finishes it and whose picture starts a random call. The
 * randomCall reply fills OpenTokConfig with the session id, token, call key and other user, marks
 * this side as the caller, and opens the video or voice call screen before closing this one.
 */
package go.dev.newui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lordetra.cheeky.R;

import go.dev.newui.db.CacheUtil;
import go.dev.newui.services.CallProcess;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.OpenTokConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class NDarkInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ndark_info);

        getSupportActionBar().hide();

        ImageView imgRandomCall = (ImageView) findViewById(R.id.imgRandomCall);

        findViewById(R.id.ic_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        CacheUtil.setDialogOpen(getApplicationContext());

        imgRandomCall.setOnClickListener(v -> {
            CallProcess.randomCall(arg -> {
                System.out.println("arg = " + arg.optBoolean("result"));
                try {
                    // The reply's result is only logged; a reply without callInfo or one of its
                    // keys throws JSONException, which is printed, and the screen stays open.
                    JSONObject callInfo = arg.getJSONObject("callInfo");
                    String calltype = callInfo.getString("call_type");
                    System.out.println("Cheeky : " + calltype);
                    OpenTokConfig.SESSION_ID = callInfo.getString("session_id");
                    OpenTokConfig.TOKEN = callInfo.getString("call_token");
                    OpenTokConfig.CALL_KEY = callInfo.getString("call_key");
                    OpenTokConfig.otherUserId = callInfo.getJSONObject("userInfo").getString("id");
                    OpenTokConfig.otherUsername = callInfo.getJSONObject("userInfo").getString("user_name");
                    OpenTokConfig.otherUserPhoto = callInfo.getJSONObject("userInfo").getString("photo");
                    // Marks this side as the caller, the opposite of NCallActivity, which sets
                    // other when answering.
                    OpenTokConfig.whoCall = OpenTokConfig.WhoCall.me;
                    // The call type "video" opens the video screen; any other value opens the
                    // voice screen.
                    if (calltype.equals("video")) {
                        instance.startActivity(NVideoCallActivity.class);
                    } else {
                        instance.startActivity(NVoiceCallActivity.class);
                    }
                    finish();
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            });
        });
    }
}
