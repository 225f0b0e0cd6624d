/*
 * Drives a gift picker panel inside a given layout. init loads the gifts from the local database,
 * gives the ViewPager one page whose fragment reports taps back through Invoke, and leaves the
 * panel hidden. show opens it for a target user, and Invoke stores the picked gift and updates the
 * message and icon. The send button posts both ids through UserProcess.giftSend. When the result
 * is true, a grow animation plays and its end calls hide, which resets the selection and the views
 * and fires the optional close callback. BaseActivity.instance must be set before construction.
 */
package go.dev.newui.objects;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.fragments.slider.GiftPartPageFragment;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class GiftSliderManager implements View.OnTouchListener, CallBackWithArgument<DBModel.Gift> {

    /**
     * Static and so shared by every instance; set to 1 only when gifts exist, and read by the
     * adapter as its page count.
     */
    private static int pageCount;

    private LinearLayout mLayout;

    private LinearLayout mLayoutGiftAnimLayout;
    private LinearLayout mLayoutSendArea;

    private ViewPager mViewPager;

    private TextView mTxtMessage;
    private ImageButton mBtnSend;
    private ImageView mSelectedGiftIcon;
    private ImageView mImgAnimGift;

    private ScreenSlidePagerAdapter mPagerAdapter;

    private String selectedUserID;
    private String selectedGiftID;
    private DBModel.Gift selectedGift;

    private List<DBModel.Gift> giftList;

    /**
     * Static, true between show and hide, so other code can check the panel without holding a
     * reference.
     */
    public static boolean isOpen;

    /**
     * When it is set and a Gift object is selected, it replaces the toast after a successful send.
     */
    private CallBackWithArgument<DBModel.Gift> onSendGiftCallback;
    /**
     * Runs at the end of every hide, including the one at the end of init and the one after each
     * send animation.
     */
    private CallBack callBack;

    /**
     * isAvaible
     * Check the count of gifts, if count is less than 1 than set isAvaible false, else set isAvaible to true
     */
    private boolean isAvaible;

    public GiftSliderManager(View view, CallBack callBack) {
        init(view, callBack);
    }

    public GiftSliderManager(View view) {
        init(view, null);
    }

    private Animation giftGrowAnim;

    /**
     * view must be a LinearLayout holding every id looked up below; the casts fail otherwise.
     */
    private void init(View view, CallBack callBack) {

        mLayout = (LinearLayout) view;
        mViewPager = (ViewPager) view.findViewById(R.id.pager);

        mLayoutGiftAnimLayout = (LinearLayout) view.findViewById(R.id.layoutGiftAnimLayout);
        mLayoutSendArea = (LinearLayout) view.findViewById(R.id.layoutSendArea);
        mLayoutSendArea.setVisibility(View.GONE);
        mLayoutGiftAnimLayout.setVisibility(View.GONE);

        mSelectedGiftIcon = (ImageView) view.findViewById(R.id.imgSelectedGiftIcon);
        mSelectedGiftIcon.setVisibility(View.GONE);

        mImgAnimGift = (ImageView) view.findViewById(R.id.imgAnimGift);
        mTxtMessage = (TextView) view.findViewById(R.id.txtMessage);

        mBtnSend = (ImageButton) view.findViewById(R.id.btnSend);

        mLayout.setOnTouchListener(this);

        selectedUserID = "";

        mSelectedGiftIcon.setVisibility(View.GONE);

        this.callBack = callBack;

        // Read once, so later database changes are not seen by this instance; size is used at
        // once, so the result must be non-null.
        giftList = MatDB.getInstance(BaseActivity.instance).getGifts();
        isAvaible = (giftList.size() > 0);
        // With no gifts no adapter is set, so the pager stays empty and onlySendGiftAnimation
        // returns early.
        if(isAvaible) {
            pageCount = 1;
            mPagerAdapter = new ScreenSlidePagerAdapter(BaseActivity.instance.getSupportFragmentManager());
            mViewPager.setAdapter(mPagerAdapter);
        }
        // Nothing is sent unless show has set a user and a gift id has been picked. hide resets
        // both to "", so a selection does not survive closing the panel.
        mBtnSend.setOnClickListener(v -> {
            if (!StringUtils.isEmpty(selectedUserID) && !StringUtils.isEmpty(selectedGiftID)) {
                Map<String, String> params = new HashMap<>();
                params.put("id", selectedUserID);
                params.put("gift_id", selectedGiftID);
                params.put("content", "");

                UserProcess.giftSend(params, response -> {
                    try {
                        // The event name carries the gift id, for example send_gift_7. It is sent
                        // before the result is checked, so it also fires when the result is false.
                        AnalyticsController.getInstance().sendActionToFirebase("send_gift_" + selectedGiftID, "", "");
                        NUserData.getInstance().loadUserInfo(response);

                        // A missing or non-boolean result throws JSONException, which is logged;
                        // the animation and the confirmation are then skipped.
                        if (response.getBoolean("result")) {
                            beginSendGiftAnimation();

                            // A toast confirms the send instead when no callback is set or only an
                            // id was selected.
                            if (onSendGiftCallback != null && selectedGift != null)
                                onSendGiftCallback.Invoke(selectedGift);
                            else
                                Toast.makeText(BaseActivity.instance, BaseActivity.instance.getString(R.string.gift_sent), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        AppUtil.printError(ex);
                    }
                });
            }
        });

        // Starts the panel closed with cleared fields; this also invokes callBack once during
        // construction.
        hide();
    }

    /**
     * Only the outer layout and the send area are shown; the message and icon keep whatever hide
     * left, which is empty.
     */
    public void show(String selectedUserID) {
        mLayout.setVisibility(View.VISIBLE);
        mLayoutSendArea.setVisibility(View.VISIBLE);
        this.selectedUserID = selectedUserID;
        isOpen = true;

        AnalyticsController.getInstance().sendActionToFirebase("gifts_page_visit", "", "");
    }

    /**
     * Undoes everything that show, Invoke and the animation set, dropping the animation before
     * clearing the selection.
     */
    public void hide() {
        mLayoutGiftAnimLayout.setVisibility(View.GONE);
        mSelectedGiftIcon.setVisibility(View.GONE);
        mLayout.setVisibility(View.GONE);
        mLayoutSendArea.setVisibility(View.GONE);
        giftGrowAnim = null;
        mImgAnimGift.clearAnimation();
        isOpen = false;
        mTxtMessage.setText("");
        selectedGift = null;
        selectedGiftID = "";
        selectedUserID = "";
        if (callBack != null) callBack.Invoke();
    }

    /**
     * Swaps the send area for the animated gift. The animation is attached to the view rather than
     * started here, and its end calls hide, so every send closes the panel.
     */
    private void beginSendGiftAnimation() {
        mLayoutGiftAnimLayout.setVisibility(View.VISIBLE);
        mSelectedGiftIcon.setVisibility(View.VISIBLE);
        mLayoutSendArea.setVisibility(View.GONE);
        giftGrowAnim = AnimationUtils.loadAnimation(BaseActivity.instance, R.anim.grow_and_alpha_anim);
        giftGrowAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) { }
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationEnd(Animation animation) { hide(); }

        });
        mImgAnimGift.setAnimation(giftGrowAnim);
    }

    /**
     * Plays the send animation for the gift with the given id
     */
    public void onlySendGiftAnimation(int id) {

        // With no gifts loaded there is nothing to match.
        if (giftList.size() == 0)
            return ;

        DBModel.Gift gift = null;
        for (DBModel.Gift item: giftList) {
            // Ids are compared as strings, so 5 matches a gift whose id is "5" but not one whose
            // id is "05". An id with no match does nothing.
            if (item.id.equals(String.valueOf(id))) {
                gift = item;
                break;
            }
        }

        if (gift != null) {
            mLayout.setVisibility(View.VISIBLE);
            selectedGiftID = gift.id;
            // Drawables are found by name, for example gift_5 for id 5.
            mImgAnimGift.setImageResource(AppUtil.getDrawableByName(BaseActivity.instance, "gift_" + gift.id));
            beginSendGiftAnimation();
        }
    }

    /**
     * Holds a single callback; a later call replaces the earlier one.
     */
    public void addOnSendGiftCallback(CallBackWithArgument<DBModel.Gift> callBack){
        this.onSendGiftCallback = callBack;
    }

    /**
     * A touch down above the pager area, with a 70 pixel margin, hides the panel. With a layout
     * 1000 tall and a pager 400 tall the limit is 530, so y 300 hides and y 600 does not.
     * Returning false leaves the touch unconsumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(motionEvent.getY() < (mLayout.getMeasuredHeight() - (mViewPager.getMeasuredHeight() + 70))){
                    hide();
                }
                break;
        }
        return false;
    }

    /**
     * Called by the page fragments when a gift is tapped. The message joins the quoted gift name,
     * the gift string, the price and the coin string with spaces.
     */
    @Override
    public void Invoke(DBModel.Gift gift) {

        if (mTxtMessage != null) {
            selectedGift = gift;
            selectedGiftID = selectedGift.id;
            mTxtMessage.setText("\"" + gift.name + "\" " + BaseActivity.instance.getString(R.string.gift) + " " + gift.price + " " + BaseActivity.instance.getString(R.string.coin));
            mImgAnimGift.setImageResource(AppUtil.getDrawableByName(BaseActivity.instance, "gift_" + gift.id));
            mSelectedGiftIcon.setImageResource(AppUtil.getDrawableByName(BaseActivity.instance, "gift_" + gift.id));
            mSelectedGiftIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every page is a new fragment given the whole gift list and this manager as its tap callback,
     * so one page shows all gifts.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            GiftPartPageFragment giftPartPageFragment = new GiftPartPageFragment();
            giftPartPageFragment.setFragment(giftList, GiftSliderManager.this);
            return giftPartPageFragment;
        }


        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
