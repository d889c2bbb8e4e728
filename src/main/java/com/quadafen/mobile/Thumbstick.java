/*
 * Draws an on-screen joystick in its own popup window, anchored at the bottom-left of a view, and
 * turns the finger's position into one of eight directions. Entering a direction calls the
 * listener at once and then every 130 ms while the finger stays there. Returning to the dead zone
 * reports -1, as do lifting, cancelling, hiding or detaching when a direction was active. Only the
 * finger that first touched is followed, and split touch lets other fingers keep working elsewhere
 * on screen.
 */
package com.quadafen.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

final class Thumbstick extends View {
  interface Listener { void step(int direction); }

  private final Listener listener;
  private final PopupWindow popup;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path arrow = new Path();
  /**
   * pointer -1 means no finger is tracked; direction -1 means centred or idle.
   */
  private int pointer = -1;
  private int direction = -1;
  /**
   * Knob offset in units of the stick radius, clamped to the unit circle.
   */
  private float knobX;
  private float knobY;

  Thumbstick(Context context, Listener listener) {
    super(context);
    this.listener = listener;
    int size = dp(126);
    popup = new PopupWindow(this, size, size, false);
    popup.setBackgroundDrawable(new ColorDrawable(0));
    popup.setSplitTouchEnabled(true);
    setContentDescription("Movement joystick");
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  void show(View anchor) {
    show(anchor, 8);
  }

  void show(View anchor, int bottomDp) {
    // showAtLocation needs the anchor's window, so an unattached anchor is skipped; a second call
    // while the popup is showing does nothing.
    if (popup.isShowing() || !anchor.isAttachedToWindow()) {
      return;
    }
    popup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT,
        dp(8), dp(bottomDp));
  }

  void hide() {
    reset();
    popup.dismiss();
  }

  void reset() {
    removeCallbacks(repeat);
    if (direction >= 0) {
      // Sends -1 only if a direction was active, so repeated resets stay silent.
      listener.step(-1);
    }
    pointer = -1;
    direction = -1;
    knobX = 0;
    knobY = 0;
    invalidate();
  }

  private final Runnable repeat = new Runnable() {
    @Override public void run() {
      // Stops rescheduling once the finger lifts or the stick returns to the dead zone.
      if (pointer >= 0 && direction >= 0) {
        listener.step(direction);
        postDelayed(this, 130);
      }
    }
  };

  private void track(float x, float y) {
    // Offsets are measured against 45% of the width; e.g. a touch at the right edge of a 126-pixel
    // view gives deltaX 63/56.7 ≈ 1.11, and the knob is clamped to 1.
    float radius = getWidth() * 0.45f;
    float deltaX = (x - getWidth() * 0.5f) / radius;
    float deltaY = (y - getHeight() * 0.5f) / radius;
    float length = (float) Math.hypot(deltaX, deltaY);
    knobX = deltaX / Math.max(1f, length);
    knobY = deltaY / Math.max(1f, length);
    // Eight directions clockwise, 0 pointing up; -1 inside the dead zone.
    int next = length < 0.22f ? -1 : Math.floorMod(
        (int) Math.round(Math.atan2(deltaX, -deltaY) * 4 / Math.PI), 8);
    // Only a change of sector restarts the repeat; straight right gives atan2(1, 0) = π/2, times
    // 4/π is 2, and down-left gives -3π/4, so -3, which floorMod maps to 5.
    if (next != direction) {
      removeCallbacks(repeat);
      direction = next;
      if (direction >= 0) {
        // Steps immediately; the runnable then reschedules itself every 130 ms.
        repeat.run();
      } else {
        listener.step(-1);
      }
    }
    invalidate();
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // The pointer is recorded before track so that the first repeat step sees a tracked finger.
      pointer = event.getPointerId(0);
      track(event.getX(), event.getY());
      return true;
    }
    if (action == MotionEvent.ACTION_UP
        || action == MotionEvent.ACTION_CANCEL
        || (action == MotionEvent.ACTION_POINTER_UP
            && event.getPointerId(event.getActionIndex()) == pointer)) {
      reset();
      return true;
    }
    int index = event.findPointerIndex(pointer);
    // Moves are read at the tracked pointer's current index, which can shift as other fingers come
    // and go.
    if (action == MotionEvent.ACTION_MOVE && index >= 0) {
      track(event.getX(index), event.getY(index));
    }
    return true;
  }

  @Override protected void onDetachedFromWindow() {
    reset();
    super.onDetachedFromWindow();
  }

  @Override protected void onDraw(Canvas canvas) {
    float center = getWidth() * 0.5f;
    float centerY = getHeight() * 0.5f;
    float radius = center * 0.9f;
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xa51a1815);
    canvas.drawCircle(center, centerY, radius, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(dp(1));
    paint.setColor(0xc49b794c);
    canvas.drawCircle(center, centerY, radius, paint);
    paint.setStyle(Paint.Style.FILL);
    for (int index = 0; index < 8; index++) {
      canvas.save();
      canvas.rotate(index * 45f, center, centerY);
      arrow.reset();
      arrow.moveTo(center, centerY - radius * 0.86f);
      arrow.lineTo(center - radius * 0.06f, centerY - radius * 0.72f);
      arrow.lineTo(center + radius * 0.06f, centerY - radius * 0.72f);
      arrow.close();
      // Each arrow is rotated 45° per index, matching the clockwise numbering from up, and the
      // arrow for the active direction is highlighted.
      paint.setColor(index == direction ? 0xffffdf9c : 0xafccb080);
      canvas.drawPath(arrow, paint);
      canvas.restore();
    }
    paint.setColor(pointer >= 0 ? 0xe1b39364 : 0xbe796344);
    canvas.drawCircle(center + knobX * radius * 0.58f,
        centerY + knobY * radius * 0.58f, radius * 0.3f, paint);
  }
}
