/*
 * A horizontal badge with a radar icon and a label that shows a user's live status. init builds
 * both children in code and starts the badge in the offline state. setLiveStatus then swaps the
 * background, icon and text, and starts or stops the infinite rotation on the icon.
 */
package go.dev.newui.objects;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.models.NUser;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.AppUtil;

public class NLiveLayout extends LinearLayout {
    /**
     * Holds the status last passed to setLiveStatus.
     */
    NUser.LiveStatus liveStatus;
    ImageView imgRadar;
    NTextView txtLive;

    Animation animRotation;

    public NLiveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The animation and the child views are created from the static AppControl.ActiveActivity
        // and BaseActivity.instance rather than this view's context, so both must be set before
        // this view is inflated.
        animRotation = AnimationUtils.loadAnimation(AppControl.ActiveActivity, R.anim.clockwise_rotation_infinity);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        // 8dp of padding on every side with centered children. The radar's 3dp right margin below
        // separates the icon from the label.
        int padding = AppUtil.dp2px(8);
        setPadding(padding,padding,padding,padding);
        setGravity(Gravity.CENTER);

        imgRadar = new ImageView(BaseActivity.instance);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lp.setMargins(0,0, AppUtil.dp2px(3),0);
        imgRadar.setLayoutParams(lp);

        txtLive = new NTextView(BaseActivity.instance);
        txtLive.setTextSize(16);
        txtLive.setTextColor(Color.WHITE);

        addView(imgRadar);
        addView(txtLive);

        setLiveStatus(NUser.LiveStatus.offline);
    }

    public void setLiveStatus(NUser.LiveStatus liveStatus){
        this.liveStatus = liveStatus;

        // Online and busy both spin the radar. Any other value, including null, falls into the
        // offline branch.
        if(liveStatus == NUser.LiveStatus.online){
            setBackgroundResource(R.drawable.live_online_bg);
            imgRadar.startAnimation(animRotation);
            imgRadar.setImageResource(R.mipmap.ic_live_online);
            txtLive.setText(getContext().getString(R.string.live_status_online));
        }
        else if(liveStatus == NUser.LiveStatus.busy){
            setBackgroundResource(R.drawable.live_busy_bg);
            imgRadar.startAnimation(animRotation);
            imgRadar.setImageResource(R.mipmap.ic_live_busy);
            txtLive.setText(getContext().getString(R.string.live_status_busy));
        }else{
            setBackgroundResource(R.drawable.live_offline_bg);
            // Offline cancels the animation and clears it from the icon so it stops spinning.
            animRotation.cancel();
            imgRadar.clearAnimation();
            imgRadar.setImageResource(R.mipmap.ic_live_offline);
            txtLive.setText(getContext().getString(R.string.live_status_offline));
        }
    }
}
