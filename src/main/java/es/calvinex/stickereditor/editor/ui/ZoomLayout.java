/*
 * Exposes BaseZoomLayout in this package through the three standard view constructors, each
 * passing its arguments straight to the superclass, so the layout can be built from code or XML.
 */
package es.calvinex.stickereditor.editor.ui;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.BaseZoomLayout;

public class ZoomLayout extends BaseZoomLayout {

    public ZoomLayout(Context context) {
        super(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
