import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas. The drawing code assumes a fixed 128x160 screen, so transition, bubble
 * and credit layouts use those literals rather than getWidth/getHeight.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static int activeIndex;
    public static int tick;
    private static long lastTime;
    private static Asset menuAsset;
    public static boolean resumeFlag = false;
    private static int[] slots = new int[2];
    private byte phase;
    public static int gameState = 18;
    private static int pendingState;
    private int offsetX;
    private int offsetY;
    private static Image logoImage;
    public static final Font font;
    private static int smallFontHeight;
    public static final int titleHeight;
    private static String title;
    private static int listIndex;
    public static int counter;
    public static boolean paused;
    private static int delayTicks;
    public static boolean exitToMenu;
    public static boolean busy;
    private int selectedItem = 0;
    private static long[] timestamps;
    private static int scrollX;
    private static int scrollY;
    private static byte[][] chunks;
    public static int menuSelection;
    private static boolean visible;
    private static byte[] mapBytes;
    private static byte[] layerBytes;
    private static int viewX;
    private static int viewY;
    private static int viewW;
    private static Image mapImage;
    private static int layerCount;
    private static Image layerImage;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    private static boolean hasBuffer;
    private static Stage currentStage;
    private static boolean stageReady;
    public static Stage backStage;
    public static Stage frontStage;
    public static Stage overlayStage;
    private static Image bannerImage;
    public static Image menuImage;
    public static Image iconImage;
    public static Image frameImage;
    public static Image cursorImage;
    public static Image[] iconImages;
    public static Image[] menuImages;
    private static Image backgroundImage;
    public static Player hero;
    public static int transitionTarget;
    public static boolean restoreSelection;
    private static boolean bubbleDismissed;
    private Actor focusActor;
    public static Actor[] actors;
    public static Entity[] entities;
    private static short[] mapData;
    private static int mapDataId;
    private static short[][][] animFrames;
    private static int entityCount;
    private static Vector pendingEvents;
    public static boolean eventRunning;
    private static boolean loadRequested;
    private static short nextMap;
    private static short nextX;
    private static short nextY;
    public static short savedMode;
    private static boolean pendingMounted;
    private static boolean pendingLinked;
    private static boolean isEnding;
    private static String message;
    private static int chosenOption;
    private static int currentMap;
    private static boolean savedMounted;
    private static String caption;
    public static int[] savedSlots;
    private static int transitionType;
    private static int transitionDirection;
    private static int transitionLength;
    private static int transitionStep;
    private static int transitionColor;
    private static int transitionFrame;
    private static boolean transitionActive;
    private static int bubbleTimer;
    private static int bubbleWidth;
    private static boolean bubbleOpen;
    public static boolean menuLoaded;
    public static boolean optionFlag;
    public static boolean exitRequested;
    private static Vector bubbleLines;
    private static int bubbleMaxWidth;
    private static int bubblePriority;
    private static int bubbleMode;
    private static int bubbleStartTick;
    private static boolean bubbleSkip;
    private boolean creditsFlag = false;
    private static int[] creditState;
    private static int[] menuState;
    private static short[][] menuLayout;

    /**
     * Draws one frame of the active transition, then advances it. When a closing transition
     * (direction 1) passes its length, it performs the queued map load or the return to the menu.
     * When an opening transition passes its length, it ends the transition.
     */
    private void paintTransition(Graphics graphics) {
        if (transitionActive) {
            Overlay.draw(graphics);
            switch (transitionType) {
                case 0:
                    {
                        // grid of squares growing or shrinking
                        int size;
                        if (transitionDirection == 0) {
                            // Cells are 24px and the grid is 6x7 (144x168), so it covers the whole
                            // screen. With length 10 and frame 5 the size is 12, offset by
                            // (24-12)/2 = 6 so each square stays centred in its cell.
                            size = 24 * (transitionLength - transitionFrame) / transitionLength;
                        } else {
                            size = 24 * transitionFrame / transitionLength;
                        }
                        for (int row = 6; row >= 0; row--) {
                            for (int col = 5; col >= 0; col--) {
                                ColorMath.fillRect(graphics, col * 24 + (24 - size) / 2, row * 24 + (24 - size) / 2, size, size, transitionColor);
                            }
                        }
                        break;
                    }
                case 1:
                    {
                        // bars closing from top and bottom
                        int barHeight;
                        if (transitionDirection == 0) {
                            // At frame 0 each bar is 160*10/20+1 = 81 for length 10. The +1 makes
                            // the two bars overlap, so integer rounding never leaves a seam.
                            barHeight = 160 * (transitionLength - transitionFrame) / (transitionLength << 1) + 1;
                        } else {
                            barHeight = 160 * transitionFrame / (transitionLength << 1) + 1;
                        }
                        ColorMath.fillRect(graphics, 0, 0, 128, barHeight, transitionColor);
                        ColorMath.fillRect(graphics, 0, 160 - barHeight, 128, barHeight, transitionColor);
                        break;
                    }
                case 2:
                    {
                        // bars closing from left and right
                        int barWidth;
                        if (transitionDirection == 0) {
                            // Each bar is at most 64 wide, so at frame 0 the two bars meet exactly
                            // at x = 128/2.
                            barWidth = 128 * (transitionLength - transitionFrame) / (transitionLength << 1);
                        } else {
                            barWidth = 128 * transitionFrame / (transitionLength << 1);
                        }
                        ColorMath.fillRect(graphics, 0, 0, barWidth, 160, transitionColor);
                        ColorMath.fillRect(graphics, 128 - barWidth, 0, barWidth, 160, transitionColor);
                        break;
                    }
                case 3:
                    // horizontal blinds, each row delayed by one frame
                    for (int row = 0; row <= 10; row++) {
                        // Row r starts r frames late, and the divisor length-10 makes the last row
                        // (10) fill exactly when frame reaches length. With length 26, row 2 and
                        // frame 10, the height is 16*8/16 = 8. Eleven 16px rows cover 176 >= 160.
                        int height = 16 * (transitionFrame - row) / (transitionLength - 10);
                        if (transitionDirection == 0) {
                            ColorMath.fillRect(graphics, 0, (row << 4) + height, 128, 16 - height, transitionColor);
                        } else {
                            ColorMath.fillRect(graphics, 0, row << 4, 128, height, transitionColor);
                        }
                    }
                    break;
                case 4:
                    // vertical blinds, each column delayed by one frame
                    for (int col = 0; col <= 11; col++) {
                        // The same staggering as the rows: twelve 12px columns cover 144 >= 128,
                        // and the divisor length-11 lets column 11 finish at frame == length.
                        int width = 12 * (transitionFrame - col) / (transitionLength - 11);
                        if (transitionDirection == 0) {
                            ColorMath.fillRect(graphics, col * 12 + width, 0, 12 - width, 160, transitionColor);
                        } else {
                            ColorMath.fillRect(graphics, col * 12, 0, width, 160, transitionColor);
                        }
                    }
                    break;
                case 5:
                    {
                        // alpha fade
                        int alpha;
                        if (transitionDirection == 0) {
                            alpha = 255 * (transitionLength - transitionFrame) / transitionLength;
                        } else {
                            alpha = 255 * transitionFrame / transitionLength;
                        }
                        // The frame can pass length by up to one step before completion is
                        // detected, so alpha can fall outside 0..255 and is clamped here.
                        if (alpha < 0) {
                            alpha = 0;
                        } else if (alpha > 255) {
                            alpha = 255;
                        }
                        // Packs ARGB: alpha in the top byte, the colour's low 24 bits below. Alpha
                        // 128 on black gives 0x80000000.
                        ColorMath.fillRect(graphics, 0, 0, 128, 160, alpha << 24 | transitionColor & 0xffffff);
                        break;
                    }
                case 6:
                    {
                        // centred ellipse growing or shrinking
                        int arcWidth;
                        int arcHeight;
                        if (transitionDirection == 0) {
                            // At frame 0 the ellipse is 192x240, i.e. 1.5 times the screen. A
                            // screen corner at (64,80) from the centre gives (64/96)^2 +
                            // (80/120)^2 = 0.89 < 1, so the full ellipse covers the screen.
                            arcWidth = 384 * (transitionLength - transitionFrame) / (transitionLength << 1);
                            arcHeight = 480 * (transitionLength - transitionFrame) / (transitionLength << 1);
                        } else {
                            arcWidth = 384 * transitionFrame / (transitionLength << 1);
                            arcHeight = 480 * transitionFrame / (transitionLength << 1);
                        }
                        graphics.setColor(transitionColor);
                        // Shift binds looser than minus, so this is (128 - arcWidth) >> 1. That
                        // centres the ellipse even when it is wider than the screen and x goes
                        // negative.
                        graphics.fillArc(128 - arcWidth >> 1, 160 - arcHeight >> 1, arcWidth, arcHeight, 0, 360);
                        break;
                    }
                default:
                    // An unknown type jumps straight to the end, so the transition completes on
                    // the next frame instead of drawing nothing for its whole length.
                    transitionFrame = transitionLength;
                    break;
            }
            // Short transitions (length 8 or less) start showing the menu after 4 frames, longer
            // ones after 8.
            if (transitionDirection == 1 && transitionFrame > (transitionLength > 8 ? 8 : 4)) {
                Overlay.draw(graphics);
                GameMenu.paint(graphics);
            }
            Overlay.draw(graphics);
            ColorMath.drawText(graphics, "\u8f7d\u5165\u4e2d...", 10357518, 0, 98, 130, 16, 1, 170, 24);
            // Completion needs frame > length, so the fully covered frame (frame == length) is
            // always drawn once first.
            if (transitionFrame > transitionLength) {
                if (transitionDirection == 1) {
                    if (gameState == 22) {
                        setState(pendingState);
                    }
                    if (loadRequested) {
                        // unload the current map and load the requested one
                        loadRequested = false;
                        short mapId = nextMap;
                        short entryX = nextX;
                        short entryY = nextY;
                        // Keys are cleared before and after loading so presses made during the
                        // load do not act on the new map.
                        clearKeys();
                        Stage.clear();
                        entityCount = 0;
                        if (entities != null) {
                            for (int i = 0; i < entities.length; i++) {
                                entities[i].dispose();
                            }
                        }
                        this.focusActor = null;
                        entities = null;
                        hero.target = null;
                        hero.clearPath();
                        hero.clearEffects();
                        mapImage = null;
                        layerImage = null;
                        mapBytes = null;
                        layerBytes = null;
                        hero.unloadImages();
                        Overlay.clear();
                        // Every reference to the old map is dropped before this collection so the
                        // new map's images and data can be allocated.
                        System.gc();
                        hero.setActive(false);
                        currentMap = mapId;
                        // Records the mounted state from before the load, because the next line
                        // overwrites it with the requested one.
                        savedMounted = hero.mounted;
                        // The 144x176 off-screen buffer is created once and kept across map loads.
                        // Only the return to the menu releases it.
                        if (bufferImage == null) {
                            bufferWidth = 144;
                            bufferHeight = 176;
                            bufferGraphics = (bufferImage = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
                            hasBuffer = true;
                        }
                        Player.reloadNeeded = true;
                        hero.mounted = pendingMounted;
                        Stage.load(mapId);
                        loadMap(mapId);
                        initMapImages();
                        initMapObjects();
                        initMapEvents();
                        loadTiles(Stage.tileSet);
                        initEntities();
                        initTriggers();
                        if (actors == null) {
                            actors = new Actor[2];
                        }
                        actors[0] = hero;
                        actors[1] = null;
                        activeIndex = 0;
                        hero.enter(Stage.entries[0]);
                        hero.getMount().linked = pendingLinked;
                        // An entry of (-1,-1) means "use the start position of the stage's first
                        // entry".
                        if (entryX == -1 && entryY == -1) {
                            hero.setPosition(Stage.entries[0].startX, Stage.entries[0].startY);
                        } else {
                            hero.setPosition(entryX, entryY);
                        }
                        hero.facing = 0;
                        if (hero.mounted) {
                            hero.mount();
                        }
                        focusOn(hero.getMount(), false, true);
                        eventRunning = false;
                        resetCamera();
                        updateCamera();
                        initHud();
                        applyMapData(mapDataId, mapData);
                        updateEntities();
                        refresh(true);
                        clearKeys();
                        resetTimers();
                        setMode(savedMode);
                        if (restoreSelection) {
                            restoreSelection = false;
                            setCursor(0, 0);
                            applySlot(slots[0]);
                        }
                    }
                    if (exitToMenu) {
                        // release the game and return to the menu
                        exitToMenu = false;
                        resetTimers();
                        menuSelection = -1;
                        menuLoaded = false;
                        GameMenu.reset();
                        menuAsset.release();
                        menuAsset = null;
                        cursorImage = null;
                        frameImage = null;
                        iconImage = null;
                        menuLayout = null;
                        animFrames = null;
                        for (int i = 0; i < menuImages.length; i++) {
                            menuImages[i] = null;
                        }
                        for (int i = 0; i < iconImages.length; i++) {
                            iconImages[i] = null;
                        }
                        menuImage = null;
                        backStage = null;
                        frontStage = null;
                        overlayStage = null;
                        backgroundImage = null;
                        Overlay.clear();
                        Stage.clear();
                        currentStage = null;
                        mapImage = null;
                        layerImage = null;
                        mapBytes = null;
                        layerBytes = null;
                        entityCount = 0;
                        pendingEvents.removeAllElements();
                        for (int i = 0; i < entities.length; i++) {
                            entities[i].dispose();
                        }
                        entities = null;
                        hero.release();
                        actors = null;
                        hero = null;
                        bufferGraphics = null;
                        bufferImage = null;
                        hasBuffer = false;
                        System.gc();
                        this.loadMenu();
                        initMenu();
                        setMode(0);
                        setState(3);
                        this.resetCredits();
                        menuState[0] = 0;
                        menuState[1] = 0;
                        menuState[2] = 0;
                        menuState[3] = 0;
                        loadRecords("Loader_hytx");
                        // A slot value of -1 means empty. listIndex is set to 1 only if at least
                        // one slot holds a save.
                        if (savedSlots[0] != -1 || savedSlots[1] != -1) {
                            listIndex = 1;
                        }
                        refresh(true);
                    } else {
                        if (gameState == 7) {
                            refresh(true);
                            setState(4);
                        }
                        menuState[3] = 2;
                        if (resumeFlag) {
                            this.resume(0);
                        }
                    }
                } else {
                    // An opening transition has finished. transitionTarget -1 means none is
                    // pending.
                    endTransition();
                    transitionActive = false;
                    transitionTarget = -1;
                    clearKeys();
                }
            } else {
                transitionFrame += transitionStep;
            }
            delay(20);
        }
    }

    /**
     * Replaces any current bubble unconditionally and starts it in the growing mode 0. Text is
     * split at '|': "ab|cd" gives two lines, "|ab" gives an empty first line, and an empty string
     * gives no lines and width 0.
     */
    public static void showBubble(String s, int i) {
        bubbleLines.removeAllElements();
        bubblePriority = i;
        bubbleTimer = 0;
        bubbleWidth = 0;
        bubbleOpen = true;
        char[] result = s.toCharArray();
        int i3 = 0;
        int w = 0;
        String i4 = null;
        int i2;
        // split the text into lines at '|'
        for (i2 = 0; i2 < result.length; ++i2) {
            if (result[i2] == '|') {
                i4 = String.valueOf(result, i3, i2 - i3);
                bubbleLines.addElement(i4);
                if (ColorMath.textWidth(i4) > w) {
                    w = ColorMath.textWidth(i4);
                }
                // Without this break, a trailing '|' would fall into the end-of-text branch and
                // add an empty last line.
                if (i2 >= result.length - 1) {
                    break;
                }
                i3 = i2 + 1;
            }
            if (i2 == result.length - 1) {
                i4 = String.valueOf(result, i3, i2 - i3 + 1);
                bubbleLines.addElement(i4);
                if (ColorMath.textWidth(i4) > w) {
                    w = ColorMath.textWidth(i4);
                }
            }
        }
        bubbleMaxWidth = w;
        bubbleStartTick = 0;
        bubbleMode = 0;
    }

    /**
     * Bubble height is 20px per line plus 10, width is the widest line plus 10. Mode 1 sits at y =
     * 5 and is at least 75 wide. Mode 2 sits on the bottom edge. Mode 0 is centred on both axes.
     */
    private static void paintBubble(Graphics graphics) {
        int n = bubbleMaxWidth + 10;
        int n2 = 20 * bubbleLines.size() + 10;
        int n3;
        int n4;
        if (bubbleMode == 1) {
            int n5 = 5;
            n3 = n < 75 ? 75 : n;
            n4 = 128 - n3 >> 1;
            n = n3;
            n3 = n5;
            bubbleWidth = n;
        } else if (bubbleMode == 2) {
            n3 = 160 - n2;
            n4 = 128 - n >> 1;
            bubbleWidth = n;
        } else {
            // widen the bubble a step each frame until it is fully open
            bubbleWidth += 8;
            if (bubbleWidth > bubbleMaxWidth) {
                bubbleWidth = n;
            }
            n3 = 160 - n2 >> 1;
            n4 = 128 - bubbleWidth >> 1;
        }
        int bubbleBgColor = 0xFFFFA1;
        int bubbleTextColor = 0x6F3400;
        GameMenu.drawBox(graphics, n4, n3, bubbleWidth, n2, bubbleBgColor);
        Overlay.drawFrame(graphics, n4, n3, bubbleWidth, n2);
        graphics.setColor(bubbleTextColor);
        graphics.setFont(font);
        for (int i = 0; i < bubbleLines.size(); ++i) {
            // Anchor 17 is HCENTER|TOP. Each line is vertically centred in its 20px row: a font
            // height of 12 gives a 4px offset.
            graphics.drawString((String) bubbleLines.elementAt(i), 64, n3 + 5 + i * 20 + (20 - ColorMath.fontHeight >> 1), 17);
        }
        // A skip sets the timer to 30 but hides nothing this frame, because of !bubbleSkip below.
        // The bubble goes on the next frame, when the timer reaches 31.
        if (bubbleSkip) {
            bubbleTimer = 30;
        }
        if (bubbleWidth == n) {
            ++bubbleTimer;
        }
        // Pinning the timer at 30 keeps the bubble up for as long as this condition or the exit
        // request holds.
        if (gameState == 30 && chosenOption != -1 && !isEnding) {
            bubbleTimer = 30;
            return;
        }
        if (exitRequested) {
            bubbleTimer = 30;
            return;
        }
        if (bubbleTimer > 30 && !bubbleSkip) {
            hideBubble();
        }
        bubbleSkip = false;
    }

    private static void hideBubble() {
        bubbleTimer = 0;
        bubbleOpen = false;
        bubbleDismissed = true;
        bubblePriority = 0;
        bubbleLines.removeAllElements();
    }

    private static void dismissBubbleIfTapped() {
        // Only the growing bubble reacts. The first press completes its opening, the second hides
        // it. Keys are then cleared so the same press is not handled again.
        if (bubbleOpen && bubbleMode == 0 && (isKeyJustPressed(65568) || isKeyJustPressed(131072))) {
            if (bubbleWidth < bubbleMaxWidth + 10) {
                bubbleWidth = bubbleMaxWidth + 10;
            } else {
                hideBubble();
            }
            clearKeys();
        }
    }

    public static void showBubblePrompt(String s2) {
        // Prompts go in at priority 1 and never replace a bubble of priority 2 or 3. hideBubble
        // resets the priority to 0.
        if (bubblePriority == 3 || bubblePriority == 2) {
            return;
        }
        showBubble(s2, 1);
        bubbleStartTick = 0;
        bubbleMode = 1;
    }

    public static void showBubbleAtPriority(String s, int i) {
        // An equal priority replaces the current bubble, a lower one is ignored.
        if (i >= bubblePriority) {
            showBubble(s, i);
        }
    }

    /**
     * n3 is the text colour, n4 the shadow colour. The shadow is drawn one pixel down and one
     * pixel right first, then the text on top.
     */
    private static void drawShadowedText(Graphics graphics, String s, Font font, int n, int n2, int n3, int n4, int n5) {
        graphics.setColor(n4);
        graphics.setFont(font);
        graphics.drawString(s, n, n2 + 1, n5);
        graphics.drawString(s, n + 1, n2, n5);
        graphics.setColor(n3);
        graphics.drawString(s, n, n2, n5);
    }

    private static void paintTitle(Graphics graphics) {
        fillScreen(graphics, 0);
        Overlay.drawImage(graphics, bannerImage, 0, 64, 80, 3);
    }

    private void resetCredits() {
        for (int i = 0; i < creditState.length; i++) {
            creditState[i] = 0;
        }
        creditsFlag = false;
    }

    /**
     * Fills the whole screen but the clip limits paint to the given rectangle. The clip stays set
     * afterwards, so callers must reset it.
     */
    private static void clearRegion(Graphics graphics, int n, int n2, int n3, int n4) {
        graphics.setClip(n, n2, n3, n4);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
    }

    private void paintMenuButtons(Graphics graphics) {
        String[] array = {"\u4ee5\u6e38\u620f\u4f1a\u53cb\uff0c", "\u5171\u540c\u4f53\u4f1a\u5fc3\u5f97\uff01", "\u8fdb\u5165\u73a9\u5bb6\u793e\u533a\uff1f", "(\u672c\u670d\u52a1\u5b8c\u5168\u514d\u8d39)"};
        graphics.setFont(font);
        graphics.setColor(0);
        for (int i = 0; i < array.length; ++i) {
            graphics.drawString(array[i], 64, 57 + i * 20, 17);
        }
        Overlay.draw(graphics);
        graphics.setColor(65280);
        // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) put the two soft-key labels in the bottom
        // corners.
        graphics.drawString("\u8fdb\u5165", 1, 159, 36);
        graphics.setColor(16777215);
        graphics.drawString("\u8fd4\u56de", 127, 159, 40);
    }

    private void paintCredits(Graphics graphics) {
        // The credits show four lines per page. The two halves meet at x = 64 when creditState[2]
        // = 64 - startOffset. Neither branch runs at exactly that point, which holds the page
        // still while creditState[3] is 1.
        int startOffset = -(titleHeight << 1);
        String[] lines = {"<\u6e38\u620f\u540d\u79f0>", "\u5723\u77f3\u8bb0II\u5047\u9762\u590d\u4ec7", "<\u7248\u672c>",
                "1.0.0", "<\u8fd0\u8425>", "Sample Operator",
                "Group", " ", "<\u63d0\u4f9b\u5546>",
                "Demo Studio", "Works", " ",
                "<\u5ba2\u670d\u7535\u8bdd>", "000-00000000-000", "<\u7f51\u5740>", "www.gamestudio.example"};
        // two halves slide in from opposite sides, pause in the middle, then slide out
        if (creditState[2] + startOffset < 64) {
            creditState[2] += 10;
            if (creditState[2] + startOffset >= 64) {
                creditState[2] = 64 - startOffset;
                creditState[3] = 1;
            }
        } else if (creditState[2] + startOffset > 64) {
            creditState[2] += 10;
            if (creditState[2] + startOffset > 128) {
                creditState[2] = 0;
                // After the last page the credits reset and return to state 3.
                if ((listIndex += 4) >= lines.length) {
                    resetCredits();
                    setState(3);
                    listIndex = 0;
                    return;
                }
            }
        }
        int row = 0;
        for (int line = listIndex; line < 4 + listIndex; line++) {
            if (line < lines.length) {
                drawCreditLine(graphics, lines[line], startOffset + creditState[2], 51 + row * 20, 0);
                drawCreditLine(graphics, lines[line], 128 - startOffset - creditState[2], 51 + row * 20, 1);
            }
            row++;
        }
        if (creditState[3] == 1) {
            creditState[4]++;
            // The pause lasts 51 frames. Setting the offset one past centre then sends both halves
            // into the outgoing branch.
            if (creditState[4] > 50) {
                creditState[4] = 0;
                creditState[3] = 0;
                creditState[2] = 64 - startOffset + 1;
            }
        }
    }

    private static void drawCreditLine(Graphics graphics, String s, int n, int n2, int n3) {
        // This is fontHeight/2 rounded up. A 13px font gives 7, so the two 7px clips cover 14 rows
        // and no glyph row is lost.
        int n4 = ColorMath.fontHeight % 2 == 0 ? ColorMath.fontHeight >> 1 : (ColorMath.fontHeight >> 1) + 1;
        graphics.setFont(font);
        graphics.setColor(0);
        // half 0 draws the upper half of the glyphs, half 1 the lower half
        if (n3 == 0) {
            graphics.setClip(0, n2, 128, n4);
        } else {
            graphics.setClip(0, n2 + n4, 128, n4);
        }
        graphics.drawString(s, n, n2, 17);
    }
}
