/*
 * Sets up a three-page image slider in a view's pager. The adapter creates one
 * PackageImagePageFragment per position and hands it the image and title found at that index in
 * two parallel arrays. The titles are read from BaseActivity.instance when the slider is built,
 * and the adapter uses that activity's support fragment manager.
 */
package go.dev.newui.objects;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.fragments.PackageImagePageFragment;

public class PackageImageSlider {
    private ViewPager         mViewPager;
    private LinearLayout      mLayout;
    private ScreenSlidePagerAdapter mPagerAdapter;
    /**
     * The page count is static, so every slider shares it, and each construction sets it to 3; it
     * must not exceed the length of res or titles.
     */
    private static int pageCount;
    public static boolean isOpen = false;

    private int[] res = { R.mipmap.slider_1, R.mipmap.slider_2, R.mipmap.slider_3 };
    /**
     * The titles are built during construction, so BaseActivity.instance must already be set, and
     * the text follows the language active at that moment.
     */
    private String[] titles = {
            BaseActivity.instance.getString(R.string.purchase_slider_call_camera),
            BaseActivity.instance.getString(R.string.purchase_slider_call_voice),
            BaseActivity.instance.getString(R.string.purchase_slider_message)};

    public PackageImageSlider(View rootView) {
        mViewPager = (ViewPager)rootView.findViewById(R.id.pager);
        pageCount = 3;
        mPagerAdapter = new ScreenSlidePagerAdapter(BaseActivity.instance.getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each request gets a fresh fragment; the state pager adapter can destroy and recreate
            // pages, and a given position always maps to the same image and title, e.g. 0 to the
            // first of each.
            Fragment fragment = new PackageImagePageFragment();
            ((PackageImagePageFragment)fragment).setFragment(res[position], titles[position]);
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
