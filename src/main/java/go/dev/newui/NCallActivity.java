/*
 * Shows an incoming call while it rings and turns the user's answer into a server request.
 * onCreate wakes and unlocks the screen, starts the ring tone, and starts a one-second loop that
 * restarts the tone. onResume starts makeRequest, which polls the server through CallProcess.poke;
 * while the call is still offered, it stores the call key and the other user in OpenTokConfig and
 * polls again. acceptCall and rejectCall act only after a poll has succeeded, and only one of them
 * acts, guarded by isClickSomeButton. Accepting opens the video or voice call screen, rejecting
 * closes this one at once, and isCancelRingToneControl ends the ring loop.
 */
package go.dev.newui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordetra.cheeky.R;

import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.RingToneManager;
import go.dev.newui.services.CallProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.OpenTokConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NCallActivity extends BaseActivity {

    private TextView txtUserName;
    private ImageView imgPhoto;
    private Button btnAccept, btnReject;

    private String calltype;
    private String id, userName, photo;

    /**
     * Set once the user accepts; from then on makeRequest returns without polling, which also ends
     * the chain of repeated polls.
     */
    private boolean isAccept;
    /**
     * Becomes true the first time updateViews fills in the caller, so the name and photo are set
     * at most once and loadUserInfo stops running on later polls.
     */
    private boolean isUpdateViews;
    /**
     * Becomes true after the first poll whose result is true; until then both buttons are ignored
     * and each onResume starts a new poll.
     */
    private boolean isAvailableCalling;
    /**
     * Checked by the ring loop on each run; once true, the loop returns without rescheduling
     * itself, so no tone starts again.
     */
    private boolean isCancelRingToneControl;
    /**
     * The first accept or reject sets this; later clicks, back presses and late poll replies are
     * then ignored.
     */
    private boolean isClickSomeButton;

    protected PowerManager.WakeLock mWakeLock;
    private MediaPlayer mediaPlayer;
    private Handler handler;
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // make full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ncall);

        // The partial wake lock keeps the CPU running while the call rings; onDestroy releases it,
        // pairing the single acquire made here.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        mWakeLock.acquire();

        Window window = getWindow();
        // These flags let the call screen appear over the lock screen and switch the display on,
        // so a call can be answered on a locked device.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        init();

        RingToneManager.getInstance().playCalling(this);

        // All flags start false, before any poll reply can change them.
        isAccept = false;
        isUpdateViews = false;
        isAvailableCalling = false;
        isClickSomeButton = false;
        isCancelRingToneControl = false;

        // The intent's type only picks the button art here; a successful poll later overwrites
        // calltype with the server's value, and acceptCall uses that value to choose the call
        // screen.
        calltype = getIntent().getStringExtra("call_type");

        if (calltype.equals("video")) {
            btnAccept.setBackgroundResource(R.mipmap.ic_call_video_accept);
            btnReject.setBackgroundResource(R.mipmap.ic_call_video_reject);
        } else {
            btnAccept.setBackgroundResource(R.mipmap.ic_call_voice_accept);
            btnReject.setBackgroundResource(R.mipmap.ic_call_voice_reject);
        }

        // If OpenTokConfig already holds a caller name, it is shown at once without waiting for
        // the first poll.
        if (!StringUtils.isEmpty(OpenTokConfig.otherUsername)) {
            this.updateViews();
        }

        // ring tone manager: restart the ring tone every second until cancelled
        handler = new Handler();
        int intervals = 1000;
        // The local variable hides the field of the same name, so the field holds the runnable
        // only after its first run stores it.
        Runnable runnable = new Runnable() {
            public void run() {
                if (isCancelRingToneControl) return;
                NCallActivity.this.runnable = this;
                if (!RingToneManager.getInstance().isPlaying()) {
                    RingToneManager.getInstance().playCalling(NCallActivity.this);
                }
                // Reschedules itself, so runs happen at 0, 1000, 2000 ms and so on, restarting the
                // tone whenever it has stopped, until isCancelRingToneControl is set.
                handler.postDelayed(this, intervals);
            }
        };
        // start ring tone process
        handler.postDelayed(runnable, 0);
    }

    private void init() {
        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        txtUserName = (TextView) findViewById(R.id.txtUserName);
        btnAccept = (Button) findViewById(R.id.btnAccept);
        btnReject = (Button) findViewById(R.id.btnReject);
    }

    @Override
    protected void onResume() {
        // Once a poll has confirmed the call, returning to this screen does not poll again.
        if (!isAvailableCalling) {
            this.makeRequest();
        }
        super.onResume();
    }

    private void makeRequest() {
        System.out.println("CALL_STATUS_LOG : make request");

        if (isAccept) {
            return;
        }

        // With no token in memory, the stored user's id, name, gender and token are copied into
        // NUserData before polling; with no stored user the app logs out.
        if (StringUtils.isEmpty(AppControl.Token)) {
            DBModel.User user = MatDB.getInstance(this).getUser();
            if (user != null) {
                NUserData.getInstance().getInfo().setId(user.id);
                NUserData.getInstance().getInfo().setUserName(user.nickName);
                NUserData.getInstance().getInfo().setGender((byte) user.gender);
                NUserData.getInstance().getAuth().setToken(user.token);
            } else {
                AppUtil.logOut(this);
            }
        }

        CallProcess.poke(null, response -> {
            // A reply that was on its way when the call was accepted or rejected no longer concerns
            // this screen: the call is no longer ringing, and closing now would end it or close the
            // screen a second time.
            if (isClickSomeButton) return;
            try {
                if (!isUpdateViews) {
                    NUserData.getInstance().loadUserInfo(response);
                }

                System.out.println("CALL_STATUS_LOG (ring tone) : " + response);

                // A true result carries the call key, call type and the caller's id, name and
                // photo, all copied into fields and OpenTokConfig.
                if (response.getBoolean("result")) {
                    JSONObject callInfo = response.getJSONObject("callInfo");
                    OpenTokConfig.CALL_KEY = callInfo.getString("call_key");
                    calltype = callInfo.getString("call_type");
                    JSONObject userInfo = callInfo.getJSONObject("userInfo");
                    id = userInfo.getString("id");
                    userName = userInfo.getString("user_name");
                    photo = userInfo.getString("photo");
                    OpenTokConfig.otherUserId = id;
                    OpenTokConfig.otherUsername = userName;
                    OpenTokConfig.otherUserPhoto = photo;

                    isAvailableCalling = true;

                    this.updateViews();

                    // Polls again as soon as each reply arrives, so polling repeats while the
                    // result stays true, until a button click or acceptance stops it.
                    this.makeRequest();
                } else {
                    // A false result means the call is no longer offered: the ring loop stops and
                    // the screen closes, and the splash screen opens when NMainActivity.instance
                    // is null.
                    isCancelRingToneControl = true;
                    finish();

                    if (NMainActivity.instance == null) {
                        startActivity(NSplashActivity.class);
                    }
                }
            } catch (JSONException e) {
                AppUtil.printError(e);
            }
        });
    }

    public void acceptCall(View view) {
        System.out.println("CALL_STATUS_LOG : click accept");

        // Ignored until a poll has confirmed the call and filled CALL_KEY.
        if (!isAvailableCalling) return;

        if (isClickSomeButton) {
            return;
        }
        isClickSomeButton = true;

        RingToneManager.getInstance().closeRingtone();
        // Ends the ring loop now, so the tone does not start again while the server answers.
        isCancelRingToneControl = true;

        // Stops makeRequest from sending further polls while the accept request is pending.
        isAccept = true;

        System.out.println("CALL_STATUS_LOG : isAvailableCalling");

        Map<String, String> param = new HashMap<>();
        param.put("call_key", OpenTokConfig.CALL_KEY);

        CallProcess.acceptCall(param, response -> {
            try {
                System.out.println("CALL_STATUS_LOG (accept call) : " + response.optBoolean("result"));

                // Only a true result opens a call screen; either way the screen closes below.
                if (response.getBoolean("result")) {

                    AnalyticsController.getInstance().sendActionToFirebase("call_accepted", "callKey", OpenTokConfig.CALL_KEY);

                    JSONObject callInfo = response.getJSONObject("callInfo");
                    OpenTokConfig.SESSION_ID = callInfo.getString("session_id");
                    OpenTokConfig.TOKEN = callInfo.getString("call_token");
                    // Uses the photo from the last poll, since the accept reply carries only the
                    // session id and token.
                    OpenTokConfig.otherUserPhoto = photo;
                    // This side answers, so the call screen counts the call time up.
                    OpenTokConfig.whoCall = OpenTokConfig.WhoCall.other;
                    if (calltype.equals("video")) {
                        startActivity(NVideoCallActivity.class);
                    } else {
                        startActivity(NVoiceCallActivity.class);
                    }
                }
                isCancelRingToneControl = true;
                finish();
            } catch (JSONException e) {
                AppUtil.printError(e);
            }
        });
    }

    public void rejectCall(View view) {
        System.out.println("CALL_STATUS_LOG : click reject");

        if (!isAvailableCalling) return;

        if (isClickSomeButton) {
            return;
        }
        isClickSomeButton = true;

        RingToneManager.getInstance().closeRingtone();

        Map<String, String> param = new HashMap<>();
        param.put("call_key", OpenTokConfig.CALL_KEY);
        param.put("action", AppParameters.CallActionTypes.reject.toString());
        // The reject request does not hold up closing: the screen finishes right after sending,
        // and the reply's result is read only so a malformed reply is logged.
        CallProcess.updateCall(param, response -> {

            AnalyticsController.getInstance().sendActionToFirebase("call_rejected", "callKey", OpenTokConfig.CALL_KEY);

            try {
                response.getBoolean("result");
            } catch (JSONException e) {
                AppUtil.printError(e);
            }
        });

        isCancelRingToneControl = true;
        finish();

        if (NMainActivity.instance == null) {
            startActivity(NSplashActivity.class);
        }
    }

    private void updateViews() {
        if (!isUpdateViews) {
            txtUserName.setText(OpenTokConfig.otherUsername);

            Glide.with(this)
                    .load(OpenTokConfig.otherUserPhoto)
                    .into(imgPhoto);

            isUpdateViews = true;
        }
    }

    @Override
    protected void onStop() {
        // The tone stops whenever the screen is hidden; onDestroy stops it again when the screen
        // goes away.
        RingToneManager.getInstance().closeRingtone();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Ends the ring loop, so the tone does not start again once the screen is gone.
        isCancelRingToneControl = true;
        RingToneManager.getInstance().closeRingtone();
        mWakeLock.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back counts as rejecting; before the first successful poll, rejectCall returns at once,
        // so back then does nothing.
        this.rejectCall(null);
    }

}
