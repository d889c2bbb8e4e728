/*
 * Tests of Updates run against the local file host: serve rewrites manifest.json in the overlay
 * folder, press waits for a showing dialog that holds a text and clicks its positive button, and
 * toast waits until the latest toast has a given text. Each wait goes through Run.until, which
 * idles the main looper while the download and check threads work. The @After method empties the
 * overlay after every test, so the next test is served the stock files from stubs/host again.
 */
package com.quadafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  /**
   * JUnit makes a new instance for each test, so every test gets a fresh activity and an Updates
   * bound to it.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final Updates updates = new Updates(activity);

  @After public void served() throws Exception {
    // Deletes every file that a test placed in the overlay, including the manifest written by
    // serve and any hosted APK.
    for (File file : new File(System.getProperty("filehost.overlay")).listFiles()) Files.delete(file.toPath());
  }

  /**
   * Depth-first search of the view tree for a TextView whose whole text equals the given one; a
   * partial match does not count.
   */
  private static boolean shows(View view, String text) {
    if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
    return false;
  }

  /** Waits for a showing sheet that holds the text, and presses its positive button. */
  private static void press(String text) throws Exception {
    Run.until(() -> {
      Dialog sheet = ShadowDialog.getLatestDialog();
      return sheet != null && sheet.isShowing() && shows(sheet.getWindow().getDecorView(), text);
    });
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Lets the work that the click handler posts to the main looper run before the caller goes on.
    Run.ui(1);
  }

  private static void toast(String text) throws Exception {
    Run.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  /** Serves manifest.json with the changes given as key, value pairs. */
  private static void serve(Object... changes) throws Exception {
    // Each call starts again from the stock manifest, so changes never add up: the serve at 172
    // replaces the versionCode 89 set at 169 with the stock value.
    JSONObject manifest = new JSONObject(Files.readString(Path.of(System.getProperty("stubs.dir"), "host/manifest.json")));
    for (int i = 0; i < changes.length; i += 2) manifest.put((String) changes[i], changes[i + 1]);
    Run.hosted("manifest.json", manifest.toString().getBytes());
  }

  @Test public void lobbyFindsTheUpdateAndInstallsItAfterThePermissionRoundTrip() throws Exception {
    Lobby lobby = Robolectric.buildActivity(Lobby.class).setup().get();
    // The lobby checks for an update on its own at startup; the first sheet names the offered
    // version and the second offers the install.
    press("DMG-MU 0.4.74");
    press("Install update");
    org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(lobby).getNextStartedActivityForResult();
    assertEquals(132, settings.requestCode);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    // The permission is granted before the result is delivered, so the result handler goes on to
    // start the installer.
    shadowOf(lobby.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(lobby).receiveResult(settings.intent, Activity.RESULT_OK, null);
    Intent install = shadowOf(lobby).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertTrue(install.getData().toString().startsWith("content://com.quadafen.mobile.updates/"));
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    assertTrue(install.getData().getPath().endsWith("/update.apk"));
    // The downloaded APK is kept in the cache under updates/update.apk and is expected to be 8476
    // bytes long.
    assertEquals(8476, new File(lobby.getCacheDir(), "updates/update.apk").length());
  }

  @Test public void aManualCheckWhenUpToDateSaysSo() throws Exception {
    serve("versionCode", 89);
    updates.check(true);
    toast("You have the latest version.");
    serve("packageName", "com.example.other");
    // With the package name changed, the check is reported as a failure rather than as being up to
    // date.
    updates.check(true);
    toast("Could not check for updates.");
  }

  @Test public void aWrongHashALongerBodyOrAnotherSignerIsRejectedAndRemoved() throws Exception {
    byte[] other = Files.readAllBytes(Path.of("src/test/resources/other-signer.apk"));
    Run.hosted("DMG-MU-other.apk", other);
    // Three failing cases: a hash that does not match, a declared size of 8000 that is smaller
    // than the body, and a correctly sized and hashed APK from another signer, which differs from
    // the release signer set for the installed app.
    Object[][] manifests = {{"sha256", "0".repeat(64)}, {"bytes", 8000},
        {"file", "DMG-MU-other.apk", "bytes", other.length, "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(other))}};
    for (Object[] manifest : manifests) {
      serve(manifest);
      // check(false) is the automatic check; it still shows the offer sheet that press waits for.
      updates.check(false);
      press("DMG-MU 0.4.74");
      toast("Update could not be downloaded or verified.");
      // A failed download must not leave its partial file behind.
      assertFalse(new File(activity.getCacheDir(), "updates/download.part").exists());
      // Without the reset, the next loop's toast wait could match the toast left over from this
      // one.
      ShadowToast.reset();
    }
  }
}
