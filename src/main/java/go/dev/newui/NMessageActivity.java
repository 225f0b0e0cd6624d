/*
 * Shows one conversation with another user: it loads the latest page of messages, keeps it fresh
 * by polling, appends messages sent from the screen, and puts older pages in front on
 * pull-to-refresh. makeRequest and getOldMessage both call MessageProcess.messageList and parse
 * the same message JSON into NMessage objects in messageList, which backs the sticky-header
 * adapter. oldMessageList keeps the pages added in front, so that a ping, which clears and reloads
 * the latest page, can put them back. A one-second Handler tick drives the pings, and a broadcast
 * receiver active between onResume and onPause triggers incremental loads. The statuses in each
 * reply set the call icons through updateViews.
 */
package go.dev.newui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordetra.cheeky.R;

import go.dev.newui.adapters.NMessageAdapter;
import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.NMessage;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.models.NUser;
import go.dev.newui.objects.NDialog;
import go.dev.newui.services.MessageProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class NMessageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Built in onCreate from the session's id, name and photo so the call icons can pass it to
     * callToUser.
     */
    private NUser nUser;
    private ImageView imgVoiceStatus, imgVideoStatus;
    private EditText editMessage;
    private Toolbar toolbar;
    Handler handler;
    Runnable runnable;
    private LinearLayout layoutCallStatus;
    private StickyListHeadersListView listViewMessage;
    private NMessageAdapter messageAdapter;
    private NUser.LiveStatus videoStatus, voiceStatus;
    /**
     * messageList is the adapter's backing list and is cleared on each full load or ping;
     * oldMessageList holds only the pages fetched by getOldMessage, so they survive those clears.
     */
    private List<NMessage> messageList, oldMessageList;
    private ImageButton btnProfile, btnBack;
    private NMessageSession messageSession;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Set in onStop and cleared in onRestart; the polling tick reads it to decide whether to post
     * itself again.
     */
    private boolean isTimeFinish;
    /**
     * True when the last parsed batch had 40 or more entries, which is taken to mean an older page
     * may exist.
     */
    private boolean isThereOldMessage;
    /**
     * Sent as last_message_id; 0 asks for the latest page rather than for messages after a given
     * id.
     */
    private long lastMessageId;
    /**
     * Highest id of an outgoing message the other user has read, as the server reports it; read
     * flags are computed against it.
     */
    private long lastReadMessageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nmessage);
        //getPassedValue
        messageSession = (NMessageSession) getIntent().getSerializableExtra("message_session");
        // Without a session there is no user id for any request, so the screen closes before init
        // sets up views or starts polling.
        if (messageSession == null) {
            finish();
            return;
        }
        nUser = new NUser();
        nUser.id = messageSession.userID;
        nUser.name = messageSession.userName;
        nUser.photoUrl = messageSession.photoUrl;
//        init View
        init();
        // First load fetches the latest page and then scrolls to the bottom.
        makeRequest(MessageStatus.allMessage);
    }

    private void init() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        layoutCallStatus = (LinearLayout) findViewById(R.id.layoutCallStatus);
        layoutCallStatus.setVisibility(View.GONE);
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setText(messageSession.userName);
        imgVideoStatus = (ImageView) findViewById(R.id.imgVideoStatus);
        imgVideoStatus.setOnClickListener(this);
        imgVoiceStatus = (ImageView) findViewById(R.id.imgVoiceStatus);
        imgVoiceStatus.setOnClickListener(this);

        btnProfile = (ImageButton) findViewById(R.id.btnProfile);
        btnProfile.setOnClickListener(this);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        editMessage = (EditText) findViewById(R.id.editMessage);

        swipeContainer.setColorSchemeResources(android.R.color.holo_red_light);
        listViewMessage = (StickyListHeadersListView) findViewById(R.id.listViewMessage);
        Glide.with(this)
                .load(messageSession.photoUrl)
                .into(btnProfile);
        messageList = new ArrayList<>();
        oldMessageList = new ArrayList<>();
        // The adapter holds messageList itself, so every later change to that list must be
        // followed by notifyDataSetChanged.
        messageAdapter = new NMessageAdapter(this, R.layout.row_message_coming, messageList);

        listViewMessage.setAdapter(messageAdapter);
        lastMessageId = 0;
        handler = new Handler();
        // Polls for new messages roughly every 10 seconds
        runnable = new Runnable() {
            public void run() {
                // countRefreshTime starts at 10 and drops by one per tick, so the first ping runs
                // on the eleventh tick, about ten seconds after start, and each later ping ten
                // ticks after the one before; a successful reply also sets it back to 10, which
                // postpones the next ping.
                if(countRefreshTime==0){
                    makeRequest(MessageStatus.ping);
                    countRefreshTime =10;
                }countRefreshTime--;
                // onStop sets isTimeFinish, so a tick that is already running does not post itself
                // again; onRestart clears it and posts the tick anew.
                if (!isTimeFinish)
                    handler.postDelayed(this, 1000);
            }
        };
        // Posts the first tick at once; after that the tick reposts itself every second.
        handler.postDelayed(runnable, 0);
        // Pulling down asks for the page before the oldest message shown.
        swipeContainer.setOnRefreshListener(() -> { getOldMessage(); });
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields set in init.
        if (view == imgVideoStatus) {
            callToUser(nUser, "video");
        } else if (view == imgVoiceStatus) {
            callToUser(nUser, "voice");
        } else if (view == btnBack) {
            finish();
        } else if (view == btnProfile) {
            Bundle bundle = new Bundle();
            bundle.putString("userID", messageSession.userID);
            // Opens the profile of the conversation's other user, passing only the user id.
            startActivity(NProfileActivity.class, bundle);
        }
    }

    /**
     * Says what a makeRequest call is for: allMessage and ping reload the latest page, while
     * messageIn fetches messages after lastMessageId and appends them; makeRequest has no branch
     * of its own for messageOut or oldMessage.
     */
    enum MessageStatus{
        allMessage,
        messageIn,
        messageOut,
        ping,
        oldMessage
    }
    /**
     * Ticks left until the next ping; set back to 10 after each successful load.
     */
    int countRefreshTime = 10;
    private void makeRequest(MessageStatus messageStatus) {
        // Full loads and pings always ask for the latest page, so lastMessageId is reset before it
        // is put into the request.
        if(messageStatus == MessageStatus.allMessage || messageStatus == MessageStatus.ping)
            lastMessageId = 0;

        Map<String, String> params = new HashMap<>();
        params.put("id", messageSession.userID);
        params.put("last_message_id", String.valueOf(lastMessageId));
        params.put("focus", "1");
        MessageProcess.messageList(params,
                messageStatus == MessageStatus.allMessage,
                serviceResult -> {
                    // Cleared inside the callback rather than before the request, so the old list
                    // stays on screen until the reply arrives; messageIn keeps the list and
                    // appends to it.
                    if(messageStatus == MessageStatus.allMessage || messageStatus == MessageStatus.ping)
                        messageList.clear();
                    try {
                        JSONObject jOtherUser = serviceResult.getJSONObject("otherUser");
                        // A null video_status means the other user is not found: a dialog is
                        // shown, the screen closes from the dialog's callback, and nothing below
                        // runs.
                        if (jOtherUser.isNull("video_status")) {
                            NDialog.show(getString(R.string.user_not_found), NDialog.DialogTypeMultiOptions.OK, new CallBack() {
                                @Override
                                public void Invoke() {
                                    finish();
                                }
                            });
                            return;
                        }
                        videoStatus = NUser.LiveStatus.getLiveStatus(jOtherUser.getInt("video_status"));
                        voiceStatus = NUser.LiveStatus.getLiveStatus(jOtherUser.getInt("voice_status"));
                        // A missing lastMessageId gives 0, a nonzero one is taken as is, and a 0
                        // keeps the current value. For example, a messageIn call sent with 120
                        // that gets back 0 keeps 120, and one that gets back 135 moves to 135;
                        // after allMessage or ping the current value is already 0.
                        lastMessageId = serviceResult.isNull("lastMessageId") ? 0 : serviceResult.getLong("lastMessageId") == 0 ? lastMessageId != 0 ? lastMessageId : 0 : serviceResult.getLong("lastMessageId");
                        lastReadMessageId = serviceResult.getLong("lastReadMessageId");
                        JSONArray jArray = serviceResult.getJSONArray("messageList");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jMessage = (JSONObject) jArray.get(i);
                            NMessage nMessage = new NMessage();
                            nMessage.id = jMessage.getLong("id");
                            nMessage.userID = jMessage.getString("user_id");
                            nMessage.date = jMessage.getString("datelabel");
                            nMessage.timestamp = jMessage.getString("timestamp");
                            nMessage.time = jMessage.getString("timelabel");
                            nMessage.content = jMessage.getString("content");
                            // type is true for incoming messages (type "in") and false for
                            // messages this user sent.
                            nMessage.type = jMessage.getString("type").equals("in");
                            nMessage.setUniq(jMessage.getString("date"));
                            messageList.add(nMessage);
                        }
                        // Counts messageList before any old pages are put back in front; for
                        // messageIn the count includes messages already shown. Once the count is
                        // under 40, pull-to-refresh is disabled and nothing in this class enables
                        // it again.
                        isThereOldMessage = messageList.size() >= 40;
                        if (!isThereOldMessage)
                            swipeContainer.setEnabled(false);

                        // A ping replaced the list with the latest page, so older pages loaded
                        // earlier go back in front.
                        if (messageStatus == MessageStatus.ping && oldMessageList.size() > 0)
                            messageList.addAll(0, oldMessageList);
                        // Runs after the old pages are back, so their outgoing messages also get
                        // fresh read flags.
                        readMessageControl();
                        // For messageIn every entry, incoming and outgoing, is marked read after
                        // readMessageControl, and the view scrolls to the newest message; pings
                        // refresh the list without scrolling.
                        if (messageStatus == MessageStatus.messageIn) {
                            for(NMessage msg:messageList){
                                if(!msg.isRead){
                                    msg.isRead =true;
                                }
                            }
                            messageAdapter.notifyDataSetChanged();
                            listViewMessage.smoothScrollToPosition(messageAdapter.getCount() - 1);
                        } else if (messageStatus == MessageStatus.allMessage) {
                            messageAdapter.notifyDataSetChanged();
                            listViewMessage.smoothScrollToPosition(messageAdapter.getCount() - 1);
                        }
                        // Shows the call-status bar and sets the icons from the statuses parsed
                        // above.
                        updateViews();

                        messageAdapter.notifyDataSetChanged();
                        // Restarts the ping countdown from this reply.
                        countRefreshTime =10;
                    } catch (JSONException e) {
                        AppUtil.printError(e);
                        // The list may have been cleared or partly filled above.
                        messageAdapter.notifyDataSetChanged();
                    }
                });
    }
    /**
     * Sets isRead only on outgoing messages: a message is read when its id is at most
     * lastReadMessageId. With lastReadMessageId 50, message 50 is read and 51 is not; incoming
     * messages keep their flag.
     */
    private void readMessageControl(){
        if(messageList.size()==0)
            return;
        for(NMessage msg:messageList) {
            if(!msg.type) {
                if (lastReadMessageId < msg.id)
                    msg.isRead = false;
                else
                    msg.isRead = true;
            }
        }
    }
    /**
     * Loads the page before the oldest shown message and puts it in front of both lists.
     */
    private void getOldMessage() {
        // With nothing loaded there is no oldest id to page from, so no request is sent.
        if(messageList.size() == 0)
            return;
        // If the last batch was short the spinner stops at once, but the request below is still
        // sent.
        if(!isThereOldMessage)
            swipeContainer.setRefreshing(false);
        // Parsed into a separate list first, so a JSON error partway through leaves messageList
        // unchanged.
        List<NMessage> tempMessageList = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put("id", messageSession.userID);
        // The oldest shown message sits at index 0, since older pages are always inserted at the
        // front.
        params.put("first_message_id", String.valueOf(messageList.get(0).id));
        params.put("focus", "1");
        MessageProcess.messageList(params, true, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject serviceResult) {
                try {
                    JSONObject jOtherUser = serviceResult.getJSONObject("otherUser");
                    videoStatus = NUser.LiveStatus.getLiveStatus(jOtherUser.getInt("video_status"));
                    voiceStatus = NUser.LiveStatus.getLiveStatus(jOtherUser.getInt("voice_status"));
                    lastReadMessageId = serviceResult.getLong("lastReadMessageId");
                    JSONArray jArray = serviceResult.getJSONArray("messageList");

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jMessage = (JSONObject) jArray.get(i);
                        NMessage nMessage = new NMessage();
                        nMessage.id = jMessage.getLong("id");
                        nMessage.userID = jMessage.getString("user_id");
                        nMessage.date = jMessage.getString("datelabel");
                        nMessage.timestamp = jMessage.getString("timestamp");
                        nMessage.time = jMessage.getString("timelabel");
                        nMessage.content = jMessage.getString("content");
                        nMessage.type = jMessage.getString("type").equals("in");
                        nMessage.setUniq(jMessage.getString("date"));


                        // Same read rule as readMessageControl, applied to each message here
                        // because these are not yet in messageList.
                        if (!nMessage.type) {
                            if (lastReadMessageId < nMessage.id)
                                nMessage.isRead = false;
                            else
                                nMessage.isRead = true;
                        }
                        tempMessageList.add(nMessage);
                    }
                    // Here only the new page is counted; a page of fewer than 40 ends paging.
                    isThereOldMessage = tempMessageList.size() >= 40;
                    if (!isThereOldMessage)
                        swipeContainer.setEnabled(false);
                    // Also kept in oldMessageList so that later pings, which reload only the
                    // latest page, can put this page back.
                    oldMessageList.addAll(0, tempMessageList);
                    messageList.addAll(0, tempMessageList);
                    messageAdapter.notifyDataSetChanged();
                    updateViews();
                    countRefreshTime =10;
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }finally {
                    // Stops the spinner whether parsing succeeded or not.
                    swipeContainer.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Any status other than online or offline shows the busy icon.
     */
    private void updateViews() {
        layoutCallStatus.setVisibility(View.VISIBLE);
        if (videoStatus == NUser.LiveStatus.online) {
            imgVideoStatus.setImageResource(R.mipmap.ic_menu_cam);
        } else if (videoStatus == NUser.LiveStatus.offline) {
            imgVideoStatus.setImageResource(R.mipmap.ic_menu_cam_off);
        } else {
            imgVideoStatus.setImageResource(R.mipmap.ic_menu_cam_busy);
        }
        if (voiceStatus == NUser.LiveStatus.online) {
            imgVoiceStatus.setImageResource(R.mipmap.ic_menu_mic);
        } else if (voiceStatus == NUser.LiveStatus.offline) {
            imgVoiceStatus.setImageResource(R.mipmap.ic_menu_mic_off);
        } else {
            imgVoiceStatus.setImageResource(R.mipmap.ic_menu_mic_busy);
        }
    }

    /**
     * Adds the message to the list before the reply comes back, so it shows at once; an error
     * reply takes it out again.
     */
    public void sendMessage(View view) {
        String content = editMessage.getText().toString();
        // Empty text sends nothing; text made only of spaces is not empty for StringUtils.isEmpty
        // and is sent.
        if (StringUtils.isEmpty(content))
            return;
        Map<String, String> params = new HashMap<>();
        params.put("id", messageSession.userID);
        params.put("content", content);
        MessageProcess.sendMessage(params, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject serviceResult) {
                try {
                    if (!serviceResult.isNull("errorcode")) {
                        // One error code opens the purchase screen; any other error shows the
                        // server's message in a dialog.
                        if (serviceResult.getString("errorcode").equals("6001003"))
                            startActivity(NPurchaseActivity.class);
                        else
                            NDialog.show(serviceResult.getString("errormsg"), NDialog.DialogTypeMultiOptions.OK, null);
                        // Takes back the message that was added locally by removing the list's
                        // last entry.
                        messageList.remove(messageList.size() - 1);
                        messageAdapter.notifyDataSetChanged();
                        return;
                    }
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            }
        });
        // Times come from the device clock, on the 24-hour clock (00–23) as the server's labels.
        String date = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        String timestamp = DateFormat.format("yyyy-MM-dd HH:mm", new Date()).toString();
        String time = DateFormat.format("HH:mm", new Date()).toString();
        NMessage nMessage = new NMessage();
        // The local entry takes the session's id, not a message id from the server.
        nMessage.id = messageSession.id;
        nMessage.userID = messageSession.userID;
        nMessage.date = date;
        nMessage.timestamp = timestamp;
        nMessage.time = time;
        nMessage.content = content;
        // Marked as outgoing and unread until a later load brings the server's read state.
        nMessage.type = false;
        nMessage.isRead = false;
        nMessage.setUniq(date);
        messageList.add(nMessage);
        editMessage.setText("");
        messageAdapter.notifyDataSetChanged();
        listViewMessage.smoothScrollToPosition(messageAdapter.getCount() - 1);
    }

    /**
     * Registered only between onResume and onPause, so broadcasts that arrive while the screen is
     * in the background are not seen here.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null && messageSession != null) {
                String id = extras.getString("user_id");
                // A new message in this conversation triggers an incremental load after
                // lastMessageId; a message from any other user only shows a toast.
                if (messageSession.userID.equals(id)) {
                    makeRequest(MessageStatus.messageIn);
                } else {
                    toast(getString(R.string.message_have_new_message));
                }
            }
        }
    };

    @Override
    protected void onResume() {
        AnalyticsController.getInstance().sendScreenView(this,"Message View");
        super.onResume();
        registerReceiver(receiver, new IntentFilter("message.reciver"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // removeCallbacks drops the pending tick, and the flag stops a tick that is already
        // running from posting itself again.
        handler.removeCallbacks(runnable);
        isTimeFinish = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The screen is shown again, so polling goes on where onStop left it.
        isTimeFinish = false;
        handler.postDelayed(runnable, 0);
    }
}
