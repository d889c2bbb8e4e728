/*
 * Stand-in for SDL's Android Java glue (org.libsdl.app.SDLSurface): the game's drawing surface,
 * with SDL's own signatures for the members that the project calls. Touches from tools other than
 * a finger reach onNativeMouse as SDL hands a mouse to the runtime.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
        setFocusable(true);
        setOnTouchListener(this);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {}

    @Override public void surfaceDestroyed(SurfaceHolder holder) {}

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override public boolean onTouch(View v, MotionEvent event) {
        SDLActivity.onNativeMouse(event.getButtonState(), event.getActionMasked(), event.getX(), event.getY(), false);
        return true;
    }
}
