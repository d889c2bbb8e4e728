/*
 * Exercises the sign-in lobby, the saved login and the World thumbstick. Helpers read Lobby's
 * private views by reflection: screen gathers the text of every TextView in the body, and click
 * presses each Button whose label matches. Sign-in answers arrive later, so the steps wait with
 * Run.until for the roster, the sign-in form or a re-enabled login button. ShadowLobby and
 * ShadowWorld switch off the connection, drop it and record the joined slot and the thumbstick's
 * steps for the asserts.
 */
package com.quadafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
  private Lobby lobby;

  @Before public void lobby() throws Exception {
    lobby = Robolectric.buildActivity(Lobby.class).setup().get();
    Run.until(() -> screen().contains("Account sign in"));
  }

  private <T> T field(String name) { return ReflectionHelpers.getField(lobby, name); }

  private String screen() {
    StringBuilder text = new StringBuilder();
    // Buttons are TextViews too, so their labels also appear in this text.
    ViewGroup body = field("body");
    for (int i = 0; i < body.getChildCount(); i++)
      if (body.getChildAt(i) instanceof TextView) text.append(((TextView) body.getChildAt(i)).getText()).append('\n');
    return text.toString();
  }

  private void click(String label) {
    ViewGroup body = field("body");
    for (int i = 0; i < body.getChildCount(); i++)
      if (body.getChildAt(i) instanceof Button && ((Button) body.getChildAt(i)).getText().toString().equals(label))
        body.getChildAt(i).performClick();
  }

  /** Signs in and waits for the roster or the form's answer. */
  private void signIn(String account, String password) throws Exception {
    ((EditText) field("account")).setText(account);
    ((EditText) field("password")).setText(password);
    click("Sign in");
    // A successful sign-in shows the roster, while a refused or failed one leaves the form with
    // the login button enabled again, so waiting on either covers both outcomes.
    Run.until(() -> screen().contains("Your characters") || ((Button) field("login")).isEnabled());
  }

  private String status() { return ((TextView) field("status")).getText().toString(); }

  @Test public void emptyFieldsAndAnAccountOverTenBytesAreRefused() throws Exception {
    signIn("", "secret1");
    assertEquals("Enter your game account and password.", status());
    // Ten copies of é are ten characters but twenty bytes in UTF-8, so this account is refused for
    // its byte length, not its character count.
    signIn("éééééééééé", "secret1");
    assertEquals("Enter your game account and password.", status());
  }

  @Test public void declinesAndFailedConnectionsShowTheirMessageAndEnableSignInAgain() throws Exception {
    signIn("hero", "wrong");
    assertEquals("Sign-in declined by GameServer (0).", status());
    signIn("busy", "secret3");
    assertEquals("Account already connected. Sign out on the other device first.", status());
    // With reachable false the connection itself fails, which gives the retry message rather than
    // a decline from the server.
    ShadowLobby.reachable = false;
    signIn("hero", "secret1");
    assertEquals("Could not connect to DMG-MU. Retry.", status());
  }

  @Test public void rememberedLoginKeepsThePasswordOnlyOnceSaveIsConfirmed() throws Exception {
    // Ticking remember-password opens a confirmation dialog. Cancelling it saves the account on
    // sign-in but leaves the saved password empty.
    SavedLogin saved = new SavedLogin(lobby);
    ((CheckBox) field("rememberAccount")).performClick();
    ((CheckBox) field("rememberPassword")).performClick();
    ShadowDialog.getLatestDialog().cancel();
    signIn("hero", "secret1");
    // Roster rows read as the name, three spaces, a middle dot, three spaces and the level, and
    // the join buttons use the same label.
    assertTrue(screen().contains("Aelric   ·   Level 12\nBrenna   ·   Level 40"));
    assertEquals(List.of("hero", ""), List.of(saved.account(), saved.password()));
    click("Sign out");
    assertEquals("hero", ((EditText) field("account")).getText().toString());
    ((CheckBox) field("rememberPassword")).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    signIn("hero", "secret1");
    assertEquals("secret1", saved.password());
    click("Sign out");
    EditText password = field("password");
    assertEquals("secret1", password.getText().toString());
    ((EditText) field("account")).setText("hero2");
    assertEquals("", password.getText().toString());
    ((CheckBox) field("rememberAccount")).performClick();
    assertEquals("", saved.account());
  }

  @Test public void theSavedPasswordNeedsTheSameStoredAccount() throws Exception {
    // The second argument names the SharedPreferences file. password() only gives the saved
    // password while the stored account is still the one it was saved with.
    SavedLogin saved = new SavedLogin(lobby, "test-login");
    saved.save("hero", "secret1");
    assertEquals("secret1", saved.password());
    lobby.getSharedPreferences("test-login", 0).edit().putString("account", "hero2").commit();
    assertEquals("", saved.password());
  }

  @Test public void joiningOpensWorldAndComingBackShowsSignIn() throws Exception {
    signIn("hero", "secret1");
    // The second roster row starts World for a result with slot 1. Cancelling World returns the
    // lobby to sign-in, and the wait confirms that the join was reported as cancelled.
    click("Brenna   ·   Level 40");
    Run.until(() -> shadowOf(lobby).peekNextStartedActivityForResult() != null);
    Intent world = shadowOf(lobby).getNextStartedActivityForResult().intent;
    assertEquals(World.class.getName(), world.getComponent().getClassName());
    assertEquals(1, ShadowLobby.worldSlot);
    shadowOf(lobby).receiveResult(world, Activity.RESULT_CANCELED, null);
    assertTrue(screen().contains("Account sign in"));
    Run.until(() -> ShadowLobby.worldCancelled);
  }

  @Test public void aDroppedConnectionShowsConnectionClosed() throws Exception {
    signIn("hero", "secret1");
    ShadowLobby.drop();
    Run.until(() -> screen().contains("Account sign in"));
    assertEquals("Connection closed.", status());
  }

  @Test public void theThumbstickWalksWhileHeldAndStopsOnLiftAndPause() {
    ActivityController<World> controller = Robolectric.buildActivity(World.class).setup();
    controller.get().onWindowFocusChanged(true);
    Thumbstick stick = ReflectionHelpers.getField(controller.get(), "stick");
    // A down at (100, 50) on the 100x100 stick sends step 2 at once. Holding it for 260 ms sends
    // two more, and the lift sends -1 with nothing after it.
    stick.layout(0, 0, 100, 100);
    stick.onTouchEvent(Run.touch(android.view.MotionEvent.ACTION_DOWN, 100, 50));
    assertEquals(List.of(2), ShadowWorld.steps);
    Run.ui(260);
    stick.onTouchEvent(Run.touch(android.view.MotionEvent.ACTION_UP, 100, 50));
    Run.ui(260);
    assertEquals(List.of(2, 2, 2, -1), ShadowWorld.steps);
    // Pausing the activity while the stick is still held also sends -1, and no steps follow.
    stick.onTouchEvent(Run.touch(android.view.MotionEvent.ACTION_DOWN, 100, 50));
    controller.pause();
    Run.ui(260);
    assertEquals(List.of(2, 2, 2, -1, 2, -1), ShadowWorld.steps);
  }
}
