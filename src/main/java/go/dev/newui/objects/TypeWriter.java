package go.dev.newui.objects;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Animates TextView by adding a character every number of milliseconds.
 * <p>
 * <br>Usage<br>
 * <p>
 * <pre>
 * {@code
 *  TypeWriter writer = (TypeWriter) findViewById(R.id.writer);
 *  writer.setCharacterDelay(75);
 *  writer.animateText("Some text here");
 * }
 * </pre>
 */
public class TypeWriter extends AppCompatTextView {

    // Text currently being animated
    private CharSequence mText;
    // Current character index in text animation
    private int mIndex;
    //Default time delay
    private long mDelay = 100;
    //Default time delete
    private long mDelayDelete = 50;
    //Handler to update text
    private Handler mHandler = new Handler();

    /**
     * Constructor
     */
    public TypeWriter(Context context) {
        super(context);
    }

    /**
     * Constructor
     */
    public TypeWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Words shown in turn; after the last one the cycle wraps back to the first.
     */
    CharSequence[] words;
    int wordIndex = 0;

    void goAnotherWord() {
        wordIndex++;
        if (wordIndex >= words.length) {
            wordIndex = 0;
        }
        mText = words[wordIndex];
        mIndex = 0;
        TypeWriter.this.setText("");
        // Cleared first so only one typing chain runs at a time.
        mHandler.removeCallbacks(characterIncrease);
        mHandler.postDelayed(characterIncrease, mDelay);
    }

    /**
     * Adds one character to the shown text per run.
     */
    private Runnable characterIncrease = new Runnable() {
        @Override
        public void run() {
            // Shows mIndex characters, then advances; for "ab" the runs show "", "a", "ab", and
            // mIndex 3 starts deletion.
            TypeWriter.this.setText(mText.subSequence(0, mIndex++));
            if (mIndex <= mText.length()) {
                mHandler.postDelayed(characterIncrease, mDelay);
            } else {
                deleteCurrentText();
            }
        }
    };

    /**
     * Removes one character from the shown text per run.
     */
    private Runnable characterDecrease = new Runnable() {
        @Override
        public void run() {
            // Starts at the full length and shrinks to ""; mIndex then drops to -1, which moves on
            // to the next word.
            TypeWriter.this.setText(mText.subSequence(0, mIndex--));
            if (mIndex <= mText.length() && mIndex >= 0) {
                mHandler.postDelayed(characterDecrease, mDelayDelete);
            } else {
                goAnotherWord();
            }
        }
    };

    void deleteCurrentText() {
        mIndex = mText.length();
        mHandler.removeCallbacks(characterIncrease);
        // The full word stays visible for 500 ms before deleting starts.
        mHandler.postDelayed(characterDecrease, 500);
    }

    /**
     * Starts the animations for the given text.
     */
    public void animateText(CharSequence... txt) {
        words = txt;
        // An empty call leaves the previous text in place; wordIndex is kept as it stands, unless
        // it lies past the end of the new list, which then starts over at its first word.
        if (wordIndex >= txt.length)
            wordIndex = 0;
        if (txt.length > 0)
            mText = txt[wordIndex];
        mIndex = 0;

        TypeWriter.this.setText("");
        mHandler.removeCallbacks(characterIncrease);
        mHandler.removeCallbacks(characterDecrease);
        mHandler.postDelayed(characterIncrease, mDelay);
    }

    /**
     * Both chains repost themselves, so they are removed when the view leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(characterIncrease);
        mHandler.removeCallbacks(characterDecrease);
    }

    /**
     * Sets the amount of time before displaying the next character.
     */
    public void setCharacterDelay(long millis) {
        mDelay = millis;
    }
}
