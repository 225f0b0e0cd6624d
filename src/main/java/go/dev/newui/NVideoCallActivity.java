/*
 * Runs one side of a two-person video call. Once camera and audio permissions are held, it
 * connects an OpenTok session, publishes the local camera, subscribes to the first remote stream
 * and keeps a server call record in step through CallProcess.updateCall. Server polling runs as
 * two self-repeating loops, each response sending the next request: startWaiting runs until a
 * stream is subscribed, then startPing runs and also carries the chat text shown in the message
 * list. One-second Handler loops drive a connecting countdown plus either a remaining-time
 * countdown for the caller or an elapsed-time clock for the callee. Ending paths reach closeCall
 * either directly or through onStop, and the isClosed flag lets only the first close reach the
 * server.
 */
package go.dev.newui;

import android.Manifest;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordetra.cheeky.R;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.squareup.picasso.Picasso;

import go.dev.newui.adapters.NVideoMessageListAdapter;
import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.NMessage;
import go.dev.newui.objects.GiftSliderManager;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.RingToneManager;
import go.dev.newui.permissions.AfterPermissionGranted;
import go.dev.newui.permissions.AppSettingsDialog;
import go.dev.newui.permissions.EasyPermissions;
import go.dev.newui.services.CallProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MyPreference;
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
 * The activity is its own listener for session, publisher, subscriber-video, permission and click
 * events, so every callback shares the fields below. No OpenTok listener is attached until
 * requestPermissions builds the session.
 */
public class NVideoCallActivity extends BaseActivity
        implements EasyPermissions.PermissionCallbacks,
        Session.SessionListener,
        PublisherKit.PublisherListener,
        SubscriberKit.VideoListener,
        View.OnClickListener  {

    private static final String TAG = "NVideoCallActivity";
    /**
     * Four-character marker that brackets a gift id inside received chat text. parseGiftMessage
     * skips it with a fixed offset of 4, so a marker of another length needs that offset changed
     * too.
     */
    private static final String REPLACE = "|~`§";

    /**
     * Holds the text taken by sendButtonClick for sendMessage, which puts it in the request and
     * then clears it.
     */
    private String lastMessage;
    private List<NMessage> messageList;
    private NVideoMessageListAdapter mMessageListAdapter;
    /**
     * Id of the newest chat text received. It is sent as lid with every ping and sent message,
     * starts at "0", and is replaced by the lid of each ping response that carries chat.
     */
    private String lastMessageId;

    /**
     * True while the video containers are shown. btnShowMessage flips it, and touches and list
     * taps toggle the message list only while it is true.
     */
    private boolean isMessageScreen;
    private GiftSliderManager giftSliderManager;
    /**
     * Cleared by sendButtonClick and set again by sendMessage before its request goes out.
     */
    boolean isSendLastMessage;
    /**
     * Set once subscribeToStream has a subscriber receiving video. It ends the waiting poll and
     * the connecting countdown, and it lets swapCamera cycle the camera.
     */
    private boolean isSubscriber;
    /**
     * Set by the first closeCall. Later closeCall calls return at once, and the polls, timers and
     * send path check it to stop.
     */
    private boolean isClosed;
    /**
     * Set by the first ping response that has call_status. The duration timers keep rescheduling
     * but count nothing until then.
     */
    private boolean isBeginCountDown;
    /**
     * Seconds counted by whichever duration timer runs: elapsed time for the callee, time used
     * toward maxtTime for the caller.
     */
    private int curTime;
    /**
     * Call limit in seconds, copied from max_time in each ping response that has it.
     */
    private int maxtTime;
    /**
     * Connecting countdown position and limit; maxtConnectTime is fixed in onCreate from the
     * caller or callee role.
     */
    private int curConnectTime;
    private int maxtConnectTime;
    /**
     * Whether the message list is currently open; openMessageList and closeMessageList keep it in
     * step with the list's visibility.
     */
    private boolean isShowMessage;
    private Animation rotate;
    private String closeMessageMaxTimeOut;
    private String closeMessageStreamDestoyed;
    private String closeMessageNoReply;
    private String closeMessageDeclined;

    private final static int RC_SETTINGS_SCREEN_PERM = 123;
    private final static int RC_VIDEO_APP_PERM = 124;


    private LinearLayout layoutCountDown;
    private LinearLayout mlayoutConnecting;
    private LinearLayout mLayoutTouchable;

    /**
     * Publisher view visibility saved when the gift slider opens, so the slider's close callback
     * can put it back.
     */
    private int lastPublisherViewVisibility;
    private TextView txtAttentionMessage;

    private RelativeLayout mPublisherViewContainer;
    private LinearLayout mSubscriberViewContainer;
    private LinearLayout mLayoutMessageArea;
    private TextView txtTimer;
    private TextView txtUserName;
    private ImageView imgLoading;
    private ImageView imgUser;
    private EditText mEditMessage;
    private TextView txtPleaseWait;
    private TextView txtConnectingCountDown;
    private Session mSession;
    private Publisher mPublisher;
    private Subscriber mSubscriber;
    private ListView mListViewMessage;

    private ImageView btnSwapCamera;
    private ImageButton btnSendGift;
    private ImageView btnShowMessage;
    private ImageView btnTurnMessageScreen;
    private ImageView btnChangeMicrophone;
    private ImageView btnCloseCamera;
    private ImageView btnExit;
    private Toolbar toolbar;


    /**
     * Partial wake lock taken in onCreate and released in onDestroy; it keeps the CPU running for
     * the whole life of the activity.
     */
    protected PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nvideo_call);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // keep screen on
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // init wake lock
        final PowerManager pm = (PowerManager) this.getSystemService(this.POWER_SERVICE);
        // A partial wake lock keeps the CPU running even if the screen turns off. The
        // keep-screen-on flag above covers the display.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        mWakeLock.acquire();

        // show over the lock screen and turn the screen on
        Window window = getWindow();
        // These flags let an incoming call show over the lock screen and wake the display.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The slider's close callback restores the visibility saved by the gift button. The null
        // check covers the time before onConnected builds the publisher and after
        // disconnectSession clears it.
        giftSliderManager = new GiftSliderManager(findViewById(R.id.root),()->{
            if(mPublisher != null){
                mPublisher
                        .getView()
                        .setVisibility(lastPublisherViewVisibility);
            }
        });

        // initialize view objects from your layout
        mPublisherViewContainer = findViewById(R.id.publisherview);
        mSubscriberViewContainer = findViewById(R.id.subscriberview);
        layoutCountDown = findViewById(R.id.layoutCountDown);
        layoutCountDown.setVisibility(View.GONE);
        mlayoutConnecting = findViewById(R.id.layoutConnecting);
        mLayoutTouchable = findViewById(R.id.layoutTouchable);
        mLayoutMessageArea = findViewById(R.id.layoutMessageArea);
        mLayoutMessageArea.setVisibility(View.GONE);
        txtAttentionMessage = findViewById(R.id.txtAttentionMessage);
        txtAttentionMessage.setVisibility(View.GONE);
        txtPleaseWait = findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setVisibility(View.GONE);
        txtConnectingCountDown = findViewById(R.id.txtConnectingCountDown);
        mListViewMessage = findViewById(R.id.listViewMessage);
        mListViewMessage.setVisibility(View.GONE);
        mEditMessage = findViewById(R.id.editMessage);
        txtTimer = findViewById(R.id.txtTimer);
        txtTimer.setVisibility(View.GONE);
        txtUserName = findViewById(R.id.txtUserName);

        btnSwapCamera = findViewById(R.id.btnSwapCamera);
        btnSwapCamera.setOnClickListener(this);

        btnSendGift = findViewById(R.id.btnSendGift);
        btnSendGift.setOnClickListener(this);

        btnShowMessage = findViewById(R.id.btnShowMessage);
        btnShowMessage.setOnClickListener(this);

        btnTurnMessageScreen = findViewById(R.id.btnTurnMessageScreen);
        btnTurnMessageScreen.setOnClickListener(this);

        btnChangeMicrophone = findViewById(R.id.btnChangeMicrophone);
        btnChangeMicrophone.setOnClickListener(this);
        // Disabled until onConnected creates mPublisher, which the microphone and camera toggles
        // both use.
        btnChangeMicrophone.setEnabled(false);

        btnCloseCamera = findViewById(R.id.btnCloseCamera);
        btnCloseCamera.setOnClickListener(this);
        btnCloseCamera.setEnabled(false);

        btnExit = findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);


        imgUser = findViewById(R.id.imgUser);

        // Fresh call state. The video screen starts shown with the message list open, and nothing
        // is subscribed or closed yet.
        isSendLastMessage = true;
        isSubscriber = false;
        isClosed = false;
        isBeginCountDown = false;
        isShowMessage = true;
        isMessageScreen = true;
        curTime = 0;
        maxtTime = 0;

        // Whoever placed the call waits up to 60 seconds for the other side; a callee waits 10.
        // The role is read once, here.
        maxtConnectTime = OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me ? 60:10;
        curConnectTime = 0;

        // "0" is the lid sent before any chat has been received.
        lastMessageId = "0";
        lastMessage = "";
        messageList = new ArrayList<>();

        // Close messages are looked up once here and passed to closeCall, which shows a non-empty
        // one in a dialog before finishing.
        closeMessageNoReply = getString(R.string.closeMessageNoReply);
        closeMessageMaxTimeOut = getString(R.string.closeMessageMaxTimeOut);
        closeMessageStreamDestoyed = getString(R.string.closeMessageStreamDestoyed);
        closeMessageDeclined = getString(R.string.closeMessageDeclined);

        // The adapter is backed by messageList itself, so each add below is followed only by
        // notifyDataSetChanged.
        mMessageListAdapter =
                new NVideoMessageListAdapter(NVideoCallActivity.this, R.layout.row_video_message, messageList);
        mListViewMessage.setAdapter(mMessageListAdapter);

        rotate = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation_infinity);
        imgLoading = findViewById(R.id.imgLoading);
        imgLoading.setAnimation(rotate);

        txtUserName.setText(OpenTokConfig.otherUsername);

        // The photo loads only when a URL is present; otherwise imgUser keeps its layout image.
        if(StringUtils.isNotEmpty(OpenTokConfig.otherUserPhoto)){
            Picasso.get()
                    .load(OpenTokConfig.otherUserPhoto)
                    .into(imgUser);
        }

        /* add event listeners */
        giftSliderManager.addOnSendGiftCallback(gift->{
            // A sent gift is added to the local list only, as the user's own line with the gift's
            // text and id. type is false here, as for every locally written message, and true for
            // received ones.
            NMessage nMessage = new NMessage();
            nMessage.userName = getString(R.string.video_message_me);
            nMessage.content = "(" + gift.toString() + ") " + getString(R.string.video_send_gift_message);
            nMessage.type = false;
            nMessage.isGift = true;
            nMessage.giftId = gift.id;
            messageList.add(nMessage);
            mMessageListAdapter.notifyDataSetChanged();
            openMessageList();
        });

        /* toggle the message list when the layout is touched */
        mLayoutTouchable.setOnTouchListener((view, event)->{
            // Only ACTION_DOWN toggles the list, so one touch flips it once. Returning true
            // consumes all events so the rest of the gesture does not reach the views below.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if (isMessageScreen) {
                    if (isShowMessage) {
                        closeMessageList();
                    } else {
                        openMessageList();
                    }
                }
            }
            return true;
        });

        // Tapping a list row toggles the list the same way as touching the background, again only
        // while the videos are shown.
        mListViewMessage.setOnItemClickListener((adapterView, view, i, l) -> {
            if(isMessageScreen) {
                if (isShowMessage) {
                    closeMessageList();
                } else {
                    openMessageList();
                }
            }
        });

        // Any earlier ringtone is stopped before the waiting tone starts. startPing stops the tone
        // once the call is running.
        RingToneManager.getInstance().closeRingtone();
        RingToneManager.getInstance().playCallWaiting(this);

        // permissions
        requestPermissions();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view identity. Every button in onCreate routes here.
        if(view == btnSwapCamera){
            swapCamera();
        }else if(view == btnCloseCamera){
            onOffCamera();
        }else if(view == btnShowMessage){
            // mPublisher is null before onConnected and after disconnectSession; the catch logs
            // the resulting exception and the screen stays as it was.
            try {
                if (isMessageScreen) {
                    // Switches to the message screen: both videos are hidden and the list is
                    // opened. The else branch shows the videos again and closes the list.
                    mPublisherViewContainer.setVisibility(View.GONE);
                    mPublisher.getView().setVisibility(View.GONE);
                    mSubscriberViewContainer.setVisibility(View.GONE);
                    isMessageScreen = false;
                    openMessageList();
                } else {
                    mPublisherViewContainer.setVisibility(View.VISIBLE);
                    mPublisher.getView().setVisibility(View.VISIBLE);
                    mSubscriberViewContainer.setVisibility(View.VISIBLE);
                    isMessageScreen = true;
                    closeMessageList();
                }
            }catch (Exception ex){
                AppUtil.printError(ex);
            }
        }else if(view == btnChangeMicrophone){
            changeStateMicrophone();
        }else if(view == btnSendGift){
            // collapse keyboard
            AppUtil.collapseKeyboard(mEditMessage);

            // The visibility is saved so the slider's close callback restores it, since the
            // publisher view is hidden while gifts are shown. There is no publisher before
            // onConnected or after disconnectSession.
            if(mPublisher != null){
                lastPublisherViewVisibility = mPublisher
                                .getView()
                                .getVisibility();

                mPublisher
                        .getView()
                        .setVisibility(View.GONE);
            }

            // show gifts
            giftSliderManager.show(OpenTokConfig.otherUserId);
        }else if(view == btnExit){
            // Asks for confirmation first. The close action depends on the role and on whether the
            // other side's stream was ever subscribed.
            NDialog.show(getString(R.string.Closing), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack(){
                @Override
                public void Invoke() {
                    // A caller with no subscriber yet reports callerCancelled. Every other case
                    // reports callClosed. No message is passed, so closeCall shows no dialog.
                    if(OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me){
                        if(mSubscriber == null){
                            closeCall(AppParameters.CallActionTypes.callerCancelled);
                        }else{
                            closeCall(AppParameters.CallActionTypes.callClosed);
                        }
                    }else{
                        closeCall(AppParameters.CallActionTypes.callClosed);
                    }
                }
            });
        }
    }

    /**
     * Toggles whether audio is published, reading the publisher's current state. The icon then
     * shows the new state. A null publisher throws, and the exception is only logged.
     */
    private void changeStateMicrophone(){
        try {
            if(mPublisher.getPublishAudio()){
                mPublisher.setPublishAudio(false);
                btnChangeMicrophone.setImageResource(R.mipmap.ic_call_mic_close);
            }else{
                mPublisher.setPublishAudio(true);
                btnChangeMicrophone.setImageResource(R.mipmap.ic_call_mic_open);
            }
        }catch (Exception ex){
            AppUtil.printError(ex);
        }
    }

    /**
     * Cycles the camera only once a remote stream is subscribed; before that the tap does nothing.
     */
    private void swapCamera(){
        try {
            if(isSubscriber) {
                mPublisher.cycleCamera();
            }
        }catch (Exception ex){
            AppUtil.printError(ex);
        }
    }

    /**
     * Toggles whether video is published, like the microphone toggle. While video is off, the icon
     * becomes ic_call_cam_allow.
     */
    private void onOffCamera(){
        try {
            if(mPublisher.getPublishVideo()){
                mPublisher.setPublishVideo(false);
                btnCloseCamera.setImageResource(R.mipmap.ic_call_cam_allow);
            }else{
                mPublisher.setPublishVideo(true);
                btnCloseCamera.setImageResource(R.mipmap.ic_call_cam_close);
            }
        }catch (Exception ex){
            AppUtil.printError(ex);
        }
    }

    /**
     * Polls the server with the waiting action until the call changes. Each "waiting" response
     * sends the next request, so the loop ends when subscribeToStream sets isSubscriber, when
     * closeCall sets isClosed, or when a status other than waiting comes back.
     */
    private void startWaiting(){

        if(isSubscriber || isClosed){
            return;
        }

        // A raw Map is used for the request parameters, as in the other updateCall requests here.
        Map parameters = new HashMap();
        parameters.put("call_key", OpenTokConfig.CALL_KEY);
        parameters.put("action", AppParameters.CallActionTypes.waiting.toString());

        CallProcess.updateCall(parameters, (response) -> {
            try{

                logCallStatus(response, "waiting");

                JSONObject callInfo = response.getJSONObject("callInfo");

                String message = "";

                if(callInfo.has("message")){
                    message = callInfo.getString("message");
                }

                // A missing call_status ends the call. "declined" ends it with the declined
                // message. Any other status ends the poll without closing.
                if (callInfo.has("call_status")) {
                    String callStatus = callInfo.getString("call_status");

                    // The isClosed check here happens after the response arrives; a close made
                    // while the request was pending stops the loop at this point.
                    if (callStatus.equals("waiting")){
                        /* keep waiting unless the call has been closed */
                        if(!isClosed){
                            startWaiting();
                        }else{
                            closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                        }
                    }else if(callStatus.equals("declined")){
                        closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageDeclined);
                    }
                }else{
                    // Printed to stdout with the same CALL_STATUS_LOG prefix as logCallStatus, so
                    // all status traces can be filtered together.
                    System.out.println("CALL_STATUS_LOG (waiting) = there isnt call_status");

                    closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                }
            }catch (JSONException ex){
                AppUtil.printError(ex);
            }
        });
    }

    /**
     * Polls the running call with the ping action after subscription and stops the ringtone on
     * every call. Each "running" response delivers at most one chat text and then sends the next
     * ping. "stopped" closes the call. Any other status ends the loop without closing.
     */
    private void startPing(){
        if(isClosed){
            return;
        }

        // close ringtone
        RingToneManager.getInstance().closeRingtone();

        Map parameters = new HashMap();
        parameters.put("call_key", OpenTokConfig.CALL_KEY);
        parameters.put("action", AppParameters.CallActionTypes.ping.toString());
        // lid tells the server which chat text was seen last, so each reply can carry the next
        // one.
        parameters.put("lid", lastMessageId);

        CallProcess.updateCall(parameters, (response) -> {

            // A response arriving after closeCall is dropped, so no chat lines or new pings follow
            // a close.
            if(isClosed){
                return;
            }

            try{

                logCallStatus(response, "ping");

                JSONObject callInfo = response.getJSONObject("callInfo");

                if(callInfo.has("call_status")){
                    String callStatus = callInfo.getString("call_status");

                    // set max time
                    if(callInfo.has("max_time")){
                        // maxtTime is refreshed on every response that carries max_time. If it is
                        // still 0 when the caller's countdown ticks, the first counted second
                        // reaches the limit and ends the call.
                        maxtTime = callInfo.getInt("max_time");
                    }

                    // Starting the count here means duration timing begins with the first answered
                    // ping, not with subscription.
                    if (!isBeginCountDown) {
                        isBeginCountDown = true;
                    }

                    String message = "";

                    if(callStatus.equals("running")){

                        if (callInfo.has("chat")) {
                            String messageText = callInfo.getString("chat");

                            // An empty chat string means nothing new, and lastMessageId is left
                            // unchanged.
                            if (messageText.length() > 0) {
                                // Newlines are removed before parsing, so the gift markers and id
                                // are matched on one line of text.
                                messageText = messageText.replace("\n", "");
                                lastMessageId = callInfo.getString("lid");

                                // check message has gift or not
                                boolean isGift = messageText.contains(REPLACE);
                                // Detection uses contains, so a text with a single marker is
                                // flagged as a gift while its id stays "".
                                String[] words = parseGiftMessage(messageText);
                                messageText = words[0];
                                String id = words[1];

                                // Received lines are prefixed with the other user's name. type
                                // true marks them as the other side's.
                                NMessage nMessage = new NMessage();
                                nMessage.userName = OpenTokConfig.otherUsername;
                                nMessage.content = nMessage.userName + ": " + messageText;
                                nMessage.type = true;
                                nMessage.isGift = isGift;
                                nMessage.giftId = id;

                                messageList.add(nMessage);
                                mMessageListAdapter.notifyDataSetChanged();

                                openMessageList();
                            }
                        }

                        // The next ping is sent only after this reply is handled, so requests
                        // never overlap.
                        startPing();
                    }else if(callStatus.equals("stopped")){

                        // The server's message, if any, is shown by closeCall before finishing.
                        if(callInfo.has("message")){
                            message = callInfo.getString("message");
                        }

                        // Same role rule as the exit button. Only a caller who never subscribed
                        // reports callerCancelled, and that case shows no message.
                        if(OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me){
                            if(mSubscriber == null){
                                closeCall(AppParameters.CallActionTypes.callerCancelled);
                            }else{
                                closeCall(AppParameters.CallActionTypes.callClosed, message);
                            }
                        }else{
                            closeCall(AppParameters.CallActionTypes.callClosed, message);
                        }
                    }
                }else{
                    // Without call_status the call is treated as lost and closed with the
                    // stream-destroyed message.
                    System.out.println("CALL_STATUS_LOG (ping) = there isnt call_status");

                    closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                }
            }catch (JSONException ex){
                AppUtil.printError(ex);
            }
        });
    }

    /**
     * Splits received chat into display text and gift id. For "hi|~`§12|~`§", the first marker is
     * at 2, middle becomes "12", id 12 plays the gift animation, and the result is {"hi", "12"}.
     * Text without the marker comes back as {text, ""}.
     */
    private String[] parseGiftMessage(String message){
        // 0 = message, 1 = id
        String[] words = {"",""};
        try {
            // check message has gift or not
            if (message.contains(REPLACE)) {
                // Two distinct markers are needed. The first index is less than the last only when
                // at least two are present.
                if(message.indexOf(REPLACE) < message.lastIndexOf(REPLACE)) {
                    int firstReplaceIndex = message.indexOf(REPLACE);
                    // Skips past the first marker, then cuts at the last marker left in the
                    // remainder. The text between the outermost markers becomes the id.
                    String middle = message.substring(firstReplaceIndex + 4);
                    int lastReplaceIndex = middle.lastIndexOf(REPLACE);
                    middle = middle.substring(0, lastReplaceIndex);

                    // A non-numeric id throws NumberFormatException, and the catch below swaps in
                    // the generic gift text.
                    int id = Integer.parseInt(middle);

                    // show animation
                    giftSliderManager.onlySendGiftAnimation(id);

                    // remove gift part of the message
                    middle = REPLACE + id + REPLACE;
                    // The marker block is rebuilt from the parsed int, and that exact string is
                    // removed from the message.
                    words[0] = message.replace(middle, "");
                    words[1] = String.valueOf(id);
                }else{
                    // A single marker gives the generic gift text with no id.
                    words[0] = getString(R.string.message_get_gift);
                }
            }else{
                words[0] = message;
            }
        }catch (Exception ex) {
            AppUtil.printError(ex);
            // Any parse failure falls back to the generic gift text with an empty id.
            words[0] = getString(R.string.message_get_gift);
        }
        return words;
    }

    /**
     * Sends lastMessage as a sendText action with the current lid, unless the call is closed. The
     * response is only logged.
     */
    private void sendMessage() {

        if (!isClosed) {
            Map<String, String> params = new HashMap();
            params.put("call_key", OpenTokConfig.CALL_KEY);
            params.put("action", AppParameters.CallActionTypes.sendText.toString());
            params.put("lid", lastMessageId);
            params.put("text", lastMessage);

            // The flag is set and the text cleared before the request, so the next send is
            // accepted without waiting for the reply.
            isSendLastMessage = true;
            lastMessage = "";
            CallProcess.updateCall(params, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject response) {
                    if(!isClosed){
                        try {
                            logCallStatus(response, "send_message");
                        } catch (JSONException ex) {
                            AppUtil.printError(ex);
                        }
                    }
                }
            });
        }
    }

    /**
     * Caller's countdown. It ticks every second from the moment it is started and shows time left
     * only once isBeginCountDown is set. When curTime reaches maxtTime it closes with maxTimeout,
     * which sends the user to the purchase screen after the dialog.
     */
    private void startTimerToCountDownForPublisher() {
        System.out.println("TAG = startTimerToCountDownForPublisher");
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isBeginCountDown) {
                    // Remaining seconds times 1000, floored at 0. With maxtTime 125 and curTime 0
                    // this is 125000 ms, shown as 00:02:05.
                    long millis = (maxtTime - curTime) * 1000;
                    if (millis < 0) {
                        millis = 0;
                    }

                    String hms = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(millis),
                            TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

                    String remaining_time_message = getString(R.string.txt_time_remaining) + "  " + hms;

                    runOnUiThread(()->{
                        txtTimer.setText(remaining_time_message);
                        txtTimer.setVisibility(View.VISIBLE);
                        System.out.println("TAG = VISIBLE");
                    });

                    // The limit is checked after the increment. With maxtTime 3, the ticks show 3,
                    // 2 and 1 seconds left, and the third tick closes the call.
                    curTime++;

                    if (curTime >= maxtTime) {
                        closeCall(AppParameters.CallActionTypes.maxTimeout, closeMessageMaxTimeOut);
                    }
                }

                // Rescheduling stops once isClosed is set; the tick that calls closeCall already
                // sees it set.
                if(!isClosed) {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 0);
    }

    /**
     * Callee's elapsed-time clock. It shows curTime and counts up every second once
     * isBeginCountDown is set, with no limit of its own.
     */
    private void startTimeCounterForScriber() {
        System.out.println("TAG = startTimeCounterForScriber");
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isBeginCountDown) {

                    // curTime 3725 gives 3725000 ms, shown as 01:02:05.
                    long millis = curTime * 1000;
                    String hms = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(millis),
                            TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtTimer.setText(hms);
                            txtTimer.setVisibility(View.VISIBLE);
                            System.out.println("TAG = VISIBLE");
                        }
                    });

                    curTime++;
                }

                if(!isClosed) {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 0);
    }

    /**
     * Connecting countdown started from onConnected. Each second it shows the seconds left until
     * it is stopped by isSubscriber or reaches the limit.
     */
    private void startConnectingToCountDown() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Once subscribed, the runnable simply does not repost, so the countdown stops
                // silently.
                if (!isSubscriber) {
                    long millis = (maxtConnectTime - curConnectTime) * 1000;

                    // Only seconds within the minute are shown. With 60 left the display reads 00,
                    // then 59, 58 and so on.
                    String hms = String.format("%02d",
                            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtConnectingCountDown.setText(hms);
                        }
                    });
                    curConnectTime++;

                    // The limit is checked after the increment. With a limit of 10, the display
                    // runs 10 down to 0, and the tick that shows 0 ends the wait.
                    if (curConnectTime <= maxtConnectTime) {
                        handler.postDelayed(this, 1000);
                        return;
                    } else {
                        // A caller closes with noReply and its message. A callee just finishes,
                        // and onStop then reports callClosed.
                        if(OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
                            closeCall(AppParameters.CallActionTypes.noReply, closeMessageNoReply);
                        }else{
                            finish();
                        }
                    }
                }
            }
        }, 0);
    }

    /**
     * Closes with no message, so no dialog is shown before finishing.
     */
    private void closeCall(AppParameters.CallActionTypes action) {
        closeCall(action, "");
    }

    /**
     * Ends the call only once. It reports the action to analytics, tears down the session, marks
     * isClosed, shows the please-wait view, and sends the action to the server. On reply it shows
     * a non-empty message in a dialog and finishes, or finishes at once.
     */
    private void closeCall(AppParameters.CallActionTypes action, String closeMessage) {

        // Every close path goes through here, so only the first action reaches analytics and the
        // server. Later requests such as onStop's are ignored.
        if (isClosed) {
            return;
        }

        AnalyticsController
                .getInstance()
                .sendCallActionToFirebase(action, OpenTokConfig.CALL_KEY);

        // The session is torn down before the server is told, so media stops even if the reply is
        // slow.
        disconnectSession();

        isClosed = true;

        System.out.println("CALL_STATUS_LOG (closeCall) = " + action.toString());

        Map parameters = new HashMap();
        parameters.put("call_key", OpenTokConfig.CALL_KEY);
        parameters.put("action", action.toString());

        // The message area is made visible so the please-wait text placed in it can be seen while
        // the reply is pending.
        mLayoutMessageArea.setVisibility(View.VISIBLE);
        txtPleaseWait.setVisibility(View.VISIBLE);

        CallProcess.updateCall(parameters, (showRatePopup) -> {
            // The reply value is stored in AppControl.showRatePopup only for a max-time close.
            if (action == AppParameters.CallActionTypes.maxTimeout) {
                AppControl.showRatePopup = showRatePopup;
            }

            // close ringtone
            RingToneManager.getInstance().closeRingtone();

            // With a message, finishing waits for the user to press OK. Without one, the activity
            // finishes as soon as the server replies.
            if(!StringUtils.isEmpty(closeMessage)){
                NDialog.show(closeMessage, NDialog.DialogTypeMultiOptions.OK, new CallBack() {
                    @Override
                    public void Invoke() {
                        if (action == AppParameters.CallActionTypes.maxTimeout) {
                            // When time ran out, the purchase screen is opened through the shared
                            // BaseActivity instance before this activity finishes.
                            BaseActivity.instance.startActivity(NPurchaseActivity.class);
                        }

                        NVideoCallActivity.this.finish();

                        // If no main screen exists, the splash screen is opened so the app does
                        // not close when this activity finishes.
                        if (NMainActivity.instance == null) {
                            NVideoCallActivity.this
                                    .startActivity(NSplashActivity.class);
                        }
                    }
                });
            }else{
                NVideoCallActivity.this.finish();

                if (NMainActivity.instance == null) {
                    NVideoCallActivity.this
                            .startActivity(NSplashActivity.class);
                }
            }
        });
    }

    /**
     * Prints the callInfo object of a response. It throws JSONException when callInfo is missing,
     * and each caller catches that, which also skips the rest of that response's handling.
     */
    private void logCallStatus(JSONObject response, String tag) throws JSONException {
        JSONObject callInfo = response.getJSONObject("callInfo");
        System.out.println("CALL_STATUS_LOG ("+tag+") : " + callInfo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are forwarded to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Only a permanent denial shows the settings dialog. After an ordinary denial the session
        // is not built, so the call stays on the connecting screen.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null /* click listener */)
                    .setRequestCode(RC_SETTINGS_SCREEN_PERM)
                    .build()
                    .show();
        }
    }

    /**
     * Connects only when internet, camera and microphone permissions are all held. Otherwise it
     * asks for them under RC_VIDEO_APP_PERM, the same code given in the annotation.
     */
    @AfterPermissionGranted(RC_VIDEO_APP_PERM)
    private void requestPermissions() {
        String[] perms = {Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(this, perms)) {

            // The session uses the API key, session id and token from OpenTokConfig. Connection
            // results arrive in onConnected, onError and onDisconnected.
            mSession = new Session.Builder(this, OpenTokConfig.API_KEY, OpenTokConfig.SESSION_ID).build();
            mSession.setSessionListener(this);
            mSession.connect(OpenTokConfig.TOKEN);

        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_video_app),
                    RC_VIDEO_APP_PERM, perms);
        }
    }

    // SessionListener methods
    @Override
    public void onConnected(Session session) {
        // On connecting, this builds and publishes the local camera, enables the media buttons,
        // shows the countdown to the caller only, and starts the waiting poll and the connecting
        // countdown.
        Log.d(TAG, "onConnected: Connected to session " + session.getSessionId());

        // initialize Publisher and set this object to listen to Publisher events

        mPublisher = new Publisher
                .Builder(getApplicationContext())
                .build();

        // Publisher events, including onStreamDestroyed, which closes the call, come back to this
        // activity.
        mPublisher.setPublisherListener(NVideoCallActivity.this);

        // set publisher video style to fill view
        mPublisher.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL);
        // The publisher's view is added here and removed again in disconnectSession.
        mPublisherViewContainer.addView(mPublisher.getView());

        // A GLSurfaceView preview is set on top in Z order so it draws above the subscriber's
        // video surface.
        if (mPublisher.getView() instanceof GLSurfaceView) {
            ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
        }

        // publish makes the local stream visible to the other side. onStreamCreated is called once
        // the stream exists.
        mSession.publish(mPublisher);

        // set buttons for camera
        btnCloseCamera.setEnabled(true);
        // Camera and microphone controls are enabled only now that mPublisher exists.
        btnChangeMicrophone.setEnabled(true);

        // Only the caller sees the connecting countdown; a callee's countdown still runs hidden.
        if(OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me){
            layoutCountDown.setVisibility(View.VISIBLE);
        }else{
            layoutCountDown.setVisibility(View.GONE);
        }

        // The waiting poll and the countdown race. Subscribing stops both, the countdown limit
        // closes or finishes, and a declined status closes.
        startWaiting();
        startConnectingToCountDown();
    }

    @Override
    public void onDisconnected(Session session) {
        Log.d(TAG, "onDisconnected: disconnected from session " + session.getSessionId());
        // Clearing mSession makes later disconnectSession calls and the onResume and onPause
        // checks return early.
        mSession = null;
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.d(TAG, "onError: Error (" + opentokError.getMessage() + ") in session " + session.getSessionId());

        // Session errors finish the activity. The server hears of it through onStop, which calls
        // closeCall.
        finish();
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.d(TAG, "onStreamReceived: New stream " + stream.getStreamId() + " in session " + session.getSessionId());

        // Without self-subscription, only the first remote stream is subscribed; later ones are
        // ignored while mSubscriber is set.
        if (!OpenTokConfig.SUBSCRIBE_TO_SELF) {

            if (mSubscriber != null) {
                return;
            }

            subscribeToStream(stream);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.d(TAG, "onStreamDropped: Stream " + stream.getStreamId() + " dropped from session " + session.getSessionId());

        if (!OpenTokConfig.SUBSCRIBE_TO_SELF) {

            if (mSubscriber == null) {
                return;
            }

            // The dropped subscriber is cleared before closeCall, so disconnectSession does not
            // unsubscribe a stream that has already left.
            mSubscriber = null;
            mSubscriberViewContainer.removeAllViews();

            // The caller reports callClosed and the callee reports callerCancelled, both with the
            // stream-destroyed message.
            if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
                closeCall(AppParameters.CallActionTypes.callClosed, closeMessageStreamDestoyed);
            } else {
                closeCall(AppParameters.CallActionTypes.callerCancelled, closeMessageStreamDestoyed);
            }
        }
    }

    // PublisherListener methods
    @Override

    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamCreated: Own stream " + stream.getStreamId() + " created");

        // In self-subscription mode, the device subscribes to its own published stream instead of
        // waiting for a remote one.
        if (OpenTokConfig.SUBSCRIBE_TO_SELF) {
            subscribeToStream(stream);
        }
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamDestroyed: Own stream " + stream.getStreamId() + " destroyed");

        // Losing the local stream ends the call. After a close has run, closeCall returns at once.
        closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.d(TAG, "onError: Error (" + opentokError.getMessage() + ") in publisher");

        // Publisher errors finish the activity like session errors, leaving the server report to
        // onStop.
        finish();
    }


    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        // The subscriber's view is added only when video data arrives, so the container stays
        // empty until frames come in. A null mSubscriber after a drop or close lands in the catch
        // and is logged.
        try {
            mSubscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                    BaseVideoRenderer.STYLE_VIDEO_FILL);
            mSubscriberViewContainer.addView(mSubscriber.getView());
        } catch (Exception ex) {
            AppUtil.printError(ex);
        }
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {
        // Video disable and enable events are received but change nothing on screen.
        System.out.println("");
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {

    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
        System.out.println("");
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
        System.out.println("");
    }

    /**
     * Subscribes to the stream and, if video is subscribed, tells the server with the subscribed
     * action. Only a "running" reply starts the call: chat area, ping loop, attention text, role
     * timer and hiding the connecting view.
     */
    private void subscribeToStream(Stream stream) {
        mSubscriber = new Subscriber.Builder(this, stream).build();
        mSubscriber.setVideoListener(this);
        mSession.subscribe(mSubscriber);

        // continue only when subscribed to video
        if (mSubscriber.getSubscribeToVideo()) {
            // Set before the server replies, which immediately stops the waiting poll and the
            // connecting countdown.
            isSubscriber = true;

            Map parameters = new HashMap();
            parameters.put("call_key", OpenTokConfig.CALL_KEY);
            parameters.put("action", AppParameters.CallActionTypes.subscribed.toString());

            // Inside these lambdas, this is still the activity, which MyPreference below receives
            // as its context.
            CallProcess.updateCall(parameters, (response) -> {
                try {

                    logCallStatus(response, "subscribed");

                    JSONObject callInfo = response.getJSONObject("callInfo");
                    String callStatus = callInfo.getString("call_status");

                    System.out.println("CALL_STATUS_LOG (subscribed response) : " + callStatus);

                    if (callStatus.equals("running")) {

                        // mark the app rate flag after the first successful call
                        if (MyPreference.getInstance().getInt(this, "is_app_rate_completed") == 0) {
                            MyPreference.getInstance().setInt(this, "is_app_rate_completed", 1);
                        }

                        // The message area appears only once the server confirms the call is
                        // running.
                        mLayoutMessageArea.setVisibility(View.VISIBLE);

                        // Pinging starts here, so chat and max_time arrive only after a confirmed
                        // running call.
                        startPing();

                        AnalyticsController
                                .getInstance()
                                .sendActionToFirebase("call_success", "allKey", OpenTokConfig.CALL_KEY);

                        txtAttentionMessage.setVisibility(View.VISIBLE);

                        // The attention text shows for five seconds and is then hidden on the UI
                        // thread.
                        new Handler().postDelayed(()->{
                            runOnUiThread(()->{
                                txtAttentionMessage.setVisibility(View.GONE);
                            });
                        },5000);



                        /* create timer for call duration */
                        if(OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me){
                            // The caller counts down against max_time and the callee counts up.
                            // With the role none, neither timer starts.
                            startTimerToCountDownForPublisher();
                        }else if(OpenTokConfig.whoCall == OpenTokConfig.WhoCall.other){
                            startTimeCounterForScriber();
                        }

                        /* hide connecting view */
                        mlayoutConnecting.setVisibility(View.GONE);
                        // Removing the animation stops the loading spinner along with hiding the
                        // connecting layout.
                        imgLoading.setAnimation(null);

                    } else {
                        // Any other status is only printed. The call then has a subscriber but no
                        // ping loop or timer.
                        System.out.println("CALL_STATUS_LOG (belirsiz2) = " + callStatus);
                    }
                } catch (JSONException ex) {
                    AppUtil.printError(ex);
                }
            });
        }
    }

    /**
     * Takes the typed text, clears the field, adds it to the list as the user's own line, and
     * sends it. Empty text is ignored and the field is left as it was.
     */
    public void sendButtonClick(View view) {
        if (isSendLastMessage) {
            lastMessage = mEditMessage.getText().toString();

            if(StringUtils.isEmpty(lastMessage)){
                return;
            }

            mEditMessage.setText("");
            // Cleared here and set again inside sendMessage, which runs before this method
            // returns.
            isSendLastMessage = false;

            NMessage nMessage = new NMessage();
            nMessage.userName = getString(R.string.video_message_me);
            nMessage.content = nMessage.userName + ": " + lastMessage;
            nMessage.type = false;

            messageList.add(nMessage);
            mMessageListAdapter.notifyDataSetChanged();
            openMessageList();

            // sendMessage reads lastMessage, so it must be called after lastMessage is set above.
            sendMessage();
        }
    }

    /**
     * Shows the list and the message area and scrolls to the newest row. With an empty list, the
     * scroll target is -1.
     */
    private void openMessageList(){
        mListViewMessage.setAlpha(1f);
        mListViewMessage.smoothScrollToPosition(mMessageListAdapter.getCount() - 1);
        mListViewMessage.setVisibility(View.VISIBLE);
        mLayoutMessageArea.setVisibility(View.VISIBLE);
        isShowMessage = true;
    }

    /**
     * Hides the keyboard along with the list and the message area, so a list hidden by a touch
     * leaves no keyboard open over the video.
     */
    private void closeMessageList(){
        // collapse keyboard
        AppUtil.collapseKeyboard(mEditMessage);

        mListViewMessage.setVisibility(View.GONE);
        mLayoutMessageArea.setVisibility(View.GONE);
        isShowMessage = false;
    }

    /**
     * Removes views, unsubscribes or unpublishes, and destroys, in that order, then disconnects the
     * session. Once both are null, repeated calls only disconnect again, and onDisconnected then
     * clears mSession.
     */
    private void disconnectSession() {
        if (mSession == null) {
            return;
        }

        if (mSubscriber != null) {
            mSubscriberViewContainer.removeView(mSubscriber.getView());
            mSession.unsubscribe(mSubscriber);
            mSubscriber.destroy();
            mSubscriber = null;
        }

        if (mPublisher != null) {
            mPublisherViewContainer.removeView(mPublisher.getView());
            mSession.unpublish(mPublisher);
            mPublisher.destroy();
            mPublisher = null;
        }
        mSession.disconnect();
    }

    @Override
    public void onBackPressed() {
        // With the gift slider open, Back closes it and makes the publisher visible, rather than
        // restoring the saved visibility.
        if(giftSliderManager != null && GiftSliderManager.isOpen){
            if(mPublisher != null){
                mPublisher
                        .getView()
                        .setVisibility(View.VISIBLE);
            }
            giftSliderManager.hide();
        } else {
            // Otherwise Back runs the exit button's confirmation dialog instead of leaving
            // directly.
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

    @Override
    protected void onResume() {
        // Analytics records the screen before the lifecycle call. The session then resumes only if
        // it is still connected.
        AnalyticsController
                .getInstance()
                .sendScreenView(this, "Video Call");

        Log.d(TAG, "onResume");
        super.onResume();
        try {
            if (mSession == null) {
                return;
            }

            mSession.onResume();
        } catch (Exception ex) {
            AppUtil.printError(ex);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // The session is torn down here only when the activity is finishing. A pause alone keeps
        // the call connected.
        if (mSession == null) {
            return;
        }

        if (isFinishing()) {
            disconnectSession();
        }
    }

    @Override
    protected void onStop() {
        //close ringtone
        RingToneManager
                .getInstance()
                .closeRingtone();

        Log.d(TAG, "onPause");

        // Any stop, including leaving the screen without finishing, ends the call. This uses the
        // same role rule as the exit button, with no message.
        if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
            if (mSubscriber == null) {
                closeCall(AppParameters.CallActionTypes.callerCancelled);
            } else {
                closeCall(AppParameters.CallActionTypes.callClosed);
            }
        } else {
            closeCall(AppParameters.CallActionTypes.callClosed);
        }

        // The role is reset only after closeCall, so the choice above still sees the real role.
        // Timers that fire later see none.
        OpenTokConfig.whoCall = OpenTokConfig.WhoCall.none;

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        //close ringtone
        RingToneManager
                .getInstance()
                .closeRingtone();

        Log.d(TAG, "onDestroy");

        // Releases the wake lock taken in onCreate. disconnectSession then does nothing once
        // onDisconnected has cleared mSession.
        mWakeLock.release();

        disconnectSession();

        super.onDestroy();
    }

}
