/*
 * Drives PcGame's group voice under Robolectric: each test installs the runtime, starts PcGame,
 * queues sessions through ShadowGroupVoice and runs main-looper time so PcGame's 100 ms tick picks
 * them up. The voice WebView is read out of PcGame's voice field by reflection. Its WebViewClient
 * and WebChromeClient are then called directly to check the served files, the microphone
 * permission and the polled speaker names. ShadowGroupVoice.closed and speakers collect what the
 * voice code reported, and the tests assert on those lists.
 */
package com.quadafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GroupVoiceTest {
  private PcGame game;

  /**
   * The runtime has to be in filesDir before the activity is built, because PcGame loads its
   * libraries from there.
   */
  @Before public void game() throws Exception {
    Run.installRuntime();
    game = Robolectric.buildActivity(PcGame.class).setup().get();
  }

  /**
   * Queues a session with a wss URL and a token built from the id. Running 100 ms of main-looper
   * time lets one PcGame tick pass it to GroupVoice, and the method returns the WebView that
   * GroupVoice keeps in its page field.
   */
  private WebView open(String id) {
    ShadowGroupVoice.queue(id, "wss://voice.game-server.example/rtc", "token-" + id);
    Run.ui(100);
    return ReflectionHelpers.getField(ReflectionHelpers.getField(game, "voice"), "page");
  }

  /**
   * Builds a GET request by hand and hands it to the page's WebViewClient, so served files are
   * checked without a real load. Only a URL ending in /voice.html counts as the main frame.
   */
  private static WebResourceResponse get(WebView page, String url) {
    WebResourceRequest request = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return url.endsWith("/voice.html"); }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    return shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request);
  }

  @Test public void aQueuedSessionShowsTheSheetAndServesThePageWithItsConfigFirst() throws Exception {
    View button = ReflectionHelpers.getField(game, "voiceButton");
    assertEquals(View.GONE, button.getVisibility());
    WebView page = open("7");
    assertEquals(View.VISIBLE, button.getVisibility());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("https://dmgvoice.local/voice.html", shadowOf(page).getLastLoadedUrl());
    String html = new String(get(page, "https://dmgvoice.local/voice.html").getData().readAllBytes());
    // The token assignment must come after the start of the HTML and before the client library's
    // script tag, so the config is already set when that script runs.
    int config = html.indexOf("window.DMG_VOICE_TOKEN=\"token-7\"");
    assertTrue(config > 0 && config < html.indexOf("<script src=\"lib/livekit-client.umd.js\">"));
    for (String asset : new String[] {"lib/livekit-client.umd.js", "assets/dmg_ice_frame.png",
        "assets/dmg_ice_button.png", "assets/dmg_ice_button_active.png"})
      assertTrue(get(page, "https://dmgvoice.local/" + asset).getData().read() >= 0);
    // A file that is not among the listed assets, or a listed asset asked for over plain http, is
    // answered with status 403.
    for (String other : new String[] {"https://dmgvoice.local/assets/other.png", "http://dmgvoice.local/assets/dmg_ice_frame.png"})
      assertEquals(403, get(page, other).getStatusCode());
  }

  @Test public void aBadUrlOrTokenOpensNothingAndReportsClosed() {
    // This session differs from a good one only in its https scheme, and the next one only in the
    // space inside its token.
    ShadowGroupVoice.queue("8", "https://voice.game-server.example/rtc", "token");
    ShadowGroupVoice.queue("9", "wss://voice.game-server.example/rtc", "bad token");
    Run.ui(200);
    // Neither session shows a dialog, and both ids are reported closed in the order they were
    // queued.
    assertNull(ShadowDialog.getLatestDialog());
    assertEquals(List.of(8, 9), ShadowGroupVoice.closed);
  }

  @Test public void theMicrophoneIsGrantedOnlyThroughTheRecordAudioResult() {
    WebView page = open("7");
    List<String> answers = new ArrayList<>();
    PermissionRequest request = new PermissionRequest() {
      public Uri getOrigin() { return Uri.parse("https://dmgvoice.local/"); }
      public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
      public void grant(String[] resources) { answers.add("grant"); }
      public void deny() { answers.add("deny"); }
    };
    // Each round makes the page ask for audio, then answers the system permission request that
    // this started, first with a denied RECORD_AUDIO result and then with a granted one. The
    // page's request must be answered to match each result.
    for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
      shadowOf(page).getWebChromeClient().onPermissionRequest(request);
      String[] microphone = {Manifest.permission.RECORD_AUDIO};
      // Robolectric routes a permission answer back to the activity as an activity result carrying
      // the names and results extras, and that reaches PcGame.onRequestPermissionsResult.
      shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
          .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", microphone)
          .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }
    assertEquals(List.of("deny", "grant"), answers);
  }

  @Test public void polledNamesAreFilteredAndCapped() {
    WebView page = open("7");
    // Hands a JSON array of names straight to the callback of the page's last JavaScript
    // evaluation, as if the page had returned it.
    shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(
        "[\"Aelric\",\"two words\",\"elevenchars\",\"\",\"b\",\"c\",\"d\",\"e\",\"f\",\"g\",\"h\",\"i\",\"j\"]");
    // The name with a space, the eleven-character name and the empty name are dropped. Of the ten
    // names left, only the first seven are kept, reported as the session id, a colon and the names
    // joined by commas.
    assertEquals(List.of("7:Aelric,b,c,d,e,f,g"), ShadowGroupVoice.speakers);
  }

  @Test public void leavingAndAClosingChangeEachReportClosedOnce() {
    open("7");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Session 7 was left through the dialog's negative button. Session 10 ends when it is queued
    // again with only its id, and the later finish adds no second report for it.
    open("10");
    ShadowGroupVoice.queue("10");
    Run.ui(200);
    game.finish();
    assertEquals(List.of(7, 10), ShadowGroupVoice.closed);
  }
}
