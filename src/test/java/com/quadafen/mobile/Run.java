package com.quadafen.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helpers: waiting for background work, touch events, and assets or host files of a test's own. */
final class Run {
  private Run() {}

  /** Runs the main looper and waits for background threads until done holds (20 s at most). */
  static void until(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
    }
    fail("timed out");
  }

  static void ui(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** A finger event with one pointer per x, y pair, at the current time. */
  static MotionEvent touch(int action, float... xy) {
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /** The app's assets, with the given name, text pairs laid over them. */
  static AssetManager assets(String... nameAndText) throws Exception {
    File zip = File.createTempFile("assets", ".zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (int i = 0; i < nameAndText.length; i += 2) {
        out.putNextEntry(new ZipEntry("assets/" + nameAndText[i]));
        out.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    AssetManager assets = AssetManager.class.getConstructor().newInstance();
    for (String path : new String[] {"target/resources.ap_", zip.getPath()})
      AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, path);
    return assets;
  }

  /** Stands in for the runtime libraries that PcLauncher installs, so that PcGame can start. */
  static void installRuntime() throws Exception {
    File files = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
    for (String library : new String[] {"libSDL2.so", "libmain.so"}) new File(files, library).createNewFile();
  }

  /** A file that the file host serves ahead of stubs/host; the caller deletes it. */
  static Path hosted(String name, byte[] content) throws Exception {
    return Files.write(Path.of(System.getProperty("filehost.overlay"), name), content);
  }
}
