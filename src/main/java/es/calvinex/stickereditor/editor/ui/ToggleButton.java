/*
 * Button that keeps its own checked state, flips it on every click and long click, and exposes it
 * to drawables as state_checked. setChecked is the single entry point: toggle, the click overrides
 * and the XML attribute all pass through it. It refreshes the drawable state and calls the
 * listener only when the value actually changes.
 */
package es.calvinex.stickereditor.editor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatButton;

import es.calvinex.stickereditor.R;

public class ToggleButton extends AppCompatButton implements Checkable {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View view, boolean checked);
    }

    public final static int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    public boolean checked;
    public OnCheckedChangeListener checkedListener;

    public ToggleButton(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public final void initAttributes(Context c, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray values =
                    c.obtainStyledAttributes(
                            attrs,
                            R.styleable.ToggleButton,
                            defStyle, 0
                    );

            // Runs during construction, before any listener can be set, so no callback fires;
            // false matches the field default and changes nothing.
            setChecked(
                    values.getBoolean(0, false)
            );

            values.recycle();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates needs room in the array for
        // state_checked.
        final int[] states = super.onCreateDrawableState(extraSpace + 1);

        if(isChecked())
            mergeDrawableStates(states, CHECKED_STATE_SET);

        return states;
    }

    @Override
    public boolean performClick() {
        // The state flips before super runs, so an OnClickListener already sees the new value.
        toggle();
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        // A long click flips the state as well, then runs the normal long-click handling.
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
