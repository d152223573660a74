package es.calvinex.stickereditor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Forces a square: in WIDTH mode (the default) the width spec is passed for both dimensions, so
 * the height always equals the measured width; in HEIGHT mode the height spec decides instead.
 */
public class SquareFrameLayout extends FrameLayout {
    public enum DimensionMode { WIDTH, HEIGHT }

    public DimensionMode dimension = DimensionMode.WIDTH;

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDimension(DimensionMode mode) {
        dimension = mode;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dimension == DimensionMode.HEIGHT) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
            return;
        }
        // The parent's height spec is ignored on purpose; only the width decides the size.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
