/*
 * Checks how PcTouchSurface turns touches into SDL mouse events, which SDLActivity.mouseEvents
 * records as button, action, x and y. It also checks that surface changes reach
 * PcGame.surfaceState. Each test gets a fresh surface as the content of a plain activity and an
 * empty event list, and mouse drains that list as strings.
 */
package com.quadafen.mobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PcTouchSurfaceTest {
  private PcTouchSurface surface;

  @Before public void surface() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    surface = new PcTouchSurface(activity);
    activity.setContentView(surface);
    SDLActivity.mouseEvents.clear();
  }

  private void touch(int action, float... xy) {
    surface.onTouch(surface, Run.touch(action, xy));
  }

  /** The events SDL got since the last call, as "button action x y". */
  private static List<String> mouse() {
    List<String> events = new ArrayList<>();
    for (float[] e : SDLActivity.mouseEvents) events.add((int) e[0] + " " + (int) e[1] + " " + (int) e[2] + " " + (int) e[3]);
    SDLActivity.mouseEvents.clear();
    return events;
  }

  private static final int DOWN = MotionEvent.ACTION_DOWN, UP = MotionEvent.ACTION_UP, MOVE = MotionEvent.ACTION_MOVE;

  @Test public void tapDragAndLongPressBecomeClicksAndDrags() {
    touch(DOWN, 10, 10);
    // A tap first moves the pointer with button 0 to the down point, then presses button 1 where
    // the finger lifts.
    touch(UP, 12, 11);
    assertEquals(List.of("0 2 10 10", "1 0 12 11"), mouse());
    // The release of that press follows 100 ms after the lift.
    Run.ui(100);
    assertEquals(List.of("0 1 12 11"), mouse());

    touch(DOWN, 10, 10);
    // Moving 190 px makes the touch a drag: button 1 goes down at the start point, moves with the
    // finger and is released on the lift.
    touch(MOVE, 200, 10);
    touch(UP, 200, 10);
    assertEquals(List.of("0 2 10 10", "1 0 10 10", "1 2 200 10", "0 1 200 10"), mouse());

    touch(DOWN, 30, 40);
    // Holding past the long-press timeout presses button 2 instead, and the lift releases it.
    Run.ui(ViewConfiguration.getLongPressTimeout());
    touch(UP, 30, 40);
    assertEquals(List.of("0 2 30 40", "2 0 30 40", "0 1 30 40"), mouse());
  }

  @Test public void pinchingOutAndInTurnsTheWheel() {
    for (int way : new int[] {1, -1}) {
      touch(DOWN, 300, 300);
      // Each pinch starts with a gap of 400 or 800 px and scales it six times by 1.1 or 0.9, to
      // about 709 or 425 px.
      float span = way > 0 ? 400 : 800;
      touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 300, 300 + span, 300);
      for (int step = 0; step < 6; step++) {
        span *= way > 0 ? 1.1f : 0.9f;
        touch(MOVE, 300, 300, 300 + span, 300);
      }
      List<String> events = mouse();
      // The last event must be a scroll of +1 when spreading and -1 when closing.
      assertEquals(events.toString(), "0 " + MotionEvent.ACTION_SCROLL + " 0 " + way, events.get(events.size() - 1));
      touch(UP, 300, 300);
    }
  }

  @Test public void surfaceChangesReachTheRuntime() {
    surface.surfaceChanged(surface.getHolder(), 0, 0, 0);
    surface.surfaceDestroyed(surface.getHolder());
    // Both the change and the destroy report surfaceState with paused and ready both false.
    assertEquals(List.of("surface false false", "surface false false"), ShadowPcGame.calls);
  }
}
