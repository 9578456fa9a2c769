/*
 * The surface the native game renders into; layout/main inflates it and GameActivity takes its
 * holder callbacks and touches. It is the soft keyboard's text target: text the player commits
 * becomes key events, which reach GameActivity's onKeyDown/onKeyUp.
 */
package com.ea.ironmonkey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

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

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new BaseInputConnection(this, false);
    }
}
