/*
 * Runs the game's menu layer from static state shared by every method. The first part is a single
 * text box chosen by menuType, with its layout in params: a plain panel, a bottom dialog, a
 * message, or a choice list built from a '|'-separated text. The rest covers the six-page main
 * menu (attributes, bag, skills, quests, pet, system), the shop and pet storage screens, and the
 * teleport list. Draw methods paint from tab, inSubMenu, selectedIndex, cursor and subState, and
 * the update methods change those fields on just-pressed keys; drawMenu and drawTeleport run their
 * input handlers right after painting. Info texts are built lazily: input code calls reset and
 * sets needsRefresh, and the next draw builds one panel through showPanel, which draw, render and
 * updateInput then paint and scroll.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 菜单绘制项
public final class GameMenu {
    /**
     * Title of the type 2 dialog, or the row texts of the type 4 choice list, or {null} for a type
     * 1 panel. draw reads titles[0] only for type 2 and every entry for type 4.
     */
    private static String[] titles = null;
    /**
     * Holds at most one MenuPanel, the box being shown. null means no box, and the lineHeight,
     * scrollMax and scrollOffset helpers then fall back to their defaults.
     */
    private static MenuPanel[] panels = null;
    /**
     * Layout numbers of the current box, with a meaning per menuType: the paint position for types
     * 1 and 3, the layouts written by showDialog for types 2 and 4, and for type 0 a position plus
     * a hold counter in [2].
     */
    private static short[] params = null;
    /**
     * Which box draw and updateInput handle: -1 none (after reset), 0 a sliding panel, 1 the panel
     * from showPanel, 2 the dialog, 3 the message and 4 the choice list.
     */
    private static byte menuType = -1;
    private static int slideTime = 0;
    /**
     * Vertical offset added to the main, shop and pet storage page layouts. The update methods set
     * it to 0, -20 or -45 to lift a page so that its lower part comes into view.
     */
    private static int baseY = 0;
    /**
     * Bar for a page's list or long text. configureBar sets its length, step and page count, and
     * paint is given the index of the page to mark.
     */
    private static ProgressBar scrollBar = new ProgressBar();
    /**
     * Second bar, for the bag, shop and quest info boxes, configured the same way as scrollBar.
     */
    private static ProgressBar infoBar = new ProgressBar();
    /**
     * Index of the first quest in the three-row quest window. update keeps selectedIndex between
     * questTop and questTop + 2.
     */
    private static int questTop = 0;
    /**
     * Set by input code, usually right after reset, so that the next draw builds the info text
     * once through showPanel. The draw code clears it as soon as it builds the text.
     */
    private static boolean needsRefresh = false;
    /**
     * True while the player picks one of the eight shortcut slots (subState 7). The bag and skill
     * pages then draw the shortcut bar in place of their buttons.
     */
    private static boolean choosingShortcut = false;
    /**
     * True when any entry of pendingPoints (attribute page) or pendingSkillPoints (skill page) is
     * above 0. drawStatus recomputes it every frame, and update reads the last frame's value to
     * allow the confirm row 3.
     */
    private static boolean hasPendingPoints = false;
    /**
     * Choice on the confirm buttons. true puts the pointer on button 0 and false on button 1.
     * update sets it back to true after every confirm on the attribute page.
     */
    private static boolean yesSelected = false;
    /**
     * Points added during this visit to stats 0-2. update copies them into constitution, power and
     * agility only when yes is confirmed on row 3; otherwise refundPoints returns them.
     */
    private static int[] pendingPoints = new int[3];
    /**
     * Points queued per skill 0-8. The level-up step in update adds them to skillLevels and zeroes
     * them in the same frame.
     */
    private static int[] pendingSkillPoints = new int[9];
    public static int returnMapId = 0;
    public static boolean returnMapPending = false;
    /**
     * Selected page: 0-5 on the main menu list, and 0 or 1 on the shop and pet storage lists.
     * update also handles tab 6 by running updateTeleport.
     */
    private static int tab = 0;
    /**
     * Selected element of the open page, counted from 0: a bag slot, stock entry, skill, quest,
     * list row or storage cell. -1 means none, and in the bag it means the cursor is on the
     * equipment tab row.
     */
    private static int selectedIndex = -1;
    /**
     * Position shared by several pickers: a row of the option list, a shortcut slot 0-7, a reward
     * slot 0-2 or a save slot 0-1. A negative value hides the option list and the reward cursor.
     */
    private static int cursor = -1;
    /**
     * Equipment slot 0-3 while the bag cursor is on the tab row, or the shop category 0-3 while no
     * stock entry is selected. Left and right wrap it from 3 to 0 and from 0 to 3.
     */
    private static int selectedCategory = -1;
    /**
     * Slot passed to hero.peekSlot for the bag info text, or -1 for none. drawBag sets it every
     * frame.
     */
    private static int infoSlot;
    /**
     * False while the page list drawn by drawList is shown. true once a page is entered, which
     * sends input to the page handlers instead of the list.
     */
    private static boolean inSubMenu = false;
    /**
     * Step inside a page. Codes used here: 0 browse, 1 moving a bag item, 2 reading the info text,
     * 3 discard or dismiss, 5 equip, 6 quest rewards, 7 shortcut picker, 8 music prompt, 9 sell
     * amount, 10 buy amount, 11 use, 12 save slot, 13 save confirm, 14 exit confirm, 15 option
     * list or teleport confirm, 16 level up, 17 summon, 18 hatch.
     */
    private static int subState = 0;
    /**
     * True between picking up a bag item (subState 1) and dropping it. It makes up from the first
     * row wrap to the last row instead of leaving the grid.
     */
    private static boolean movingItem = false;
    /**
     * Bag slot being moved or acted on, or the stock entry being bought; -1 when there is none.
     * drawBag hides the cursor over it and draws the move tick on it.
     */
    private static int pendingSlot = -1;
    /**
     * Bag slot or storage cell that the option list acts on. It keeps the target after pendingSlot
     * is cleared, so the chosen action still knows which slot to use.
     */
    private static int lastSelected = -1;
    /**
     * Sprite text row indices for the six main menu entries, drawn by drawList through
     * drawSpriteText. The shop and pet storage lists use the two-entry arrays below.
     */
    private static short[] mainTabLabels = {2, 3, 19, 4, 20, 5};
    private static short[] shopTabLabels = {40, 41};
    private static short[] petStorageTabLabels = {20, 30};
    /**
     * Top-left of the bag grid minus one pixel, stored by drawBag each frame and used to place the
     * move tick.
     */
    private static int gridLeft;
    private static int gridTop;
    /**
     * Drawn position of the bag cursor. It slides toward its target cell while cursorSnap is
     * false.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * False while the bag cursor glides between cells, and drawCursor then draws a static tick.
     * Wrapping moves set it true so that the cursor jumps instead.
     */
    private static boolean cursorSnap = true;
    /**
     * Number of valid rows in options. 0 hides the option list.
     */
    private static int optionCount = 0;
    /**
     * Option list rows {label sprite index, subState to enter}. Only the first optionCount rows
     * are valid.
     */
    private static byte[][] options = new byte[10][2];
    /**
     * Frame counter for the flashing border of the shortcut bar.
     */
    private static byte blinkCounter = 0;
    /**
     * Number drawn on each of the four slots of a shortcut page, in slot order.
     */
    private static byte[] shortcutKeyNumbers = {1, 3, 7, 9};
    private static String rewardLabel = "奖励";
    private static String conditionLabel = "完成条件:";
    /**
     * statusLabels[0] is drawn beside the condition label when a quest is done and has at least
     * one requirement.
     */
    private static String[] statusLabels = {"(完成)", "(未完成)"};
    private static String unlearnedLabel = "(未习得)";
    /**
     * Rows of the system page: save, music and exit, matching selectedIndex 0-2 in update case 5.
     */
    private static String[] menuLabels = {"保  存", "音  乐", "退  出"};
    /**
     * True while the list built by openTeleportList is open. Picking a destination in
     * updateTeleport requires it.
     */
    public static boolean teleportOpen = false;

    /**
     * Per destination: [0] is a zone index into zoneNames and is also passed to requestMapChange,
     * and [3] is 1 when the point can be a teleport target. There are 17 rows, matching
     * unlockedPoints and listedPoints.
     */
    private static short[][] teleportPoints = new short[][]{
            {0, 43, 19, 1}, {11, 63, 34, 0}, {14, 34, 38, 0}, {10, 51, 47, 1}, {19, 23, 63, 1}, {22, 6, 92, 0},
            {29, 11, 111, 1}, {27, 35, 100, 1}, {23, 43, 79, 0}, {2, 137, 47, 1}, {7, 108, 36, 0}, {1, 139, 23, 1},
            {4, 111, 5, 0}, {3, 92, 8, 1}, {17, 8, 6, 0}, {45, 121, 81, 1}, {46, 132, 96, 0}};

    /**
     * Set per destination by unlockCurrentPoint. Both list builders read it.
     */
    public static boolean[] unlockedPoints = new boolean[17];
    /**
     * Indices into teleportPoints for the list being shown. Only the first listedCount entries
     * are valid.
     */
    private static byte[] listedPoints = new byte[17];
    /**
     * Number of valid entries in listedPoints. The teleport counter shows teleportCursor + 1
     * against it.
     */
    private static byte listedCount = 0;
    /**
     * Position in listedPoints. Pressing left on an empty list makes it -1, and drawTeleport then
     * draws no name.
     */
    private static byte teleportCursor = 0;
    /**
     * Row of teleportPoints where the player is. unlockCurrentPoint marks it, and updateTeleport
     * refuses it as a target.
     */
    public static byte currentPoint = 0;

    /**
     * Cursor column 0-6 inside the seven-cell shop row.
     */
    private static short colOffset = 0;
    /**
     * Length of stockList. The shop row shows seven entries of it starting at listOffset.
     */
    private static short stockCount = 10;
    /**
     * The shopStock row of the chosen category, set by selectCategory. Each code is type * 1000 +
     * id.
     */
    private static short[] stockList;
    /**
     * Stock index shown in the first cell. For the category sizes in shopStock, left and right
     * keep selectedIndex equal to listOffset + colOffset.
     */
    private static int listOffset = 0;
    /**
     * Buy amount, kept between 1 and 99. The right key holds it at 1 for equipment.
     */
    private static int quantity = 1;
    /**
     * Sell amount, wrapping between 1 and the count of the item being sold.
     */
    private static int sellCount = 1;
    /**
     * Price of one unit in the amount prompt: Inventory.priceOf when buying, GameData.getSellPrice
     * when selling.
     */
    private static int unitPrice;
    /**
     * Set while the shop or pet storage screen is open. The back key on either screen's list
     * clears it.
     */
    public static boolean menuOpened = false;
    private static boolean shopMode = false;
    private static boolean petStorageMode = false;

    /**
     * Stock per category, each code being type * 1000 + id. So 2016 is type 2 with id 16, and 13
     * is type 0 with id 13.
     */
    private static short[][] shopStock = new short[][]{
            //武器
            {1001, 1007, 1011, 1017, 1021, 1027, 1031, 1037, 1041, 1047},
            //防具
            {2000, 2001, 2002, 2003, 2008, 2016, 2024, 2032},
            //头盔
            {3000, 3001, 3002, 3008, 3016, 3024, 3032},
            //杂货
            {11, 12, 13, 14, 4000, 15, 16, 17}};
    /**
     * Names for the four rows of shopStock, indexed by selectedCategory.
     */
    private static String[] categoryNames = new String[]{"武器", "防具", "头盔", "杂货"};
    /**
     * Scratch buffer, used only by drawNumber to count digits.
     */
    private static StringBuffer digitBuffer = new StringBuffer();
    /**
     * Per zone, [0] is the name shown in the teleport list. The list reaches a zone through
     * teleportPoints[p][0].
     */
    public static final String[][] zoneNames = new String[][]{
            {"克鲁克镇", "0"}, {"海之村", "11"},
            {"海之岛港口", "9"}, {"女神圣殿", "13"},
            {"椰树林一区", "12"}, {"椰树林二区", "12"},
            {"椰树林三区", "12"}, {"流哈拉大沙滩一区", "10"},
            {"流哈拉大沙滩二区", "10"},
            {"流哈拉大沙滩三区", "10"}, {"帕拉加港口", "3"},
            {"蘑菇林一区", "1"}, {"蘑菇林二区", "1"},
            {"蘑菇林三区", "1"}, {"红枫林一区", "2"},
            {"红枫林二区", "2"}, {"红枫林三区", "2"},
            {"骑士森林一区", "14"}, {"骑士森林二区", "14"},
            {"法尔港口", "4"}, {"禁锢之地一区", "5"},
            {"禁锢之地二区", "5"}, {"禁锢之地三区", "5"},
            {"银雪岭一区", "8"}, {"银雪岭二区", "8"},
            {"银雪岭三区", "8"}, {"索尔城堡西城", "7"},
            {"法师塔", "7"}, {"索尔城堡东城", "7"},
            {"破碎骨塔", "6"}, {"破碎骨塔一层", "6"},
            {"破碎骨塔二层", "6"}, {"破碎骨塔三层", "6"},
            {"破碎骨塔四层", "6"}, {"法师塔一层", "7"},
            {"法师塔二层", "7"}, {"法师塔三层", "7"},
            {"法师塔四层", "7"}, {"监狱", "7"}, {"蘑菇林北区", "1"},
            {"蘑古力王子巢穴", "1"}, {"破碎骨塔五层", "6"},
            {"食人花巢穴", "10"}, {"骑士森林三区", "14"},
            {"法师塔五层", "7"}, {"罪恶之门", "15"},
            {"复仇深渊一阶", "16"}, {"复仇深渊二阶", "16"},
            {"绝望深渊一阶", "16"}, {"绝望深渊二阶", "16"},
            {"复仇之路", "16"}, {"绝望之路", "16"},
            {"复仇王座", "16"}, {"绝望神殿", "16"}};

    static {
        (new short[1])[0] = 21;
        new Date();
    }

    /**
     * Opens a type 3 message box: a 118 x 160 panel painted at (5, 20), whatever the other
     * arguments are. The text is the title in `sH ... `d markup, a newline and then the body.
     * updateInput has no case for type 3, so the box stays until reset is called.
     */
    public static void showMessage(String title, String text, int x, int y, int width, int height, int color, boolean scrollable) {
        menuType = 3;
        panels = new MenuPanel[1];
        panels[0] = new MenuPanel(0, 118, 160, -1, -16777216, 0, 2);
        panels[0].setText("`sH" + title + "`d\n" + text);
        panels[0].setScrollable(false);
        params = new short[]{5, 20};
    }

    /**
     * Opens a type 1 panel of width x height at (x, y) holding text. OR-ing with 0xff000000 makes
     * color opaque. The title argument is not read, and titles becomes {null}. The bag, shop,
     * skill and quest pages use this for their info texts and paint it through draw.
     */
    private static void showPanel(String title, String text, int x, int y, int width, int height, int color, boolean scrollable) {
        menuType = 1;
        titles = new String[]{null};
        panels = new MenuPanel[1];
        panels[0] = new MenuPanel(0, width, height, color | 0xff000000, -16777216, -95, 2);
        panels[0].setText(text);
        panels[0].setScrollable(false);
        params = new short[]{(short) x, (short) y};
    }

    /**
     * Opens a two-line text box at the bottom of the 128 x 160 screen with a title tab above it.
     * With fontHeight 12: textHeight is 28, frameHeight 44, frameY 116, the text sits at y 124,
     * and the tab is 16 high. params holds [0],[1] the text position, [2]-[5] the frame x, y,
     * width and height, [6] the y argument, and [7] the tab height.
     * A script opens it with h03 (CommandDispatcher op 2, which first stores the speaker row in
     * GameData.eventIndex unless it is 1000, and sets dialogOpen), waits with h02 (op 1) until
     * updateInput clears dialogOpen when the last page is confirmed, and reads the row back with
     * h05 (op 4).
     * A text with '|' (the separator of the bubbles) opens the type 4 list instead, one row per
     * part, in a box at the bottom of the screen; selecting a row stores it in
     * GameData.eventIndex for h05 and clears dialogOpen for h02.
     */
    public static void showDialog(String title, String text, int y) {
        if (text.indexOf('|') >= 0) {
            // Counting separators gives the row count, so "Yes|No|Later" gives 3 rows.
            int rows = 1;
            for (int i = 0; i < text.length(); i++)
                if (text.charAt(i) == '|')
                    rows++;
            titles = new String[rows];
            for (int row = 0, start = 0, end; row < rows; row++, start = end + 1) {
                // Each row runs up to the next '|'. The last row runs to the end of the text,
                // which avoids looking for a separator that is not there.
                end = row < rows - 1 ? text.indexOf('|', start) : text.length();
                titles[row] = text.substring(start, end);
            }
            // Each row is one font line, and the box adds 8 px. With fontHeight 12 and 3 rows that
            // is 44 px, so the panel is painted at y 116 and the first row at y 120.
            int listHeight = ColorMath.fontHeight * rows + 8;
            panels = new MenuPanel[]{new MenuPanel(0, 128, listHeight, 7287808, -16777216, -95, 2)};
            // params for type 4: [0] the highlighted row, starting at 0; [1] and [2] the panel's
            // paint position; [3] the row width 120; [4] the row x 4; and [5] the first row's y, 4
            // px below the panel top.
            params = new short[]{0, 0, (short) (160 - listHeight), 120, 4, (short) (164 - listHeight)};
            menuType = 4;
            return;
        }
        menuType = 2;
        titles = new String[]{title};
        panels = new MenuPanel[1];
        int lineHeight = ColorMath.fontHeight + 4;
        int textHeight = (ColorMath.fontHeight << 1) + 4;
        int frameHeight = textHeight + 16;
        int frameY = 160 - frameHeight;
        panels[0] = new MenuPanel(1, 114, textHeight, 7287808, -16777216, -95, 2, 4);
        panels[0].setText(text);
        panels[0].setMode(1);
        params = new short[]{7, (short) (frameY + 8), 0, (short) frameY, 128, (short) frameHeight, (short) y, (short) lineHeight};
    }

    /**
     * Closes whatever box is open. menuType -1 makes draw and updateInput do nothing, and null
     * panels make the counters and bars use their no-panel values. Input code calls it before
     * setting needsRefresh so that the info text is built again.
     */
    public static void reset() {
        menuType = -1;
        titles = null;
        panels = null;
        params = null;
    }

    /**
     * Returns 1 when there is no panel, so the many x / lineHeight() callers never divide by
     * zero.
     */
    private static int lineHeight() {
        if (panels == null)
            return 1;
        return panels[0].lineHeight();
    }

    /**
     * Without a panel this and scrollOffset return 0, so the page counters read 1.
     */
    private static int scrollMax() {
        if (panels == null)
            return 0;
        return panels[0].contentHeight();
    }

    /**
     * Scroll position of the open panel in pixels. Callers divide it by lineHeight to get the
     * current line and add 1 for the counter, so 24 px with 12 px lines shows 3.
     */
    private static int scrollOffset() {
        if (panels == null)
            return 0;
        return panels[0].scrollOffset();
    }

    /**
     * Reads input before painting, so a box that updateInput closes this frame (menuType back to
     * -1) is not painted again.
     */
    public static void render(Graphics g) {
        updateInput();
        draw(g);
    }

    /**
     * Advances the open box by one frame of input. It returns the row that was highlighted in a
     * type 4 list before this frame's key was handled, and -1 for the other types.
     */
    public static short updateInput() {
        short selectedItem = -1;
        switch (menuType) {
            case 1:
                // A type 1 panel only scrolls here. Its update result never closes it; the page
                // code calls reset instead.
                panels[0].update();
                break;
            case 2:
                // A dialog closes when its panel's update returns true. Input is cleared and the
                // box is reset before the pending flags below are read.
                if (panels[0].update()) {
                    GameCanvas.clearAllInput();
                    reset();
                    // Only dialogSource -300 or -101 goes on to stop movement and act on the
                    // pending flags. Any other value only clears dialogOpen.
                    if (GameCanvas.dialogSource != -300 && GameCanvas.dialogSource != -101) {
                        GameCanvas.dialogOpen = false;
                        break;
                    }
                    GameCanvas.dialogOpen = false;
                    GameCanvas.controlLocked = false;
                    // Each pending flag is cleared as it is consumed. Both can fire in the same
                    // frame, which sets shopMode and petStorageMode together.
                    if (GameCanvas.shopPending) {
                        GameCanvas.shopPending = false;
                        menuOpened = true;
                        shopMode = true;
                        inSubMenu = false;
                        // Opens the shop on the weapons row with tab 0. Because inSubMenu is
                        // false, the shop first shows its two-entry list.
                        selectCategory(0);
                    }
                    if (GameCanvas.petStoragePending) {
                        GameCanvas.petStoragePending = false;
                        menuOpened = true;
                        petStorageMode = true;
                        inSubMenu = false;
                    }
                    if (GameCanvas.communityPromptPending) {
                        GameCanvas.communityPromptPending = false;
                        GameCanvas.communityPromptOpen = true;
                        GameCanvas.showBubble("以游戏会友，|共同体会心得！|进入玩家社区？|(本服务完全免费)", 1);
                    }
                }
                break;
            case 4:
                // The value returned is the row before this frame's key changes it.
                selectedItem = params[0];
                // Mask 16388 moves to the previous row and mask 33024 to the next, both wrapping.
                // With 3 rows, previous from row 0 gives row 2, and next from row 2 gives row 0.
                if (GameCanvas.isKeyJustPressed(16388)) {
                    params[0]--;
                    if (params[0] < 0)
                        params[0] = (short) (titles.length - 1);
                    break;
                }
                if (GameCanvas.isKeyJustPressed(33024)) {
                    params[0]++;
                    if (params[0] >= titles.length)
                        params[0] = 0;
                    break;
                }
                // The list closes only through this confirm key. There is no back branch, so a
                // choice must be made.
                if (GameCanvas.isKeyJustPressed(65568)) {
                    GameData.eventIndex = params[0];
                    GameCanvas.clearAllInput();
                    reset();
                    GameCanvas.dialogOpen = false;
                }
                break;
            default:
                break;
        }
        return selectedItem;
    }

    /**
     * Paints the open box. Type 0 also animates itself here; the other types only paint and leave
     * input to updateInput.
     */
    public static void draw(Graphics g) {
        switch (menuType) {
            // Type 0 slides in and out. params[1] counts up to 0 while params[2] is positive, then
            // params[2] counts down as a hold, then params[1] counts down until the panel is fully
            // above the screen (-height) and reset closes it. Starting at y -20 with a hold of 30,
            // that is 20 frames in, 30 frames held and height frames out.
            case 0:
                panels[0].paint(g, params[0], params[1]);
                if (params[2] > 0) {
                    if (params[1] < 0) {
                        params[1]++;
                        return;
                    }
                    params[2]--;
                    return;
                }
                if (params[1] > -panels[0].height) {
                    params[1]--;
                    return;
                }
                reset();
                return;
            case 1:
            case 3:
                panels[0].paint(g, params[0], params[1]);
                return;
            case 2: {
                // params[2] to params[5] give the frame. The panel paints the text itself at
                // params[0], params[1] after the frame and the tab.
                short frameX = params[2];
                short frameY = params[3];
                short frameW = params[4];
                short frameH = params[5];
                Overlay.resetClip(g);
                // The border is built in layers: an outer outline, a highlight fill, then inner
                // outlines and single-pixel edge lines in three more colours.
                g.setColor(7287808);
                g.drawRect(frameX, frameY, frameW - 1, frameH - 1);
                ColorMath.fillHighlight(g, frameX + 1, frameY + 1, frameW - 2, frameH - 2, -95);
                g.setColor(-95);
                g.fillRect(frameX + 3, frameY + frameH - 4, frameW - 6, 1);
                g.setColor(16768392);
                g.drawRect(frameX + 2, frameY + 2, frameW - 5, frameH - 5);
                g.fillRect(frameX + 3, frameY + 3, 1, frameH - 7);
                g.setColor(15312736);
                g.drawRect(frameX + 4, frameY + 3, frameW - 8, frameH - 8);
                g.fillRect(frameX + 1, frameY + frameH - 2, frameW - 2, 1);
                g.fillRect(frameX + frameW - 2, frameY + 2, 1, frameH - 3);
                // The title tab is 10 px wider than the title text and params[7] + 4 high, sitting
                // on top of the frame. With the BOTTOM | LEFT anchor, the text's bottom edge is
                // placed half the spare tab height above the frame top.
                if (titles[0] != null) {
                    int titleWidth = ColorMath.textWidth(titles[0]);
                    short titleX = params[2];
                    g.setColor(7287808);
                    g.drawRect(titleX, params[3] - params[7] - 4, titleWidth + 10 - 1, params[7] + 4);
                    g.setColor(15312736);
                    g.drawRect(titleX + 1, params[3] + 1 - params[7] - 4, titleWidth + 10 - 3, params[7] + 2);
                    g.setColor(16777121);
                    g.fillRect(titleX + 2, params[3] + 2 - params[7] - 4, titleWidth + 10 - 4, params[7] + 1);
                    g.setColor(7287808);
                    g.setFont(GameCanvas.font);
                    g.drawString(titles[0], titleX + 5, params[3] - (params[7] + 4 - ColorMath.fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
                }
                panels[0].paint(g, params[0], params[1]);
                return;
            }
            case 4:
                // The box is painted at params[1], params[2], then each row over it; row params[0]
                // gets the highlight.
                panels[0].paint(g, params[1], params[2]);
                for (int row = 0; row < titles.length; row++) {
                    short rowX = params[4];
                    int rowY = params[5] + ColorMath.fontHeight * row;
                    if (row == params[0])
                        ColorMath.fillHighlight(g, rowX, rowY, params[3], ColorMath.fontHeight, -1);
                    ColorMath.drawText(g, titles[row], -16711681, -65536, rowX, rowY, params[3], ColorMath.fontHeight, 495, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps a stat type code to its label. Codes 1 and 16, 2 and 17, and 6 and 13 share a label.
     * Any other code returns null, which string concatenation at the callers prints as "null". The
     * pet bonus switch in drawStatus maps the same codes to sprite icons.
     */
    private static String statName(int statType) {
        String name;
        switch (statType) {
            case 1:
            case 16:
                name = "攻击";
                break;
            case 2:
            case 17:
                name = "防御";
                break;
            case 3:
                name = "体力";
                break;
            case 4:
                name = "力量";
                break;
            case 5:
                name = "敏捷";
                break;
            case 6:
            case 13:
                name = "生命";
                break;
            case 7:
                name = "暴击率";
                break;
            case 8:
                name = "暴击力";
                break;
            case 9:
                name = "吸血";
                break;
            case 10:
                name = "闪避";
                break;
            case 11:
                name = "命中";
                break;
            case 12:
                name = "金币";
                break;
            case 14:
                name = "精力回复";
                break;
            case 15:
                name = "经验";
                break;
            case 20:
                name = "幸运";
                break;
            case 41:
                name = "诱捕";
                break;
            default:
                name = null;
                break;
        }
        return name;
    }

    /**
     * Fills the whole 128 x 160 screen and outlines it, whatever the arguments are. Each page
     * draws it first, as its background.
     */
    private static void drawBackdrop(Graphics g, int x, int y, int w, int h) {
        Overlay.resetClip(g);
        g.setColor(15312736);
        g.fillRect(1, 1, 126, 158);
        g.setColor(0);
        g.drawRect(0, 0, 127, 159);
    }

    /**
     * Draws a bevelled box: a fill, one colour along the top and left edges, another along the
     * bottom and right edges, and a third just inside the bottom and right. The clip is reset
     * first, so it can follow any clipped drawing.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        Overlay.resetClip(g);
        g.setColor(16768392);
        g.fillRect(x, y, w, h);
        g.setColor(16777121);
        g.fillRect(x, y, w, 1);
        g.fillRect(x, y, 1, h);
        g.setColor(7287808);
        g.fillRect(x, y + h - 1, w, 1);
        g.fillRect(x + w - 1, y + 1, 1, h - 1);
        g.setColor(15312736);
        g.fillRect(x, y + h - 2, w - 1, 1);
        g.fillRect(x + w - 2, y + 1, 1, h - 2);
    }

    /**
     * Draws a raised w x h button whose inner area is filled with color. It is built from an
     * outline, a face, an inset line on each side, edge lines and a one-pixel bottom shadow.
     * Sprite corners are added at the bottom-left and top-right, and the right edge line starts 16
     * px down.
     */
    public static void drawButton(Graphics g, int x, int y, int w, int h, int color) {
        Overlay.resetClip(g);
        g.setColor(9392387);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(16705840);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(6307872);
        g.fillRect(x + 3, y + 2, w - 6, 1);
        g.fillRect(x + 3, y + h - 3, w - 6, 1);
        g.fillRect(x + 2, y + 3, 1, h - 6);
        g.fillRect(x + w - 3, y + 3, 1, h - 6);
        g.setColor(15838530);
        g.fillRect(x, y + h - 2, w - 1, 1);
        g.fillRect(x + w - 2, y + 16, 1, h - 17);
        g.setColor(0);
        g.fillRect(x, y + h - 1, w, 1);
        g.setColor(color);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        drawCorner(g, x + 1, y + h, true);
        drawCorner(g, x + w - 1, y, false);
    }

    /**
     * Draws a page list of sprite text labels in 19 px rows centred near y 80: 6 labels start at
     * 80 - 3 * 19 = 23, and 2 labels start at 61. The row equal to tab gets a button behind it,
     * and each row gets an icon from uiSprite action 4.
     */
    private static void drawList(Graphics g, boolean petStorage, short[] menuItems) {
        int listY = 80 - (menuItems.length >> 1) * 19;
        for (int row = 0; row < menuItems.length; row++) {
            if (row == tab) {
                drawButton(g, 34, listY - 1 + row * 19, 60, 19, 15312736);
            }
            int frame = row;
            // baseY shifts the rows along with the page slide. The label sits 15 px above this y
            // and the icon 3 px above it.
            int itemY = baseY + 19 - 1 + row * 19 + listY;
            Overlay.resetClip(g);
            drawSpriteText(g, menuItems[row], 72, itemY - 20 + 4 + 1, 1, Graphics.TOP | Graphics.HCENTER);
            // Pet storage lists use icon frame 5 for the first row and the row number for the
            // others.
            if (petStorage) {
                if (frame == 0)
                    drawListIcon(g, 41, itemY - 3, 5);
                else
                    drawListIcon(g, 41, itemY - 3, frame);
            } else {
                // 列表图标第 4 帧跳过
                if (frame > 3)
                    frame++;
                // So rows 0-5 of the main list use icon frames 0, 1, 2, 3, 5 and 6.
                drawListIcon(g, 41, itemY - 3, frame);
            }
        }
    }

    /**
     * Draws one equipment tab. It shows a 13 px label box with frame `frame` of uiSprite action 5,
     * and beside it a 16 px box with the icon of the hero's equipment slot `slot`. The icon box
     * stays empty when that slot is null. y is the bottom edge of both boxes.
     */
    private static void drawTab(Graphics g, int x, int y, int frame, int slot) {
        Overlay.resetClip(g);
        drawPanel(g, x, y - 13, 13, 13, 10447671, 16759653);
        drawPanel(g, x + 13, y - 16, 16, 16, 0, 0);
        GameCanvas.uiSprite.setAction(5, false);
        GameCanvas.uiSprite.draw(g, x, y - 13, false, false, GameCanvas.uiSprite.getActionFrame(frame), 0);
        if (GameCanvas.hero.getSlot(slot) != null) {
            GameCanvas.drawIcon(g, GameCanvas.hero.getSlot(slot).iconId(), x + 13, y - 16);
        }
    }

    /**
     * Draws a box with cut corners. The two borderColor fills form a cross that leaves the four
     * corner pixels untouched, and fillColor fills the inside.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int borderColor, int fillColor) {
        Overlay.setClip(g, x, y, w, h);
        g.setColor(borderColor);
        g.fillRect(x, y + 1, w, h - 2);
        g.fillRect(x + 1, y, w - 2, h);
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * On rows 0-2, moves one point between attributePoints and that stat's pending amount. So
     * attributePoints plus all pending stays constant, and pending never drops below 0. Row 3 is
     * the confirm row and toggles the yes/no choice.
     */
    private static void adjustPoints(boolean increase) {
        if (selectedIndex < 3) {
            if (increase) {
                if (GameCanvas.hero.attributePoints > 0) {
                    GameCanvas.hero.attributePoints--;
                    pendingPoints[selectedIndex]++;
                }
            } else if (pendingPoints[selectedIndex] > 0) {
                pendingPoints[selectedIndex]--;
                GameCanvas.hero.attributePoints++;
            }
        } else {
            yesSelected = !yesSelected;
        }
    }

    /**
     * Returns every pending attribute point to attributePoints and clears the pending amounts.
     * Used when the page is cancelled.
     */
    private static void refundPoints() {
        for (int stat = 0; stat < pendingPoints.length; stat++) {
            GameCanvas.hero.attributePoints += pendingPoints[stat];
            pendingPoints[stat] = 0;
        }
    }

    /**
     * True when constitution, power and agility each reach costOf for the skill's next level, and
     * the skill is below level 10. For example, requirements 10, 0 and 5 against stats 12, 3 and 4
     * fail on agility.
     */
    private static boolean canAfford(int index) {
        return GameCanvas.hero.constitution >= costOf(index, 0) && GameCanvas.hero.power >= costOf(index, 1)
                && GameCanvas.hero.agility >= costOf(index, 2)
                && GameCanvas.hero.skillLevels[index] < 10;
    }

    /**
     * Gives the stat requirement for a skill's next level. The tables hold three entries per skill
     * (stat 0 vitality, 1 power, 2 agility, the same order canAfford checks). So skill 2, stat 1
     * reads entry 7: base[7] + growth[7] * current level.
     */
    private static int costOf(int skill, int stat) {
        return GameData.skillBaseDamage[skill * 3 + stat] + GameData.skillDamageGrowth[skill * 3 + stat] * GameCanvas.hero.skillLevels[skill];
    }

    /**
     * Fills the first optionCount rows of options for one context. Rows past optionCount keep
     * old values and are not read. Each row is {label sprite index, subState entered when that row
     * is confirmed}, and a row with state 0 just closes the list. updateItemActions, update
     * (skills) and updatePetStorage (pets) act on the states. An unlisted context leaves the table
     * and optionCount as they were.
     */
    private static void setOptions(int context) {
        switch (context) {
            case 1:
                options[0][0] = 25;
                options[0][1] = 11;
                options[1][0] = 24;
                options[1][1] = 7;
                options[2][0] = 17;
                options[2][1] = 2;
                options[3][0] = 26;
                options[3][1] = 3;
                options[4][0] = 29;
                options[4][1] = 0;
                optionCount = 5;
                break;
            case 2:
                options[0][0] = 22;
                options[0][1] = 5;
                options[1][0] = 17;
                options[1][1] = 2;
                options[2][0] = 26;
                options[2][1] = 3;
                options[3][0] = 29;
                options[3][1] = 0;
                optionCount = 4;
                break;
            case 3:
                options[0][0] = 27;
                options[0][1] = 16;
                options[1][0] = 24;
                options[1][1] = 7;
                options[2][0] = 17;
                options[2][1] = 2;
                options[3][0] = 29;
                options[3][1] = 0;
                optionCount = 4;
                break;
            case 4:
                options[0][0] = 27;
                options[0][1] = 16;
                options[1][0] = 17;
                options[1][1] = 2;
                options[2][0] = 29;
                options[2][1] = 0;
                optionCount = 3;
                break;
            case 5:
                options[0][0] = 24;
                options[0][1] = 7;
                options[1][0] = 17;
                options[1][1] = 2;
                options[2][0] = 29;
                options[2][1] = 0;
                optionCount = 3;
                break;
            case 6:
                options[0][0] = 17;
                options[0][1] = 2;
                options[1][0] = 29;
                options[1][1] = 0;
                optionCount = 2;
                break;
            case 7:
                options[0][0] = 41;
                options[0][1] = 9;
                options[1][0] = 17;
                options[1][1] = 2;
                options[2][0] = 29;
                options[2][1] = 0;
                optionCount = 3;
                break;
            case 8:
                options[0][0] = 40;
                options[0][1] = 10;
                options[1][0] = 29;
                options[1][1] = 0;
                optionCount = 2;
                break;
            case 9:
                options[0][0] = 31;
                options[0][1] = 17;
                options[1][0] = 32;
                options[1][1] = 3;
                options[2][0] = 29;
                options[2][1] = 0;
                optionCount = 3;
                break;
            case 10:
                options[0][0] = 31;
                options[0][1] = 17;
                options[1][0] = 29;
                options[1][1] = 0;
                optionCount = 2;
                break;
            case 11:
                options[0][0] = 30;
                options[0][1] = 18;
                options[1][0] = 17;
                options[1][1] = 2;
                options[2][0] = 29;
                options[2][1] = 0;
                optionCount = 3;
                break;
            case 12:
                options[0][0] = 17;
                options[0][1] = 2;
                options[1][0] = 26;
                options[1][1] = 3;
                options[2][0] = 29;
                options[2][1] = 0;
                optionCount = 3;
                break;
            case 13:
                options[0][0] = 25;
                options[0][1] = 11;
                options[1][0] = 17;
                options[1][1] = 2;
                options[2][0] = 26;
                options[2][1] = 3;
                options[3][0] = 29;
                options[3][1] = 0;
                optionCount = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Pops up the option list filled by setOptions. Rows are 16 px and the height adds 16 for
     * the border, so 3 options give 64 px. The list is hidden when there are no options or the
     * cursor is negative.
     */
    private static void drawOptionList(Graphics g) {
        if (optionCount < 1 || cursor < 0)
            return;
        int height = 16 * optionCount + 16;
        // The shift binds after the subtraction, so top is (160 - height) / 2. Three options give
        // a height of 64 and a top of 48.
        int top = 160 - height >> 1;
        drawButton(g, 41, top, 45, height, 16777121);
        for (int row = 0; row < optionCount; row++) {
            if (row == cursor) {
                Overlay.resetClip(g);
                g.setColor(16759653);
                // The highlighted row is 13 px high at top + 7 + row * 16. The label sits at top +
                // 8 + row * 16, and the pointer at top + 12 + cursor * 16.
                g.fillRect(45, top + 7 + (row << 4), 37, 13);
            }
            drawSpriteText(g, options[row][0], 63, top + 8 + (row << 4), 0, Graphics.TOP | Graphics.HCENTER);
        }
        drawPointer(g, 77, top + 12 + (cursor << 4), false);
    }

    /**
     * Draws the inner text area of a page: a filled w x h box with an outline 1 px inside it.
     */
    public static void drawInfoBox(Graphics g, int x, int y, int w, int h) {
        Overlay.setClip(g, x, y, w, h);
        g.setColor(16777121);
        g.fillRect(x, y, w, h);
        g.setColor(15312736);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * Draws a 121 x 75 box at (x, y), whatever w and h are, filled with color and outlined 1 px
     * inside. The pet pages pass one of two colours, chosen by EntityManager.isDead.
     */
    private static void drawSwatch(Graphics g, int x, int y, int w, int h, int color) {
        Overlay.setClip(g, x, y, 121, 75);
        g.setColor(color);
        g.fillRect(x, y, 121, 75);
        g.setColor(15312736);
        g.drawRect(x + 1, y + 1, 118, 72);
    }

    /**
     * Draws the bag page. That means the frame with four equipment tabs, a 5 x 6 grid of 18 px
     * cells with icons and counts, the row counter and bar, and the cursor or move tick. Below
     * come the info box, the shortcut bar, the gold line in the shop, the option list and the sell
     * prompt. It also builds the info text when needsRefresh is set, and runs updateInput while
     * the text is being read.
     */
    private static void drawBag(Graphics g) {
        drawFrame(g, 1, baseY, 126, 118);
        drawTab(g, 4, baseY + 17, 0, 0);
        drawTab(g, 34, baseY + 17, 1, 1);
        drawTab(g, 64, baseY + 17, 2, 2);
        drawTab(g, 94, baseY + 17, 3, 3);
        // gridLeft and gridTop are one pixel above and left of the grid, the origin used for the
        // move tick.
        int gridY = baseY + 18;
        int gridX = 5;
        gridLeft = gridX - 1;
        gridTop = gridY - 1;
        Overlay.setClip(g, gridX, gridY, 110, 92);
        g.setColor(7287808);
        g.drawRect(gridX, gridY, 109, 91);
        g.setColor(16777121);
        g.fillRect(gridX + 1, gridY + 1, 108, 90);
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                int cellX = gridX + 2 + col * 18;
                int cellY = gridY + 2 + row * 18;
                g.setColor(15312736);
                g.fillRect(cellX, cellY, 17, 17);
                g.setColor(0);
                g.fillRect(cellX, cellY, 16, 16);
            }
        }
        int iconY = gridY + 2;
        int iconX = gridX + 2;
        int startRow;
        int startSlot;
        // While the selected row is above 5, drawing starts (row - 5) rows further into the bag.
        // Index 37 is row 6, so slot 6 goes in the first cell. Cells past the fifth row fall
        // outside the 92 px clip.
        if ((startRow = selectedIndex / 6) > 5) {
            startRow -= 5;
            startSlot = startRow * 6;
        } else {
            startSlot = 0;
        }
        int slot = startSlot;
        for (int cell = 0; cell < GameData.bagSize; cell++) {
            if (GameCanvas.hero.getBagItem(slot) != null) {
                int iconId = GameCanvas.hero.getBagItem(slot).iconId();
                int cellX = iconX + cell % 6 * 18;
                int cellY = iconY + cell / 6 * 18;
                GameCanvas.drawIcon(g, iconId, cellX, cellY);
                // Counts are drawn right-aligned, ending at the cell's right edge. Single items
                // always show 01, and counts below 10 get a leading 0 glyph, so 7 shows as 07.
                if (GameData.isSingle(GameCanvas.hero.getBagItem(slot))) {
                    drawNumber(g, 0, cellX + 18 - 5 + 1, cellY + 11, 0, 1);
                    drawNumber(g, 1, cellX + 18, cellY + 11, 0, 1);
                } else {
                    if (GameCanvas.hero.getBagItem(slot).count() < 10) {
                        drawNumber(g, 0, cellX + 18 - 5 + 1, cellY + 11, 0, 1);
                    }
                    drawNumber(g, GameCanvas.hero.getBagItem(slot).count(), cellX + 18, cellY + 11, 0, 1);
                }
            }
            slot++;
        }
        // Row counter: align 1 ends the current row number at x 115, and align 2 then draws glyph
        // 10 at 115 followed by the total 5. The row is selectedIndex / 6 + 1, or 0 on the tab
        // row.
        drawNumber(g, selectedIndex < 0 ? 0 : selectedIndex / 6 + 1, 115, baseY + 18, 0, 1);
        drawNumber(g, 5, 115, baseY + 18, 0, 2);
        // The bar marks row selectedIndex / 6 of the 5 pages set by configureBar. In Java -1 / 6
        // is 0, so the tab row marks page 0.
        scrollBar.paint(g, 119, baseY + 28, selectedIndex / 6);
        int cursorBaseY = baseY + 18;
        int cursorBaseX = 5;
        if (selectedIndex > -1) {
            // peekSlot takes 0-3 for the equipment tab row (as in the else branch below) and bag
            // slots from 4 on, so bag slot n is slot n + 4.
            infoSlot = selectedIndex + 4;
            int cell;
            if ((cell = selectedIndex) >= GameData.bagSize) {
                cell = 20 + cell % 6;
            }
            // Cells are 18 px apart, so index 8 (row 1, column 2) targets (41, baseY + 36).
            int targetX = cursorBaseX + cell % 6 * 18;
            int targetY = cursorBaseY + cell / 6 * 18;
            // A snap move jumps straight to the target; otherwise the cursor glides as below.
            if (cursorSnap) {
                cursorX = targetX;
                cursorY = targetY;
            } else {
                // 光标每帧向目标格移动 5 像素
                if (cursorX < targetX - 5) {
                    cursorX += 5;
                } else if (cursorX > targetX + 5) {
                    cursorX -= 5;
                } else {
                    cursorX = targetX;
                }
                if (cursorY < targetY - 5) {
                    cursorY += 5;
                } else if (cursorY > targetY + 5) {
                    cursorY -= 5;
                } else {
                    cursorY = targetY;
                }
                // From x 5 to a target of 59, the cursor takes ten 5 px steps to 55 and then
                // snaps. Arriving sets cursorSnap so that drawCursor goes back to the animated
                // frame.
                if (cursorX == targetX && cursorY == targetY) {
                    cursorSnap = true;
                }
            }
            // The cursor is hidden over the item being moved, so that the tick shows there. In
            // subStates above 1 the else branch below draws it straight at the target, without
            // gliding.
            if (pendingSlot != selectedIndex && subState <= 1)
                drawCursor(g, cursorX, cursorY);
            if (subState == 1) {
                int pending;
                int pendingRow;
                // pending is pendingSlot shifted into view. The shift is (selectedIndex / 6 - 3)
                // rows when selectedIndex is at or past bagSize, and none otherwise. The tick is
                // drawn only when the result lands on rows 0-4.
                if ((pendingRow = (pending = pendingSlot - ((selectedIndex >= GameData.bagSize ? selectedIndex / 6 : 3) - 3) * 6) / 6) > -1
                        && pendingRow < 5) {
                    drawTick(g, gridLeft + pending % 6 * 18, gridTop + pending / 6 * 18);
                }
            } else if (subState > 1) {
                drawCursor(g, targetX, targetY);
            }
        } else {
            // On the tab row infoSlot is -1, unless the page has been entered. Then it is the
            // chosen equipment slot 0-3, and the cursor sits on that tab, with tabs 30 px apart.
            infoSlot = -1;
            if (inSubMenu) {
                infoSlot = selectedCategory;
                drawCursor(g, cursorBaseX + 9 + selectedCategory % 4 * 30, cursorBaseY - 19);
            }
        }
        int infoY = baseY + 118 + 2;
        drawFrame(g, 1, infoY, 126, 85);
        drawInfoBox(g, 5, infoY + 5, 110, 58);
        int textY = infoY + 7;
        int textX = 7;
        // The text is built only on a frame where needsRefresh is set. It stays in the panel until
        // an input step resets it.
        if (infoSlot != -1 && GameCanvas.hero.peekSlot(infoSlot) != null) {
            Overlay.clipTo(g, textX, textY, 106, 53);
            int offX = textX + 2;
            int offY = textY + 2;
            if (needsRefresh) {
                needsRefresh = false;
                new String();
                Inventory item = GameCanvas.hero.peekSlot(infoSlot);
                String str = "`sH" + item.name() + "`d";
                // Items of a non-zero type show their level when equippable, the sale price in the
                // shop, and one line per stat, so two stats add two lines.
                if (item.type() != 0) {
                    if (GameData.canEquip(item))
                        str += "\n等级:" + item.level() + "`d";
                    if (shopMode) {
                        str += "\n单价:" + GameData.getSellPrice(item) + "`d";
                    }
                    int len = item.statCount();
                    for (int row = 0; row < len; row++) {
                        str += "\n" + statName(item.statType(row));
                        str += "`sR+" + item.statValue(row) + "`d";
                    }
                } else if (Inventory.isPetEgg(item.type(), item.id())) {
                    str += "\n等级:" + item.count();
                    str += "\n`cff0000" + EntityManager.hintFor(item.id()) + "`d";
                    if (item.descriptionIndex() > -1)
                        str += Inventory.description(item.descriptionIndex());
                } else if (item.descriptionIndex() > -1) {
                    str += "\n" + Inventory.description(item.descriptionIndex());
                }
                showPanel(null, str, offX, offY, 102, 49, 7287808, false);
                // The info bar gets one page per text line. A text 36 px high with 12 px lines
                // gives 4 pages.
                configureBar(infoBar, 2, 60, 1, scrollMax() / lineHeight() + 1);
            }
        }
        // draw paints the panel from showPanel, if there is one.
        draw(g);
        // While the text is being read (subState 2), updateInput scrolls the panel and the bar
        // follows the current line.
        if (subState == 2) {
            updateInput();
            infoBar.paint(g, 119, infoY + 7, scrollOffset() / lineHeight());
            drawPointer(g, infoBar.arrowX(), infoBar.arrowY(), false);
        } else if (selectedIndex > -1) {
            infoBar.paint(g, 119, infoY + 7, 0);
        }
        // Line counter of the panel: the current line, glyph 10, then the total lines.
        if (panels != null) {
            drawNumber(g, scrollOffset() / lineHeight() + 1, 115, infoY + 70, 0, 1);
            drawNumber(g, scrollMax() / lineHeight() + 1, 115, infoY + 70, 0, 2);
        }
        if (choosingShortcut)
            drawShortcutBar(g, 6, 158);
        // infoY now points at the bottom of the 85 px info frame, and the shop's gold line is
        // placed against it.
        infoY += 85;
        if (shopMode) {
            drawPanel(g, 22, infoY - 16, 52, 9, 7287808, 7287808);
            drawNumber(g, GameCanvas.hero.gold, 71, infoY - 15, 0, 1);
            drawCoinIcon(g, 9, infoY - 20);
        }
        // The option list and the sell prompt are drawn last, so they sit over everything else.
        drawOptionList(g);
        if (subState == 9) {
            drawAmountPrompt(g, 9, sellCount);
        }
    }

    /**
     * Draws the 3 x 3 skill grid, where skill index is row * 3 + col, in 36 px columns and 30 px
     * rows. Each cell shows a slot frame, the level against 10 below it, any queued points, and
     * the skill icon when the hero has that skill. A marker is added when canAfford allows a level
     * up.
     */
    private static void drawSkillGrid(Graphics g, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                drawSlotFrame(g, x + 8 + col * 36, y + row * 30);
                drawPanel(g, x + 4 + col * 36, y + 21 + row * 30, 28, 9, 7287808, 7287808);
                int skill = row * 3 + col;
                int numberY = y + 21 + row * 30 + 1;
                int numberX = x + 4 + col * 36 + 11;
                drawNumber(g, GameCanvas.hero.skillLevels[skill], numberX, numberY, 0, 1);
                drawNumber(g, 10, numberX, numberY, 0, 2);
                if (pendingSkillPoints[skill] > 0) {
                    drawNumber(g, pendingSkillPoints[skill], numberX + 9, numberY - 9, 0, 4);
                }
                if (GameCanvas.hero.skills[row * 3 + col] != null) {
                    GameCanvas.drawIcon(g, GameCanvas.hero.skills[row * 3 + col].icon, x + 2 + 8 + col * 36, y + 2 + row * 30);
                    if (canAfford(row * 3 + col))
                        drawMarker(g, x + 18 + 8 + col * 36, y + 18 + row * 30, 2);
                }
            }
        }
    }

    /**
     * Draws the shortcut page that holds cursor. Slot k of page p is GameData.shortcuts[p * 4 +
     * k]: [0] is the kind (0 empty, 1 skill, 2 bag item) and [1] the skill index or bag slot.
     * Empty slots show their key number, items their icon and count, and skills their icon. A
     * cooldown bar replaces the numbers while an item or skill is not ready.
     */
    private static void drawShortcutBar(Graphics g, int x, int y) {
        // 边框闪烁
        if (blinkCounter > 5) {
            if (blinkCounter > 10)
                blinkCounter = 0;
        } else {
            Overlay.resetClip(g);
            g.setColor(16711680);
            g.drawRect(x - 1, 137, 88, 21);
        }
        blinkCounter++;
        // cursor runs 0-7, so page is 0 or 1. page also picks the page frame from uiSprite action
        // 1.
        int page = cursor / 4;
        int barY = 158;
        GameCanvas.uiSprite.setAction(0, false);
        GameCanvas.uiSprite.draw(g, x, barY, false, false, GameCanvas.uiSprite.getActionFrame(3), 0);
        GameCanvas.uiSprite.setAction(1, false);
        GameCanvas.uiSprite.draw(g, x, barY, false, false, GameCanvas.uiSprite.getActionFrame(page), 0);
        Overlay.resetClip(g);
        for (int slot = 0; slot < 4; slot++) {
            int[] shortcut;
            int kind = (shortcut = GameData.shortcuts[slot + (page << 2)])[0];
            int ref = shortcut[1];
            if (kind == 0) {
                drawNumber(g, shortcutKeyNumbers[slot], x + 17 + slot * 19, barY - 14, 1, 0);
            }
            if (kind == 2) {
                if (GameCanvas.hero.getBagItem(ref) != null) {
                    GameCanvas.drawIcon(g, GameCanvas.hero.getBagItem(ref).iconId(), x + 12 + slot * 19, barY - 18);
                    if (!Inventory.itemCooldownReady) {
                        drawBar(g, x + 12 + slot * 19, barY - 6, Inventory.itemCooldownLeft, Inventory.itemCooldownTotal);
                    } else {
                        drawNumber(g, shortcutKeyNumbers[slot], x + 12 + slot * 19, barY - 18, 0, 0);
                        drawNumber(g, GameCanvas.hero.getBagItem(ref).count(), x + 17 + slot * 19 + 18 - 5 + 1, barY - 7, 0, 1);
                    }
                } else {
                    // A bag shortcut whose slot is now empty is turned back into an empty slot
                    // here, during drawing.
                    shortcut[0] = 0;
                }
            } else if (kind == 1) {
                GameCanvas.drawIcon(g, GameCanvas.hero.skills[ref].icon, x + 12 + slot * 19, barY - 18);
                if (!GameCanvas.hero.skills[ref].ready) {
                    drawBar(g, x + 12 + slot * 19, barY - 6, GameCanvas.hero.skills[ref].cooldown, GameCanvas.hero.skills[ref].cooldownTotal);
                } else {
                    drawNumber(g, shortcutKeyNumbers[slot], x + 12 + slot * 19, barY - 18, 0, 0);
                }
            }
        }
        // The cursor sits on slot cursor % 4; slots are 19 px apart.
        drawCursor(g, x + 10 + cursor % 4 * 19, 138);
    }

    /**
     * Writes shortcut slot cursor as {kind, selectedIndex} after clearing it. For a bag item it
     * also calls unlinkSlot on that item first, then stores the new slot number on the item.
     */
    private static void setShortcut(int kind) {
        GameCanvas.hero.clearLink(cursor);
        GameData.shortcuts[cursor][0] = kind;
        // For a skill (kind 1) selectedIndex is the skill index 0-8. For an item (kind 2) it is
        // the bag slot.
        GameData.shortcuts[cursor][1] = selectedIndex;
        if (kind == 2 && GameCanvas.hero.getBagItem(selectedIndex) != null) {
            GameData.unlinkSlot(GameCanvas.hero.getBagItem(selectedIndex));
            GameCanvas.hero.getBagItem(selectedIndex).shortcutSlot = (byte) cursor;
        }
        GameCanvas.showBubblePrompt("设置成功");
    }

    /**
     * Draws a 16 x 4 cooldown bar. filled = value * 16 / max, and the part from filled to 16 is
     * painted, so value 3 of max 12 gives filled 4 and a 12 px bar. A negative max draws nothing,
     * and the clip is left set to the bar.
     */
    private static void drawBar(Graphics g, int x, int y, long value, long max) {
        if (max < 0)
            return;
        g.setClip(x, y, 16, 4);
        g.setColor(65280);
        int filled = (int) ((value << 4) / max);
        g.fillRect(x + filled, y, 16 - filled, 4);
    }

    /**
     * Draws two 18 x 9 confirm buttons 25 px apart, with label frames 0 and 1. The pointer goes on
     * button `selected` (0 or 1); -1 shows no pointer.
     */
    private static void drawConfirmButtons(Graphics g, int x, int y, int selected) {
        drawPanel(g, x, y, 18, 9, 7287808, 16777121);
        drawPanel(g, x + 25, y, 18, 9, 7287808, 16777121);
        drawButtonLabel(g, x + 9, y + 5, 0);
        drawButtonLabel(g, x + 25 + 9, y + 5, 1);
        if (selected == 0) {
            drawPointer(g, x + 13, y + 5, false);
            return;
        }
        if (selected == 1) {
            drawPointer(g, x + 25 + 13, y + 5, false);
        }
    }

    /**
     * Draws a quest title box: a 2 px strip inset 3 px above a body 23 px high, filled with color.
     * The box always spans 25 px.
     */
    private static void drawTitleBox(Graphics g, int x, int y, int w, int h, int color) {
        int innerX = x + 3;
        int bodyY = y + 2;
        g.setColor(4473899);
        g.drawRect(innerX, y, w - 6 - 1, 2);
        g.drawRect(x, bodyY, w - 1, 22);
        g.setColor(color);
        g.fillRect(x + 1, bodyY + 1, w - 2, 21);
        g.fillRect(innerX, bodyY, w - 6, 1);
        g.fillRect(innerX + 1, bodyY - 1, w - 8, 1);
    }

    /**
     * Draws the reward area of the selected quest. It shows a label box, three reward slots 26 px
     * apart, the gold amount when above 0, and each reward's icon. The text of the reward under
     * cursor is built only while panels is null, so it is built once after update resets the panel
     * on a cursor move.
     */
    private static void drawQuestRewards(Graphics g, int x, int y, int w, int h) {
        drawPanel(g, x, y, 35, 20, 7287808, 7287808);
        Overlay.resetClip(g);
        g.setColor(16777121);
        g.setFont(GameCanvas.font);
        g.drawString(rewardLabel, x + 17, y + (20 - ColorMath.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        drawSlotFrame(g, x, y + 24);
        drawSlotFrame(g, x + 26, y + 24);
        drawSlotFrame(g, x + 52, y + 24);
        Quest quest;
        if (GameCanvas.hero.quests != null && selectedIndex > -1 && (quest = GameCanvas.hero.quests[selectedIndex]) != null) {
            if (quest.gold > 0) {
                drawCoinIcon(g, x + 35 + 3, y + 6);
                drawNumber(g, quest.gold, x + 35 + 3 + 15, y + 11, 0, 0);
            }
            StringBuffer buffer = new StringBuffer();
            for (int slot = 0; slot < quest.rewardCount; slot++) {
                int type = quest.rewards[slot][0];
                int id = quest.rewards[slot][1];
                int amount = quest.rewards[slot][2];
                Inventory reward;
                (reward = Inventory.create(type, id)).setCount(amount);
                GameCanvas.drawIcon(g, reward.iconId(), x + 1 + slot * 26, y + 26);
                if (panels == null && cursor == slot) {
                    buffer.append("`sH" + reward.name() + "`d");
                    if (type != 0) {
                        int len = reward.statCount();
                        for (int row = 0; row < len; row++) {
                            buffer.append("\n" + statName(reward.statType(row)));
                            buffer.append("`sR+" + reward.statValue(row) + "`d");
                        }
                    } else {
                        buffer.append("\n");
                        if (Inventory.isPetEgg(type, id)) {
                            buffer.append("`cff0000" + EntityManager.hintFor(id) + "`d");
                        }
                        if (Inventory.descriptionIndexOf(id) > -1)
                            buffer.append(Inventory.description(Inventory.descriptionIndexOf(id)));
                    }
                    // The text panel covers the description box of the page, at (8, baseY + 7).
                    showPanel(null, buffer.toString(), 8, baseY + 7, 99, 56, 7287808, false);
                    configureBar(scrollBar, 2, 60, 1, scrollMax() / lineHeight() + 1);
                }
            }
            buffer.setLength(0);
        }
        if (cursor > -1)
            drawCursor(g, x + cursor % 3 * 26, y + 24);
    }

    /**
     * Draws the system page: three labels 24 px apart, with the selectedIndex row highlighted.
     * Then it draws the dialog for the current step: subState 8 the music prompt, 12 the two save
     * slots with their levels, and 13 or 14 a confirm prompt.
     */
    private static void drawSystemPage(Graphics g) {
        Overlay.resetClip(g);
        int listY = baseY + 22;
        drawFrame(g, 1, baseY, 126, 160);
        drawInfoBox(g, 8, baseY + 5, 108, 140);
        for (int row = 0; row < menuLabels.length; row++) {
            if (selectedIndex == row) {
                g.setColor(10447671);
                g.fillRect(10, listY + 24 * row + 3, 104, ColorMath.fontHeight + 2);
                g.setColor(16777121);
            } else
                g.setColor(10447671);
            g.setFont(GameCanvas.font);
            g.drawString(menuLabels[row], 64, listY + 24 * row + 4, Graphics.TOP | Graphics.HCENTER);
        }
        if (subState == 8) {
            // Box width is (cellSize << 3) + 20, centred at (128 - width) / 2. So cellSize 12
            // gives a box 116 wide at x 6.
            int boxW = (GameCanvas.cellSize << 3) + 20;
            int boxX = 128 - boxW >> 1;
            drawButton(g, boxX, 55, boxW, 50, 16777121);
            Overlay.resetClip(g);
            g.setColor(7287808);
            g.setFont(GameCanvas.font);
            g.drawString(GameCanvas.promptTexts[6], 64, 78, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(GameCanvas.promptTexts[4], boxX + 5, 80, Graphics.TOP | Graphics.LEFT);
            g.drawString(GameCanvas.promptTexts[5], boxX + boxW - 5, 80, Graphics.TOP | Graphics.RIGHT);
        } else if (subState == 12) {
            int boxW = GameCanvas.cellSize * 6 + 20;
            int boxX = 128 - boxW >> 1;
            drawButton(g, boxX, 55, boxW, 50, 16777121);
            g.setClip(boxX, 55, boxW, 50);
            g.setFont(GameCanvas.font);
            int firstColor = 0;
            int secondColor = 0;
            // cursor picks the slot that gets the highlight colour; the other slot stays at colour
            // 0.
            if (cursor == 0)
                firstColor = 13565952;
            else
                secondColor = 13565952;
            g.setColor(firstColor);
            g.drawString("<1>", boxX + 10, 80, Graphics.BOTTOM | Graphics.LEFT);
            // A slotLevels value of -1 is shown as an empty slot; any other value is shown as a
            // level.
            if (GameCanvas.slotLevels[0] == -1)
                g.drawString("空", boxX + 10 + GameCanvas.cellSize * 3, 80, Graphics.BOTTOM | Graphics.LEFT);
            else
                g.drawString("等级 " + GameCanvas.slotLevels[0], boxX + 10 + (GameCanvas.cellSize << 1), 80, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(secondColor);
            g.drawString("<2>", boxX + 10, 100, Graphics.BOTTOM | Graphics.LEFT);
            if (GameCanvas.slotLevels[1] == -1)
                g.drawString("空", boxX + 10 + GameCanvas.cellSize * 3, 100, Graphics.BOTTOM | Graphics.LEFT);
            else
                g.drawString("等级 " + GameCanvas.slotLevels[1], boxX + 10 + (GameCanvas.cellSize << 1), 100, Graphics.BOTTOM | Graphics.LEFT);
        } else if (subState == 13 || subState == 14) {
            int boxW = (GameCanvas.cellSize << 3) + 20;
            int boxX = 128 - boxW >> 1;
            drawButton(g, boxX, 55, boxW, 50, 16777121);
            Overlay.resetClip(g);
            g.setColor(7287808);
            g.setFont(GameCanvas.font);
            g.drawString(GameCanvas.promptTexts[17], 64, 78, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(GameCanvas.promptTexts[4], boxX + 5, 80, Graphics.TOP | Graphics.LEFT);
            g.drawString(GameCanvas.promptTexts[5], boxX + boxW - 5, 80, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Opens the teleport list with the cursor on its first entry. The list holds, in table order,
     * only unlocked points whose [3] is 1.
     */
    public static void openTeleportList() {
        teleportCursor = 0;
        teleportOpen = true;
        if (true != false) {
            listedCount = 0;
            for (int point = 0; point < 17; point++) {
                if (unlockedPoints[point] && teleportPoints[point][3] == 1) {
                    listedPoints[listedCount++] = (byte) point;
                }
            }
            return;
        }
    }

    /**
     * Draws the teleport page and then runs updateTeleport in the same frame. It sets inSubMenu on
     * every call, and shows the entry counter and the zone name of the selected destination. In
     * subState 15 it adds the confirm prompt.
     */
    public static void drawTeleport(Graphics g) {
        inSubMenu = true;
        drawFrame(g, 1, 80, 126, 47);
        drawInfoBox(g, 5, 85, 118, 37);
        drawButton(g, 1, 50, 126, 30, 16777121);
        Overlay.setClip(g, 1, 53, 126, 24);
        ColorMath.drawText(g, "选择传送点", 7287808, 16777121, 1, 53, 126, 24, 0, Graphics.VCENTER | Graphics.HCENTER);
        drawArrow(g, 64, 89, false);
        // The counter reads teleportCursor + 1 against listedCount, with glyph 10 between them.
        drawNumber(g, teleportCursor + 1, 60, 88, 0, 1);
        drawNumber(g, listedCount, 60, 88, 0, 2);
        Overlay.setClip(g, 6, 97, 126, 24);
        if (teleportCursor > -1 && listedCount > 0) {
            ColorMath.drawText(g, zoneNames[teleportPoints[listedPoints[teleportCursor]][0]][0], 7287808, 16777121, 1, 97, 126, 24, 0, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (subState == 15) {
            String text = GameCanvas.promptTexts[17];
            int boxW = (GameCanvas.cellSize << 3) + 20;
            int boxX = 128 - boxW >> 1;
            drawButton(g, boxX, 55, boxW, 50, 16777121);
            Overlay.resetClip(g);
            ColorMath.drawText(g, text, 7287808, 16777121, boxX + 5, 60, boxW - 10, 40, 0, Graphics.TOP | Graphics.HCENTER);
            ColorMath.drawText(g, GameCanvas.promptTexts[4], 7287808, 16777121, boxX + 5, 60, boxW - 10, 40, 0, Graphics.BOTTOM | Graphics.LEFT);
            ColorMath.drawText(g, GameCanvas.promptTexts[5], 7287808, 16777121, boxX + 5, 60, boxW - 10, 40, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
        updateTeleport();
    }

    /**
     * Marks the point where the player is, so later lists include it.
     */
    public static void unlockCurrentPoint() {
        unlockedPoints[currentPoint] = true;
    }

    /**
     * Rebuilds listedPoints with every unlocked point, without the [3] filter of openTeleportList.
     * updateTeleport calls it when the list is closed. Its "cannot teleport" bubble covers rows
     * whose [3] is not 1 in such a list.
     */
    public static void listUnlockedPoints() {
        listedCount = 0;
        for (int point = 0; point < 17; point++) {
            if (unlockedPoints[point]) {
                listedPoints[listedCount++] = (byte) point;
            }
        }
    }

    /**
     * Handles teleport input. In subState 0 it moves the cursor, closes the list or picks a
     * destination. In any other subState it waits either for a confirm, which requests the map
     * change, or for back, which returns to the list.
     */
    private static void updateTeleport() {
        if (subState == 0) {
            // Mask 16388 only leaves the sub menu; teleportOpen and the list are left as they are.
            if (GameCanvas.isKeyJustPressed(16388)) {
                inSubMenu = false;
                return;
            }
            if (GameCanvas.isKeyJustPressed(4112)) {
                // The cursor wraps both ways over the listedCount entries.
                if (--teleportCursor < 0)
                    teleportCursor = (byte) (listedCount - 1);
            } else if (GameCanvas.isKeyJustPressed(8256)) {
                if (++teleportCursor > listedCount - 1)
                    teleportCursor = 0;
            } else {
                // Mask 262144 closes the teleport list and leaves listedPoints holding every
                // unlocked point.
                if (GameCanvas.isKeyJustPressed(262144)) {
                    teleportCursor = 0;
                    inSubMenu = false;
                    teleportOpen = false;
                    listUnlockedPoints();
                    return;
                }
                // Picking needs an open list with at least one entry. The current point, and
                // points whose [3] is not 1, are refused with a bubble instead of the prompt.
                if (teleportOpen && listedCount > 0 && (GameCanvas.isKeyJustPressed(131072) || GameCanvas.isKeyJustPressed(65568))) {
                    byte point = listedPoints[teleportCursor];
                    if (point == currentPoint) {
                        GameCanvas.showBubblePrompt("我就在这里！");
                        return;
                    }
                    if (teleportPoints[point][3] == 1) {
                        subState = 15;
                        return;
                    }
                    GameCanvas.showBubblePrompt("无法传送！");
                }
            }
        } else {
            if (GameCanvas.isKeyJustPressed(262144)) {
                subState = 0;
                return;
            }
            if (GameCanvas.isKeyJustPressed(131072) || GameCanvas.isKeyJustPressed(65568)) {
                byte point = listedPoints[teleportCursor];
                // teleportPoints[point][0] is passed as the first argument of requestMapChange,
                // with -1 for the next three arguments and false for both flags.
                GameCanvas.requestMapChange(teleportPoints[point][0], -1, -1, -1, false, false);
                inSubMenu = false;
                teleportOpen = false;
                subState = 0;
            }
        }
    }

    /**
     * Draws the current pet's card at (x, y). The labels come from sprite text, followed by the
     * name (or the dead label while EntityManager.isDead), level, stage against 7, hp, attack,
     * defense, hit and dodge. With no current pet only the labels are drawn.
     */
    private static void drawMonsterPanel(Graphics g, int x, int y) {
        EntityManager pet = EntityManager.current();
        Overlay.resetClip(g);
        drawPanel(g, x + 128 - 33, y + 19, 25, 9, 7287808, 7287808);
        drawSpriteText(g, 33, x + 39 - 33, y + 33, 0, Graphics.TOP | Graphics.LEFT);
        drawSpriteText(g, 6, x + 100 - 30, y + 8 + 9, 0, Graphics.TOP | Graphics.LEFT);
        drawSpriteText(g, 10, x + 100 - 30, y + 28 + 5, 0, Graphics.TOP | Graphics.LEFT);
        drawSpriteText(g, 12, x + 12 - 6, y + 49, 0, Graphics.TOP | Graphics.LEFT);
        drawSpriteText(g, 13, x + 90 - 25, y + 49, 0, Graphics.TOP | Graphics.LEFT);
        drawSpriteText(g, 34, x + 12 - 6, y + 65, 11, Graphics.TOP | Graphics.LEFT);
        drawSpriteText(g, 35, x + 90 - 25, y + 65, 11, Graphics.TOP | Graphics.LEFT);
        if (pet != null) {
            g.setClip(x + 39 - 33, y + 10, 60, 20);
            if (EntityManager.isDead)
                ColorMath.drawText(g, "死亡", 7287808, 16777121, x + 39 - 33, y + 10, 60, 20, 0, Graphics.VCENTER | Graphics.HCENTER);
            else
                ColorMath.drawText(g, pet.name, 7287808, 16777121, x + 39 - 33, y + 10, 60, 20, 0, Graphics.VCENTER | Graphics.HCENTER);
            drawNumber(g, pet.level, x + 144 - 36, y + 11 + 9, 0, 7);
            drawNumber(g, pet.stage, x + 83 - 33, y + 28 + 8, 0, 1);
            drawNumber(g, 7, x + 83 - 33, y + 28 + 8, 0, 2);
            drawNumber(g, pet.hp, x + 159 - 33 - 7, y + 28 + 8, 0, 1);
            drawNumber(g, pet.attack, x + 74 - 33 + 19, y + 52, 0, 1);
            drawNumber(g, pet.defense, x + 159 - 33 - 7, y + 52, 0, 1);
            drawNumber(g, pet.hit, x + 74 - 33 + 19, y + 68, 0, 1);
            drawNumber(g, pet.dodge, x + 159 - 33 - 7, y + 68, 0, 1);
        }
    }

    /**
     * Draws a 7 x 7 legend square: a colour 0 border around a 5 x 5 fill of color. size is not
     * read.
     */
    private static void drawSquare(Graphics g, int x, int y, int size, int color) {
        g.setColor(0);
        g.fillRect(x, y, 7, 7);
        g.setColor(color);
        g.fillRect(x + 1, y + 1, 5, 5);
    }

    /**
     * Shop (shopMode) and pet storage (petStorageMode) screens. Each one draws and then runs its
     * own input in the same frame.
     */
    public static void drawMenu(Graphics g) {
        if (shopMode) {
            // The shop's first level shows its two-entry list. Tab 0 buys from shopStock; tab 1
            // sells from the bag through drawBag.
            if (!inSubMenu) {
                drawBackdrop(g, 1, 1, 126, 158);
                drawList(g, false, shopTabLabels);
            } else {
                drawBackdrop(g, 1, 1, 126, 158);
                if (tab == 0) {
                    drawFrame(g, 1, baseY, 126, 50);
                    drawTab(g, 4, baseY + 17, 0, 0);
                    drawTab(g, 34, baseY + 17, 1, 1);
                    drawTab(g, 64, baseY + 17, 2, 2);
                    drawTab(g, 94, baseY + 17, 3, 3);
                    // The stock row is 20 px high, placed 4 px above baseY + 23.
                    int rowY = baseY + 23 - 4;
                    int rowX = 0;
                    g.setClip(rowX, rowY, 128, 20);
                    g.setColor(7287808);
                    g.drawRect(rowX, rowY, 127, 19);
                    g.setColor(16777121);
                    g.fillRect(rowX + 1, rowY + 1, 126, 18);
                    // Seven 18 px cells. Each cell shows stockList[listOffset + cell] and stays
                    // blank past the end of the list.
                    for (int cell = 0; cell < 7; cell++) {
                        int cellY = rowY + 2;
                        int cellX = rowX + 2 + cell * 18;
                        g.setColor(0);
                        g.fillRect(cellX, cellY, 16, 16);
                        g.setColor(15312736);
                        g.fillRect(cellX + 16, cellY, 1, 17);
                        g.fillRect(cellX, cellY + 16, 16, 1);
                        if (listOffset + cell < stockCount) {
                            short code = stockList[listOffset + cell];
                            // A code splits into type code / 1000 and id code % 1000 to look up
                            // the icon.
                            GameCanvas.drawIconClipped(g, Inventory.iconOf(code / 1000, code % 1000), cellX, cellY);
                        }
                    }
                    // The counter shows the 1-based selected index against stockCount, or 0 when
                    // nothing is selected.
                    drawNumber(g, selectedIndex < 0 ? 0 : selectedIndex + 1, 111, baseY + 35 + 5, 0, 1);
                    drawNumber(g, stockCount, 111, baseY + 35 + 5, 0, 2);
                    if (selectedIndex > -1) {
                        // The cursor sits at colOffset * 18 on the row. With no selection it sits
                        // on category tab selectedCategory, and tabs are 30 px apart.
                        drawCursor(g, 0 + colOffset * 18, baseY + 23 - 4);
                    } else if (inSubMenu) {
                        drawCursor(g, 15 + selectedCategory % 4 * 30, baseY - 1);
                    }
                    int infoY = baseY + 50 + 2;
                    drawFrame(g, 1, infoY, 126, 108);
                    drawInfoBox(g, 5, infoY + 5, 107, 81);
                    int textY = infoY + 7;
                    int textX = 7;
                    // Text for the selected stock entry is built only on a frame where
                    // needsRefresh is set. It shows the name, then either the price, level and
                    // stats, or for type 0 the hint and description.
                    if (selectedIndex != -1 && selectedIndex < stockCount) {
                        Overlay.setClip(g, textX, textY, 103, 76);
                        int offX = textX + 2;
                        int offY = textY + 2;
                        if (needsRefresh) {
                            needsRefresh = false;
                            int type = stockList[selectedIndex] / 1000;
                            int id = stockList[selectedIndex] % 1000;
                            String str = "`sH" + Inventory.nameOf(type, id) + "`d";
                            if (type != 0) {
                                String levelColor;
                                // 等级不足时用红色显示
                                if (Inventory.levelOf(stockList[selectedIndex]) > GameCanvas.hero.level) {
                                    levelColor = "`cff0000";
                                } else {
                                    levelColor = "`d";
                                }
                                if (shopMode) {
                                    str += "\n单价:" + Inventory.priceOf(stockList[selectedIndex]) + "`d";
                                }
                                if (Inventory.isEquipmentType(type)) {
                                    str += "\n" + levelColor + "等级:" + Inventory.levelOf(stockList[selectedIndex]) + "`d";
                                }
                                short statCount = Inventory.statCountOf(type, id);
                                for (int row = 0; row < statCount; row++) {
                                    str += "\n" + statName(Inventory.statTypeOf(type, id, row));
                                    str += "`sR+" + Inventory.statValueOf(type, id, row) + "`d";
                                }
                            } else {
                                str += "\n";
                                if (Inventory.isPetEgg(type, id)) {
                                    str += "`cff0000" + EntityManager.hintFor(id) + "`d";
                                }
                                if (Inventory.descriptionIndexOf(id) > -1) {
                                    str += Inventory.description(Inventory.descriptionIndexOf(id));
                                }
                            }
                            showPanel(null, str, offX, offY, 99, 72, 7287808, false);
                            configureBar(infoBar, 2, 81, 1, scrollMax() / lineHeight() + 1);
                        }
                    }
                    // Here the panel is painted before updateInput runs, the reverse of the order
                    // in render.
                    if (selectedIndex > -1) {
                        draw(g);
                        updateInput();
                        infoBar.paint(g, 118, infoY + 7, scrollOffset() / lineHeight());
                    }
                    // With no entry selected, the box shows the category name instead.
                    if (inSubMenu && selectedIndex == -1 && selectedCategory > -1) {
                        ColorMath.drawText(g, categoryNames[selectedCategory], 7287808, 14869218, 8, infoY + 5, 104, 81, 0, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    infoY += 108;
                    if (panels != null) {
                        drawNumber(g, scrollOffset() / lineHeight() + 1, 114, infoY - 13, 0, 1);
                        drawNumber(g, scrollMax() / lineHeight() + 1, 114, infoY - 13, 0, 2);
                    }
                    drawPanel(g, 22, infoY - 16, 52, 9, 7287808, 7287808);
                    drawNumber(g, GameCanvas.hero.gold, 71, infoY - 15, 0, 1);
                    drawCoinIcon(g, 9, infoY - 20);
                    drawOptionList(g);
                    // The buy prompt shows in subState 10, using quantity.
                    if (subState == 10) {
                        drawAmountPrompt(g, 10, quantity);
                    }
                } else {
                    drawBag(g);
                }
            }
            // Shop input runs after drawing, on every frame the shop is open.
            updateShop();
            return;
        }
        if (petStorageMode) {
            if (!inSubMenu) {
                drawBackdrop(g, 1, 1, 126, 158);
                drawList(g, true, petStorageTabLabels);
            } else {
                drawBackdrop(g, 1, 1, 126, 158);
                // Pet storage tab 0 shows the current pet card, the details of the selected stored
                // pet and the row of storage cells.
                if (tab == 0) {
                    drawFrame(g, 1, baseY, 126, 87);
                    if (EntityManager.isDead)
                        drawSwatch(g, 3, baseY + 6, 121, 75, 11053994);
                    else
                        drawSwatch(g, 3, baseY + 6, 121, 75, 16777121);
                    drawMonsterPanel(g, 1, baseY);
                    int infoY = baseY + 87 + 2;
                    drawFrame(g, 1, infoY, 126, 92);
                    drawInfoBox(g, 3, infoY + 3, 121, 84);
                    EntityManager pet;
                    // Storage cell n shows petAt(n + 1), the same offset that summon and dismiss
                    // use in updatePetStorage.
                    if (selectedIndex > -1 && (pet = EntityManager.petAt(selectedIndex + 1)) != null) {
                        g.setClip(10, infoY + 7, 65, 23);
                        ColorMath.drawText(g, pet.name, 7287808, 16777121, 10, infoY + 7, 65, 23, 0, Graphics.VCENTER | Graphics.HCENTER);
                        drawSpriteText(g, 33, 71, infoY + 7, 0, Graphics.TOP | Graphics.LEFT);
                        drawSpriteText(g, 6, 8, infoY + 32, 11, Graphics.TOP | Graphics.LEFT);
                        drawSpriteText(g, 10, 66, infoY + 32, 11, Graphics.TOP | Graphics.LEFT);
                        drawSpriteText(g, 12, 8, infoY + 46, 0, Graphics.TOP | Graphics.LEFT);
                        drawSpriteText(g, 13, 66, infoY + 46, 0, Graphics.TOP | Graphics.LEFT);
                        drawNumber(g, pet.stage, 121, infoY + 10, 0, 1);
                        drawNumber(g, pet.level, 61, infoY + 35, 0, 1);
                        drawNumber(g, pet.hp, 121, infoY + 35, 0, 1);
                        drawNumber(g, pet.attack, 61, infoY + 49, 0, 1);
                        drawNumber(g, pet.defense, 121, infoY + 49, 0, 1);
                    } else if (inSubMenu) {
                        ColorMath.drawText(g, "空", 7287808, 14869218, 8, infoY + 3, 107, 49, 0, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (selectedIndex < 0) {
                        ColorMath.drawText(g, "宠物仓库", 7287808, 14869218, 8, infoY + 3, 107, 49, 0, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    // The storage cells sit at the bottom of the info frame, and the cursor
                    // follows selectedIndex in 18 px steps.
                    drawSlotRow(g, 0, infoY + 63);
                    if (selectedIndex > -1)
                        drawCursor(g, 0 + selectedIndex * 18, infoY + 63);
                    drawOptionList(g);
                } else {
                    drawBag(g);
                }
            }
            // Pet storage input runs after drawing, on every frame the screen is open.
            updatePetStorage();
        }
    }

    /**
     * Points stockList at the shared table row itself and resets tab to 0.
     */
    private static void selectCategory(int category) {
        stockList = null;
        stockCount = (short) (stockList = shopStock[category]).length;
        tab = 0;
    }

    /**
     * Draws the amount box for buying (mode 10) or selling (mode 9). It shows the prompt text,
     * promptTexts[4] and [5] in the bottom corners, the total unitPrice * amount beside the coin,
     * and the amount centred under an animated arrow. Buying 4 at a price of 30 shows 120.
     */
    private static void drawAmountPrompt(Graphics g, int mode, int amount) {
        int boxW = (GameCanvas.cellSize << 3) + 20;
        int boxX = 128 - boxW >> 1;
        drawButton(g, boxX, 45, boxW, 70, 16777121);
        Overlay.resetClip(g);
        if (mode == 9) {
            ColorMath.drawText(g, GameCanvas.promptTexts[8], 7287808, 16777121, boxX + 5, 50, boxW - 10, 60, 0, Graphics.TOP | Graphics.HCENTER);
        } else if (mode == 10) {
            ColorMath.drawText(g, GameCanvas.promptTexts[7], 7287808, 16777121, boxX + 5, 50, boxW - 10, 60, 0, Graphics.TOP | Graphics.HCENTER);
        }
        ColorMath.drawText(g, GameCanvas.promptTexts[4], 7287808, 16777121, boxX + 5, 50, boxW - 10, 60, 0, Graphics.BOTTOM | Graphics.LEFT);
        ColorMath.drawText(g, GameCanvas.promptTexts[5], 7287808, 16777121, boxX + 5, 50, boxW - 10, 60, 0, Graphics.BOTTOM | Graphics.RIGHT);
        drawCoinIcon(g, boxX + 10, 73);
        drawNumber(g, unitPrice * amount, boxX + 10 + 15, 78, 0, 0);
        drawArrow(g, boxX + (boxW >> 1), 100, true);
        drawNumber(g, amount, boxX + (boxW >> 1), 99, 0, 7);
    }

    /**
     * Handles shop input. On the list, keys 16388 and 33024 both toggle tab between 0 and 1, the
     * enter mask opens the tab, and 262144 closes the shop. Inside, tab 0 runs the buy logic
     * below, and tab 1 hands the bag to updateItemActions.
     */
    private static void updateShop() {
        if (!inSubMenu) {
            slideTime = 0;
            baseY = 0;
            if (GameCanvas.isKeyJustPressed(196640)) {
                inSubMenu = true;
                // Buying starts on the category tabs, with the weapons row and no entry selected.
                if (tab == 0) {
                    selectedIndex = -1;
                    selectedCategory = 0;
                    selectCategory(0);
                    return;
                }
                // Selling starts on bag slot 0, with fresh bar settings and the info text still to
                // be built.
                if (tab == 1) {
                    selectedIndex = 0;
                    needsRefresh = true;
                    configureBar(scrollBar, 2, 80, 1, 5);
                    configureBar(infoBar, 2, 60, 1, 1);
                }
            } else {
                if (GameCanvas.isKeyJustPressed(16388)) {
                    tab = 1 - tab;
                    return;
                }
                if (GameCanvas.isKeyJustPressed(33024)) {
                    tab = 1 - tab;
                    return;
                }
                if (GameCanvas.isKeyJustPressed(262144)) {
                    tab = 0;
                    cursor = 0;
                    shopMode = false;
                    menuOpened = false;
                    GameCanvas.closeMenu();
                }
            }
            return;
        }
        if (tab == 0) {
            if (subState == 10) {
                // The left key lowers quantity but not below 1. The right key raises it up to 99,
                // except for equipment, where it resets to 1.
                if (GameCanvas.isKeyJustPressed(4112)) {
                    if (--quantity < 1)
                        quantity = 1;
                } else if (GameCanvas.isKeyJustPressed(8256)) {
                    // 装备类只能买一件
                    if (Inventory.isEquipmentType(stockList[pendingSlot] / 1000)) {
                        quantity = 1;
                        return;
                    }
                    if (++quantity > 99)
                        quantity = 99;
                } else {
                    if (GameCanvas.isKeyJustPressed(131072) || GameCanvas.isKeyJustPressed(65568)) {
                        int total;
                        // Price 30 and quantity 4 cost 120. With only 100 gold the bubble
                        // promptTexts[12] shows and the prompt stays open.
                        if ((total = Inventory.priceOf(stockList[pendingSlot]) * quantity) > GameCanvas.hero.gold) {
                            GameCanvas.showBubblePrompt(GameCanvas.promptTexts[12]);
                            return;
                        }
                        // Gold is taken only after addItem accepts the items, and only when the
                        // total is above 0. A refused add shows promptTexts[11]. Both paths close
                        // the prompt.
                        if (GameCanvas.hero.addItem(stockList[pendingSlot] / 1000, stockList[pendingSlot] % 1000, quantity)) {
                            if (total > 0)
                                GameCanvas.hero.spendGold(total);
                            GameCanvas.showBubblePrompt("交易成功");
                        } else {
                            GameCanvas.showBubblePrompt(GameCanvas.promptTexts[11]);
                        }
                        quantity = 1;
                        pendingSlot = -1;
                        subState = 0;
                        return;
                    }
                    if (GameCanvas.isKeyJustPressed(262144)) {
                        subState = 0;
                        pendingSlot = -1;
                        quantity = 1;
                    }
                }
            } else if (GameCanvas.isKeyJustPressed(16388)) {
                // 16388 leaves the stock row for the category tabs; 33024 enters the row at entry
                // 0.
                if (selectedIndex > -1) {
                    selectedIndex = -1;
                    colOffset = 0;
                    listOffset = 0;
                    reset();
                }
            } else if (GameCanvas.isKeyJustPressed(33024)) {
                if (selectedIndex == -1) {
                    selectedIndex = 0;
                    colOffset = 0;
                    listOffset = 0;
                    reset();
                    needsRefresh = true;
                }
            } else if (GameCanvas.isKeyJustPressed(4112)) {
                if (selectedIndex == -1) {
                    if (--selectedCategory < 0)
                        selectedCategory = 3;
                    selectCategory(selectedCategory);
                    return;
                }
                // Left mirrors right: at column 0 the window scrolls back while listOffset is
                // above 0. The info text is rebuilt only when the selection actually changed.
                int previous = selectedIndex;
                if (--colOffset < 0) {
                    colOffset = 0;
                    if (listOffset > 0)
                        listOffset--;
                }
                if (--selectedIndex < 0)
                    selectedIndex = 0;
                if (previous != selectedIndex) {
                    reset();
                    needsRefresh = true;
                }
            } else if (GameCanvas.isKeyJustPressed(8256)) {
                if (selectedIndex == -1) {
                    if (++selectedCategory > 3)
                        selectedCategory = 0;
                    selectCategory(selectedCategory);
                    return;
                }
                int previous = selectedIndex;
                // Moving right past column 6 scrolls the window while listOffset < stockCount - 7.
                // With 10 items listOffset stops at 3, which shows items 3-9.
                if (++colOffset > 6) {
                    colOffset = 6;
                    if (listOffset < stockCount - 7)
                        listOffset++;
                }
                if (++selectedIndex > stockCount - 1)
                    selectedIndex = stockCount - 1;
                if (previous != selectedIndex) {
                    reset();
                    needsRefresh = true;
                }
            } else if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
                if (GameCanvas.isKeyJustPressed(262144)) {
                    inSubMenu = false;
                    selectedIndex = -1;
                    colOffset = 0;
                    listOffset = 0;
                    reset();
                }
            } else if (selectedIndex < stockCount && selectedIndex > -1) {
                subState = 10;
                pendingSlot = selectedIndex;
                quantity = 1;
                unitPrice = Inventory.priceOf(stockList[pendingSlot]);
            }
            return;
        }
        updateItemActions();
    }

    /**
     * Draws the seven storage cells. Cells below petCount - 1 get one fill and the rest get
     * another. Cell n shows the image of petAt(n + 1) when that pet has an iconIndex above -1 and
     * its emote sheet is loaded.
     */
    private static void drawSlotRow(Graphics g, int x, int y) {
        g.setClip(x, y, 128, 20);
        g.setColor(7287808);
        g.drawRect(x, y, 127, 19);
        g.setColor(16777121);
        g.fillRect(x + 1, y + 1, 126, 18);
        for (int cell = 0; cell < 7; cell++) {
            if (cell < EntityManager.petCount - 1) {
                g.setColor(0);
            } else {
                g.setColor(16768392);
            }
            g.fillRect(x + 2 + cell * 18, y + 2, 16, 16);
            g.setColor(15312736);
            g.fillRect(x + 2 + cell * 18 + 16, y + 2, 1, 17);
            g.fillRect(x + 2 + cell * 18, y + 2 + 16, 16, 1);
            int icon;
            if (EntityManager.petAt(cell + 1) != null && (icon = EntityManager.petAt(cell + 1).iconIndex) > -1 && GameCanvas.emoteSheets[icon] != null) {
                Overlay.drawImage(g, GameCanvas.emoteSheets[icon], 0, x + 2 + cell * 18, y + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Handles pet storage input, structured like updateShop. On the list it toggles tab, enters a
     * page or closes the screen. Tab 0 selects a storage cell and runs its option list, and tab 1
     * hands the bag to updateItemActions.
     */
    private static void updatePetStorage() {
        if (!inSubMenu) {
            slideTime = 0;
            baseY = 0;
            if (GameCanvas.isKeyJustPressed(196640)) {
                inSubMenu = true;
                if (tab == 0) {
                    // The storage page starts on cell 0.
                    selectedIndex = 0;
                    return;
                }
                if (tab == 1) {
                    selectedIndex = 0;
                    needsRefresh = true;
                    configureBar(scrollBar, 2, 80, 1, 5);
                    configureBar(infoBar, 2, 60, 1, 1);
                }
            } else {
                if (GameCanvas.isKeyJustPressed(16388)) {
                    tab = 1 - tab;
                    return;
                }
                if (GameCanvas.isKeyJustPressed(33024)) {
                    tab = 1 - tab;
                    return;
                }
                if (GameCanvas.isKeyJustPressed(262144)) {
                    tab = 0;
                    cursor = 0;
                    petStorageMode = false;
                    menuOpened = false;
                    GameCanvas.closeMenu();
                }
            }
            return;
        }
        if (tab == 0) {
            // Option list for a storage cell. Confirming sets subState to the chosen row's state,
            // and the blocks below act on it in the same frame.
            if (subState == 15) {
                if (GameCanvas.isKeyJustPressed(33024)) {
                    if (++cursor > optionCount - 1)
                        cursor = 0;
                } else if (GameCanvas.isKeyJustPressed(16388) && --cursor < 0) {
                    cursor = optionCount - 1;
                }
                if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
                    if (GameCanvas.isKeyJustPressed(262144)) {
                        subState = 0;
                        optionCount = 0;
                        lastSelected = -1;
                    }
                } else {
                    subState = options[cursor][1];
                    optionCount = 0;
                }
                if (subState == 17) {
                    // Both option sets start with the summon row (state 17). Cell lastSelected is
                    // pet lastSelected + 1, the same offset the drawing uses.
                    EntityManager.summon(lastSelected + 1);
                    optionCount = 0;
                    lastSelected = -1;
                    subState = 0;
                    GameCanvas.hero.recalcStats();
                    return;
                }
                if (subState == 3) {
                    // State 3 is offered only for a cell that holds a pet (set 9).
                    EntityManager.dismiss(lastSelected + 1);
                    optionCount = 0;
                    lastSelected = -1;
                    subState = 0;
                    return;
                }
                if (subState == 0) {
                    optionCount = 0;
                    lastSelected = -1;
                }
            } else {
                if (GameCanvas.isKeyJustPressed(16388)) {
                    slideTime = 0;
                    baseY = 0;
                    return;
                }
                if (GameCanvas.isKeyJustPressed(33024)) {
                    selectedIndex = 0;
                    slideTime = 0;
                    baseY = -20;
                    return;
                }
                // Cells run from 0 to petCount - 2, the cells that drawSlotRow draws in the first
                // fill.
                if (GameCanvas.isKeyJustPressed(4112)) {
                    if (--selectedIndex < 0)
                        selectedIndex = 0;
                } else if (GameCanvas.isKeyJustPressed(8256)) {
                    if (++selectedIndex > EntityManager.petCount - 2)
                        selectedIndex = EntityManager.petCount - 2;
                } else if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
                    if (GameCanvas.isKeyJustPressed(262144)) {
                        inSubMenu = false;
                        selectedIndex = -1;
                        slideTime = 0;
                        baseY = 0;
                    }
                } else if (selectedIndex < EntityManager.petCount - 1 && selectedIndex > -1) {
                    subState = 15;
                    lastSelected = selectedIndex;
                    cursor = 0;
                    if (EntityManager.petAt(selectedIndex + 1) == null) {
                        setOptions(10);
                        return;
                    }
                    setOptions(9);
                }
            }
            return;
        }
        updateItemActions();
    }

    /**
     * Draws the main menu. Outside a sub menu it shows the page list; inside, the page for tab: 0
     * attributes and points, 1 bag, 2 skills, 3 quests, 4 pet growth, 5 system. Several pages
     * build their info text when needsRefresh is set and paint open boxes through render.
     */
    public static void drawStatus(Graphics g) {
        if (!inSubMenu) {
            drawBackdrop(g, 1, 1, 126, 158);
            drawList(g, false, mainTabLabels);
            return;
        }
        drawBackdrop(g, 1, 1, 126, 158);
        switch (tab) {
            case 0: {
                int buttonsY = baseY + 140;
                // The confirm buttons and row 3 exist only while some stat has pending points.
                hasPendingPoints = false;
                for (int stat = 0; stat < pendingPoints.length; stat++) {
                    if (pendingPoints[stat] > 0) {
                        hasPendingPoints = true;
                        break;
                    }
                }
                drawFrame(g, 1, baseY, 126, 63);
                Overlay.resetClip(g);
                drawPanel(g, 81, baseY + 6, 31, 9, 7287808, 7287808);
                drawTab(g, 65, baseY + 38, 0, 0);
                drawTab(g, 94, baseY + 38, 2, 2);
                drawTab(g, 65, baseY + 38 + 18, 1, 1);
                drawTab(g, 94, baseY + 38 + 18, 3, 3);
                drawSpriteText(g, 6, 53, baseY + 4, 0, Graphics.TOP | Graphics.LEFT);
                drawSpriteText(g, 10, 3, baseY + 24, 0, Graphics.TOP | Graphics.LEFT);
                drawSpriteText(g, 11, 3, baseY + 43, 0, Graphics.TOP | Graphics.LEFT);
                drawNumber(g, GameCanvas.hero.level, 97, baseY + 7, 0, 7);
                drawNumber(g, GameCanvas.hero.hp, 42, baseY + 28, 0, 1);
                drawNumber(g, GameCanvas.hero.getMaxHp(), 42, baseY + 28, 0, 2);
                drawNumber(g, GameCanvas.hero.mp, 42, baseY + 47, 0, 1);
                drawNumber(g, GameCanvas.hero.getMaxMp(), 42, baseY + 47, 0, 2);
                int statY = baseY + 63 + 1;
                drawFrame(g, 1, statY, 126, 29);
                drawSpriteText(g, 12, 3, statY + 2, 0, Graphics.TOP | Graphics.LEFT);
                drawSpriteText(g, 13, 3, statY + 15, 0, Graphics.TOP | Graphics.LEFT);
                drawSpriteText(g, 15, 62, statY + 2, 0, Graphics.TOP | Graphics.LEFT);
                drawSpriteText(g, 14, 62, statY + 15, 0, Graphics.TOP | Graphics.LEFT);
                drawNumber(g, GameCanvas.hero.getAttack(), 48, statY + 5, 0, 7);
                drawNumber(g, GameCanvas.hero.getDefense(), 48, statY + 18, 0, 7);
                drawNumber(g, GameCanvas.hero.getCritRate(), 117, statY + 5, 0, 1);
                drawUnitIcon(g, 117, statY + 5, 0);
                drawNumber(g, GameCanvas.hero.getCritPower(), 117, statY + 18, 0, 1);
                drawUnitIcon(g, 117, statY + 18, 0);
                int pointsY = statY + 29 + 1;
                drawFrame(g, 1, pointsY, 126, 58);
                int left = 1;
                Overlay.resetClip(g);
                g.setColor(10447671);
                g.fillRect(left, pointsY + 14, 126, 1);
                g.fillRect(left, pointsY + 28, 126, 1);
                g.fillRect(left, pointsY + 42, 126, 1);
                drawPanel(g, left + 33, pointsY + 4, 23, 9, 7287808, 7287808);
                drawPanel(g, left + 33, pointsY + 4 + 14, 23, 9, 7287808, 7287808);
                drawPanel(g, left + 33, pointsY + 4 + 28, 23, 9, 7287808, 7287808);
                drawPanel(g, left + 152 - 48 + 2, pointsY + 4, 16, 9, 7287808, 7287808);
                drawPanel(g, left + 152 - 48 + 2, pointsY + 4 + 14, 16, 9, 7287808, 7287808);
                drawPanel(g, left + 152 - 48 + 2, pointsY + 4 + 28, 16, 9, 7287808, 7287808);
                drawPanel(g, left + 136 - 48 + 12, pointsY + 4 + 42, 23, 9, 7287808, 7287808);
                drawSpriteText(g, 7, left + 12 - 48 + 38, pointsY + 2, 0, Graphics.TOP | Graphics.LEFT);
                drawSpriteText(g, 8, left + 12 - 48 + 38, pointsY + 2 + 14, 0, Graphics.TOP | Graphics.LEFT);
                drawSpriteText(g, 9, left + 12 - 48 + 38, pointsY + 2 + 28, 0, Graphics.TOP | Graphics.LEFT);
                drawSpriteText(g, 16, left + 76 - 48 + 12 + 15, pointsY + 2 + 42, 0, Graphics.TOP | Graphics.LEFT);
                drawNumber(g, GameCanvas.hero.constitution, left + 45, pointsY + 5, 0, 7);
                drawNumber(g, GameCanvas.hero.power, left + 45, pointsY + 5 + 14, 0, 7);
                drawNumber(g, GameCanvas.hero.agility, left + 45, pointsY + 5 + 28, 0, 7);
                drawNumber(g, 12, left + 110 - 48 + 10, pointsY + 5, 0, 6);
                drawNumber(g, 12, left + 110 - 48 + 10, pointsY + 5 + 14, 0, 6);
                drawNumber(g, 12, left + 110 - 48 + 10, pointsY + 5 + 28, 0, 6);
                drawNumber(g, GameCanvas.hero.constitutionBonus, left + 118 - 48 + 10, pointsY + 5, 0, 0);
                drawNumber(g, GameCanvas.hero.powerBonus, left + 118 - 48 + 10, pointsY + 5 + 14, 0, 0);
                drawNumber(g, GameCanvas.hero.agilityBonus, left + 118 - 48 + 10, pointsY + 5 + 28, 0, 0);
                // A marker flags each stat that has queued points.
                if (pendingPoints[0] > 0) {
                    drawMarker(g, left + 140 - 48 + 2, pointsY + 3, 0);
                }
                if (pendingPoints[1] > 0) {
                    drawMarker(g, left + 140 - 48 + 3, pointsY + 3 + 14, 0);
                }
                if (pendingPoints[2] > 0) {
                    drawMarker(g, left + 140 - 48 + 2, pointsY + 3 + 28, 0);
                }
                drawNumber(g, pendingPoints[0], left + 152 + 10 - 48 + 1, pointsY + 5, 0, 7);
                drawNumber(g, pendingPoints[1], left + 152 + 10 - 48 + 1, pointsY + 5 + 14, 0, 7);
                drawNumber(g, pendingPoints[2], left + 152 + 10 - 48 + 1, pointsY + 5 + 28, 0, 7);
                drawNumber(g, GameCanvas.hero.attributePoints, left + 154 - 48 + 6, pointsY + 5 + 42, 0, 0);
                // Row selectedIndex gets the animated arrow, and the other rows the still one.
                for (int row = 0; row < 3; row++) {
                    if (row == selectedIndex) {
                        drawArrow(g, left + 45, pointsY + 6 + row * 14, true);
                    } else {
                        drawArrow(g, left + 45, pointsY + 6 + row * 14, false);
                    }
                }
                int goldY = pointsY + 58 + 2;
                drawFrame(g, 1, goldY, 126, 25);
                drawPanel(g, 68, goldY + 9, 52, 9, 7287808, 7287808);
                drawNumber(g, GameCanvas.hero.gold, 117, goldY + 10, 0, 1);
                drawCoinIcon(g, 55, goldY + 5);
                // On row 3 the pointer marks yes or no; on other rows the buttons show without a
                // pointer.
                if (hasPendingPoints) {
                    if (selectedIndex == 3) {
                        drawConfirmButtons(g, 5, buttonsY, yesSelected ? 0 : 1);
                        break;
                    }
                    drawConfirmButtons(g, 5, buttonsY, -1);
                }
                return;
            }
            case 1:
                drawBag(g);
                return;
            case 2: {
                hasPendingPoints = false;
                for (int skill = 0; skill < pendingSkillPoints.length; skill++) {
                    if (pendingSkillPoints[skill] > 0) {
                        hasPendingPoints = true;
                        break;
                    }
                }
                // For a learned skill the text gives its cost and cooldown, otherwise the
                // unlearned label, then the description. The bar pages are set only while the text
                // is being read (subState 2).
                if (needsRefresh && selectedIndex > -1) {
                    needsRefresh = false;
                    String skillName = GameData.skillNames[selectedIndex];
                    String header;
                    if (GameCanvas.hero.skillLevels[selectedIndex] > 0) {
                        header = skillName + "：" + "消耗：" + GameCanvas.hero.getSkillCost(selectedIndex) + "，" + "冷却："
                                + GameCanvas.hero.getSkillRemaining(selectedIndex) + "秒" + "，";
                    } else {
                        header = skillName + "：" + unlearnedLabel + "，";
                    }
                    showPanel(null, header + GameData.skillDescriptions[selectedIndex], 10, baseY + 135 + 10, 100, 39, 7287808, false);
                    if (subState == 2) {
                        configureBar(scrollBar, 2, 42, 1, scrollMax() / lineHeight() + 1);
                    }
                }
                drawFrame(g, 1, baseY, 126, 135);
                g.setColor(7287808);
                g.drawRect(5, baseY + 4, 116, 94);
                g.setColor(16777121);
                g.drawRect(6, baseY + 5, 114, 92);
                drawSkillGrid(g, 9, baseY + 7);
                int costY = baseY + 95 + 5 + 2;
                int costX = 5;
                drawSpriteText(g, 16, costX + 92 - 48, costY + 15, 0, Graphics.TOP | Graphics.LEFT);
                drawPanel(g, costX + 92 + 46 - 48, costY + 15 + 2, 27, 9, 7287808, 7287808);
                drawNumber(g, GameCanvas.hero.skillPoints, costX + 92 + 46 + 14 - 48, costY + 15 + 3, 0, 7);
                if (selectedIndex > -1 && selectedIndex < 9 && GameCanvas.hero.skillLevels[selectedIndex] < 10) {
                    drawSpriteText(g, 39, costX, costY, 0, Graphics.TOP | Graphics.LEFT);
                    drawUnitIcon(g, costX + 23, costY, 3);
                    int entryX = costX + 31;
                    // Each non-zero requirement for the next level takes a 43 px entry starting at
                    // costX + 31. So a skill that needs only power and agility shows those two
                    // side by side.
                    int cost;
                    if ((cost = costOf(selectedIndex, 0)) > 0) {
                        drawSpriteText(g, 7, entryX, costY, 0, Graphics.TOP | Graphics.LEFT);
                        drawPanel(g, entryX + 24, costY + 2, 18, 9, 7287808, 7287808);
                        drawNumber(g, cost, entryX + 24 + 9, costY + 3, 0, 7);
                        entryX += 43;
                    }
                    if ((cost = costOf(selectedIndex, 1)) > 0) {
                        drawSpriteText(g, 8, entryX, costY, 0, Graphics.TOP | Graphics.LEFT);
                        drawPanel(g, entryX + 24, costY + 2, 18, 9, 7287808, 7287808);
                        drawNumber(g, cost, entryX + 24 + 9, costY + 3, 0, 7);
                        entryX += 43;
                    }
                    if ((cost = costOf(selectedIndex, 2)) > 0) {
                        drawSpriteText(g, 9, entryX, costY, 0, Graphics.TOP | Graphics.LEFT);
                        drawPanel(g, entryX + 24, costY + 2, 18, 9, 7287808, 7287808);
                        drawNumber(g, cost, entryX + 24 + 9, costY + 3, 0, 7);
                    }
                }
                int cursorTop = baseY + 8;
                int cursorLeft = 9;
                if (selectedIndex > -1 && selectedIndex < 9) {
                    // The cursor cell mirrors the grid, so skill 5 is at column 2, row 1.
                    drawCursor(g, cursorLeft + selectedIndex % 3 * 36 + 8, cursorTop + selectedIndex / 3 * 30);
                }
                int infoY = baseY + 135 + 2;
                drawFrame(g, 1, infoY, 126, 67);
                drawInfoBox(g, 5, infoY + 5, 107, 44);
                // render runs updateInput and then draws the skill info panel, if one is open.
                render(g);
                if (subState == 2) {
                    scrollBar.paint(g, 118, infoY + 7, scrollOffset() / lineHeight());
                    drawNumber(g, scrollOffset() / lineHeight() + 1, 114, infoY + 52, 0, 1);
                    drawNumber(g, scrollMax() / lineHeight() + 1, 114, infoY + 52, 0, 2);
                    drawPointer(g, scrollBar.arrowX(), scrollBar.arrowY(), false);
                } else if (selectedIndex > -1) {
                    Overlay.setClip(g, 8, infoY + 8, 101, 38);
                    g.setColor(7287808);
                    g.setFont(GameCanvas.font);
                    if (GameCanvas.hero.skillLevels[selectedIndex] > 0) {
                        g.drawString(GameData.skillNames[selectedIndex], 61, infoY + 8, Graphics.TOP | Graphics.HCENTER);
                        ColorMath.drawText(g, "耗" + GameCanvas.hero.getSkillCost(selectedIndex),
                                7287808, 16777121, 8, infoY + 8, 101, 38, 0, Graphics.BOTTOM | Graphics.LEFT);
                        ColorMath.drawText(g, "冷" + GameCanvas.hero.getSkillRemaining(selectedIndex) + "s",
                                7287808, 16777121, 8, infoY + 8, 101, 38, 0, Graphics.BOTTOM | Graphics.RIGHT);
                    } else {
                        g.drawString(unlearnedLabel, 61, infoY + 8, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(GameData.skillNames[selectedIndex], 61, infoY + 8 + 44 - 6, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                // The shortcut bar replaces the confirm buttons while a slot is being chosen.
                if (choosingShortcut) {
                    drawShortcutBar(g, 6, 158);
                } else if (hasPendingPoints) {
                    if (selectedIndex / 3 == 3) {
                        drawConfirmButtons(g, 21, baseY + 93, yesSelected ? 0 : 1);
                    } else {
                        drawConfirmButtons(g, 21, baseY + 93, -1);
                    }
                }
                drawOptionList(g);
                return;
            }
            case 3: {
                drawFrame(g, 1, baseY, 126, 80);
                drawInfoBox(g, 5, baseY + 3, 107, 64);
                // render runs first, so a description panel opened on an earlier frame is painted
                // and scrolled.
                render(g);
                if (needsRefresh && selectedIndex > -1) {
                    needsRefresh = false;
                    if (subState == 2) {
                        showPanel(null, GameCanvas.hero.quests[selectedIndex].description, 9, baseY + 7, 99, 56, 7287808, false);
                        configureBar(scrollBar, 2, 60, 1, scrollMax() / lineHeight() + 1);
                    }
                }
                // Outside the description and rewards, the page lists three quests from questTop,
                // 20 px apart. The selected box is raised 3 px and its title gets another colour.
                if (subState != 2 && subState != 6) {
                    drawNumber(g, selectedIndex < 0 ? 0 : selectedIndex + 1, 98, baseY + 80 - 10, 0, 1);
                    drawNumber(g, GameCanvas.hero.questCount, 98, baseY + 80 - 10, 0, 2);
                    scrollBar.paint(g, 118, baseY + 5, selectedIndex);
                    int listY = baseY + 5;
                    int listX = 9;
                    int pointerX = listX + 5;
                    Overlay.resetClip(g);
                    g.setFont(GameCanvas.font);
                    for (int row = questTop; row < questTop + 3; row++) {
                        Overlay.setClip(g, listX, listY - 3, 99, 63);
                        int rowY;
                        if (row == selectedIndex) {
                            rowY = listY + (selectedIndex - questTop) * 20 - 3;
                            drawTitleBox(g, listX, rowY, 99, 25, 16777121);
                            g.setColor(12587669);
                        } else {
                            rowY = listY + (row - questTop) * 20;
                            drawTitleBox(g, listX, rowY, 99, 25, 16777121);
                            g.setColor(7287808);
                        }
                        if (GameCanvas.hero.quests != null && row < GameCanvas.hero.quests.length && GameCanvas.hero.quests[row] != null) {
                            g.drawString(GameCanvas.hero.quests[row].title, listX + 49, rowY + 3, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    if (selectedIndex > -1) {
                        drawPointer(g, pointerX, listY + (selectedIndex - questTop) * 20, true);
                    }
                } else {
                    if (panels != null) {
                        drawNumber(g, scrollOffset() / lineHeight() + 1, 98, baseY + 80 - 10, 0, 1);
                        drawNumber(g, scrollMax() / lineHeight() + 1, 98, baseY + 80 - 10, 0, 2);
                    }
                    scrollBar.paint(g, 118, baseY + 5, scrollOffset() / lineHeight());
                    drawPointer(g, scrollBar.arrowX(), scrollBar.arrowY(), false);
                }
                int goalY = baseY + 80 + 2;
                drawFrame(g, 1, goalY, 126, 75);
                drawInfoBox(g, 5, goalY + 5, 107, 53);
                // In the list step, the lower box shows the completion condition: each requirement
                // as the target name with collected and required counts, one font line apart.
                if (subState == 0) {
                    int textY = goalY + 10;
                    int textX = 11;
                    Overlay.resetClip(g);
                    g.setColor(7287808);
                    g.setFont(GameCanvas.font);
                    g.drawString(conditionLabel, textX, textY, Graphics.TOP | Graphics.LEFT);
                    int statusX = textX + ColorMath.textWidth(conditionLabel) + 2;
                    int lineY = textY + 20;
                    Quest quest;
                    if (GameCanvas.hero.quests != null && selectedIndex > -1 && (quest = GameCanvas.hero.quests[selectedIndex]) != null) {
                        // The done label is drawn only for quests that have at least one
                        // requirement.
                        if (quest.done && quest.requirementCount > 0) {
                            g.drawString(statusLabels[0], statusX, textY, Graphics.TOP | Graphics.LEFT);
                        }
                        for (int requirement = 0; requirement < quest.requirementCount; requirement++) {
                            g.drawString(GameData.questTargetNames[quest.targetIds[requirement]] + ":" + quest.collected[requirement] + "/"
                                    + quest.required[requirement], textX, lineY + requirement * ColorMath.fontHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    infoBar.paint(g, 118, goalY + 9, 0);
                    break;
                }
                // In the description (2) and rewards (6) steps, the lower box shows the rewards
                // instead.
                drawQuestRewards(g, 11, goalY + 10, 99, 56);
                return;
            }
            case 4: {
                drawFrame(g, 1, baseY, 126, 87);
                if (EntityManager.isDead) {
                    drawSwatch(g, 3, baseY + 6, 121, 75, 11053994);
                } else {
                    drawSwatch(g, 3, baseY + 6, 121, 75, 16777121);
                }
                drawMonsterPanel(g, 1, baseY);
                // Pet growth tree: four rows 16 px apart, whose required stage is row * 2 + 3, so
                // 3, 5, 7 and 9.
                int treeY = baseY + 87 + 2;
                drawFrame(g, 1, treeY, 126, 92);
                drawInfoBox(g, 3, treeY + 3, 121, 84);
                int boxY = treeY + 5;
                int boxX = 5;
                int stage = 0;
                if (EntityManager.current() != null) {
                    stage = EntityManager.current().stage;
                }
                int lastReached = -1;
                int lastLocked = -1;
                int reachedColor = 2815974;
                int lockedColor = 10522490;
                int dotColor = 16538493;
                // 成长阶段 3、5、7 解锁的加成
                for (int row = 0; row < 4; row++) {
                    g.setClip(boxX, boxY, 117, 80);
                    int rowY = boxY + 16 + row * 16;
                    int required = (row << 1) + 3;
                    g.setColor(16768392);
                    g.fillRect(boxX, rowY, 117, 1);
                    // A row counts as reached when there is a pet and the current stage meets its
                    // requirement. lastReached and lastLocked record the last row of each kind
                    // among rows 0-2, for the connector lines.
                    if (EntityManager.petCount > 0 && stage >= required) {
                        if (row < 3) {
                            lastReached = row;
                        }
                        g.setColor(reachedColor);
                    } else {
                        if (row < 3) {
                            lastLocked = row;
                        }
                        g.setColor(lockedColor);
                    }
                    if (row < 3) {
                        g.fillRect(boxX, rowY + 1, 117, 15);
                        drawSpriteText(g, 33, boxX + 2, rowY + 3, 0, Graphics.TOP | Graphics.LEFT);
                        drawPanel(g, boxX + 28 + 10, rowY + 4, 14, 9, 7287808, 7287808);
                        drawNumber(g, required, boxX + 28 + 10 + 7, rowY + 4 + 1, 0, 7);
                    }
                }
                drawSpriteText(g, 0, boxX + 2, boxY + 3, 0, Graphics.TOP | Graphics.LEFT);
                drawSpriteText(g, 1, boxX + 112 - 30, boxY + 3, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(boxX, boxY, 117, 80);
                drawSquare(g, boxX + 26, boxY + 6, 7, reachedColor);
                drawSquare(g, boxX + 104 - 30, boxY + 6, 7, lockedColor);
                g.setColor(2042623);
                // Each connector runs from its legend square down to its last row, 14 + row * 16
                // px long.
                if (lastReached > -1) {
                    g.fillRect(boxX + 33, boxY + 9, 21, 1);
                    g.fillRect(boxX + 46 + 13 - 6, boxY + 9, 1, 14 + lastReached * 16);
                }
                if (lastLocked > -1) {
                    g.fillRect(boxX + 71 - 15, boxY + 9, 18, 1);
                    g.fillRect(boxX + 71 - 15, boxY + 9, 1, 14 + lastLocked * 16);
                }
                for (int row = 0; row < 4; row++) {
                    g.setClip(boxX, boxY, 117, 80);
                    int required = (row << 1) + 3;
                    int rowY = boxY + 16 + 7 + row * 16;
                    boolean reached;
                    if (EntityManager.petCount > 0 && stage >= required) {
                        reached = true;
                    } else {
                        reached = false;
                    }
                    if (row < 3) {
                        g.setColor(dotColor);
                        g.fillRect(boxX + (reached ? 52 : 55), rowY, 3, 3);
                    }
                    // Bonus rows show for rows 0-2, and for row 3 only at stage 7. bonus[0] is a
                    // stat code mapped to a sprite icon the way statName maps it to a label, and
                    // bonus[1] is its value. Unknown codes give -1, which drawSpriteText skips.
                    if (EntityManager.current() != null && (row < 3 || stage == 7 && row == 3)) {
                        int[] bonus = EntityManager.current().bonusAt(row);
                        int icon;
                        switch (bonus[0]) {
                            case 1:
                            case 16:
                                icon = 12;
                                break;
                            case 2:
                            case 17:
                                icon = 13;
                                break;
                            case 3:
                                icon = 7;
                                break;
                            case 4:
                                icon = 8;
                                break;
                            case 5:
                                icon = 9;
                                break;
                            case 6:
                            case 13:
                                icon = 10;
                                break;
                            case 7:
                                icon = 15;
                                break;
                            case 8:
                                icon = 14;
                                break;
                            case 10:
                                icon = 35;
                                break;
                            case 11:
                                icon = 34;
                                break;
                            case 12:
                                icon = 37;
                                break;
                            case 14:
                                icon = 11;
                                break;
                            case 15:
                                icon = 36;
                                break;
                            case 20:
                                icon = 38;
                                break;
                            default:
                                icon = -1;
                                break;
                        }
                        drawSpriteText(g, icon, boxX + 77 - 18, rowY - 4, 0, Graphics.TOP | Graphics.LEFT);
                        drawNumber(g, bonus[1], boxX + 117 - 11 + 3, rowY - 2, 0, 4);
                        drawUnitIcon(g, boxX + 117 - 11 + 3, rowY - 2, 0);
                    }
                }
                return;
            }
            case 5:
                drawSystemPage(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws frame `frame` of uiSprite action 6. drawButtonLabel uses the same action from frame 1
     * on.
     */
    private static void drawUnitIcon(Graphics g, int x, int y, int frame) {
        GameCanvas.uiSprite.setAction(6, false);
        GameCanvas.uiSprite.draw(g, x, y, false, false, GameCanvas.uiSprite.getActionFrame(frame), 0);
    }

    /**
     * Draws frame 0 of uiSprite action 13 beside gold amounts.
     */
    private static void drawCoinIcon(Graphics g, int x, int y) {
        GameCanvas.uiSprite.setAction(13, false);
        GameCanvas.uiSprite.draw(g, x, y, false, false, GameCanvas.uiSprite.getActionFrame(0), 0);
    }

    /**
     * Draws frame `frame` of uiSprite action 8. It flags stats with pending points and skills that
     * can be levelled.
     */
    private static void drawMarker(Graphics g, int x, int y, int frame) {
        GameCanvas.uiSprite.setAction(8, false);
        GameCanvas.uiSprite.draw(g, x, y, false, false, GameCanvas.uiSprite.getActionFrame(frame), 0);
    }

    /**
     * Draws frame `frame` of uiSprite action 4 at x 41, whatever x is.
     */
    private static void drawListIcon(Graphics g, int x, int y, int frame) {
        GameCanvas.uiSprite.setAction(4, false);
        GameCanvas.uiSprite.draw(g, 41, y, false, false, GameCanvas.uiSprite.getActionFrame(frame), 0);
    }

    /**
     * Draws frame 0 of uiSprite action 7 at (x, y).
     */
    public static void drawRowIcon(Graphics g, int x, int y) {
        GameCanvas.uiSprite.setAction(7, false);
        GameCanvas.uiSprite.draw(g, x, y, false, false, GameCanvas.uiSprite.getActionFrame(0), 0);
    }

    /**
     * The animated form draws cursorSprite action 12 at its current frame and then calls its
     * update. The still form draws frame 0 of uiSprite action 12.
     */
    private static void drawArrow(Graphics g, int x, int y, boolean animated) {
        if (animated) {
            GameCanvas.cursorSprite.setAction(12, false);
            GameCanvas.cursorSprite.draw(g, x, y, false, false, GameCanvas.cursorSprite.frame, 0);
            GameCanvas.cursorSprite.update();
            return;
        }
        GameCanvas.uiSprite.setAction(12, false);
        GameCanvas.uiSprite.draw(g, x, y, false, false, GameCanvas.uiSprite.getActionFrame(0), 0);
    }

    /**
     * Draws uiSprite action 11 at the frame held in the sprite's frame field.
     */
    private static void drawTick(Graphics g, int x, int y) {
        GameCanvas.uiSprite.setAction(11, false);
        GameCanvas.uiSprite.draw(g, x, y, false, false, GameCanvas.uiSprite.frame, 0);
    }

    /**
     * The selection box is drawn with its top-left 1 px above and left of (x, y), so callers pass
     * the cell origin.
     */
    private static void drawCursor(Graphics g, int x, int y) {
        // 光标停稳时播放动画，移动中画静态框
        if (cursorSnap) {
            GameCanvas.cursorSprite.setAction(10, false);
            GameCanvas.cursorSprite.draw(g, x - 1, y - 1, false, false, GameCanvas.cursorSprite.frame, 0);
            GameCanvas.cursorSprite.update();
            return;
        }
        drawTick(g, x - 1, y - 1);
    }

    /**
     * Draws pointerSprite action 9, mirrored when flip is true, and calls its update after every
     * draw.
     */
    private static void drawPointer(Graphics g, int x, int y, boolean flip) {
        GameCanvas.pointerSprite.setAction(9, false);
        GameCanvas.pointerSprite.draw(g, x, y, flip, false, GameCanvas.pointerSprite.frame, 0);
        GameCanvas.pointerSprite.update();
    }

    /**
     * Draws frame 1 of uiSprite action 0, the frame behind skill and reward slots.
     */
    private static void drawSlotFrame(Graphics g, int x, int y) {
        GameCanvas.uiSprite.setAction(0, false);
        GameCanvas.uiSprite.draw(g, x, y, false, false, GameCanvas.uiSprite.getActionFrame(1), 0);
    }

    /**
     * Draws uiSprite action 0, frame 4 for the bottom corner or frame 5 for the top one.
     * drawButton places them at its bottom-left and top-right.
     */
    private static void drawCorner(Graphics g, int x, int y, boolean bottom) {
        GameCanvas.uiSprite.setAction(0, false);
        if (bottom) {
            GameCanvas.uiSprite.draw(g, x, y, false, false, GameCanvas.uiSprite.getActionFrame(4), 0);
            return;
        }
        GameCanvas.uiSprite.draw(g, x, y, false, false, GameCanvas.uiSprite.getActionFrame(5), 0);
    }

    /**
     * Draws label frame + 1 of uiSprite action 6, so buttons 0 and 1 use frames 1 and 2.
     */
    private static void drawButtonLabel(Graphics g, int x, int y, int frame) {
        GameCanvas.uiSprite.setAction(6, false);
        GameCanvas.uiSprite.draw(g, x, y, false, false, GameCanvas.uiSprite.getActionFrame(frame + 1), 0);
    }

    /**
     * Draws frame 1 of uiSprite action 2, whatever frame is passed.
     */
    public static void drawQuestOfferMark(Graphics g, int x, int y, int frame) {
        GameCanvas.uiSprite.setAction(2, false);
        GameCanvas.uiSprite.draw(g, x, y, false, false, GameCanvas.uiSprite.getActionFrame(1), 0);
    }

    /**
     * Draws frame 0 of uiSprite action 3 at (x, y).
     */
    public static void drawQuestDoneMark(Graphics g, int x, int y) {
        GameCanvas.uiSprite.setAction(3, false);
        GameCanvas.uiSprite.draw(g, x, y, false, false, GameCanvas.uiSprite.getActionFrame(0), 0);
    }

    /**
     * Passes length, step and pages to the bar with mode 2 on every call; the mode argument is not
     * forwarded.
     */
    private static void configureBar(ProgressBar bar, int mode, int length, int step, int pages) {
        bar.configure(2, length, step, pages);
    }

    /**
     * Handles main menu input. On the list it moves tab and enters or closes pages. Inside a page
     * it dispatches on tab and subState, and the draw methods read the state it leaves.
     */
    public static void update() {
        if (!inSubMenu) {
            slideTime = 0;
            baseY = 0;
            // Moving between pages clears the selection and wraps over tabs 0-5.
            if (GameCanvas.isKeyJustPressed(16388)) {
                selectedIndex = -1;
                if (--tab < 0)
                    tab = 5;
            } else if (GameCanvas.isKeyJustPressed(33024)) {
                selectedIndex = -1;
                if (++tab > 5)
                    tab = 0;
            } else if (GameCanvas.isKeyJustPressed(196640)) {
                slideTime = 0;
                baseY = 0;
                // Pages 0, 1, 2 and 5, and the quest page when there are quests, open with entry 0
                // selected. The pet page and an empty quest page open with selectedIndex left as
                // it was.
                if (tab != 4 && (tab != 3 || GameCanvas.hero.questCount > 0)) {
                    inSubMenu = true;
                    selectedIndex = 0;
                    teleportCursor = 0;
                } else {
                    inSubMenu = true;
                }
            } else if (GameCanvas.isKeyJustPressed(262144) || GameCanvas.isKeyJustPressed(1)) {
                // Closing clears mainMenuOpen, resets the tab and runs System.gc before going back
                // to play.
                GameCanvas.mainMenuOpen = false;
                tab = 0;
                GameCanvas.closeMenu();
                System.gc();
            }
            // While tab 1, 2 or 3 is highlighted, its bars are reset every frame; tab 1 also marks
            // the bag text to be built.
            if (tab == 1) {
                needsRefresh = true;
                configureBar(scrollBar, 2, 80, 1, 5);
                configureBar(infoBar, 2, 60, 1, 1);
            } else if (tab == 2) {
                needsRefresh = false;
                configureBar(scrollBar, 2, 42, 1, 1);
            } else if (tab == 3) {
                needsRefresh = false;
                configureBar(scrollBar, 2, 60, 3, 10);
                configureBar(infoBar, 2, 46, 1, 1);
            }
            return;
        }
        switch (tab) {
            case 0:
                if (subState == 0) {
                    if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
                        if (!GameCanvas.isKeyJustPressed(1) && !GameCanvas.isKeyJustPressed(262144)) {
                            // On the attribute page, left removes a point and right adds one,
                            // through adjustPoints.
                            if (GameCanvas.isKeyJustPressed(4112)) {
                                adjustPoints(false);
                                return;
                            }
                            if (GameCanvas.isKeyJustPressed(8256)) {
                                adjustPoints(true);
                                return;
                            }
                            if (GameCanvas.isKeyJustPressed(16388)) {
                                if (--selectedIndex < 0) {
                                    selectedIndex = 0;
                                    slideTime = 0;
                                    baseY = 0;
                                }
                                return;
                            }
                            // Down lifts the page by 20 px. The last row is 2, or 3 (confirm) when
                            // the last drawStatus frame found pending points.
                            if (GameCanvas.isKeyJustPressed(33024)) {
                                selectedIndex++;
                                slideTime = 0;
                                baseY = -20;
                                if (hasPendingPoints) {
                                    if (selectedIndex > 3)
                                        selectedIndex = 3;
                                    return;
                                }
                                if (selectedIndex > 2)
                                    selectedIndex = 2;
                            }
                            return;
                        }
                        // Back cancels the page: pending points go back to attributePoints.
                        slideTime = 0;
                        baseY = 0;
                        refundPoints();
                        selectedIndex = -1;
                        inSubMenu = false;
                        return;
                    }
                    // Confirm on row 3 applies the pending points (yes) or returns them (no), and
                    // leaves the page. On rows 0-2 with pending points it jumps to row 3. Either
                    // way yes is preselected for the next time.
                    if (selectedIndex == 3) {
                        if (yesSelected) {
                            GameCanvas.hero.constitution += pendingPoints[0];
                            GameCanvas.hero.power += pendingPoints[1];
                            GameCanvas.hero.agility += pendingPoints[2];
                            GameCanvas.hero.recalcStats();
                            for (int stat = 0; stat < pendingPoints.length; stat++)
                                pendingPoints[stat] = 0;
                        } else {
                            refundPoints();
                        }
                        selectedIndex = -1;
                        inSubMenu = false;
                    } else if (hasPendingPoints) {
                        selectedIndex = 3;
                    }
                    yesSelected = true;
                    return;
                }
                // In any other subState this page returns to 0 on confirm or back.
                if (GameCanvas.isKeyJustPressed(131072) || GameCanvas.isKeyJustPressed(65568)
                        || GameCanvas.isKeyJustPressed(262144) || GameCanvas.isKeyJustPressed(1)) {
                    subState = 0;
                }
                return;
            case 1:
                updateItemActions();
                return;
            case 2:
                if (subState == 0) {
                    if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
                        if (GameCanvas.isKeyJustPressed(262144)) {
                            selectedIndex = -1;
                            inSubMenu = false;
                            return;
                        }
                        // Down adds 3. Past the third row it undoes that and lifts the page 45 px
                        // instead, so 7 stays 7.
                        if (GameCanvas.isKeyJustPressed(33024)) {
                            if ((selectedIndex += 3) / 3 > 2) {
                                selectedIndex -= 3;
                                slideTime = 0;
                                baseY = -45;
                            }
                            return;
                        }
                        // Up subtracts 3, and undoes it when that would go above the first row.
                        if (GameCanvas.isKeyJustPressed(16388)) {
                            selectedIndex -= 3;
                            slideTime = 0;
                            baseY = 0;
                            if (selectedIndex < 0)
                                selectedIndex += 3;
                            return;
                        }
                        // Left and right wrap within a row: 3 goes left to 5, and 5 goes right to
                        // 3.
                        if (GameCanvas.isKeyJustPressed(4112)) {
                            if (selectedIndex == 9) {
                                yesSelected = !yesSelected;
                            } else if (selectedIndex % 3 == 0) {
                                selectedIndex += 2;
                            } else {
                                selectedIndex--;
                            }
                            return;
                        }
                        if (GameCanvas.isKeyJustPressed(8256)) {
                            if (selectedIndex == 9) {
                                yesSelected = !yesSelected;
                            } else if (selectedIndex % 3 == 2) {
                                selectedIndex -= 2;
                            } else {
                                selectedIndex++;
                            }
                        }
                        return;
                    }
                    // Confirm chooses the option set by state lists. Learned and affordable with
                    // points left gets set 3 (16, 7, 2, 0), and unlearned but affordable gets set
                    // 4 (16, 2, 0). Learned but blocked gets set 5 (7, 2, 0), and every other case
                    // set 6 (2, 0).
                    if (selectedIndex > -1) {
                        boolean affordable = canAfford(selectedIndex);
                        if (GameCanvas.hero.skillLevels[selectedIndex] > 0 && affordable && GameCanvas.hero.skillPoints > 0) {
                            setOptions(3);
                            subState = 15;
                        } else if (GameCanvas.hero.skillLevels[selectedIndex] < 1 && affordable && GameCanvas.hero.skillPoints > 0) {
                            setOptions(4);
                            subState = 15;
                        } else if (GameCanvas.hero.skillLevels[selectedIndex] > 0 && (!affordable || GameCanvas.hero.skillPoints < 1)) {
                            setOptions(5);
                            subState = 15;
                        } else {
                            setOptions(6);
                            subState = 15;
                        }
                        cursor = 0;
                    }
                    return;
                }
                if (subState == 15) {
                    if (GameCanvas.isKeyJustPressed(33024)) {
                        if (++cursor > optionCount - 1)
                            cursor = 0;
                    } else if (GameCanvas.isKeyJustPressed(16388) && --cursor < 0) {
                        cursor = optionCount - 1;
                    }
                    if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
                        if (GameCanvas.isKeyJustPressed(262144)) {
                            subState = 0;
                            optionCount = 0;
                        }
                    } else {
                        subState = options[cursor][1];
                        cursor = 0;
                        optionCount = 0;
                    }
                    // State 16 spends one skill point and adds the queued point to skillLevels at
                    // once, so nothing is left pending.
                    if (subState == 16) {
                        GameCanvas.hero.skillPoints--;
                        pendingSkillPoints[selectedIndex]++;
                        yesSelected = true;
                        if (true != false) {
                            for (int skill = 0; skill < pendingSkillPoints.length; skill++) {
                                GameCanvas.hero.skillLevels[skill] += pendingSkillPoints[skill];
                            }
                            for (int skill = 0; skill < pendingSkillPoints.length; skill++) {
                                pendingSkillPoints[skill] = 0;
                            }
                        } else {
                            for (int skill = 0; skill < pendingSkillPoints.length; skill++) {
                                GameCanvas.hero.skillPoints += pendingSkillPoints[skill];
                                pendingSkillPoints[skill] = 0;
                            }
                        }
                        subState = 0;
                        return;
                    }
                    // State 7 opens the shortcut picker on slot 0.
                    if (subState == 7) {
                        choosingShortcut = true;
                        cursor = 0;
                        return;
                    }
                    // State 2 lifts the page 45 px and lets drawStatus build the description
                    // panel.
                    if (subState == 2) {
                        slideTime = 0;
                        baseY = -45;
                        needsRefresh = true;
                        return;
                    }
                    if (subState == 0) {
                        optionCount = 0;
                    }
                    return;
                }
                if (subState == 2) {
                    if (GameCanvas.isKeyJustPressed(262144)) {
                        slideTime = 0;
                        baseY = 0;
                        reset();
                        subState = 0;
                    }
                    return;
                }
                // Shortcut picker: cursor 0-7 forms two pages of four. Up and down switch page,
                // and left and right wrap within the page, so 4 goes left to 7. Confirm stores the
                // skill in that slot.
                if (subState == 7) {
                    if (GameCanvas.isKeyJustPressed(33024)) {
                        if (cursor / 4 == 1)
                            cursor -= 4;
                        else
                            cursor += 4;
                    } else if (GameCanvas.isKeyJustPressed(16388)) {
                        if (cursor / 4 == 0)
                            cursor += 4;
                        else
                            cursor -= 4;
                    } else if (GameCanvas.isKeyJustPressed(4112)) {
                        if (cursor % 4 == 0)
                            cursor += 3;
                        else
                            cursor--;
                    } else if (GameCanvas.isKeyJustPressed(8256)) {
                        if (cursor % 4 == 3)
                            cursor -= 3;
                        else
                            cursor++;
                    }
                    if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
                        if (GameCanvas.isKeyJustPressed(262144) || GameCanvas.isKeyJustPressed(1)) {
                            subState = 0;
                            choosingShortcut = false;
                        }
                        return;
                    }
                    setShortcut(1);
                    subState = 0;
                    choosingShortcut = false;
                }
                return;
            case 3:
                // With no quests, only back does anything.
                if (GameCanvas.hero.questCount < 1) {
                    if (GameCanvas.isKeyJustPressed(262144)) {
                        inSubMenu = false;
                        slideTime = 0;
                        baseY = 0;
                    }
                    return;
                }
                if (subState == 0) {
                    if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
                        if (GameCanvas.isKeyJustPressed(262144)) {
                            questTop = 0;
                            selectedIndex = -1;
                            inSubMenu = false;
                            reset();
                            return;
                        }
                        // Down stops at the last quest and scrolls the three-row window, so
                        // selecting 3 with questTop 0 makes questTop 1.
                        if (GameCanvas.isKeyJustPressed(33024)) {
                            if (++selectedIndex > GameCanvas.hero.questCount - 1)
                                selectedIndex = GameCanvas.hero.questCount - 1;
                            if (selectedIndex - questTop > 2)
                                questTop = selectedIndex - 2;
                            return;
                        }
                        if (GameCanvas.isKeyJustPressed(16388)) {
                            if (--selectedIndex < 0)
                                selectedIndex = 0;
                            if (selectedIndex >= 0 && selectedIndex < questTop) {
                                questTop = selectedIndex;
                                if (selectedIndex < 0)
                                    questTop = 0;
                            }
                        }
                        return;
                    }
                    // Confirm opens the description (subState 2) with no reward cursor.
                    if (selectedIndex > -1) {
                        subState = 2;
                        cursor = -1;
                        needsRefresh = true;
                    }
                    return;
                }
                if (subState == 2) {
                    if (GameCanvas.isKeyJustPressed(262144)) {
                        reset();
                        subState = 0;
                        configureBar(scrollBar, 2, 60, 3, 10);
                        configureBar(infoBar, 2, 46, 1, 1);
                        return;
                    }
                    // Confirm in the description closes it and opens the rewards with the cursor
                    // on slot 0. reset lets drawQuestRewards build the reward text.
                    if (GameCanvas.isKeyJustPressed(131072) || GameCanvas.isKeyJustPressed(65568)) {
                        subState = 6;
                        cursor = 0;
                        reset();
                    }
                    return;
                }
                if (subState == 6) {
                    if (GameCanvas.isKeyJustPressed(262144)) {
                        needsRefresh = true;
                        subState = 2;
                        cursor = -1;
                        return;
                    }
                    // Left and right wrap over the three reward slots, and reset the panel so the
                    // new reward's text is built.
                    if (GameCanvas.isKeyJustPressed(4112)) {
                        if (cursor % 3 == 0)
                            cursor += 2;
                        else
                            cursor--;
                        reset();
                        return;
                    }
                    if (GameCanvas.isKeyJustPressed(8256)) {
                        if (cursor % 3 == 2)
                            cursor -= 2;
                        else
                            cursor++;
                        reset();
                    }
                }
                return;
            case 4:
                // The pet page only slides: up shows the top, down lifts it 20 px, and back leaves
                // the page.
                if (GameCanvas.isKeyJustPressed(262144)) {
                    inSubMenu = false;
                    slideTime = 0;
                    baseY = 0;
                    return;
                }
                if (GameCanvas.isKeyJustPressed(16388)) {
                    slideTime = 0;
                    baseY = 0;
                    return;
                }
                if (GameCanvas.isKeyJustPressed(33024)) {
                    slideTime = 0;
                    baseY = -20;
                }
                return;
            case 5:
                if (subState == 0) {
                    if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
                        if (!GameCanvas.isKeyJustPressed(1) && !GameCanvas.isKeyJustPressed(262144)) {
                            if (GameCanvas.isKeyJustPressed(33024)) {
                                if (++selectedIndex > 2)
                                    selectedIndex = 0;
                                return;
                            }
                            if (GameCanvas.isKeyJustPressed(16388) && --selectedIndex < 0) {
                                selectedIndex = 2;
                            }
                            return;
                        }
                        selectedIndex = -1;
                        inSubMenu = false;
                        return;
                    }
                    // Saving is refused in tutorial mode. Otherwise loadStore is called with its
                    // store name and the slot chooser opens on slot 0.
                    if (selectedIndex == 0) {
                        if (GameCanvas.tutorialMode) {
                            GameCanvas.showBubblePrompt("提示：教程模式|无法保存");
                            return;
                        }
                        GameCanvas.loadStore("Loader_hytx");
                        cursor = 0;
                        subState = 12;
                        return;
                    }
                    if (selectedIndex == 1) {
                        subState = 8;
                        return;
                    }
                    if (selectedIndex == 2) {
                        subState = 14;
                    }
                    return;
                }
                if (subState == 8) {
                    // Music prompt: 131072 turns sound on and restarts currentTrack, and 262144
                    // turns sound off. Both return to the list.
                    if (GameCanvas.isKeyJustPressed(131072)) {
                        subState = 0;
                        GameCanvas.soundEnabled = true;
                        GameCanvas.startMusic(GameCanvas.currentTrack);
                        return;
                    }
                    if (GameCanvas.isKeyJustPressed(262144)) {
                        subState = 0;
                        GameCanvas.soundEnabled = false;
                        GameCanvas.stopMusic();
                    }
                    return;
                }
                if (subState == 12) {
                    // Slot chooser: 16388 and 33024 flip between the two slots, back returns to
                    // the list, and confirm moves on to the save confirm.
                    if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
                        if (GameCanvas.isKeyJustPressed(262144)) {
                            subState = 0;
                            cursor = 0;
                            return;
                        }
                        if (GameCanvas.isKeyJustPressed(33024)) {
                            cursor = 1 - cursor;
                            return;
                        }
                        if (GameCanvas.isKeyJustPressed(16388)) {
                            cursor = 1 - cursor;
                        }
                        return;
                    }
                    subState = 13;
                    return;
                }
                if (subState == 13) {
                    if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
                        if (GameCanvas.isKeyJustPressed(262144)) {
                            subState = 0;
                            cursor = 0;
                        }
                        return;
                    }
                    // 存档前释放大图以腾出内存
                    GameCanvas.fontImage = null;
                    GameCanvas.iconImage = null;
                    GameCanvas.smallIconSheet = null;
                    boolean saved;
                    // cursor 0 writes the first record store and 1 the second.
                    if (cursor == 0)
                        saved = GameCanvas.writeRecordStore("SaintStoneII_1_hytx");
                    else
                        saved = GameCanvas.writeRecordStore("SaintStoneII_2_hytx");
                    // The three images are loaded again after the write. drawSpriteText draws no
                    // glyphs while fontImage is null.
                    GameCanvas.fontImage = GameCanvas.loadImage("/Font.png");
                    GameCanvas.iconImage = GameCanvas.loadPackedImage("/p/pi.p");
                    GameCanvas.smallIconSheet = GameCanvas.loadPackedImage("/p/si.p");
                    subState = 0;
                    cursor = 0;
                    // The saved notice (promptTexts[16]) only for a save that was written.
                    if (saved)
                        GameCanvas.showBubble(GameCanvas.promptTexts[16], 1);
                    return;
                }
                if (subState == 14) {
                    if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
                        if (GameCanvas.isKeyJustPressed(262144)) {
                            subState = 0;
                        }
                        return;
                    }
                    // Exit confirmed: leave the menu state, set returnToTitle and start the
                    // transition.
                    selectedIndex = -1;
                    GameCanvas.mainMenuOpen = false;
                    tab = 0;
                    inSubMenu = false;
                    GameCanvas.returnToTitle = true;
                    subState = 0;
                    GameCanvas.startTransition(false);
                }
                return;
            case 6:
                updateTeleport();
                return;
            default:
                break;
        }
    }

    /**
     * Handles the bag grid for the main menu's bag page, the shop's sell tab and the pet storage's
     * bag tab. subState 0 browses and 1 carries an item. Other states run the shortcut picker (7),
     * the option list (15), the sell amount (9) and the info text (2), and actions picked in the
     * option list run in the same frame.
     */
    private static void updateItemActions() {
        if (subState != 0 && subState != 1) {
            // The same two-page picker as for skills; confirm stores bag slot selectedIndex as an
            // item shortcut.
            if (subState == 7) {
                if (GameCanvas.isKeyJustPressed(33024)) {
                    if (cursor / 4 == 1)
                        cursor -= 4;
                    else
                        cursor += 4;
                } else if (GameCanvas.isKeyJustPressed(16388)) {
                    if (cursor / 4 == 0)
                        cursor += 4;
                    else
                        cursor -= 4;
                } else if (GameCanvas.isKeyJustPressed(4112)) {
                    if (cursor % 4 == 0)
                        cursor += 3;
                    else
                        cursor--;
                } else if (GameCanvas.isKeyJustPressed(8256)) {
                    if (cursor % 4 == 3)
                        cursor -= 3;
                    else
                        cursor++;
                }
                if (GameCanvas.isKeyJustPressed(131072) || GameCanvas.isKeyJustPressed(65568)) {
                    setShortcut(2);
                    subState = 0;
                    choosingShortcut = false;
                    movingItem = false;
                    pendingSlot = -1;
                    return;
                }
                if (GameCanvas.isKeyJustPressed(262144)) {
                    subState = 0;
                    choosingShortcut = false;
                    movingItem = false;
                    pendingSlot = -1;
                }
            } else if (subState == 15) {
                if (GameCanvas.isKeyJustPressed(33024)) {
                    if (++cursor > optionCount - 1)
                        cursor = 0;
                } else if (GameCanvas.isKeyJustPressed(16388) && --cursor < 0) {
                    cursor = optionCount - 1;
                }
                if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
                    if (GameCanvas.isKeyJustPressed(262144)) {
                        subState = 0;
                        optionCount = 0;
                        movingItem = false;
                        pendingSlot = -1;
                    }
                } else {
                    // Selling (state 9) is refused for single items, and the list stays open.
                    if (options[cursor][1] == 9 && GameData.isSingle(GameCanvas.hero.getBagItem(selectedIndex))) {
                        GameCanvas.showBubblePrompt("此物品无法交易");
                        return;
                    }
                    subState = options[cursor][1];
                    optionCount = 0;
                    if (subState == 2) {
                        slideTime = 0;
                        baseY = -45;
                        needsRefresh = true;
                    }
                }
                if (subState == 5) {
                    // Equipping needs the hero's level to reach the item's level. Types 1-4 go to
                    // equipment slots 0-3, and whatever was in that slot, which may be null, takes
                    // the bag slot.
                    if (GameCanvas.hero.level >= GameCanvas.hero.getBagItem(lastSelected).level()) {
                        if (GameCanvas.hero.getBagItem(lastSelected).type() == 1) {
                            Inventory equip = GameCanvas.hero.getSlot(0);
                            GameCanvas.hero.equipFromBag(lastSelected, 0);
                            GameCanvas.hero.setBagItem(equip, lastSelected);
                        } else if (GameCanvas.hero.getBagItem(lastSelected).type() == 2) {
                            Inventory equip = GameCanvas.hero.getSlot(1);
                            GameCanvas.hero.equipFromBag(lastSelected, 1);
                            GameCanvas.hero.setBagItem(equip, lastSelected);
                        } else if (GameCanvas.hero.getBagItem(lastSelected).type() == 3) {
                            Inventory equip = GameCanvas.hero.getSlot(2);
                            GameCanvas.hero.equipFromBag(lastSelected, 2);
                            GameCanvas.hero.setBagItem(equip, lastSelected);
                        } else if (GameCanvas.hero.getBagItem(lastSelected).type() == 4) {
                            Inventory equip = GameCanvas.hero.getSlot(3);
                            GameCanvas.hero.equipFromBag(lastSelected, 3);
                            GameCanvas.hero.setBagItem(equip, lastSelected);
                        }
                        // A successful equip switches to scene 24 with equipTicks reset. A level
                        // that is too low shows promptTexts[1].
                        GameCanvas.equipTicks = 0;
                        GameCanvas.setScene(24);
                    } else {
                        GameCanvas.showBubblePrompt(GameCanvas.promptTexts[1]);
                    }
                    movingItem = false;
                    pendingSlot = -1;
                    subState = 0;
                    return;
                }
                if (subState == 18) {
                    int slot;
                    // Hatching needs a free pet slot. The egg's count (shown as its level) and its
                    // id go to hatch, and the egg leaves the bag; without a free slot,
                    // promptTexts[0] shows.
                    if ((slot = EntityManager.freeSlot()) > -1) {
                        EntityManager.hatch(slot, GameCanvas.hero.getBagItem(lastSelected).count(), GameCanvas.hero.getBagItem(lastSelected).id());
                        GameCanvas.hero.removeBagItem(lastSelected);
                        GameCanvas.showBubblePrompt("孵化成功");
                    } else {
                        GameCanvas.showBubblePrompt(GameCanvas.promptTexts[0]);
                    }
                    movingItem = false;
                    pendingSlot = -1;
                    subState = 0;
                    return;
                }
                if (subState == 3) {
                    GameCanvas.hero.removeBagItem(lastSelected);
                    movingItem = false;
                    pendingSlot = -1;
                    subState = 0;
                    GameCanvas.showBubblePrompt("操作成功");
                    return;
                }
                if (subState == 11) {
                    GameCanvas.hero.consumeItem(lastSelected);
                    movingItem = false;
                    pendingSlot = -1;
                    subState = 0;
                    return;
                }
                if (subState == 7) {
                    choosingShortcut = true;
                    cursor = 0;
                    return;
                }
                // Sell (9) only fixes unitPrice here. The amount prompt is handled by the next
                // branch from the next frame on.
                if (subState != 2) {
                    if (subState == 9) {
                        unitPrice = GameData.getSellPrice(GameCanvas.hero.getBagItem(lastSelected));
                        return;
                    }
                    if (subState == 0) {
                        optionCount = 0;
                        movingItem = false;
                        pendingSlot = -1;
                    }
                }
            } else if (subState == 9) {
                // The sell amount wraps: below 1 it jumps to the item's count, and above the count
                // it goes back to 1.
                if (GameCanvas.isKeyJustPressed(4112)) {
                    if (--sellCount < 1)
                        sellCount = GameCanvas.hero.getBagItem(lastSelected).count();
                } else if (GameCanvas.isKeyJustPressed(8256)) {
                    if (++sellCount > GameCanvas.hero.getBagItem(lastSelected).count())
                        sellCount = 1;
                } else {
                    if (GameCanvas.isKeyJustPressed(131072) || GameCanvas.isKeyJustPressed(65568)) {
                        // A price of 0 or less pays 1 per unit, so selling 3 such items gives 3
                        // gold. The bag keeps the rest, and the slot is emptied when nothing is
                        // left.
                        int price = GameData.getSellPrice(GameCanvas.hero.getBagItem(lastSelected));
                        int remaining = GameCanvas.hero.getBagItem(lastSelected).count() - sellCount;
                        int total = (price <= 0 ? 1 : price) * sellCount;
                        GameCanvas.hero.addGold(total);
                        GameCanvas.hero.getBagItem(lastSelected).setCount(remaining);
                        if (remaining < 1) {
                            GameCanvas.hero.removeBagItem(lastSelected);
                        }
                        GameCanvas.showBubblePrompt("交易成功");
                        movingItem = false;
                        pendingSlot = -1;
                        subState = 0;
                        slideTime = 0;
                        baseY = 0;
                        return;
                    }
                    if (GameCanvas.isKeyJustPressed(262144)) {
                        movingItem = false;
                        pendingSlot = -1;
                        subState = 0;
                        slideTime = 0;
                        baseY = 0;
                    }
                }
            } else if (subState == 2 && GameCanvas.isKeyJustPressed(262144)) {
                subState = 0;
                movingItem = false;
                pendingSlot = -1;
                reset();
                needsRefresh = true;
                slideTime = 0;
                baseY = 0;
            }
            return;
        }
        // Browsing: mask 1 picks up an item (not in the shop) or cancels a move, back cancels a
        // move or leaves the page, and the arrow keys move over the grid.
        if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
            if (!shopMode && GameCanvas.isKeyJustPressed(1)) {
                if (subState == 1) {
                    movingItem = false;
                    selectedIndex = pendingSlot;
                    pendingSlot = -1;
                    subState = 0;
                    return;
                }
                if (selectedIndex > -1 && GameCanvas.hero.getBagItem(selectedIndex) != null) {
                    movingItem = true;
                    pendingSlot = selectedIndex;
                    lastSelected = selectedIndex;
                    subState = 1;
                }
                return;
            }
            if (GameCanvas.isKeyJustPressed(262144)) {
                if (subState == 1) {
                    movingItem = false;
                    selectedIndex = pendingSlot;
                    pendingSlot = -1;
                    subState = 0;
                    return;
                }
                selectedIndex = -1;
                inSubMenu = false;
                optionCount = 0;
                reset();
                return;
            }
            // Left and right wrap within a six-slot row, so slot 6 goes left to 11, and a wrap
            // snaps the cursor. On the tab row they cycle selectedCategory instead.
            if (GameCanvas.isKeyJustPressed(4112)) {
                if (selectedIndex == -1) {
                    if (--selectedCategory < 0)
                        selectedCategory = 3;
                } else if (selectedIndex % 6 == 0) {
                    selectedIndex += 5;
                    cursorSnap = true;
                } else {
                    selectedIndex--;
                    cursorSnap = false;
                }
                reset();
                needsRefresh = true;
                return;
            }
            if (GameCanvas.isKeyJustPressed(8256)) {
                if (selectedIndex == -1) {
                    if (++selectedCategory > 3)
                        selectedCategory = 0;
                } else if (selectedIndex % 6 == 5) {
                    selectedIndex -= 5;
                    cursorSnap = true;
                } else {
                    selectedIndex++;
                    cursorSnap = false;
                }
                reset();
                needsRefresh = true;
                return;
            }
            // Down from row 4 (slots 24-29) keeps the slot and lifts the page 45 px. From the tab
            // row it enters slot 0.
            if (GameCanvas.isKeyJustPressed(33024)) {
                if (selectedIndex == -1) {
                    selectedIndex = 0;
                } else if (selectedIndex / 6 == 4) {
                    slideTime = 0;
                    baseY = -45;
                    needsRefresh = true;
                } else {
                    selectedIndex += 6;
                    cursorSnap = false;
                }
                reset();
                needsRefresh = true;
                return;
            }
            if (GameCanvas.isKeyJustPressed(16388)) {
                if (selectedIndex != -1) {
                    if (selectedIndex / 6 == 0) {
                        // 移动物品时从首行跳到末行，否则回到装备栏
                        if (movingItem) {
                            selectedIndex += GameData.bagSize - 6;
                        } else {
                            selectedIndex = -1;
                            selectedCategory = 0;
                        }
                        cursorSnap = true;
                    } else {
                        selectedIndex -= 6;
                        cursorSnap = false;
                        slideTime = 0;
                        baseY = 0;
                        needsRefresh = true;
                    }
                }
                reset();
                needsRefresh = true;
            }
            return;
        }
        // Confirm while carrying drops the item on the current slot, swapping or merging unless it
        // is the same slot.
        if (subState == 1) {
            if (pendingSlot != selectedIndex)
                GameCanvas.hero.swapOrMerge(pendingSlot, selectedIndex);
            movingItem = false;
            pendingSlot = -1;
            subState = 0;
            return;
        }
        if (subState != 1) {
            // Confirm on an item picks the option set. The shop uses set 7. Pet storage uses set
            // 11, refused with promptTexts[2] for items that are not single. Equippable items get
            // set 2, and type 0 items get set 12 (egg), 5, 13 or 1. When none applies, optionCount
            // stays 0, so subState becomes 15 with no list drawn.
            if (selectedIndex > -1 && GameCanvas.hero.getBagItem(selectedIndex) != null) {
                pendingSlot = selectedIndex;
                lastSelected = selectedIndex;
                cursor = 0;
                optionCount = 0;
                if (shopMode) {
                    sellCount = 1;
                    setOptions(7);
                } else if (petStorageMode) {
                    if (!GameData.isSingle(GameCanvas.hero.getBagItem(selectedIndex))) {
                        GameCanvas.showBubblePrompt(GameCanvas.promptTexts[2]);
                        pendingSlot = -1;
                        lastSelected = -1;
                        return;
                    }
                    setOptions(11);
                } else if (GameData.canEquip(GameCanvas.hero.getBagItem(selectedIndex))) {
                    setOptions(2);
                } else if (GameCanvas.hero.getBagItem(selectedIndex).type() == 0) {
                    Inventory item = GameCanvas.hero.getBagItem(selectedIndex);
                    int type = item.type();
                    int id = item.id();
                    if (Inventory.isPetEgg(type, id)) {
                        setOptions(12);
                    } else if (Inventory.isShortcutOnly(type, id)) {
                        setOptions(5);
                    } else if (Inventory.isPetFood(type, id)) {
                        setOptions(13);
                    } else {
                        setOptions(1);
                    }
                }
                subState = 15;
                return;
            }
            // On the tab row, confirm opens the info-only set for an occupied equipment slot.
            if (selectedIndex == -1 && GameCanvas.hero.getSlot(selectedCategory) != null) {
                pendingSlot = selectedIndex;
                lastSelected = selectedIndex;
                cursor = 0;
                optionCount = 0;
                setOptions(6);
                subState = 15;
            }
        }
    }

    /**
     * Draws a sprite text as 11 px glyphs cut from fontImage, a sheet 10 glyphs wide, so glyph
     * 23 comes from (33, 22). The centred width is length * 11 + spacing * (length - 1), so 4
     * glyphs with no spacing start 22 px left of x. Nothing is drawn while fontImage is null.
     */
    private static void drawSpriteText(Graphics g, int spriteIndex, int x, int y, int spacing, int anchor) {
        if (spriteIndex < 0)
            return;
        short[] chars = GameCanvas.getShortRow(spriteIndex);
        int length = GameCanvas.getShortRow(spriteIndex).length;
        int startX = x;
        if (anchor == (Graphics.TOP | Graphics.LEFT))
            startX = x;
        else if (anchor == (Graphics.TOP | Graphics.HCENTER))
            startX = x - (length * 11 + spacing * (length - 1) >> 1);
        else if (anchor == (Graphics.TOP | Graphics.RIGHT))
            startX = x - (length * 11 + spacing * (length - 1));
        for (int i = 0; i < length; i++) {
            short glyph = chars[i];
            int posX = startX + (spacing + 11) * i;
            if (GameCanvas.fontImage != null) {
                int srcX = glyph % 10 * 11;
                int srcY = glyph / 10 * 11;
                // The clip shows one 11 x 11 cell while the whole sheet is drawn shifted by the
                // glyph's origin.
                g.setClip(posX, y, 11, 11);
                g.drawImage(GameCanvas.fontImage, posX - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                Overlay.resetClip(g);
            }
        }
    }

    /**
     * Draws an integer from a digit strip where glyph k starts k * width pixels in. Glyphs 0-9 are
     * digits and 10-13 are extra symbols. style picks the strip: 0 and 1 both use
     * numberImages[0] (5 x 7), 2 and 3 are large recoloured strips (6 x 8) loaded on first use,
     * and 4 uses numberImages[4] (12 x 15 with a 10 px pitch). Nothing is drawn while the chosen
     * strip is null.
     */
    public static void drawNumber(Graphics g, int number, int x, int y, int style, int alignType) {
        Image numImg = null;
        int width = 0;
        int height = 0;
        int spacing = 0;
        switch (style) {
            case 0:
                numImg = GameCanvas.numberImages[style];
                width = 5;
                height = 7;
                spacing = 5;
                break;
            case 1:
                numImg = GameCanvas.numberImages[0];
                width = 5;
                height = 7;
                spacing = 5;
                break;
            case 2:
                // The strip is built once and cached in numberImages[2]. If loadPng returns null,
                // the load is tried again on the next call.
                if (GameCanvas.numberImages[style] == null) {
                    numImg = GameCanvas.numberImages[style] = loadPng("/num_large.png", 0);
                } else {
                    numImg = GameCanvas.numberImages[style];
                }
                width = 6;
                height = 8;
                spacing = 6;
                break;
            case 3:
                if (GameCanvas.numberImages[style] == null) {
                    numImg = GameCanvas.numberImages[style] = loadPng("/num_large.png", 1);
                } else {
                    numImg = GameCanvas.numberImages[style];
                }
                width = 6;
                height = 8;
                spacing = 6;
                break;
            case 4:
                numImg = GameCanvas.numberImages[style];
                width = 12;
                height = 15;
                spacing = 10;
                break;
            default:
                break;
        }
        if (numImg != null) {
            digitBuffer.append(number);
            // topExponent is the digit count minus one, taken from the decimal text, so
            // 472 gives 2. The buffer is emptied at once so it can be reused on the next call.
            int topExponent = digitBuffer.length() - 1;
            digitBuffer.setLength(0);
            // Align 0 writes left to right from x. Align 2 puts glyph 10 at x and the number after
            // it, and align 5 writes the number followed by glyph 11. Align 7 centres the digits
            // on x, so 3 digits of width 5 start 7 px left.
            if (alignType == 0 || alignType == 2 || alignType == 5 || alignType == 7) {
                if (alignType == 2) {
                    g.setClip(x, y, width, height);
                    g.drawImage(numImg, x - width * 10, y, Graphics.TOP | Graphics.LEFT);
                    x += spacing;
                } else if (alignType == 5) {
                    g.setClip(x - 1 + spacing * (topExponent + 1), y, width, height);
                    g.drawImage(numImg, x - 1 + spacing * (topExponent + 1) - width * 11, y, Graphics.TOP | Graphics.LEFT);
                } else if (alignType == 7) {
                    x -= (topExponent + 1) * width / 2;
                }
                for (int i = topExponent; i > -1; i--) {
                    g.setClip(x + spacing * (topExponent - i), y, width, height);
                    // Digit i is number % 10^(i+1) / 10^i, so for 472 and i 1 it is 72 / 10 = 7.
                    // The strip is shifted left by digit * width so that only that digit shows
                    // inside the clip.
                    g.drawImage(numImg, x + spacing * (topExponent - i) - number % power(10, i + 1) / power(10, i) * width, y, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            // Align 1 ends the number at x. Align 3 puts glyph 10 just left of x and the number
            // before it, and align 4 adds glyph 11 in front of the number. 472 in style 0 at x 100
            // fills x 85, 90 and 95.
            if (alignType != 6) {
                if (alignType == 3) {
                    x -= spacing;
                    g.setClip(x, y, width, height);
                    g.drawImage(numImg, x - width * 10, y, Graphics.TOP | Graphics.LEFT);
                }
                int left = x - (topExponent + 1) * spacing;
                for (int i = 0; i < topExponent + 1; i++) {
                    g.setClip(left + spacing * (topExponent - i), y, width, height);
                    g.drawImage(numImg, left + spacing * (topExponent - i) - number % power(10, i + 1) / power(10, i) * width, y, Graphics.TOP | Graphics.LEFT);
                }
                if (alignType == 4) {
                    int signX = left - width;
                    g.setClip(signX, y, width, height);
                    g.drawImage(numImg, signX - width * 11, y, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            // 单个符号
            g.setClip(x, y, width, height);
            // Align 6 draws one symbol: number 11 gives glyph 12, 10 gives glyph 13, 12 gives
            // glyph 11, and any other number draws nothing.
            if (number == 11) {
                g.drawImage(numImg, x - width * 12, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (number == 10) {
                g.drawImage(numImg, x - width * 13, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (number == 12) {
                g.drawImage(numImg, x - width * 11, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Reads a PNG resource whole and recolours its two source colours. Variant 0 and any other
     * variant differ only in the second target colour. Any failure returns null. The leading slash
     * makes the path resolve from the resource root, so using the String class to reach
     * getResourceAsStream does not change the lookup.
     */
    private static Image loadPng(String resourcePath, int variant) {
        int[] srcColors = new int[]{4671303, 15070447};
        int[] dstColors;
        if (variant == 0) {
            dstColors = new int[]{2368548, 16773632};
        } else {
            dstColors = new int[]{2368548, 16711680};
        }
        Image image = null;
        InputStream in = null;
        try {
            in = resourcePath.getClass().getResourceAsStream(resourcePath);
            // available() is taken as the length of the whole resource, which is then read in
            // full.
            int length = in.available();
            byte[] data = new byte[length];
            new DataInputStream(in).readFully(data);
            in.close();
            image = GameCanvas.recolorImage(data, length, srcColors, dstColors);
        } catch (Exception e) {
            // A failed read still tries to close the stream. When no stream was opened, in is
            // null, so that close fails too and is ignored.
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
        return image;
    }

    /**
     * Integer power by repeated multiplication, e.g. power(10, 3) is 1000. Exponent 0 gives 1.
     */
    public static int power(int base, int exponent) {
        int result = base;
        if (exponent == 0)
            return 1;
        if (exponent == 1)
            return base;
        for (int i = 2; i <= exponent; i++)
            result *= base;
        return result;
    }
}
