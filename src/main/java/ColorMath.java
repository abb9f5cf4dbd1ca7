import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Colour, angle, text and array helpers shared by GameCanvas, GameMenu, MenuPanel and GameData.
 * Text is drawn in the game's small system font, the same font GameCanvas.font holds.
 */
public final class ColorMath {
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Height of one text line in that font. The 128 x 160 layouts are worked out for 12.
     */
    public static int fontHeight = font.getHeight();

    /**
     * sin(d) * 1024 for d = 0 .. 90 degrees, for angle.
     */
    private static final short[] sine = {
            0, 18, 36, 54, 71, 89, 107, 125, 143, 160,
            178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
            350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
            512, 527, 543, 558, 573, 587, 602, 616, 630, 644,
            658, 672, 685, 698, 711, 724, 737, 749, 761, 773,
            784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
            887, 896, 904, 912, 920, 928, 935, 943, 949, 956,
            962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
            1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024,
            1024};

    /**
     * A w x 1 image of fillHighlight's colour, kept while the colour and width stay the same.
     */
    private static Image rowImage = null;
    private static int rowColor = 0;
    private static int rowWidth = 0;

    private ColorMath() {
    }

    /**
     * Packs three channels into 0xRRGGBB. Each channel is held to 0 .. 255 first.
     */
    public static int rgb(int r, int g, int b) {
        return clampChannel(r) << 16 | clampChannel(g) << 8 | clampChannel(b);
    }

    private static int clampChannel(int c) {
        if (c < 0)
            return 0;
        if (c > 255)
            return 255;
        return c;
    }

    /**
     * Angle in whole degrees, 0 to 90, between the x axis and a line of the given length whose
     * vertical extent is dy (its sign is ignored): the angle whose sine is |dy| / distance. A
     * distance of 0 gives 0. dy longer than distance, which the rough distance of
     * GameCanvas.angleBetween allows, gives 90. Example: distance 100, dy 50 gives 30.
     */
    public static int angle(int distance, int dy) {
        if (dy < 0)
            dy = -dy;
        if (distance <= 0)
            return 0;
        if (dy >= distance)
            return 90;
        int s = (dy << 10) / distance;
        int a = 0;
        while (a < 90 && sine[a + 1] <= s)
            a++;
        // Round to the nearer of a and a + 1.
        if (a < 90 && s - sine[a] > sine[a + 1] - s)
            a++;
        return a;
    }

    /**
     * Fills the rectangle with an 0xAARRGGBB colour. Alpha 255 is a plain fill, alpha 0 draws
     * nothing, and anything between is blended over what is already drawn: a one-pixel-high
     * image of the colour (Image.createRGBImage with alpha) is drawn once per row. drawImage
     * blends and honours the clip on every MIDP 2.0 phone, where drawRGB may only copy pixels.
     * The whole rectangle is filled, whatever clip the caller left, and that clip is restored.
     */
    public static void fillHighlight(Graphics g, int x, int y, int w, int h, int argb) {
        int alpha = argb >>> 24;
        if (alpha == 0 || w <= 0 || h <= 0)
            return;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(x, y, w, h);
        if (alpha == 255) {
            g.setColor(argb & 0xffffff);
            g.fillRect(x, y, w, h);
            g.setClip(cx, cy, cw, ch);
            return;
        }
        if (rowImage == null || rowColor != argb || rowWidth != w) {
            int[] pixels = new int[w];
            for (int i = 0; i < w; i++)
                pixels[i] = argb;
            rowImage = Image.createRGBImage(pixels, w, 1, true);
            rowColor = argb;
            rowWidth = w;
        }
        for (int row = 0; row < h; row++)
            g.drawImage(rowImage, x, y + row, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws one line of text placed inside the box (x, y, w, h) by anchor: LEFT, HCENTER or RIGHT
     * picks the box's left edge, centre or right edge, and TOP, VCENTER or BOTTOM its top, middle
     * or bottom (3 centres the text, 17 puts it at the top centre, 36 and 40 in the bottom
     * corners). The box only places the text; nothing is clipped to it, and the text does not
     * wrap. The text and its outline are drawn whole, whatever clip the caller left, and the
     * caller's clip is restored. flags is a 3 x 3 mask of outline offsets in outline's colour,
     * bit (dy + 1) * 3 + (dx + 1) for dx, dy in -1 .. 1: 495 rings the text on all eight sides,
     * 170 on the four straight sides, 0 draws no outline. The text itself is drawn last in color.
     */
    public static void drawText(Graphics g, String text, int color, int outline, int x, int y, int w, int h, int flags, int anchor) {
        int textX;
        int horizontal;
        if ((anchor & Graphics.HCENTER) != 0) {
            textX = x + (w >> 1);
            horizontal = Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            textX = x + w;
            horizontal = Graphics.RIGHT;
        } else {
            textX = x;
            horizontal = Graphics.LEFT;
        }
        int textY;
        if ((anchor & Graphics.VCENTER) != 0)
            textY = y + ((h - fontHeight) >> 1);
        else if ((anchor & Graphics.BOTTOM) != 0)
            textY = y + h - fontHeight;
        else
            textY = y;
        int width = textWidth(text);
        int left = horizontal == Graphics.HCENTER ? textX - (width >> 1)
                : horizontal == Graphics.RIGHT ? textX - width : textX;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(left - 2, textY - 1, width + 4, fontHeight + 2);
        drawOutlined(g, text, color, outline, textX, textY, flags, horizontal | Graphics.TOP);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * drawString in the game font with drawText's outline mask. Shared with MenuPanel.
     */
    static void drawOutlined(Graphics g, String text, int color, int outline, int x, int y, int flags, int anchor) {
        g.setFont(font);
        if (flags != 0) {
            g.setColor(outline & 0xffffff);
            for (int bit = 0; bit < 9; bit++) {
                if ((flags >> bit & 1) != 0)
                    g.drawString(text, x + bit % 3 - 1, y + bit / 3 - 1, anchor);
            }
        }
        g.setColor(color & 0xffffff);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Width of the text in the game font.
     */
    public static int textWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * Width of one character in the game font. Used by MenuPanel to wrap text.
     */
    static int charWidth(char c) {
        return font.charWidth(c);
    }

    /**
     * Returns a new array of count + extra entries holding the first count entries of array; the
     * rest are 0. The caller stores the result: [4, 5] with count 2 and extra 3 gives
     * [4, 5, 0, 0, 0].
     */
    public static int[] growArray(int[] array, int count, int extra) {
        int[] grown = new int[count + extra];
        System.arraycopy(array, 0, grown, 0, count);
        return grown;
    }

    /**
     * The same for a short array, such as the item id list the save code writes as shorts.
     */
    public static short[] growArray(short[] array, int count, int extra) {
        short[] grown = new short[count + extra];
        System.arraycopy(array, 0, grown, 0, count);
        return grown;
    }
}
