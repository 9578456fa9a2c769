/*
 * The surface the native game renders into; layout/main inflates it and GameActivity takes its
 * holder callbacks and touches.
 */
package com.ea.ironmonkey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class IsisSurfaceView extends SurfaceView {
    public IsisSurfaceView(Context context) {
        super(context);
    }

    public IsisSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IsisSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
