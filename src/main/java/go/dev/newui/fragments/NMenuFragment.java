/*
 * Builds the settings menu screen. It binds the profile header, the navigation cards and a set of
 * status and notification switches to the shared NUserData singleton, and sends each tap either to
 * another screen or to a server call. updateViews copies the singleton's values into the views and
 * runs on creation (through reloadPage) and again on every resume. Switch changes reach the server
 * only after a real touch: onTouch raises the isTouched flag and updateViews lowers it, so
 * setChecked calls made during a refresh fire onCheckedChanged without sending requests. Server
 * responses are loaded back into NUserData, so the next refresh shows them.
 */
package go.dev.newui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.NHelpActivity;
import go.dev.newui.NLiveActivity;
import go.dev.newui.NProfileActivity;
import go.dev.newui.NPurchaseActivity;
import go.dev.newui.NRecordsActivity;
import go.dev.newui.NSearchActivity;
import go.dev.newui.NSettingsActivity;
import go.dev.newui.NUpdateProfileActivity;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NDialogBottom;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.CallProcess;
import go.dev.newui.services.NewServiceList;
import go.dev.newui.services.NotificationProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.LocaleManager;
import go.dev.newui.utility.MyLocale;
import go.dev.newui.utility.OpenTokConfig;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, checked-change and touch listener, so each callback tells its sources
 * apart by comparing the view reference against the stored fields.
 */
public class NMenuFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {


    private static final int PASSWORD_UPDATE_REQUEST_CODE = 0;
    private TextView txtName, txtCredit, txtSubTitle, txtBuyPackage;

    private CardView layoutProfileUpdate;
    private View layoutLiveMode;
    private CardView layoutRecords;
    private CardView layoutPurchase;
    private CardView layoutPurchase2;
    private CardView layoutSearch;

    private CardView layoutHelp, layoutExit, layoutSettings;
    private ImageView imgProfile;
    private ImageView btnProfileUpdate;
    private Switch swListing;
    private Switch swCamera, swVoice, swMesage;
    private Switch swNotifyAll, swNotifyLike, swNotifyGift, swNotifyMessage, swNotifyMissedCall;
    private NUserData nUser;
    private CardView btnFacebook, btnInstagram;

    /**
     * Gate for outgoing setting changes: set to true once any switch receives a touch event, and
     * reset to false at the start of every updateViews so that setChecked calls made during a
     * refresh are not sent to the server.
     */
    private boolean isTouched;

    /**
     * Holds the bottom list dialog built by openLangDialog; it is taken again from
     * NDialogBottom.getInstance() each time the dialog opens.
     */
    private NDialogBottom nDialog;

    public NMenuFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);


        // Each switch gets both listeners: the touch listener records a user interaction before
        // the checked-change listener decides whether to send a request.
        swListing = view.findViewById(R.id.swListing);
        swListing.setOnCheckedChangeListener(this);
        swListing.setOnTouchListener(this);
        swCamera = view.findViewById(R.id.swCamera);
        swCamera.setOnCheckedChangeListener(this);
        swCamera.setOnTouchListener(this);
        swVoice = view.findViewById(R.id.swVoice);
        swVoice.setOnCheckedChangeListener(this);
        swVoice.setOnTouchListener(this);
        swMesage = view.findViewById(R.id.swMesage);
        swMesage.setOnCheckedChangeListener(this);
        swMesage.setOnTouchListener(this);
        swNotifyAll = view.findViewById(R.id.swNotifyAll);
        swNotifyAll.setOnCheckedChangeListener(this);
        swNotifyAll.setOnTouchListener(this);
        swNotifyLike = view.findViewById(R.id.swNotifyLike);
        swNotifyLike.setOnCheckedChangeListener(this);
        swNotifyLike.setOnTouchListener(this);
        swNotifyMissedCall = view.findViewById(R.id.swNotifyMissedCall);
        swNotifyMissedCall.setOnCheckedChangeListener(this);
        swNotifyMissedCall.setOnTouchListener(this);
        swNotifyMessage = view.findViewById(R.id.swNotifyMessage);
        swNotifyMessage.setOnCheckedChangeListener(this);
        swNotifyMessage.setOnTouchListener(this);
        swNotifyGift = view.findViewById(R.id.swNotifyGift);
        swNotifyGift.setOnCheckedChangeListener(this);
        swNotifyGift.setOnTouchListener(this);



        // The views below read from this shared user object, so it must be assigned before
        // reloadPage runs at the end of this method.
        nUser = NUserData.getInstance();

        layoutProfileUpdate = view.findViewById(R.id.layoutProfileUpdate);
        layoutProfileUpdate.setOnClickListener(this);

        layoutExit = view.findViewById(R.id.layoutExit);
        // The exit card stays hidden here, so the logout branch in onClick can only be reached
        // once the card is made visible.
        layoutExit.setVisibility(View.GONE);
        layoutExit.setOnClickListener(this);

        layoutLiveMode = view.findViewById(R.id.layoutLiveMode);
        layoutLiveMode.setOnClickListener(this);

        layoutHelp = view.findViewById(R.id.layoutHelp);
        layoutHelp.setOnClickListener(this);
        layoutSettings = view.findViewById(R.id.layoutSettings);
        layoutSettings.setOnClickListener(this);

        layoutRecords = view.findViewById(R.id.layoutRecords);
        layoutRecords.setOnClickListener(this);
        layoutPurchase = view.findViewById(R.id.layoutPurchase);
        layoutPurchase.setOnClickListener(this);
        layoutPurchase2 = view.findViewById(R.id.layoutPurchase2);
        layoutPurchase2.setOnClickListener(this);

        layoutSearch = view.findViewById(R.id.layoutSearch);
        layoutSearch.setOnClickListener(this);

        txtBuyPackage = view.findViewById(R.id.txtBuyPackage);
        txtSubTitle = view.findViewById(R.id.txtSubTitle);
        txtName = view.findViewById(R.id.txtName);
        txtCredit = view.findViewById(R.id.txtCredit);

        imgProfile = view.findViewById(R.id.imgProfile);
        imgProfile.setOnClickListener(this);
        btnProfileUpdate = view.findViewById(R.id.btnProfileUpdate);
        btnProfileUpdate.setOnClickListener(this);
        btnFacebook = view.findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(this);
        btnInstagram = view.findViewById(R.id.btnInstagram);
        btnInstagram.setOnClickListener(this);

        // These three values are set only when the view is created and are not touched by
        // updateViews, so a change in subscription or live mode shows only after the view is
        // rebuilt.
        txtSubTitle.setVisibility(nUser.getFinance().isSubscription() ? View.GONE : View.VISIBLE);

        layoutLiveMode.setVisibility(nUser.getStatus().isLiveMode() ? View.VISIBLE : View.GONE);

        // Subscribers see the coin-purchase label; everyone else sees the subscription offer.
        txtBuyPackage.setText(getString(nUser.getFinance().isSubscription() ? R.string.menu_get_coin : R.string.purchase_title_subscription));

        // First sync of the switch states; isTouched is still false, so the setChecked calls
        // inside send no requests.
        reloadPage();

        return view;
    }


    /**
     * Dispatches by reference equality. The profile image opens the user's own profile, passing
     * their id as the userID extra. The purchase and search cards start from BaseActivity.instance
     * with startActivityForResult, so the hosting activity, not this fragment, receives the
     * result.
     */
    @Override
    public void onClick(View view) {

        if (view == btnProfileUpdate) {
            startActivity(NUpdateProfileActivity.class);
        } else if (view == layoutHelp) {

            startActivity(NHelpActivity.class);

        } else if (view == layoutSettings) {
            startActivity(NSettingsActivity.class);
        } else if (view == layoutRecords) {
            startActivity(NRecordsActivity.class);
        } else if (view == layoutPurchase) {

            // Started from the hosting activity so that the result arrives there under
            // TURN_USER_LIST_REQUEST_CODE; both purchase cards behave the same way.
            Activity activity = BaseActivity.instance;
            Intent intent = new Intent(activity, NPurchaseActivity.class);
            activity.startActivityForResult(intent, BaseActivity.TURN_USER_LIST_REQUEST_CODE);

        } else if (view == layoutPurchase2) {

            Activity activity = BaseActivity.instance;
            Intent intent = new Intent(activity, NPurchaseActivity.class);
            activity.startActivityForResult(intent, BaseActivity.TURN_USER_LIST_REQUEST_CODE);

        } else if (view == layoutSearch) {

            AnalyticsController.getInstance().sendActionToFirebase("search_settings", "", "");

            Activity activity = BaseActivity.instance;
            Intent intent = new Intent(activity, NSearchActivity.class);
            activity.startActivityForResult(intent, BaseActivity.TURN_USER_LIST_SEARCH_CODE);

        } else if (view == btnFacebook) {
            openFacebook();
        } else if (view == btnInstagram) {
            openInstagram();
        } else if (view == imgProfile) {
            Activity activity = BaseActivity.instance;
            Intent intent = new Intent(activity, NProfileActivity.class);
            intent.putExtra("userID", nUser.getInfo().getId());
            startActivity(intent);
        } else if (view == layoutProfileUpdate) {
            startActivity(NUpdateProfileActivity.class);
        } else if (view == layoutExit) {

            // Logout runs only when the user picks Yes in the confirmation dialog.
            NDialog.show(getString(R.string.app_exit), NDialog.DialogTypeMultiOptions.YesCancel, () -> {
                AppUtil.logOut(BaseActivity.instance);
            });

        } else if (view == layoutLiveMode) {
            // Requests a live session. The callback copies the session id, token, call key and
            // live id into static OpenTokConfig fields, marks the call as started by the other
            // side, and then opens the live screen.
            CallProcess.liveMode(arg -> {

                System.out.println("arg = " + arg);
                try {

                    JSONObject callInfo = arg.getJSONObject("callInfo");

                    // getString throws JSONException when call_type is missing, so a response
                    // without it ends in the catch block before any OpenTokConfig field changes.
                    callInfo.getString("call_type");

                    System.out.println("Cheeky : " + callInfo);

                    // The fields are assigned one at a time; if a later key is missing, the
                    // earlier fields keep their new values and the live screen is not opened.
                    OpenTokConfig.SESSION_ID = callInfo.getString("session_id");
                    OpenTokConfig.TOKEN = callInfo.getString("call_token");
                    OpenTokConfig.CALL_KEY = callInfo.getString("call_key");
                    OpenTokConfig.LIVE_ID = callInfo.getString("live_id");

                    OpenTokConfig.whoCall = OpenTokConfig.WhoCall.other;

                    BaseActivity.instance.startActivity(NLiveActivity.class);

                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            });

        }

    }

    @Override
    public void reloadPage() {
        updateViews();
    }

    /**
     * Order matters: isTouched is cleared first because every setChecked below that changes a
     * switch's state fires onCheckedChanged at once.
     */
    private void updateViews() {

        isTouched = false;

        txtName.setText(nUser.getInfo().getUserName());

        txtCredit.setText(nUser.getFinance().getCredit());

        swListing.setChecked(nUser.getStatus().isListed());

        swCamera.setChecked(nUser.getStatus().isStatusVideo());
        swVoice.setChecked(nUser.getStatus().isStatusVoice());
        swMesage.setChecked(nUser.getStatus().isStatusMessage());

        swNotifyAll.setChecked(nUser.getNotify().isAll());
        swNotifyLike.setChecked(nUser.getNotify().isLike());
        swNotifyGift.setChecked(nUser.getNotify().isGift());
        swNotifyMessage.setChecked(nUser.getNotify().isMessage());
        swNotifyMissedCall.setChecked(nUser.getNotify().isMissedCall());

        // Glide is tied to the hosting activity's lifecycle rather than to this fragment's.
        Glide.with(BaseActivity.instance).load(nUser.getInfo().getPhoto()).into(imgProfile);

    }

    /**
     * Sends the switch's new state for a user status type as action "1" (on) or "0" (off); for
     * example, turning swCamera on posts type=mobile_video with action=1. The response is loaded
     * back into NUserData. Returns without a request when the change did not follow a touch.
     */
    private void makeRequestApplyToChanged(NewServiceList.UserStatusType type, Switch switchView) {

        if (!isTouched) return;

        HashMap<String, String> param = new HashMap<>();
        param.put("type", type.toString());
        param.put("action", switchView.isChecked() ? "1" : "0");
        NotificationProcess.applyToChangingSetting(param, arg -> {
            NUserData.getInstance().loadUserInfo(arg);
            System.out.println("");
        });

    }

    /**
     * Builds the same request as the status overload but keyed by a notification type; Java
     * chooses the overload from the enum type passed in.
     */
    private void makeRequestApplyToChanged(NewServiceList.NotificationType type, Switch switchView) {

        if (!isTouched) return;

        HashMap<String, String> param = new HashMap<>();
        param.put("type", type.toString());
        param.put("action", switchView.isChecked() ? "1" : "0");
        NotificationProcess.applyToChangingSetting(param, arg -> {
            NUserData.getInstance().loadUserInfo(arg);
            System.out.println("");
        });

    }

    /**
     * After any branch, updateSwitch applies again the dependency of the four specific
     * notification switches on swNotifyAll, so it also runs during refreshes made in code.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView == swListing) {
            makeRequestApplyToChanged(NewServiceList.UserStatusType.is_listed, swListing);
        } else if (buttonView == swCamera) {
            makeRequestApplyToChanged(NewServiceList.UserStatusType.mobile_video, swCamera);
        } else if (buttonView == swVoice) {
            makeRequestApplyToChanged(NewServiceList.UserStatusType.mobile_voice, swVoice);
        } else if (buttonView == swMesage) {
            makeRequestApplyToChanged(NewServiceList.UserStatusType.message, swMesage);
        } else if (buttonView == swNotifyAll) {
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_all, swNotifyAll);
        } else if (buttonView == swNotifyGift) {
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_gift, swNotifyGift);
        } else if (buttonView == swNotifyLike) {
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_like, swNotifyLike);
        } else if (buttonView == swNotifyMissedCall) {
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_missedcall, swNotifyMissedCall);
        } else if (buttonView == swNotifyMessage) {
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_message, swNotifyMessage);
        }
        updateSwitch();
    }

    /**
     * Enables the like, gift, message and missed-call switches only while the master notification
     * switch is on; their checked states are left as they are.
     */
    private void updateSwitch() {

        if (swNotifyAll.isChecked()) {
            swNotifyLike.setEnabled(true);
            swNotifyGift.setEnabled(true);
            swNotifyMessage.setEnabled(true);
            swNotifyMissedCall.setEnabled(true);
        } else {
            swNotifyLike.setEnabled(false);
            swNotifyGift.setEnabled(false);
            swNotifyMessage.setEnabled(false);
            swNotifyMissedCall.setEnabled(false);
        }
    }

    /**
     * The dialog rows are ten language names followed by a cancel row. The item id picks the
     * locale by its place, so the array order and the id checks must stay in step; any id outside
     * 0–9, such as one for the final cancel row, matches no branch and does nothing.
     */
    private void openLangDialog() {
        nDialog = NDialogBottom.getInstance();
        nDialog.addList(new String[]{
                MyLocale.tr.getLanguage(),
                MyLocale.en.getLanguage(),
                MyLocale.es.getLanguage(),
                MyLocale.fr.getLanguage(),
                MyLocale.ru.getLanguage(),
                MyLocale.it.getLanguage(),
                MyLocale.ar.getLanguage(),
                MyLocale.uk.getLanguage(),
                MyLocale.pt.getLanguage(),
                MyLocale.de.getLanguage(),
                getString(R.string.give_up)});
        nDialog.addOnClickItemListener((parent, clickedView, position, id) -> {
            if (id == 0) {
                updateResources(MyLocale.tr.toString());
            } else if (id == 1) {
                updateResources(MyLocale.en.toString());
            } else if (id == 2) {
                updateResources(MyLocale.es.toString());
            } else if (id == 3) {
                updateResources(MyLocale.fr.toString());
            } else if (id == 4) {
                updateResources(MyLocale.ru.toString());
            } else if (id == 5) {
                updateResources(MyLocale.it.toString());
            } else if (id == 6) {
                updateResources(MyLocale.ar.toString());
            } else if (id == 7) {
                updateResources(MyLocale.uk.toString());
            } else if (id == 8) {
                updateResources(MyLocale.pt.toString());
            } else if (id == 9) {
                updateResources(MyLocale.de.toString());
            }
        });
        nDialog.show(BaseActivity.instance);
    }

    private void updateResources(final String code) {

        // Returns quietly when the chosen code equals the current default language, so no
        // confirmation is shown.
        if (Locale.getDefault().getLanguage().equals(code)) return;

        NDialog.show(getString(R.string.settings_change_lang), NDialog.DialogTypeMultiOptions.YesCancel, () -> {
            // Sets the new locale through LocaleManager, then has AppUtil apply the language
            // change to the hosting activity.
            LocaleManager.setNewLocale(getActivity(), code);
            AppUtil.onChangeLang(BaseActivity.instance);
        });

    }

    public void openFacebook() {
        // Any failure to start a viewer, such as no app that can handle the link, is swallowed, so
        // the tap just does nothing.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp")));
        } catch (Exception ignored) {
        }
    }

    public void openInstagram() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/exampleapp")));
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false so the touch still reaches the switch and toggles it; this only records that
     * the next checked change comes from the user.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        isTouched = true;
        return false;
    }

    /**
     * Refreshes from NUserData every time the screen comes back, so changes made in the screens
     * opened from here show up; this also resets isTouched.
     */
    @Override
    public void onResume() {
        AnalyticsController.getInstance().sendScreenView(getActivity(), "Settings Menu");
        updateViews();
        super.onResume();
    }


}
