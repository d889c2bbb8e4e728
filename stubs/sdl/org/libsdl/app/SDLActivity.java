/*
 * Stand-in for SDL's Android Java glue (org.libsdl.app.SDLActivity) and the native game runtime it
 * runs. It keeps only the members that the project calls, with SDL's own signatures, so the
 * project compiles unchanged against the real glue. Nothing native is loaded: onNativeMouse
 * records each event in mouseEvents instead of handing it to the runtime.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SDLActivity extends Activity {
    /** Each mouse event as {button, action, x, y}, in order. */
    public static final List<float[]> mouseEvents = new ArrayList<>();

    protected static SDLActivity mSingleton;
    protected static SDLSurface mSurface;
    protected static ViewGroup mLayout;

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    /** Loads nothing here; the project's own override is what the runtime stand-in checks. */
    public void loadLibraries() {}

    protected String getMainSharedObject() {
        String[] libraries = getLibraries();
        return getApplicationInfo().nativeLibraryDir + "/lib" + libraries[libraries.length - 1] + ".so";
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        // As in SDL, a runtime that cannot be loaded leaves an error on screen instead of a surface.
        try {
            loadLibraries();
        } catch (UnsatisfiedLinkError | SecurityException e) {
            TextView error = new TextView(this);
            error.setText("An error occurred while trying to start the application. " + e.getMessage());
            setContentView(error);
            return;
        }
        mSurface = createSDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        mouseEvents.add(new float[] {button, action, x, y});
    }
}
