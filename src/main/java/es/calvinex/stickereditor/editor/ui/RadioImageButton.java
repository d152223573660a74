/*
 * An image button that becomes checked on a click or long click and exposes
 * android.R.attr.state_checked to its drawables, so state-list resources can style it. A click
 * never unchecks it; only setChecked(false) or toggle() can. The listener is told about each real
 * change of state, and it is called before the click listeners.
 */
package es.calvinex.stickereditor.editor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import es.calvinex.stickereditor.R;

public class RadioImageButton extends AppCompatImageButton implements Checkable {

    /**
     * The state that onCreateDrawableState adds to the drawable state while the button is checked.
     */
    public static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    public boolean checked = false;

    public OnCheckedChangeListener listener;

    public RadioImageButton(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public RadioImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public RadioImageButton(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initAttributes(context, attrs, style);
    }

    public final void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (null != attrs) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ToggleImageButton, defStyleAttr, 0);
            // Index 0 of R.styleable.ToggleImageButton. No listener is set yet, so no callback
            // fires here.
            setChecked(ta.getBoolean(0, false));
            ta.recycle();
        }
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so mergeDrawableStates has room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    public boolean performClick() {
        // Checking first means both the checked listener and the click listeners already see the
        // new state.
        setChecked(true);
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        setChecked(true);
        return super.performLongClick();
    }

    @Override
    public void setChecked(boolean checked) {
        // Repeated calls with the same value do nothing, so the listener fires only on an actual
        // change.
        if (checked != this.checked) {
            this.checked = checked;
            refreshDrawableState();
            if (null != listener) {
                listener.onCheckedChanged(this, this.checked);
            }
        }
    }

    public void setOnCheckedChangeListener(@Nullable OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike clicks, this can clear the checked state.
     */
    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View view, boolean checked);
    }
}
