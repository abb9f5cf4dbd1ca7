import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas that keeps most state in statics. Layout constants assume a 128×160
 * screen.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private static boolean running = true;
    private static long startTime;
    public static int gold = 0;
    private static Graphics screenGraphics;
    private static int phase;
    private int state;
    private int cursorIndex2;
    private static int counterU = 4;
    private static int counterV = 4;
    private static Image backgroundImage;
    public static final Font font;
    private static int lineHeight;
    private static final String[] menuLabels;
    public static final String[] helpLines;
    private static String[] itemNames;
    private static String[] menuLabels2;
    private static String statusText;
    public static String currentText;
    private static int animTick;
    private static Sprite[] actors;
    public static boolean busy;
    private byte actionCode = 0;
    public static int counter;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileShift;
    private static Image bgImage;
    private static int menuCursor;
    private static Image cacheImageB;
    private static Graphics backBuffer;
    private static boolean bufferReady;
    private static int viewWidth;
    private static int viewHeight;
    private static int centeredX;
    private static int centeredY;
    private static int cameraX2;
    private static int cameraY;
    private static int minCameraX;
    private static int maxCameraX;
    private static int minCameraY;
    private static int maxCameraY;
    private static int cameraMode;
    private static boolean confirmed;
    private static Sprite cameraTarget;
    private static boolean exitRequested2;
    private static int minCameraX2;
    private static int minCameraY2;
    private static int savedCameraX;
    private static int defaultMode;
    private static Random random;
    public static Sprite map;
    public static Sprite actorB;
    public static Sprite activeMap;
    public static Sprite actorD;
    public static Sprite actorE;
    private static Image bannerImage;
    public static Image iconImage;
    public static Image smallIconSheet;
    public static Image cachedImage;
    public static Image[] emoteSheets;
    public static Image[] animImages;
    private static Image iconImage3;
    private static int[] savedSlots;
    private static int[] keyCodes;
    private static int crcTableReady;
    private static long[] crcTable;
    private static long flagBits;
    public static Player2 hero;
    private static boolean bubbleDismissed;
    public static Actor[] actors2;
    public static Npc[] enemies;
    private static short[] hitUnitIndices;
    private static int hitCapacity;
    private static int counterA;
    private static short[][][] frameSequences;
    public static boolean cameraReset;
    public static boolean busy2;
    private static int[] animCounters;
    private static String[] scratchStrings;
    private static short[][] shortRows;

    private static void initCamera() {
        minCameraX = 0;
        minCameraY = 0;
        // The screen is 128×160, so the largest camera position still leaves a full screen of map
        // to the right and below.
        maxCameraX = (mapWidth << tileShift) - 128 - 1;
        maxCameraY = (mapHeight << tileShift) - 160 - 1;
        // A map no wider than the screen is centred with a fixed negative camera X. For example, 6
        // tiles give 96 px and startX -16. Min equals max, so the camera never moves horizontally.
        if (mapWidth << 4 <= 128) {
            viewWidth = mapWidth << 4;
            final int startX = -(128 - viewWidth >> 1);
            maxCameraX = startX;
            minCameraX = startX;
            cameraX2 = startX;
            centeredX = 1;
        } else {
            viewWidth = 128;
            centeredX = 0;
        }
        // Same centring vertically, against 160 px.
        if (mapHeight << 4 <= 160) {
            viewHeight = mapHeight << 4;
            final int startY = -(160 - viewHeight >> 1);
            maxCameraY = startY;
            minCameraY = startY;
            cameraY = startY;
            centeredY = 1;
        } else {
            viewHeight = 160;
            centeredY = 0;
        }
        fillScreen(backBuffer, 0);
    }

    private static void clampCamera() {
        cameraX2 = clamp(cameraX2, minCameraX, maxCameraX);
        cameraY = clamp(cameraY, minCameraY, maxCameraY);
    }

    /**
     * offsetFacing turns on the facing look-ahead, and instant makes the next update snap.
     */
    public static void setCameraTarget(final Sprite target, final boolean offsetFacing, final boolean instant) {
        cameraMode = 0;
        cameraTarget = target;
        exitRequested2 = offsetFacing;
        confirmed = instant;
    }

    public static void setCameraScroll(final int x, final int y, final int scrollSpeed, final boolean instant) {
        cameraMode = 1;
        minCameraX2 = x;
        minCameraY2 = y;
        savedCameraX = scrollSpeed;
        confirmed = false;
    }

    public static void resetScrollStep() {
        savedCameraX = defaultMode;
    }

    public static void setScrollStepBase(final int step) {
        defaultMode = step;
    }

    private static void updateCamera() {
        if (cameraMode == 0) {
            // 64 and 80 are half the screen, so the target sits at the centre.
            minCameraX2 = cameraTarget.posX - 64;
            minCameraY2 = cameraTarget.posY - 80;
            // Follow mode resets the step on every update, so a step passed to setCameraScroll
            // only lasts in mode 1.
            savedCameraX = defaultMode;
            // The look-ahead is 10 px vertically and 21 px horizontally, in the direction of
            // hero.facing.
            if (exitRequested2) {
                // look ahead in the hero's facing direction
                switch (hero.facing) {
                    case 0 -> minCameraY2 -= 10;
                    case 1 -> minCameraY2 += 10;
                    case 2 -> minCameraX2 -= 21;
                    case 3 -> minCameraX2 += 21;
                }
            }
        }
        // An instant move snaps once and sets bufferReady; the flag is consumed here.
        if (confirmed) {
            confirmed = false;
            cameraX2 = minCameraX2;
            cameraY = minCameraY2;
            bufferReady = true;
        } else if (cameraReset) {
            // While cameraReset is set, the camera ignores the goal. Only when busy2 is also set
            // does it move one step along hero.moveDir.
            if (busy2) {
                if (hero.moveDir == 2) {
                    cameraX2 -= savedCameraX;
                } else if (hero.moveDir == 3) {
                    cameraX2 += savedCameraX;
                } else if (hero.moveDir == 0) {
                    cameraY -= savedCameraX;
                } else if (hero.moveDir == 1) {
                    cameraY += savedCameraX;
                }
            }
        } else {
            // Moves toward the goal by at most one step. Camera 100, goal 140 and step 8 give 108.
            cameraX2 = clamp(minCameraX2, cameraX2 - savedCameraX, cameraX2 + savedCameraX);
            cameraY = clamp(minCameraY2, cameraY - savedCameraX, cameraY + savedCameraX);
        }
        // Every mode ends inside the limits set by initCamera.
        clampCamera();
    }

    private static short readShortBE(final byte[] data, final int index) {
        // Big-endian: bytes 0x01 0x02 give 258.
        return (short) (((data[index] & 255) << 8) | (data[index + 1] & 255));
    }

    public static int readInt2(final DataInputStream reader) {
        try {
            return reader.readInt();
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    public static long readLongValue(final DataInputStream reader) {
        try {
            return reader.readLong();
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    public static short readShortValue(final DataInputStream reader) {
        try {
            return reader.readShort();
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    public static int readUnsignedShortValue(final DataInputStream reader) {
        try {
            return reader.readUnsignedShort();
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    public static byte readByteValue(final DataInputStream reader) {
        try {
            return reader.readByte();
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    public static int readUnsignedByteValue(final DataInputStream reader) {
        try {
            return reader.readUnsignedByte();
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    // Signed variable-length value: one byte for 6-bit values, two bytes otherwise.
    public static short readPackedShort(final DataInputStream reader) {
        try {
            int unsigned;
            if (((unsigned = reader.readUnsignedByte()) & 128) == 0) {
                if ((unsigned & 64) == 0) {
                    return (short) (unsigned & 63);
                }
                // Bit 6 is the sign bit. 65472 is 0xFFC0, so byte 0x45 gives -64 + 5 = -59, and
                // the one-byte range is -64..63.
                return (short) (65472 + (unsigned & 63));
            } else {
                // The two-byte form is 14-bit signed, because bit 6 lands at both 0x8000 and
                // 0x4000. So 0xC0 0x05 reads as -16379 and 0x81 0x02 as 258, with a range of
                // -16384..16383.
                return (short) (((unsigned & 64) << 9) + ((unsigned & 127) << 8) + reader.readUnsignedByte());
            }
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    // Unsigned variable-length value: one byte below 128, two bytes otherwise.
    public static short readCompactShort(final DataInputStream reader) {
        try {
            int unsigned;
            if (((unsigned = reader.readUnsignedByte()) & 128) == 0) {
                return (short) (unsigned & 127);
            } else {
                // The two-byte form keeps 15 bits, e.g. 0x85 0x10 reads as 1296. The largest value
                // is 32767.
                return (short) (((unsigned & 127) << 8) + reader.readUnsignedByte());
            }
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Reads a relative byte-offset entry from a packed binary stream and computes its length.
     *
     * @param reader the data input stream
     * @param entryIndex the index of the target entry
     * @return the byte length of the entry
     */
    public static int readOffsetDelta(final DataInputStream reader, final int entryIndex) {
        try {
            final short count = readCompactShort(reader);
            reader.skip(entryIndex << 1);
            final int startOffset = reader.readUnsignedShort();
            final int endOffset = reader.readUnsignedShort();
            // The table holds count + 1 offsets, since two are read at entryIndex. This skip lands
            // just after the table. Example: count 3 and entryIndex 1 skip 2 bytes, read 4 and
            // skip 2, which covers 8 bytes.
            reader.skip(count - entryIndex - 1 << 1);
            // Offsets count from the end of the table. The stream is left at the entry's first
            // byte for the caller to read.
            reader.skip(startOffset);
            return endOffset - startOffset;
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    private static int clamp(final int value, final int min, final int max) {
        // max is tested first, so if min > max the result is max.
        if (value > max) {
            return max;
        } else if (value < min) {
            return min;
        }
        return value;
    }

    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        } else {
            if (max < min) {
                final int swap = min;
                min = max;
                max = swap;
            }
            int r;
            if ((r = random.nextInt()) < 0) {
                r = -r;
            }
            // Both ends are inclusive, and the arguments may come in either order.
            return r % (max - min + 1) + min;
        }
    }

    /**
     * Computes floor(log2(value)) by binary search over bit positions. 1000 gives 9, and any value
     * below 2 gives 0.
     */
    private static int floorLog2(final int value) {
        int result;
        int bound;
        if (value >= 65536) {
            result = 16;
            bound = 16777216;
        } else {
            result = 0;
            bound = 256;
        }
        int shift;
        if (value >= bound) {
            result += 8;
            shift = bound << 4;
        } else {
            shift = bound >> 4;
        }
        int shift2;
        if (value >= shift) {
            result += 4;
            shift2 = shift << 2;
        } else {
            shift2 = shift >> 2;
        }
        int shift3;
        if (value >= shift2) {
            result += 2;
            shift3 = shift2 << 1;
        } else {
            shift3 = shift2 >> 1;
        }
        if (value >= shift3) {
            ++result;
        }
        return result;
    }

    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        final int minDiff = dx > dy ? dy : dx;
        // This is max + 3/8 of min, close to the true length. (30, 40) gives 70 - 15 - 7 + 3 = 51,
        // against 50.
        return dx + dy - (minDiff >> 1) - (minDiff >> 2) + (minDiff >> 3);
    }

    // Expands a 12-bit 0xRGB colour to opaque 0xFFRRGGBB.
    public static int expandRgb12(final short packed) {
        // Zero maps to fully transparent 0, not to opaque black. Any other value gets alpha 0xFF.
        if (packed == 0) {
            return 0;
        }
        // Each nibble is doubled, so 0x123 becomes 0xFF112233.
        return -16777216 + ((packed & 3840) << 12) + ((packed & 4080) << 8) + ((packed & 255) << 4) + (packed & 15);
    }

    private static void copySlots() {
        // keyCodes must be at least as long as savedSlots.
        System.arraycopy(savedSlots, 0, keyCodes, 0, savedSlots.length);
    }

    public static Image loadImage(final String resourceName) {
        try {
            Image img;
            img = Image.createImage(resourceName);
            // Each successful load is followed by a 5 ms sleep, and any failure returns null.
            sleep(5);
            return img;
        } catch (final Exception ex) {
            return null;
        }
    }

    /**
     * Channels 0, 1 and 2 pick red, green and blue from 0xRRGGBB; alpha is ignored.
     */
    private static byte colorByte(final int color, final int channel) {
        switch (channel) {
            case 0 -> {
                return (byte) (color >> 16 & 255);
            }
            case 1 -> {
                return (byte) (color >> 8 & 255);
            }
            case 2 -> {
                return (byte) (color & 255);
            }
            default -> {
                return 0;
            }
        }
    }

    // Replaces palette colours in an indexed PNG and rewrites the PLTE chunk's CRC.
    public static Image recolorImage(final byte[] imageBytes, final int length, final int[] fromColors, final int[] toColors) {
        long crc = 0L;
        int crcBand1 = 0;
        int crcBand2 = 0;
        int idx = 0;
        int pltePt = 0;
        byte[] chunk = null;
        int i = 0;
        int plteBound = 0;
        int plteLen = 0;
        // Byte 25 is the IHDR colour type. Only type 3 (indexed) has a PLTE chunk to edit;
        // anything else returns null.
        if (imageBytes[25] != 3) {
            return null;
        } else {
            for (i = 25; i < imageBytes.length; ++i) {
                // Matches the ASCII chunk type "PLTE". pltePt ends up pointing at its first
                // letter.
                if (imageBytes[i] == 80 && imageBytes[i + 1] == 76 && imageBytes[i + 2] == 84 && imageBytes[i + 3] == 69) {
                    pltePt = i;
                    break;
                }
            }
            // Only the low byte of the big-endian length is read, as a signed byte, so palette
            // data must stay under 128 bytes (42 entries). The extra 4 covers the chunk type,
            // which the CRC also spans.
            plteLen = imageBytes[pltePt - 1] + 4;
            chunk = new byte[plteLen];
            for (i = 0; i < chunk.length; ++i) {
                chunk[i] = imageBytes[pltePt + i];
            }
            for (i = pltePt + 4; i < pltePt + plteLen; i += 3) {
                for (int fromIdx = 0; fromIdx < fromColors.length; ++fromIdx) {
                    if (imageBytes[i] == colorByte(fromColors[fromIdx], 0) && imageBytes[i + 1] == colorByte(fromColors[fromIdx], 1) && imageBytes[i + 2] == colorByte(fromColors[fromIdx], 2)) {
                        idx = i - pltePt;
                        final byte repR = colorByte(toColors[fromIdx], 0);
                        final byte repG = colorByte(toColors[fromIdx], 1);
                        final byte repB = colorByte(toColors[fromIdx], 2);
                        chunk[idx] = repR;
                        // Edits go both into the CRC copy and into the caller's array in place.
                        imageBytes[pltePt + idx] = repR;
                        chunk[idx + 1] = repG;
                        imageBytes[pltePt + idx + 1] = repG;
                        chunk[idx + 2] = repB;
                        imageBytes[pltePt + idx + 2] = repB;
                        // Stops at the first matching fromColors entry, so each palette entry is
                        // replaced at most once and replacements never chain. toColors must be at
                        // least as long as fromColors.
                        fromIdx = fromColors.length + 1;
                    }
                }
            }
            i = pltePt + plteLen;
            crc = crc32(chunk, chunk.length);
            // The new CRC is written big-endian straight after the palette data, over the old one.
            imageBytes[i] = (byte) ((crc & -16777216L) >> 24);
            imageBytes[i + 1] = (byte) ((crc & 16711680L) >> 16);
            imageBytes[i + 2] = (byte) ((crc & 65280L) >> 8);
            imageBytes[i + 3] = (byte) (crc & 255L);
            return Image.createImage(imageBytes, 0, length);
        }
    }

    private static long crc32(final byte[] data, final int length) {
        long crc = 0xFFFFFFFFL;
        if (crcTableReady == 0) {
            for (int i = 0; i < 256; ++i) {
                long entry = i;
                for (int k = 0; k < 8; ++k) {
                    // 0xEDB88320 is the reflected CRC-32 polynomial used by PNG. The table is
                    // built once, on first use, and crcTable must already be a 256-entry array.
                    entry = (entry & 1L) != 0L ? 0xEDB88320L ^ entry >> 1 : entry >> 1;
                }
                crcTable[i] = entry;
            }
            crcTableReady = 1;
        }
        for (int n = 0; n < length; ++n) {
            // The & 255 masks off the sign extension of data[n].
            crc = crcTable[(int) (crc ^ data[n]) & 255] ^ crc >> 8;
        }
        return crc ^ 0xFFFFFFFFL;
    }

    private void resetLevel() {
        bannerImage = (Image) null;
        map = new Sprite();
        flagBits = 0L;
        setFlag(6);
        // Flag 6 is the only bit set after a level reset.
        Overlay.setFlags(0L | flagBits);
        resetScrollState();
    }

    private static void loadTitleImages() {
        animImages[4] = loadImage("/num_level.png");
        iconImage3 = loadImage("/title.png");
    }

    private static void setFlag(final int flag) {
        flagBits |= 1L << flag;
    }

    private void loadResources() {
        try {
            DataInputStream r;
            short count;
            int i;
            int j;
            // Layout: a short count, then a 2-byte-per-row table skipped here, then for each row a
            // compact length and that many compact values. A read failure is ignored and leaves
            // shortRows partly filled.
            shortRows = new short[count = (r = new DataInputStream("/fo.hy".getClass().getResourceAsStream("/fo.hy"))).readShort()][];
            r.skip(count << 1);
            for (i = 0; i < count; ++i) {
                short n;
                shortRows[i] = new short[n = readCompactShort(r)];
                for (j = 0; j < n; ++j) {
                    short[] p = shortRows[i];
                    p[j] = readCompactShort(r);
                }
            }
            r.close();
        } catch (final Exception ex) {
        }
        loadPathData();
        animImages[0] = loadImage("/num_small.png");
        // Skips the load when loadTitleImages already filled this slot.
        if (animImages[4] == null) {
            animImages[4] = loadImage("/num_level.png");
        }
        iconImage = loadImage2("/p/pi.p");
        smallIconSheet = loadImage2("/p/si.p");
        // some emote sheets share the image of an earlier one
        for (int i = 1; i < 12; ++i) {
            // Ascending order matters because each shared slot points at one loaded earlier. Only
            // e1, e2, e3, e5, e8 and e10 are loaded. Slot 3 reuses 2, slots 5 and 6 reuse 4, slot
            // 8 reuses 7, and slot 10 reuses 9.
            if (i == 4) {
                emoteSheets[i - 1] = emoteSheets[2];
            } else if (i != 6 && i != 7) {
                if (i == 9) {
                    emoteSheets[i - 1] = emoteSheets[7];
                } else if (i == 11) {
                    emoteSheets[i - 1] = emoteSheets[9];
                } else {
                    emoteSheets[i - 1] = loadImage2("/p/e" + i + ".p");
                }
            } else {
                emoteSheets[i - 1] = emoteSheets[4];
            }
        }
        actorB = new Sprite();
        activeMap = new Sprite();
        actorD = new Sprite();
        Inventory.loadTable("/ed.hy");
        actorE = new Sprite();
    }

    private static void releaseScratch() {
        backgroundImage = (Image) null;
        scratchStrings = (String[]) null;
        animCounters = (int[]) null;
        // References are dropped before the gc call so their memory can be reclaimed. animCounters
        // comes back as five zeros.
        System.gc();
        sleep(100);
        animCounters = new int[5];
    }

    private static void handlePendingRefresh(final Graphics g) {
        // Redraws only once per dismissal, since the flag is cleared first.
        if (bubbleDismissed) {
            bubbleDismissed = false;
            GameCanvas.drawMap(cameraX2, cameraY);
            Sprite.drawAt(g, cameraX2, cameraY);
            bgImage = (Image) null;
            cacheImageB = (Image) null;
            System.gc();
            if (cachedImage == null) {
                cachedImage = GameCanvas.loadImage("/Font.png");
            }
        }
    }

    private static void drawPanel(final Graphics g, final int x, final int y, final int w, final int h, final int rows, final int contentWidth, final int accentColor) {
        Overlay.clipBox(g, x, y, w, h);
        g.setColor(0x2F1F00);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFF41);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        for (int i = 0; i < rows; ++i) {
            // Each accent row is 30/256 darker than the one above: row 0 is at 255 and row 2 at
            // 195.
            g.setColor(shadeColor(accentColor, 255 - i * 30));
            g.fillRect(x + 2, y + 2 + i, contentWidth, 1);
        }
    }

    private static int shadeColor(final int color, final int brightnessPct) {
        // brightnessPct is out of 256, so 128 halves each channel. 256 or more returns the colour
        // unchanged.
        if (brightnessPct < 256) {
            return ColorMath.rgb((color >> 16 & 255) * brightnessPct >> 8, (color >> 8 & 255) * brightnessPct >> 8, (color & 255) * brightnessPct >> 8);
        }
        return color;
    }

    public static void drawIcon(final Graphics g, final int i, final int x, final int y) {
        g.setClip(x, y, 16, 16);
        // The sheet holds 6 icons per row in 16×16 cells. Icon 8 is column 2, row 1, so the sheet
        // shifts by (32, 16). 20 is TOP | LEFT. The clip is left set to the icon cell.
        g.drawImage(iconImage, x - (i % 6 << 4), y - (i / 6 << 4), 20);
    }

    public static void drawIconClipped(final Graphics g, final int i, final int x, final int y) {
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();
        // Intersects with the current clip and restores it afterwards, whereas drawIcon replaces
        // the clip.
        g.clipRect(x, y, 16, 16);
        g.drawImage(iconImage, x - (i % 6 << 4), y - (i / 6 << 4), 20);
        g.setClip(cx, cy, cw, ch);
    }

    public static void drawSmallIcon(final Graphics g, final int i, final int x, final int y, final int filter) {
        // Small icons are 9×9 cells, 5 per row.
        Overlay.drawSheetCell(g, smallIconSheet, i % 5 * 9, i / 5 * 9, 9, 9, filter, x, y);
    }

    private static void resetItems() {
        hitUnitIndices = (short[]) null;
        hitUnitIndices = new short[5];
        hitCapacity = 5;
        counterA = 0;
    }

    public static void clearMonsterFlags() {
        // Does nothing until enemies has been created.
        if (enemies == null) {
            return;
        }
        for (int i = 0; i < enemies.length; ++i) {
            enemies[i].dirty = false;
        }
    }

    public static int angleBetween(final Sprite from, final Sprite to) {
        int dx = to.posX - from.posX;
        int dy = to.posY - from.posY;
        int min = dx;
        int diff = dy;
        if (dx < 0) {
            min = -min;
        }
        if (diff < 0) {
            diff = -diff;
        }
        int a;
        int b;
        if (min < diff) {
            a = min;
            b = diff;
        } else {
            a = diff;
            b = min;
        }
        // approximate distance from the larger and smaller components
        final int ratio = (b << 8) + (b << 3) - (b << 4) - (b << 1) + (a << 7) - (a << 5) + (a << 3) - (a << 1) >> 8;
        final int baseAngle = ColorMath.angle(ratio, dy);
        int result = 0;
        final int localDx = dx;
        final int localDy = dy;
        int quadrant;
        if (localDx > 0 && localDy < 0) {
            quadrant = 1;
        } else if (localDx < 0 && localDy < 0) {
            quadrant = 2;
        } else if (localDx < 0 && localDy > 0) {
            quadrant = 3;
        } else {
            // Points on an axis, where dx or dy is zero, fall into quadrant 0 and keep the base
            // angle unchanged.
            quadrant = localDx > 0 && localDy > 0 ? 4 : 0;
        }
        switch (quadrant) {
            case 0, 1 -> result = baseAngle;
            case 2 -> result = 180 - baseAngle;
            case 3 -> result = baseAngle + 180;
            case 4 -> result = 360 - baseAngle;
        }
        return result;
    }

    /**
     * Spawns and registers NPC enemies for the given sprite indices.
     *
     * @param count the number of enemies to spawn
     * @param spriteIndices array of sprite table indices
     */
    private static void spawnMonsters(final int count, final short[] spriteIndices) {
        // Replaces the previous enemies array. spriteIndices must hold at least count entries.
        enemies = new Npc[count];
        for (int i = 0; i < enemies.length; ++i) {
            Sprite sprite;
            sprite = Sprite.sprites[spriteIndices[i]];
            sprite.active = true;
            sprite.index = (short) i;
            // Kinds 17, 18 and 19 become EliteMonster; every other sprite becomes a plain Npc in
            // mode 2.
            if (sprite.data != null && (sprite.data[0] == 17 || sprite.data[0] == 18 || sprite.data[0] == 19)) {
                enemies[i] = new EliteMonster(sprite, sprite.data[0]);
            } else {
                enemies[i] = new Npc(sprite);
                enemies[i].mode = 2;
            }
            // Facing comes from frame % 4, so it is in 0..3.
            enemies[i].setDirection(sprite.frame % 4);
            // The last sprite in the table is the hero's partner. It starts at actors2[0]'s
            // position and fills actors2[1]. It is hidden only when showTutorial and tutorialDone
            // are both set, and debugMode overrides that.
            if (spriteIndices[i] == Sprite.count - 1) {
                sprite.visible = hero.showTutorial && Player2.tutorialDone ? false : true;
                EntityManager.addNpc(enemies[i]);
                enemies[i].reset();
                enemies[i].spawnFlag = 0;
                enemies[i].mode = 2;
                hero.partner = enemies[i];
                enemies[i].owner = hero;
                enemies[i].getSprite().lastHit = 0;
                enemies[i].setPosition(actors2[0].getX(), actors2[0].getY());
                enemies[i].onSpawn();
                actors2[1] = enemies[i];
                if (EntityManager.debugMode) {
                    actors2[1].getSprite().visible = true;
                }
            } else {
                enemies[i].spawnFlag = 1;
                // A negative data[1] works as a flag: it sets animState 4 and is rewritten as
                // |data[1] + 1|, so -3 becomes 2. After the first spawn it is never negative.
                if (enemies[i].getSprite().data[1] < 0) {
                    enemies[i].animState = 4;
                    final Npc npc = enemies[i];
                    final Sprite sprite2 = npc.getSprite();
                    sprite2.data[1] = (short) Math.abs(sprite2.data[1] + 1);
                }
                enemies[i].setPosition(sprite.posX, sprite.posY);
                enemies[i].setKind(sprite.data[0]);
                enemies[i].setLevel(sprite.data[2]);
                enemies[i].setSpeed(sprite.data[5]);
                enemies[i].setRange(sprite.data[6]);
                if (enemies[i].mode != 4) {
                    final boolean intervalElapsed;
                    // 900000 ms is 15 minutes. The timer restarts when it fires, so at most one
                    // enemy per interval gets animState 4.
                    if (System.currentTimeMillis() - startTime > 900000L) {
                        startTime = System.currentTimeMillis();
                        intervalElapsed = true;
                    } else {
                        intervalElapsed = false;
                    }
                    if (intervalElapsed) {
                        enemies[i].animState = 4;
                    }
                }
                EntityManager.placeNpc(enemies[i], Npc.nextSlot(), sprite.data[1]);
                enemies[i].reset();
                enemies[i].setFrameIndex(enemies[i].getSprite().frame);
                final Npc lb = enemies[i];
                short s1;
                // A negative data[4] means no path.
                if ((s1 = sprite.data[4]) >= 0) {
                    lb.path = frameSequences[s1];
                }
            }
        }
    }

    private static void loadPathData() {
        try {
            DataInputStream r;
            short count;
            int i;
            int j;
            int k;
            // Same layout as fo.hy with one more level: each sequence has a compact row count, and
            // each row a compact length followed by its values.
            frameSequences = new short[count = (r = new DataInputStream("/ai.hy".getClass().getResourceAsStream("/ai.hy"))).readShort()][][];
            r.skip(count << 1);
            for (i = 0; i < count; ++i) {
                short n;
                frameSequences[i] = new short[n = readCompactShort(r)][];
                for (j = 0; j < n; ++j) {
                    short n2;
                    frameSequences[i][j] = new short[n2 = readCompactShort(r)];
                    for (k = 0; k < n2; ++k) {
                        frameSequences[i][j][k] = readCompactShort(r);
                    }
                }
            }
            r.close();
        } catch (final Exception ex) {
        }
    }

}
