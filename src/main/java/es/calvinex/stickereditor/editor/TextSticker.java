/*
 * Text sticker that holds one child text view and restyles it from bold, textColor, textSize and
 * textType. The setters record a changed value and call scheduleRefresh, which posts applyStyle to
 * the view's queue, so several setter calls in a row end in a single restyle. applyStyle picks one
 * of two looks. Type 2 draws an outline and glow in textColor with OutlineSpan over black glyphs,
 * and type 1 draws glyphs in textColor with a black shadow. Any other type applies only the
 * typeface and size.
 */
package es.calvinex.stickereditor.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import es.calvinex.stickereditor.R;
import unnamed.OutlineSpan;

public class TextSticker extends FrameLayout {
    public TextView textView;

    public boolean editable;
    public boolean bold;
    public int textColor;
    public int textSize;
    /**
     * Values 1 and 2 select a look in applyStyle; other values apply only typeface and size.
     */
    public int textType;
    /**
     * One span instance reused on every refresh; only its paint colors change.
     */
    public OutlineSpan span;

    /**
     * Kept as a single instance so scheduleRefresh can remove an already posted run before posting
     * again.
     */
    public final Runnable refreshTask=this::applyStyle;
    /**
     * Runs applyStyle at once, without posting it.
     */
    public static void refresh(final TextSticker container){
        container.applyStyle();
    }
    public TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Re-covers the whole text with the span after each edit, because a span with
            // exclusive bounds does not grow over characters typed at its ends; empty text gets no
            // span.
            if (s.length()>0) s.setSpan(span,0,s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    };
    public TextSticker(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TextSticker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TextSticker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * The closing applyStyle sees textType 0 and textSize 0, so it sets only the typeface and a
     * size of 0 sp until the setters run.
     */
    public final void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = null;
        if (attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.TextSticker, defStyle, 0);
        }
        // The span is built before the child view exists, so applyStyle can use it; its outline
        // thickness and shadow radius come from dimension resources.
        span=new OutlineSpan(Color.WHITE,getResources().getDimension(R.dimen.text_default_outline_thickness),getResources().getDimension(R.dimen.text_default_shadow_radius));


        // Without attributes, the sticker stays read-only.
        if (a!=null)editable= a.getBoolean(2,false);

        if (editable) {
            textView = new EditText(getContext());


            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            textView.setSingleLine(false);
            textView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        } else {
            textView = new TextView(getContext());


            textView.setFocusable(false);
            textView.setFocusableInTouchMode(false);
        }

        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setGravity(Gravity.CENTER);

        if (a != null) {
            if (a.hasValue(1))
                textView.setHint(a.getString(1));
            if (a.hasValue(0))
                textView.setHintTextColor(a.getColor(0, Color.TRANSPARENT));
        }

        if (a != null) a.recycle();
        this.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        applyStyle();

        setHapticFeedbackEnabled(true);
    }


    public boolean isBold() {
        return bold;
    }

    public final void applyStyle(){
        // Typeface.create on the current typeface only switches bold on or off and keeps the
        // family.
        textView.setTypeface(Typeface.create(textView.getTypeface(), bold?Typeface.BOLD:Typeface.NORMAL));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
        if (textType == 2) {
            // outline is drawn by the span in the text color, the glyphs themselves in black
            final int textOffset = Math.min(25, getResources().getDimensionPixelSize(R.dimen.text_default_outline_thickness));
            textView.setShadowLayer(textOffset,0,0, Color.TRANSPARENT);

            textView.setPadding(textOffset,textOffset,textOffset,textOffset);

            // With text present, the span covers all of it. With empty text, the text is cleared
            // and an editable sticker gets the watcher, so the span is added once typing starts.
            // The watcher is removed before it is added, so it is registered only once.
            if (textView.getText().length()>0)
            if (!editable){
                // A read-only TextView gets a new SpannableString copy with the span laid over all
                // of it.
                final SpannableString spannableString=new SpannableString(textView.getText());
                spannableString.setSpan(span,0,textView.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannableString);
            }else {

                ((EditText) textView).getText().setSpan(span,0,textView.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.removeTextChangedListener(textWatcher);
                textView.addTextChangedListener(textWatcher);

            }else{
                textView.setText(null);
                if (editable) textView.removeTextChangedListener(textWatcher);
                if (editable) textView.addTextChangedListener(textWatcher);
            }
            // The span's paints are recolored in place on each refresh, so a new textColor needs
            // no new span.
            span.outlinePaint.setColor(textColor);
            span.shadowPaint.setColor(textColor);
            textView.setTextColor(Color.BLACK);
        }else if (textType == 1) {
            // plain text in the text color with a black shadow
            textView.setPadding(0,0,0,0);

            if (editable){
                // The watcher is detached first, so later edits no longer add the outline back.
                textView.removeTextChangedListener(textWatcher);
                textView.setText(textView.getText().toString());
            }else{
                // Setting the plain string drops every span, including the outline left by type 2.
                textView.setText(textView.getText().toString());
            }
            textView.setTextColor(textColor);
            // Shadow radius comes from a second dimension, also capped at 25 px.
            final float maxRadius=Math.min(25, getResources().getDimensionPixelSize(R.dimen.text_default_shadow_radius2));
            textView.setShadowLayer(maxRadius,0f,0f, Color.BLACK);

        }
    }

    public final void scheduleRefresh(){
        // Removing before posting keeps at most one refresh pending, so a burst of setter calls
        // restyles once on the next pass of the queue.
        removeCallbacks(refreshTask);
        post(refreshTask);
    }

    public String getText() {
        return textView.getText().toString();
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getTextType() {
        return textType;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setBold(boolean bold) {
        if (bold != this.bold) {
            this.bold = bold;
            scheduleRefresh();
        }
    }

    /**
     * Unlike the other setters, this always schedules a refresh, even for unchanged text, so the
     * type 2 span is laid over the new text.
     */
    public void setText(String text) {
        this.textView.setText(text);
        scheduleRefresh();

    }

    public void setTextColor(int textColor) {
        if (textColor != this.textColor) {
            this.textColor = textColor;
            scheduleRefresh();
        }
    }

    public void setTextSize(int textSize) {
        if (textSize != this.textSize) {
            this.textSize = textSize;
            scheduleRefresh();
        }
    }

    public void setTextType(int textType) {

        if (textType != this.textType) {
            this.textType = textType;
            scheduleRefresh();
        }


    }
}
