/*
 * Runs the game as a NativeActivity backed by a bundled native library, in immersive fullscreen,
 * with a Thumbstick overlay whose directions go to the native walk method.
 */
package com.quadafen.mobile;

import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

public final class World extends NativeActivity {
  static {
    System.loadLibrary("mu_android_bootstrap");
  }

  private static native void walk(int direction);

  private Thumbstick stick;

  @Override
  public void onCreate(Bundle state) {
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    super.onCreate(state);
    stick = new Thumbstick(this, World::walk);
  }

  @Override
  public void onWindowFocusChanged(boolean focus) {
    super.onWindowFocusChanged(focus);
    // The stick is null until onCreate has created it.
    if (stick == null) return;
    if (focus) stick.show(getWindow().getDecorView());
    else stick.reset();
  }

  @Override
  protected void onPause() {
    if (stick != null) stick.reset();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (stick != null) stick.hide();
    super.onDestroy();
  }
}
