/*
 * Covers the launch chain. MobileStart hands off to PcLauncher, which unpacks the game data and
 * installs the runtime libraries into filesDir before opening PcGame. Most tests call PcLauncher's
 * private installRuntime by reflection on an activity that was built but never created. That lets
 * installs run again and again with a chosen nativeLibraryDir or asset list. The
 * pc-runtime-version marker in filesDir decides whether a later install copies the files again.
 */
package com.quadafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void mobileStartOpensPcLauncherAndFinishes() {
    MobileStart start = Robolectric.buildActivity(MobileStart.class).setup().get();
    assertEquals(PcLauncher.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    assertTrue(start.isFinishing());
  }

  @Test public void freshInstallUnpacksBothPacksInstallsTheRuntimeAndOpensPcGame() throws Exception {
    PcLauncher launcher = Robolectric.buildActivity(PcLauncher.class).setup().get();
    // PcLauncher finishes only once its preparation is done, so the test waits for that rather
    // than for a fixed time.
    Run.until(launcher::isFinishing);
    Intent next = shadowOf(launcher).getNextStartedActivity();
    assertEquals(PcGame.class.getName(), next.getComponent().getClassName());
    File files = launcher.getFilesDir();
    assertTrue(new File(files, "Data/Configs/Configs.xtm").isFile());
    assertTrue(new File(files, "Data/Music/MuTheme.mp3").isFile());
    assertTrue(new File(files, "libSDL2.so").isFile());
    // The intent that PcLauncher started is used to build PcGame, which must come up with a
    // RelativeLayout as its content root, the kind of layout that PcGame's controls are placed in
    // with RelativeLayout rules.
    PcGame game = Robolectric.buildActivity(PcGame.class, next).setup().get();
    assertTrue(((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)
        instanceof android.widget.RelativeLayout);
  }

  /** An attached PcLauncher that was never created, so no prepare runs beside the test. */
  private static PcLauncher launcher() {
    return Robolectric.buildActivity(PcLauncher.class).get();
  }

  /**
   * Reflection wraps anything installRuntime throws, so the cause is rethrown, letting tests
   * assert on the real IOException and its message.
   */
  private static void install(PcLauncher launcher) throws Exception {
    Method install = PcLauncher.class.getDeclaredMethod("installRuntime");
    install.setAccessible(true);
    try {
      install.invoke(launcher);
    } catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()));
  }

  @Test public void eachAbiGetsItsOwnFilesAndMarker() throws Exception {
    PcLauncher launcher = launcher();
    File files = launcher.getFilesDir();
    for (String abi : new String[] {"x86_64", "arm64"}) {
      // Pointing nativeLibraryDir at a directory named after each ABI switches the install. x86_64
      // takes libmain.so from the pc-x64 tree and ends the marker with :x64, and arm64 takes the
      // pc tree and ends it with :arm64. The marker changes between the two runs, so the second
      // install is not skipped.
      launcher.getApplicationInfo().nativeLibraryDir = new File(files, "lib/" + abi).getPath();
      install(launcher);
      String tree = abi.equals("x86_64") ? "pc-x64/" : "pc/";
      assertEquals(read(new File(files, "libmain.so")), new String(launcher.getAssets().open(tree + "libmain.so").readAllBytes()));
      assertTrue(read(new File(files, "pc-runtime-version")).endsWith(abi.equals("x86_64") ? ":x64" : ":arm64"));
    }
    // After both installs, libSDL2.so holds the copy from the pc tree.
    assertEquals(new String(launcher.getAssets().open("pc/libSDL2.so").readAllBytes()), read(new File(files, "libSDL2.so")));
  }

  @Test public void theMarkerSkipsAndConfigIsKeptOnceInstalled() throws Exception {
    PcLauncher launcher = launcher();
    File files = launcher.getFilesDir();
    install(launcher);
    File config = new File(files, "config.ini");
    File main = new File(files, "libmain.so");
    Files.writeString(config.toPath(), "Width=800\n");
    assertTrue(main.delete());
    // With the marker unchanged, a second install copies nothing, so the deleted libmain.so stays
    // gone.
    install(launcher);
    assertFalse(main.exists());
    // Once the marker holds any other text, the runtime is copied again, yet the config.ini
    // written in between keeps its contents.
    Files.writeString(new File(files, "pc-runtime-version").toPath(), "older");
    install(launcher);
    assertTrue(main.isFile());
    assertEquals("Width=800\n", read(config));
  }

  @Test public void aNameLeavingFilesDirIsRejected() throws Exception {
    PcLauncher launcher = launcher();
    Resources resources = launcher.getResources();
    // Swaps the launcher's resources for ones whose runtime-files.txt lists a name starting with
    // ../, so installRuntime reads that list instead of the real one.
    ReflectionHelpers.setField(launcher, "mResources",
        new Resources(Run.assets("runtime-files.txt", "../escape.so\n"), resources.getDisplayMetrics(), resources.getConfiguration()));
    // The name is refused with an IOException, and nothing is written into the directory above
    // filesDir.
    assertEquals("Invalid asset path", assertThrows(IOException.class, () -> install(launcher)).getMessage());
    assertFalse(new File(launcher.getFilesDir().getParentFile(), "escape.so").exists());
  }
}
