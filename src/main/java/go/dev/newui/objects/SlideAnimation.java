/*
 * Shows and hides a view group with two loaded animations and tracks whether it is open. An
 * AnimBuilder collects the context, the layout and a default-open flag; it hides the layout as
 * soon as the layout is set, and load creates the animator. slideUp makes the layout visible when
 * its animation starts. slideDown runs only while the layout is open and sets it GONE when its
 * animation ends. Both reuse the same Animation objects, so each call replaces the listener left
 * by the previous one.
 */
package go.dev.newui.objects;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lordetra.cheeky.R;

public class SlideAnimation {

    private ViewGroup animLayout;
    private boolean isDefaultOpen;
    /**
     * Starts false whatever the builder says, so slideDown does nothing until a slideUp has begun.
     */
    private boolean isFooterOpen;
    private Animation slideUp;
    private Animation slideDown;
    private Context context;

    public SlideAnimation(AnimBuilder builder) {
        this.context = builder.context;
        this.isDefaultOpen = builder.isDefaultOpen;
        this.animLayout = builder.animLayout;

        slideUp = AnimationUtils.loadAnimation(context, R.anim.common_layout_show);
        slideDown = AnimationUtils.loadAnimation(context, R.anim.common_layout_hide);

        isFooterOpen = false;
    }

    public ViewGroup getAnimLayout() {
        return animLayout;
    }

    public Context getContext() {
        return context;
    }

    public void slideBy(boolean isShow) {
        if (isShow)
            slideUp();
        else
            slideDown();
    }

    /**
     * There is no open check, so calling this while open restarts the show animation.
     */
    public void slideUp() {
        animLayout.startAnimation(slideUp);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animLayout.setVisibility(View.VISIBLE);
                isFooterOpen = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isFooterOpen = true;
                animLayout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void slideDown() {
        // Skips the call when closed, for example right after construction, so the hide animation
        // never plays on a layout that is already gone.
        if (!isFooterOpen)
            return;
        animLayout.startAnimation(slideDown);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isFooterOpen = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isFooterOpen = false;
                // Visibility changes only at the end, so the layout stays visible while it
                // animates out.
                animLayout.setVisibility(View.GONE);
                animLayout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public static class AnimBuilder {

        private Context context;
        private ViewGroup animLayout;
        private boolean isDefaultOpen;

        public AnimBuilder(Context context) {
            this.context = context;
        }

        public AnimBuilder setAnimLayout(ViewGroup animLayout) {
            this.animLayout = animLayout;
            // The layout is hidden here, before the animator exists, so it must be non-null, and
            // it starts closed to match isFooterOpen being false.
            this.animLayout.setVisibility(View.GONE);
            return this;
        }

        public AnimBuilder setDefaultOpen(boolean isDefaultOpen) {
            this.isDefaultOpen = isDefaultOpen;
            return this;
        }

        /**
         * The context given to the builder must be non-null, because the constructor loads both
         * animations from it.
         */
        public SlideAnimation load() {
            return new SlideAnimation(this);
        }
    }
}
