import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static int tickCount;
    public static int menuIndex;
    private static long lastTime;
    public static int gameState = 18;
    private int state;
    private static Image backgroundImage;
    public static final Font font;
    private static int lineHeight;
    public static final int charWidth;
    private static int animTick;
    private static int counter2;
    private static Sprite[] actors;
    public static boolean canContinue;
    private byte subMode = 0;
    private static long[] assetChecksums;
    public static boolean soundEnabled;
    private static byte[] flagData;
    private static int mapWidth;
    private static int mapHeight;
    public static Image cachedImage;
    public static Actor[] actors2;
    public static Npc[] enemies;
    private static short[][][] frameTables;
    public static int[] pendingSlots;
    private static int[] animCounters;
    private int glowOffset = 0;
    private boolean glowRising = true;
    private static short[][] shortRows;
    private int splitLine = 10;
    private static int leftTile;
    private static int leftOffset;
    private static int colStart;
    private static int minX;
    private static int bottomTile;
    private static int bottomOffset;
    private static int rightTile;
    private static int offsetX2;

    private void drawTitle(Graphics g, String s) {
        Overlay.prepare(g);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        // Opening: a white bar grows 2 pixels per frame, centred on the 26-pixel title strip. At
        // 10 it starts at y 9. Resetting animCounters[1] makes the window below reopen afterwards.
        if (animCounters[0] < 20) {
            animCounters[0] += 2;
            g.setColor(0xffffff);
            g.fillRect(0, 1 + ((26 - animCounters[0]) >> 1), 128, animCounters[0]);
            animCounters[1] = 0;
            return;
        }
        animCounters[0] = 26;
        // Colors use the offset from before this frame's update, which stays within 0 to 93. Blue
        // therefore peaks at exactly 255 and no channel passed to setColor exceeds 255.
        int red = 102 + glowOffset;
        int green = 127 + glowOffset;
        int blue = 162 + glowOffset;
        // 标题栏颜色来回渐变
        if (glowRising) {
            glowOffset += 2;
            // Once blue would reach 255, the offset is pinned at 93 and starts falling.
            if (162 + glowOffset >= 255) {
                glowOffset = 93;
                glowRising = false;
            }
        } else {
            glowOffset -= 2;
            if (glowOffset <= 0) {
                glowOffset = 0;
                glowRising = true;
            }
        }
        Overlay.prepare(g);
        g.setColor(4214121);
        g.fillRect(0, 1, 128, 26);
        g.setColor(red, green, blue);
        g.fillRect(0, 5, 128, 18);
        g.setColor(2367244);
        g.drawLine(0, 2, 128, 2);
        g.drawLine(0, 25, 128, 25);
        g.setColor(13292760);
        g.drawLine(0, 4, 128, 4);
        drawGradientBar(g, red, green, blue, 84, 5, 64, 18, 0);
        drawGradientBar(g, red, green, blue, 0, 5, 68, 18, 1);
        drawShadowedText(g, s, font, 64, 23 - ((20 - lineHeight) >> 1), 0x000000, 0xffffff, 33);
        if (gameState == 11) {
            // The window grows 5 pixels per frame, taking 25 frames to reach its full 125.
            if (animCounters[1] < 125) {
                animCounters[1] += 5;
                drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
                return;
            }
            animCounters[1] = 125;
            drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
            Overlay.prepare(g);
            String[] labels = {"声音"};
            for (int i = 0; i < labels.length; i++) {
                int color = 0;
                if (counter2 == i) {
                    color = 13565952;
                }
                if (i == 0) {
                    drawShadowedText(g, labels[i], font, 37, 56 + i * 30, color, 13027014, 24);
                } else {
                    drawShadowedText(g, labels[i], font, 64, 56 + i * 30, color, 13027014, 17);
                }
            }
            drawShadowedText(g, "开", font, 64 + charWidth, 56, soundEnabled ? 0 : 10985087, 0xffffff, 20);
            drawShadowedText(g, "关", font, 64 + charWidth * 3, 56, !soundEnabled ? 0 : 10985087, 0xffffff, 20);
            return;
        }
        if (gameState == 13) {
            drawWindowFrame(g, 0, 31, 128, 125, 13292760);
            return;
        }
        if (gameState == 15) {
            if (animCounters[1] < 125) {
                animCounters[1] += 5;
                drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
                return;
            }
            animCounters[1] = 125;
            drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
            // 以该行文字的宽度居中对齐帮助文本
            char[] chars = new char["当毁灭魔王即将冲破".length()];
            System.arraycopy("当毁灭魔王即将冲破".toCharArray(), 0, chars, 0, chars.length);
            // Every help line starts at the x that centres this sample line, so all lines share
            // one left edge.
            int textX = 64 - (font.charsWidth(chars, 0, chars.length) >> 1);
            String[][] pages = getHelpPages();
            g.setFont(font);
            g.drawString("/", 64, 36, 17);
            // The page number is shown 1-based, right of the centred slash. animTick must be a
            // valid index into pages.
            g.drawString("< " + (animTick + 1), 64 - (charWidth >> 1), 36, 24);
            g.drawString("" + counter2 + " >", 64 + (charWidth >> 1), 36, 20);
            g.setColor(0);
            for (int i = 0; i < pages[animTick].length; i++) {
                g.drawString(pages[animTick][i], textX, 56 + i * 20, 20);
            }
            return;
        }
        if (gameState == 16) {
            if (animCounters[1] < 125) {
                animCounters[1] += 5;
                drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
                return;
            }
            animCounters[1] = 125;
            drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
            paintCredits(g);
            return;
        }
        if (gameState == 19) {
            if (animCounters[1] < 125) {
                animCounters[1] += 5;
                drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
                return;
            }
            animCounters[1] = 125;
            drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
            paintMenuButtons(g);
            return;
        }
        if (gameState == 12) {
            // Panels slide in 20 pixels per frame, the second only after the first stops at 103.
            // They end at x 25 and 50.
            if (animCounters[1] < 103) {
                animCounters[1] += 20;
            } else {
                animCounters[1] = 103;
                if (animCounters[2] < 103) {
                    animCounters[2] += 20;
                } else {
                    animCounters[2] = 103;
                }
            }
            int i2 = 0;
            int j2 = 0;
            // A nonzero animCounters[3] runs a five-step swap: the panels move apart by 5 across
            // and 8 down per step while their colors cross. At step 5 the first panel's
            // 114,143,155 and the second's 214,243,255 have traded. animCounters[4] then flips, so
            // the slots change places.
            if (animCounters[3] > 0) {
                i2 = 5 * animCounters[3];
                j2 = 8 * animCounters[3];
                animCounters[3]++;
                if (animCounters[3] > 5) {
                    animCounters[3] = 0;
                    animCounters[4] = 1 - animCounters[4];
                    i2 = 0;
                    j2 = 0;
                }
            }
            // animCounters[4] is only 0 or 1, so pendingSlots needs at least two entries. Slot
            // labels are 1 and 2.
            drawMenuPanel(g, 128 - animCounters[1] + i2, j2 + 56, pendingSlots[animCounters[4]], animCounters[4] + 1, animCounters[3] != 0 ? 214 - 20 * animCounters[3] : 255, animCounters[3] != 0 ? 243 - 20 * animCounters[3] : 255, animCounters[3] != 0 ? 255 - 20 * animCounters[3] : 255);
            drawMenuPanel(g, 153 - animCounters[2] - i2, 96 - j2, pendingSlots[1 - animCounters[4]], 1 - animCounters[4] + 1, 114 + 20 * animCounters[3], 143 + 20 * animCounters[3], 155 + 20 * animCounters[3]);
        }
    }

    /**
     * Draws a 128 by 26 slot panel at x, y. A charIdx of -1 shows the slot as empty; otherwise the
     * label is followed by charIdx drawn as a number.
     */
    private void drawMenuPanel(Graphics g, int x, int y, int charIdx, int i1, int red, int green, int blue) {
        Overlay.prepare(g);

        g.setColor(4214121);
        g.fillRect(x, y, 128, 26);

        g.setColor(red, green, blue);
        g.fillRect(x + 1, y + 4, 126, 18);

        g.setColor(2367244);
        // 上边框
        g.drawLine(x + 1, y + 1, x + 128 - 2, y + 1);
        // 下边框：从 y+26-2（画在最下面）
        g.drawLine(x + 1, y + 26 - 2, x + 128 - 2, y + 26 - 2);

        // 分界线（放在边框之间）
        g.setColor(13292760);
        g.drawLine(x + 1, y + 3, x + 128 - 2, y + 3);


        g.setColor(0);
        g.drawRect(x - 1, y - 1, 128 + 1, 26 + 1);

        if (charIdx == -1) {
            drawShadowedText(g,
                    "<" + i1 + ">" + "< 空 >",
                    font, x + 51, y + 26 - 4, 0x000000, 0xffffff, 33);
            return;
        }
        drawShadowedText(g,
                "<" + i1 + ">" + "等级 ",
                font, x + 51, y + 26 - 4, 0x000000, 0xffffff, 40);
        GameMenu.drawNumber(g, charIdx, x + 51, y + 8, 4, 0);
    }

    private static void drawWindowFrame(Graphics g, int x, int y, int width, int height, int color) {
        Overlay.prepare(g);

        g.setColor(4214121);
        g.fillRect(0, 0 + 31, 128, height);

        g.setColor(color);
        // For heights of 8 or less the inner fill height is zero or negative and nothing is drawn,
        // as on the first 5-pixel frame.
        g.fillRect(0 + 1, 0 + 31 + 4, 126, height - 8);

        g.setColor(2367244);
        g.drawLine(0 + 1, 0 + 31 + 1, 0 + 1 + (126 - 1), 0 + 31 + 1);
        g.drawLine(0 + 1, 0 + 31 + height - 2, 0 + 1 + 126 - 1, 0 + 31 + height - 2);

        g.setColor(13292760);
        g.drawLine(0 + 1, 0 + 31 + 3, 0 + 1 + 126 - 1, 0 + 31 + 3);

        g.setColor(0);
        g.drawRect(0 - 1, 0 + 31 - 1, 128 + 1, height + 1);
    }

    /**
     * Draws strips 3, 4, 5, ... pixels wide, each 10 darker per channel, then fills the rest with
     * the next shade. Direction 0 runs from x rightward, direction 1 from the right edge leftward.
     */
    private void drawGradientBar(Graphics g, int baseR, int baseG, int baseB, int x, int y, int width, int height, int direction) {
        int accumulatedWidth = 0;
        int weight;
        // accumulatedWidth is bumped in the test, so after the loop it includes the strip that did
        // not fit. accumulatedWidth - 3 - weight undoes that. For width 64, nine strips end at 63
        // and the last fill is 1 pixel.
        for (weight = 0; (accumulatedWidth += weight + 3) < width; weight++) {
            g.setColor(clampToZero(baseR - weight * 10), clampToZero(baseG - weight * 10), clampToZero(baseB - weight * 10));
            if (direction == 0) {
                g.fillRect(x + (accumulatedWidth - 3 - weight), y, weight + 3, height);
            } else {
                g.fillRect(x + width - accumulatedWidth, y, weight + 3, height);
            }
        }
        g.setColor(clampToZero(baseR - weight * 10), clampToZero(baseG - weight * 10), clampToZero(baseB - weight * 10));
        if (direction == 0) {
            g.fillRect(x + (accumulatedWidth - 3 - weight), y, width - (accumulatedWidth - 3 - weight), height);
        } else {
            g.fillRect(x, y, width - (accumulatedWidth - 3 - weight), height);
        }
    }

    /**
     * Keeps setColor components from going negative. Bases up to 255 stay in range.
     */
    private static int clampToZero(int a) {
        if (a > 0)
            return a;
        return 0;
    }

    private static void drawCredits(Graphics g) {
        String creditText[] = {
            "福瑞斯特大陆和法",
            "尔大陆摆脱了恶魔",
            "的侵略，最终恢复",
            "了原来的生机。在",
            "这个世界上，每个",
            "人都在努力的奋斗",
            "，为了共同的梦想",
            "，在所不辞得付出",
            "着。我们得到的，",
            "就是一次又一次战",
            "胜邪恶的进步..."
        };
        fillScreen(g, 0);
        // Lines start 130 pixels down, 20 pixels apart, and scroll up one pixel per frame, clipped
        // to the top 120 rows.
        int quoteY = 130 - animTick;
        g.setClip(0, 0, 128, 120);
        g.setFont(font);
        for (int quoteCount = 0; quoteCount < creditText.length; quoteCount++) {
            int y = quoteY + quoteCount * 20;
            // Above y 100 each channel loses 3 per pixel: y 90 gives 0xE1E1E1, and at y 15 or
            // above the line is black.
            int i1 = 100 - y;
            if (i1 <= 0)
                g.setColor(0xffffff);
            else if (i1 * 3 < 255)
                g.setColor(0xffffff - i1 * 3 - i1 * 3 * 256 - i1 * 3 * 256 * 256);
            else
                g.setColor(0);
            g.drawString(creditText[quoteCount], 64, y, 17);
        }
        // The end comes at 11 lines × 20 + 50 = 270 frames. animTick stops there, so the end
        // actions run only once.
        if (animTick < (creditText.length * 20) + 50) {
            animTick++;
            if (animTick == (creditText.length * 20) + 50) {
                counter2 = -1;
                canContinue = true;
                showTip(false);
            }
        }
    }

    /**
     * Returns the stored row itself, so writes by the caller change shortRows.
     */
    public static short[] getShortRow(int row) {
        return shortRows[row];
    }

    public static final InputStream openResource(String s) {
        // Resolved through String's class, so a name without a leading slash is looked up relative
        // to that class's package.
        return s.getClass().getResourceAsStream(s);
    }

    public static Image loadImage2(String name) {
        try {
            DataInputStream dis = new DataInputStream("/sc.hy".getClass().getResourceAsStream(name));
            int length = dis.readInt();
            // The buffer is length + 48 bytes: 41 built header bytes, the payload minus its own
            // 5-byte header, then a 12-byte IEND chunk. For length 100 that is 148 bytes.
            byte[] data = new byte[length - 5 + 53];
            // The payload lands at offset 36, so width, height and palette count are read from
            // bytes 36 to 40 before the PLTE length and type written at 33 and 37 overwrite them.
            dis.readFully(data, 36, length);
            short w = readShortBE(data, 36);
            short h = readShortBE(data, 38);
            // Each palette entry is three bytes, so a count of 16 gives a PLTE length of 48.
            int total = (data[40] & 0xff) * 3;
            // 拼出 PNG 文件头、IHDR、PLTE 与 IEND 块
            writeBigEndianInt(data, 0, -1991225785);
            writeBigEndianInt(data, 4, 218765834);
            writeBigEndianInt(data, 8, 13);
            writeBigEndianInt(data, 12, 1229472850);
            writeBigEndianInt(data, 16, w);
            writeBigEndianInt(data, 20, h);
            data[24] = 8;
            // Bytes 25 to 28 hold color type 3, an indexed palette, followed by zero compression,
            // filter and interlace methods.
            writeBigEndianInt(data, 25, 50331648);
            byte[] iHDR = buildHeaderBytes(w, h);
            // The IHDR CRC covers the chunk type and its 13 data bytes, so buildHeaderBytes must
            // produce exactly the bytes written at offsets 12 to 28.
            long crc32 = crc32(iHDR, iHDR.length);
            writeBigEndianInt(data, 29, (int) crc32);
            writeBigEndianInt(data, 33, total);
            writeBigEndianInt(data, 37, 1347179589);
            // The last 12 bytes form a zero-length IEND chunk with its fixed CRC.
            writeBigEndianInt(data, data.length - 12, 0);
            writeBigEndianInt(data, data.length - 8, 1229278788);
            writeBigEndianInt(data, data.length - 4, -1371381630);
            Image img = Image.createImage(data, 0, data.length);
            return img;

        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            // Callers get null when reading fails and must check for it.
            return null;
        }
    }

    // 构造用于计算 CRC 的 IHDR 块类型与内容（17 字节）
    private static byte[] buildHeaderBytes(int width, int height) {
        byte[] iHDR = new byte[17];
        writeBigEndianInt(iHDR, 0, 1229472850);
        writeBigEndianInt(iHDR, 4, width);
        writeBigEndianInt(iHDR, 8, height);
        iHDR[12] = 8;
        writeBigEndianInt(iHDR, 13, 50331648);
        return iHDR;
    }

    // 辅助方法：大端序写入 int
    private static void writeBigEndianInt(byte[] arr, int off, int value) {
        // Needs off + 3 inside arr. The byte casts keep only the low eight bits of each shift.
        arr[off]   = (byte)(value >>> 24);
        arr[off+1] = (byte)(value >>> 16);
        arr[off+2] = (byte)(value >>> 8);
        arr[off+3] = (byte)value;
    }

    private static int getTile(int x, int y) {
        try {
            // Coordinates outside the map read as tile 0, so the map edge limits moves the same
            // way tiles 0 and 1 do. A failed read gives -1, which counts as neither.
            if (x < 0 || x > mapWidth - 1 || y < 0 || y > mapHeight - 1)
                return 0;
            else
                return flagData[x + y * mapWidth];
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * The low four bits of flag are a phase. Phase 0 tries corner sliding. Every retry passes flag
     * | 1, which makes the phase nonzero, so recursion goes at most one level deeper.
     */
    private int chooseMoveLeft(Sprite sprite, int flag) {
        int phase = flag & 0xf;
        // When leftOffset already covers the whole step, the sprite moves its full size without
        // checking the next column.
        if (leftOffset >= sprite.size) {
            return resolveMove(sprite, sprite.size, 12288, flag | 1);
        }
        if (phase == 0) {
            if ((minX == 0 && bottomOffset == 16)
                    || (minX <= splitLine && bottomOffset >= splitLine)) {
                return chooseMoveLeft(sprite, flag | 1);
            }
            // With both values below splitLine: if the cell beside bottomTile is 0 or 1 and no
            // scanned row holds 0 or 1, the sprite slides up instead.
            if (minX < splitLine && bottomOffset < splitLine) {
                int tile = getTile(leftTile - 1, bottomTile);
                if (tile == 1 || tile == 0) {
                    boolean allWall = true;
                    int count = bottomTile - colStart;
                    for (int i = 0; i < count; i++) {
                        tile = getTile(leftTile - 1, colStart + i);
                        if (tile == 1 || tile == 0) {
                            allWall = false;
                            break;
                        }
                    }
                    // A count of 0 means the sprite spans one row, so there is nothing to slide
                    // around.
                    if (allWall && count != 0)
                        return tryMoveUp(sprite, flag | 1);
                }
                return chooseMoveLeft(sprite, flag | 1);
            }
            // Mirror case. The cell beside colStart decides, and the sprite slides down.
            if (minX > splitLine && bottomOffset > splitLine) {
                int tile = getTile(leftTile - 1, colStart);
                int count = bottomTile - colStart;
                if (tile == 1 || tile == 0) {
                    boolean allWall = true;
                    for (int i = count; i > 0; i--) {
                        tile = getTile(leftTile - 1, bottomTile - 1 + i);
                        if (tile == 1 || tile == 0) {
                            allWall = false;
                            break;
                        }
                    }
                    if (allWall && count != 0)
                        return tryMoveDown(sprite, flag | 1);
                }
                return chooseMoveLeft(sprite, flag | 1);
            }
            int tile = getTile(leftTile - 1, colStart);
            if (tile == 1 || tile == 0) {
                boolean allWall = true;
                int count = bottomTile - colStart;
                for (int i = count; i > 0; i--) {
                    tile = getTile(leftTile - 1, bottomTile - 1 + i);
                    if (tile == 1 || tile == 0) {
                        allWall = false;
                        break;
                    }
                }
                if (allWall && count != 0)
                    return tryMoveDown(sprite, flag | 1);
                return chooseMoveLeft(sprite, flag | 1);
            }
            tile = getTile(leftTile - 1, bottomTile);
            if (tile == 1 || tile == 0) {
                boolean allWall = true;
                int count = bottomTile - colStart;
                for (int i = 0; i < count; i++) {
                    tile = getTile(leftTile - 1, colStart + i);
                    if (tile == 1 || tile == 0) {
                        allWall = false;
                        break;
                    }
                }
                if (allWall && count != 0)
                    return tryMoveUp(sprite, flag | 1);
                return chooseMoveLeft(sprite, flag | 1);
            }
            return chooseMoveLeft(sprite, flag | 1);
        }

        // phase != 0 的分支：检查 leftTile-1 列
        int col = leftTile - 1;
        // Checks rows colStart through bottomTile inclusive. Any 0 or 1 cell limits the step to
        // leftOffset.
        for (int i = 0; i < bottomTile - colStart + 1; i++) {
            int tile = getTile(col, colStart + i);
            if (tile == 1 || tile == 0) {
                return resolveMove(sprite, leftOffset, 12288, flag);
            }
        }
        return resolveMove(sprite, sprite.size, 12288, flag);

    }

    private int chooseMoveRight(Sprite sprite, int flag) {
        int phase = flag & 0xf;
        // 16 - offsetX2 is the room left before the next column. With offsetX2 = 5, a step of up
        // to 11 fits.
        if (16 - offsetX2 >= sprite.size) {
            return resolveMove(sprite, sprite.size, 16384, flag | 1);
        } else if (phase == 0) {
            if ((minX == 0 && bottomOffset == 16) || (minX <= splitLine && bottomOffset >= splitLine)) {
                return chooseMoveRight(sprite, flag | 1);
            } else if (minX < splitLine && bottomOffset < splitLine) {
                int tile = getTile(rightTile + 1, bottomTile);
                if (tile == 1 || tile == 0) {
                    boolean allEmpty = true;
                    int count = bottomTile - colStart;
                    for (int i = 0; i < count; ++i) {
                        tile = getTile(rightTile + 1, colStart + i);
                        if (tile == 1 || tile == 0) {
                            allEmpty = false;
                            break;
                        }
                    }
                    if (allEmpty && count != 0) {
                        return tryMoveUp(sprite, flag | 1);
                    }
                }
                return chooseMoveRight(sprite, flag | 1);
            } else if (minX > splitLine && bottomOffset > splitLine) {
                int tile = getTile(rightTile + 1, colStart);
                int count = bottomTile - colStart;
                if (tile == 1 || tile == 0) {
                    boolean allEmpty = true;
                    for (int i = count; i > 0; --i) {
                        tile = getTile(rightTile + 1, bottomTile - 1 + i);
                        if (tile == 1 || tile == 0) {
                            allEmpty = false;
                            break;
                        }
                    }
                    if (allEmpty && count != 0) {
                        return tryMoveDown(sprite, flag | 1);
                    }
                }
                return chooseMoveRight(sprite, flag | 1);
            }
            int tile = getTile(rightTile + 1, colStart);
            if (tile == 1 || tile == 0) {
                boolean allEmpty = true;
                int count = bottomTile - colStart;
                for (int i = count; i > 0; --i) {
                    tile = getTile(rightTile + 1, bottomTile - 1 + i);
                    if (tile == 1 || tile == 0) {
                        allEmpty = false;
                        break;
                    }
                }
                if (allEmpty && count != 0) {
                    return tryMoveDown(sprite, flag | 1);
                }
                return chooseMoveRight(sprite, flag | 1);
            }
            tile = getTile(rightTile + 1, bottomTile);
            if (tile == 1 || tile == 0) {
                boolean allEmpty = true;
                int count = bottomTile - colStart;
                for (int i = 0; i < count; ++i) {
                    tile = getTile(rightTile + 1, colStart + i);
                    if (tile == 1 || tile == 0) {
                        allEmpty = false;
                        break;
                    }
                }
                if (allEmpty && count != 0) {
                    return tryMoveUp(sprite, flag | 1);
                }
                return chooseMoveRight(sprite, flag | 1);
            }
            return chooseMoveRight(sprite, flag | 1);
        }
        // Same column check as moving left, with the step limited to 16 - offsetX2.
        for (int i = 0; i < bottomTile - colStart + 1; i++) {
            int tile = getTile(rightTile + 1, colStart + i);
            if (tile == 1 || tile == 0) {
                return resolveMove(sprite, 16 - offsetX2, 16384, flag);
            }
        }
        return resolveMove(sprite, sprite.size, 16384, flag);
    }
}
