/*
 * Forwards raw finger-down and finger-up events from the cropper's inner image and overlay views
 * to two optional listeners. The forwarded events are never consumed, so the base CropImageView
 * still handles its cropping gestures. Each listener receives this view together with the event.
 */
package es.calvinex.stickereditor.editor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.theartofdev.edmodo.cropper.CropImageView;

import es.calvinex.stickereditor.R;

public class EditorCropImageView extends CropImageView {

    public OnTouchDownListener onTouchDownListener;
    public OnTouchUpListener onTouchUpListener;

    public EditorCropImageView(Context context) {
        super(context);
        initTouchListeners();
    }

    public EditorCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListeners();
    }

    /**
     * Runs after the superclass constructor has built its children. If either id is missing,
     * findViewById returns null and this call throws a NullPointerException.
     */
    public final void initTouchListeners() {
        findViewById(R.id.ImageView_image).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The masked action strips the pointer index bits. Only the first finger down and
                // the last finger up are reported, and secondary-pointer events are ignored.
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (onTouchDownListener != null) {
                            onTouchDownListener.onTouchDown(EditorCropImageView.this, motionEvent);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (onTouchUpListener != null) {
                            onTouchUpListener.onTouchUp(EditorCropImageView.this, motionEvent);
                        }
                        break;
                }

                // Returning false lets the touched view go on to handle the event itself.
                return false;
            }
        });

        // The overlay gets the same handling, so a touch reports through whichever child receives
        // it. The event coordinates are relative to that child.
        findViewById(R.id.ImageView_overlay).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (onTouchDownListener != null) {
                            onTouchDownListener.onTouchDown(EditorCropImageView.this, motionEvent);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (onTouchUpListener != null) {
                            onTouchUpListener.onTouchUp(EditorCropImageView.this, motionEvent);
                        }
                        break;
                }

                return false;
            }
        });
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setOnTouchDownListener(OnTouchDownListener onTouchDownListener) {
        this.onTouchDownListener = onTouchDownListener;
    }

    public void setOnTouchUpListener(OnTouchUpListener onTouchUpListener) {
        this.onTouchUpListener = onTouchUpListener;
    }

    public interface OnTouchDownListener {
        void onTouchDown(CropImageView cropImageView, MotionEvent motionEvent);
    }

    public interface OnTouchUpListener {
        void onTouchUp(CropImageView cropImageView, MotionEvent motionEvent);
    }
}
