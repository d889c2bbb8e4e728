/*
 * Tests PcGame's combat wheel, its touch aiming and its travel list, and also CombatWheel's image
 * loading. Setup prepares the world files, installs the runtime and starts PcGame. It then runs
 * 100 ms so the first tick has copied the runtime's hotbar into the wheel. Calls PcGame makes into
 * the runtime are recorded in ShadowPcGame.calls, and the touch surface's SDL events in
 * SDLActivity.mouseEvents.
 */
package com.quadafen.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PcGameTest {
  private PcGame game;
  private CombatWheel wheel;

  @Before public void game() throws Exception {
    WorldFiles.prepare(org.robolectric.RuntimeEnvironment.getApplication(), text -> {});
    Run.installRuntime();
    game = Robolectric.buildActivity(PcGame.class).setup().get();
    wheel = ReflectionHelpers.getField(game, "wheel");
    Run.ui(100);
  }

  @Test public void slotsShowTheRuntimesIconsAndEmptyOnesKeepPlus() {
    // Slots 2 and 4 are empty and keep their plus label.
    boolean[] icons = {true, true, false, true, false};
    for (int i = 0; i < CombatWheel.SLOTS; i++) {
      assertEquals(icons[i], wheel.slots[i].hasIcon());
      if (!icons[i]) assertEquals("+", wheel.slots[i].getText().toString());
    }
    // PcGame ignores a click on an empty slot, so only slot 3 reaches the runtime.
    wheel.slots[2].performClick();
    wheel.slots[3].performClick();
    wheel.target.performClick();
    wheel.pk.performClick();
    assertEquals(List.of("slot 3", "target", "pk"), ShadowPcGame.calls);
  }

  @Test public void attackAimsTheNextTouchAndShowsWhenItIsArmed() {
    PcTouchSurface surface = ReflectionHelpers.getField(game, "surface");
    // Attack calls attack and arms a primary aim, so the label turns to Cancel.
    wheel.attack.performClick();
    assertEquals("Cancel", wheel.attack.getText().toString());
    SDLActivity.mouseEvents.clear();
    surface.onTouch(surface, Run.touch(MotionEvent.ACTION_DOWN, 50, 60));
    assertEquals(1, SDLActivity.mouseEvents.size());
    // The touch down is sent at once. The button 1 press follows 65 ms later, not at 64.
    Run.ui(64);
    assertEquals(1, SDLActivity.mouseEvents.size());
    Run.ui(1);
    assertArrayEquals(new float[] {1, MotionEvent.ACTION_DOWN, 50, 60}, SDLActivity.mouseEvents.get(1), 0);
    // Lifting disarms the aim and resets the label, and the release reaches SDL 180 ms later, not
    // at 179.
    surface.onTouch(surface, Run.touch(MotionEvent.ACTION_UP, 50, 60));
    assertEquals("Attack", wheel.attack.getText().toString());
    Run.ui(179);
    assertEquals(2, SDLActivity.mouseEvents.size());
    Run.ui(1);
    assertEquals(MotionEvent.ACTION_UP, (int) SDLActivity.mouseEvents.get(2)[1]);
    // The first click arms the aim again and calls attack. The second finds the aim armed and only
    // clears it, so there are two attack calls in all and the label is back to Attack.
    wheel.attack.performClick();
    wheel.attack.performClick();
    assertEquals("Attack", wheel.attack.getText().toString());
    assertEquals(List.of("attack", "attack"), ShadowPcGame.calls);
  }

  @Test public void decodeOztReadsBothDepthsAndRowOrders() {
    // 2x2 pixels, B G R (A): top-down 32-bit and bottom-up 24-bit hold the same picture. Opaque
    // colours survive the bitmap's premultiplied alpha; the last pixel's alpha is read alone.
    byte[] down = ozt(32, 32, 1, 2, 3, 255, 5, 6, 7, 255, 9, 10, 11, 255, 13, 14, 15, 16);
    byte[] up = ozt(24, 0, 9, 10, 11, 13, 14, 15, 1, 2, 3, 5, 6, 7);
    assertEquals(0xff030201, CombatWheel.decodeOzt(down).getPixel(0, 0));
    assertEquals(0x10, CombatWheel.decodeOzt(down).getPixel(1, 1) >>> 24);
    assertEquals(0xff030201, CombatWheel.decodeOzt(up).getPixel(0, 0));
    assertEquals(0xff0f0e0d, CombatWheel.decodeOzt(up).getPixel(1, 1));
    // Data one byte short of the last pixel gives null.
    assertNull(CombatWheel.decodeOzt(java.util.Arrays.copyOf(down, down.length - 1)));
  }

  /**
   * Writes a width and height of 2 at offsets 16 and 18, the depth at 20 and the descriptor at 21,
   * then the pixel bytes from 22. The test above pairs descriptor 32 with top-down rows and 0 with
   * bottom-up rows.
   */
  private static byte[] ozt(int depth, int descriptor, int... pixels) {
    byte[] bytes = new byte[22 + pixels.length];
    bytes[6] = 2;
    bytes[16] = 2;
    bytes[18] = 2;
    bytes[20] = (byte) depth;
    bytes[21] = (byte) descriptor;
    for (int i = 0; i < pixels.length; i++) bytes[22 + i] = (byte) pixels[i];
    return bytes;
  }

  @Test public void atlasCachesAndReadsAgainAfterAFailedLoad() throws Exception {
    File file = new File(game.getFilesDir(), "Data/Interface/newui_skill3.OZJ");
    Files.delete(file.toPath());
    // Atlas 3 is read from Data/Interface/newui_skill3.OZJ, and with that file gone the load gives
    // null.
    assertNull(CombatWheel.atlas(game, 3));
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // A JPEG written after 24 zero bytes is what a later load accepts.
    jpeg.write(new byte[24]);
    Bitmap.createBitmap(20, 28, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    Files.write(file.toPath(), jpeg.toByteArray());
    Bitmap atlas = CombatWheel.atlas(game, 3);
    assertNotNull(atlas);
    Files.delete(file.toPath());
    // Once loaded, the atlas is served from cache, so the same Bitmap comes back even after the
    // file is deleted. Only the earlier failed load was tried again.
    assertSame(atlas, CombatWheel.atlas(game, 3));
  }

  private AlertDialog travel() {
    ShadowPcGame.openTravel();
    // After openTravel, 100 ms lets PcGame's tick read the travel rows and show the TravelSheet.
    Run.ui(100);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test public void travelFiltersByNameSendsOnePickAndMinusTwoOnClose() {
    AlertDialog dialog = travel();
    LinearLayout body = (LinearLayout) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    // Child 0 of the sheet's body is the filter field and child 2 is the list.
    ListView list = (ListView) body.getChildAt(2);
    ((EditText) body.getChildAt(0)).setText("AN");
    // The filter AN leaves two rows.
    assertEquals(2, list.getAdapter().getCount());
    list.performItemClick(null, 1, 8);
    ((EditText) body.getChildAt(0)).setText("DEV");
    list.performItemClick(null, 0, 2);
    // Of the two item clicks, only this one reaches the runtime, as travel 2, and it closes the
    // sheet.
    assertFalse(dialog.isShowing());
    travel().cancel();
    // Cancelling a reopened sheet sends -2 once the looper runs.
    Run.ui(10);
    assertEquals(List.of("travel 2", "travel -2"), ShadowPcGame.calls);
  }
}
