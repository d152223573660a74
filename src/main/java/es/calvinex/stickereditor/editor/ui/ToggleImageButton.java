/*
 * Image button with the same toggle behaviour as ToggleButton: it holds a checked flag, flips it
 * on click and long click, and adds state_checked to its drawable state so selectors can show it.
 * Every change goes through setChecked, which acts only when the value differs, refreshing the
 * drawables and then calling the listener.
 */
package es.calvinex.stickereditor.editor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

import es.calvinex.stickereditor.R;

public class ToggleImageButton extends AppCompatImageButton implements Checkable {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View view, boolean checked);
    }

    public final static int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    public boolean checked;

    public OnCheckedChangeListener checkedListener;

    public ToggleImageButton(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public final void initAttributes(Context c, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray values =
                    c.obtainStyledAttributes(
                            attrs, 
                            R.styleable.ToggleImageButton, 
                            defStyle, 
                            0
                    );

            // Read while constructing, when no listener exists yet; a false value equals the field
            // default and does nothing.
            setChecked(values.getBoolean(0, false));

            values.recycle();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks the superclass for one spare slot so state_checked can be merged into the returned
        // array.
        final int[] states = super.onCreateDrawableState(extraSpace + 1);

        if(isChecked())
            mergeDrawableStates(states, CHECKED_STATE_SET);

        return states;
    }

    @Override
    public boolean performClick() {
        // Toggling happens before super.performClick, so click listeners read the updated state.
        toggle();
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        // Long clicks toggle too, before the normal long-click handling.
        toggle();
        return super.performLongClick();
    }

    @Override
    public void setChecked(boolean value) {
        if(value != checked) {
            checked = value;
            refreshDrawableState();
            if (checkedListener != null) {
                checkedListener.onCheckedChanged(this, checked);
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener c) {
        checkedListener = c;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
