package com.quadafen.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Arrays;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * The game runtime's Android side: SDL runs the runtime that PcLauncher installed into filesDir on
 * a PcTouchSurface, with the combat wheel, travel list and group voice over it.
 */
public final class PcGame extends SDLActivity {
  private final Handler ui = new Handler(Looper.getMainLooper());
  private PcTouchSurface surface;
  private CombatWheel wheel;
  private MuHudButton voiceButton;
  private GroupVoice voice;
  private int[] shownHotbar;
  private boolean aiming;

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override protected SDLSurface createSDLSurface(Context context) {
    return surface = new PcTouchSurface(context);
  }

  /** The runtime's libraries, as runtime-files.txt installs them. */
  @Override protected String[] getLibraries() {
    return new String[] {"SDL2", "main"};
  }

  /** The runtime's libraries are loaded from where PcLauncher installed them. */
  @Override public void loadLibraries() {
    for (String library : getLibraries()) System.load(runtime(library));
  }

  @Override protected String getMainSharedObject() {
    String[] libraries = getLibraries();
    return runtime(libraries[libraries.length - 1]);
  }

  /** Where PcLauncher installed the runtime library; the runtime stand-in checks the same path. */
  String runtime(String library) {
    return new File(getFilesDir(), "lib" + library + ".so").getPath();
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    if (surface == null) return;
    wheel = new CombatWheel(this);
    RelativeLayout.LayoutParams corner = new RelativeLayout.LayoutParams(
        dp(CombatWheel.WIDTH_DP), dp(CombatWheel.HEIGHT_DP));
    corner.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    corner.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    mLayout.addView(wheel, corner);
    wheel.attack.setOnClickListener(view -> {
      if (aiming) { surface.clearAim(); return; }
      attack();
      aim(MotionEvent.BUTTON_PRIMARY);
    });
    for (int i = 0; i < CombatWheel.SLOTS; i++) {
      final int slot = i;
      wheel.slots[i].setOnClickListener(view -> {
        if (!wheel.slots[slot].hasIcon()) return;
        useSlot(slot);
        aim(MotionEvent.BUTTON_SECONDARY);
      });
    }
    wheel.target.setOnClickListener(view -> target());
    wheel.pk.setOnClickListener(view -> pk());
    voice = new GroupVoice(this);
    voiceButton = new MuHudButton(this);
    voiceButton.setText("Voice");
    voiceButton.setVisibility(View.GONE);
    voiceButton.setOnClickListener(view -> voice.show());
    RelativeLayout.LayoutParams top = new RelativeLayout.LayoutParams(dp(120), dp(48));
    top.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    top.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    mLayout.addView(voiceButton, top);
  }

  /** Any earlier aim is given up first; Attack shows "Cancel" while its own aim is armed. */
  private void aim(int mouseButton) {
    surface.clearAim();
    aiming = mouseButton == MotionEvent.BUTTON_PRIMARY;
    wheel.attack.setText(aiming ? "Cancel" : "Attack");
    surface.armAttack(mouseButton, () -> { aiming = false; wheel.attack.setText("Attack"); });
  }

  /** Polls the runtime for hotbar, travel and voice changes every 100 ms while the game shows. */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      int[] hotbar = hotbar();
      if (hotbar != null && !Arrays.equals(hotbar, shownHotbar)) {
        // Three values a slot: atlas index, column and row; atlas 0 is an empty slot. A hotbar is
        // kept as shown only once all its atlases loaded, so a failed load is tried again.
        shownHotbar = hotbar;
        for (int i = 0; i < CombatWheel.SLOTS && 3 * i + 2 < hotbar.length; i++) {
          Bitmap atlas = CombatWheel.atlas(PcGame.this, hotbar[3 * i]);
          if (atlas == null && hotbar[3 * i] != 0) shownHotbar = null;
          wheel.slots[i].setIcon(atlas,
              atlas == null ? null : CombatWheel.cell(hotbar[3 * i], hotbar[3 * i + 1], hotbar[3 * i + 2]));
        }
      }
      String[] maps = travelMaps();
      if (maps != null) new TravelSheet(PcGame.this, maps, PcGame::travel).show();
      voice.tick();
      voiceButton.setVisibility(voice.available() ? View.VISIBLE : View.GONE);
      ui.postDelayed(this, 100);
    }
  };

  @Override protected void onResume() {
    super.onResume();
    if (wheel != null) ui.post(tick);
  }

  @Override protected void onPause() {
    ui.removeCallbacks(tick);
    super.onPause();
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (request == GroupVoice.MICROPHONE && voice != null)
      voice.finishPermission(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
  }

  @Override protected void onDestroy() {
    ui.removeCallbacks(tick);
    if (voice != null) voice.close();
    super.onDestroy();
  }

  static native void surfaceState(boolean paused, boolean ready);
  static native int[] hotbar();
  static native void useSlot(int slot);
  static native void attack();
  static native void target();
  static native void pk();
  /** Null unless the runtime asks for the travel list; then its rows, as TravelSheet reads them. */
  static native String[] travelMaps();
  static native void travel(int id);
}
