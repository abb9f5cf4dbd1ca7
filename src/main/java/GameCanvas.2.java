import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static boolean running = true;
    private static boolean paused = false;
    private static long tickCounter = 0L;

    private static int displayFps;
    public static int frameCount;
    private static long startTimeMs;

    private static GameMidlet midlet;

    public static boolean needsRepaint = false;
    private static int[] tempPoint = new int[2];
    private byte[] rawData;
    private byte compensationX;

    private static Graphics gcg;

    public static int sceneState = 18;

    // Timed wait: counter and length
    private static int timeStamp = 0;
    private static int deltaTime = 0;

    private int actionMenuSelectedIndex;  // Selected item in action menu
    private static int menuAnimFrame = 4;
    private static int menuAnimMax = 4;
    private static Image uiImage;
    public static final Font UI_FONT;
    private static int lineHeight;
    public static final int CELL_SIZE;
    private static final String[] SAVE_LABELS;
    private static String[] dialogLines;
    private static String[] statusLines;
    public static int scrollIndex;
    public static boolean collisionDetected;
    private static Sprite[] sprites;
    private static int spriteCount;
    public static int targetSpriteIndex;
    public static boolean dialogAnimating;
    private byte compensationY = 0;
    private static long[] keyPressTimes;
    private static long[] keyPressIntervals;
    private static int keysJustPressed;
    private static int keys;
    private static int keysDown;
    public static boolean soundEnabled;
    private static byte[][] animData;
    private static Player musicPlayer;
    public static int bgMusicId;
    private static boolean musicLoaded;
    private static byte[] tileData;
    private static byte[] collisionData;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileSize;
    private static Image bgImage;
    private static int tilesPerRowA;
    private static Image tileSetB;
    private static int tilesPerRowB;
    private static int mapId1;
    private static int mapId2;
    private static Image bufferImage;
    private static Graphics backBuffer;
    private static int tileBufferWidth;
    private static int tileBufferHeight;
    private static boolean bufferDirty;
    private static int lastScreenCol1;
    private static int lastScreenRow1;
    private static int lastScreenCol2;
    private static int lastScreenRow2;
    private static int screenWidth;
    private static int screenHeight;
    private static int letterboxX;
    private static int letterboxY;
    private static int cameraX;
    private static int cameraY;
    private static int cameraMinX;
    private static int cameraMaxX;
    private static int cameraMinY;
    private static int cameraMaxY;
    private static int cameraTargetX;
    private static int cameraTargetY;

    public static Image tileSetImage;
    public static Image dialogBgImage;
    private static Image imageB;

    public static boolean showBattleInfo;
    public static Player2 player;
    public static boolean needsRedraw;
    private Actor currentDialogNpc;

    public static Npc[] npcs;

    public static boolean playerMoving;

    private static short[] playerLevelData;

    public static short[] playerSkillsData;

    /** Start a timed wait of the given length */
    public static void setActionTiming(int duration) {
        GameCanvas.timeStamp = 0;
        // The wait ends when timeStamp reaches twice the given duration. Example: a duration of 10
        // ends at 20.
        GameCanvas.deltaTime = duration * 2;
    }

    /** Reset the menu animation counter */
    public static void resetCounter() {
        GameCanvas.menuAnimFrame = 0;
    }

    /** Draw command icon at the bottom-left or bottom-right */
    private static void drawCommandIcon(Graphics g, int iconIndex, int side) {
        // Loaded on first use and reloaded after unloadImages clears it.
        if (uiImage == null) {
            uiImage = loadImage("/command.png");
        }

        final int ICON_W = 15;
        final int ICON_H = 12;
        final int SOURCE_Y = 0;

        // Icons are 15x12 cells in a strip. Example: icon 2 starts at x 30.
        int srcX = iconIndex * ICON_W;
        int srcY = SOURCE_Y;
        // Side 0 is the left; any other value is the right. At y 143 the icon ends at 155, inside
        // the 160-pixel screen.
        int destX = (side == 0) ? 5 : 108;

        Overlay.drawRegion(g, uiImage, srcX, srcY, ICON_W, ICON_H, 0, destX, 143);
    }

    /** Help pages, four lines each */
    private static String[][] getHelpText() {
        // Each row is one page of four lines; single spaces pad short pages.
        return new String[][]{
            {" <\u6e38\u620f\u63cf\u8ff0>", " \u65e0\u540d\u5c0f\u9547\u957f\u5927\u7684\u7537", " \u4e3b\u89d2\u9082\u9005\u4e86\u6027\u683c\u5014", " \u5f3a\u7684\u5973\u4e3b\u89d2\uff0c\u5728\u5047"},
            {" \u9762\u6cd5\u5e08\u7684\u6b3a\u9a97\u4e0b\u6458", " \u53d6\u4e86\u5c01\u5370\u9b54\u738b\u7684\u5723", " \u77f3\uff0c\u4f7f\u9b54\u65cf\u6709\u4e86\u53ef", " \u8d81\u4e4b\u673a\u3002\u4ec7\u6068\uff0c\u9a97"},
            {" \u5c40\uff0c\u7231\u60c5\u548c\u4eb2\u60c5\u9519", " \u7efc\u4ea4\u7ec7\u5728\u4e00\u8d77\uff0c\u52fe", " \u52d2\u51fa\u51c4\u7f8e\u7684\u5723\u77f3\u8bb0", " II\u7684\u4e50\u7ae0\u3002"},
            {" <\u6e38\u620f\u4f7f\u7528\u89c4\u5219>", " \u52a8\u4f5c\u7c7b\u89d2\u8272\u626e\u6f14\u6e38", " \u620f\u3002\u73a9\u5bb6\u6839\u636e\u5267\u60c5", " \u53d1\u5c55\uff0c\u4e0e\u4eba\u4eec\u4ea4\u6d41"},
            {" \uff0c\u63a5\u53d7\u5e76\u5b8c\u6210\u4efb\u52a1", " \uff0c\u4f7f\u7528\u6280\u80fd\u6d88\u706d\u9b54", " \u7269\u3002", " "},
            {" <\u6e38\u620f\u64cd\u4f5c>", " \u65b9\u5411\u952e\u62162468\u952e:", " \u63a7\u5236\u65b9\u5411\u3002", " \u786e\u8ba4\u952e\u62165\u952e:"},
            {" \u653b\u51fb,\u83dc\u5355\u9009\u62e9,", " \u89e6\u53d1\u5bf9\u8bdd\u3002", " 1379\u952e:", " \u6280\u80fd,\u836f\u6c34\u5feb\u6377\u952e\u3002"},
            {" 0\u952e:", " \u6539\u53d8\u5ba0\u7269\u6218\u6597\u72b6\u6001", " *\u952e:\u5feb\u901f\u63d0\u793a\u4efb\u52a1", " #\u952e:\u5207\u6362\u5feb\u6377\u952e\u7ec4"},
            {"\u5de6\u8f6f\u952e\uff1a", " \u6253\u5f00\u6e38\u620f\u83dc\u5355\u3002", " ", " "},
            {" <\u9ad8\u7ea7\u64cd\u4f5c>", " \u5c5e\u6027:", " \u63d0\u9ad8\u4eba\u7269\u76f8\u5e94\u80fd\u529b", " \u4eba\u7269\u5347\u7ea7\u540e,\u83b7\u5f97"},
            {" \u5c5e\u6027\u70b9,\u5728\u72b6\u6001\u83dc", " \u5355\u4e2d\u6309\u4e0b\u62168\u952e,", " \u63d0\u5347\u6240\u9700\u5c5e\u6027\u3002", " \u6280\u80fd:"},
            {" \u5728\u6218\u6597\u4e2d\u4f7f\u7528\u3002\u4eba", " \u7269\u5347\u7ea7\u540e,\u83b7\u5f97\u6280", " \u80fd\u70b9,\u5728\u6280\u80fd\u83dc\u5355", " \u4e2d\u6309\u4e0b\u62168\u952e,\u5b66\u4e60"},
            {" \u6240\u9700\u6280\u80fd\u3002\u6280\u80fd\u9700", " \u8981\u6ee1\u8db3\u4e00\u5b9a\u7684\u5c5e\u6027", " \u70b9\u3002", " \u8bbe\u7f6e\u5feb\u6377\u952e:"},
            {" \u5728\u6280\u80fd,\u9053\u5177\u4e0a\u6309", " \u786e\u8ba4\u952e\u62165\u952e,\u53ef", " \u4ee5\u8bbe\u7f6e\u5feb\u6377\u952e\u3002\u5728", " \u6e38\u620f\u4e2d\u76f4\u63a5\u4f7f\u7528"},
            {" 1379\u952e\u3002", " \u5ba0\u7269:", " \u5c06\u6355\u5ba0\u7f51\u8bbe\u7f6e\u6210\u5feb", " \u6377\u952e\u540e,\u5bf9\u6ee1\u8840\u7684"},
            {" \u9b54\u7269\u6295\u63b7,\u5728\u6709\u6548", " \u65f6\u95f4\u5185\u5c06\u5176\u6253\u8d25,", " \u5373\u53ef\u83b7\u5f97\u5ba0\u7269\u86cb\u3002", " \u57ce\u5e02\u4e2d\u7684\u5ba0\u7269\u7ba1\u7406"},
            {" \u5458\u53ef\u4ee5\u5c06\u5176\u5b75\u5316,", " \u5e76\u8ba9\u5ba0\u7269\u8ddf\u968f\u73a9", " \u5bb6\u4e00\u540c\u6218\u6597\u3002", " "},
        };
    }

    /** Check if player is idle (can be interrupted) */
    public static boolean isIdle() {
        return !showBattleInfo && !dialogAnimating && sceneState != 7;
    }

    /** Add a sprite to the moving list (at most three) */
    public static void addActor(Sprite sprite) {
        // Only three slots are used; further actors are ignored.
        if (spriteCount > 2) {
            return;
        }
        sprites[spriteCount++] = sprite;
    }

    /** Draw map and sprites, then check whether the current wait has ended */
    private void updateGame() {
        // The camera is updated first so that the map and sprites are drawn at the new position.
        // Sprites are drawn after the map so they appear on top.
        GameCanvas.updateCamera();

        GameCanvas.drawMap(cameraX, cameraY);
        Sprite.drawAll(gcg, cameraX, cameraY);

        switch (scrollIndex) {
            // A one-shot reset: the player and every NPC-backed sprite get their idle state back,
            // and then the state drops to -1.
            case -2:
                if (player != null) {
                    player.state = 0;
                    player.setMoving(false);
                    player.resetState();
                    GameCanvas.resetPlayerAnim();
                }
                for (int i = 0; i < Sprite.spriteCount; i++) {
                    if (Sprite.sprites[i].data >= 0) {
                        Npc npc2 = npcs[Sprite.sprites[i].data];
                        npc2.setDirection(npc2.direction);
                    }
                }
                scrollIndex = -1;
                break;

            case -1:
                break;

            case 1:   // Check if scroll animation is complete
                // The camera counts as arrived when it equals the target limited to the camera
                // bounds, so a target outside the bounds still finishes.
                int ns_x = GameCanvas.MathMax(cameraTargetX, cameraMinX, cameraMaxX);
                int ns_y = GameCanvas.MathMax(cameraTargetY, cameraMinY, cameraMaxY);
                if (cameraX == ns_x && cameraY == ns_y) {
                    collisionDetected = true;
                }
                break;

            case 2:   // Check if sprites reached their goals
                for (int i = 0; i < spriteCount; i++) {
                    final Sprite sprite = sprites[i];
                    // moveTarget holds the goal x, the goal y, the step size, and a flag; a flag
                    // of 1 means arrival ends the wait.
                    if (sprite.moveTarget[0] == sprite.x && sprite.moveTarget[1] == sprite.y) {
                        if (sprite.moveTarget[3] == 1) {
                            collisionDetected = true;
                        }
                        // Remove the sprite from the list, shifting the rest down
                        if (i < spriteCount - 1) {
                            sprites[i] = null;
                            System.arraycopy(sprites, i + 1, sprites, i, spriteCount - i - 1);
                            sprites[spriteCount - 1] = null;
                            spriteCount--;
                        } else {
                            sprites[i] = null;
                            spriteCount--;
                        }
                        // The arrived sprite hands its final position to whatever it stands for:
                        // the player's selection, its target, or its own idle animation.
                        if (sprite.equals(GameCanvas.player.getSelected())) {
                            GameCanvas.player.setPosition(sprite.x, sprite.y);
                            GameCanvas.playerMoving = false;
                            GameCanvas.resetPlayerAnim();
                        } else if (sprite.target != null) {
                            sprite.target.setPosition(sprite.x, sprite.y);
                            sprite.setAnim(4 + sprite.target.direction, true);
                        } else if (sprite.type == 3) {
                            sprite.setAnim(sprite.state % 4 + 4, true);
                        } else if (GameCanvas.player.getSelected().equals(sprite)) {
                            GameCanvas.resetPlayerAnim();
                        }
                    }
                    // Step towards the goal by at most the step size
                    sprite.x = GameCanvas.MathMax(sprite.moveTarget[0], sprite.x - sprite.moveTarget[2], sprite.x + sprite.moveTarget[2]);
                    // With the goal limited to one step either side of the current position, a
                    // sprite that has already arrived does not move.
                    sprite.y = GameCanvas.MathMax(sprite.moveTarget[1], sprite.y - sprite.moveTarget[2], sprite.y + sprite.moveTarget[2]);
                }
                break;

            case 3:
                break;

            case 4:   // Check if the watched sprite is done
                // Either collision flag on the watched sprite ends the wait.
                Sprite hero = Sprite.allSprites[targetSpriteIndex];
                if (hero.collisionDetected || hero.collisionDetected2) {
                    collisionDetected = true;
                }
                break;

            case 5:   // Wait for timer
                if (timeStamp >= deltaTime) {
                    collisionDetected = true;
                }
                break;

            case 6:   // Wait for menu animation
                if (menuAnimFrame >= menuAnimMax) {
                    collisionDetected = true;
                }
                break;
        }

        if (collisionDetected) {
            // Setting -1 stops the checks above. collisionDetected itself is left set.
            scrollIndex = -1;
            GameCanvas.processKeys();
        }
    }

    /** Fill entire canvas with solid color */
    private static void fillScreen(Graphics g, int color) {
        Overlay.setClip(g);
        g.setColor(color);
        g.fillRect(0, 0, 128, 160);
    }

    /** Fill rectangle with black */
    private static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
        Overlay.setClip(g);
        g.setColor(0);
        g.fillRect(x, y, width, height);
    }

    /** Draw the status panel */
    private void drawStatusPanel(Graphics g) {
        // Draw title box
        GameMenu.drawBox(g, 64 - (CELL_SIZE << 2) - 3, 40, (CELL_SIZE << 3) + 6, 40);
        g.setFont(UI_FONT);
        g.setColor(0);
        // Anchor 17 is TOP | HCENTER, so the text is centred on x 64.
        g.drawString(dialogLines[0], 64, 42, 17);
        // Draw highlight bar behind selected entry
        for (int i = 0; i < 1; i++) {
            g.setColor(10447671);
            g.fillRect(64 - (CELL_SIZE << 2) + 2, 61, (CELL_SIZE << 3) - 4, lineHeight + 2);
            g.setColor(16777121);
            g.drawString(dialogLines[1], 64, 62, 17);
        }
        // Draw info box
        GameMenu.drawBox(g, 64 - (CELL_SIZE << 2) - 3, 80, (CELL_SIZE << 3) + 6, 60);
        g.setColor(0);
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                // The middle line shows the player's ratio times 100 followed by its label.
                g.drawString(new StringBuffer().append(((Actor) player).ratio * 100).append(statusLines[1]).toString(), 64, 103, 17);
            } else {
                g.drawString(statusLines[i], 64, 82 + i * 20, 17);
            }
        }
    }

    /** Reset player data and create a new player */
    private void reset() {
        playerLevelData = new short[]{0, 1001, 1, 4, 11, 5};
        playerSkillsData = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        player = new Player2();
        player.reset();
    }

    /** Load player data from triples of (slot, value, item data) */
    private static void applyUserConfig(short[] data) {
        int len = data.length;
        // The data must hold whole triples, or reading data[i + 1] or data[i + 2] runs past the
        // end.
        for (int i = 0; i < len; i += 3) {
            short slot;
            // player.level is overwritten on each triple, so it ends as the slot of the last
            // triple.
            player.level = slot = data[i];
            int value = data[i + 1];
            // The value packs two numbers as value/1000 and value%1000. Example: 1001 gives (1, 1)
            // and 11 gives (0, 11).
            player.setValue(value / 1000, value % 1000);
            // The slot is used directly as an index into player.items.
            player.items[slot].update((byte) data[i + 2]);
        }
    }

    /** Called when app is backgrounded */
    protected final void hideNotify() {
        stopMusic();
        paused = true;
    }

    /** Called when app resumes from background */
    protected final void showNotify() {
        startMusic(bgMusicId);
        paused = false;
        // Releases that happen while the canvas is hidden are never seen, so all key bits are
        // cleared on return.
        clearAllInput();
    }

    /** Handle key press event */
    protected final void keyPressed(int keyCode) {
        int i = keyToMask(keyCode);
        keysJustPressed |= i;
        // keyToMask returns a single bit, so this gives its index. Example: 8192 gives 13. The
        // time arrays therefore need at least 19 entries to cover bit 18.
        int bit = floorLog2(i);
        // Remember the time since this key was last pressed
        keyPressIntervals[bit] = tickCounter - keyPressTimes[bit];
        keyPressTimes[bit] = tickCounter;
    }

    protected final void keyReleased(int keyCode) {
        // A bit is set on press and cleared on release, so keysJustPressed holds the keys that are
        // currently held.
        keysJustPressed &= ~keyToMask(keyCode);
    }

    /** Check if key bit is currently held */
    public static boolean isKeyDown(int keyBit) {
        // This reads keysJustPressed, the held keys.
        if ((keysJustPressed & keyBit) != 0) {
            return true;
        }
        return false;
    }

    /** Check if key bit was just pressed this frame */
    public static boolean isKeyJustPressed(int keyBit) {
        // This reads keysDown, not keysJustPressed.
        if ((keysDown & keyBit) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyActive(int keyBit) {
        if (((keysJustPressed | keysDown) & keyBit) != 0) {
            return true;
        }
        return false;
    }

    /** Check if any key was just pressed */
    private static boolean anyKeyPressed() {
        if (keysDown != 0) {
            return true;
        }
        return false;
    }

    /** Clear all key state */
    public static void clearAllInput() {
        keysJustPressed = 0;
        keysDown = 0;
        keys = 0;
    }

    /**
     * Convert key code to bit mask.
     */
    private static int keyToMask(int keyCode) {
        // Bit layout: digits 0-9 use bits 0-9, # is bit 10, * is bit 11, left and right are bits
        // 12-13, up and down are bits 14-15, select is bit 16, and the soft keys are bits 17-18.
        // Unknown codes give 0.
        switch (keyCode) {
            case -7:   // right soft key
                return 262144;
            case -6:   // left soft key
                return 131072;
            case -5:   // select
                return 65536;
            case -4:   // right
                return 8192;
            case -3:   // left
                return 4096;
            case -2:   // down
                return 32768;
            case -1:   // up
                return 16384;
            case 35:   // #
                return 1024;
            case 42:   // *
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /** Load animation data from /sd.hy */
    private static void loadSpriteData() {
        try {
            // An absolute resource path, resolved from the root of the jar.
            DataInputStream stream = new DataInputStream("/sd.hy".getClass().getResourceAsStream("/sd.hy"));
            short entryCount = readShortValue(stream);
            // The file holds count+1 offsets, so entry i spans offsets[i] to offsets[i+1].
            // Example: offsets 0, 40, 100 give entries of 40 and 60 bytes.
            int[] offsets = new int[entryCount + 1];
            for (int i = 0; i <= entryCount; i++) {
                offsets[i] = stream.readUnsignedShort();
            }

            animData = new byte[entryCount][];

            for (int i = 0; i < entryCount; i++) {
                // Any exception ends loading and leaves animData as far as it got.
                final int length = offsets[i + 1] - offsets[i];
                animData[i] = new byte[length];
                stream.read(animData[i], 0, length);
            }
            stream.close();
        } catch (Exception e) {
            return;
        }
    }

    /** Start background music playback */
    public static void startMusic(int musicId) {
        if (musicId < 0) {
            return;
        }
        GameCanvas.bgMusicId = 0;
        if (!soundEnabled) {
            return;
        }
        // Playback that is already running is left alone.
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return;
        }
        stopMusic();
        GameCanvas.musicLoaded = true;
    }

    /** Stop music playback */
    public static void stopMusic() {
        try {
            if (musicPlayer == null) {
                return;
            }
            // Only a started player is stopped, but every player is closed. If a MediaException is
            // thrown, musicPlayer stays set.
            if (musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
            musicPlayer.close();
            musicPlayer = null;
        } catch (MediaException mediaexception) {
            return;
        }
    }

    /** Load map data including collision */
    private static void loadMap(int mapIndex) {
        try {
            DataInputStream dis = new DataInputStream(GameCanvas.openResource(new StringBuffer().append("/m/map").append(mapIndex).append(".hy").toString()));
            byte flags = dis.readByte();
            mapId1 = -1;
            mapId2 = -1;
            // Only the first two ids are kept. Any extra bytes are still read so that the width
            // and height stay aligned. An id that is not present stays -1.
            for (int i = 0; i < flags; i++) {
                if (i == 0) {
                    mapId1 = dis.readByte();
                } else if (i == 1) {
                    mapId2 = dis.readByte();
                } else {
                    dis.readByte();
                }
            }
            // The images are loaded before the rest of the map is read because tilesPerRowA and
            // tilesPerRowB below depend on their widths.
            GameCanvas.loadMapImages(mapId1, mapId2);
            mapWidth = dis.readShort();
            mapHeight = dis.readShort();
            tileWidth = 16;
            tileHeight = 16;
            // A tile width of 16 gives a shift of 4. With this shift, a 128-pixel-wide tileset has
            // 8 tiles per row.
            tileSize = GameCanvas.floorLog2(tileWidth);
            tilesPerRowA = bgImage.getWidth() >> tileSize;
            tilesPerRowB = tileSetB.getWidth() >> tileSize;
            // Two bytes per cell for the tile layers and one byte per cell for collision. Example:
            // a 20x15 map reads 600 bytes, then 300 bytes.
            tileData = new byte[mapWidth * mapHeight << 1];
            collisionData = new byte[mapWidth * mapHeight];
            dis.readFully(tileData);
            dis.readFully(collisionData);
            dis.close();
        } catch (Exception exception) {
            return;
        }
    }

    public static void unloadImages() {
        uiImage = null;
        dialogBgImage = null;
        tileSetImage = null;
        System.gc();
        // The map images are reloaded right after the collection so that the map can still be
        // drawn.
        GameCanvas.loadMapImages(mapId1, mapId2);
    }

    /** Load map tile images for drawing */
    private static void loadMapImages(int id1, int id2) {
        boolean flag = false;
        int[] ids;

        // The ids are loaded in ascending order. The flag swaps the results back so that bgImage
        // always comes from id1 and tileSetB from id2. Equal ids load a single image that both
        // fields share.
        if (id1 > id2) {
            ids = new int[]{id2, id1};
            flag = true;
        } else if (id1 == id2) {
            ids = new int[]{id1};
        } else {
            ids = new int[]{id1, id2};
        }
        int[] map_ids = ids;
        Image[] images = new Image[ids.length];
        for (int i = 0; i < map_ids.length; i++) {
            images[i] = loadImage2(String.valueOf(new StringBuffer().append("/m/m").append(map_ids[i]).append(".p")));
        }

        Image[] imgs = images;
        if (ids.length == 1) {
            GameCanvas.bgImage = imgs[0];
            GameCanvas.tileSetB = imgs[0];
        } else if (flag) {
            GameCanvas.tileSetB = imgs[0];
            GameCanvas.bgImage = imgs[1];
        } else {
            GameCanvas.bgImage = imgs[0];
            GameCanvas.tileSetB = imgs[1];
        }
    }

    /** Load dialog from dialog table */
    private static void loadDialog(int dialogIdx) {
        if (GameMenu.dialogPending && !GameCanvas.needsRedraw) {
            GameMenu.dialogPending = false;
            GameMenu.lastDialogIndex = dialogIdx;
        }
        GameMenu.dialogPending = false;
        // Column 1 of the dialog table holds the type as a decimal string; column 0 holds the
        // prompt text.
        GameMenu.dialogType = (byte) Integer.parseInt(GameMenu.dialogTable[dialogIdx][1]);
        // When a redraw is pending, the menu stays open. The flag is cleared once the prompt is
        // shown.
        if (!needsRedraw) {
            GameMenu.closeMenu();
        }
        GameMenu.clearMarks();
        GameCanvas.showPrompt(GameMenu.dialogTable[dialogIdx][0]);
        needsRedraw = false;
    }

    /** Create tile buffer for scrolling */
    private static void createBuffer() {
        if (bufferImage != null) {
            return;
        }

        // Round the screen size plus up to two tiles down to a multiple of the tile size, which
        // leaves at least one spare tile beyond the screen on each axis. With 16-pixel tiles,
        // 128+31 = 159 rounds to 144 and 160+31 = 191 rounds to 176. The mask only works when the
        // tile size is a power of two.
        tileBufferWidth = (128 + (tileWidth << 1) - 1) & ~(tileWidth - 1);
        tileBufferHeight = (160 + (tileHeight << 1) - 1) & ~(tileHeight - 1);
        bufferImage = Image.createImage(tileBufferWidth, tileBufferHeight);
        backBuffer = bufferImage.getGraphics();
        bufferDirty = true;
    }

    /**
     * @param x Camera X
     * @param y Camera Y
     */
    private static void drawMap(int x, int y) {
        final int startTileX = x >> tileSize;
        final int startTileY = y >> tileSize;
        final int endTileX = (x + screenWidth) >> tileSize;
        final int endTileY = (y + screenHeight) >> tileSize;
        // A dirty buffer is redrawn in full and the visible tile range is recorded; later frames
        // draw only the tiles that became exposed.
        if (bufferDirty) {
            bufferDirty = false;
            drawTiles(startTileX, startTileY, endTileX, endTileY);
            lastScreenCol1 = startTileX;
            lastScreenRow1 = startTileY;
            lastScreenCol2 = endTileX;
            lastScreenRow2 = endTileY;
        } else {
            // Redraw edges if position changed
            if ((lastScreenCol1 != startTileX) || (lastScreenCol2 != endTileX)) {
                int tx1;
                int tx2;
                // If the tile range moved left, only the new columns from the new start up to the
                // old start minus one are drawn; otherwise only the columns after the old end.
                // Example: the camera moves from x 0 to x 16, the range goes from 0..8 to 1..9,
                // and only column 9 is drawn.
                if ((lastScreenCol1 >= startTileX) && (lastScreenCol2 >= endTileX)) {
                    tx1 = startTileX;
                    tx2 = lastScreenCol1 - 1;
                } else {
                    tx1 = lastScreenCol2 + 1;
                    tx2 = endTileX;
                }
                drawTiles(tx1, startTileY, tx2, endTileY);
                lastScreenCol1 = startTileX;
                lastScreenCol2 = endTileX;
            }
            // Rows are handled after columns and use the already updated column range, so a
            // diagonal move also fills the corner.
            if ((lastScreenRow1 != startTileY)
                    || (lastScreenRow2 != endTileY)) {
                int ty1;
                int ty2;
                if ((lastScreenRow1 >= startTileY)
                        && (lastScreenRow2 >= endTileY)) {
                    ty1 = startTileY;
                    ty2 = lastScreenRow1 - 1;
                } else {
                    ty1 = lastScreenRow2 + 1;
                    ty2 = endTileY;
                }
                drawTiles(startTileX, ty1, endTileX, ty2);
                lastScreenRow1 = startTileY;
                lastScreenRow2 = endTileY;
            }
        }

        // Calculate source rect in the wrapping buffer
        final int bufW = tileBufferWidth;
        final int bufH = tileBufferHeight;
        // The buffer wraps in both directions, so the camera position is taken modulo the buffer
        // size. When the end wraps past the start, the view is copied in two or four pieces.
        // Example: width 144 and x 100 give start 100 and end 84, so 44 columns are copied from x
        // 100 and 84 columns from x 0 to screen x 44.
        final int srcRow = x % bufW;
        final int srcCol = y % bufH;
        final int endRow = (x + screenWidth) % bufW;
        final int endCol = (y + screenHeight) % bufH;

        if (endRow > srcRow) {
            if (endCol > srcCol) {
                Overlay.drawRegion(gcg, bufferImage, srcRow, srcCol, 128, 160, 0, 0, 0);
            } else {
                final int h1 = 160 - endCol;
                Overlay.drawRegion(gcg, bufferImage, srcRow, srcCol, 128, h1, 0, 0, 0);
                Overlay.drawRegion(
                        gcg,
                        bufferImage,
                        srcRow,
                        0,
                        128,
                        endCol,
                        0,
                        0,
                        h1
                );
            }
        } else {
            if (endCol > srcCol) {
                final int w1 = 128 - endRow;
                Overlay.drawRegion(gcg, bufferImage, srcRow, srcCol, w1, 160, 0, 0, 0);
                Overlay.drawRegion(
                        gcg,
                        bufferImage,
                        0,
                        srcCol,
                        endRow,
                        160,
                        0,
                        w1,
                        0
                );
            } else {
                final int w1 = 128 - endRow;
                final int h1 = 160 - endCol;
                Overlay.drawRegion(gcg, bufferImage, srcRow, srcCol, w1, h1, 0, 0, 0);
                Overlay.drawRegion(
                        gcg,
                        bufferImage,
                        srcRow,
                        0,
                        w1,
                        endCol,
                        0,
                        0,
                        h1
                );
                Overlay.drawRegion(
                        gcg,
                        bufferImage,
                        0,
                        srcCol,
                        endRow,
                        h1,
                        0,
                        w1,
                        0
                );
                Overlay.drawRegion(
                        gcg,
                        bufferImage,
                        0,
                        0,
                        endRow,
                        endCol,
                        0,
                        w1,
                        h1
                );
            }
        }

        // Fill black borders where the map is smaller than the screen
        if (letterboxX == 1) {
            // With a negative camera offset the map is narrower than the screen, so -cameraX
            // pixels are blacked out on each side. Example: cameraX -8 gives bars at x 0 and x
            // 120.
            fillRect(gcg, 0, 0, -cameraX, 160, 0);
            fillRect(
                    gcg,
                    128 + cameraX,
                    0,
                    -cameraX,
                    160,
                    0
            );
        }
        if (letterboxY == 1) {
            fillRect(gcg, 0, 0, 128, -cameraY, 0);
            fillRect(
                    gcg,
                    0,
                    160 + cameraY,
                    128,
                    -cameraY,
                    0
            );
        }
    }

    /** Draw partial map tiles to buffer */
    private static void drawTiles(int tileStartX,
                                  int tileStartY,
                                  int tileEndX,
                                  int tileEndY) {
        int screenX = 0;
        int screenY = 0;
        // Clamp negative tile coordinates
        int endX = (tileEndX < 0) ? 0 : tileEndX;
        // A negative start is clamped to zero and the end is moved right by the same amount, so
        // the number of tiles drawn stays the same. Example: start -2 and end 5 become 0 and 7.
        endX = (tileStartX < 0) ? (endX - tileStartX) : endX;
        int endY = (tileEndY < 0) ? 0 : tileEndY;
        endY = (tileStartY < 0) ? (endY - tileStartY) : endY;
        int startX = (tileStartX < 0) ? 0 : tileStartX;
        int startY = (tileStartY < 0) ? 0 : tileStartY;

        // Each map cell holds two bytes, one for layer A and one for layer B.
        int index = (startY * mapWidth + startX) << 1;
        // Bytes to skip from the last drawn cell of a row to the first cell of the next row, at
        // two bytes per cell. Example: map width 20 and columns 3..10 draw 8 cells, so 12 cells
        // (24 bytes) are skipped.
        int tileSkip = ((mapWidth - 1) - endX + startX) << 1;

        final int bufW = tileBufferWidth;
        final int bufH = tileBufferHeight;

        // Calculate screen position
        screenY = (startY << tileSize) % bufH;
        // Buffer positions are the map positions modulo the buffer size, matching the wrap used by
        // drawMap.
        screenX = (startX << tileSize) % bufW;

        int y = startY;
        while (y <= endY) {
            int startScreenX = screenX;
            int x = startX;

            while (x <= endX) {
                // Cells past the end of tileData are not drawn and the screen position is not
                // advanced.
                if (index < tileData.length) {
                    int data1 = tileData[index++] & 0xff;
                    if (index < tileData.length) {
                        int data2 = tileData[index++] & 0xff;

                        // Draw tile A (bits 7 and 6 are flip flags, the low six bits the tile number)
                        if (data1 != 255) {
                            // A byte of 255 leaves this layer empty for the cell.
                            final boolean ufV = (data1 & 0x80) != 0;
                            final boolean ufH = (data1 & 0x40) != 0;
                            final int flip = Overlay.flags(ufV, ufH);
                            // Only six bits hold the tile number, so each tileset can address at
                            // most 64 tiles.
                            data1 &= 0x3f;
                            final int regionX = (data1 % tilesPerRowA) << tileSize;
                            final int regionY = (data1 / tilesPerRowA) << tileSize;
                            Overlay.drawRegion(
                                    backBuffer,
                                    bgImage,
                                    regionX,
                                    regionY,
                                    tileWidth,
                                    tileHeight,
                                    flip,
                                    startScreenX,
                                    screenY
                            );
                        }

                        // Draw tile B
                        if (data2 != 255) {
                            // Layer B is drawn after layer A, so it appears on top.
                            final boolean ufV = (data2 & 0x80) != 0;
                            final boolean ufH = (data2 & 0x40) != 0;
                            final int flip = Overlay.flags(ufV, ufH);
                            data2 &= 0x3f;
                            final int regionX = (data2 % tilesPerRowB) << tileSize;
                            final int regionY = (data2 / tilesPerRowB) << tileSize;
                            Overlay.drawRegion(
                                    backBuffer,
                                    tileSetB,
                                    regionX,
                                    regionY,
                                    tileWidth,
                                    tileHeight,
                                    flip,
                                    startScreenX,
                                    screenY
                            );
                        }

                        // The x position wraps within the buffer, the same way y does below.
                        startScreenX += tileWidth;
                        if (startScreenX >= bufW) {
                            startScreenX -= bufW;
                        }
                    }
                }
                x++;
            }
            index += tileSkip;
            screenY += tileHeight;
            if (screenY >= bufH) {
                screenY -= bufH;
            }
            y++;
        }
    }
}
