/*
 * Turns a title into a custom header row: the title text fills the spare width, and a square 48 dp
 * X button sits at the end. The button cancels the dialog that create() stored, so it does nothing
 * until create() has run through this builder.
 */
package com.quadafen.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Dialog builder with a themed title bar that carries its own close button. */
final class GameSheet extends AlertDialog.Builder
{
  private final Activity activity;

  private AlertDialog dialog;

  GameSheet(Activity activity) {
    super(activity); this.activity = activity;
  }

  @Override
  public GameSheet setTitle(CharSequence title) {
    // This size sets both the close button's edge and the header padding, a third of it on the
    // left and a sixth on the right.
    int sizePx = Math.round(48 * activity.getResources().getDisplayMetrics().density);
    LinearLayout header = new LinearLayout(activity);
    header.setPadding(sizePx / 3, 0, sizePx / 6, 0);
    header.setGravity(Gravity.CENTER_VERTICAL);
    TextView label = new TextView(activity);
    label.setText(title);
    label.setTextSize(19);
    label.setTextColor(0xffffebcf);
    header.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button close = new Button(activity);
    close.setContentDescription("Close");
    close.setText("X");
    close.setTextSize(20);
    close.setPadding(0, 0, 0, 0);
    // The dialog is cancelled rather than dismissed, so its cancel listener runs.
    close.setOnClickListener(view -> { if (dialog != null) dialog.cancel(); });
    header.addView(close, sizePx, sizePx);
    setCustomTitle(header);
    return this;
  }

  @Override
  public AlertDialog create() {
    dialog = super.create(); return dialog;
  }
}
