/*
 * Drives the game's sign-in flow: it checks game files, shows an account form, signs in through
 * native session calls, lists the account's characters and hands off to the World activity. Each
 * screen is rebuilt from scratch by screen(), which replaces the content view and the body
 * container that the label, button, field and choice helpers append to. Native work runs on the
 * static GAME thread and reports back through onUi, which drops results once the activity is
 * finishing or destroyed. A two-second heartbeat watches the connection while the roster is shown,
 * and returning from World cancels the world and signs out.
 */
package com.quadafen.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

public final class Lobby extends Activity {
    static { System.loadLibrary("dmg_lobby"); }

    /**
     * ARGB text colours: GOLD for the brand line and highlights, PALE for ordinary text.
     */
    private static final int GOLD = 0xffe7bc82, PALE = 0xfff6efe7;
    /** Single worker thread, so the native session calls never overlap. */
    private static final java.util.concurrent.ScheduledExecutorService GAME =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
    /**
     * Reads and writes the remembered account and password that form() pre-fills and signIn()
     * stores after a successful login.
     */
    private SavedLogin savedLogin;
    /**
     * Current screen's container; screen() replaces it, so helpers always append to the newest
     * screen.
     */
    private LinearLayout body;
    private EditText account, password;
    private CheckBox rememberAccount, rememberPassword;
    /**
     * Reassigned by every screen that shows a message, so older references point at detached
     * views.
     */
    private TextView status;
    private Button login;
    private Updates updates;
    /**
     * Set only while the roster is shown; cleared before entering the world or leaving so it
     * cannot fire leave() later.
     */
    private java.util.concurrent.ScheduledFuture<?> heartbeat;

    /**
     * Set first in onDestroy so UI callbacks still queued from GAME are skipped.
     */
    private boolean retired;

    /**
     * Rounds to the nearest pixel, e.g. at density 2.75, 27 dp gives 74.25 + 0.5, truncated to 74.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + .5f); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the window, including the password form, out of screenshots and screen
        // recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // Resizing the window for the keyboard lets the ScrollView keep the focused field
        // reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        savedLogin = new SavedLogin(this);
        updates = new Updates(this);
        prepareFiles();
        // Passes false here; the buttons the user taps pass true.
        updates.check(false);
    }

    /**
     * Shows a progress screen, runs WorldFiles.prepare on GAME and then moves to the sign-in form;
     * on failure it shows the error and a Retry button that rebuilds this whole screen.
     */
    private void prepareFiles() {
        screen("Game files");
        status = label("Checking game files...", 15, PALE);
        GAME.execute(() -> {
            try {
                // The progress callback arrives on the worker thread, so each update is posted to
                // the UI thread.
                WorldFiles.prepare(this, progress ->
                        onUi(() -> status.setText(progress)));
                onUi(() -> form(""));
            } catch (Exception e) {
                onUi(() -> {
                    status.setText(e.getLocalizedMessage());
                    button("Retry", this::prepareFiles);
                });
            }
        });
    }

    /**
     * Builds a full-screen backdrop under a dark overlay whose 0xb3 alpha is about 70 percent
     * opacity, then a vertical body for the caller's views, topped by brand and title labels.
     */
    private void screen(String title) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff101419);
        ImageView backdrop = new ImageView(this);
        backdrop.setImageResource(R.drawable.aethran);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // -1 is MATCH_PARENT for both dimensions.
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        ScrollView scroll = new ScrollView(this);
        // Stretching the body to the viewport height lets CENTER_VERTICAL centre short screens.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xb3101419);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        body = new LinearLayout(this);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(27), dp(24), dp(27), dp(24));
        scroll.addView(body);
        setContentView(root);
        label("DMG-MU", 18, GOLD).setLetterSpacing(.18f);
        label(title, 33, PALE).setTypeface(android.graphics.Typeface.SERIF, android.graphics.Typeface.BOLD);
    }

    private TextView label(String text, int sp, int color) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextSize(sp);
        value.setTextColor(color);
        value.setPadding(0, dp(4), 0, dp(6));
        body.addView(value);
        return value;
    }

    private Button button(String text, Runnable action) {
        Button value = new Button(this);
        value.setText(text);
        value.setAllCaps(false);
        value.setOnClickListener(v -> action.run());
        body.addView(value);
        return value;
    }

    /**
     * LengthFilter counts characters, not bytes; signIn adds the byte check. Disabling state
     * saving keeps Android from restoring the text, including a password, when the activity is
     * recreated.
     */
    private EditText field(String hint, int length, int input) {
        EditText value = new EditText(this);
        value.setSingleLine(true);
        value.setInputType(input);
        value.setHint(hint);
        value.setTextColor(PALE);
        value.setHintTextColor(0xffb8b7b5);
        value.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
        value.setSaveEnabled(false);
        body.addView(value);
        return value;
    }

    private void form(String message) {
        screen("Account sign in");
        // Caps are 10 characters for the account and 20 for the password, matching the byte limits
        // in signIn.
        account = field("Account", 10, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        password = field("Password", 20, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        String savedId = savedLogin.account();
        String savedPassword = savedLogin.password();
        account.setText(savedId);
        password.setText(savedPassword);
        // Each box starts checked only when the matching saved value is non-empty.
        rememberAccount = choice("Remember account", !savedId.isEmpty());
        rememberPassword = choice("Save password", !savedPassword.isEmpty());
        // Unchecking the account box also unchecks the password box and erases everything saved.
        rememberAccount.setOnClickListener(v -> {
            if (!rememberAccount.isChecked()) {
                rememberPassword.setChecked(false);
                savedLogin.forget();
            }
        });
        rememberPassword.setOnClickListener(v -> {
            // Unchecking only forgets the password; checking is undone at once and redone only if
            // the user confirms Save, which also checks the account box.
            if (!rememberPassword.isChecked()) { savedLogin.forgetPassword(); return; }
            rememberPassword.setChecked(false);
            new GameSheet(this).setTitle("Save password?")
                .setMessage("Anyone using this unlocked device could sign in to this account.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dialog, which) -> {
                    rememberAccount.setChecked(true); rememberPassword.setChecked(true);
                }).show();
        });
        account.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,int a,int b,int c) {}
            @Override public void onTextChanged(CharSequence s,int a,int b,int c) {
                // Once the account differs from the saved one, a password field still holding the
                // saved password is cleared, e.g. saved hero/pw and typing hero2 empties the
                // password so pw is not sent for another account.
                if (!savedId.contentEquals(s) && !savedPassword.isEmpty()
                        && savedPassword.contentEquals(password.getText())) password.setText("");
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // status and login now point at this form's views, which signIn updates.
        status = label(message, 15, PALE); login = button("Sign in", this::signIn);
        button("Check for updates", () -> updates.check(true));
    }

    private CheckBox choice(String text, boolean checked) {
        CheckBox value = new CheckBox(this);
        value.setText(text); value.setTextColor(PALE); value.setChecked(checked);
        value.setSaveEnabled(false);
        body.addView(value);
        return value;
    }

    private void signIn() {
        String id = account.getText().toString(), secret = password.getText().toString();
        // Byte limits catch multi-byte text the character filter lets through, e.g. six two-byte
        // letters are 6 characters but 12 UTF-8 bytes, over 10.
        if (id.isEmpty() || secret.isEmpty()
                || id.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 10
                || secret.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 20) {
            status.setText("Enter your game account and password."); return;
        }
        // Clears the typed password and blocks a second submission while the attempt runs.
        password.setText(""); login.setEnabled(false);
        status.setText("Connecting to DMG-MU…");
        GAME.execute(() -> {
            int code;
            try {
                // Copies the three assets into private storage before every attempt, overwriting
                // earlier copies, because open receives the files directory path.
                for (String asset : new String[] {"DMGMain.cfg", "Enc1.dat", "Dec2.dat"})
                    try (var in = getAssets().open(asset);
                            var out = openFileOutput(asset, MODE_PRIVATE)) {
                        byte[] buffer = new byte[2048]; int read;
                        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    }
                // Code 1 means signed in; any other value or a copy failure leads to the error
                // branch.
                code = open(getFilesDir().getAbsolutePath(), id, secret);
            } catch (IOException e) { code = -1; }
            if (code != 1) {
                // Runs on GAME to release any partly opened session before the user can retry.
                close();
                // Copied into a final local because code is reassigned and cannot be captured by
                // the lambda.
                int result = code;
                onUi(() -> {
                    login.setEnabled(true);
                    // 103 has its own text; other codes of 100 and up show the server's reason as
                    // code minus 100, e.g. 105 shows (5); lower codes mean the connection failed.
                    status.setText(result == 103
                            ? "Account already connected. Sign out on the other device first."
                            : result >= 100 ? "Sign-in declined by GameServer (" + (result - 100) + ")."
                            : "Could not connect to DMG-MU. Retry.");
                });
                return;
            }
            // Fetched on GAME so the native call stays off the UI thread and serialized with the
            // session.
            String[] roster = characters();
            onUi(() -> {
                // Credentials are stored only after a successful sign-in, and the password only
                // when its box is checked; a storage failure erases everything saved and shows a
                // toast.
                if (rememberAccount.isChecked()) {
                    try {
                        savedLogin.save(id, rememberPassword.isChecked() ? secret : "");
                    } catch (Exception storageFailure) {
                        savedLogin.forget();
                        android.widget.Toast.makeText(this,
                                "Could not save this login on the device.",
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                }
                showRoster(roster);
            });
        });
    }

    /**
     * roster alternates name and level, so pair i is slot i/2, e.g. [A, 12, B, 40] gives slot 0 A
     * at level 12 and slot 1 B at level 40.
     */
    private void showRoster(String[] roster) {
        screen("Your characters");
        if (roster.length == 0) label("No characters on this account.", 16, PALE);
        for (int i = 0; i < roster.length; i += 2) {
            final int slot = i / 2; final String name = roster[i];
            button(name + "   ·   Level " + roster[i + 1], () -> join(slot, name));
        }
        status = label("", 15, PALE);
        button("Sign out", () -> leave(""));
        // Polls every two seconds after a two-second delay on GAME, so checks queue behind other
        // native calls; a lost connection returns to the form with a message.
        heartbeat = GAME.scheduleWithFixedDelay(() -> {
            if (!connected()) onUi(() -> leave("Connection closed."));
        }, 2, 2, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Disables every button on the roster, stops the heartbeat, prepares the world on GAME and
     * then opens World with request 243, which onActivityResult handles.
     */
    private void join(int slot, String name) {
        for (int i = 0; i < body.getChildCount(); i++)
            if (body.getChildAt(i) instanceof Button) body.getChildAt(i).setEnabled(false);
        status.setText("Entering the world…");
        if (heartbeat != null) { heartbeat.cancel(false); heartbeat = null; }
        GAME.execute(() -> {
            boolean ready = prepareWorld(slot);
            onUi(() -> {
                if (!ready) { leave("The session closed. Sign in again."); return; }
                startActivityForResult(new Intent(this, World.class), 243);
            });
        });
    }

    private void showWorld(int slot, String name) {
        final int[] position = enter(slot);
        onUi(() -> {
            if (position == null) { leave("GameServer did not confirm world entry."); return; }
            screen(name); label("Connected to GameServer", 18, GOLD);
            label((position[0] == 0 ? "Lorencia" : "Map " + position[0])
                    + "   (" + position[1] + ", " + position[2] + ")", 20, PALE);
            label("Android preview · Account and character access", 14, PALE);
            button("Sign out", () -> leave(""));
            button("Check for updates", () -> updates.check(true));
        });
    }

    /**
     * Background tasks can outlive the activity, so actions are dropped once it is finishing or
     * destroyed.
     */
    private void onUi(Runnable action) {
        runOnUiThread(() -> { if (!retired && !isFinishing()) action.run(); });
    }

    /**
     * Cancels the heartbeat, queues close behind any native call in progress and shows the form at
     * once with the given message.
     */
    private void leave(String message) {
        if (heartbeat != null) { heartbeat.cancel(false); heartbeat = null; }
        GAME.execute(Lobby::close);
        form(message);
    }

    /**
     * GAME is static and outlives this instance, so the session is closed there rather than by
     * stopping the thread.
     */
    @Override protected void onDestroy() {
        retired = true;
        if (heartbeat != null) heartbeat.cancel(false);
        GAME.execute(Lobby::close);
        updates.stop();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request 132 resumes the pending update install; request 243 is the return from World,
        // which cancels the world and signs out.
        if (request == 132) updates.resumeInstall();
        if (request == 243) { GAME.execute(Lobby::cancelWorld); leave(""); }
    }

    /**
     * Native session calls from the dmg_lobby library; open, characters, prepareWorld, connected,
     * cancelWorld and close are all submitted to GAME.
     */
    static native int open(String filesDir, String account, String password);
    static native String[] characters();
    static native int[] enter(int slot);
    static native boolean prepareWorld(int slot);
    static native void cancelWorld();
    static native boolean connected();
    static native void close();
}
