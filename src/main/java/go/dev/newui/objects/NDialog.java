/*
 * Builds modal, non-cancelable dialogs from app layouts: a message dialog with one or two buttons
 * whose labels come from DialogTypeMultiOptions, and a star-rating dialog. The short show overload
 * forwards to the full one with the shared BaseActivity.instance as context. Both dialogs copy the
 * window attributes and set the width to MATCH_PARENT so they span the screen. The rating dialog
 * uses the static isOpenRatePopup flag so a second copy cannot open while one is pending.
 */
package go.dev.newui.objects;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.callback.CallBack;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MyPreference;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NDialog {
    /**
     * Each constant stores a negative and a positive label, read from string resources when the
     * enum class initializes, so BaseActivity.instance must already be set by then. OK's negative
     * label is empty.
     */
    public enum DialogTypeMultiOptions {
        YesCancel(BaseActivity.instance.getString(R.string.cancel),BaseActivity.instance.getString(R.string.input_yes)),
        ConfirmCancel(BaseActivity.instance.getString(R.string.cancel), BaseActivity.instance.getString(R.string.confirm)),
        OkeyCancel(BaseActivity.instance.getString(R.string.cancel), BaseActivity.instance.getString(R.string.okey)),
        OK("", BaseActivity.instance.getString(R.string.okey));

        private String negative;
        private String positive;

        DialogTypeMultiOptions(String negative, String positive) {
            this.negative = negative;
            this.positive = positive;
        }

        public String getNegative() {
            return this.negative;
        }

        public String getPositive() {
            return this.positive;
        }

        /**
         * Enum constants are singletons, so these labels are shared by every caller. Text set here
         * stays until it is set again.
         */
        public void setDialogText(String negative, String positive){
            this.negative = negative;
            this.positive = positive;
        }
    }
    public static void show(String message, DialogTypeMultiOptions options, final CallBack back) {
        show(BaseActivity.instance, message, options, back);
    }

    //כן \ לא
    public static void show(Context context, String message, DialogTypeMultiOptions options, final CallBack back) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(false);

        WindowManager.LayoutParams wmd = new WindowManager.LayoutParams();
        wmd.copyFrom(dialog.getWindow().getAttributes());
        wmd.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(wmd);

        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        TextView btnConfirm = dialog.findViewById(R.id.btnConfirm);
        TextView btnCancel = dialog.findViewById(R.id.btnCancel);

        txtMessage.setText(message);
        // An empty negative label, which is what OK holds, removes the cancel button from the
        // layout.
        if (StringUtils.isEmpty(options.getNegative())) {
            btnCancel.setVisibility(View.GONE);
        }
        // Reloads the labels from resources on every call. The buttons then show the current
        // resource text, not the text captured at enum init or left by an earlier setDialogText.
        if(options == DialogTypeMultiOptions.YesCancel){
            options.setDialogText(BaseActivity.instance.getString(R.string.cancel), BaseActivity.instance.getString(R.string.input_yes));
        }else if (options == DialogTypeMultiOptions.ConfirmCancel){
            options.setDialogText(BaseActivity.instance.getString(R.string.cancel), BaseActivity.instance.getString(R.string.confirm));
        }else if (options == DialogTypeMultiOptions.OkeyCancel){
            options.setDialogText(BaseActivity.instance.getString(R.string.cancel), BaseActivity.instance.getString(R.string.okey));
        }else if(options == DialogTypeMultiOptions.OK){
            options.setDialogText("", BaseActivity.instance.getString(R.string.okey));
        }

        btnConfirm.setText(options.getPositive());
        btnCancel.setText(options.getNegative());

        // Confirm dismisses the dialog first and then runs the callback. A null callback is
        // allowed and is skipped; cancel only dismisses and never calls back.
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            if (back != null) {
                back.Invoke();
            }
        });

        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
    }


    /**
     * Static flag shared across all contexts. showRateUs sets it on open, and only the confirm
     * handler clears it, after a rating above zero.
     */
    public static boolean isOpenRatePopup;
    public static void showRateUs(Context context, final CallBack back) {
        if(NDialog.isOpenRatePopup){
            return;
        }
        NDialog.isOpenRatePopup = true;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_us);
        dialog.setCancelable(false);

        WindowManager.LayoutParams wmd = new WindowManager.LayoutParams();
        wmd.copyFrom(dialog.getWindow().getAttributes());
        wmd.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(wmd);

        RatingBar rate = dialog.findViewById(R.id.ratingBar);

        TextView message = dialog.findViewById(R.id.txtMessage);

        dialog.findViewById(R.id.btnConfirm).setOnClickListener(v -> {
            // getRating returns a float and the cast truncates it, so 3.5 stars becomes 3. A
            // rating of 0 makes the tap do nothing and leaves the dialog open.
            int rating = (int) rate.getRating();
            if(rating <=0){
                return;
            }
            Map<String, String> params = new HashMap<>();
            params.put("rate", String.valueOf(rating));
            // Sends the rating to the server; the response is passed to NUserData to reload the
            // user info.
            UserProcess.appRate(params, info ->  NUserData.getInstance().loadUserInfo(info));
            // This preference is written before the branch, so both outcomes record it.
            MyPreference.getInstance().setInt(context, "is_app_rate_completed", 2);
            // For example, 4 or 5 stars sets isItGoAfterRate and opens the store listing. 1 to 3
            // stars invokes back, which must be non-null here unlike in show, then shows the
            // after-rate message with a single OK button.
            if(rating > 3) {//send user to rate in the market
                BaseActivity.instance.isItGoAfterRate = true;
                AppUtil.openMarket(context);
            }else{
                back.Invoke();
                show(context.getString(R.string.message_after_rate_app), DialogTypeMultiOptions.OK, null);
            }

            isOpenRatePopup = false;
            dialog.dismiss();
        });
        dialog.show();
    }
}
