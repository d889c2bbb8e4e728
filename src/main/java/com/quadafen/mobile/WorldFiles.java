/*
 * Makes sure the game's data packs are present under files/Data, first "world" and then "audio",
 * each described by a single-line JSON manifest asset. A pack is skipped when its stamp file holds
 * the manifest hash and its probe file exists. Otherwise the zip is downloaded into a hash-named
 * .part file, resuming where possible, then checked against the manifest's SHA-256 and extracted
 * entry by entry with path and size limits, and the stamp is written last. Failures surface as
 * IOExceptions whose messages are meant for the user, and status text goes through Progress.
 */
package com.quadafen.mobile;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class WorldFiles {
  interface Progress {
    void show(String status);
  }

  static void prepare(Context context, Progress progress) throws Exception {
    preparePack(context, progress, "world", "Configs/Configs.xtm", "game files");
    preparePack(context, progress, "audio", "Music/MuTheme.mp3", "game audio");
  }

  private static void preparePack(Context context, Progress progress,
      String id, String probe, String label) throws Exception {
    JSONObject manifest;
    try (BufferedReader input = new BufferedReader(new InputStreamReader(
        context.getAssets().open(id + "-data.json"), StandardCharsets.UTF_8))) {
      // Only the first line of the asset is parsed, so the manifest must be single-line JSON.
      manifest = new JSONObject(input.readLine());
    }
    String sha256 = manifest.getString("sha256");
    if (!sha256.matches("[a-f0-9]{64}")) throw new IOException("Invalid game data manifest.");
    File root = context.getFilesDir();
    File destination = new File(root, "Data");
    File stamp = new File(root, id + "-data-ready");
    if (stamp.isFile() && sha256.equals(new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.US_ASCII))
        && new File(destination, probe).isFile()) return;

    File download = new File(root, id + "-" + sha256 + ".part");
    long total = manifest.getLong("bytes");
    long expandedTotal = manifest.getLong("expanded");
    // A part file longer than the expected size cannot be resumed and is discarded.
    if (download.length() > total) Files.delete(download.toPath());
    // Space covers the unpacked data, the bytes still to download, and a 32 MB margin; for example
    // 300 MB expanded, 100 MB total and 40 MB on disk needs 300 + 100 - 40 + 32 = 392 MB.
    long needed = expandedTotal + total - download.length() + 32_000_000L;
    if (root.getUsableSpace() < needed) throw new IOException("Free up space for " + label + " and retry.");

    long downloaded = download.length();
    byte[] buffer = new byte[131072];
    if (downloaded < total) {
      URL url = new URL("https://game-server.example/crystal/android/" + id + "-" + sha256 + ".zip");
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(45000);
      connection.setRequestProperty("Accept-Encoding", "identity");
      // Resume the partial file; a full response restarts it from the beginning.
      if (downloaded > 0) connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
      try {
        int response = connection.getResponseCode();
        // For 40 bytes on disk and a total of 100, the server must answer with "bytes 40-99/100".
        String expectedRange = "bytes " + downloaded + "-" + (total - 1) + "/" + total;
        if (response == HttpURLConnection.HTTP_OK) {
          // A 200 response ignored the Range header, so the stream is written from zero over the
          // old part file.
          downloaded = 0;
        } else if (response != HttpURLConnection.HTTP_PARTIAL
            || !expectedRange.equals(connection.getHeaderField("Content-Range"))) {
          throw new IOException("Game data download is unavailable. Retry.");
        }
        int lastPercent = -1;
        try (InputStream input = connection.getInputStream();
             OutputStream output = new BufferedOutputStream(new FileOutputStream(download, downloaded > 0))) {
          for (int bytes; (bytes = input.read(buffer)) != -1;) {
            downloaded += bytes;
            if (downloaded > total) throw new IOException("Invalid download length.");
            output.write(buffer, 0, bytes);
            // For example 40 of 100 bytes gives 40%, and a status is sent only when the whole
            // percent changes.
            int percent = (int) (downloaded * 100 / total);
            if (percent != lastPercent) {
              lastPercent = percent;
              progress.show("Downloading " + label + ": " + percent + "%");
            }
          }
        }
      } finally {
        connection.disconnect();
      }
    }
    // A stream that ended early leaves the file short, and the next call resumes from there.
    if (download.length() != total) throw new IOException("Download interrupted. Retry to continue.");

    progress.show("Verifying " + label + "...");
    MessageDigest hasher = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(download)) {
      for (int bytes; (bytes = input.read(buffer)) != -1;) hasher.update(buffer, 0, bytes);
    }
    StringBuilder digest = new StringBuilder();
    for (byte value : hasher.digest()) digest.append(String.format(Locale.ROOT, "%02x", value & 255));
    if (!sha256.contentEquals(digest)) {
      // A hash mismatch deletes the download so that a retry starts from scratch.
      Files.delete(download.toPath());
      throw new IOException("Game data verification failed. Retry.");
    }

    // The stamp is removed before extraction so that an interrupted extraction is not taken as
    // ready.
    Files.deleteIfExists(stamp.toPath());
    // The trailing separator stops a sibling such as "Data2" from passing the prefix check below.
    String rootPath = destination.getCanonicalPath() + File.separator;
    File partialEntry = new File(root, id + "-extract.tmp");
    long extracted = 0;
    int lastPercent = -1;
    try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(download)))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
        File outputFile = new File(destination, entry.getName());
        // Entry names that resolve outside Data, such as paths with "..", abort the extraction.
        if (!outputFile.getCanonicalPath().startsWith(rootPath)) throw new IOException("Invalid game data path.");
        if (entry.isDirectory()) continue;
        Files.createDirectories(outputFile.getParentFile().toPath());
        // Each entry is written to a temp file and then moved, so a half-written entry never
        // replaces an existing file.
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(partialEntry))) {
          for (int bytes; (bytes = zip.read(buffer)) != -1;) {
            extracted += bytes;
            // Uncompressed bytes are counted across all entries and may not exceed the manifest's
            // expanded size.
            if (extracted > expandedTotal) throw new IOException("Invalid game data size.");
            output.write(buffer, 0, bytes);
          }
        }
        Files.move(partialEntry.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        int percent = (int) (extracted * 100 / expandedTotal);
        if (percent != lastPercent) {
          lastPercent = percent;
          progress.show("Preparing " + label + ": " + percent + "%");
        }
      }
    }
    if (extracted != expandedTotal || !new File(destination, probe).isFile())
      throw new IOException("Game files are incomplete.");
    // The stamp reuses the temp file and a move, so it appears only with its full content.
    Files.write(partialEntry.toPath(), sha256.getBytes(StandardCharsets.US_ASCII));
    Files.move(partialEntry.toPath(), stamp.toPath(), StandardCopyOption.REPLACE_EXISTING);
    Files.deleteIfExists(download.toPath());
  }
}
