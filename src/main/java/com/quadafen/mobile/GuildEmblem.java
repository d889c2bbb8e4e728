/*
 * Reads an image from a content or file URI, or from a plain file path. It returns the image
 * fitted and centered in an edge-by-edge frame as row-major RGBA bytes, edge * edge * 4 long. Any
 * rejected input or failure returns null.
 */
package com.quadafen.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Bounded guild-emblem extraction into a square RGBA byte frame of the requested edge. */
final class GuildEmblem
{
    private static final int BYTES_LIMIT = 8 << 20;

   static byte[] decode(Context context, String reference, int edge)

    {
        if (edge <= 0 || edge > 256) return null;
        Uri uri = Uri.parse(reference);
        // A reference with no scheme is treated as a file path.
        if (uri.getScheme() == null) uri = Uri.fromFile(new File(reference));
        if (!"content".equals(uri.getScheme()) && !"file".equals(uri.getScheme())) return null;
        try (InputStream in = context.getContentResolver().openInputStream(uri))
        {
            if (in == null) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[32 << 10];
            for (int read; (read = in.read(chunk)) != -1; )
            {
                // Returns null as soon as the total would exceed 8 MiB.
                if (bytes.size() + read > BYTES_LIMIT) return null;
                bytes.write(chunk, 0, read);
            }
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            // Only PNG, JPEG or BMP images up to 4096 px on the longer side are accepted.
            if (bounds.outWidth < 1 || bounds.outHeight < 1 || largest > 4096
                    || bounds.outMimeType == null
                    || !bounds.outMimeType.matches("image/(png|jpeg|bmp|x-ms-bmp)"))
                return null;

            // Keeps the aspect ratio with the longer side equal to edge: 800x400 at edge 64 gives
            // 64x32.
            int targetWidth = Math.max(1, bounds.outWidth * edge / largest);
            int targetHeight = Math.max(1, bounds.outHeight * edge / largest);
            bounds.inJustDecodeBounds = false;
            // Subsamples by the largest power of two not above largest / edge. For 800 / 64 = 12
            // that is 8, so the image decodes as 100x50 before the final scale.
            bounds.inSampleSize = Integer.highestOneBit(Math.max(1, largest / edge));
            Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (source == null) return null;
            Bitmap output = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
            // Centers the image on a fresh bitmap, which starts transparent. For 800x400 at edge
            // 64 this leaves transparent bands of 16 rows above and below.
            int x = (edge - targetWidth) / 2, y = (edge - targetHeight) / 2;
            new Canvas(output).drawBitmap(source, null,
                    new Rect(x, y, x + targetWidth, y + targetHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
            source.recycle();
            int[] pixels = new int[edge * edge];
            output.getPixels(pixels, 0, edge, 0, 0, edge, edge);
            output.recycle();
            byte[] result = new byte[pixels.length * 4];
            // Unpacks each ARGB int into R, G, B, A bytes, in that order.
            for (int i = 0; i < pixels.length; i++)
            {
                int color = pixels[i], j = i * 4;
                result[j] = (byte) Color.red(color);
                result[j + 1] = (byte) Color.green(color);
                result[j + 2] = (byte) Color.blue(color);
                result[j + 3] = (byte) Color.alpha(color);
            }
            return result;
        }
        catch (IOException | RuntimeException ignored) { return null; }
    }
}
