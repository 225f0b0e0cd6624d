/*
 * An AppCompatTextView that loads the Champagne_Bold font from assets each time one is
 * constructed, and can underline its whole current text.
 */
package go.dev.newui.objects;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

public class NTitleTextView extends android.support.v7.widget.AppCompatTextView {

    public NTitleTextView(Context context) {
        super(context);
        init();
    }

    public NTitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){

        // The font file must exist at this asset path; createFromAsset fails when it is missing.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Champagne_Bold.ttf"));
    }

    /**
     * Wraps the current text in a SpannableString with an underline from 0 to its length. A later
     * setText drops the underline.
     */
    public void addUnderLine(){
        String text = this.getText().toString();
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        setText(content);
    }
}
