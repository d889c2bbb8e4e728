/*
 * Button drawn as a framed bevelled plate with serif bold text that auto-sizes between 8 and 12 sp
 * and brightens when pressed. The constructor sets the text styling; onSizeChanged rebuilds the
 * background for each new size from pressed and normal plates, insetting it by fractions of the
 * view's size and padding the text to match. useFullWidth narrows the side inset and forces one
 * line, taking effect at the next size change.
 */
package com.quadafen.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

/** Reusable MU-style button surface. */
final class MuHudButton extends Button {
  private boolean wideLabel;

  void useFullWidth() {
    wideLabel = true;
    setSingleLine(true);
  }

  /**
   * Rounds to the nearest pixel, unlike a plain cast.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private GradientDrawable layer(int[] colors, int stroke) {
    GradientDrawable surface = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, colors);
    surface.setCornerRadius(dp(1));
    // The stroke stays at least one pixel on low-density screens.
    surface.setStroke(Math.max(1, dp(0.8f)), stroke);
    return surface;
  }

  /**
   * Stacks an inner fill inside a frame gradient, inset at least one pixel so the frame shows as a
   * border; the pressed fill uses a darker two-stop gradient.
   */
  private LayerDrawable plate(boolean pressed) {
    GradientDrawable frame = layer(
        new int[] {0xffb4a184, 0xff574d42, 0xff292925}, 0xff373732);
    GradientDrawable fill = layer(pressed
            ? new int[] {0xff2d2822, 0xff564735}
            : new int[] {0xff41413c, 0xff282b2a, 0xff202220},
            0xff666156);
    LayerDrawable surface = new LayerDrawable(new Drawable[] {frame, fill});
    int inset = Math.max(1, dp(1.4f));
    surface.setLayerInset(1, inset, inset, inset, inset);
    return surface;
  }

  MuHudButton(Context context) {
    super(context);
    // Removing the elevation animator and tint keeps the platform style from altering the custom
    // background.
    setStateListAnimator(null);
    setBackgroundTintList(null);
    setTypeface(Typeface.SERIF, Typeface.BOLD);
    setGravity(Gravity.CENTER);
    setAllCaps(false);
    setMaxLines(2);
    setEllipsize(TextUtils.TruncateAt.END);
    setTextColor(new ColorStateList(new int[][] {
      new int[] {android.R.attr.state_pressed}, new int[] {}
    }, new int[] {0xffffde9e, 0xffeee3ca}));
    setShadowLayer(1f, 0f, 1f, 0xff181916);
    setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1,
        TypedValue.COMPLEX_UNIT_SP);
  }

  @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    // For a 200 by 60 pixel button the side inset is 46 normally or 16 with useFullWidth, and the
    // vertical inset is 14.
    int horizontal = Math.round(w * (wideLabel ? 0.08f : 0.23f));
    int vertical = Math.round(h * 0.24f);
    StateListDrawable states = new StateListDrawable();
    // The pressed state goes first because StateListDrawable uses the first matching state and the
    // empty set matches everything.
    states.addState(new int[] {android.R.attr.state_pressed}, plate(true));
    states.addState(new int[] {}, plate(false));
    setBackground(new InsetDrawable(states, horizontal, vertical, horizontal,
        vertical));
    // Padding adds one dp beyond the side inset so text never touches the plate's frame.
    setPadding(horizontal + dp(1), vertical, horizontal + dp(1), vertical);
  }
}
