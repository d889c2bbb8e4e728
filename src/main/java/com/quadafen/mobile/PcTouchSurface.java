/*
 * Turns finger touches on the SDL surface into emulated mouse input for the native side. A quick
 * tap clicks the primary button, dragging past the touch slop holds it from the touch-down point,
 * a still long press holds the secondary button, and pinching sends wheel notches. One button is
 * held at a time, tracked in button and changed only through setButton, while delayed runnables
 * finish clicks. armAttack primes the next touch to aim at its point and press the given button,
 * then runs the completion callback. Non-finger input keeps SDL's own handling, and surface
 * changes are reported to PcGame.surfaceState.
 */
package com.quadafen.mobile;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

final class PcTouchSurface extends SDLSurface {
  private final int slop;
  private final ScaleGestureDetector zoom;
  /**
   * Pointer id of the finger being followed, or -1 when no single-finger gesture is active.
   */
  private int finger = -1;
  private float startX;
  private float startY;
  private float x;
  private float y;
  private int button;
  /**
   * targetButton is the button an aimed touch will press; armedButton waits for the next
   * touch-down and is moved into targetButton then.
   */
  private int targetButton;
  private int armedButton;
  private Runnable aimFinished;
  private boolean multiTouch;
  /**
   * Accumulated pinch ratio since the last wheel notch, reset to 1 after each notch and on every
   * new gesture.
   */
  private float scale = 1f;
  Runnable onWorldTouch;

  @Override public void surfaceDestroyed(SurfaceHolder holder) {
    PcGame.surfaceState(false, false);
    super.surfaceDestroyed(holder);
  }

  @Override public void surfaceChanged(
      SurfaceHolder holder, int format, int width, int height) {
    super.surfaceChanged(holder, format, width, height);
    // Passes true as the second argument only when the surface has a nonzero size and a valid
    // Surface.
    PcGame.surfaceState(false, width > 0 && height > 0 && holder.getSurface().isValid());
  }

  PcTouchSurface(Context context) {
    super(context);
    slop = ViewConfiguration.get(context).getScaledTouchSlop();
    zoom = new ScaleGestureDetector(context,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override public boolean onScale(ScaleGestureDetector detector) {
            // Each pinch step past the threshold sends one mouse wheel notch.
            scale *= detector.getScaleFactor();
            // The lower bound is about 1/1.16, so pinching in and spreading out need the same
            // ratio for one notch.
            if (scale >= 1.16f || scale <= 0.862069f) {
              SDLActivity.onNativeMouse(0, MotionEvent.ACTION_SCROLL, 0,
                  scale > 1f ? 1f : -1f, false);
              scale = 1f;
            }
            return true;
          }
        });
    // With quick scale off, a double-tap-and-drag stays a tap and a drag instead of zooming.
    zoom.setQuickScaleEnabled(false);
  }

  void armAttack(int mouseButton, Runnable finished) {
    cancelGesture();
    armedButton = mouseButton;
    aimFinished = finished;
  }

  void clearAim() {
    targetButton = 0;
    armedButton = 0;
    removeCallbacks(startAttack);
    cancelGesture();
    if (aimFinished != null) {
      aimFinished.run();
    }
    aimFinished = null;
  }

  /**
   * Releases the held button before pressing the new one, so the native side never sees two
   * buttons down; asking for the current button sends nothing.
   */
  private void setButton(int next) {
    if (button != next) {
      if (button != 0) {
        SDLActivity.onNativeMouse(0, MotionEvent.ACTION_UP, x, y, false);
      }
      button = next;
      if (button != 0) {
        SDLActivity.onNativeMouse(button, MotionEvent.ACTION_DOWN, x, y, false);
      }
    }
  }

  /**
   * Clears pending click and long-press timers and releases any held button, but keeps
   * targetButton and armedButton, so an armed attack survives it.
   */
  void cancelGesture() {
    removeCallbacks(contextPress);
    removeCallbacks(release);
    setButton(0);
    finger = -1;
    multiTouch = false;
    scale = 1f;
  }

  private final Runnable startAttack = () -> {
    if (targetButton != 0) {
      setButton(targetButton);
    }
  };

  private final Runnable release = () -> setButton(0);

  private final Runnable contextPress = () -> {
    // Fires only if the same single finger is still down and no drag has already pressed the
    // primary button.
    if (finger >= 0 && !multiTouch && button == 0) {
      setButton(MotionEvent.BUTTON_SECONDARY);
    }
  };

  @Override public boolean onTouch(View view, MotionEvent event) {
    if (event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER) {
      return super.onTouch(view, event);
    }
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN && onWorldTouch != null) {
      onWorldTouch.run();
    }
    if (action == MotionEvent.ACTION_DOWN) {
      // A new touch-down first flushes a click still waiting for its release, sending the button
      // up at once.
      cancelGesture();
    }
    zoom.onTouchEvent(event);
    // Aimed touch: the cursor jumps to the touch point and the button is pressed 65 ms later, so
    // the native side sees the move before the press.
    if (action == MotionEvent.ACTION_DOWN && armedButton != 0) {
      targetButton = armedButton;
      armedButton = 0;
      x = event.getX();
      y = event.getY();
      SDLActivity.onNativeMouse(0, MotionEvent.ACTION_MOVE, x, y, false);
      postDelayed(startAttack, 65);
      return true;
    }
    if (targetButton != 0) {
      if (action == MotionEvent.ACTION_MOVE) {
        x = event.getX();
        y = event.getY();
        SDLActivity.onNativeMouse(button, MotionEvent.ACTION_MOVE, x, y, false);
      } else if (action == MotionEvent.ACTION_UP) {
        removeCallbacks(startAttack);
        setButton(targetButton);
        targetButton = 0;
        // If the finger lifts before the 65 ms press, the button is pressed here instead, then
        // held for 180 ms before release.
        postDelayed(release, 180);
        if (aimFinished != null) {
          aimFinished.run();
        }
        aimFinished = null;
      } else if (action == MotionEvent.ACTION_CANCEL
          || action == MotionEvent.ACTION_POINTER_DOWN) {
        clearAim();
        multiTouch = true;
      }
      return true;
    }
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        finger = event.getPointerId(0);
        startX = x = event.getX();
        startY = y = event.getY();
        SDLActivity.onNativeMouse(0, MotionEvent.ACTION_MOVE, x, y, false);
        postDelayed(contextPress, ViewConfiguration.getLongPressTimeout());
        break;
      case MotionEvent.ACTION_MOVE: {
        int index = event.findPointerIndex(finger);
        if (multiTouch || index < 0) {
          break;
        }
        float nextX = event.getX(index);
        float nextY = event.getY(index);
        // Moving past the slop starts a drag: the press is sent at the touch-down point so the
        // drag begins where the finger landed, then the cursor moves on.
        if (button == 0 && Math.hypot(nextX - startX, nextY - startY) > slop) {
          removeCallbacks(contextPress);
          x = startX;
          y = startY;
          setButton(MotionEvent.BUTTON_PRIMARY);
        }
        x = nextX;
        y = nextY;
        SDLActivity.onNativeMouse(button, MotionEvent.ACTION_MOVE, x, y, false);
        break;
      }
      case MotionEvent.ACTION_POINTER_DOWN:
        multiTouch = true;
        removeCallbacks(contextPress);
        setButton(0);
        break;
      case MotionEvent.ACTION_UP:
        removeCallbacks(contextPress);
        x = event.getX();
        y = event.getY();
        finger = -1;
        // No button held and no second finger means a tap: press now and release 100 ms later; a
        // drag or long press ends with an immediate release.
        if (!multiTouch && button == 0) {
          setButton(MotionEvent.BUTTON_PRIMARY);
          postDelayed(release, 100);
        } else {
          setButton(0);
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        cancelGesture();
        break;
    }
    return true;
  }
}
