import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The whole game runs through this one full-screen canvas. Each paint() is one frame: it reads the
 * keys, updates and draws the scene chosen by gameState, then draws the overlay, the scene-change
 * fade, the soft-key labels and paintOverlay on top, in that order.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static boolean running = true;
    private static int sceneNumber;
    public static int globalValue;
    private static long timeStamp;
    private static Menu menuMaker;
    /**
     * Two script slots. Both are set to -1 before a script is loaded for a new or a loaded game.
     */
    private static int[] scriptSlots = new int[2];
    private byte[] taskIds;
    private byte taskCount;
    private int taskCursor;
    private static int pendingValue;
    public static int stageIndex = 0;
    private static Graphics graphics;
    /**
     * Starting in state 18 puts the logo and loading screen up first.
     */
    public static int gameState = 18;
    private static int stageClearActionDone;
    private static int stageClearDir = 0;
    private static int stageClearMotion = 0;
    private int state;
    private int cursorIndex2;
    private boolean captureTranslate = false;
    /**
     * The timer starts equal to transitionMax, so no fade plays until something lowers it.
     */
    private static int transitionTimer = 4;
    private static int transitionMax = 4;
    private static Image screenImage;
    public static final Font gameFont;
    private static int xSpace;
    public static final int cellWidth;
    private static final String[] menuTitles;
    public static final String[] promptTexts;
    private static String[] messageLines;
    private static String messageText;
    private static int menuIndex;
    private static int menuSubIndex;
    public static int eventCode;
    public static boolean enabledFlag;
    private static int tickCount;
    private static boolean deathConfirmed;
    public static boolean playerDied;
    private byte deathStep = 0;
    private Image noticeImage = null;
    private int noticeScroll = 0;
    private int noticeScrollMax = 0;
    private static int keysHeld;
    private static int keysPrevious;
    private static int keysPressed;
    public static boolean soundOn;
    private static byte[][] byteTables;
    private static Player musicPlayer;
    public static int musicTrack;
    private static byte[] mapData;
    private static int gridColumns;
    private static int gridRows;
    private static int gridOffsetX;
    private static int gridOffsetY;
    private static Image panelImage;
    private static int animationTick;
    private static Image iconImage;
    private static int cameraX;
    private static int cameraY;
    private static boolean scrollLocked;
    private static boolean scrollPending;
    public static Sprite uiSprite;
    public static Sprite hudSprite;
    private static Image logoImage;
    public static Image tileImage;
    public static Image[] itemIcons;
    private static Image titleImage;
    private static int[] keyBindings;
    private static int[] keyCodes;
    public static boolean menuOpen;
    private static boolean taskListOpen;
    public static Player2 player;
    public static int storyIndex;
    public static boolean newGame;
    public static boolean inTutorial;
    private static boolean introShown;
    private static boolean menuClosed;
    private Actor targetActor;
    public static Actor[] party;
    public static EliteMonster[] enemies;
    private static short[] spawnData;
    private static int spawnCount;
    private static Vector rewardQueue;
    private String[] rewardLabels = {"\u83b7\u5f97", "\u88c5\u5907", "\u836f\u54c1", "\u91d1\u5e01", "\u7ecf\u9a8c"};
    private static int rewardTextY;
    public static boolean controlsLocked;
    private static boolean levelUpShown;
    private static boolean scriptRunning;
    private static boolean shopDetailPage;
    private static boolean shopMainPage;
    private static boolean shopBusy;
    private static String smsText;
    private static String smsReply;
    private static String serviceNumber;
    private static String serviceName;
    private static String chargeCode1;
    private static String chargeCode2;
    private static String chargeCode3;
    private static String chargeCode4;
    private static String chargeCode5;
    private static String chargeCode6;
    private static String moreGamesUrl;
    private static int tickerX;
    private static byte spendLimit;
    private static byte amountSpent;
    private static boolean shopConfirm;
    private static int shopCursor;
    private static short[] questFlags;
    public static short[] progressFlags;
    private static int savedHp;
    private static int savedMp;
    private static int[] savedStats;
    private static int savedExp;
    private static String savedLabel;
    public static int[] saveSlotIds;
    private static boolean talking;
    private static boolean overlayVisible;
    public static boolean cinematic;
    public static boolean inputBlocked;
    public static boolean optionSelected;
    public static boolean moreGamesPrompt;
    private boolean loaderAnimDone = false;
    private static int[] loadMenuAnim;
    private static String[] storyLines;
    private static int[] storyScroll;
    public static int equipTicks;

    /**
     * Most menu scenes end with clearKeys() before breaking. The level-up branch of the play scene
     * returns early and skips every layer drawn after the switch for that frame.
     */
    protected final void paint(Graphics g) {
        // The base translation is captured once and restored at the top of every frame. A
        // translation left from the previous frame, such as the shake offset, therefore never adds
        // up.
        if (captureTranslate) {
            captureTranslate = false;
            state = g.getTranslateX();
            cursorIndex2 = g.getTranslateY();
        }
        graphics = g;
        // keys that went down since the previous frame
        keysPressed = ~keysPrevious & keysHeld;
        // The held mask is stored only after the edge is computed, so a held key counts as pressed
        // for a single frame. Example: previous 0b0110 and held 0b0011 give pressed 0b0001.
        keysPrevious = keysHeld;
        Graphics screen = graphics;
        GameCanvas canvas = this;
        int translateX = screen.getTranslateX();
        int translateY = screen.getTranslateY();
        screen.translate(canvas.state - translateX, canvas.cursorIndex2 - translateY);
        // screen shake
        if (stageClearDir % 2 == 1) {
            screen.translate(0, 2);
        }
        // The counter steps up to stageClearMotion. The 2-pixel drop shows on every other frame
        // and stops once the counter catches up.
        if (stageClearDir < stageClearMotion) {
            stageClearDir++;
        }
        switch (gameState) {
            case 0:
                {
                    paintLoadingScreen(graphics);
                    loadRecord("KeyValue_hytx");
                    initSystem();
                    loadResources();
                    GameCanvas self = this;
                    noticeImage = loadPackedImage("/cr.p");
                    self.noticeScroll = 0;
                    // The notice window is 130 pixels tall (clip at y 10, height 130), so the
                    // scroll limit is the image height minus 130. A 400-pixel image gives 270.
                    self.noticeScrollMax = self.noticeImage.getHeight() - 160 + 10 + 20;
                    setScene(31);
                    // These two values feed the shop ticker, which runs only while spendLimit is
                    // above zero.
                    spendLimit = 12;
                    amountSpent = 0;
                    smsText = "";
                    smsReply = "";
                    serviceNumber = "10600000";
                    serviceName = "\u65e0";
                    chargeCode1 = "PRODUCT_CODE_02";
                    chargeCode2 = "PRODUCT_CODE_02";
                    chargeCode3 = "PRODUCT_CODE_02";
                    chargeCode4 = "PRODUCT_CODE_02";
                    chargeCode5 = "PRODUCT_CODE_02";
                    chargeCode6 = "PRODUCT_CODE_01";
                    moreGamesUrl = "http://bbs.example/wap/";
                    break;
                }
            case 1:
                setScene(2);
                break;
            case 2:
                setScene(3);
                break;
            case 3:
                {
                    Graphics gfx;
                    fillScreen(gfx = graphics, 0);
                    Overlay.resetClip(gfx);
                    gfx.drawImage(titleImage, 64, 31, 17);
                    uiSprite.setAction(4, false);
                    uiSprite.active = true;
                    // Menu rows are 11 pixels apart, starting at y 31.
                    uiSprite.draw(gfx, 94, 31 + 11 * menuIndex, false, false, uiSprite.frame, 0);
                    uiSprite.update();
                    GameCanvas self = this;
                    // Input is ignored while a dialog is up and on frames where either of the
                    // first two masks is pressed.
                    if (!talking && !isKeyJustPressed(4112) && !isKeyJustPressed(8256)) {
                        if (isKeyJustPressed(16388)) {
                            // The menu has seven entries, 0 to 6, and the cursor wraps at both
                            // ends.
                            if (--menuIndex < 0) {
                                menuIndex = 6;
                            }
                        } else if (isKeyJustPressed(33024)) {
                            if (++menuIndex > 6) {
                                menuIndex = 0;
                            }
                        } else if (isKeyJustPressed(131072) || isKeyJustPressed(65568)) {
                            switch (menuIndex) {
                                case 0:
                                    {
                                        GameCanvas storyCanvas = self;
                                        // All four story counters are reset so the intro starts at
                                        // its first line with nothing revealed.
                                        storyScroll[0] = 0;
                                        storyScroll[1] = 0;
                                        storyScroll[2] = 0;
                                        storyScroll[3] = 0;
                                        storyLines = new String[]{"\u6bc1\u706d\u9b54\u738b\u88ab\u5973\u795e\u8f6c",
                                                "\u4e16\u5c01\u5370\u5728\u5723\u77f3\u91cc\uff0c",
                                                "\u7834\u788e\u9aa8\u5854\u6210\u4e3a\u4eba\u7c7b",
                                                "\u7981\u5730\u3002\u4e24\u767e\u5e74\u540e\uff0c",
                                                "\u4e00\u540d\u6697\u6cd5\u5e08\u4ece\u5c01\u6c89",
                                                "\u7684\u9b54\u6cd5\u4e66\u4e2d\u83b7\u5f97\u4e86",
                                                "\u53ec\u5524\u5723\u77f3\u7684\u529b\u91cf\u3002",
                                                "\u9b54\u754c\u7684\u590d\u4ec7\u9b54\u5973\u4e5f",
                                                "\u5728\u84c4\u610f\u4e00\u573a\u65b0\u7684\u6218",
                                                "\u4e89\u3002\u3002\u3002"};
                                        setScene(8);
                                        break;
                                    }
                                case 1:
                                    menuSubIndex = 0;
                                    setScene(12);
                                    self.resetScrollState();
                                    break;
                                case 2:
                                    setScene(19);
                                    self.resetScrollState();
                                    menuIndex = 0;
                                    break;
                                case 3:
                                    setScene(11);
                                    self.resetScrollState();
                                    // In the options scene, -1 means the top-level option list is
                                    // active rather than the restore-defaults confirmation.
                                    menuIndex = -1;
                                    menuSubIndex = 0;
                                    break;
                                case 4:
                                    setScene(15);
                                    self.resetScrollState();
                                    menuIndex = 0;
                                    // For help, menuSubIndex holds the page count that scene 15
                                    // wraps around.
                                    menuSubIndex = getHelpText().length;
                                    break;
                                case 5:
                                    setScene(16);
                                    self.resetScrollState();
                                    menuIndex = 0;
                                    break;
                                case 6:
                                    // Entry 6 clears running instead of changing scene.
                                    running = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    clearKeys();
                    break;
                }
            case 4:
                {
                    // In play, the open layers are checked in a fixed order: menu, system menu,
                    // more-games prompt, world map, task list. The first one that is open owns the
                    // frame, and the normal play update does not run.
                    updateAnimations();
                    if (menuOpen) {
                        GameMenu.updatePage();
                        Graphics gfx = graphics;
                        GameCanvas self = this;
                        // updatePage can close the menu itself. The frame then ends without
                        // drawing, and menuClosed records the close.
                        if (!menuOpen) {
                            menuClosed = true;
                            break;
                        }
                        updateCamera();
                        drawMapFrame(gfx);
                        GameMenu.drawPage(gfx);
                        break;
                    }
                    if (GameMenu.systemMenuOpen) {
                        updateCamera();
                        drawMapFrame(graphics);
                        GameMenu.drawSystemMenu(graphics);
                        break;
                    }
                    if (moreGamesPrompt) {
                        if (isKeyJustPressed(131072)) {
                            closePrompt();
                            moreGamesPrompt = false;
                            try {
                                // Under MIDP, platformRequest returns true when the MIDlet must
                                // exit before the request can be served, so running is cleared.
                                // Any exception is swallowed, and the prompt simply stays closed.
                                if (((MIDlet) Midlet.instance).platformRequest(moreGamesUrl)) {
                                    running = false;
                                }
                                break;
                            } catch (Exception ex) {
                                break;
                            }
                        }
                        if (isKeyJustPressed(262144)) {
                            closePrompt();
                            moreGamesPrompt = false;
                        }
                        break;
                    }
                    if (GameMenu.worldMapOpen) {
                        updateCamera();
                        drawMap(cameraX, cameraY);
                        Sprite.drawAll(graphics, cameraX, cameraY);
                        GameMenu.drawWorldMap(graphics);
                        break;
                    }
                    if (taskListOpen) {
                        Graphics gfx = graphics;
                        GameCanvas self = this;
                        // The task cursor wraps from the last task to the first, but at the top it
                        // stops instead of wrapping.
                        if (!isKeyJustPressed(131072) && !isKeyJustPressed(65568)) {
                            if (isKeyJustPressed(262144)) {
                                self.taskCursor = 0;
                                taskListOpen = false;
                            } else if (isKeyJustPressed(33024)) {
                                self.taskCursor++;
                                // With taskCount 0 the limit is -1, so the cursor goes back to 0.
                                if (self.taskCursor > self.taskCount - 1) {
                                    self.taskCursor = 0;
                                }
                            } else if (isKeyJustPressed(16388)) {
                                self.taskCursor--;
                                if (self.taskCursor < 0) {
                                    self.taskCursor = 0;
                                }
                            }
                        } else {
                            self.selectTask(self.taskCursor);
                            self.taskCursor = 0;
                            taskListOpen = false;
                        }
                        // The panel is eight cells plus a 20-pixel margin wide and centred on the
                        // 128-pixel screen. A shift binds looser than a minus, so this is (128 -
                        // width) / 2. With cellWidth 12: width 116, x 6.
                        int panelWidth = (cellWidth << 3) + 20;
                        // Each task row is 20 pixels, plus 10. Three tasks give a 70-pixel panel
                        // at y 45.
                        int panelHeight = 20 * self.taskCount + 10;
                        int panelX = 128 - panelWidth >> 1;
                        int panelY = 160 - panelHeight >> 1;
                        GameMenu.drawPanel(gfx, panelX, panelY, panelWidth, panelHeight, 16777121);
                        for (int row = 0; row < self.taskCount; row++) {
                            int color;
                            if (row == self.taskCursor) {
                                color = 16711680;
                            } else {
                                color = 0;
                            }
                            gfx.setClip(panelX, panelY, panelWidth, panelHeight);
                            ColorMath.drawText(gfx, new StringBuffer().append("<\u4efb\u52a1>").append(self.taskIds[row]).toString(), color,
                                    16711680, panelX, panelY + 8 + row * ColorMath.lineSpacing, panelWidth, ColorMath.lineSpacing, 0, 3);
                        }
                        break;
                    }
                    // Reached only when no menu, prompt, map or task list is open.
                    GameMenu.reset();
                    Graphics gfx = graphics;
                    GameCanvas self = this;
                    // While talking, the play update is skipped and only the map, the sprites and
                    // the dialog are drawn.
                    if (!talking) {
                        self.updateFrame();
                        Graphics hud = gfx;
                        GameCanvas hudCanvas = self;
                        // The HUD is shown only outside story sequences, when storyIndex is -1.
                        if (storyIndex == -1) {
                            int hudTop = cameraY + 160 - 30;
                            // It is also drawn only while the player's bottom edge is above the
                            // bottom 30-pixel band, so the bars never cover the player.
                            if (player.getBody().maxY <= hudTop) {
                                Overlay.resetClip(hud);
                                int maxCharge;
                                // Clamping the maximum to 1 keeps the division defined when it is
                                // zero or negative.
                                if ((maxCharge = player.getMaxCharge()) < 1) {
                                    maxCharge = 1;
                                }
                                // 124 is the inner bar width. A charge of 50 out of 200 fills 31
                                // pixels.
                                int chargeWidth = 124 * player.getCurrentCharge() / maxCharge;
                                hud.setColor(0);
                                hud.fillRect(0, 155, 128, 5);
                                hud.setColor(16770849);
                                hud.fillRect(1, 156, 126, 4);
                                hud.setColor(0);
                                hud.fillRect(2, 157, 124, 2);
                                hud.setColor(1699744);
                                hud.fillRect(2, 157, chargeWidth, 2);
                                hudSprite.setAction(0, true);
                                hudSprite.draw(hud, 0, 136, false, false, hudSprite.getActionFrame(1), 0);
                                int headFrame = player.getBody().getFrame(0, 42);
                                player.getBody().draw(hud, 2, 138, false, false, headFrame, 0);
                                player.drawStatus(hud, 1, 127);
                                // These bars are 36 pixels wide. 30 HP out of 120 fills 9 pixels.
                                int hpWidth = 36 * ((Actor) player).hp / player.getMaxHp();
                                int mpWidth = 36 * player.mp / player.getMaxMp();
                                drawPanelBar(hud, 41, 139, 40, 6, 2, hpWidth, 14829126);
                                drawPanelBar(hud, 41, 150, 40, 6, 2, mpWidth, 2373611);
                                GameMenu.drawNumber(hud, ((Actor) player).level, 20, 140, 4, 0);
                                GameMenu.drawNumber(hud, ((Actor) player).hp, 78, 132, 0, 1);
                                GameMenu.drawNumber(hud, player.mp, 78, 144, 0, 1);
                                Graphics partnerGraphics = hud;
                                GameCanvas partnerCanvas = hudCanvas;
                                if (Player2.partnerEnabled && EntityManager.getSelected() != null && !EntityManager.locked) {
                                    int partnerHp;
                                    int partnerMaxHp;
                                    // Without a second party member the partner bar is drawn full,
                                    // as 1 of 1.
                                    if (party[1] != null) {
                                        partnerHp = ((Actor) party[1]).hp;
                                        partnerMaxHp = party[1].getMaxHp();
                                    } else {
                                        partnerHp = 1;
                                        partnerMaxHp = 1;
                                    }
                                    // This bar is 22 pixels wide. 5 HP out of 20 fills 5 pixels,
                                    // since 110 / 20 rounds down.
                                    int partnerHpWidth = partnerHp * 22 / partnerMaxHp;
                                    hudSprite.setAction(0, false);
                                    hudSprite.draw(partnerGraphics, 2, 0, false, false, hudSprite.getActionFrame(1), 0);
                                    Overlay.clipRect(partnerGraphics, 4, 2, 16, 16);
                                    if (EntityManager.mode == 0) {
                                        partnerGraphics.setColor(7213083);
                                    } else {
                                        partnerGraphics.setColor(1800864);
                                    }
                                    partnerGraphics.fillRect(4, 2, 16, 16);
                                    int iconIndex = EntityManager.getSelected().iconId;
                                    // An icon may be null. The slot is then left as the plain
                                    // coloured square.
                                    if (itemIcons[iconIndex] != null) {
                                        Overlay.drawRegion(partnerGraphics, itemIcons[iconIndex], 0, 4, 2, 20);
                                    }
                                    drawPanelBar(partnerGraphics, 2, 19, 26, 7, 3, partnerHpWidth, 2548037);
                                    GameMenu.drawNumber(partnerGraphics, EntityManager.getSelected().level, 2, 14, 0, 0);
                                }
                            }
                        }
                        Graphics targetGraphics = gfx;
                        GameCanvas targetCanvas = self;
                        if (self.targetActor != null) {
                            int targetLevel = ((Actor) targetCanvas.targetActor).level;
                            int targetHp = ((Actor) targetCanvas.targetActor).hp;
                            int targetMaxHp = ((Actor) targetCanvas.targetActor).baseMaxHp;
                            GameMenu.drawWindowFrame(targetGraphics, 74, 0, 54, 14);
                            GameMenu.drawBox(targetGraphics, 77, 3, 17, 9, 7287808, 7287808);
                            GameMenu.drawNumber(targetGraphics, targetLevel, 85, 4, 0, 7);
                            // 28 is the inner fill width, from x 96 to 123. 40 HP out of 160 fills
                            // 7 pixels.
                            int barWidth = targetHp * 28 / targetMaxHp;
                            int barColor = 1832275;
                            int fillWidth = barWidth;
                            int barHeight = 6;
                            int barFrameWidth = 30;
                            int barY = 4;
                            int barX = 95;
                            Graphics barGraphics = targetGraphics;
                            Overlay.clipRect(targetGraphics, 95, 4, 30, 6);
                            barGraphics.setColor(3088128);
                            barGraphics.drawRect(95, 4, 29, 5);
                            barGraphics.setColor(8627642);
                            barGraphics.fillRect(96, 5, 28, 4);
                            barGraphics.setColor(15331057);
                            barGraphics.fillRect(96, 6, 28, 1);
                            // The fill is drawn as four 1-pixel rows, each a different shade of
                            // the same colour.
                            int shade255 = shadeColor(barColor, 255);
                            int shade220 = shadeColor(barColor, 220);
                            int shade180 = shadeColor(barColor, 180);
                            int shade150 = shadeColor(barColor, 150);
                            barGraphics.setColor(shade220);
                            barGraphics.fillRect(96, 5, fillWidth, 1);
                            barGraphics.setColor(shade255);
                            barGraphics.fillRect(96, 6, fillWidth, 1);
                            barGraphics.setColor(shade180);
                            barGraphics.fillRect(96, 7, fillWidth, 1);
                            barGraphics.setColor(shade150);
                            barGraphics.fillRect(96, 8, fillWidth, 1);
                        }
                        Graphics rewardGraphics = gfx;
                        GameCanvas rewardCanvas = self;
                        // scrolling "obtained ..." messages at the bottom of the screen
                        if (rewardQueue.size() > 0) {
                            int[] entry;
                            // Each queue entry is an int pair: kind, then amount. Kinds 1 and 2
                            // share one label, and 3, 4 and 5 each have their own. Only kinds 4
                            // and 5 show the amount.
                            int kind = (entry = (int[]) rewardQueue.firstElement())[0];
                            int amount = entry[1];
                            rewardGraphics.setClip(3, 128, 125, 32);
                            rewardGraphics.setColor(65280);
                            rewardGraphics.setFont(gameFont);
                            rewardGraphics.drawString(rewardCanvas.rewardLabels[0], 3, rewardTextY, 20);
                            if (kind != 1 && kind != 2) {
                                if (kind == 3) {
                                    rewardGraphics.drawString(rewardCanvas.rewardLabels[2], 3 + (cellWidth << 1), rewardTextY, 20);
                                } else if (kind == 4) {
                                    rewardGraphics.drawString(rewardCanvas.rewardLabels[3], 3 + (cellWidth << 1), rewardTextY, 20);
                                    // The amount is drawn only while the line is still below y
                                    // 123, during its first 24 pixels of travel.
                                    if (rewardTextY > 123) {
                                        GameMenu.drawNumber(rewardGraphics, amount, 3 + (cellWidth << 1 << 1) + 3, rewardTextY + 3, 1, 0);
                                    }
                                } else if (kind == 5) {
                                    rewardGraphics.drawString(rewardCanvas.rewardLabels[4], 3 + (cellWidth << 1), rewardTextY, 20);
                                    if (rewardTextY > 123) {
                                        GameMenu.drawNumber(rewardGraphics, amount, 3 + (cellWidth << 1 << 1) + 3, rewardTextY + 3, 1, 0);
                                    }
                                }
                            } else {
                                rewardGraphics.drawString(rewardCanvas.rewardLabels[1], 3 + (cellWidth << 1), rewardTextY, 20);
                            }
                            // The line rises by the queue length each frame, so a backlog moves
                            // faster. A single entry rises from 147 to 115 in 32 frames and is
                            // removed on the next frame. With four entries queued it rises 4
                            // pixels per frame.
                            if (rewardTextY > 115) {
                                rewardTextY -= rewardQueue.size();
                            } else {
                                rewardQueue.removeElementAt(0);
                                rewardTextY = 147;
                            }
                        } else {
                            // An empty queue keeps the start position ready for the next entry.
                            rewardTextY = 147;
                        }
                    } else {
                        updateCamera();
                        drawMap(cameraX, cameraY);
                        Sprite.drawAll(graphics, cameraX, cameraY);
                        self.drawDialog();
                    }
                    // The menu or the shop opens only on frames with no dialog, script or input
                    // block, and with none of the four masks tested first pressed.
                    if (!inputBlocked && gameState == 4 && !scriptRunning && !inputBlocked && !talking && !isKeyJustPressed(4112)
                            && !isKeyJustPressed(8256) && !isKeyJustPressed(16388) && !isKeyJustPressed(33024)) {
                        if (isKeyJustPressed(131072)) {
                            // A pending level-up keeps the menu closed so that the level-up block
                            // below runs.
                            if (!talking && !player.hasLevelUp()) {
                                menuOpen = true;
                                menuIndex = 0;
                                menuSubIndex = -1;
                                controlsLocked = false;
                            }
                        } else if (isKeyJustPressed(262144)) {
                            // During the tutorial this key shows a tip instead of opening the
                            // shop.
                            if (inTutorial) {
                                showTip("\u6559\u7a0b\u540e\u70b9\u6211|\u6709\u60ca\u559c\u54e6!", 1);
                            } else {
                                shopMainPage = true;
                                shopDetailPage = false;
                                shopConfirm = false;
                                shopCursor = 0;
                                shopBusy = false;
                                setScene(30);
                            }
                        }
                    }
                    if (!talking) {
                        GameMenu.draw(graphics);
                    }
                    // The early return skips the overlay, fade, soft keys and paintOverlay for
                    // this frame.
                    if (!scriptRunning && player.hasLevelUp() && gameState == 4) {
                        if (player.freshStart) {
                            player.setAnimation(0, 11, true);
                        }
                        int index = 0;
                        byte levelUpAction = Player2.actionTable[9][0];
                        player.setSprite(Sprite.sprites[0], levelUpAction, true);
                        player.stopMoving();
                        levelUpShown = true;
                        controlsLocked = false;
                        player.actionState = -4;
                        showPrompt("\u5347\u7ea7");
                        eventCode = -2;
                        player.levelUp();
                        player.restoreHp();
                        player.restoreMp();
                        player.playLevelUpEffect();
                        return;
                    }
                    // Death is checked after the level-up branch. On a frame with both, only the
                    // level-up is handled, and playerDied stays set.
                    if (playerDied) {
                        playerDied = false;
                        controlsLocked = false;
                        deathStep = 0;
                        player.onDeath();
                        setScene(7);
                    }
                    break;
                }
            case 5:
                {
                    Graphics gfx = graphics;
                    GameCanvas self = this;
                    Graphics loaderGraphics = gfx;
                    Overlay.resetClip(gfx);
                    loaderGraphics.setColor(0);
                    loaderGraphics.fillRect(0, 0, 128, 160);
                    // The loader shows fixed frames of actions 0 and 1 at the top and bottom
                    // edges, with action 2 animating in the middle.
                    int topFrame = uiSprite.animData.frameIndex(0, 0);
                    uiSprite.draw(loaderGraphics, 64, 2, false, false, topFrame, 0);
                    int bottomFrame = uiSprite.animData.frameIndex(1, 0);
                    uiSprite.draw(loaderGraphics, 64, 160, false, false, bottomFrame, 0);
                    uiSprite.setAction(2, false);
                    uiSprite.active = true;
                    uiSprite.draw(gfx, 64, 96, false, false, uiSprite.frame, 0);
                    uiSprite.update();
                    if (uiSprite.finished) {
                        self.loaderAnimDone = true;
                    }
                    GameCanvas loaderCanvas = this;
                    // The loader is left only when both the data load and the animation have
                    // finished, whichever comes last.
                    if (isLoadingDone() && loaderCanvas.loaderAnimDone) {
                        loadCommonData();
                        setScene(3);
                        loaderCanvas.resetScrollState();
                        loadRecord("Loader_hytx");
                        // If either save slot holds a save, the title cursor starts on entry 1.
                        if (saveSlotIds[0] != -1 || saveSlotIds[1] != -1) {
                            menuIndex = 1;
                        }
                    }
                    clearKeys();
                    break;
                }
            case 7:
                {
                    Graphics gfx = graphics;
                    GameCanvas self = this;
                    updateCamera();
                    drawMap(cameraX, cameraY);
                    Sprite.drawAll(gfx, cameraX, cameraY);
                    // The first confirm only sets deathConfirmed. The revive runs on the following
                    // frame.
                    if (!deathConfirmed) {
                        self.drawStatusPanel(gfx);
                        if (isKeyJustPressed(131072)) {
                            deathConfirmed = true;
                        }
                        self.updateFrame();
                        break;
                    }
                    if (deathConfirmed) {
                        // Actors, overlays and locks are cleared and the game is reset. The player
                        // is then revived and returned to the last scene before the penalties
                        // apply.
                        GameCanvas reviveCanvas = self;
                        self.resetActors();
                        cinematic = false;
                        inputBlocked = false;
                        GameMenu.clear();
                        controlsLocked = false;
                        player.actionState = 0;
                        resetGame();
                        deathConfirmed = false;
                        player.revive();
                        player.resetPosition();
                        switchTo(GameMenu.lastScene, -1, -1, -1, false, false);
                        // dying costs up to a third of the experience bar
                        int expLoss = player.getMaxCharge() / 3;
                        int currentExp = player.getCurrentCharge();
                        // The loss is capped at the current charge. With a maximum of 300 the loss
                        // is 100, but with only 40 held the loss is 40.
                        player.experience -= currentExp > expLoss ? expLoss : currentExp;
                        // The gold penalty is 100 per level, floored at zero. Level 5 with 300
                        // gold ends at 0.
                        player.deductGold(((Actor) player).level * 100);
                        if (player.gold < 0) {
                            player.gold = 0;
                        }
                    }
                    break;
                }
            case 8:
                {
                    Graphics gfx = graphics;
                    GameCanvas self = this;
                    Overlay.resetClip(gfx);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 128, 160);
                    gfx.setColor(13296895);
                    gfx.setFont(gameFont);
                    int line = 0;
                    // At most seven lines are drawn, starting from storyScroll[2], 20 pixels apart
                    // from y 10.
                    for (int index = storyScroll[2]; index < storyLines.length; index++) {
                        gfx.drawString(storyLines[index], 64, 10 + line * 20, 17);
                        line++;
                        if (index - storyScroll[2] > 5) {
                            break;
                        }
                    }
                    // storyScroll[0] is the reveal x on the current line and [1] the row from 0 to
                    // 6. [2] is the first visible line and [3] the phase: 0 revealing, 1 loading,
                    // 2 ready to start.
                    int coverX = 0 + storyScroll[0];
                    int coverY = 10 + storyScroll[1] * 20;
                    // One cover hides the unrevealed rest of the current line and the other hides
                    // every line below it.
                    coverRect(gfx, coverX, coverY, 128 - coverX, 20);
                    coverRect(gfx, 0, coverY + 20, 128, 160 - (coverY + 20));
                    if (storyScroll[3] == 0) {
                        // The reveal advances 10 pixels per frame. Past x 120 it restarts at 8 on
                        // the next row.
                        storyScroll[0] += 10;
                        if (storyScroll[0] > 120) {
                            storyScroll[0] = 8;
                            storyScroll[1]++;
                            // Past row 6 the text moves up one line per finished row. Once fewer
                            // than six lines remain after the first visible one, it steps back one
                            // line and loading begins.
                            if (storyScroll[1] > 6) {
                                storyScroll[1] = 6;
                                storyScroll[2]++;
                                if (storyScroll[2] + 6 > storyLines.length) {
                                    storyScroll[2]--;
                                    storyScroll[3] = 1;
                                    self.beginLoading();
                                    setReady(false);
                                }
                            }
                        }
                    }
                    GameCanvas storyCanvas = this;
                    // Phase 2 builds a fresh game: resources are freed, level 39 is loaded, the
                    // player and party are set up, and script 0 runs.
                    if (storyScroll[3] == 2) {
                        GameCanvas setupCanvas = storyCanvas;
                        freeResources();
                        setupCanvas.resetState();
                        EntityManager.init();
                        GameCanvas recordCanvas = setupCanvas;
                        loadRecord("SMS_HYTX");
                        loadRecord("SMS_STONE_HYTX");
                        inTutorial = true;
                        introShown = false;
                        newGame = true;
                        storyIndex = -1;
                        cinematic = false;
                        inputBlocked = false;
                        GameMenu.unlockedPages = null;
                        GameMenu.unlockedPages = new boolean[17];
                        Sprite.loadSet(39);
                        loadLevel(39);
                        loadTiles(Sprite.tileSetId);
                        initMap();
                        initItems();
                        Player2.refresh = true;
                        player.freshStart = true;
                        if (player == null) {
                            player = new Player2(Sprite.sprites[0]);
                        } else {
                            player.attachSprite(Sprite.sprites[0]);
                        }
                        initPlayerData();
                        initCamera();
                        initParty();
                        player.getBody().mirrored = false;
                        player.setPosition(134, 250);
                        if (player.freshStart) {
                            player.initNewCharacter();
                        }
                        (party = new Actor[2])[0] = player;
                        sceneNumber = 0;
                        EliteMonster.groupId = 1;
                        setCameraTarget(Sprite.sprites[0], false, true);
                        spawnNpcs();
                        spawnEnemies(spawnCount, spawnData);
                        initEnemies();
                        playMusic(0);
                        applyFlags(questFlags);
                        player.initSkills();
                        player.applyEquipment();
                        player.resetPosition();
                        player.updateSkills();
                        setScene(4);
                        setReady(true);
                        try {
                            // Both slots are reset to -1 before loadScript. A failed load is
                            // printed, and setup continues with the message and runScript.
                            scriptSlots[0] = -1;
                            scriptSlots[1] = -1;
                            stageIndex = 0;
                            storyCanvas.loadScript(0, 0);
                        } catch (Exception ex) {
                            Exception error = ex;
                            ex.printStackTrace();
                        }
                        setMessage(0, 35);
                        runScript(scriptSlots[0]);
                    }
                    GameCanvas skipCanvas = this;
                    // Skipping works only while the text is still being revealed.
                    if (isKeyJustPressed(262144) && storyScroll[3] == 0) {
                        storyScroll[3] = 1;
                        skipCanvas.beginLoading();
                        setReady(false);
                    }
                    clearKeys();
                    break;
                }
            case 9:
                updateAnimations();
                updateScene();
                GameMenu.drawScene(graphics);
                break;
            case 11:
                drawTitle(g, menuTitles[2]);
                if (menuIndex == -1) {
                    // In the option list, entry 0 toggles sound with either of the first two masks
                    // or with confirm, and saves at once. Entry 1 opens key setup (scene 13), and
                    // entry 2 asks to restore the defaults.
                    if (isKeyJustPressed(4112)) {
                        if (menuSubIndex == 0) {
                            soundOn = !soundOn;
                            saveRecord("KeyValue_hytx");
                            if (!soundOn) {
                                stopMusic();
                            } else {
                                playMusic(musicTrack);
                            }
                        }
                    } else if (isKeyJustPressed(8256)) {
                        if (menuSubIndex == 0) {
                            soundOn = !soundOn;
                            saveRecord("KeyValue_hytx");
                            if (!soundOn) {
                                stopMusic();
                            } else {
                                playMusic(musicTrack);
                            }
                        }
                    } else if (!isKeyJustPressed(131072) && !isKeyJustPressed(65568)) {
                        if (isKeyJustPressed(262144)) {
                            menuIndex = 0;
                            menuSubIndex = 0;
                            setScene(3);
                        }
                    } else if (menuSubIndex == 1) {
                        menuSubIndex = 0;
                        setScene(13);
                        menuIndex = -1;
                    } else if (menuSubIndex == 2) {
                        menuIndex = 2;
                    } else if (menuSubIndex == 0) {
                        soundOn = !soundOn;
                        saveRecord("KeyValue_hytx");
                        if (!soundOn) {
                            stopMusic();
                        } else {
                            playMusic(musicTrack);
                        }
                    }
                } else if (!isKeyJustPressed(131072) && !isKeyJustPressed(65568)) {
                    if (isKeyJustPressed(262144)) {
                        menuIndex = -1;
                    }
                } else {
                    // Confirming restores the defaults and saves them before returning to the
                    // option list.
                    restoreDefaults();
                    saveRecord("KeyValue_hytx");
                    menuIndex = -1;
                }
                clearKeys();
                break;
            case 12:
                {
                    drawTitle(g, menuTitles[1]);
                    GameCanvas self = this;
                    if (storyScroll[3] == 2) {
                        freeResources();
                        loadRecord("SMS_HYTX");
                        loadRecord("SMS_STONE_HYTX");
                        inTutorial = false;
                        cinematic = false;
                        inputBlocked = false;
                        self.resetState();
                        applyFlags(questFlags);
                        ((Actor) player).hp = savedHp;
                        // Saved HP, MP, stats and experience are copied in before applyEquipment
                        // and updateSkills recompute. savedLabel is dropped once copied.
                        player.mp = savedMp;
                        ((Actor) player).level = savedStats[0];
                        player.setStats(savedStats[1], savedStats[2], savedStats[3]);
                        player.statPoints = savedStats[4];
                        player.skillPoints = savedStats[5];
                        player.experience = savedExp;
                        player.applyEquipment();
                        player.updateSkills();
                        player.restoreState();
                        Player2.refresh = true;
                        player.freshStart = false;
                        player.label = savedLabel;
                        savedLabel = null;
                        setScene(4);
                        try {
                            scriptSlots[0] = -1;
                            scriptSlots[1] = -1;
                            self.loadScript(0, stageIndex);
                        } catch (Exception ex) {
                            Exception error = ex;
                            ex.printStackTrace();
                        }
                        switchTo(GameMenu.lastScene, -1, -1, -1, false, false);
                    }
                    if (storyScroll[3] == 0) {
                        GameCanvas menuCanvas = this;
                        // Input waits until loadMenuAnim[2] reaches 20 and loadMenuAnim[3] is
                        // clear. Moving the cursor sets [3] again.
                        if (loadMenuAnim[3] == 0 && loadMenuAnim[2] >= 20) {
                            if (isKeyJustPressed(16388)) {
                                loadMenuAnim[3] = 1;
                                if (--menuSubIndex < 0) {
                                    menuSubIndex = 1;
                                }
                            } else if (isKeyJustPressed(33024)) {
                                loadMenuAnim[3] = 1;
                                if (++menuSubIndex > 1) {
                                    menuSubIndex = 0;
                                }
                            } else if (!isKeyJustPressed(131072) && !isKeyJustPressed(65568)) {
                                if (isKeyJustPressed(262144)) {
                                    menuCanvas.resetScrollState();
                                    setScene(3);
                                    menuIndex = 0;
                                }
                            } else {
                                Object pending = null;
                                String recordName;
                                if (menuSubIndex == 0) {
                                    recordName = "SaintStoneII_1_hytx";
                                } else {
                                    recordName = "SaintStoneII_2_hytx";
                                }
                                // Choosing a slot with no record does nothing.
                                if (hasRecord(recordName)) {
                                    menuIndex = 0;
                                    menuSubIndex = -1;
                                    // The phase is 1 while the record loads and 2 afterwards, so
                                    // the restore block at the top of this case runs on the next
                                    // frame.
                                    storyScroll[3] = 1;
                                    menuCanvas.beginLoading();
                                    loadRecord(recordName);
                                    storyScroll[3] = 2;
                                }
                            }
                        }
                        clearKeys();
                    }
                    break;
                }
            case 13:
                {
                    drawTitle(g, menuTitles[2]);
                    GameCanvas self = this;
                    if (menuIndex == -1) {
                        if (isKeyJustPressed(4112)) {
                            // The key grid is 3 columns by 4 rows, indices 0 to 11, and it wraps
                            // both ways. Index 3 wraps left to 5, and index 1 wraps up to 10.
                            if (menuSubIndex % 3 == 0) {
                                menuSubIndex += 2;
                            } else {
                                menuSubIndex--;
                            }
                        } else if (isKeyJustPressed(8256)) {
                            if (menuSubIndex % 3 == 2) {
                                menuSubIndex -= 2;
                            } else {
                                menuSubIndex++;
                            }
                        } else if (isKeyJustPressed(16388)) {
                            if (menuSubIndex / 3 == 0) {
                                menuSubIndex += 9;
                            } else {
                                menuSubIndex -= 3;
                            }
                        } else if (isKeyJustPressed(33024)) {
                            if (menuSubIndex / 3 == 3) {
                                menuSubIndex -= 9;
                            } else {
                                menuSubIndex += 3;
                            }
                        } else if (!isKeyJustPressed(131072) && !isKeyJustPressed(65568)) {
                            if (isKeyJustPressed(262144)) {
                                // Leaving this scene saves the bindings record.
                                saveRecord("KeyValue_hytx");
                                menuSubIndex = 0;
                                setScene(11);
                                menuIndex = -1;
                            }
                        } else {
                            // Confirm takes the key code at menuSubIndex. menuIndex then picks one
                            // of the 12 action slots, clamped at the ends rather than wrapped.
                            menuIndex = 0;
                        }
                    } else if (isKeyJustPressed(16388)) {
                        if (--menuIndex < 0) {
                            menuIndex = 0;
                        }
                    } else if (isKeyJustPressed(33024)) {
                        if (++menuIndex > 11) {
                            menuIndex = 11;
                        }
                    } else if (isKeyJustPressed(131072) || isKeyJustPressed(65568)) {
                        int slot = menuIndex;
                        int key = keyCodes[menuSubIndex];
                        int slotIndex = slot;
                        int count = 0;
                        int boundKey = key;
                        // a key can be bound to one action only
                        for (int index = 0; index < keyBindings.length; index++) {
                            if (keyBindings[index] == boundKey) {
                                keyBindings[index] = 0;
                            }
                        }
                        // The clearing runs before the assignment, so a key rebound to the slot it
                        // already holds stays bound. A cleared slot holds 0.
                        keyBindings[slotIndex] = boundKey;
                        menuIndex = -1;
                    } else if (isKeyJustPressed(262144)) {
                        menuIndex = -1;
                    }
                    clearKeys();
                    break;
                }
            case 15:
                {
                    drawTitle(g, menuTitles[3]);
                    GameCanvas self = this;
                    if (isKeyJustPressed(4112)) {
                        // menuSubIndex holds the help page count, so the pages wrap from 0 to the
                        // last and back.
                        if (--menuIndex < 0) {
                            menuIndex = menuSubIndex - 1;
                        }
                    } else if (isKeyJustPressed(8256)) {
                        if (++menuIndex > menuSubIndex - 1) {
                            menuIndex = 0;
                        }
                    } else if (!isKeyJustPressed(131072) && isKeyJustPressed(262144)) {
                        self.resetScrollState();
                        setScene(3);
                        menuIndex = 0;
                    }
                    clearKeys();
                    break;
                }
            case 16:
                {
                    drawTitle(g, menuTitles[4]);
                    GameCanvas self = this;
                    if (!isKeyJustPressed(4112) && !isKeyJustPressed(8256) && !isKeyJustPressed(131072) && isKeyJustPressed(262144)) {
                        self.resetScrollState();
                        setScene(3);
                        menuIndex = 0;
                    }
                    clearKeys();
                    break;
                }
            case 17:
                drawCredits(graphics);
                break;
            case 18:
                logoImage = loadImage("/logo.png");
                paintLoadingScreen(graphics);
                break;
            case 19:
                {
                    drawTitle(g, menuTitles[5]);
                    GameCanvas self = this;
                    if (isKeyJustPressed(131072)) {
                        try {
                            if (((MIDlet) Midlet.instance).platformRequest(moreGamesUrl)) {
                                running = false;
                            }
                        } catch (Exception ex) {}
                    } else if (isKeyJustPressed(262144)) {
                        self.resetScrollState();
                        setScene(3);
                        menuIndex = 0;
                    }
                    clearKeys();
                    break;
                }
            case 23:
                {
                    Graphics gfx;
                    fillScreen(gfx = graphics, 0);
                    ColorMath.drawText(gfx, promptTexts[6], 16777215, 0, 0, 0, 128, 160, 495, 3);
                    ColorMath.drawText(gfx, promptTexts[4], 16777215, 0, 0, 0, 128, 160, 495, 36);
                    ColorMath.drawText(gfx, promptTexts[5], 16777215, 0, 0, 0, 128, 160, 495, 40);
                    if (isKeyJustPressed(131072)) {
                        // Both answers start music track 0; only soundOn differs.
                        soundOn = true;
                        playMusic(0);
                        setScene(5);
                        break;
                    }
                    if (isKeyJustPressed(262144)) {
                        soundOn = false;
                        playMusic(0);
                        setScene(5);
                    }
                    break;
                }
            case 24:
                {
                    Graphics gfx = graphics;
                    // equipTicks is read before it is incremented, so the equipment is applied
                    // once the value read exceeds 1. Counting from 0, that is the third frame. The
                    // scene then returns to the one stored in stageClearActionDone.
                    int ticks = equipTicks++;
                    Graphics panelGraphics = gfx;
                    int panelWidth = cellWidth * 5 + 20;
                    int panelX = 128 - panelWidth >> 1;
                    GameMenu.drawPanel(panelGraphics, panelX, 65, panelWidth, 30, 16777121);
                    Overlay.resetClip(panelGraphics);
                    ColorMath.drawText(panelGraphics, "\u88c5\u5907\u4e2d...", 7287808, 16777121, panelX + 5, 70, panelWidth - 10, 20, 0, 3);
                    if (ticks > 1) {
                        player.applyEquipment();
                        showPrompt("\u6210\u529f\u88c5\u5907");
                        setScene(stageClearActionDone);
                    }
                    break;
                }
            case 30:
                {
                    if (shopMainPage) {
                        drawShopMain(g);
                    } else if (shopDetailPage) {
                        drawShopDetail(g);
                    }
                    Graphics tickerGraphics = g;
                    // The ticker is drawn only with a positive spendLimit, in a 20-pixel black
                    // band at the top.
                    if (spendLimit > 0) {
                        Overlay.resetClip(tickerGraphics);
                        tickerGraphics.setColor(0);
                        tickerGraphics.fillRect(0, 0, 128, 20);
                        if (amountSpent >= spendLimit) {
                            tickerGraphics.setColor(65280);
                            tickerGraphics.drawString("\u60a8\u5df2\u8fbe\u5230\u6700\u9ad8\u6d88\u8d39\u91d1\u989d,\u672c\u6e38\u620f\u5c06\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u5f62\u5f0f\u7684\u8d39\u7528.",
                                    128 - tickerX, 1, 20);
                        } else {
                            tickerGraphics.setColor(16711680);
                            tickerGraphics.drawString(new StringBuffer().append("\u6d88\u8d39\u4e0a\u9650:").append(spendLimit)
                                    .append("\u5143,\u60a8\u5df2\u6d88\u8d39:").append(amountSpent)
                                    .append("\u5143,\u8fbe\u5230\u6d88\u8d39\u4e0a\u9650\u540e\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u5f62\u5f0f\u7684\u8d39\u7528.")
                                    .toString(), 128 - tickerX, 1, 20);
                        }
                        // The text enters at the right edge and moves left 2 pixels per frame. It
                        // restarts after 528, which lets a line up to 400 pixels wide leave the
                        // screen first.
                        if ((tickerX += 2) > 528) {
                            tickerX = 0;
                        }
                    }
                    break;
                }
            case 31:
                {
                    Graphics noticeGraphics = g;
                    GameCanvas self = this;
                    fillScreen(noticeGraphics, 0);
                    noticeGraphics.setClip(0, 10, 128, 130);
                    noticeGraphics.drawImage(self.noticeImage, 64, 10 - self.noticeScroll, 17);
                    noticeGraphics.setColor(65280);
                    Overlay.resetClip(noticeGraphics);
                    // The arrows show only where more text lies in that direction.
                    if (self.noticeScroll > 0) {
                        noticeGraphics.fillTriangle(64, 3, 60, 7, 68, 7);
                    }
                    if (self.noticeScroll < self.noticeScrollMax) {
                        noticeGraphics.fillTriangle(60, 143, 64, 147, 68, 143);
                    }
                    // Each press moves 14 pixels, clamped to the range 0 to noticeScrollMax.
                    if (isKeyJustPressed(16388) && self.noticeScroll > 0) {
                        self.noticeScroll -= 14;
                        if (self.noticeScroll < 0) {
                            self.noticeScroll = 0;
                        }
                    } else if (isKeyJustPressed(33024) && self.noticeScroll < self.noticeScrollMax) {
                        self.noticeScroll += 14;
                        if (self.noticeScroll > self.noticeScrollMax) {
                            self.noticeScroll = self.noticeScrollMax;
                        }
                    } else if (isKeyJustPressed(131072) && self.noticeScroll == self.noticeScrollMax) {
                        // Moving on to the sound prompt is possible only once the notice has been
                        // scrolled to its end.
                        setScene(23);
                    }
                    Overlay.resetClip(noticeGraphics);
                    // The read marker appears once the end is reached.
                    if (self.noticeScrollMax <= self.noticeScroll) {
                        noticeGraphics.setColor(65280);
                        noticeGraphics.setFont(gameFont);
                        noticeGraphics.drawString("\u5df2\u8bfb", 1, 159, 36);
                    }
                    break;
                }
            default:
                break;
        }
        if (overlayVisible) {
            drawOverlay(graphics);
        }
        Graphics fadeGraphics = graphics;
        // fade in from white after a scene change
        if (transitionTimer < transitionMax) {
            // The shade is 255 minus twice the timer, floored at 0. Timers 0 to 3 give 255, 253,
            // 251 and 249.
            int shade;
            if ((shade = 255 - (transitionTimer << 1)) < 0) {
                shade = 0;
            }
            fillScreen(fadeGraphics, shade << 16 | shade << 8 | shade);
            transitionTimer++;
        }
        Graphics keyGraphics = graphics;
        GameCanvas keyCanvas = this;
        // The soft-key labels are drawn after the fade so they stay visible through it.
        switch (gameState) {
            case 3:
                drawSoftKey(keyGraphics, 0, 0);
                break;
            case 4:
                // In play, labels appear only with a menu open or the more-games prompt showing.
                if (!menuOpen && !GameMenu.systemMenuOpen) {
                    if (moreGamesPrompt) {
                        drawSoftKey(keyGraphics, 0, 0);
                        drawSoftKey(keyGraphics, 1, 1);
                    }
                    break;
                }
                drawSoftKey(keyGraphics, 0, 0);
                drawSoftKey(keyGraphics, 1, 1);
                break;
            case 7:
                drawSoftKey(keyGraphics, 0, 0);
                break;
            case 8:
                drawSoftKey(keyGraphics, 2, 1);
                break;
            case 11:
            case 12:
            case 13:
                drawSoftKey(keyGraphics, 0, 0);
                drawSoftKey(keyGraphics, 1, 1);
                break;
            case 15:
            case 16:
                drawSoftKey(keyGraphics, 1, 1);
                break;
            case 30:
                // The labels are hidden while the shop is busy.
                if (!shopBusy) {
                    drawSoftKey(keyGraphics, 0, 0);
                    drawSoftKey(keyGraphics, 1, 1);
                }
                break;
            default:
                break;
        }
        paintOverlay(graphics);
    }
}
