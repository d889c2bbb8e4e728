/*
 * Checks a remote JSON manifest for a newer build of this app, asks the user whether to download
 * it, and then fetches the APK into the cache directory on a single background thread. The
 * download is accepted only after its length, SHA-256, package name, version code and signing
 * certificates all agree with the manifest and the installed app. The accepted file is then kept
 * in pending and handed to the system package installer through a FileProvider URI. The busy flag
 * keeps check and download from overlapping, and pending stays set until the installer starts or
 * the permission prompt is cancelled, so resumeInstall can be called again to retry.
 */
package com.quadafen.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Updates {
  /**
   * Both the manifest name and the APK file name from the manifest are appended to this base.
   */
  static final String ROOT = "https://game-server.example/crystal/android/";

  private final Activity activity;
  /**
   * A single worker thread runs network jobs one at a time, in the order they were submitted.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Written by the worker thread and read on the UI thread, hence volatile.
   */
  private volatile File pending;
  /**
   * Set by check and download before work is queued, and cleared only inside ui callbacks once
   * that work succeeds or fails.
   */
  private boolean busy;

  Updates(Activity activity) {
    this.activity = activity;
  }

  /**
   * shutdownNow interrupts a running download, whose read loop checks the interrupt flag and
   * aborts.
   */
  void stop() {
    io.shutdownNow();
  }

  /**
   * Callbacks are dropped when the activity is finishing or destroyed, so no dialog or toast
   * targets a dead window.
   */
  private void ui(Runnable action) {
    activity.runOnUiThread(() -> {
      if (!activity.isDestroyed() && !activity.isFinishing()) action.run();
    });
  }

  /**
   * Redirects are not followed, so a 3xx response counts as non-200 and throws; on success the
   * caller must disconnect the returned connection.
   */
  private HttpURLConnection fetch(String name) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(ROOT + name).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(30000);
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IOException("Update server unavailable");
    }
    return connection;
  }

  /**
   * On API 28 and above this uses the long version code, and otherwise the int versionCode.
   */
  private static long version(PackageInfo info) {
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  private void note(String text) {
    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
  }

  /**
   * With manual false, an up-to-date result or a failure stays silent, so only an offered update
   * is ever shown.
   */
  void check(boolean manual) {
    if (busy) return;
    busy = true;
    io.execute(() -> {
      try {
        final long remoteVersion;
        final long size;
        final String file;
        final String sha256;
        final String versionName;
        HttpURLConnection connection = fetch("manifest.json");
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[512];
          for (int amount; (amount = input.read(buffer)) != -1;) {
            // The manifest is capped at 8192 bytes; a larger body aborts the check.
            if (output.size() + amount > 8192) throw new IOException();
            output.write(buffer, 0, amount);
          }
          JSONObject manifest = new JSONObject(output.toString("UTF-8"));
          file = manifest.getString("file");
          sha256 = manifest.getString("sha256");
          versionName = manifest.getString("versionName");
          remoteVersion = manifest.getLong("versionCode");
          size = manifest.getLong("bytes");
          // The file name pattern allows no slash, so appending it to ROOT cannot leave that path,
          // and the hash must be lowercase hex to match the digest built in download.
          if (!activity.getPackageName().equals(manifest.getString("packageName"))
              || !file.matches("DMG-MU-[A-Za-z0-9.-]+\\.apk")
              || !sha256.matches("[0-9a-f]{64}")
              || size < 1 || size > 2_100_000_000L) {
            throw new IOException();
          }
        } finally {
          connection.disconnect();
        }
        long current = version(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
        ui(() -> {
          busy = false;
          // An equal or lower remote version code means there is nothing to install.
          if (remoteVersion <= current) {
            if (manual) note("You have the latest version.");
            return;
          }
          // busy is already false here, so the Download button passes the guard in download with
          // the manifest's values.
          new GameSheet(activity).setTitle("DMG-MU " + versionName)
              .setMessage("Download and install this update?")
              .setNegativeButton("Later", null)
              .setPositiveButton("Download", (dialog, choice) ->
                  download(file, remoteVersion, size, sha256)).show();
        });
      } catch (Exception error) {
        ui(() -> {
          busy = false;
          if (manual) note("Could not check for updates.");
        });
      }
    });
  }

  private void download(String file, long remoteVersion, long size, String sha256) {
    if (busy) return;
    busy = true;
    note("Downloading update…");
    io.execute(() -> {
      File directory = new File(activity.getCacheDir(), "updates");
      File partial = new File(directory, "download.part");
      try {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        HttpURLConnection connection = fetch(file);
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(partial)) {
          byte[] buffer = new byte[65536];
          for (int amount; (amount = input.read(buffer)) != -1;) {
            // More bytes than the manifest announced, or an interrupt from stop, ends the download
            // as a failure.
            if (Thread.currentThread().isInterrupted() || (total += amount) > size) throw new IOException();
            output.write(buffer, 0, amount);
            digest.update(buffer, 0, amount);
          }
        } finally {
          connection.disconnect();
        }
        StringBuilder hash = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, for example -1
        // becomes 255 and then "ff", which matches the manifest's hash format.
        for (byte item : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", item & 255));
        if (total != size || !sha256.contentEquals(hash)) throw new IOException();

        File target = new File(directory, "update.apk");
        // The file is renamed to update.apk only after the length and hash have passed.
        Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PackageManager packages = activity.getPackageManager();
        int signerFlag = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo current = packages.getPackageInfo(activity.getPackageName(), signerFlag);
        PackageInfo downloaded = packages.getPackageArchiveInfo(target.getPath(), signerFlag);
        // The archive must be the announced, newer version of this app and carry the installed app's signers.
        if (downloaded == null || !current.packageName.equals(downloaded.packageName)
            || version(downloaded) != remoteVersion || remoteVersion <= version(current)) throw new IOException();
        Signature[] currentSigners = Build.VERSION.SDK_INT >= 28
            ? current.signingInfo.getApkContentsSigners() : current.signatures;
        Signature[] downloadedSigners = Build.VERSION.SDK_INT >= 28
            ? downloaded.signingInfo.getApkContentsSigners() : downloaded.signatures;
        // An empty installed signer list is rejected so that two empty arrays cannot count as a
        // match, and Arrays.equals also requires the signers to be in the same order.
        if (currentSigners == null || currentSigners.length == 0 || !Arrays.equals(currentSigners, downloadedSigners))
          throw new IOException();
        // Set before posting to the UI thread so that resumeInstall sees the verified file.
        pending = target;
        ui(() -> {
          busy = false;
          resumeInstall();
        });
      } catch (Exception error) {
        // Only the partial file is removed here.
        partial.delete();
        ui(() -> {
          busy = false;
          note("Update could not be downloaded or verified.");
        });
      }
    });
  }

  void resumeInstall() {
    File file = pending;
    if (file == null) return;
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      // Cancelling clears pending, while the Settings button opens this app's unknown-sources page
      // with request code 132 and leaves pending set.
      new GameSheet(activity).setTitle("Install update")
          .setOnCancelListener(dialog -> pending = null)
          .setMessage("Allow DMG-MU to install its signed update in Android settings.")
          .setNegativeButton("Cancel", (dialog, option) -> pending = null)
          .setPositiveButton("Settings", (dialog, option) ->
              activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + activity.getPackageName())), 132)).show();
      return;
    }
    // getUriForFile throws if no FileProvider is declared with the authority packageName +
    // ".updates" covering this cache path.
    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", file);
    Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      activity.startActivity(intent);
      // pending is cleared only once an installer activity has started, so it is kept when none is
      // found.
      pending = null;
    } catch (ActivityNotFoundException error) {
      note("Android package installer unavailable.");
    }
  }
}
