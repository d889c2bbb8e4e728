/*
 * Builds a fixed on-screen combat cluster: one large Attack button, five small slots on an arc
 * around it, and Target and PK buttons. Each button is placed by its center in dp and scaled by
 * screen density. Skill icons come from atlas bitmaps that atlas() loads lazily from the app's
 * files directory and caches per index, and cell() gives the sub-rectangle of one icon in an
 * atlas. RoundButton paints a gradient disc, an optional circle-clipped icon and an accent rim,
 * and it shows its text label only while it has no icon.
 */
package com.quadafen.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;

final class CombatWheel extends FrameLayout
{
    /**
     * Atlas index whose file is an OZT image with 64x88 cells; both atlas() and cell() branch on
     * it.
     */
    static final int AETHRAN = 6;

    // Wheel layout sizes in dp.
    static final int WIDTH_DP = 250, HEIGHT_DP = 230,
                     ATTACK_LEFT_DP = 154, SMALL_BOTTOM_DP = HEIGHT_DP - 174;

    /**
     * The arc step in the constructor divides by SLOTS - 1, so this must stay above 1.
     */
    static final int SLOTS = 5;

    // Index 0 has no atlas; index AETHRAN is an OZT image, the rest are OZJ files.
    private static final String[] atlasFiles =
        {null, "newui_skill", "newui_skill2", "newui_skill3", "newui_command",
               "new_Master_Icon", "aethran-icons-lit.OZT"};
    /**
     * Decoded atlases are shared by every wheel and filled on the first successful load; a failed
     * load leaves null, so the next call tries again.
     */
    private static final Bitmap[] atlases = new Bitmap[atlasFiles.length];

    final RoundButton attack, target, pk;
    final RoundButton[] slots = new RoundButton[SLOTS];

    CombatWheel(Context c)
    {
        super(c);
        float density = c.getResources().getDisplayMetrics().density;

        // Attack has center (198, 184) and diameter 88, which gives a left margin of 198 - 44 =
        // 154 dp, matching ATTACK_LEFT_DP.
        attack = add(c, 198, 184, 88, "Attack", 0xffd9a441, 16, density);

        // Small slots on an arc around Attack, from 195° to 285°.
        for (int i = 0; i < SLOTS; i++)
        {
            // Angles step by 22.5°, since screen y grows downward. i = 0 is 195°, a little above
            // the left of Attack, and i = 4 is 285°, a little right of straight up. At radius 118
            // the first slot's center is about (84, 153.5).
            double theta = Math.toRadians(195 + 90.0 * i / (SLOTS - 1));
            slots[i] = add(c,
                    198 + 118 * (float)Math.cos(theta),
                    184 + 118 * (float)Math.sin(theta),
                    40, "+", 0xffb08a4a, 9, density);
        }
        target = add(c, 52, 92, 46, "Target", 0xff8fb7d9, 10, density);
        pk = add(c, 36, 145, 42, "PK", 0xffe06a5a, 11, density);
        pk.setTextColor(0xffffb5a5);
    }

    /**
     * Places a button of diameter d dp whose center is (x, y) dp; each margin is the center minus
     * half the diameter, converted to pixels.
     */
    private RoundButton add(Context c, float x, float y, int d, String text,
                            int accent, int textSp, float density)
    {
        RoundButton b = new RoundButton(c, accent);
        b.setText(text);
        b.setTextSize(textSp);
        LayoutParams lp = new LayoutParams(
                Math.round(d * density), Math.round(d * density));
        lp.leftMargin = Math.round((x - d / 2f) * density);
        lp.topMargin = Math.round((y - d / 2f) * density);
        addView(b, lp);
        return b;
    }

   /**
    * Returns the cached atlas for index. It returns null for index 0, for out-of-range indexes,
    * and for a file that is missing or cannot be decoded; read and decode errors are swallowed.
    */
   static Bitmap atlas(Context c, int index)


    {
        if (index <= 0 || index >= atlasFiles.length || atlasFiles[index] == null) return null;
        if (atlases[index] != null) return atlases[index];
        try
        {
            if (index == AETHRAN)
            {
                // OZT: uncompressed TGA-style image behind a 4-byte prefix.
                atlases[index] = decodeOzt(Files.readAllBytes(
                        new File(c.getFilesDir(),
                                "Data/Interface/RmlUi/aethran-icons-lit.OZT").toPath()));
                return atlases[index];
            }
            // OZJ files carry a 24-byte prefix, and the rest is handed to BitmapFactory; files of
            // 24 bytes or fewer are left undecoded.
            byte[] bytes = Files.readAllBytes(
                    new File(c.getFilesDir(), "Data/Interface/" + atlasFiles[index] + ".OZJ").toPath());
            if (bytes.length > 24)
                atlases[index] = BitmapFactory.decodeByteArray(bytes, 24, bytes.length - 24);
        }
        catch (Exception ignored) { }
        return atlases[index];
    }

    /**
     * Decodes an uncompressed true-color TGA body (image type 2, 24 or 32 bits) that starts 4
     * bytes into the array, so every TGA header offset is shifted by 4. It returns null for other
     * image types, zero sizes or a truncated pixel block.
     */
    static Bitmap decodeOzt(byte[] bytes)
    {
        if (bytes.length < 22 || (bytes[6] & 255) != 2) return null;
        int width = (bytes[16] & 255) | (bytes[17] & 255) << 8;
        int height = (bytes[18] & 255) | (bytes[19] & 255) << 8;
        int bpp = (bytes[20] & 255) / 8, desc = bytes[21] & 255;
        boolean topDown = (desc & 32) != 0;
        // Pixels start after the 18-byte header, the 4-byte prefix and the image ID field, whose
        // length is held in byte 4.
        int offset = 22 + (bytes[4] & 255);
        if (width <= 0 || height <= 0 || (bpp != 3 && bpp != 4) || bytes.length < offset + width * height * bpp) return null;

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
        {
            // Descriptor bit 5 marks top-down rows; without it the first stored row is the bottom
            // one, so rows are flipped.
            int row = topDown ? y : height - 1 - y;
            for (int x = 0; x < width; x++)
            {
                int i = offset + (y * width + x) * bpp;
                int a = bpp == 4 ? (bytes[i + 3] & 255) : 255;
                // TGA stores each pixel as blue, green, red, then alpha; 24-bit pixels are made
                // fully opaque.
                pixels[row * width + x] = a << 24 | (bytes[i + 2] & 255) << 16 |
                        (bytes[i + 1] & 255) << 8 | (bytes[i] & 255);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * AETHRAN icons are 64x88 cells in a single row, so row is ignored there. Other atlases use a
     * 20x28 grid: for example, col 2, row 1 gives (40, 28)-(60, 56).
     */
    static Rect cell(int atlas, int col, int row)
    {
        return atlas == AETHRAN
                ? new Rect(col * 64, 0, col * 64 + 64, 88)
                : new Rect(col * 20, row * 28, col * 20 + 20, row * 28 + 28);
    }

    static final class RoundButton extends Button
    {
        private final Paint plate = new Paint(Paint.ANTI_ALIAS_FLAG), rim = new Paint(Paint.ANTI_ALIAS_FLAG),
                image = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Path clip = new Path();
        private final int accent;
        private Bitmap icon;
        private Rect iconCell;

        RoundButton(Context c, int accent)
        {
            super(c);
            this.accent = accent;
            // With the default background removed, onDraw paints the whole button.
            setBackground(null);
            setAllCaps(false);
            setPadding(0, 0, 0, 0);
            setGravity(Gravity.CENTER);
            setTextColor(0xfff3e2b8);
            setShadowLayer(3, 0, 1, 0xff000000);
            setMaxLines(2);
            setEllipsize(TextUtils.TruncateAt.END);
            rim.setStyle(Paint.Style.STROKE);
        }

        void setIcon(Bitmap source, Rect cell) { icon = source; iconCell = cell; invalidate(); }
        boolean hasIcon() { return icon != null; }

        @Override protected void onDraw(Canvas c)
        {
            // The radius leaves a 2 px margin inside the smaller side, so the rim is not cut off
            // at the view edge.
            float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f - 2, cx = w / 2f, cy = h / 2f;
            boolean down = isPressed();
            plate.setShader(new RadialGradient(cx, cy - .3f * r, 1.2f * r,
                    down ? 0xff5a4a30 : 0xff3a3428, 0xf0100e0c, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, r, plate);
            if (icon != null)
            {
                clip.reset();
                clip.addCircle(cx, cy, r - 3, Path.Direction.CW);
                c.save();
                c.clipPath(clip);
                // Crops a vertically centered square from the cell so the icon is not stretched
                // over the round face. A 64x88 cell uses rows 12 to 76, and a 20x28 cell uses rows
                // 4 to 24.
                float s = Math.min(iconCell.width(), iconCell.height());
                Rect src = new Rect(iconCell.left, (int)(iconCell.top + (iconCell.height() - s) / 2f),
                                    iconCell.right, (int)(iconCell.top + (iconCell.height() + s) / 2f));
                // Disabled buttons draw their icon at about 43% opacity.
                image.setAlpha(isEnabled() ? 255 : 110);
                c.drawBitmap(icon, src, new RectF(cx - r, cy - r, cx + r, cy + r), image);
                c.restore();
            }
            rim.setStrokeWidth(Math.max(2, r * .09f));
            rim.setColor(down ? 0xffffe08a : accent);
            // The stroke is centered on its path, so insetting by half its width keeps the whole
            // rim inside radius r.
            c.drawCircle(cx, cy, r - rim.getStrokeWidth() / 2f, rim);
            if (icon == null) super.onDraw(c); // label only when there is no icon
        }
    }
}
