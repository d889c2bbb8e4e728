/* Stand-in for the game runtime behind World (a Robolectric shadow): walk records each step. */
package com.quadafen.mobile;

import com.quadafen.standin.ShadowNativeActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(World.class)
public class ShadowWorld extends ShadowNativeActivity {
  public static final List<Integer> steps = new ArrayList<>();

  public static void reset() { steps.clear(); }

  @Implementation protected static void walk(int direction) { steps.add(direction); }
}
