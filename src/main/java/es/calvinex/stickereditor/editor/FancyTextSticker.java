/*
 * Wraps one text child in a frame so it can serve as a text sticker. init builds either an
 * editable or a read-only fancy text view, based on a styled attribute, then styles that child and
 * adds it at full width. The setters pass text, typeface and size on to that child, and setArt
 * moves a TextArt off the child and attaches a new one. The textSize field holds the last size
 * given to setTextSize; it starts at zero and is never read back from the view.
 */
package es.calvinex.stickereditor.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import es.calvinex.stickereditor.R;
import unnamed.EditableFancyText;
import unnamed.FancyTextView;
import unnamed.TextArt;

public class FancyTextSticker extends FrameLayout {
    public TextView textView;

    /**
     * Read only from the styled attribute at index 2 during init; changing it later does not
     * rebuild the child view.
     */
    public boolean editable;
    /**
     * Last size passed to setTextSize, in sp; it is zero until then, so a first call with 0
     * changes nothing.
     */
    public int textSize;
    /**
     * Currently attached art, or null until setArt is first called.
     */
    public TextArt art;

    public FancyTextSticker(Context context) {
        super(context);
        init(context, null, 0);
    }

    public FancyTextSticker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public FancyTextSticker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Must run before any other member, since every getter and setter dereferences textView; with
     * null attrs no styled array is read.
     */
    public final void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = null;
        if (attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.FancyTextSticker, defStyle, 0);
        }

        // Without attributes, editable keeps its default false and the sticker is built read-only.
        if (a!=null)editable = a.getBoolean(2,false);

        if (editable) {
            textView = new EditableFancyText(getContext());
            textView.setTextColor(Color.WHITE);

            // Multi-line text with no enter action lets the keyboard insert line breaks rather
            // than submit.
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            textView.setSingleLine(false);
            textView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        } else {
            textView = new FancyTextView(getContext());

            textView.setTextColor(Color.WHITE);

            // The read-only child can never take focus, so it never brings up a keyboard.
            textView.setFocusable(false);
            textView.setFocusableInTouchMode(false);
        }

        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setGravity(Gravity.CENTER);

        if (a != null) {
            // Index 1 holds the hint string and index 0 its color; if the color attribute is
            // missing, the default hint color is kept.
            if (a.hasValue(1))
                textView.setHint(a.getString(1));
            if (a.hasValue(0))
                textView.setHintTextColor(a.getColor(0, 0));
        }

        // The styled array is recycled only after its last read.
        if (a != null) a.recycle();
        this.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        final float dpDensity = getResources().getDisplayMetrics().density;
        // Padding is 8dp on every side; at density 2.0 this is 16 px.
        final int textOffset = Math.round(8 * dpDensity);
        textView.setPadding(textOffset, textOffset, textOffset, textOffset);
        // The shadow radius equals the padding capped at 25 px, and its color is transparent; at
        // density 3.5 the padding is 28 px but the radius is 25.
        textView.setShadowLayer(Math.min(25, textOffset), 0, 0, Color.TRANSPARENT);

        setHapticFeedbackEnabled(true);
    }

    public TextArt getArt() {
        return art;
    }

    public String getText() {
        return textView.getText().toString();
    }

    public int getTextSize() {
        return textSize;
    }

    public TextView getTextView() {
        return textView;
    }

    public Typeface getTypeface() {
        return textView.getTypeface();
    }

    public void setArt(TextArt art) {
        // Passing the art that is already set does nothing. Otherwise the old art is detached from
        // whichever fancy view type the child is, the new art is prepared and attached, and the
        // child is redrawn. A null argument reaches prepare only after the old art has been
        // detached.
        if (art!=this.art){
            if (this.art!=null){
                if (textView instanceof EditableFancyText ){
                    ((EditableFancyText)textView).detachArt(this.art);

                }
                else if (textView instanceof FancyTextView){
                    ((FancyTextView)textView).detachArt(this.art);
                }
            }
            this.art=art;
            this.art.prepare();
            if (textView instanceof EditableFancyText ){
                ((EditableFancyText)textView).attachArt(this.art);

            }
            else if (textView instanceof FancyTextView){
                ((FancyTextView)textView).attachArt(this.art);
            }
            textView.invalidate();

        }

    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextSize(int textSize) {
        // Only a changed size touches the view. The value is applied as sp, so 20 renders at 40 px
        // on a density-2 screen with the default font scale.
        if (textSize != this.textSize) {
            this.textSize = textSize;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
            textView.invalidate();
        }
    }

    public void setTypeface(Typeface tf) {
        textView.setTypeface(tf);
    }


}
