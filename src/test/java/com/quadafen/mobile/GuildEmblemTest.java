/*
 * Checks GuildEmblem.decode and ShadowPcGame.importEmblem, which turn an image path or a content
 * URI into a square RGBA frame with a given side. A small opaque red PNG is built at run time,
 * then read back from filesDir or from a content URI registered with Robolectric's
 * ContentResolver. Pixels are checked by row and column.
 */
package com.quadafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuildEmblemTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** A 4x2 opaque red PNG. */
  private static byte[] png() {
    Bitmap red = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
    red.eraseColor(0xffff0000);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    red.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  /** Row y, column x of an 8x8 RGBA frame, as 0xRRGGBBAA. */
  private static int pixel(byte[] frame, int x, int y) {
    // Four bytes a pixel and rows of eight, so pixel (4, 1) starts at byte (1 * 8 + 4) * 4 = 48.
    int i = (y * 8 + x) * 4;
    return (frame[i] & 255) << 24 | (frame[i + 1] & 255) << 16 | (frame[i + 2] & 255) << 8 | (frame[i + 3] & 255);
  }

  @Test public void aPngFromAFileOrContentUriFitsTheSquareWithClearMargins() throws Exception {
    File file = new File(context.getFilesDir(), "emblem.png");
    Files.write(file.toPath(), png());
    ShadowPcGame.importEmblem(context, file.getPath(), 8);
    Uri content = Uri.parse("content://com.example.files/emblem.png");
    shadowOf(context.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(png()));
    // The same checks run on the frame imported from a file and on the one decoded from the
    // content URI.
    for (byte[] frame : new byte[][] {ShadowPcGame.emblem, GuildEmblem.decode(context, content.toString(), 8)}) {
      assertEquals(8 * 8 * 4, frame.length);
      // The 2:1 picture fitted into the 8x8 square leaves clear margins above and below it: rows 1
      // and 6 stay fully transparent while row 4 is opaque red.
      assertEquals(0, pixel(frame, 4, 1));
      assertEquals(0xff0000ff, pixel(frame, 4, 4));
      assertEquals(0, pixel(frame, 4, 6));
    }
  }

  @Test public void oversizedUnsupportedOrBadEdgeGivesNull() throws Exception {
    File big = new File(context.getFilesDir(), "big.png");
    // One byte over 8 MiB (8 << 20 = 8388608) with a valid PNG at the front, so the size is the
    // only thing that can make it fail.
    byte[] bytes = new byte[(8 << 20) + 1];
    System.arraycopy(png(), 0, bytes, 0, png().length);
    Files.write(big.toPath(), bytes);
    assertNull(GuildEmblem.decode(context, big.getPath(), 8));
    File text = new File(context.getFilesDir(), "emblem.txt");
    Files.writeString(text.toPath(), "not an image");
    assertNull(GuildEmblem.decode(context, text.getPath(), 8));
    File fine = new File(context.getFilesDir(), "fine.png");
    Files.write(fine.toPath(), png());
    // Sides 0 and 257 give null, while 256 still decodes, to 256 * 256 * 4 = 262144 bytes.
    assertNull(GuildEmblem.decode(context, fine.getPath(), 0));
    assertNull(GuildEmblem.decode(context, fine.getPath(), 257));
    assertEquals(256 * 256 * 4, GuildEmblem.decode(context, fine.getPath(), 256).length);
  }
}
