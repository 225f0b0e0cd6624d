/*
 * Shows one user's profile and lets the viewer like, favorite, block, message, video-call, send a
 * gift or ask to be notified when the user comes online. onCreate binds the views, hides the
 * sections that need data, and closes the screen if no userID extra arrives; makeRequest then
 * loads the user by id, fills the fields, calls updateViews and builds the photo slider. Favorite,
 * block and notify flip their local flag as soon as the request is sent, without waiting for the
 * reply, then re-render through updateViews. onFinished hands the like, favorite and notify flags
 * back to the caller only when isChangeData was set, and onResume rebuilds the bottom dialog
 * behind the block button.
 */
package go.dev.newui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.lordetra.cheeky.R;
import com.squareup.picasso.Picasso;

import go.dev.newui.adapters.NInterestAdapter;
import go.dev.newui.db.DBModel;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.models.NUser;
import go.dev.newui.objects.GiftSliderManager;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NDialogBottom;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.RingToneManager;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NProfileActivity extends BaseActivity implements View.OnClickListener, BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {
    private Toolbar toolbar;
    SliderLayout sliderLayout;
    private ImageView liveLayout;

    private ImageButton btnGift;
    private ImageButton btnFavorite;
    private ImageButton btnLike;
    private ImageButton btnMessage;
    private ImageButton btnCamera;
    private ImageButton btnBlock;
    private ImageButton btnBack;
    private TextView txtHeader;
    private TextView txtPendingAlbum;
    private TextView txtPendingContent;
    private TextView txtAboutMe;
    ScrollView scrollView;
    private GiftSliderManager giftSliderManager;

    private DBModel.Zodiac zodiac;
    private NUser.LiveStatus cameraStatus;
    private NUser.LiveStatus liveStatus;

    private String id;
    private String aboutMe;
    private String age;
    private String photo;
    private String user_name;
    /**
     * Read from photo_count; the pager indicator is shown only when this is above 1.
     */
    private int photoCount;

    private boolean isBlocked;
    private boolean isFavorite;
    private boolean isLiked;
    private boolean isNotifyMe;
    private boolean isMyProfile;
    /**
     * Parsed from chat_status equal to "1"; the message button opens a chat only while this is
     * true.
     */
    private boolean isMessageOpen;

    /**
     * Set by favorite, notify and a first like, but not by blocking; it decides whether onFinished
     * returns RESULT_OK with extras.
     */
    private boolean isChangeData;
    /**
     * Stays null until a response has been parsed this far, and updateViews returns early while it
     * is null, so the data-dependent part of the screen is drawn only after makeRequest.
     */
    private List<DBModel.Interest> interestList;

    LinearLayout layoutAreasOfInterest;
    LinearLayout layoutAreaOfAbout;
    LinearLayout layoutNotifyMe;
    LinearLayout layoutAreaOfZodiac;
    RelativeLayout layoutPictures;
    /**
     * Types the server marks as pending; "album" and "description" switch on their matching labels
     * in updateViews.
     */
    private List<String> pendingList;
    private TextView txtZodiacName;
    private ImageView imgZodiacIcon;
    private CheckBox checkNotifyMe;
    String userID;

    private GridView gridViewInterest;

    private NUser nUser;
    /**
     * Assigned in onResume, which rebuilds its item list each time so the block label follows
     * isBlocked.
     */
    private NDialogBottom nDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nprofile);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        sliderLayout = (SliderLayout)findViewById(R.id.slider);
        // The slider never advances by itself; onStop repeats the stop.
        sliderLayout.stopAutoCycle();

        giftSliderManager = new GiftSliderManager(findViewById(R.id.root));

        scrollView = (ScrollView)findViewById(R.id.scrollView);
        // Kept hidden until updateViews has data to show.
        scrollView.setVisibility(View.GONE);

        checkNotifyMe = (CheckBox)findViewById(R.id.checkNotifyMe);
        checkNotifyMe.setOnClickListener(this);

        txtPendingAlbum = (TextView)findViewById(R.id.txtPendingAlbum);
        txtPendingAlbum.setVisibility(View.GONE);

        txtPendingContent = (TextView)findViewById(R.id.txtPendingContent);
        txtPendingContent.setVisibility(View.GONE);

        txtHeader = (TextView)findViewById(R.id.txtHeader);

        txtAboutMe = (TextView)findViewById(R.id.txtAboutMe);

        txtZodiacName = (TextView)findViewById(R.id.txtZodiacName);

        btnGift = (ImageButton)findViewById(R.id.btnGift);
        btnGift.setOnClickListener(this);

        btnFavorite = (ImageButton)findViewById(R.id.btnFavorite);
        btnFavorite.setOnClickListener(this);

        btnLike = (ImageButton)findViewById(R.id.btnLike);
        btnLike.setOnClickListener(this);

        btnMessage = (ImageButton)findViewById(R.id.btnMessage);
        btnMessage.setOnClickListener(this);

        btnCamera = (ImageButton)findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(this);

        btnBack = (ImageButton)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        imgZodiacIcon = (ImageView)findViewById(R.id.imgZodiacIcon);

        btnBlock = (ImageButton)findViewById(R.id.btnBlock);
        btnBlock.setOnClickListener(this);

        liveLayout = (ImageView)findViewById(R.id.liveLayout);

        gridViewInterest = (GridView)findViewById(R.id.gridViewInterest);

        layoutAreasOfInterest = (LinearLayout)findViewById(R.id.layoutAreasOfInterest);
        layoutAreasOfInterest.setVisibility(View.GONE);

        layoutAreaOfAbout = (LinearLayout)findViewById(R.id.layoutAreaOfAbout);
        layoutAreaOfAbout.setVisibility(View.GONE);

        layoutAreaOfZodiac = (LinearLayout)findViewById(R.id.layoutAreaOfZodiac);
        layoutAreaOfZodiac.setVisibility(View.GONE);

        layoutNotifyMe = (LinearLayout)findViewById(R.id.layoutNotifyMe);
        layoutPictures = (RelativeLayout)findViewById(R.id.layout_pictures);

        sliderLayout.setCustomIndicator((PagerIndicator) findViewById(R.id.pagerIndicator));

        isChangeData = false;

        userID = getIntent().getStringExtra("userID");
        // Created before the empty check because makeRequest fills its id, name and photo and the
        // camera button passes it to callToUser.
        nUser = new NUser();
        // isEmpty treats both a null and an empty extra as missing, so the screen closes without
        // making a request.
        if(StringUtils.isEmpty(userID)){
            finish();
            return;
        }

        AnalyticsController.getInstance().sendActionToFirebase("profile_visit", "userId", userID);

        // Compared with the signed-in user's id before the first updateViews, so that call already
        // hides the actions that make no sense on one's own profile.
        isMyProfile = userID.equals(NUserData.getInstance().getInfo().getId());
        // Runs before any data arrives; with interestList still null it only sets button
        // visibility and then returns.
        updateViews();
        makeRequest();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Half the screen height is used for both the picture area and the actions overlay; for
        // example, a 1920 px tall display gives 960 px to each.
        float size = metrics.heightPixels * 0.5f;

        LinearLayout.LayoutParams picturesParams = (LinearLayout.LayoutParams)layoutPictures.getLayoutParams();
        picturesParams.height = (int)size;

        // The cast requires layout_actions to sit inside a FrameLayout; any other parent throws
        // ClassCastException.
        FrameLayout.LayoutParams actionsParams = (FrameLayout.LayoutParams)findViewById(R.id.layout_actions).getLayoutParams();
        actionsParams.height = (int)size;
    }

    @Override
    public void onClick(View view) {
        if(view == btnLike) {
            addLike();
        }
        else if(view == btnMessage) {
            AnalyticsController.getInstance().sendActionToFirebase("message_button_click", "userId", userID);
            // While chat is closed, a tap is only logged to analytics and nothing opens.
            if (isMessageOpen) {
                NMessageSession session = new NMessageSession();
                session.userID = userID;
                session.userName = user_name;
                session.photoUrl = photo;

                Bundle bundle = new Bundle();
                bundle.putSerializable("message_session", session);
                // The session travels as a Serializable under "message_session".
                instance.startActivity(NMessageActivity.class, bundle);
            }
        }
        else if(view == btnFavorite) {
            setFavorite();
        }
        else if(view == btnBack) {
            onFinished();
        }
        else if(view == btnBlock) {
            // nDialog is the instance prepared in the latest onResume.
            nDialog.show(this);
        }
        else if(view == checkNotifyMe) {
            setNotifyMe();
        }
        else if(view == btnCamera) {
            // nUser holds the id, name and photo only after makeRequest has parsed them; a tap
            // before that passes an object with those fields unset.
            callToUser(nUser, "video");
        }
        else if(view == btnGift) {
            giftSliderManager.show(userID);
        }
    }

    /**
     * Adds a large like icon centred over the pictures, plays the scale-in animation, and removes
     * the icon 500 ms after that animation ends.
     */
    private void makeLikeAnimation() {
        final ImageView iv = new ImageView(this);
        iv.setImageResource(R.mipmap.ic_big_like);
        layoutPictures.addView(iv);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)iv.getLayoutParams();
        // addView has already given the view RelativeLayout params, which is why this cast and the
        // centring rule work.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE); // center in parent

        Animation scaleIn = AnimationUtils.loadAnimation(this, R.anim.scale_fade_in);
        final Animation scaleOut = AnimationUtils.loadAnimation(this, R.anim.scale_fade_out);

        scaleIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The Handler is created inside the animation callback on the main thread, so the
                // delayed removal is queued on that same thread.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        System.out.println("");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The fade-out animation is attached and the view is removed in
                                // the same step.
                                iv.setAnimation(scaleOut);
                                layoutPictures.removeView(iv);
                            }
                        });
                    }
                }, 500);

            }
        });

        iv.setAnimation(scaleIn);
    }

    /**
     * Requests the user's data by id and, in the callback, parses it into fields and builds the
     * slider; any JSONException skips the remaining steps, but the scroll-to-top still runs.
     */
    private void makeRequest(){
        Map<String, String> params = new HashMap<>();
        params.put("id", userID);

        UserProcess.getUserInfoById(params, response -> {
            NUserData.getInstance().loadUserInfo(response);
            HashMap<String, String> albumList = new HashMap<>();
            try {
                JSONObject userInfo = response.getJSONObject("userInfo");

                // A response whose userInfo has no id, or a null one, means the user was not
                // found; the dialog closes the screen when confirmed and nothing else is parsed.
                if(userInfo.isNull("id")){
                    NDialog.show(getString(R.string.user_not_found), NDialog.DialogTypeMultiOptions.OK, () -> finish());
                    return;
                }

                id = userInfo.getString("id");
                aboutMe = userInfo.getString("content");
                age = userInfo.getString("age");
                photo = userInfo.getString("photo");
                user_name = userInfo.getString("user_name");
                photoCount = userInfo.getInt("photo_count");
                // These flags are true only for the exact string "1"; any other value, such as
                // "0", gives false.
                isBlocked = userInfo.getString("is_blocked").equals("1");
                isFavorite = userInfo.getString("is_friend").equals("1");
                isLiked = userInfo.getString("is_liked").equals("1");
                isNotifyMe = userInfo.getString("is_available_notification").equals("1");
                // liveStatus and cameraStatus both come from video_status; liveStatus sets the
                // status icon and the notify row, and cameraStatus sets the camera icon.
                liveStatus = NUser.LiveStatus.getLiveStatus(userInfo.getInt("video_status"));

                nUser.id = id;
                nUser.name = user_name;
                nUser.photoUrl = photo;

                cameraStatus = NUser.LiveStatus.getLiveStatus(userInfo.getInt("video_status"));
                isMessageOpen = userInfo.getString("chat_status").equals("1");

                txtHeader.setText(user_name + ", " + age);
                btnBlock.setImageResource(isBlocked ? R.mipmap.ic_user_block_active : R.mipmap.ic_user_block);
                sliderLayout.getPagerIndicator().setVisibility(photoCount > 1 ? View.VISIBLE : View.GONE);

                userInfo = response.getJSONObject("userInfo");
                interestList = new ArrayList<>();
                JSONArray interest = userInfo.getJSONArray("interests");
                // At most 10 interests are kept; a user with 14 shows only the first 10 in server
                // order.
                for(int i = 0; i < interest.length() && i < 10; i ++) {
                    JSONObject object = interest.getJSONObject(i);
                    String idInterest = object.getString("id").trim();
                    String nameInterest = object.getString("name").trim();
                    interestList.add(new DBModel.Interest(idInterest, nameInterest));
                }

                // A user without a zodiac (no birthday) may come without the object, or with null.
                JSONObject zodiacObject = userInfo.optJSONObject("zodiac");
                // optJSONObject yields null whether the key is missing or holds null, so zodiac
                // keeps its previous value and the zodiac row stays hidden.
                if(zodiacObject != null) {
                    String idZodiac = zodiacObject.getString("id");
                    String nameZodiac = zodiacObject.getString("name");
                    zodiac = new DBModel.Zodiac(idZodiac, nameZodiac);
                }

                // getJSONArray throws if pendingTypes is missing, which would skip updateViews and
                // the slider.
                JSONArray pendingArray = userInfo.getJSONArray("pendingTypes");
                pendingList = new ArrayList<>();
                for(int i = 0; i < pendingArray.length(); i ++)
                {
                    pendingList.add(pendingArray.getString(i));
                }

                // The second render, now with interestList set, fills every section.
                this.updateViews();

                // isNull is true both for a missing album key and for a null value; either case
                // falls back to one slide showing the profile photo.
                if(!userInfo.isNull("album")) {
                    JSONArray album = userInfo.getJSONArray("album");
                    for (int i = 0; i < album.length(); i++) {
                        albumList.put(String.valueOf(i), album.getString(i));
                        DefaultSliderView defaultSliderView = new DefaultSliderView(this);
                        defaultSliderView
                                .image(album.getString(i))
                                .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                                .setOnSliderClickListener(this);

                        // Each slide's bundle stores its index under "extra", e.g. "2" for the
                        // third album photo.
                        defaultSliderView.bundle(new Bundle());
                        // The slider calls an older Picasso by itself, so it is handed the app's.
                        defaultSliderView.setPicasso(Picasso.get());
                        defaultSliderView.getBundle().putString("extra", String.valueOf(i));

                        sliderLayout.addSlider(defaultSliderView);
                    }
                }
                else {
                    albumList.put(String.valueOf(0), photo);

                    DefaultSliderView defaultSliderView = new DefaultSliderView(this);
                    defaultSliderView
                            .image(photo)
                            .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                            .setOnSliderClickListener(this);

                    defaultSliderView.bundle(new Bundle());
                    defaultSliderView.setPicasso(Picasso.get());
                    defaultSliderView.getBundle().putString("extra", String.valueOf(0));

                    sliderLayout.addSlider(defaultSliderView);

                }

                // Transformer, animation and listener are set only after all slides have been
                // added, and the slider then starts at the first slide.
                sliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
                sliderLayout.setCustomAnimation(new DescriptionAnimation());
                sliderLayout.addOnPageChangeListener(this);
                sliderLayout.setCurrentPosition(0);

            } catch (JSONException e) {
                AppUtil.printError(e);
            }

            // A zero delay queues the scroll behind work already posted to the main thread, so it
            // runs after this callback has returned.
            final Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            }, 0);
        });
    }

    /**
     * Redraws the screen from the fields; it runs once in onCreate, after the response is parsed,
     * and after each local toggle.
     */
    private void updateViews(){
        if(this.isMyProfile) {
            btnBlock.setVisibility(View.GONE);
            btnFavorite.setVisibility(View.GONE);
            btnGift.setVisibility(View.GONE);
            btnLike.setVisibility(View.GONE);
            // On one's own profile the message and camera buttons stay visible but disabled; the
            // other actions are hidden.
            btnMessage.setEnabled(false);
            btnCamera.setEnabled(false);
        }
        else {
            btnBlock.setVisibility(View.VISIBLE);
            btnFavorite.setVisibility(View.VISIBLE);
            btnGift.setVisibility(View.VISIBLE);
            btnLike.setVisibility(View.VISIBLE);
        }

        // Pending labels are only ever turned on here, never hidden again.
        if(pendingList != null) {
            for (String type : pendingList) {
                if (type.equals("album"))
                    txtPendingAlbum.setVisibility(View.VISIBLE);
                if (type.equals("description"))
                    txtPendingContent.setVisibility(View.VISIBLE);
            }
        }

        if(interestList == null) return ;

        // The server can send the literal text "null" for an empty description, so that value is
        // treated as empty too.
        if(!StringUtils.isEmpty(aboutMe) && !aboutMe.equals("null")) {
            txtAboutMe.setText(aboutMe);
            layoutAreaOfAbout.setVisibility(View.VISIBLE);
        }

        btnFavorite.setImageResource(isFavorite ? R.mipmap.ic_list_fav_active : R.mipmap.ic_list_fav_empty);
        btnLike.setImageResource(isLiked ? R.mipmap.ic_like_full : R.mipmap.ic_like);
        btnBlock.setImageResource(isBlocked ? R.mipmap.ic_user_block_active : R.mipmap.ic_user_block);

        if (liveStatus == NUser.LiveStatus.online) {
            liveLayout.setImageResource(R.mipmap.ic_list_online);
        }
        else if (liveStatus == NUser.LiveStatus.busy) {
            liveLayout.setImageResource(R.mipmap.ic_list_busy);
        }
        else {
            liveLayout.setImageResource(R.mipmap.ic_list_offline);
        }
        scrollView.setVisibility(View.VISIBLE);
        checkNotifyMe.setChecked(isNotifyMe);

        if(isMessageOpen) {
            btnMessage.setImageResource(R.mipmap.ic_message_full);
        }
        else {
            btnMessage.setImageResource(R.mipmap.ic_message_off);
        }

        // Any camera status other than online or offline shows the busy icon.
        if(cameraStatus == NUser.LiveStatus.online) {
            btnCamera.setImageResource(R.mipmap.ic_camera);
        }
        else if(cameraStatus == NUser.LiveStatus.offline) {
            btnCamera.setImageResource(R.mipmap.ic_camera_off);
        }
        else {
            btnCamera.setImageResource(R.mipmap.ic_camera_busy);
        }

        // The notify row is only shown here, so it stays visible even if the status later changes.
        if(liveStatus == NUser.LiveStatus.offline && !isMyProfile) {
            layoutNotifyMe.setVisibility(View.VISIBLE);
        }

        gridViewInterest.setAdapter(new NInterestAdapter(this, R.layout.row_item_user_detail, interestList));

        // More than 5 interests give the grid a fixed 200 dp height; with 8 interests the grid
        // gets that height, while with 5 it keeps its layout height.
        if(interestList.size() > 5) {
            LinearLayout.LayoutParams gridViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dp2px(200.0F));
            gridViewInterest.setLayoutParams(gridViewParams);
        }
        if(interestList.size() > 0)
            layoutAreasOfInterest.setVisibility(View.VISIBLE);

        if(zodiac != null) {
            txtZodiacName.setText(zodiac.name);
            layoutAreaOfZodiac.setVisibility(View.VISIBLE);
            // The icon is found by resource name, e.g. zodiac id "3" looks up "zodiac_3".
            imgZodiacIcon.setImageResource(AppUtil.getDrawableByName(this, "zodiac_" + zodiac.id));
        }

        // Calling onResume rebuilds the bottom dialog so its block item matches isBlocked; it also
        // sends the screen view again.
        this.onResume();
    }

    private void setFavorite(){
        Map<String, String> params = new HashMap<>();
        params.put("id", userID);
        if(this.isFavorite){
            // The callback is null, so the result is ignored; the local flag flips whether or not
            // the server accepts the change.
            UserProcess.removeFavorite(params, null);
            isFavorite = false;
        }
        else{
            UserProcess.addFavorite(params, null);
            isFavorite = true;
            // The confirmation toast appears only when adding a favorite and inserts user_name
            // into the message.
            toast(String.format(getString(R.string.profile_add_favorite_message), user_name));
        }
        isChangeData = true;
        updateViews();
    }

    private void setBlock(){
        Map<String, String> params = new HashMap<>();
        params.put("id", userID);

        if(this.isBlocked){
            UserProcess.removeBlock(params, null);
            isBlocked = false;
        }
        else{
            UserProcess.addBlock(params, null);
            isBlocked = true;
        }
        // Blocking does not set isChangeData, so a block change alone still makes onFinished
        // return RESULT_CANCELED.
        updateViews();
    }

    private void setNotifyMe(){
        Map<String, String> params = new HashMap<>();
        params.put("id", userID);
        if(this.isNotifyMe){
            // The callbacks only print the reply; the local flag and toast do not depend on it.
            UserProcess.removeNotifyMe(params, arg -> {
                System.out.println("arg = " + arg);
            });
            isNotifyMe = false;
            toast(getString(R.string.profile_cancel_notify_message));
        }
        else{
            UserProcess.addNotifyMe(params, arg -> {
                System.out.println("arg = " + arg);
            });
            isNotifyMe = true;
            toast(getString(R.string.profile_add_notify_message));
        }
        isChangeData = true;
        updateViews();
    }

    private void addLike(){
        Map<String, String> params = new HashMap<>();
        params.put("id", userID);
        // A like is sent only once; later taps change nothing on the server, and there is no
        // unlike.
        if(!isLiked){
            UserProcess.addLike(params, null);
            isChangeData = true;
            makeLikeAnimation();
        }
        isLiked = true;
        updateViews();
    }

    private void onFinished(){
        if(isChangeData){
            Intent intent = new Intent();

            intent.putExtra("userID", userID);
            intent.putExtra("isLiked", isLiked);
            intent.putExtra("isFavorite", isFavorite);
            intent.putExtra("isNotifyMe", isNotifyMe);

            // The caller receives the user id and the current like, favorite and notify flags to
            // update its own copy of this user.
            setResult(Activity.RESULT_OK, intent);
        }
        else
            setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is routed through onFinished so the result is set the same way as for the back
        // button.
        onFinished();
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onStop() {
        sliderLayout.stopAutoCycle();
        super.onStop();
    }

    @Override
    protected void onResume() {
        AnalyticsController.getInstance().sendScreenView(this, "User Detail");
        RingToneManager.getInstance().closeRingtone();
        // The instance comes from getInstance, and its list and listener are replaced on every
        // resume.
        nDialog = NDialogBottom.getInstance();
        String strBlock = isBlocked ? getString(R.string.profile_remove_blocking) : getString(R.string.profile_blocking);
        nDialog.addList(new String[]{getString(R.string.profile_complain), strBlock, getString(R.string.cancel)});
        nDialog.addOnClickItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is expected to follow the order of the list added above: 0 files a
                // complaint, 1 toggles blocking, and cancel only refreshes.
                if(id == 0){
                    Map<String, String> params = new HashMap<>();
                    // The complaint goes out as a contact message whose comment names the reported
                    // userID; a toast confirms it only when the reply's result is true.
                    params.put("title", user_name);
                    params.put("email", "support@mail.example");
                    params.put("phone", "5550100000");
                    params.put("comment", "reported user: " + userID);
                    UserProcess.contact(params, arg -> {
                        try {
                            if(arg.getBoolean("result"))
                                toast(getString(R.string.help_send_success));
                        } catch (JSONException e) {
                            AppUtil.printError(e);
                        }
                    });
                }
                else if(id == 1){
                    setBlock();
                }
                // onResume is re-run so the dialog's block label reflects the new state.
                onResume();
            }
        });

        super.onResume();
    }
}
