/*
 * Runs the main screen, where four toolbar tabs swap fragments into one content frame and two
 * badges show unread message and notification counts. A tab click first highlights the tab through
 * resetMenuItems. It then reloads the fragment already on screen, found through the shared static
 * BaseFragment.instance, or replaces it with a new one. The launch intent's action picks the
 * starting tab. On resume the badges refresh and any pending profile photo upload is retried. The
 * random item requests a call and writes the returned session data into static OpenTokConfig
 * fields before opening a video or voice call screen.
 */
package go.dev.newui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.lordetra.cheeky.R;

import go.dev.newui.db.CacheUtil;
import go.dev.newui.fragments.BaseFragment;
import go.dev.newui.fragments.NMenuFragment;
import go.dev.newui.fragments.NMessageFragment;
import go.dev.newui.fragments.NNotificationFragment;
import go.dev.newui.fragments.NUserListFragment;
import go.dev.newui.objects.GiftSliderManager;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.RingToneManager;
import go.dev.newui.objects.upload.Upload;
import go.dev.newui.objects.upload.UploadListener;
import go.dev.newui.services.CallProcess;
import go.dev.newui.services.NewServiceList;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MyPreference;
import go.dev.newui.utility.OpenTokConfig;

import java.io.File;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NMainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned in onResume rather than onCreate, so it holds the most recently resumed instance of
     * this activity.
     */
    public static NMainActivity instance = null;
    private Toolbar toolbar;

    private LinearLayout menuItemUser;
    private FrameLayout menuItemMessage;
    private FrameLayout menuItemNotify;
    private ImageView menuItemRandom;
    private LinearLayout menuItemMenu;

    private TextView txtCountNotify;
    private TextView txtCountMessage;

    /**
     * Records the last view passed to resetMenuItems; onBackPressed compares it with menuItemUser
     * to decide whether back switches tabs or leaves.
     */
    private View selectedMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nmain);

        // The info screen is started on top, but init still runs, so the main screen is fully
        // built beneath it.
        if (CacheUtil.showDialogOpen(this)) {
            startActivity(NDarkInfoActivity.class);
        }
        init();
    }

    /**
     * The views must be found and their listeners attached before changeFragment runs, because it
     * may call performClick on a tab and both badge TextViews are used by resetMenuItems and
     * updateToolbarViews.
     */
    void init() {
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        menuItemUser = findViewById(R.id.menuItemUser);
        menuItemUser.setOnClickListener(this);

        menuItemMessage = findViewById(R.id.menuItemMessage);
        menuItemMessage.setOnClickListener(this);

        menuItemNotify = findViewById(R.id.menuItemNotify);
        menuItemNotify.setOnClickListener(this);

        menuItemMenu = findViewById(R.id.menuItemMenu);
        menuItemMenu.setOnClickListener(this);

        menuItemRandom = findViewById(R.id.menuItemRandom);
        menuItemRandom.setOnClickListener(this);

        txtCountNotify = findViewById(R.id.txtCountNotify);
        txtCountMessage = findViewById(R.id.txtCountMessage);

        // Sets the user tab as the default highlight; changeFragment below may move it to another
        // tab through performClick.
        resetMenuItems(menuItemUser);
        updateToolbarViews();
        // A null or unrecognised action falls through to the user list.
        changeFragment(getIntent().getAction());

        // This runs after changeFragment has set up the list fragment, so closing the profile
        // returns to the main screen.
        String userId = getIntent().getStringExtra("userId");
        if (StringUtils.isNotEmpty(userId)) {
            Intent intent = new Intent(NMainActivity.this, NProfileActivity.class);
            intent.putExtra("userID", userId);
            startActivity(intent);
        }

        MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));
    }

    @Override
    public void onClick(View v) {

        // The four tab branches follow the same pattern: tapping the tab already showing reloads
        // its page in place instead of building a new fragment.
        if (v == menuItemUser) {
            resetMenuItems(v);
            if (BaseFragment.instance instanceof NUserListFragment) {
                BaseFragment.instance.reloadPage();
            }
            else{
                openFragment(new NUserListFragment());
            }
        } else if (v == menuItemMessage) {
            resetMenuItems(v);
            if (BaseFragment.instance instanceof NMessageFragment) {
                BaseFragment.instance.reloadPage();
            }
            else{
                openFragment(new NMessageFragment());
            }
        } else if (v == menuItemNotify) {
            resetMenuItems(v);
            if (BaseFragment.instance instanceof NNotificationFragment) {
                BaseFragment.instance.reloadPage();
            }
            else{
                openFragment(new NNotificationFragment());
            }
        } else if (v == menuItemMenu) {
            resetMenuItems(v);
            if (BaseFragment.instance instanceof NMenuFragment) {
                BaseFragment.instance.reloadPage();
            }
            else{
                openFragment(new NMenuFragment());
            }
        } else if (v == menuItemRandom) {
            // The callback expects a callInfo object holding call_type, session_id, call_token,
            // call_key and a userInfo object with id, user_name and photo. If any key is absent,
            // getString or getJSONObject throws, the error is printed, and no call screen opens.
            // Fields set before the missing key keep their new values.
            CallProcess.randomCall(arg -> {
                System.out.println("arg = " + arg);
                JSONObject data = null;
                try {
                    data = arg.getJSONObject("callInfo");
                    String call_type = data.getString("call_type");
                    System.out.println("Cheeky : " + data);
                    OpenTokConfig.SESSION_ID = data.getString("session_id");
                    OpenTokConfig.TOKEN = data.getString("call_token");
                    OpenTokConfig.CALL_KEY = data.getString("call_key");


                    OpenTokConfig.otherUserId = data.getJSONObject("userInfo").getString("id");
                    OpenTokConfig.otherUsername = data.getJSONObject("userInfo").getString("user_name");
                    OpenTokConfig.otherUserPhoto = data.getJSONObject("userInfo").getString("photo");

                    // Marks this device as the side that placed the call.
                    OpenTokConfig.whoCall = OpenTokConfig.WhoCall.me;
                    // Only the exact string "video" opens the video screen; any other call_type
                    // opens the voice screen.
                    if (call_type.equals("video")) {
                        // The call screen is started through BaseActivity.instance, not this
                        // activity, so it launches from whichever activity that static field holds
                        // when the callback runs.
                        BaseActivity.instance.startActivity(NVideoCallActivity.class);
                    } else {
                        BaseActivity.instance.startActivity(NVoiceCallActivity.class);
                    }
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            });
        }
    }

    /**
     * Matches the launch or push action: the message and notification actions simulate a tab
     * click, so highlight and fragment change together.
     */
    public void changeFragment(String action) {
        if (action != null && action.equals("com.cheeky.action.message")) {
            menuItemMessage.performClick();
        } else if (action != null && action.equals("com.cheeky.action.notification")) {
            menuItemNotify.performClick();
        } else if (action != null && action.equals("com.cheeky.action.available")
                && !StringUtils.isEmpty(AppParameters.PushFromUserID)) {
            // Only taken when a push sender id is stored; otherwise the available action falls to
            // the default branch. The highlight is left as it was, which is the user tab when
            // called from init.
            Intent intent = new Intent(this, NProfileActivity.class);
            intent.putExtra("userID", AppParameters.PushFromUserID);
            startActivity(intent);
            openFragment(new NUserListFragment());
        } else {
            resetMenuItems(menuItemUser);
            openFragment(new NUserListFragment());
        }
    }

    public void goToMenu() {
        resetMenuItems(menuItemMenu);
        openFragment(new NMenuFragment());
    }

    public void goToUserList(Bundle bundle) {
        resetMenuItems(menuItemUser);
        openFragment(new NUserListFragment(), bundle);
    }

    /**
     * Posts to the UI thread, so the badges can be refreshed from a background thread as well as
     * from onResume and init.
     */
    public void updateToolbarViews() {
        runOnUiThread(() -> {
            NUserData ui = NUserData.getInstance();
            // Counts are capped for display: 150 shows "99+", 7 shows "7", and 0 or below hides
            // the badge. The same rule applies to notifications.
            if (ui.getCount().getMessage() > 99) { //More than 99
                txtCountMessage.setVisibility(View.VISIBLE);
                txtCountMessage.setText("99+");
            } else if (ui.getCount().getMessage() > 0) {
                txtCountMessage.setVisibility(View.VISIBLE);
                String.valueOf(ui.getCount().getMessage());
                txtCountMessage.setText(String.valueOf(ui.getCount().getMessage()));
            } else {
                txtCountMessage.setVisibility(View.GONE);
            }

            if (ui.getCount().getNotification() > 99) {   //More than 99
                txtCountNotify.setVisibility(View.VISIBLE);
                txtCountNotify.setText("99+");

            } else if (ui.getCount().getNotification() > 0) {
                txtCountNotify.setVisibility(View.VISIBLE);
                txtCountNotify.setText(String.valueOf(ui.getCount().getNotification()));
            } else {
                txtCountNotify.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Resets all four tab icons and both badge backgrounds to their idle look, then activates the
     * one matching v. Any other view, such as the random item, leaves every tab idle but is still
     * recorded as selected.
     */
    private void resetMenuItems(View v) {
        ((ImageView) findViewById(R.id.iv_menu_user)).setImageResource(R.mipmap.ic_top_users);
        ((ImageView) findViewById(R.id.iv_menu_message)).setImageResource(R.mipmap.ic_top_message);
        ((ImageView) findViewById(R.id.iv_menu_notify)).setImageResource(R.mipmap.ic_top_notify);
        ((ImageView) findViewById(R.id.iv_menu_menu)).setImageResource(R.mipmap.ic_top_menu);

        txtCountMessage.setBackgroundResource(R.drawable.circle_user_item);
        txtCountNotify.setBackgroundResource(R.drawable.circle_user_item);
        if (v == menuItemUser) {
            ((ImageView) findViewById(R.id.iv_menu_user)).setImageResource(R.mipmap.ic_top_users_active);
        } else if (v == menuItemMessage) {
            txtCountMessage.setBackgroundResource(R.drawable.circle_user_item_selected);
            ((ImageView) findViewById(R.id.iv_menu_message)).setImageResource(R.mipmap.ic_top_message_active);
        } else if (v == menuItemNotify) {
            txtCountNotify.setBackgroundResource(R.drawable.circle_user_item_selected);
            ((ImageView) findViewById(R.id.iv_menu_notify)).setImageResource(R.mipmap.ic_top_notify_active);

        } else if (v == menuItemMenu) {
            ((ImageView) findViewById(R.id.iv_menu_menu)).setImageResource(R.mipmap.ic_top_menu_active);
        }

        selectedMenuItem = v;
    }

    /**
     * A null fragment is ignored. If commit throws, for example after the activity state is saved,
     * the exception is printed and the current fragment stays. The commit is asynchronous, so the
     * new fragment is not attached on return.
     */
    public void openFragment(Fragment fragment) {
        if (fragment == null)
            return;
        try {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        } catch (Exception e) {
            System.out.println("e = " + e);
        }
    }

    public void openFragment(Fragment fragment, Bundle bundle) {
        if (fragment == null)
            return;
        try {
            // Arguments are attached before the transaction so the fragment can read the search
            // filters when it is created.
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        } catch (Exception e) {
            System.out.println("e = " + e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from any other tab first returns to the user tab instead of leaving.
        if (selectedMenuItem != menuItemUser) {
            menuItemUser.performClick();
        } else {
            if (BaseFragment.instance instanceof NUserListFragment) {
                // On the user tab, an open gift slider is closed and consumes the back press.
                if (GiftSliderManager.isOpen) {
                    ((NUserListFragment) BaseFragment.instance).giftSliderManager.hide();
                    return;
                }
            }
            // Otherwise the activity finishes only after the user confirms with Yes.
            NDialog.show(getString(R.string.askIfYouWant), NDialog.DialogTypeMultiOptions.YesCancel, () -> {
                finish();
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        updateToolbarViews();
        RingToneManager.getInstance().closeRingtone();

        // The flag is cleared before the dialog is shown, so the message appears once per time the
        // flag is set.
        if (AppControl.isShowAfterRatePopup) {
            AppControl.isShowAfterRatePopup = false;
            NDialog.show(getString(R.string.message_after_rate_app), NDialog.DialogTypeMultiOptions.OK, null);
        }

        // A pending upload exists only when a stored path is non-empty and points to an existing
        // file. On success the path is cleared, so later resumes skip this block. On error it is
        // kept, so the next resume tries again.
        if (!StringUtils.isEmpty(MyPreference.getInstance().getString(NMainActivity.this, "user_profile_image_url")) && new File(MyPreference.getInstance().getString(this, "user_profile_image_url")).exists()) {
            String profileUrl = MyPreference.getInstance().getString(NMainActivity.this, "user_profile_image_url");
            URL url = null;
            try {
                // The query carries platform, token, device id and version. If URL construction
                // throws, the error is logged and url stays null.
                url = new URL(NewServiceList.albumePhotoUpload + "/?platform=android&token=" + AppControl.Token + "&platformid=" + AppControl.GetDeviceID() + "&version=" + AppControl.VersionInfo);
            } catch (Exception e) {
                AppUtil.printError(e);
            }

            new Upload.UploadBuilder(NMainActivity.this).filePath(profileUrl).uploadUrl(url).addListener(new UploadListener() {
                @Override
                public void success() {
                    MyPreference.getInstance().setString(NMainActivity.this, "user_profile_image_url", "");
                }

                @Override
                public void error(String e) {
                    AppUtil.printError(new Exception(e));

                }
            }).load();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Search filters fall back to defaults when absent: minage 18, maxage 99, photo 3, and
        // gender from the current user's gender preference. The name and country strings may be
        // null.
        if (requestCode == TURN_USER_LIST_SEARCH_CODE && resultCode == Activity.RESULT_OK) {
            String username = data.getStringExtra("user_name");
            int minage = data.getIntExtra("minage", 18);
            int maxage = data.getIntExtra("maxage", 99);
            int photo = data.getIntExtra("photo", 3);
            String nationality = data.getStringExtra("country_code");
            int gender = data.getIntExtra("gender", NUserData.getInstance().getInfo().getGenderPref());

            Bundle bundle = new Bundle();
            bundle.putString("user_name", username);
            bundle.putInt("minage", minage);
            bundle.putInt("maxage", maxage);
            bundle.putInt("gender", gender);
            bundle.putInt("photo", photo);
            bundle.putString("country_code", nationality);
            // Switches to the user tab and replaces the list with a fresh fragment carrying the
            // filters, even if a list is already showing.
            goToUserList(bundle);
        }
    }
}
