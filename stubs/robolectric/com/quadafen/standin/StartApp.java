/*
 * Starts the app under Robolectric as Android would, for the README's start command: it launches
 * MobileStart (or Lobby, with -Dstart=Lobby), follows each activity that gets started, lets the
 * background work finish, and prints each screen's visible text, dialogs included. With
 * -Dvoice="id wss-url token" the runtime stand-in hands that group voice session; with
 * -Dtravel=true it asks for the travel list.
 */
package com.quadafen.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadafen.mobile.Lobby;
import com.quadafen.mobile.MobileStart;
import com.quadafen.mobile.ShadowGroupVoice;
import com.quadafen.mobile.ShadowPcGame;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The single test drives a loop: each activity is settled, its visible views and any dialog still
 * showing are printed, and the intent that settle returns decides the next activity, which is
 * built with that intent. The loop stops when settle returns no started activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test public void start() throws Exception {
    String voice = System.getProperty("voice", "");
    if (!voice.isBlank()) ShadowGroupVoice.queue(voice.trim().split("\\s+"));
    if (Boolean.getBoolean("travel")) ShadowPcGame.openTravel();
    Class<?> first = "Lobby".equals(System.getProperty("start")) ? Lobby.class : MobileStart.class;
    Activity activity = Robolectric.buildActivity(first.asSubclass(Activity.class)).setup().get();
    while (activity != null) {
      System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
      Intent next = settle(activity);
      print(activity.getWindow().getDecorView(), "");
      for (Dialog dialog : ShadowDialog.getShownDialogs())
        if (dialog.isShowing()) {
          System.out.println("--- dialog ---");
          print(dialog.getWindow().getDecorView(), "");
        }
      if (next == null) break;
      System.out.println("--> starts " + next.getComponent().getClassName()
          + (activity.isFinishing() ? " and finishes" : ""));
      activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
          .asSubclass(Activity.class), next).setup().get();
    }
  }

  /**
   * Runs the UI and waits for background work until the screen stays the same for 2 s; then prints
   * the passing lines (progress) that the screen no longer shows.
   */
  static Intent settle(Activity activity) throws InterruptedException {
    String before = "";
    Set<String> passing = new LinkedHashSet<>();
    long quietSince = System.currentTimeMillis();
    long deadline = quietSince + 60_000;
    Intent next = null;
    // The loop ends at the first started activity, once the text has stayed the same for more than
    // 2000 ms, or at the 60 000 ms deadline. For example, if the text last changes at 0.3 s, the
    // first poll after 2.3 s breaks out.
    while (next == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      next = shadowOf(activity).getNextStartedActivity();
      StringBuilder now = new StringBuilder();
      text(activity.getWindow().getDecorView(), now);
      if (!now.toString().equals(before)) {
        before = now.toString();
        passing.addAll(List.of(before.split("\n")));
        quietSince = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - quietSince > 2000) {
        break;
      }
      Thread.sleep(50);
    }
    for (String line : passing) if (!before.contains(line)) System.out.println("  ... " + line);
    return next;
  }

  private static void text(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text(((ViewGroup) view).getChildAt(i), out);
  }

  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) return;
    String name = view.getClass().getSimpleName();
    if (view instanceof EditText) {
      EditText field = (EditText) view;
      System.out.println(indent + "[field " + field.getHint() + ": "
          + ((field.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD
              ? "*".repeat(field.length()) : field.getText()) + "]");
    } else if (view instanceof CompoundButton) {
      CompoundButton box = (CompoundButton) view;
      System.out.println(indent + "[" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
    } else if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      boolean button = view.isClickable();
      boolean icon = name.equals("RoundButton") && hasIcon(view);
      if (icon) System.out.println(indent + "(" + name + " with icon)");
      else if (text.length() > 0) System.out.println(indent + (button ? "(" + text + ")" : text));
    } else if (name.contains("Surface") || name.equals("CombatWheel") || name.equals("WebView")) {
      System.out.println(indent + "<" + name + ">");
    }
    if (view instanceof ListView)
      for (int i = 0; i < ((ListView) view).getCount(); i++)
        print(((ListView) view).getAdapter().getView(i, null, (ListView) view), indent + "  ");
    else if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        print(((ViewGroup) view).getChildAt(i), indent + (name.equals("CombatWheel") ? "  " : ""));
  }

  private static boolean hasIcon(View view) {
    try {
      java.lang.reflect.Method method = view.getClass().getDeclaredMethod("hasIcon");
      method.setAccessible(true);
      return (Boolean) method.invoke(view);
    } catch (ReflectiveOperationException e) {
      return false;
    }
  }
}
