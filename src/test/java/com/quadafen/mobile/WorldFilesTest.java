/*
 * Tests WorldFiles.prepare, which takes the pack hash and size from the world-data.json asset,
 * downloads the pack from the file host, verifies it and unpacks it under filesDir, reporting
 * progress through a callback. worldPart seeds a half-length .part file of zeros to drive the
 * resume path. The filehost.ranges property decides whether the host honours Range requests, and
 * it is cleared after every test.
 */
package com.quadafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorldFilesTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final File files = context.getFilesDir();
  private final List<String> progress = new ArrayList<>();

  @After public void rangesBack() {
    // Clears the property so that later tests get 206 answers to Range requests again.
    System.clearProperty("filehost.ranges");
  }

  private File worldPart() throws Exception {
    JSONObject manifest = new JSONObject(new String(context.getAssets().open("world-data.json").readAllBytes()));
    // The partial file is named after the pack hash in the asset manifest.
    File part = new File(files, "world-" + manifest.getString("sha256") + ".part");
    // The first half of the pack, but wrong bytes: only a download that resumes behind them keeps them.
    Files.write(part.toPath(), new byte[manifest.getInt("bytes") / 2]);
    return part;
  }

  @Test public void readyPacksAreSkipped() throws Exception {
    WorldFiles.prepare(context, progress::add);
    assertTrue(new File(files, "Data/Configs/Configs.xtm").isFile());
    assertTrue(new File(files, "Data/Music/MuTheme.mp3").isFile());
    progress.clear();
    // A second prepare reports no progress at all, so data that is already unpacked is detected
    // and skipped.
    WorldFiles.prepare(context, progress::add);
    assertEquals(List.of(), progress);
  }

  @Test public void aPartialDownloadResumesAndABadHashDeletesTheArchive() throws Exception {
    File part = worldPart();
    // With ranges honoured, the download resumes behind the zeroed half, so the joined file fails
    // the hash; prepare throws and must delete the archive.
    IOException error = assertThrows(IOException.class, () -> WorldFiles.prepare(context, progress::add));
    assertEquals("Game data verification failed. Retry.", error.getMessage());
    assertFalse(part.exists());
  }

  @Test public void aWholeAnswerRestartsTheDownload() throws Exception {
    // The host ignores Range and answers 200, so the downloader has to drop the stale part and
    // start over; the hash then matches and unpacking succeeds.
    System.setProperty("filehost.ranges", "false");
    File part = worldPart();
    WorldFiles.prepare(context, progress::add);
    assertFalse(part.exists());
    assertTrue(new File(files, "Data/Configs/Configs.xtm").isFile());
  }

  @Test public void anEntryOutsideDataIsRejected() throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      // The entry name climbs out of the folder it would be unpacked into.
      out.putNextEntry(new ZipEntry("../escape.txt"));
      out.write("outside".getBytes());
    }
    byte[] pack = zip.toByteArray();
    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pack));
    Path hosted = Run.hosted("world-" + sha + ".zip", pack);
    // Gives the hash and size of this very pack so that the download verifies and unpacking
    // reaches the bad entry; expanded is 7, the byte length of "outside".
    AssetManager assets = Run.assets("world-data.json",
        "{\"sha256\":\"" + sha + "\",\"bytes\":" + pack.length + ",\"expanded\":7}\n");
    // Only the assets are swapped; filesDir and every other call still go to the real application
    // context.
    Context evil = new ContextWrapper(context) {
      @Override public AssetManager getAssets() { return assets; }
    };
    try {
      IOException error = assertThrows(IOException.class, () -> WorldFiles.prepare(evil, progress::add));
      assertEquals("Invalid game data path.", error.getMessage());
      assertFalse(new File(files, "escape.txt").exists());
    } finally {
      // This test has no @After cleanup of the overlay, so the hosted pack is deleted here even
      // when an assertion fails.
      Files.delete(hosted);
    }
  }
}
