/*
 * A TextView that applies the app font through AppUtil on construction, from code or from XML, and
 * can underline its current text.
 */
package go.dev.newui.objects;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import go.dev.newui.utility.AppUtil;

public class NTextView extends TextView {

    public NTextView(Context context) {
        super(context);
        init();
    }

    public NTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        AppUtil.setFontToView(getContext(), this);
    }

    /**
     * Underlines the current text from index 0 to its length. A later setText replaces the span,
     * so call this again after changing the text.
     */
    public void addUnderLine(){
        String text = this.getText().toString();
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        setText(content);
    }
}
