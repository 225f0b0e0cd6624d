/*
 * Shows a call prompt whose photo, two text lines and button label all come from intent extras.
 * The button sends the user to the purchase screen. Tapping the random-call image asks the server
 * for a random call, copies the session, token, key and other user's details into static
 * OpenTokConfig fields, marks this user as the caller and opens the video or voice call screen.
 * Every path then closes this screen.
 */
package go.dev.newui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetra.cheeky.R;
import com.squareup.picasso.Picasso;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.services.CallProcess;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.OpenTokConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class NRandomPlusCall extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nrandom_plus_call);
        getSupportActionBar().hide();

        ImageButton btnClose = (ImageButton) findViewById(R.id.ic_close);
        ImageView imgUser = (ImageView) findViewById(R.id.imgUser);
        ImageView imgRandomCall = (ImageView) findViewById(R.id.imgRandomCall);

        TextView txtCallW1 = (TextView) findViewById(R.id.txtCallW1);
        TextView txtCallW2 = (TextView) findViewById(R.id.txtCallW2);
        Button btnCallWButton = (Button) findViewById(R.id.btnCallWButton);

        // When the is_main extra is absent it defaults to false, which adds the fake toolbar
        // below.
        boolean is_main = getIntent().getBooleanExtra("is_main", false);
        String call_photo = getIntent().getStringExtra("call_photo");
        String call_w_1 = getIntent().getStringExtra("call_w_1");
        String call_w_2 = getIntent().getStringExtra("call_w_2");
        String call_w_button = getIntent().getStringExtra("call_w_button");

        // Picasso loads the photo from the call_photo extra asynchronously into the user image.
        Picasso.get().load(call_photo).into(imgUser);
        txtCallW1.setText(call_w_1);
        txtCallW2.setText(call_w_2);
        btnCallWButton.setText(call_w_button);

        if (!is_main) {
            LinearLayout linearAdd = (LinearLayout) findViewById(R.id.linearAdd);
            // Inflated with no parent, so the toolbar's own root layout params are not applied
            // before it is added.
            linearAdd.addView(getLayoutInflater().inflate(R.layout.toolbar_main_fake, null));
        }

        btnCallWButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the purchase screen and closes this prompt, so back navigation does not
                // return here.
                startActivity(NPurchaseActivity.class);
                finish();
            }
        });
        imgRandomCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallProcess.randomCall(new CallBackWithArgument<JSONObject>() {
                    @Override
                    public void Invoke(JSONObject arg) {
                        System.out.println("arg = " + arg);
                        try {
                            // Any missing key throws JSONException, which skips the screen switch
                            // and leaves this prompt open.
                            JSONObject randomCallData = arg.getJSONObject("callInfo");
                            String call_type = randomCallData.getString("call_type");
                            System.out.println("Cheeky : " + randomCallData);
                            OpenTokConfig.SESSION_ID = randomCallData.getString("session_id");
                            OpenTokConfig.TOKEN = randomCallData.getString("call_token");
                            OpenTokConfig.CALL_KEY = randomCallData.getString("call_key");
                            OpenTokConfig.otherUserId = randomCallData.getJSONObject("userInfo").getString("id");
                            OpenTokConfig.otherUsername = randomCallData.getJSONObject("userInfo").getString("user_name");
                            OpenTokConfig.otherUserPhoto = randomCallData.getJSONObject("userInfo").getString("photo");

                            // The static fields must be set before the call screen starts, since
                            // they are how the call details reach it.
                            OpenTokConfig.whoCall = OpenTokConfig.WhoCall.me;

                            // Only the exact string "video" opens the video screen; any other
                            // call_type opens the voice screen.
                            if (call_type.equals("video"))
                                BaseActivity.instance.startActivity(NVideoCallActivity.class);

                            else
                                BaseActivity.instance.startActivity(NVoiceCallActivity.class);

                            finish();

                        } catch (JSONException e) {
                            AppUtil.printError(e);
                        }
                    }
                });

            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
