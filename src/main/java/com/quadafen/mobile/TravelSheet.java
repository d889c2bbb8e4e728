/*
 * Shows a searchable dialog of travel destinations built from tab-separated rows and reports the
 * chosen destination id through Selection. Typing in the search field refilters shown from all by
 * a case-insensitive name match and refreshes the list. Rows whose available flag is not "1" stay
 * visible but can't be picked, and their reason is shown. Picking an enabled row sends its id and
 * dismisses; closing the dialog any other way sends -2.
 */
package com.quadafen.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

final class TravelSheet {
  interface Selection { void choose(int id); }

  private final Activity activity;
  private final Selection selection;
  /**
   * all keeps every parsed row in input order; shown is the filtered subset the adapter reads.
   */
  private final ArrayList<String[]> all = new ArrayList<>();
  private final ArrayList<String[]> shown = new ArrayList<>();
  /**
   * Set when a destination is sent so that the dismiss which follows does not also send -2.
   */
  private boolean sent;

  TravelSheet(Activity activity, String[] rows, Selection selection) {
    this.activity = activity;
    this.selection = selection;
    // Tab-separated rows: id, available flag, level, cost, reason, name.
    for (String row : rows) {
      // The limit of 6 keeps any further tabs inside the name; rows with fewer fields are dropped.
      String[] fields = row.split("\t", 6);
      if (fields.length == 6) {
        all.add(fields);
      }
    }
    shown.addAll(all);
  }

  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  void show() {
    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(16), 0, dp(16), 0);
    EditText filter = new EditText(activity);
    filter.setSingleLine();
    filter.setHint("Search maps");
    body.addView(filter);
    ListView list = new ListView(activity);
    TextView empty = new TextView(activity);
    empty.setText("No matching maps");
    // Added to the layout so that setEmptyView can show it in place of the list when no row
    // matches.
    body.addView(empty);
    list.setEmptyView(empty);
    body.addView(list, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    BaseAdapter adapter = new BaseAdapter() {
      @Override public int getCount() {
        return shown.size();
      }
      @Override public Object getItem(int position) {
        return shown.get(position);
      }
      @Override public long getItemId(int position) {
        // The row's numeric id doubles as the list item id.
        return Integer.parseInt(shown.get(position)[0]);
      }
      @Override public boolean areAllItemsEnabled() {
        // Declaring that not all items are enabled makes the list consult isEnabled for each row.
        return false;
      }
      @Override public boolean isEnabled(int position) {
        return shown.get(position)[1].equals("1");
      }
      @Override public View getView(int position, View reuse, ViewGroup parent) {
        // Recycled rows are reused as they are, so only texts and colours are reset below; the
        // children are always name first, then detail.
        LinearLayout row = (LinearLayout) reuse;
        if (row == null) {
          row = new LinearLayout(activity);
          row.setOrientation(LinearLayout.VERTICAL);
          row.setGravity(Gravity.CENTER_VERTICAL);
          row.setPadding(dp(8), dp(4), dp(8), dp(4));
          row.setMinimumHeight(dp(52));
          TextView name = new TextView(activity);
          name.setTextSize(17);
          name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
          row.addView(name);
          TextView detail = new TextView(activity);
          detail.setTextSize(14);
          row.addView(detail);
        }
        String[] data = shown.get(position);
        boolean available = isEnabled(position);
        TextView name = (TextView) row.getChildAt(0);
        TextView detail = (TextView) row.getChildAt(1);
        name.setText(data[5]);
        name.setTextColor(available ? 0xffffffff : 0xffbbbbbb);
        // Example: level "50" and cost "20000" give "Level 50 · 20000 Zen", and unavailable rows
        // also get their reason.
        detail.setText("Level " + data[2] + "  \u00b7  " + data[3] + " Zen"
            + (available ? "" : "  \u00b7  " + data[4]));
        return row;
      }
    };
    list.setAdapter(adapter);
    filter.addTextChangedListener(
        new TextWatcher() {
          @Override public void onTextChanged(
              CharSequence text, int start, int removed, int added) {
            // An empty query matches every name, restoring the full list.
            String query = text.toString().trim()
                .toLowerCase(Locale.ROOT);
            shown.clear();
            for (String[] row : all) {
              if (row[5].toLowerCase(Locale.ROOT).contains(query)) {
                shown.add(row);
              }
            }
            adapter.notifyDataSetChanged();
          }
          @Override public void beforeTextChanged(
              CharSequence text, int start, int count, int after) {}
          @Override public void afterTextChanged(
              Editable text) {}
        });
    AlertDialog dialog = new GameSheet(activity)
        .setTitle("Travel")
        .setView(body)
        .setNegativeButton("Close", null)
        .create();
    dialog.setOnDismissListener((value) -> {
      // -2 tells the caller the sheet closed without a choice.
      if (!sent) selection.choose(-2);
    });
    list.setOnItemClickListener((parent, child, position, id) -> {
      // Clicks on unavailable rows are ignored, leaving the dialog open.
      if (!adapter.isEnabled(position)) {
        return;
      }
      sent = true;
      selection.choose(Integer.parseInt(shown.get(position)[0]));
      dialog.dismiss();
    });
    // The keyboard stays hidden when the dialog opens, and the window resizes rather than being
    // covered once the keyboard appears.
    dialog.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    dialog.show();
    int height = activity.getWindow().getDecorView().getHeight();
    int width = activity.getWindow().getDecorView().getWidth();
    // Width is the smaller of the decor width less 16 dp and 540 dp, and height is the larger of
    // 180 dp and the decor height less 12 dp; e.g. a 1000 px decor at density 2 gives min(968,
    // 1080) = 968 px.
    dialog.getWindow().setLayout(Math.min(width - dp(16), dp(540)),
        Math.max(dp(180), height - dp(12)));
  }
}
