/*
 * Runs one live video call screen: it connects an OpenTok session once internet, camera and
 * microphone permissions are held, publishes the local camera, and drives the call through a chain
 * of CallProcess.updateCall requests keyed by OpenTokConfig.LIVE_ID and CALL_KEY. The idle request
 * repeats while the server answers "waiting". A received remote stream is subscribed and reported
 * as "subscribed", and a "running" answer starts pinging, the call clock, the ringtone and a
 * roughly ten-second window for the Here button. Ping answers carry chat and gift lines into
 * messageList. A "stopped" answer, the exit button or the accept timeout resets the screen with
 * loadActivity and returns to idle, while closeCall, guarded by isClosed, tears everything down
 * and finishes the activity.
 */
package go.dev.newui;

import android.Manifest;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.Button;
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

import go.dev.newui.adapters.NVideoMessageListAdapter;
import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.DBModel;
import go.dev.newui.models.NMessage;
import go.dev.newui.objects.GiftSliderManager;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.RingToneManager;
import go.dev.newui.permissions.AfterPermissionGranted;
import go.dev.newui.permissions.AppSettingsDialog;
import go.dev.newui.permissions.EasyPermissions;
import go.dev.newui.services.CallProcess;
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
 * Implements the session, publisher and subscriber-video listeners and handles the clicks
 * registered in onCreate, so all OpenTok callbacks and UI events land on this instance and share
 * its fields.
 */
public class NLiveActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks,
        Session.SessionListener, PublisherKit.PublisherListener, SubscriberKit.VideoListener, View.OnClickListener {

    private static final String TAG = "NVideoLiveActivity";
    /**
     * Request code for the app settings dialog shown after a permanent denial in
     * onPermissionsDenied.
     */
    private static final int RC_SETTINGS_SCREEN_PERM = 123;
    /**
     * Request code shared by the permission request in requestPermissions and its
     * AfterPermissionGranted annotation.
     */
    private static final int RC_VIDEO_APP_PERM = 124;
    /**
     * Marker around a numeric gift code inside incoming chat text; startPing flags any chat
     * containing it as a gift, and parseGiftMessage reads the code between its first and last
     * occurrence.
     */
    private static final String REPLACE = "|~`§";

    private RelativeLayout mPublisherViewContainer;
    private LinearLayout mSubscriberViewContainer;
    private Session mSession;
    private Publisher mPublisher;
    /**
     * Gift picker bound to the root view; its send callback adds a local gift line to the chat,
     * and parseGiftMessage uses it to play the animation for received gifts.
     */
    private GiftSliderManager giftSliderManager;

    /**
     * Remote participant's subscriber, at most one at a time because onStreamReceived ignores new
     * streams while it is set; onStreamDropped and disconnectSession clear it, and its null state
     * decides between callerCancelled and callClosed when the caller ends the call.
     */
    private Subscriber mSubscriber;

    private Toolbar toolbar;
    private TextView txtTimer;
    private ImageView imgLoading;
    private LinearLayout mlayoutConnecting;
    private LinearLayout mLayoutTouchable;
    private LinearLayout mLayoutMessageArea;
    private TextView txtAttentionMessage;
    private ListView mListViewMessage;
    private EditText mEditMessage;
    private ImageView btnCloseCamera;
    private ImageView btnSwapCamera;
    private ImageButton btnSendGift;
    private ImageView btnShowMessage;
    private ImageView btnTurnMessageScreen;
    private ImageView btnChangeMicrophone;
    private ImageView btnExit;
    private Button btnEndLiveMode;
    private Button btnHere;
    private Animation rotate;
    private NVideoMessageListAdapter mMessageListAdapter;
    /**
     * Backing list of the chat adapter; loadActivity replaces it with a new empty list and a new
     * adapter, so lines from a previous call are dropped.
     */
    private List<NMessage> messageList;

    /**
     * True while the chat list and input area are visible; openMessageList and closeMessageList
     * keep it in step with the views.
     */
    private boolean isShowMessage;
    /**
     * True while the video containers are visible; false after btnShowMessage switches to the
     * chat-only view, where taps on the video area and rows no longer toggle the chat.
     */
    private boolean isMessageScreen;
    /**
     * Cleared by sendButtonClick and set again by sendMessage before its request goes out. If
     * sendMessage returns early because the call is closed, it stays false and further input is
     * ignored until loadActivity resets it.
     */
    boolean isSendLastMessage;
    /**
     * Set by the first ping answer that has a call_status; the timer runnable counts seconds only
     * while it is true, so the clock starts when pinging starts answering.
     */
    private boolean isBeginCountDown;

    /**
     * Handler and runnable of the accept-window timer, kept as fields so btnHere and loadActivity
     * can cancel pending ticks.
     */
    Handler handlerAcceptButton;
    Runnable runnableAcceptButton;
    /**
     * maxtConnectTime is the number of one-second accept ticks allowed before liveNotFound is
     * reported; curConnectTime counts the ticks taken so far.
     */
    private int maxtConnectTime;
    private int curConnectTime;
    /**
     * Last max_time value from a ping answer; loadActivity resets it to zero.
     */
    private int maxtTime;
    /**
     * Text read from the input by sendButtonClick and sent by sendMessage, which clears it once
     * the request arguments are built.
     */
    private String lastMessage;
    /**
     * Elapsed call seconds shown by the timer; incremented after each display, so the first value
     * shown is 00:00:00.
     */
    private int curTime;
    /**
     * Id of the last received chat, sent as lid with pings and outgoing text; starts at "0" after
     * loadActivity and is replaced from the lid field of each non-empty chat.
     */
    private String lastMessageId;
    /**
     * Handler and runnable of the one-second call clock started in startTimeCounterForScriber;
     * kept as fields so loadActivity can cancel pending ticks.
     */
    Handler handlerScriber;
    Runnable runnableScriber;

    /**
     * Partial wake lock acquired in onCreate and released in onDestroy, keeping the CPU running
     * for the life of the screen.
     */
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Set when a subscriber that receives video is created; it stops the idle loop at its next
     * check and enables swapCamera. loadActivity clears it.
     */
    private boolean isSubscriber;
    /**
     * Once true, closeCall returns at once and the idle, ping, clock and accept loops stop
     * rescheduling; loadActivity sets it back to false.
     */
    private boolean isClosed;

    /**
     * Dialog texts passed to closeCall; loadActivity loads them from resources, so they are set
     * before any loop can end the call.
     */
    private String closeMessageNoReply;
    private String closeMessageMaxTimeOut;
    private String closeMessageStreamDestoyed;
    private String closeMessageDeclined;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nlive);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);


        // Keeps the display on during the call; the partial wake lock below keeps the CPU running
        // even if the display goes off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        mWakeLock.acquire();

        // These flags let the screen appear over the lock screen and wake the display when the
        // activity starts.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        giftSliderManager = new GiftSliderManager(findViewById(R.id.root));

        mPublisherViewContainer = (RelativeLayout) findViewById(R.id.publisherview);
        mSubscriberViewContainer = (LinearLayout) findViewById(R.id.subscriberview);
        mlayoutConnecting = (LinearLayout) findViewById(R.id.layoutConnecting);

        mLayoutTouchable = (LinearLayout) findViewById(R.id.layoutTouchable);
        mLayoutMessageArea = (LinearLayout) findViewById(R.id.layoutMessageArea);
        txtAttentionMessage = (TextView) findViewById(R.id.txtAttentionMessage);
        mListViewMessage = (ListView) findViewById(R.id.listViewMessage);
        mEditMessage = (EditText) findViewById(R.id.editMessage);
        txtTimer = (TextView) findViewById(R.id.txtTimer);
        btnSwapCamera = (ImageView) findViewById(R.id.btnSwapCamera);
        btnSwapCamera.setOnClickListener(this);
        btnSendGift = (ImageButton) findViewById(R.id.btnSendGift);
        btnSendGift.setOnClickListener(this);
        btnShowMessage = (ImageView) findViewById(R.id.btnShowMessage);
        btnShowMessage.setOnClickListener(this);
        btnTurnMessageScreen = (ImageView) findViewById(R.id.btnTurnMessageScreen);
        btnTurnMessageScreen.setOnClickListener(this);
        btnChangeMicrophone = (ImageView) findViewById(R.id.btnChangeMicrophone);
        btnChangeMicrophone.setOnClickListener(this);
        // Camera and microphone toggles stay disabled until onConnected has created the publisher
        // they act on.
        btnChangeMicrophone.setEnabled(false);
        btnCloseCamera = (ImageView) findViewById(R.id.btnCloseCamera);
        btnCloseCamera.setOnClickListener(this);
        btnCloseCamera.setEnabled(false);
        btnExit = (ImageView) findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);
        btnEndLiveMode = (Button)findViewById(R.id.btnEndLiveMode);
        btnEndLiveMode.setOnClickListener(this);
        btnHere = (Button) findViewById(R.id.btnHere);
        btnHere.setOnClickListener(this);

        // Resets flags, counters and the chat adapter before the listeners below use messageList
        // and mMessageListAdapter; it runs after the views are found because it changes their
        // visibility.
        loadActivity(true);

        // A gift sent from the slider is shown at once as a local line of type false, the same
        // type used for the user's own text, with the gift's text form in parentheses.
        giftSliderManager.addOnSendGiftCallback(new CallBackWithArgument<DBModel.Gift>() {
            @Override
            public void Invoke(DBModel.Gift arg) {
                final NMessage message = new NMessage();
                message.userName = getString(R.string.video_message_me);
                message.content = "(" + arg.toString() + ") " + getString(R.string.video_send_gift_message);
                message.type = false;
                message.isGift = true;
                message.giftId = arg.id;
                messageList.add(message);
                mMessageListAdapter.notifyDataSetChanged();
                openMessageList();
            }
        });

        // Taps on the video area toggle the chat list, but only while the video is shown; only
        // ACTION_DOWN acts, so one tap makes one toggle, and returning true consumes the whole
        // gesture.
        mLayoutTouchable.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isMessageScreen) {
                        if (isShowMessage) {
                            closeMessageList();
                        } else {
                            openMessageList();
                        }
                    }
                }
                return true;
            }
        });

        // Tapping a chat row toggles the list the same way as tapping the video area.
        mListViewMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isMessageScreen) {
                    if (isShowMessage) {
                        closeMessageList();
                    } else {
                        openMessageList();
                    }
                }
            }
        });

        // Initialize and connect to a session
        requestPermissions();
    }

    /**
     * Dispatches clicks by comparing the view with each button field.
     */
    @Override
    public void onClick(View v) {
        if (v == btnSwapCamera) {
            swapCamera();
        } else if (v == btnCloseCamera) {
            onOffCamera();
        } else if (v == btnShowMessage) {
            // btnShowMessage swaps between video mode and chat-only mode; isMessageScreen records
            // which one is current and the chat list is opened or closed to match.
            if (isMessageScreen) {
                //message screen a geçiyoruz.
                mPublisherViewContainer.setVisibility(View.GONE);
                mSubscriberViewContainer.setVisibility(View.GONE);
                isMessageScreen = false;
                openMessageList();
            } else {
                //görüntü ekranına geçiyoruz.
                mPublisherViewContainer.setVisibility(View.VISIBLE);
                mSubscriberViewContainer.setVisibility(View.VISIBLE);
                isMessageScreen = true;
                closeMessageList();
            }
        } else if (v == btnChangeMicrophone) {
            changeStateMicrophone();
        } else if (v == btnSendGift) {
            AppUtil.collapseKeyboard(mEditMessage);
            // Hides the keyboard and opens the gift slider for OpenTokConfig.otherUserId, which
            // the running answer in subscribeToStream sets.
            giftSliderManager.show(OpenTokConfig.otherUserId);
        } else if (v == btnEndLiveMode) {
            // Ending live mode asks for confirmation first. A caller with no current subscriber
            // reports callerCancelled; in every other case callClosed is reported.
            NDialog.show(getString(R.string.Closing), NDialog.DialogTypeMultiOptions.YesCancel,
                    new CallBack() {
                        @Override
                        public void Invoke() {
                            if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
                                //ben arıyorum.
                                if (mSubscriber == null) {
                                    closeCall(AppParameters.CallActionTypes.callerCancelled);
                                } else {
                                    closeCall(AppParameters.CallActionTypes.callClosed);
                                }
                            } else {
                                //karsi taraf arıyor
                                closeCall(AppParameters.CallActionTypes.callClosed);
                            }
                        }
                    });
        }
        else if (v == btnExit) {
            // Exit reports callClosed but keeps the activity open: once the server answers, the
            // screen is reset on the UI thread, the ringtone stops and the idle loop waits for the
            // next call.
            System.out.println("action_clicked");
            Map<String, String> arguments = new HashMap<>();
            arguments.put("live_id", OpenTokConfig.LIVE_ID);
            arguments.put("call_key", OpenTokConfig.CALL_KEY);
            arguments.put("action", AppParameters.CallActionTypes.callClosed.toString());
            CallProcess.updateCall(arguments, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject arg) {
                    NLiveActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadActivity(false);
                        }
                    });
                    RingToneManager.getInstance().closeRingtone();
                    startIdleLoop();
                }
            });
        }
        else if (v == btnHere) {
            // Here accepts the live call: the server gets liveAccept, and on its answer the button
            // hides, the muted caller audio is turned on, the ringtone stops and the accept timer
            // is cancelled so it cannot report liveNotFound.
            Map<String, String> arguments = new HashMap<>();
            arguments.put("live_id", OpenTokConfig.LIVE_ID);
            arguments.put("action", AppParameters.CallActionTypes.liveAccept.toString());
            CallProcess.updateCall(arguments, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject arg) {
                    btnHere.setVisibility(View.GONE);
                    // The caller's stream may have dropped while it rang: nothing to unmute then.
                    if (mSubscriber != null) {
                        mSubscriber.setSubscribeToAudio(true);
                    }
                    RingToneManager.getInstance().closeRingtone();
                    handlerAcceptButton.removeCallbacks(runnableAcceptButton);
                }
            });
        }
    }

    /**
     * Toggles whether the publisher sends audio and sets the icon for the new state; an exception,
     * for example with mPublisher null after disconnectSession, is printed instead of thrown.
     */
    private void changeStateMicrophone() {
        try {
            if (mPublisher.getPublishAudio()) {
                // change to off microphone.
                mPublisher.setPublishAudio(false);
                btnChangeMicrophone.setImageResource(R.mipmap.ic_call_mic_close);
            } else {
                //change to on microphone.
                mPublisher.setPublishAudio(true);
                btnChangeMicrophone.setImageResource(R.mipmap.ic_call_mic_open);
            }
        } catch (Exception ex) {
            AppUtil.printError(ex);
        }
    }

    /**
     * Switches the publisher to the next camera, but only once subscribeToStream has set
     * isSubscriber; before that a click does nothing.
     */
    private void swapCamera() {
        try {
            if (isSubscriber) {
                mPublisher.cycleCamera();
            }
        } catch (Exception ex) {
            AppUtil.printError(ex);
        }
    }

    /**
     * Toggles the publisher's video the same way changeStateMicrophone toggles audio, with the
     * icon changing for each state and exceptions printed.
     */
    private void onOffCamera() {
        try {
            if (mPublisher.getPublishVideo()) {
                // kamerayı kapatıyoruz.
                mPublisher.setPublishVideo(false);
                btnCloseCamera.setImageResource(R.mipmap.ic_call_cam_allow);
            } else {
                //kamerayı acıyoruz.
                mPublisher.setPublishVideo(true);
                btnCloseCamera.setImageResource(R.mipmap.ic_call_cam_close);
            }
        } catch (Exception ex) {
            AppUtil.printError(ex);
        }
    }

    //MODE 1 (LISTEN FOR INCOMMING CALLS)
    private void startIdleLoop() {
        // Subscribing ends the loop here, and so does closing; each answer schedules the next
        // request only through this method.
        if (isSubscriber || isClosed) {
            return;
        }

        // The idle request sends live_id without a call_key.
        Map<String, String> arguments = new HashMap<>();
        arguments.put("live_id", OpenTokConfig.LIVE_ID);
        arguments.put("action", AppParameters.CallActionTypes.idle.toString());

        CallProcess.updateCall(arguments, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg) {
                try {
                    logCallStatus(arg, "waiting");

                    // A missing callInfo object throws JSONException, which is printed and ends
                    // the chain.
                    JSONObject callInfo = arg.getJSONObject("callInfo");

                    if (callInfo.has("call_status")) {
                        String call_status = callInfo.getString("call_status");

                        // waiting repeats the request from the answer; declined ends the call with
                        // its dialog, and any other status ends the chain without closing.
                        if (call_status.equals("waiting")) { //still waiting
                            if (!isClosed) {
                                startIdleLoop();
                            } else {
                                closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                            }

                        } else if (call_status.equals("declined")) { //declined :(
                            closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageDeclined);
                        }
                    } else {
                        // An answer without call_status ends the call with the stream-destroyed
                        // dialog.
                        System.out.println("CALL_STATUS_LOG (waiting) = there isnt call_status");
                        closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                    }
                } catch (JSONException ex) {
                    AppUtil.printError(ex);
                }
            }
        });
    }

    //MODE 2 (SEND PING STATE TO THE SERVER)
    private void startPing() {
        // Each "running" answer sends the next ping, so only one ping request is in flight at a
        // time. lid carries lastMessageId, which changes only when a non-empty chat arrives.
        // "stopped" resets the screen and waits idle again. A response without call_status closes
        // the call.
        if (isClosed) {
            return;
        }

        Map<String, String> arguments = new HashMap<>();
        arguments.put("call_key", OpenTokConfig.CALL_KEY);
        arguments.put("action", AppParameters.CallActionTypes.ping.toString());
        arguments.put("lid", lastMessageId);
        arguments.put("live_id", OpenTokConfig.LIVE_ID);

        CallProcess.updateCall(arguments, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg) {
                // A ping answer that arrives after closeCall is dropped, so no chat is added and
                // no further ping is sent.
                if (isClosed) {
                    return;
                }

                try {
                    logCallStatus(arg, "ping");

                    JSONObject callInfo = arg.getJSONObject("callInfo");

                    if (callInfo.has("call_status")) {
                        String call_status = callInfo.getString("call_status");

                        // max_time is stored whenever present, on every answer that has a status.
                        if (callInfo.has("max_time")) {
                            maxtTime = callInfo.getInt("max_time");
                        }

                        // The first answer with a status starts the visible clock, which
                        // startTimeCounterForScriber has been polling since the call began
                        // running.
                        if (!isBeginCountDown) {
                            isBeginCountDown = true;
                        }

                        if (call_status.equals("running")) { //continue...
                            if (callInfo.has("chat")) {
                                String message = callInfo.getString("chat");
                                // An empty chat field is skipped without touching lastMessageId,
                                // so the next ping sends the same lid.
                                if (message.length() > 0) {
                                    // Newlines are stripped before parsing; the text and gift code
                                    // then come from parseGiftMessage, and the line is added as a
                                    // remote message of type true with the other user's name in
                                    // front, so "hi" becomes "name: hi".
                                    message = message.replace("\n", "");
                                    lastMessageId = callInfo.getString("lid");
                                    boolean isGift = message.contains(REPLACE);
                                    String messageResult[] = parseGiftMessage(message);
                                    message = messageResult[0];
                                    String giftId = messageResult[1];
                                    NMessage pingMessage = new NMessage();
                                    pingMessage.userName = OpenTokConfig.otherUsername;
                                    pingMessage.content = pingMessage.userName + ": " + message;
                                    pingMessage.type = true;
                                    pingMessage.isGift = isGift;
                                    pingMessage.giftId = giftId;
                                    messageList.add(pingMessage);
                                    mMessageListAdapter.notifyDataSetChanged();
                                    openMessageList();
                                }
                            }
                            startPing(); //game continue
                        } else if (call_status.equals("stopped")) { //stop
                            // stopped resets the screen and returns to idle without another ping.
                            // loadActivity must run first because it clears isSubscriber, which
                            // would otherwise make startIdleLoop return at once.
                            if (callInfo.has("message")) {
                                callInfo.getString("message");
                            }
                            loadActivity(false);
                            startIdleLoop();
                        }

                    } else {
                        System.out.println("CALL_STATUS_LOG (ping) = there isnt call_status");
                        closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                    }
                } catch (JSONException ex) {
                    AppUtil.printError(ex);
                }
            }
        });
    }

    /**
     * Puts the screen into its waiting state: chat, timer and message views hidden, the connecting
     * indicator shown, Here and Exit visible but disabled, every flag and counter reset, and both
     * timers cancelled. onCreate passes true; the exit button, a stopped ping and the accept
     * timeout pass false between calls.
     */
    private void loadActivity(boolean isFirstLoad) {
        mLayoutMessageArea.setVisibility(View.GONE);
        txtAttentionMessage.setVisibility(View.GONE);
        mListViewMessage.setVisibility(View.GONE);
        txtTimer.setVisibility(View.INVISIBLE);

        btnHere.setVisibility(View.VISIBLE);
        btnHere.setEnabled(false);
        btnExit.setEnabled(false);

        mlayoutConnecting.setVisibility(View.VISIBLE);
        isSendLastMessage = true;
        isSubscriber = false;
        isClosed = false;
        isBeginCountDown = false;
        isShowMessage = true;
        isMessageScreen = true;

        curTime = 0;
        maxtTime = 0;
        // Ten one-second ticks of the accept timer; startAcceptButtonTimer shows when liveNotFound
        // follows.
        maxtConnectTime = 10;
        curConnectTime = 0;
        lastMessageId = "0";
        lastMessage = "";

        // A new list and adapter replace the old ones, so lines of a previous call vanish and the
        // ListView is rebound.
        messageList = new ArrayList<>();
        closeMessageNoReply  = getString(R.string.closeMessageNoReply);
        closeMessageMaxTimeOut = getString(R.string.closeMessageMaxTimeOut);
        closeMessageStreamDestoyed = getString(R.string.closeMessageStreamDestoyed);
        closeMessageDeclined = getString(R.string.closeMessageDeclined);
        mMessageListAdapter = new NVideoMessageListAdapter(this, R.layout.row_video_message, messageList);
        mListViewMessage.setAdapter(mMessageListAdapter);

        // The spinner animation is loaded again each time, because subscribeToStream clears it
        // when the call starts running.
        rotate = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation_infinity);
        imgLoading = (ImageView) findViewById(R.id.imgLoading);
        imgLoading.setAnimation(rotate);

        txtTimer.setText("");
        txtTimer.setVisibility(View.INVISIBLE);


        // On first load onCreate has already disabled these buttons, and onConnected enables them
        // once a publisher exists. Between calls they stay usable while the publisher is up.
        if (!isFirstLoad) {
            btnCloseCamera.setEnabled(mPublisher != null);
            btnChangeMicrophone.setEnabled(mPublisher != null);
        }

        // Pending ticks are removed so a timer from the previous call cannot act on this one; the
        // handlers stay null until their timers first start.
        if (handlerScriber != null && runnableScriber != null) {
            handlerScriber.removeCallbacks(runnableScriber);
        }
        if (handlerAcceptButton != null && runnableAcceptButton != null) {
            handlerAcceptButton.removeCallbacks(runnableAcceptButton);
        }
    }

    // gonderilen mesajın icindeki spesyal harfleri ayirmak icin
    private String[] parseGiftMessage(String message) {
        // Returns the display text and the gift code as a string, the code empty when there is
        // none. Writing the marker as M, "hi" M "7" M gives giftPart "7" M and code 7, the gift
        // animation plays, and the result is ["hi", "7"]. A single marker gives the generic
        // received-gift text and an empty code; text without a marker passes through unchanged.
        String[] result = new String[2];
        result[0] = "";
        result[1] = "";

        try {
            //gift mesaji mi
            if (message.contains(REPLACE)) {
                // Two or more markers hold a code. With three, the text up to the last marker
                // still contains a marker, parseInt throws, and the catch returns the generic gift
                // text with an empty code.
                if (message.indexOf(REPLACE) < message.lastIndexOf(REPLACE)) {
                    //gift cevabı
                    String giftPart = message.substring(message.indexOf(REPLACE) + REPLACE.length());
                    int giftCode = Integer.parseInt(giftPart.substring(0, giftPart.lastIndexOf(REPLACE))); // gift
                    giftSliderManager.onlySendGiftAnimation(giftCode);
                    // Removes the marker pair rebuilt from the parsed number; text before and
                    // after the pair is joined and kept.
                    result[0] = message.replace(REPLACE + giftCode + REPLACE, "");
                    result[1] = String.valueOf(giftCode);

                    return result;
                } else {
                    //ekranda gozukecek bir mesaj
                    result[0] = getString(R.string.message_get_gift);
                    return result;
                }
            }
            //normal bir mesaj
            result[0] = message;
            return result;
        } catch (Exception ex) {
            AppUtil.printError(ex);
            result[0] = getString(R.string.message_get_gift);
            return result;
        }
    }

    //function to send message to the server
    private void sendMessage() {
        // Nothing is sent after closeCall.
        if (isClosed) {
            return;
        }

        // The request carries the current lid and lastMessage. isSendLastMessage is set again and
        // lastMessage cleared before the request goes out, so the next send is allowed without
        // waiting for the answer, which is only logged.
        Map<String, String> arguments = new HashMap<>();
        arguments.put("call_key", OpenTokConfig.CALL_KEY);
        arguments.put("action", AppParameters.CallActionTypes.sendText.toString());
        arguments.put("lid", lastMessageId);
        arguments.put("text", lastMessage);
        isSendLastMessage = true;
        lastMessage = "";

        CallProcess.updateCall(arguments, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg) {
                if (isClosed) {
                    return;
                }

                try {
                    logCallStatus(arg, "send_message");
                } catch (JSONException ex) {
                    AppUtil.printError(ex);
                }
            }
        });
    }

    /**
     * Runs a tick at once and then every second on a Handler of the calling thread. Ticks before
     * isBeginCountDown is set show nothing; later ticks show curTime as hours, minutes and
     * seconds. Scheduling stops once isClosed is set or loadActivity removes the callbacks.
     */
    private void startTimeCounterForScriber() {
        System.out.println("TAG = startTimeCounterForScriber");
        handlerScriber = new Handler();
        runnableScriber = new Runnable() {
            public void run() {

                if (isBeginCountDown) {

                    // curTime * 1000 is multiplied as int before widening to long, so the value is
                    // exact up to 2147483 seconds.
                    final long millis = curTime * 1000;
                    // Each unit subtracts the larger units already counted: 3725 seconds is 1
                    // hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown as 01:02:05.
                    final String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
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

                if (isClosed) {
                    return;
                }

                handlerScriber.postDelayed(this, 1000);
            }
        };
        handlerScriber.postDelayed(runnableScriber, 0);
    }

    /**
     * Gives the Here button a limited accept window. The first tick runs at once; curConnectTime
     * reaches 10 at about nine seconds, still within maxtConnectTime, and the tick at about ten
     * seconds makes it 11 and reports liveNotFound. The answer then resets the screen and returns
     * to idle, as the exit button does; an accepted call cancels the runnable earlier through
     * btnHere.
     */
    private void startAcceptButtonTimer() {
        handlerAcceptButton = new Handler();
        runnableAcceptButton = new Runnable() {
            public void run() {
                // A closed screen does not report liveNotFound.
                if (isClosed) {
                    return;
                }

                curConnectTime++;
                if (curConnectTime <= maxtConnectTime) {
                    handlerAcceptButton.postDelayed(this, 1000);
                } else {
                    Map<String, String> logDetail = new HashMap<>();
                    logDetail.put("live_id", OpenTokConfig.LIVE_ID);
                    logDetail.put("call_key", OpenTokConfig.CALL_KEY);
                    logDetail.put("action", AppParameters.CallActionTypes.liveNotFound.toString());
                    CallProcess.updateCall(logDetail, new CallBackWithArgument<JSONObject>() {
                        @Override
                        public void Invoke(JSONObject arg) {
                            NLiveActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadActivity(false);
                                }
                            });
                            RingToneManager.getInstance().closeRingtone();
                            startIdleLoop();
                        }
                    });
                }
            }
        };
        handlerAcceptButton.postDelayed(runnableAcceptButton, 0);
    }

    /**
     * Closing without a dialog: the empty message makes closeCall finish at once.
     */
    private void closeCall(final AppParameters.CallActionTypes callActionTypes) {
        closeCall(callActionTypes, "");
    }

    /**
     * Ends the call once: the session is torn down, isClosed stops the loops, the server gets the
     * action with the call key, and the ringtone stops. A non-empty message is shown in an OK
     * dialog and the activity finishes after it is confirmed, with a maxTimeout close first
     * opening the purchase screen; with no message it finishes at once. The splash screen starts
     * when NMainActivity.instance is null.
     */
    private void closeCall(final AppParameters.CallActionTypes callActionTypes, String message) {
        if (isClosed) {
            return;
        }

        disconnectSession();
        isClosed = true;

        System.out.println("CALL_STATUS_LOG (closeCall) = " + callActionTypes.toString());

        Map<String, String> arguments = new HashMap<>();
        arguments.put("call_key", OpenTokConfig.CALL_KEY);
        arguments.put("action", callActionTypes.toString());

        // The close request is not awaited; finishing does not depend on its answer, which is only
        // logged.
        CallProcess.updateCall(arguments, arg -> {
            try {
                logCallStatus(arg, "closeCall");
            } catch (JSONException ex) {
                AppUtil.printError(ex);
            }
        });

        RingToneManager.getInstance().closeRingtone();

        if (!StringUtils.isEmpty(message)) {
            NDialog.show(message, NDialog.DialogTypeMultiOptions.OK, () -> {
                if (callActionTypes == AppParameters.CallActionTypes.maxTimeout) {
                    instance.startActivity(NPurchaseActivity.class);
                }
                finish();
                if (NMainActivity.instance == null) {
                    startActivity(NSplashActivity.class);
                }
            });
        } else {
            finish();
            if (NMainActivity.instance == null) {
                startActivity(NSplashActivity.class);
            }
        }


    }

    /**
     * Prints the callInfo object of a server answer; a missing callInfo throws JSONException,
     * which every caller catches and prints.
     */
    private void logCallStatus(JSONObject arg, String operation) throws JSONException {
        final JSONObject callInfo = arg.getJSONObject("callInfo");
        System.out.println("CALL_STATUS_LOG (" + operation + ") : " + callInfo);
    }

    /**
     * @param requestCode  The request code passed in
     *                     {@link EasyPermissions#requestPermissions(android.app.Activity, String, int, String...)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * @param requestCode The request code of the permissions request.
     * @param perms       The requested permissions. Never null.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());

    }

    /**
     * @param requestCode The request code of the permissions request.
     * @param perms       The requested permissions. Never null.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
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

    @AfterPermissionGranted(RC_VIDEO_APP_PERM)
    private void requestPermissions() {
        // Connects only when all three permissions are held, otherwise asks for them with the
        // rationale text under RC_VIDEO_APP_PERM. The session listener is this activity, so
        // onConnected continues the flow.
        String[] perms = {Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Initialize and connect to a session
            mSession = new Session(this, OpenTokConfig.API_KEY, OpenTokConfig.SESSION_ID);
            mSession.setSessionListener(this);
            mSession.connect(OpenTokConfig.TOKEN);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_video_app), RC_VIDEO_APP_PERM,
                    perms);
        }
    }

    @Override
    public void onConnected(Session session) {
        Log.d(TAG, "onConnected: Connected to session " + session.getSessionId());

        // Initialize Publisher and set this object to listen to Publisher events
        mPublisher = new Publisher(this);
        mPublisher.setPublisherListener(this);

        // Set publisher video style to fill view
        mPublisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);

        // The publisher view goes into its container before publishing, and the camera and
        // microphone buttons are enabled only now that mPublisher exists.
        mPublisherViewContainer.addView(mPublisher.getView());
        mSession.publish(mPublisher);

        btnCloseCamera.setEnabled(true);
        btnChangeMicrophone.setEnabled(true);

        //Start calling process (MODE 1)
        startIdleLoop();
    }

    @Override
    public void onDisconnected(Session session) {
        Log.d(TAG, "onDisconnected: disconnected from session " + session.getSessionId());
        // Clearing mSession makes disconnectSession, onPause and onResume skip session calls
        // afterwards.
        mSession = null;
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.d(TAG, "onError: Error (" + opentokError.getMessage() + ") in session " + session.getSessionId());

        // A session error closes the screen; finishing runs onStop, which reports the end of the
        // call.
        finish();
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.d(TAG, "onStreamReceived: New stream " + stream.getStreamId() + " in session " + session.getSessionId());

        // In self-subscribe mode remote streams are ignored and onStreamCreated subscribes to the
        // own stream instead; otherwise a new stream is taken only while no subscriber is set.
        if (OpenTokConfig.SUBSCRIBE_TO_SELF) {
            return;
        }

        if (mSubscriber != null) {
            return;
        }

        subscribeToStream(stream);
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.d(TAG, "onStreamDropped: Stream " + stream.getStreamId() + " dropped from session " + session.getSessionId());

        if (OpenTokConfig.SUBSCRIBE_TO_SELF) {
            return;
        }

        if (mSubscriber == null) {
            return;
        }

        // Only the stream this screen subscribed to is removed; clearing mSubscriber lets the next
        // received stream be subscribed.
        if (mSubscriber.getStream().equals(stream)) {
            mSubscriberViewContainer.removeView(mSubscriber.getView());
            mSubscriber.destroy();
            mSubscriber = null;
        }
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamCreated: Own stream " + stream.getStreamId() + " created");

        if (!OpenTokConfig.SUBSCRIBE_TO_SELF) {
            return;
        }

        subscribeToStream(stream);
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamDestroyed: Own stream " + stream.getStreamId() + " destroyed");
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.d(TAG, "onError: Error (" + opentokError.getMessage() + ") in publisher");

        // A publisher error closes the screen the same way as a session error.
        finish();
    }

    @Override
    public void onVideoDataReceived(SubscriberKit subscriber) {
        try {
            // The subscriber view is added when video data arrives, not at subscribe time; an
            // exception, such as mSubscriber being null, is printed instead of thrown.
            mSubscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                    BaseVideoRenderer.STYLE_VIDEO_FILL);
            mSubscriberViewContainer.addView(mSubscriber.getView());
        } catch (Exception ex) {
            AppUtil.printError(ex);
        }
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriber, String reason) {

    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriber) {

    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriber) {

    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriber, String reason) {

    }

    /**
     * Creates and subscribes to the stream, and when the subscriber receives video, sets
     * isSubscriber and tells the server. On a running answer the call details are copied into
     * OpenTokConfig, pinging and the clock start, the loading view hides, Here and Exit are
     * enabled, the caller audio is muted while the calling ringtone plays, and the accept window
     * opens.
     */
    private void subscribeToStream(Stream stream) {
        mSubscriber = new Subscriber(this, stream);
        mSubscriber.setVideoListener(this);
        mSession.subscribe(mSubscriber);

        if (mSubscriber.getSubscribeToVideo()) {

            isSubscriber = true;

            Map<String, String> arguments = new HashMap<>();
            arguments.put("call_key", OpenTokConfig.CALL_KEY);
            arguments.put("live_id", OpenTokConfig.LIVE_ID);
            arguments.put("action", AppParameters.CallActionTypes.subscribed.toString());

            CallProcess.updateCall(arguments, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject arg) {
                    // An answer that arrives after closeCall neither rings nor opens the call.
                    if (isClosed) {
                        return;
                    }

                    try {
                        logCallStatus(arg, "subscribed");

                        JSONObject callInfo = arg.getJSONObject("callInfo");
                        // A missing call_status or call_key throws JSONException, which is
                        // printed, and nothing else happens.
                        String call_status = callInfo.getString("call_status");
                        String call_key = callInfo.getString("call_key");
                        System.out.println("CALL_STATUS_LOG (subscribed response) : " + call_status);

                        if (call_status.equals("running")) { //run :)

                            mLayoutMessageArea.setVisibility(View.VISIBLE);
                            // The answered call key replaces OpenTokConfig.CALL_KEY before
                            // startPing, so pings and later actions use it.
                            OpenTokConfig.CALL_KEY = call_key;
                            OpenTokConfig.otherUserId = callInfo.getJSONObject("userInfo").getString("id");
                            OpenTokConfig.otherUsername = callInfo.getJSONObject("userInfo").getString("user_name");

                            //listen for incoming messages
                            startPing();

                            // The attention text shows for five seconds and is then hidden on the
                            // UI thread.
                            txtAttentionMessage.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    NLiveActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtAttentionMessage.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }, 5000);

                            //Start timer interval
                            startTimeCounterForScriber();

                            //loading gizle
                            mlayoutConnecting.setVisibility(View.INVISIBLE);
                            imgLoading.setAnimation(null);


                            btnHere.setVisibility(View.VISIBLE);
                            btnHere.setEnabled(true);
                            btnExit.setEnabled(true);

                            RingToneManager.getInstance().closeRingtone();
                            // Caller audio stays muted while the calling ringtone plays; btnHere
                            // turns it back on.
                            mSubscriber.setSubscribeToAudio(false);
                            RingToneManager.getInstance().playCalling(getApplicationContext());
                            startAcceptButtonTimer();

                        } else {
                            //belirsiz anlamsız bir durum olursa
                            System.out.println("CALL_STATUS_LOG (belirsiz2) = " + call_status);
                        }
                    } catch (JSONException ex) {
                        AppUtil.printError(ex);
                    }
                }
            });


        }
    }

    /**
     * Input is ignored while isSendLastMessage is false, and empty text returns without changing
     * the flag. Otherwise the input box is cleared, the line is shown at once as the user's own
     * message of type false, and sendMessage posts it.
     */
    public void sendButtonClick(View view) {
        if (isSendLastMessage) {
            lastMessage = mEditMessage.getText().toString();
            if (StringUtils.isEmpty(lastMessage)) {
                return;
            }
            mEditMessage.setText("");
            isSendLastMessage = false;

            final NMessage message = new NMessage();
            message.userName = getString(R.string.video_message_me);
            message.content = message.userName + ": " + lastMessage;
            message.type = false;
            messageList.add(message);
            mMessageListAdapter.notifyDataSetChanged();
            openMessageList();
            sendMessage();
        }
    }

    private void openMessageList() {
        mListViewMessage.setAlpha(1.0f);
        // getCount() - 1 is the position of the newest row.
        mListViewMessage.smoothScrollToPosition(mMessageListAdapter.getCount() - 1);
        mListViewMessage.setVisibility(View.VISIBLE);
        mLayoutMessageArea.setVisibility(View.VISIBLE);
        isShowMessage = true;
    }

    private void closeMessageList() {
        // Hides the keyboard first so it does not stay open over the hidden input.
        AppUtil.collapseKeyboard(mEditMessage);
        mListViewMessage.setVisibility(View.GONE);
        mLayoutMessageArea.setVisibility(View.GONE);
        isShowMessage = false;
    }

    /**
     * Tears down in order: the subscriber view is removed, unsubscribed and destroyed, then the
     * same for the publisher, then the session disconnects; mSession itself is cleared later by
     * onDisconnected. Returns at once when mSession is null.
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
        // Back closes an open gift slider first; otherwise it acts like the exit button, resetting
        // to idle rather than leaving the screen.
        if (giftSliderManager != null && GiftSliderManager.isOpen) {
            giftSliderManager.hide();
        } else {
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
        Log.d(TAG, "onResume");
        super.onResume();
        try {
            // mSession is null before permissions are granted and after onDisconnected.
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

        if (mSession == null) {
            return;
        }

        // The session is torn down on pause only when the activity is finishing; a plain pause
        // keeps the call connected.
        if (isFinishing()) {
            disconnectSession();
        }
    }

    @Override
    protected void onStop() {
        // Stopping the screen ends the call with the same caller and callee rule as
        // btnEndLiveMode, then resets whoCall to none. Because closeCall acts once, a stop after
        // an earlier close sends nothing more.
        RingToneManager.getInstance().closeRingtone();
        Log.d(TAG, "onPause");
        if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
            //ben arıyorum.
            if (mSubscriber == null) {
                closeCall(AppParameters.CallActionTypes.callerCancelled);
            } else {
                closeCall(AppParameters.CallActionTypes.callClosed);
            }
        } else {
            //karsi taraf arıyor
            closeCall(AppParameters.CallActionTypes.callClosed);
        }
        OpenTokConfig.whoCall = OpenTokConfig.WhoCall.none;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        RingToneManager.getInstance().closeRingtone();
        Log.d(TAG, "onDestroy");
        // Releases the wake lock taken in onCreate and disconnects whatever session remains.
        mWakeLock.release();
        disconnectSession();
        super.onDestroy();
    }

}
