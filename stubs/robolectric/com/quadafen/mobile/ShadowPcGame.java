/*
 * Stand-in for the native game runtime behind PcGame (a Robolectric shadow of its natives). The
 * hotbar comes from stubs/data/hotbar.txt and the travel maps from stubs/data/travel-maps.txt (a
 * run may point hotbarFile and travelFile elsewhere). It records what the app sends: surface
 * states, slot, attack, target, PK and travel calls. A run asks it to open travel with
 * openTravel(), and to import a guild emblem with importEmblem(), which calls GuildEmblem.decode
 * as the runtime does through JNI and keeps the bytes. Loading the runtime checks that
 * PcLauncher installed its libraries.
 */
package com.quadafen.mobile;

import android.content.Context;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(PcGame.class)
public class ShadowPcGame extends ShadowActivity {
  public static Path hotbarFile = StandInData.file("hotbar.txt");
  public static Path travelFile = StandInData.file("travel-maps.txt");
  /** Each call as text: "surface false true", "slot 2", "attack", "target", "pk", "travel 3". */
  public static final List<String> calls = new ArrayList<>();
  public static byte[] emblem;
  private static boolean travelAsked;

  @RealObject private PcGame game;

  public static void reset() {
    hotbarFile = StandInData.file("hotbar.txt");
    travelFile = StandInData.file("travel-maps.txt");
    calls.clear();
    emblem = null;
    travelAsked = false;
  }

  public static void openTravel() { travelAsked = true; }

  public static void importEmblem(Context context, String reference, int edge) {
    emblem = GuildEmblem.decode(context, reference, edge);
  }

  @Implementation public void loadLibraries() {
    for (String library : game.getLibraries())
      if (!new File(game.runtime(library)).isFile())
        throw new UnsatisfiedLinkError("runtime library lib" + library + ".so is not installed");
  }

  @Implementation protected static void surfaceState(boolean paused, boolean ready) {
    calls.add("surface " + paused + " " + ready);
  }

  @Implementation protected static int[] hotbar() {
    List<String> lines = StandInData.lines(hotbarFile);
    int[] slots = new int[3 * CombatWheel.SLOTS];
    for (int i = 0; i < Math.min(lines.size(), CombatWheel.SLOTS); i++) {
      String[] values = lines.get(i).trim().split("\\s+");
      for (int j = 0; j < 3; j++) slots[3 * i + j] = Integer.parseInt(values[j]);
    }
    return slots;
  }

  @Implementation protected static void useSlot(int slot) { calls.add("slot " + slot); }

  @Implementation protected static void attack() { calls.add("attack"); }

  @Implementation protected static void target() { calls.add("target"); }

  @Implementation protected static void pk() { calls.add("pk"); }

  @Implementation protected static String[] travelMaps() {
    if (!travelAsked) return null;
    travelAsked = false;
    return StandInData.lines(travelFile).toArray(new String[0]);
  }

  @Implementation protected static void travel(int id) { calls.add("travel " + id); }
}
