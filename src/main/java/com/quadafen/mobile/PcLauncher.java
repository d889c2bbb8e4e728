/*
 * Startup screen that prepares game files and unpacks the bundled PC runtime into private storage
 * on a background thread, then starts PcGame and finishes. Any failure shows its message and a
 * Retry button that reruns the whole preparation. installRuntime skips copying when a stamp file
 * matches the current APK and architecture, and writes the stamp only after every listed file is
 * in place.
 */
package com.quadafen.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

public final class PcLauncher extends Activity {
  /**
   * Static and single-threaded, so retries run one after another even across activity instances.
   */
  private static final java.util.concurrent.ExecutorService files = java.util.concurrent.Executors.newSingleThreadExecutor();
  private TextView status; private Button retry; private Updates updates;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL); layout.setGravity(android.view.Gravity.CENTER);
    layout.addView(status = new TextView(this));
    retry = new Button(this); retry.setText("Retry"); retry.setOnClickListener(view -> prepare());
    layout.addView(retry); setContentView(layout);
    updates = new Updates(this); prepare();
  }

  private void prepare() {
    // Retry stays hidden while an attempt runs and reappears only when one fails.
    retry.setVisibility(android.view.View.GONE); status.setText("Preparing game files...");
    files.execute(() -> {
      try {
        WorldFiles.prepare(this, text -> runOnUiThread(() -> status.setText(text)));
        installRuntime();
        // The worker may finish after the activity is gone, so the game starts only while it is
        // still alive.
        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { startActivity(new Intent(this, PcGame.class)); finish(); } });
      } catch (Exception e) {
        runOnUiThread(() -> { status.setText(e.getLocalizedMessage()); retry.setVisibility(android.view.View.VISIBLE); });
      }
    });
  }

  private void installRuntime() throws IOException {
    java.io.File gameDirectory = getFilesDir();
    java.io.File version = new java.io.File(gameDirectory, "pc-runtime-version");
    // A newly installed APK changes its source file modification time and
    // therefore forces this private native runtime to be replaced.
    boolean x64Runtime = new java.io.File(getApplicationInfo().nativeLibraryDir).getName().equals("x86_64");
    // The stamp is the APK modification time joined with :x64 or :arm64, so changing either forces
    // a full reinstall.
    String currentVersion = new java.io.File(getApplicationInfo().sourceDir).lastModified()
        + ":" + (x64Runtime ? "x64" : "arm64");
    if (version.isFile() && currentVersion.equals(new String(java.nio.file.Files.readAllBytes(version.toPath()),
        java.nio.charset.StandardCharsets.UTF_8))) return;
    // Files named in this list are read from pc-x64/ instead of pc/ on x86_64.
    java.util.Set<String> x64OnlyFiles = new java.util.HashSet<>();
    if (x64Runtime) {
      try (java.io.BufferedReader special = new java.io.BufferedReader(new java.io.InputStreamReader(
          getAssets().open("runtime-x64-files.txt"), java.nio.charset.StandardCharsets.UTF_8))) {
        for (String name; (name = special.readLine()) != null; ) x64OnlyFiles.add(name);
      }
    }
    try (java.io.BufferedReader manifest = new java.io.BufferedReader(new java.io.InputStreamReader(
        getAssets().open("runtime-files.txt"), java.nio.charset.StandardCharsets.UTF_8))) {
      for (String name; (name = manifest.readLine()) != null; ) {
        java.io.File destination = new java.io.File(gameDirectory, name);
        // Rejects manifest names that resolve outside the files directory, such as ../x; appending
        // the separator stops a sibling directory sharing the same prefix from passing.
        if (!destination.getCanonicalPath().startsWith(gameDirectory.getCanonicalPath()
            + java.io.File.separator)) throw new IOException("Invalid asset path");
        // An existing config.ini is kept on reinstall once a stamp exists, so its current contents
        // survive updates.
        if (name.equals("config.ini") && version.isFile() && destination.isFile()) continue;
        java.nio.file.Files.createDirectories(destination.getParentFile().toPath());
        // Copying to a temporary file in the same directory and then moving it means the
        // destination is replaced only by a complete copy; the finally block removes the temporary
        // file when the move did not happen.
        java.io.File temporary = java.io.File.createTempFile("install-",
            null, destination.getParentFile());
        try (java.io.InputStream source = getAssets().open((x64OnlyFiles.contains(name)
            ? "pc-x64/" : "pc/") + name)) {
          java.nio.file.Files.copy(source, temporary.toPath(),
              java.nio.file.StandardCopyOption.REPLACE_EXISTING);
          java.nio.file.Files.move(temporary.toPath(), destination.toPath(),
              java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally { temporary.delete(); }
      }
    }
    // Written last, so an interrupted install finds no matching stamp and runs again next time.
    java.nio.file.Files.write(version.toPath(),
        currentVersion.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  @Override protected void onDestroy() { updates.stop(); super.onDestroy(); }
}
