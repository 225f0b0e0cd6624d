/*
 * Shows the user's call and gift history as five swipeable tabs, each a HistoryTabFragment set to
 * one record type. The five tab buttons move the pager to the matching position and highlight the
 * chosen button. When the user's revenue data says so, a revenue summary with video, voice, gift
 * and total figures is shown. A withdraw link opens the withdraw service page in a web view.
 */
package go.dev.newui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.fragments.HistoryTabFragment;
import go.dev.newui.objects.MyViewPager;
import go.dev.newui.objects.NTextView;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.NewServiceList;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.ServiceOperator;

public class NRecordsActivity extends BaseActivity implements View.OnClickListener {
    private TextView txtGem, txtGift, txtDiamond, txtRevenue;
    private Toolbar toolbar;

    private NTextView txtWithdraw;
    private LinearLayout layoutBtnAll, layoutBtnVideo, layoutBtnVoice, layoutBtnGift, layoutBtnCoin, layoutRevenue;
    /**
     * Must equal the length of recordTypes, because getItem indexes that array by pager position.
     */
    private static final int NUM_PAGES = 5;
    private MyViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private NUserData nUser;
    /**
     * The order matches the pager positions 0 to 4 used by the tab buttons; the coin button maps
     * to "outgoing".
     */
    private String[] recordTypes = {"all", "video", "voice", "gift", "outgoing"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nrecords);

        nUser = NUserData.getInstance();

        mPager = (MyViewPager) findViewById(R.id.viewPager);
        // A state adapter, so off-screen tab fragments can be destroyed and rebuilt through
        // getItem.
        mPagerAdapter = new HistoryPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        init();
    }

    private void init() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setCurrentBackButton(findViewById(R.id.btnBack));

        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.records_title));

        layoutRevenue = (LinearLayout) findViewById(R.id.layoutRevenue);
        // The same flag decides whether the section is visible and whether its figures are filled
        // in below.
        layoutRevenue.setVisibility(nUser.getRevenue().isShowRevenue() ? View.VISIBLE : View.GONE);

        layoutBtnAll = (LinearLayout) findViewById(R.id.layoutBtnAll);
        layoutBtnAll.setOnClickListener(this);

        layoutBtnVideo = (LinearLayout) findViewById(R.id.layoutBtnVideo);
        layoutBtnVideo.setOnClickListener(this);

        layoutBtnVoice = (LinearLayout) findViewById(R.id.layoutBtnVoice);
        layoutBtnVoice.setOnClickListener(this);

        layoutBtnGift = (LinearLayout) findViewById(R.id.layoutBtnGift);
        layoutBtnGift.setOnClickListener(this);
        layoutBtnCoin = (LinearLayout) findViewById(R.id.layoutBtnCoin);
        layoutBtnCoin.setOnClickListener(this);

        txtDiamond = (TextView) findViewById(R.id.txtDiamond);
        txtGem = (TextView) findViewById(R.id.txtGem);
        txtGift = (TextView) findViewById(R.id.txtGift);
        txtRevenue = (TextView) findViewById(R.id.txtRevenue);
        txtWithdraw = (NTextView) findViewById(R.id.txtWithdraw);
        txtWithdraw.setOnClickListener(this);
        txtWithdraw.addUnderLine();

        // When hidden, the text views keep their layout defaults.
        if (nUser.getRevenue().isShowRevenue()) {
            txtDiamond.setText(nUser.getRevenue().getVideo());
            txtGem.setText(nUser.getRevenue().getVoice());
            txtGift.setText(nUser.getRevenue().getGift());
            txtRevenue.setText(getString(R.string.menu_revenue) + ": " + nUser.getRevenue().getTotal());
        }

    }

    @Override
    public void onClick(View v) {

        if (v == txtWithdraw) {
            // The shared request parameters go into the query string, with forcehtml=true added so
            // the service returns a page for the web view.
            String params = ServiceOperator.ParameterString(null);
            String url = NewServiceList.withdraw + "?" + params + "&forcehtml=true";
            Bundle param = new Bundle();
            param.putString("url", url);
            instance.startActivity(NGeneralWebViewActivity.class, param);

        } else if (v == layoutBtnAll) {
            // Each button scrolls the pager to its index with animation and then highlights
            // itself.
            mPager.setCurrentItem(0, true);
            resetBackgroundColorOfTabs(v);
        } else if (v == layoutBtnVideo) {
            mPager.setCurrentItem(1, true);
            resetBackgroundColorOfTabs(v);
        } else if (v == layoutBtnVoice) {
            mPager.setCurrentItem(2, true);
            resetBackgroundColorOfTabs(v);
        } else if (v == layoutBtnGift) {
            mPager.setCurrentItem(3, true);
            resetBackgroundColorOfTabs(v);
        } else if (v == layoutBtnCoin) {
            mPager.setCurrentItem(4, true);
            resetBackgroundColorOfTabs(v);
        }
        // Every click, including the withdraw link, is also passed on to the base activity's
        // handler.
        super.onClick(v);
    }

    /**
     * Sets all five buttons to white, then sets the clicked one to grey, so only one button is
     * highlighted at a time.
     */
    private void resetBackgroundColorOfTabs(View v) {
        try {
            layoutBtnAll.setBackgroundColor(Color.parseColor("#ffffff"));
            layoutBtnVideo.setBackgroundColor(Color.parseColor("#ffffff"));
            layoutBtnVoice.setBackgroundColor(Color.parseColor("#ffffff"));
            layoutBtnGift.setBackgroundColor(Color.parseColor("#ffffff"));
            layoutBtnCoin.setBackgroundColor(Color.parseColor("#ffffff"));
            v.setBackgroundColor(Color.parseColor("#d6d6d6"));

        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }

    private class HistoryPagerAdapter extends FragmentStatePagerAdapter {
        public HistoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * A new fragment is made for each position, with its record type taken from recordTypes by
         * that position.
         */
        @Override
        public Fragment getItem(int position) {
            HistoryTabFragment historyTabFragment = new HistoryTabFragment();
            historyTabFragment.setRecordType(recordTypes[position]);
            return historyTabFragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

}
