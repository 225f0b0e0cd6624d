/*
 * A transparent progress dialog with a custom layout whose loading image spins with an endlessly
 * repeating rotation set up in the constructor. dismiss() closes the dialog first, then detaches
 * and cancels the animation, and ignores any error from that cleanup.
 */
package go.dev.newui.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lordetra.cheeky.R;

public class MyProgress extends Dialog {

    ImageView imgLoading;
    Animation rotate;

    /**
     * isCancel decides whether the back key can dismiss the dialog.
     */
    public MyProgress(Context context, boolean isCancel) {
        super(context);
        setContentView(R.layout.layout_custom_main_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(isCancel);
        rotate = AnimationUtils.loadAnimation(context, R.anim.clockwise_rotation_infinity);
        imgLoading = (ImageView) findViewById(R.id.imgLoading);
        imgLoading.setAnimation(rotate);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        try {
            imgLoading.setAnimation(null);
            rotate.cancel();
        } catch (Exception err) {
        }

    }
}
