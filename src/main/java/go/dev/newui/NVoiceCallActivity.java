/*
 * Runs one voice call from setup to hang-up. onCreate prepares the screen, wake lock, volume
 * controls, waiting tone and the other user's profile, then asks for the microphone permission
 * before an OpenTok session is created. Once connected, it publishes local audio, polls the call
 * server with "waiting" and counts down a connect deadline; subscribing to the first incoming
 * stream sends "subscribed", and a "running" reply switches to "ping" polling and a per-second
 * timer. Most exits go through closeCall, where isClosed ensures the server gets one closing
 * action. The static OpenTokConfig values (role, call key, session, token) decide caller and
 * callee behavior.
 */
package go.dev.newui;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.lordetra.cheeky.R;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import go.dev.fcm.ClearNotificationService;
import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.objects.GiftSliderManager;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.RingToneManager;
import go.dev.newui.permissions.AfterPermissionGranted;
import go.dev.newui.permissions.AppSettingsDialog;
import go.dev.newui.permissions.EasyPermissions;
import go.dev.newui.services.CallProcess;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.OpenTokConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own session, publisher and subscriber-video listener, so every SDK callback arrives
 * on this instance; the video callbacks at the end have empty bodies.
 */
public class NVoiceCallActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, Session.SessionListener,PublisherKit.PublisherListener,
        SubscriberKit.VideoListener, View.OnClickListener {

    private static final String TAG = "NVideoCallActivity";
    /**
     * Request code handed to the app-settings dialog shown after a permanent denial.
     */
    private static final int RC_SETTINGS_SCREEN_PERM = 123;
    private static final int RC_VIDEO_APP_PERM = 124;

    private Session mSession;
    private Publisher mPublisher;
    private Subscriber mSubscriber;
    /**
     * Filled only when SUBSCRIBE_TO_SELF is set, by both onStreamReceived and onStreamCreated.
     */
    private ArrayList<Stream> mStreams;

    /**
     * Becomes true once the first subscriber is created with audio on; it ends the waiting poll
     * and the connect countdown.
     */
    private boolean isSubscriber;
    /**
     * Set once by closeCall and never reset; timers, polls and later close requests check it and
     * stop.
     */
    private boolean isClosed;
    /**
     * Set by the first ping reply; until then both timers reschedule themselves without ticking.
     */
    private boolean isBeginCountDown;
    private ImageView imgProfile,btnExit,imgEqualizer;
    private LinearLayout layoutLocation,mLayoutCountDown,mlayoutConnecting;
    private AudioManager audioManager;
    private SeekBar seekSpeaker;
    private ToggleButton btnSoundToggle;
    private TextView txtName,txtAge,txtAttentionMessage,txtLocation,txtConnectingCountDown,txtTimer;
    private ImageButton  btnChangeMicrophone;
    private ImageButton btnFavorite;
    /**
     * Volume to restore when the sound toggle is switched back on; 0 means nothing saved, so half
     * of the seek bar max is used instead.
     */
    private int lastSeekPosition;
    private boolean otherIsFavorite;
    /**
     * Call length limit in seconds, taken from the server's "max_time" on each ping reply.
     */
    private int maxtTime;
    /**
     * Seconds elapsed, shared by the countdown and count-up timers; only one of them is started
     * per call, depending on the role.
     */
    private int curTime;
    /**
     * Seconds to wait for the other side before giving up: 60 for the caller, 10 for the callee.
     */
    private int maxtConnectTime;
    private int curConnectTime;

    /**
     * Texts shown by closeCall in an OK dialog; the message picked for each close depends on the
     * reason.
     */
    private String closeMessageNoReply,closeMessageMaxTimeOut,closeMessageStreamDestoyed,closeMessageDeclined;

    ImageView imgLoading;

    private Animation rotate;
    private ImageButton btnSendGift;
    private GiftSliderManager giftSliderManager;
    private NotificationCompat.Builder mNotifyBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Created on the first onPause and reused; bound while the activity is paused so the service
     * can post the ongoing call notification.
     */
    private android.content.ServiceConnection mConnection;
    private boolean mIsBound = false;
    /**
     * Acquired in onCreate and released in onDestroy.
     */
    protected PowerManager.WakeLock mWakeLock;


    /**
     * Order matters: views and listeners are set up before requestPermissions, because the session
     * callbacks it triggers use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nvoice_call);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, so the call's network
        // polling continues.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        mWakeLock.acquire();
        Window window = getWindow();
        // These flags let an incoming call appear over the lock screen and wake the display.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        giftSliderManager= new GiftSliderManager(findViewById(R.id.root));

        layoutLocation= (LinearLayout) findViewById(R.id.layoutLocation);
        layoutLocation.setVisibility(View.GONE);
        txtName=(TextView)findViewById(R.id.txtName);
        txtAge=(TextView)findViewById(R.id.txtAge);
        txtLocation=(TextView)findViewById(R.id.txtLocation);
        txtAttentionMessage=(TextView)findViewById(R.id.txtAttentionMessage);
        txtAttentionMessage.setVisibility(View.GONE);

        btnFavorite=(ImageButton)findViewById(R.id.btnFavorite);

        btnChangeMicrophone = (ImageButton) findViewById(R.id.btnChangeMicrophone);
        btnChangeMicrophone.setOnClickListener(this);
        // Stays disabled until onConnected creates the publisher that changeStateMicrophone
        // toggles.
        btnChangeMicrophone.setEnabled(false);

        mLayoutCountDown=(LinearLayout)findViewById(R.id.layoutCountDown);
        mLayoutCountDown.setVisibility(View.GONE);

        mlayoutConnecting =(LinearLayout)findViewById(R.id.layoutConnecting);

        txtConnectingCountDown=(TextView)findViewById(R.id.txtConnectingCountDown);
        txtTimer=(TextView)findViewById(R.id.txtTimer);
        // INVISIBLE rather than GONE keeps the timer's space in the layout until the first tick
        // shows it.
        txtTimer.setVisibility(View.INVISIBLE);

        //seekbars
        seekSpeaker=(SeekBar)findViewById(R.id.seekSpeaker);
        btnSoundToggle=(ToggleButton)findViewById(R.id.btnSoundToggle);

        btnSendGift=(ImageButton)findViewById(R.id.btnSendGift);
        btnSendGift.setOnClickListener(this);

        imgProfile=(ImageView)findViewById(R.id.imgProfile);
        imgEqualizer=(ImageView)findViewById(R.id.imgEqualizer);
        imgLoading=(ImageView)findViewById(R.id.imgLoading);

        btnExit=(ImageView)findViewById(R.id.btnExit);btnExit.setOnClickListener(this);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        Glide.with(this).load(R.mipmap.ic_default_profile).into(imgProfile);

        // Turning the toggle on restores the saved volume, for example max 7 with nothing saved
        // gives 7/2 = 3; turning it off saves the current progress and sets 0. Both setProgress
        // calls run the seek bar listener, which applies the volume.
        btnSoundToggle.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b){
                int seekPosition=lastSeekPosition==0? seekSpeaker.getMax()/2: lastSeekPosition ;
                lastSeekPosition=seekPosition;
                seekSpeaker.setProgress(seekPosition);
            }else{
                lastSeekPosition=seekSpeaker.getProgress();
                seekSpeaker.setProgress(0);
            }
        });

        // Fresh per-call state; these flags drive every timer and polling loop below.
        isSubscriber=false;
        isClosed=false;
        isBeginCountDown=false;
        curTime=0;
        maxtTime=0;
        // The caller gives the callee 60 seconds to answer, while a callee waits 10 seconds for
        // the connection.
        maxtConnectTime=OpenTokConfig.whoCall ==OpenTokConfig.WhoCall.me? 60:10;
        curConnectTime=0;

        mStreams = new ArrayList<>();

        // Initialize close messages
        closeMessageNoReply=getString(R.string.closeMessageNoReply);
        closeMessageMaxTimeOut=getString(R.string.closeMessageMaxTimeOut);
        closeMessageStreamDestoyed=getString(R.string.closeMessageStreamDestoyed);
        closeMessageDeclined=getString(R.string.closeMessageDeclined);

        //Initialize call notification
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (!StringUtils.isEmpty(OpenTokConfig.otherUserPhoto)) {
            Glide.with(this).load(OpenTokConfig.otherUserPhoto).into(imgProfile);
        }

        // The seek bar is bound to the voice-call stream, so its range is 0 to that stream's
        // maximum volume.
        initSeekBar(seekSpeaker, AudioManager.STREAM_VOICE_CALL);

        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 20, 0);

        // Infinite rotation for the connecting spinner; it is detached once the call is running.
        rotate = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation_infinity);
        imgLoading.setAnimation(rotate);

        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavorite();
            }
        });
        // Profile data arrives asynchronously and replaces the placeholder photo and the labels.
        getOtherUserInfo();
        Toast.makeText(getApplicationContext(), getString(R.string.voice_headset_warning), Toast.LENGTH_LONG).show();
        // Any ringtone is stopped before the waiting tone starts; startPing and closeCall stop it
        // again later.
        RingToneManager.getInstance().closeRingtone();
        RingToneManager.getInstance().playCallWaiting(this);
        // Runs last: with permission it connects the session now, otherwise after the user grants
        // it.
        requestPermissions();
    }


    /**
     * Every progress change, including programmatic ones from the toggle or volume keys, sets the
     * stream volume. Before a subscriber exists the listener returns after that, so the toggle and
     * the saved position are not touched; afterwards a progress of 0 also stops receiving the
     * remote audio.
     */
    private void initSeekBar(SeekBar seekBar, final int streamType) {
        seekBar.setMax(audioManager.getStreamMaxVolume(streamType));
        seekBar.setProgress(audioManager.getStreamVolume(streamType));

        //Seekbar Controller
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                audioManager.setStreamVolume(streamType, progress, 0);

                if (mSubscriber==null){
                    return;
                }

                // setChecked re-enters the toggle listener only when the state changes; the value
                // it then sets equals the current progress, so the listeners do not loop.
                lastSeekPosition=progress;

                if (lastSeekPosition==0){
                    btnSoundToggle.setChecked(false);
                    mSubscriber.setSubscribeToAudio(false);
                }else{
                    btnSoundToggle.setChecked(true);
                    mSubscriber.setSubscribeToAudio(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Buttons are matched by identity. Exit asks for confirmation first: a caller with no
     * subscriber yet reports callerCancelled (nobody answered), and every other case reports
     * callClosed.
     */
    @Override
    public void onClick(View view) {
        if (view==btnSendGift){
            giftSliderManager.show(OpenTokConfig.otherUserId);
        }else if (view==btnChangeMicrophone){
            changeStateMicrophone();
        }
        else if (view==btnExit){
            NDialog.show(getString(R.string.Closing), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
                @Override
                public void Invoke() {
                    if (OpenTokConfig.whoCall ==OpenTokConfig.WhoCall.me){
                        if (mSubscriber==null)
                            closeCall(AppParameters.CallActionTypes.callerCancelled);
                        else
                            closeCall(AppParameters.CallActionTypes.callClosed);
                    }else{
                        closeCall(AppParameters.CallActionTypes.callClosed);
                    }
                }
            });
        }
    }
    /**
     * Flips whether local audio is published and swaps the icon to match; the catch also covers a
     * tap before onConnected has created mPublisher.
     */
    private void changeStateMicrophone() {
        try{
            if (mPublisher.getPublishAudio()) {
                mPublisher.setPublishAudio(false);
                btnChangeMicrophone.setImageResource(R.mipmap.ic_call_mic_close);
            } else {
                mPublisher.setPublishAudio(true);
                btnChangeMicrophone.setImageResource(R.mipmap.ic_call_mic_open);
            }
        }catch (Exception e){AppUtil.printError(e);}
    }



    /**
     * Requests the other user's data by id and caches the whole response in NUserData. All fields
     * are read before any view changes, so one missing key throws and leaves every label
     * unchanged. The location row shows only when the value is non-empty and not the text "null".
     */
    private void getOtherUserInfo() {
        Map<String, String> data = new HashMap<>();
        data.put("id", OpenTokConfig.otherUserId);
        UserProcess.getUserInfoById(data, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject response) {
                NUserData.getInstance().loadUserInfo(response);
                try{
                    JSONObject userInfo=response.getJSONObject("userInfo");
                    String otherUserName = userInfo.getString("user_name");
                    String otherLlocation = userInfo.getString("location");
                    String age = userInfo.getString("age");
                    // The favorite state comes from is_friend: only "1" counts as a favorite.
                    otherIsFavorite = userInfo.getString("is_friend").equals("1");
                    String profilePhoto=userInfo.getString("photo");

                    if (!StringUtils.isEmpty(otherLlocation) && !otherLlocation.equals("null")) {
                        layoutLocation.setVisibility(View.VISIBLE);
                    }
                    txtName.setText(otherUserName);
                    txtAge.setText(age);
                    txtLocation.setText(otherLlocation);

                    btnFavorite.setImageResource(otherIsFavorite ? R.mipmap.ic_favorite_full : R.mipmap.ic_favorite);
                    Glide.with(NVoiceCallActivity.this).load(profilePhoto).into(imgProfile);

                }catch (Exception e){AppUtil.printError(e);}
            }
        });
    }
    // Set Favorite call
    private void setFavorite() {
        Map<String, String> param = new HashMap<>();
        param.put("id", OpenTokConfig.otherUserId);

        if (otherIsFavorite) {
            UserProcess.removeFavorite(param, null);
            otherIsFavorite = false;
        } else {
            UserProcess.addFavorite(param, null);
            otherIsFavorite = true;
        }
        btnFavorite.setImageResource(otherIsFavorite ? R.mipmap.ic_favorite_full : R.mipmap.ic_favorite);
    }

    /**
     * Polls the server with "waiting", sending the next request from each "waiting" reply, so only
     * one request is in flight at a time. The loop ends on subscription, close, "declined" or a
     * missing status; any other status stops it without action.
     */
    private void startWaiting() {
        // Checked before each request, so a subscription or close between replies ends the loop.
        if (isSubscriber || isClosed) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("call_key", OpenTokConfig.CALL_KEY);
        param.put("action", AppParameters.CallActionTypes.waiting.toString());
        CallProcess.updateCall(param, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject response) {
                try{
                    logCallStatus(response,"waiting");
                    JSONObject callInfo=response.getJSONObject("callInfo");

                    // A reply without a status is treated the same as a lost stream and ends the
                    // call.
                    if (!callInfo.has("call_status")){
                        System.out.println("CALL_STATUS_LOG (waiting) = there isnt call_status");
                        closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);

                        return;
                    }

                    String callStatus=callInfo.getString("call_status");

                    if (callStatus.equals("waiting")){
                        // Re-checked because the reply can arrive after the call was closed
                        // elsewhere.
                        if (!isClosed)
                            startWaiting();
                        else
                            closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                    }else if (callStatus.equals("declined")){
                        closeCall(AppParameters.CallActionTypes.callClosed, closeMessageDeclined);
                    }
                }catch (JSONException e){AppUtil.printError(e);}
            }
        });
    }

    /**
     * Keep-alive loop used once the call is running: each "running" reply sends the next ping. A
     * missing status, or "stopped", closes the call with the same role rules as the exit button.
     */
    private void startPing() {
        if (isClosed) return;
        RingToneManager.getInstance().closeRingtone();
        Map<String, String> param = new HashMap<>();
        param.put("call_key", OpenTokConfig.CALL_KEY);
        param.put("action", AppParameters.CallActionTypes.ping.toString());
        CallProcess.updateCall(param, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject response) {
                // Replies that arrive after closing are dropped, so they cannot restart the loop
                // or close the call again.
                if (isClosed) return;

                try{
                    logCallStatus(response,"ping");
                    JSONObject callInfo=response.getJSONObject("callInfo");

                    if (!callInfo.has("call_status")){
                        System.out.println("CALL_STATUS_LOG (ping) = there isnt call_status");
                        closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                        return;
                    }
                    String callStatus = callInfo.getString("call_status");

                    // The limit is refreshed on every reply, so the server can extend or shorten a
                    // running call.
                    if(callInfo.has("max_time")) {
                        maxtTime = callInfo.getInt("max_time");
                    }

                    // Set after max_time has been read in the same reply, so the countdown never
                    // starts against a limit of 0.
                    if (!isBeginCountDown)
                        isBeginCountDown=true;

                    if (callStatus.equals("running")) {
                        startPing();
                    } else if (callStatus.equals("stopped")) {
                        if (OpenTokConfig.whoCall ==OpenTokConfig.WhoCall.me) {
                            if (mSubscriber==null)
                                closeCall(AppParameters.CallActionTypes.callerCancelled);
                            else
                                closeCall(AppParameters.CallActionTypes.callClosed);
                        }else{
                            closeCall(AppParameters.CallActionTypes.callClosed);
                        }
                    }
                }catch (JSONException e){AppUtil.printError(e);}
            }
        });
    }

    /**
     * Caller-side countdown. The handler runs the first tick at once and then every 1000 ms until
     * isClosed. Example: maxtTime 125 and curTime 5 give 120000 ms, shown as "00:02:00". When
     * curTime reaches maxtTime the call closes with maxTimeout.
     */
    private void startTimerToCountDownForPublisher(){
        final android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isBeginCountDown)
                {
                    long millis = (maxtTime- curTime) * 1000;
                    // Clamped so that a limit lowered below the elapsed time shows 00:00:00
                    // instead of a negative value.
                    if (millis<0){
                        millis=0;
                    }
                    final String time= getString(R.string.txt_time_remaining)+"  "+String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(millis),
                            TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))

                    );
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtTimer.setText(time);
                            txtTimer.setVisibility(View.VISIBLE);
                        }
                    });

                    curTime++;
                    // closeCall sets isClosed, so the check below stops rescheduling after this
                    // tick.
                    if (curTime>=maxtTime){
                        closeCall(AppParameters.CallActionTypes.maxTimeout, closeMessageMaxTimeOut);
                    }
                }
                if (!isClosed)
                    handler.postDelayed(this, 1000);

            }
        }, 0);
    }
    /**
     * Callee-side count-up using the same tick scheme, with no limit. Example: curTime 3725 gives
     * 3725000 ms, which is 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s, shown as "01:02:05".
     */
    private void startTimeCounterForScriber(){
        final android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isBeginCountDown)
                {
                    long millis = curTime* 1000;
                    final String time= String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(millis),
                            TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
                    );
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtTimer.setText(time);
                            txtTimer.setVisibility(View.VISIBLE);
                        }
                    });

                    curTime++;
                }
                if (!isClosed)
                    handler.postDelayed(this, 1000);
            }
        }, 0);
    }

    /**
     * Connect deadline shown as remaining seconds modulo 60, for example maxtConnectTime 10 and
     * curConnectTime 3 give 7000 ms, shown as "07". Ticks run for counts 0 through
     * maxtConnectTime; when the count passes the limit, a caller closes with noReply and a callee
     * just finishes without notifying the server. A subscription stops it silently.
     */
    private void startConnectingToCountDown(){
        final android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isSubscriber) return;
                long millis = (maxtConnectTime- curConnectTime) * 1000;
                final String time=  String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtConnectingCountDown.setText(time);
                    }
                });

                curConnectTime++;
                if (curConnectTime<=maxtConnectTime){
                    handler.postDelayed(this, 1000);
                }else{
                    if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me){
                        closeCall(AppParameters.CallActionTypes.noReply, closeMessageNoReply);
                    }else{
                        finish();
                    }
                }
            }
        }, 0);
    }
    /**
     * An empty message means closeCall finishes immediately without a dialog.
     */
    private void closeCall(final AppParameters.CallActionTypes callActionTypes) {
        closeCall(callActionTypes,"");
    }
    /**
     * Sends the closing action without waiting for the reply and stops the ringtone. With a
     * message, the activity finishes only after OK is pressed, and maxTimeout also opens the
     * purchase screen. If NMainActivity.instance is null, NSplashActivity is started after finish
     * so the app still shows a screen.
     */
    private void closeCall(final AppParameters.CallActionTypes callActionTypes, String message) {

        if (isClosed) return;
        // Set before anything else so re-entrant calls from onStop, stream callbacks, timers or
        // poll replies return at once.
        isClosed = true;

        System.out.println("CALL_STATUS_LOG (closeCall) = "+callActionTypes.toString());

        Map<String, String> params = new HashMap<>();
        params.put("call_key", OpenTokConfig.CALL_KEY);
        params.put("action", callActionTypes.toString());

        CallProcess.updateCall(params, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject data) {

            }
        });
        RingToneManager.getInstance().closeRingtone();

        if (!StringUtils.isEmpty(message)){
            NDialog.show(message, NDialog.DialogTypeMultiOptions.OK, new CallBack() {
                @Override
                public void Invoke() {

                    if (callActionTypes == AppParameters.CallActionTypes.maxTimeout){
                        instance.startActivity(NPurchaseActivity.class);
                    }

                    finish();
                    if (NMainActivity.instance==null){
                        startActivity(NSplashActivity.class);
                    }
                }
            });
        }else{
            finish();
            if (NMainActivity.instance==null){
                startActivity(NSplashActivity.class);
            }
        }
    }

    /**
     * Throws JSONException when callInfo is missing, so the caller's catch skips all status
     * handling for that reply.
     */
    private void logCallStatus(JSONObject response,String act) throws JSONException {
        JSONObject callInfo=response.getJSONObject("callInfo");
        System.out.println("CALL_STATUS_LOG ("+act+") : "+callInfo);
    }

    // EasyPermissions handling methods ----------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions turns the raw result into the granted or denied callbacks below and into
        // the annotated method for RC_VIDEO_APP_PERM.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only logs; connecting happens when requestPermissions runs again through its annotation.
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Handle permission denials: if a permission is permanently denied (user checked "Never ask again"
        // when denying) open the settings app so that the user can modify their settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setRequestCode(RC_SETTINGS_SCREEN_PERM)
                    .build()
                    .show();
        }
    }

    // Methods/Listeners for the OpenTok call --------------------------------

    @AfterPermissionGranted(RC_VIDEO_APP_PERM)
    private void requestPermissions() {
        // Both permissions must be held before the session is created with OpenTokConfig's session
        // id and connected with its token; connect results come back through the SessionListener
        // methods.
        String[] perms = {Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Initialize and connect to a session
            mSession = new Session(this, "OPENTOK_API_KEY", OpenTokConfig.SESSION_ID);
            mSession.setSessionListener(this);
            mSession.connect(OpenTokConfig.TOKEN);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_video_app),
                    RC_VIDEO_APP_PERM, perms);
        }
    }

    /**
     * Session listener methods
     */
    // Called when this client successfully connects to the session
    @Override
    public void onConnected(Session session) {
        // The null check keeps a repeated connect from publishing a second time. Only the caller
        // sees the countdown panel. The waiting poll and the connect countdown then run side by
        // side until a subscription or close.
        Log.i(TAG, "Connected to the session.");
        if (mPublisher == null) {
            mPublisher = new Publisher(this, "publisher");
            mPublisher.setPublisherListener(this);
            mSession.publish(mPublisher);
            btnChangeMicrophone.setEnabled(true);
        }
        if (OpenTokConfig.whoCall ==OpenTokConfig.WhoCall.me){
            mLayoutCountDown.setVisibility(View.VISIBLE);
        }else{
            mLayoutCountDown.setVisibility(View.GONE);
        }
        startWaiting();
        startConnectingToCountDown();
    }

    // Called when the connection to the session is disconnected
    @Override
    public void onDisconnected(Session session) {
        Log.d(TAG, "onDisconnected: disconnected from session " + session.getSessionId());
        // Nulling the session makes the lifecycle methods below skip their session calls.
        mSession = null;
    }

    // Called when the session encounters an error
    @Override
    public void onError(Session session, OpentokError opentokError) {
        // Any session error ends the call as a lost stream.
        closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
    }

    // Called when a new stream is received in a session
    @Override
    public void onStreamReceived(Session session, Stream stream) {
        // Only the first stream gets a subscriber; later streams are ignored while mSubscriber is
        // set.
        Log.d(TAG, "onStreamReceived: New stream " + stream.getStreamId() + " in session " + session.getSessionId());
        if (OpenTokConfig.SUBSCRIBE_TO_SELF) {
            mStreams.add(stream);
            if (mSubscriber == null) {
                subscribeToStream(stream);
            }
        } else if (mSubscriber == null) {
            subscribeToStream(stream);
        }
    }

    // Called when one or more streams are dropped
    @Override
    public void onStreamDropped(Session session, Stream stream) {
        // Only the loss of the subscribed stream ends the call. The caller reports callClosed and
        // the callee reports callerCancelled, both with the lost-stream message.
        if (mSubscriber != null && mSubscriber.getStream().equals(stream)) {
            mSubscriber.destroy();
            mSubscriber = null;

            if (OpenTokConfig.whoCall ==OpenTokConfig.WhoCall.me){
                closeCall(AppParameters.CallActionTypes.callClosed, closeMessageStreamDestoyed);
            }else{
                closeCall(AppParameters.CallActionTypes.callerCancelled, closeMessageStreamDestoyed);
            }

        }
    }


    /**
     * Publisher listener methods
     */
    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamCreated: Own stream " + stream.getStreamId() + " created");

        // With SUBSCRIBE_TO_SELF the local stream can become the subscribed one when no other
        // subscriber exists.
        if (OpenTokConfig.SUBSCRIBE_TO_SELF) {
            mStreams.add(stream);
            if (mSubscriber == null) {
                subscribeToStream(stream);
            }
        }

    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamDestroyed: Own stream " + stream.getStreamId() + " destroyed");
        // Losing the local stream ends the call as a lost stream.
        closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.d(TAG, "onError: Error (" + opentokError.getMessage() + ") in publisher");
        closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
    }


    /**
     * Creates and attaches the subscriber. With audio on it marks isSubscriber and reports
     * "subscribed"; a "running" reply starts pinging, starts the timer for the role (countdown for
     * the caller, count-up for the callee, none for any other role), shows the attention text for
     * 5 s and hides the connecting UI. Other statuses are only logged.
     */
    private void subscribeToStream(Stream stream) {
        mSubscriber = new Subscriber(this, stream);
        mSubscriber.setVideoListener(this);
        mSession.subscribe(mSubscriber);

        // The seek bar listener can turn audio off only after mSubscriber exists, so this check
        // reads the subscriber's current setting.
        if (mSubscriber.getSubscribeToAudio()){

            isSubscriber=true;
            Map<String, String> param = new HashMap<>();
            param.put("call_key", OpenTokConfig.CALL_KEY);
            param.put("action", AppParameters.CallActionTypes.subscribed.toString());

            CallProcess.updateCall(param, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject response) {
                    try{
                        logCallStatus(response,"subscribed");

                        JSONObject callInfo=response.getJSONObject("callInfo");
                        String callStatus= callInfo.getString("call_status");

                        System.out.println("CALL_STATUS_LOG (subscribed response) : "+callStatus);

                        if (callStatus.equals("running")){
                            startPing();
                            if (OpenTokConfig.whoCall ==OpenTokConfig.WhoCall.me)
                                startTimerToCountDownForPublisher();
                            else if (OpenTokConfig.whoCall ==OpenTokConfig.WhoCall.other)
                                startTimeCounterForScriber();

                            txtAttentionMessage.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtAttentionMessage.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }, 5000);
                            mlayoutConnecting.setVisibility(View.GONE);
                            // Removing the animation stops the spinner's rotation.
                            imgLoading.setAnimation(null);
                        }else System.out.println("CALL_STATUS_LOG (belirsiz2) = "+callStatus);

                    }catch (JSONException e){AppUtil.printError(e);}
                }
            });
        }
    }

    /*            volume keys drive the speaker seekbar             */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys move the seek bar by one step, and SeekBar keeps progress within 0..max. The
        // seek bar listener then sets the voice-call volume, and the system shows that stream's
        // volume panel. Returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            int pos = seekSpeaker.getProgress();
            seekSpeaker.setProgress(pos + 1);
            lastSeekPosition=seekSpeaker.getProgress();

            // The seek bar listener updates the toggle only once a subscriber exists, so the key
            // handling sets it here as well, which also covers key presses during connecting.
            btnSoundToggle.setChecked(true);
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            int pos = seekSpeaker.getProgress();
            seekSpeaker.setProgress(pos - 1);
            lastSeekPosition=seekSpeaker.getProgress();
            if (lastSeekPosition==0){
                btnSoundToggle.setChecked(false);
            }else{
                btnSoundToggle.setChecked(true);
            }

            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {

    }
    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {

    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {

    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {

    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {

    }

    /**
     * Back closes the gift slider if it is open; otherwise it behaves like the exit button and
     * asks for confirmation.
     */
    @Override
    public void onBackPressed() {
        if (giftSliderManager!=null && GiftSliderManager.isOpen){
            giftSliderManager.hide();
        }
        else{
            btnExit.performClick();
        }
    }


    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
    }

    /**
     * Undoes onPause: unbinds the notification service, resumes the session and removes the
     * ongoing call notification.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        if (mSession != null) {
            mSession.onResume();
        }
        mNotificationManager.cancel(ClearNotificationService.NOTIFICATION_ID); // Close Call Notification.
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            if (mSession != null) {
                mSession.onPause();
            }
        }catch (Exception e){AppUtil.printError(e);}


        //Initialize call notification
        mNotifyBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getTitle())
                .setContentText("Çalıyor...").setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true);

        Intent notificationIntent = new Intent(this, NVoiceCallActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mNotifyBuilder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0));

        if(mConnection == null) {
            mConnection = new android.content.ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ((ClearNotificationService.ClearBinder) service).service
                            .startService(new Intent(NVoiceCallActivity.this, ClearNotificationService.class));

                    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(ClearNotificationService.NOTIFICATION_ID, mNotifyBuilder.build());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing the connection makes the next onPause create a new one.
                    mConnection = null;
                }
            };
        }

        if(!mIsBound) {
            bindService(
                            new Intent(this, ClearNotificationService.class),
                            mConnection,
                            Context.BIND_AUTO_CREATE
                    );

            // Marks the binding so onResume, onStop and onDestroy unbind at most once.
            mIsBound = true;
            startService(new Intent(this, ClearNotificationService.class));
        }
    }


    /**
     * Stopping the activity ends the call with the same role rules as the exit button; because
     * closeCall is idempotent, this does nothing extra after an earlier close. The notification is
     * cancelled and the session disconnected only when the activity is finishing.
     */
    @Override
    protected void onStop() {

        RingToneManager.getInstance().closeRingtone();
        if (OpenTokConfig.whoCall ==OpenTokConfig.WhoCall.me){
            if (mSubscriber==null)
                closeCall(AppParameters.CallActionTypes.callerCancelled);
            else
                closeCall(AppParameters.CallActionTypes.callClosed);
        }else{
            closeCall(AppParameters.CallActionTypes.callClosed);
        }
        // Resets the shared role so later screens do not see this call's caller or callee state.
        OpenTokConfig.whoCall=OpenTokConfig.WhoCall.none;


        if(mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        if (isFinishing()) {
            mNotificationManager.cancel(ClearNotificationService.NOTIFICATION_ID);
            if (mSession != null)
                mSession.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mWakeLock.release();
        RingToneManager.getInstance().closeRingtone();
        mNotificationManager.cancel(ClearNotificationService.NOTIFICATION_ID); // Close Call Notification.

        if(mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        super.onDestroy();

        if (mSession != null) {
            mSession.disconnect();
        }
    }


}
