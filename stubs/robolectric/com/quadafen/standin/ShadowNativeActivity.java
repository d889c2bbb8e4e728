/*
 * Stand-in for NativeActivity's native loader: under Robolectric NativeActivity.onCreate cannot
 * load native code, so this shadow runs Activity.onCreate directly and loads nothing.
 */
package com.quadafen.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
  @RealObject private NativeActivity real;

  @Implementation protected void onCreate(Bundle state) {
    reflector(ActivityOnCreate.class, real).onCreate(state);
  }

  @ForType(Activity.class)
  interface ActivityOnCreate {
    @Direct void onCreate(Bundle state);
  }
}
