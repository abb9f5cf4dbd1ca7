import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every piece of menu state is a static field, so only one menu screen can be live at a time, and
 * the game loop drives it by calling a draw method and its key handler each frame.
 */
public final class MenuScreen
{
	/**
	 * Labels for the popup modes: mode 2 reads index 0 as the title drawn in a tab above the frame
	 * (null skips the tab), and mode 4 draws and cycles through the whole array.
	 */
	private static String[] menuLabels = null;
	/**
	 * Popup content, of which only index 0 is used. While it is null no popup is shown and
	 * getPageSize, getItemCount and getCursorIndex fall back to 1, 0 and 0, so the page counters
	 * read 1 of 1. The menus also treat a non-null value as a sign that a description dialog is
	 * already open.
	 */
	private static Panel[] panels = null;
	/**
	 * Layout numbers whose meaning depends on mode: modes 1 and 3 keep the paint x and y in slots
	 * 0 and 1; mode 0 keeps x, y and a hold counter; mode 4 keeps the highlighted row, the panel
	 * position, the row width and the first row's position; mode 2 keeps the eight values built in
	 * openListMenu.
	 */
	private static short[] panelBounds = null;
	/**
	 * Popup kind set by the open methods and switched on by updateInput and drawPanel: -1 none, 1
	 * dialog, 2 list message box, 3 alert; 0 selects the sliding notice branch and 4 the cycling
	 * list branch.
	 */
	private static byte mode = -1;
	/**
	 * Bar beside the main list of the current tab (bag rows, skill description, record list);
	 * updateScroll resizes it whenever the tab or selection changes.
	 */
	private static ScrollBar scrollBar = new ScrollBar();
	/**
	 * Bar beside the lower description box, sized to the description dialog's page count.
	 */
	private static ScrollBar pageBar = new ScrollBar();
	/**
	 * Index of the first of the four record rows shown in tab 3; the tab 3 input moves it so
	 * selectedIndex stays within scrollTop..scrollTop + 3.
	 */
	private static int scrollTop = 0;
	/**
	 * Set whenever the selection changes. The draw code that shows a description rebuilds its
	 * text, opens a dialog and clears the flag, so the text is built once per selection rather
	 * than every frame.
	 */
	private static boolean descriptionDirty = false;
	/**
	 * True while the quick-slot picker (phase 7) is shown; drawBadgeIcon runs only then.
	 */
	private static boolean showHint = false;
	/**
	 * Recomputed from pendingCounts or pendingLevels at the start of the tab 0 and tab 2 drawing
	 * each frame; updateMenu reads it to decide whether the confirm row (selectedIndex 3) can be
	 * reached.
	 */
	private static boolean anyPending = false;
	/**
	 * Choice between the two buttons drawn by drawNumberRowSmall: true highlights button 0, false
	 * button 1. In tab 0, confirming with it true applies the staged points and with it false
	 * refunds them.
	 */
	private static boolean flipFlag = false;
	/**
	 * Points staged on the three base stats in tab 0, moved one at a time out of player.reserve,
	 * so reserve plus the staged total stays constant until the points are applied or refunded.
	 */
	private static int[] pendingCounts = new int[3];
	/**
	 * Levels staged on the nine skills of tab 2; updateMenu adds them to player.levels in the same
	 * step that stages them.
	 */
	private static int[] pendingLevels = new int[9];
	public static int sceneId = 0;
	public static boolean pauseFlag = false;
	/**
	 * Active tab: 0..6 in the main menu with wraparound, 0..1 in the shop and storage screens.
	 */
	private static int tabIndex = 0;
	/**
	 * Cursor inside the active tab. -1 means the cursor is on the header row (tab strip or
	 * equipment row, steered by tabCursor); the upper end depends on the tab, e.g. 0..3 in tab 0,
	 * 0..8 in the skill grid, 0..itemSlots - 1 in the bag.
	 */
	private static int selectedIndex = -1;
	/**
	 * Secondary cursor reused by several phases: the option strip row while phase is 15, the quick
	 * slot 0..7 in phase 7, the reward column 0..2 in phase 6 and the save slot 0..1 in phase 12.
	 */
	private static int subIndex = -1;
	/**
	 * Column 0..3 on the header row while selectedIndex is -1: the equipment slot in the bag view,
	 * or the stock category in the shop.
	 */
	private static int tabCursor = -1;
	/**
	 * Slot handed to player.getInventoryItem for the bag description: the bag cell plus 4,
	 * tabCursor while the cursor is on the equipment row, or -1 for none.
	 */
	private static int selectedSlot;
	/**
	 * False while keys move between tabs; true once a tab has taken the cursor, at which point
	 * updateMenu and the shop handlers route keys to that tab's own navigation.
	 */
	private static boolean focused = false;
	/**
	 * Sub-state shared by all menus: 0 is plain navigation, 1 is moving a bag item, 15 shows the
	 * option strip, and most other values are the actions stored in optionTable's second column,
	 * which the handlers carry out and then set back to 0.
	 */
	private static int phase = 0;
	/**
	 * Set while a bag item is being moved with key 1; it lets the top bag row wrap to the bottom
	 * instead of leaving the grid.
	 */
	private static boolean dragging = false;
	/**
	 * Bag cell (or shop item index) the current action started from, -1 when none; during a move
	 * the grid draws the alternate icon on it.
	 */
	private static int pickedIndex = -1;
	/**
	 * Entry the chosen option acts on, recorded when the option strip opens so the later phases
	 * still find it after the cursor has moved.
	 */
	private static int targetIndex = -1;
	/**
	 * Label ids for the tab strips: the array length is the number of tabs drawIconRow draws, and
	 * the selected tab shows its entry through drawIdRow.
	 */
	private static short[] mainMenuIcons = new short[] { 2, 3, 19, 4, 21, 20, 5 };
	private static short[] rewardMenuIcons = new short[] { 40, 41 };
	private static short[] storageMenuIcons = new short[] { 20, 30 };
	private static short[] hintMenuIcons = new short[] { 21 };
	/**
	 * Top-left of the bag grid, stored by drawInventory for the moved-item overlay.
	 */
	private static int gridX;
	private static int gridY;
	/**
	 * Current pixel position of the animated bag cursor.
	 */
	private static int cursorX;
	private static int cursorY;
	/**
	 * True when the cursor should jump straight to its target cell; false makes drawInventory
	 * slide it five pixels a frame and makes drawSelector use the alternate icon until it arrives.
	 */
	private static boolean cursorSettled = true;
	/**
	 * Rows of optionTable in use; 0 hides the strip.
	 */
	private static int optionCount = 0;
	/**
	 * Rows of [label id, phase] filled by setOptionTable; confirming row subIndex copies its
	 * second byte into phase. Ten rows are allocated and the largest table uses five.
	 */
	private static byte[][] optionTable = new byte[10][2];
	/**
	 * Frame counter for the blinking outline in drawBadgeIcon.
	 */
	private static byte blinkTimer = 0;
	/**
	 * Digits drawn in empty or exhausted quick slots, one per column of a four-slot page.
	 */
	private static byte[] cornerIcons = new byte[] { 1, 3, 7, 9 };
	private static String rewardLabel = "奖励";
	private static String conditionLabel = "完成条件:";
	private static String[] statusLabels = new String[] { "(完成)", "(未完成)" };
	private static String notLearnedLabel = "(未习得)";
	private static String[] systemMenuLabels = new String[] { "保  存", "音  乐", "退  出" };

	/**
	 * True while the map offers teleporting; confirm then acts on the listed point, and
	 * refreshUnlockList has limited the list to points whose fourth mapPoints column is 1.
	 */
	public static boolean teleportMode = false;
	// each row: region index, map x, map y, teleport allowed
	private static short[][] mapPoints = new short[][]{
		{0,43,19,1},//克鲁克镇
		{11,63,34,0},//蘑菇林一区
		{14,34,38,0},//红枫林一区
		{10,51,47,1},//帕拉加港口
		{19,23,63,1},//法尔港口

		{22,6,92,0},//禁锢之地三区
		{29,11,111,1},//破碎骨塔
		{27,35,100,1},//法师塔
		{23,43,79,0},//银雪岭一区
		{2,137,47,1},//海之岛港口
		{7,108,36,0},//流哈拉大沙滩一区

		{1,139,23,1},//海之村
		{4,111,5,0},//椰树林一区
		{3,92,8,1},//女神圣殿
		{17,8,6,0},//骑士森林一区
		{45,121,81,1},//罪恶之门
		{46,132,96,0},//复仇深渊一阶
	};
	/**
	 * Indexed like the mapPoints rows and set by unlockCurrentPoint; 17 entries, one per row.
	 */
	public static boolean[] unlockedPoints = new boolean[17];
	/**
	 * mapPoints rows currently listed, with the first unlockedCount entries valid; sized for all
	 * 17 rows so neither fill loop can overrun it.
	 */
	private static byte[] unlockedIndices = new byte[17];
	private static byte unlockedCount = 0;
	/**
	 * Position in unlockedIndices shown and confirmed on the map; a byte, so it can hold -1 when
	 * the list is empty.
	 */
	private static byte listIndex = 0;
	/**
	 * mapPoints row where the player stands; the mount sprite is drawn there and teleporting to it
	 * is refused.
	 */
	public static byte currentPoint = 0;
	/**
	 * Screen cell 0..6 of the shop cursor among the seven visible cells; the key handling keeps
	 * selectedIndex equal to scrollOffset plus slotScroll.
	 */
	private static short slotScroll = 0;
	/**
	 * Length of itemList, set by setCategory.
	 */
	private static short itemCount = 10;
	/**
	 * Item codes of the current shop category; null until setCategory runs.
	 */
	private static short[] itemList;
	/**
	 * Index in itemList of the leftmost visible shop cell, kept between 0 and itemCount - 7.
	 */
	private static int scrollOffset = 0;
	/**
	 * Amount being bought in phase 10, 1..99, held at 1 for equipable items.
	 */
	private static int quantity = 1;
	/**
	 * Amount being sold in phase 9, cycled between 1 and the stack count.
	 */
	private static int tradeAmount = 1;
	/**
	 * Price of one item used for the total in drawQuantityBox: the buy price in phase 10, the sell
	 * price in phase 9.
	 */
	private static int unitCost;

	/**
	 * True while drawShopScreen should run; cleared together with shopMode or storeMode when that
	 * screen is left.
	 */
	public static boolean shopActive = false;
	/**
	 * Buying screen; it also makes the bag show sell prices, offer the sell option table and
	 * ignore key 1.
	 */
	private static boolean shopMode = false;
	/**
	 * Storage screen; it also limits the bag's option strip to stackable items.
	 */
	private static boolean storeMode = false;

	/**
	 * Shop stock per category, one row per categoryNames entry. Each code packs kind * 1000 +
	 * subKind, so 2016 is kind 2, subKind 16.
	 */
	private static short[][] itemTables = new short[][]{
			{1001,1007,1011,1017,1021,1027,1031,1037,1041,1047},
			{2000,2001,2002,2003,2008,2016,2024,2032},
			{3000,3001,3002,3008,3016,3024,3032},
			{11,12,13,14,18,4000,15,16,17}
	};
	/**
	 * Shown in the shop description box while the cursor is on the category row, indexed by
	 * tabCursor.
	 */
	private static String[] categoryNames = new String[] { "武器", "防具", "头盔", "杂货" };
	/**
	 * Scratch buffer drawNumber uses to count digits; it is emptied straight after each use.
	 */
	private static StringBuffer numberBuffer;

	/**
	 * One row per region: the name and, as text, the mapPoints row of that region; row 1 holds
	 * "11" and mapPoints row 11 names region 1 in turn. Only the name column is read here, reached
	 * through mapPoints' first column.
	 */
	public final static String[][] regionTable;

	static {
		new Date();
		numberBuffer = new StringBuffer();
		regionTable = new String[][] {
			{ "克鲁克镇", "0" },
			{ "海之村", "11" }, 
			{ "海之岛港口", "9" }, 
			{ "女神圣殿", "13" },
			{ "椰树林一区", "12" }, 
			{ "椰树林二区", "12" }, 
			{ "椰树林三区", "12" },
			{ "流哈拉大沙滩一区", "10" }, 
			{ "流哈拉大沙滩二区", "10" }, 
			{ "流哈拉大沙滩三区", "10" }, 
			{ "帕拉加港口", "3" },
			{ "蘑菇林一区", "1" }, 
			{ "蘑菇林二区", "1" }, 
			{ "蘑菇林三区", "1" },
			{ "红枫林一区", "2" }, 
			{ "红枫林二区", "2" }, 
			{ "红枫林三区", "2" },
			{ "骑士森林一区", "14" }, 
			{ "骑士森林二区", "14" }, 
			{ "法尔港口", "4" },
			{ "禁锢之地一区", "5" }, 
			{ "禁锢之地二区", "5" }, 
			{ "禁锢之地三区", "5" },
			{ "银雪岭一区", "8" }, 
			{ "银雪岭二区", "8" }, 
			{ "银雪岭三区", "8" },
			{ "索尔城堡西城", "7" }, 
			{ "法师塔", "7" }, 
			{ "索尔城堡东城", "7" }, 
			{ "破碎骨塔", "6" }, 
			{ "破碎骨塔一层", "6" },
			{ "破碎骨塔二层", "6" }, 
			{ "破碎骨塔三层", "6" }, 
			{ "破碎骨塔四层", "6" }, 
			{ "法师塔一层", "7" },
			{ "法师塔二层", "7" }, 
			{ "法师塔三层", "7" }, 
			{ "法师塔四层", "7" }, 
			{ "监狱", "7" }, 
			{ "蘑菇林北区", "1" },
			{ "蘑古力王子巢穴", "1" }, 
			{ "破碎骨塔五层", "6" }, 
			{ "食人花巢穴", "10" },
			{ "骑士森林三区", "14" }, 
			{ "法师塔五层", "7" }, 
			{ "罪恶之门", "15" },
			{ "复仇深渊一阶", "16" }, 
			{ "复仇深渊二阶", "16" }, 
			{ "绝望深渊一阶", "16" },
			{ "绝望深渊二阶", "16" }, 
			{ "复仇之路", "16" }, 
			{ "绝望之路", "16" },
			{ "复仇王座", "16" }, 
			{ "绝望神殿", "16" }
		};
	}

	/**
	 * Shows a text box at the fixed position (5, 24), replacing any open popup. The title is
	 * wrapped in the same `sH ... `d markup the description builders use, followed by a newline
	 * and the body.
	 */
	public static void openAlert(String title, String text, int icon, int textAlign, int screenPosX, int screenPosY,
			int timeout, boolean infinite) {
		mode = 3;
		panels = new Panel[1];
		panels[0] = new Panel(0, 230, 320, -1, -16777216, 0, 2);
		String s2 = new StringBuffer().append("`sH").append(title).append("`d\n")
				.append(text).toString();
		panels[0].setText(s2);
		panels[0].setVisible(false);
		panelBounds = new short[] { (short) 5, (short) 24 };
	}

	/**
	 * Opens the description dialog used by the bag, shop, skill and record views. id and state
	 * become the paint position in panelBounds; offset, textAlign and bgcolor go to the Panel,
	 * with 0xff000000 OR-ed in so the colour's top byte is fully set.
	 */
	private static void openDialog(String value, String title, int id, int state, int offset, int textAlign, int bgcolor,
			boolean nobg) {
		mode = 1;
		menuLabels = new String[1];
		panels = new Panel[1];
		panels[0] = new Panel(0, offset, textAlign, bgcolor | 0xff000000, -16777216, -95, 2);
		panels[0].setText(title);
		panels[0].setVisible(false);
		panelBounds = new short[] { (short) id, (short) state };
	}

	/**
	 * Opens a framed message box along the bottom of a 320-pixel-high screen, with an optional
	 * title tab and item icon. The frame top is 320 minus its height: with Gfx.lineHeight 12,
	 * boxHeight is 28 and the frame 44 high, so it starts at y 276 and the panel text is painted
	 * at (7, 284).
	 */
	public static void openListMenu(String title, String text, int icon) {
		mode = 2;
		menuLabels = new String[1];
		menuLabels[0] = title;
		panels = new Panel[1];
		int lineHeight = Gfx.lineHeight + 4;
		int boxHeight = (Gfx.lineHeight << 1) + 4;
		int panelHeight = boxHeight + 16;
		int panelWidth = 320 - panelHeight;
		panels[0] = new Panel(1, 226, boxHeight, 7287808, -16777216, -95, 2, 4);
		panels[0].setText(text);
		panels[0].setStyle(1);
		// Slots: text x, text y, frame left, frame top, frame width, frame height, icon id (-1 for
		// none), title tab height.
		panelBounds = new short[] { (short) 7, (short) (panelWidth + 8), (short) 0, (short) panelWidth,
				(short) 240, (short) panelHeight, (short) icon, (short) lineHeight };
	}

	/**
	 * Drops the popup; panels becoming null is what tells drawDetailPanel and the description
	 * builders that a new dialog may be opened on the next frame.
	 */
	public static void close() {
		mode = -1;
		menuLabels = null;
		panels = null;
		panelBounds = null;
	}

	/**
	 * With no dialog this returns 1, so the callers' index / pageSize arithmetic does not divide
	 * by zero in that case.
	 */
	private static int getPageSize() {
		if (panels == null)
			return 1;
		return panels[0].getRows();
	}

	private static int getItemCount() {
		if (panels == null)
			return 0;
		return panels[0].getCount();
	}

	private static int getCursorIndex() {
		if (panels == null)
			return 0;
		return panels[0].getIndex();
	}

	/**
	 * Runs the popup's input step and then draws it, once per frame; the skill and record tabs
	 * call this so their description dialog scrolls while shown.
	 */
	public static void paint(Graphics g) {
		updateInput();
		drawPanel(g);
	}

	/**
	 * Returns the highlighted row of a mode 4 list as it was before this frame's key, or -1 in
	 * every other mode.
	 */
	public static short updateInput() {
		short result = -1;
		switch (mode) {
		case 4:
			result = panelBounds[0];
			// In mode 4 the two masks step the highlight backward and forward with wraparound, and
			// 65568 closes the list.
			if (GameCanvas.isClicked(16388)) {
				panelBounds[0]--;
				if (panelBounds[0] < 0)
					panelBounds[0] = (short) (menuLabels.length - 1);
			} else if (GameCanvas.isClicked(33024)) {
				panelBounds[0]++;
				if (panelBounds[0] >= menuLabels.length)
					panelBounds[0] = 0;
			} else if (GameCanvas.isClicked(65568))
				MenuScreen.close();
			break;
		
		case 2:
			// Panel.update returning true ends the message box: keys are cleared so the closing
			// key is not seen again by the menu, and the popup is closed before any follow-up
			// opens another.
			if (panels[0].update()) {
				GameCanvas.clearKeys();
				MenuScreen.close();
				// Only when messageY is one of the two values -300 or -101 do the follow-up flags
				// below run; otherwise just gameEnded is cleared.
				if (GameCanvas.messageY != -300 && GameCanvas.messageY != -101) {
					GameCanvas.gameEnded = false;
					break;
				}
				GameCanvas.gameEnded = false;
				GameCanvas.isTutorialDone = false;
				
				// A set isNightMode flag opens the shop in buy mode on category 0, and isRainy
				// opens storage; each flag is cleared as it is consumed so its follow-up happens
				// once.
				if (GameCanvas.isNightMode) {
					GameCanvas.isNightMode = false;
					shopActive = true;
					shopMode = true;
					focused = false;
					setCategory(0);
				}
				if (GameCanvas.isRainy) {
					GameCanvas.isRainy = false;
					shopActive = true;
					storeMode = true;
					focused = false;
				}
				
				// dirtyFlag chains a second message box, so this branch can open a new popup right
				// after closing the old one.
				if (GameCanvas.dirtyFlag) {
					GameCanvas.dirtyFlag = false;
					GameCanvas.isFoggy = true;
					GameCanvas.showMessage("以游戏会友，|共同体会心得！|进入玩家社区？|(本服务完全免费)", 1);
				}
			}
			break;

		case 1:
			// Dialogs need Panel.update only for scrolling; they stay open until close is called.
			panels[0].update();
			break;
		}
		return result;
	}

	/**
	 * Paints the current popup; mode 0 also animates it, so each call changes panelBounds.
	 */
	public static void drawPanel(Graphics g) {
		switch (mode) {
		case 0:
			panels[0].paint(g, panelBounds[0], panelBounds[1]);
			// Mode 0 slides a notice down one pixel per frame until y reaches 0, holds it while
			// slot 2 counts down, then slides it up until it is fully above y 0 and closes it.
			// Starting at y -20 with a hold of 30 it takes 20 frames in, 30 still and height
			// frames out.
			if (panelBounds[2] > 0) {
				if (panelBounds[1] < 0) {
					panelBounds[1]++;
					return;
				}
				panelBounds[2]--;
				return;
			} else if (panelBounds[1] > -panels[0].height) {
				panelBounds[1]--;
				return;
			} else {
				close();
				return;
			}
		case 1:
		case 3:
			panels[0].paint(g, panelBounds[0], panelBounds[1]);
			break;
		case 4:
			panels[0].paint(g, panelBounds[1], panelBounds[2]);
			// Rows are stacked one line height apart from slot 5; the highlighted row gets a
			// filled bar under its text.
			for (int i = 0; i < menuLabels.length; i++) {
				int itemX = panelBounds[4];
				int itemY = panelBounds[5] + Gfx.lineHeight * i;
				if (i == panelBounds[0])
					Gfx.fillBox(g, itemX, itemY, panelBounds[3], Gfx.lineHeight, -1);
				Gfx.drawFramedText(g, menuLabels[i], -16711681, -65536, itemX,
						itemY, panelBounds[3], Gfx.lineHeight, 495, 3);
			}
			break;
		case 2:
			int left = panelBounds[2];
			int top = panelBounds[3];
			int width = panelBounds[4];
			int height = panelBounds[5];
			// Frame of the mode 2 box: an outer line, a filled body and inset lines in three
			// colours, all placed from the left and top values in slots 2 and 3.
			Draw.resetClip(g);
			g.setColor(7287808);
			g.drawRect(left, top, width - 1, height - 1);
			Gfx.fillBox(g, left + 1, top + 1, width - 2, height - 2, -95);
			g.setColor(-95);
			g.fillRect(left + 3, top + height - 4, width - 6, 1);
			g.setColor(16768392);
			g.drawRect(left + 2, top + 2, width - 5, height - 5);
			g.fillRect(left + 3, top + 3, 1, height - 7);
			g.setColor(15312736);
			g.drawRect(left + 4, top + 3, width - 8, height - 8);
			g.fillRect(left + 1, top + height - 2, width - 2, 1);
			g.fillRect(left + width - 2, top + 2, 1, height - 3);
			// The title tab sits above the frame top; its height is slot 7 plus 4 and its width is
			// the title's text width plus 10.
			if (menuLabels[0] != null) {
				int textWidth = Gfx.textWidth(menuLabels[0]);
				left = panelBounds[2];
				g.setColor(7287808);
				g.drawRect(left, panelBounds[3] - panelBounds[7] - 4, textWidth + 10 - 1, panelBounds[7] + 4);
				g.setColor(15312736);
				g.drawRect(left + 1, panelBounds[3] + 1 - panelBounds[7] - 4, textWidth + 10 - 3, panelBounds[7] + 2);
				g.setColor(16777121);
				g.fillRect(left + 2, panelBounds[3] + 2 - panelBounds[7] - 4, textWidth + 10 - 4, panelBounds[7] + 1);
				g.setColor(7287808);
				g.setFont(GameCanvas.menuFont);
				// Anchor 36 is BOTTOM|LEFT, so the baseline sits half the spare tab height above
				// the frame top, centring the title vertically in the tab.
				g.drawString(menuLabels[0], left + 5, panelBounds[3]
						- (panelBounds[7] + 4 - Gfx.lineHeight) / 2, 36);
				int cornerIcon = panelBounds[6];
				int cornerY = panelBounds[3];
				// Mirrors the left margin on the right: with left 0 the icon box spans x 211..235
				// and ends one pixel above the frame top.
				int cornerX = 240 - left - 4;
				// framed icon box at the right end of the title bar
				if (cornerIcon > -1) {
					g.setColor(7287808);
					g.drawRect(cornerX - 25, cornerY - 25, 24, 24);
					g.setColor(15312736);
					g.drawRect(cornerX - 25 + 1, cornerY - 25 + 1, 22, 22);
					GameCanvas.drawItemIcon(g, cornerIcon, cornerX - 25 + 2, cornerY - 25 + 2, 0);
				}
			}
			// The panel text is painted last so it lies over the frame.
			panels[0].paint(g, panelBounds[0], panelBounds[1]);
			break;
		}
	}

	/**
	 * Maps an attribute id to its display label; several ids share one label (1 and 16, 2 and 17,
	 * 6 and 13). An unknown id returns null, which StringBuffer.append in the callers writes as
	 * the text "null".
	 */
	private static String getAttributeName(int id) {
		String name = null;
		switch (id) {
		case 15:
			name = "经验";
			break;
		case 5:
			name = "敏捷";
			break;
		case 3:
			name = "体力";
			break;
		case 4:
			name = "力量";
			break;
		case 20:
			name = "幸运";
			break;
		case 1:
		case 16:
			name = "攻击";
			break;
		case 2:
		case 17:
			name = "防御";
			break;
		case 6:
		case 13:
			name = "生命";
			break;
		case 14:
			name = "精力回复";
			break;
		case 7:
			name = "暴击率";
			break;
		case 8:
			name = "暴击力";
			break;
		case 10:
			name = "闪避";
			break;
		case 12:
			name = "金币";
			break;
		case 41:
			name = "诱捕";
			break;
		case 9:
			name = "吸血";
			break;
		case 11:
			name = "命中";
			break;
		default:
			name = null;
			break;
		}
		return name;
	}
	
	/**
	 * Fills the fixed menu backing rectangle at (32, 58), 176 by 204, with a one-pixel outline
	 * just outside it; every full-screen menu starts with this.
	 */
	private static void drawFrame(Graphics g, int screenx, int screeny, int width, int height) {
		Draw.resetClip(g);
		g.setColor(15312736);
		g.fillRect(32, 58, 176, 204);
		g.setColor(0);
		g.drawRect(31, 57, 177, 205);
	}
	
	/**
	 * Raised box: light top and left edges and a two-pixel dark bottom and right edge, all inside
	 * the given rectangle.
	 */
	public static void drawPanelBox(Graphics g, int x, int y, int width, int height) {
		Draw.resetClip(g);
		g.setColor(16768392);
		g.fillRect(x, y, width, height);
		g.setColor(16777121);
		g.fillRect(x, y, width, 1);
		g.fillRect(x, y, 1, height);
		g.setColor(7287808);
		g.fillRect(x, y + height - 1, width, 1);
		g.fillRect(x + width - 1, y + 1, 1, height - 1);
		g.setColor(15312736);
		g.fillRect(x, y + height - 2, width - 1, 1);
		g.fillRect(x + width - 2, y + 1, 1, height - 2);
	}
	
	/**
	 * Framed box with an inset line, a fillColor interior and corner pieces from drawCheckBox at
	 * the bottom-left and top-right; it resets the clip first because earlier helpers leave a
	 * small clip set.
	 */
	public static void drawBevelBox(Graphics g, int x, int y, int width, int height, int fillColor) {
		Draw.resetClip(g);
		g.setColor(9392387);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(16705840);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(6307872);
		g.fillRect(x + 3, y + 2, width - 6, 1);
		g.fillRect(x + 3, y + height - 3, width - 6, 1);
		g.fillRect(x + 2, y + 3, 1, height - 6);
		g.fillRect(x + width - 3, y + 3, 1, height - 6);
		g.setColor(15838530);
		g.fillRect(x, y + height - 2, width - 1, 1);
		g.fillRect(x + width - 2, y + 16, 1, height - 17);
		g.setColor(0);
		g.fillRect(x, y + height - 1, width, 1);
		g.setColor(fillColor);
		g.fillRect(x + 3, y + 3, width - 6, height - 6);
		drawCheckBox(g, x + 1, y + height, true);
		drawCheckBox(g, x + width - 1, y, false);
	}
	
	/**
	 * Draws one tab per entry of icons. Unselected tabs are 21 pixels wide; the selected tab is 47
	 * wide and every tab after it moves 29 pixels right, so with tabIndex 2 the tabs start at x
	 * 32, 53, 74 and 124. The selected tab also shows its label centred at tabX + 33.
	 */
	private static void drawIconRow(Graphics g, boolean petTabs, short[] icons) {
		Draw.setClipRect(g, 32, 58, 176, 20);
		g.setColor(7287808);
		g.fillRect(32, 58, 176, 20);
		g.setColor(16768392);
		g.fillRect(32, 77, 176, 1);
		for (int i = 0; i < icons.length; i++) {
			Draw.resetClip(g);
			int tabX;
			if (i > tabIndex) {
				tabX = 32 + i * 21 + 50 - 21;
			} else
				tabX = 32 + i * 21;
			if (i == tabIndex) {
				g.setColor(16768392);
				g.fillRect(tabX, 57, 47, 20);
				g.setColor(15707201);
				g.fillRect(tabX + 50 - 3, 58, 1, 19);
				g.fillRect(tabX + 50 - 2, 59, 1, 18);
				g.fillRect(tabX + 50 - 1, 60, 1, 17);
				g.setColor(10447671);
				g.fillRect(tabX, 57, 2, 20);
				g.setColor(16777121);
				g.fillRect(tabX + 1, 58, 46, 1);
				g.setColor(7287808);
				g.fillRect(tabX + 1, 57, 46, 1);
				drawIdRow(g, icons[i], tabX + 33, 61, 1, 17);
			} else {
				g.setColor(16759653);
				g.fillRect(tabX, 61, 18, 16);
				g.fillRect(tabX + 21 - 3, 62, 1, 15);
				g.fillRect(tabX + 21 - 2, 63, 1, 14);
				g.fillRect(tabX + 21 - 1, 64, 1, 13);
				g.setColor(10447671);
				g.fillRect(tabX, 61, 2, 16);
			}
			// With petTabs the first tab uses frame 5 instead of frame 0; the other tabs use their
			// own index as the frame.
			if (petTabs) {
				if (i == 0) {
					drawTabIcon(g, tabX + 2, 75, 5);
				} else
					drawTabIcon(g, tabX + 2, 75, i);
			} else
				drawTabIcon(g, tabX + 2, 75, i);
		}
		g.setColor(10447671);
		g.fillRect(32, 77, 176, 1);
	}
	
	/**
	 * Equipment slot whose y is the bottom edge: a 13-pixel box holding button frame `frame`, then
	 * a 16-pixel box with the icon of the item in equipSlot when one is equipped.
	 */
	private static void drawEquipSlot(Graphics g, int x, int y, int frame, int equipSlot) {
		Draw.resetClip(g);
		drawTwoToneBox(g, x, y - 13, 13, 13, 10447671, 16759653);
		drawTwoToneBox(g, x + 13, y - 16, 16, 16, 0, 0);
		GameCanvas.buttonPanel.select(5, false);
		GameCanvas.buttonPanel.paint(g, x, y - 13, false, false,
				GameCanvas.buttonPanel.getFrame(frame), 0);
		if (GameCanvas.player.getEquipped(equipSlot) != null)
			GameCanvas.drawIcon(g, GameCanvas.player.getEquipped(equipSlot)
					.getIcon(), x + 13, y - 16);
	}

	/**
	 * Fills a box with its four corner pixels left out by drawing two overlapping rectangles, then
	 * fills the inside with innerColor. The clip is left set to the box, which is why later
	 * full-screen drawing resets it.
	 */
	public static void drawTwoToneBox(Graphics g, int x, int y, int width, int height, int outerColor,
			int innerColor) {
		Draw.setClipRect(g, x, y, width, height);
		g.setColor(outerColor);
		g.fillRect(x, y + 1, width, height - 2);
		g.fillRect(x + 1, y, width - 2, height);
		g.setColor(innerColor);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
	}

	private static void drawSmallButton(Graphics g, int x, int y) {
		Draw.resetClip(g);
		drawTwoToneBox(g, x, y, 31, 9, 7287808, 7287808);
	}

	/**
	 * Moves one point between player.reserve and the stat under the cursor: adding needs reserve
	 * above 0 and removing needs a staged point, so neither side goes below zero. On the confirm
	 * row (selectedIndex 3) the same keys toggle flipFlag instead.
	 */
	private static void adjustPending(boolean increase) {
		if (selectedIndex < 3) {
			if (increase) {
				if (GameCanvas.player.reserve > 0) {
					GameCanvas.player.reserve--;
					pendingCounts[selectedIndex]++;
				}
			} else if (pendingCounts[selectedIndex] > 0) {
				pendingCounts[selectedIndex]--;
				GameCanvas.player.reserve++;
			}
		} else {
			flipFlag = !flipFlag;
		}
	}

	/**
	 * Gives every staged stat point back to reserve and zeroes the stage; this is the cancel path
	 * of tab 0, also used when leaving with points still staged.
	 */
	private static void commitPending() {
		for (int i = 0; i < pendingCounts.length; i++) {
			GameCanvas.player.reserve += pendingCounts[i];
			pendingCounts[i] = 0;
		}
	}

	/**
	 * True when the player's strength, agility and power each reach the skill's current
	 * requirement and the skill is still below level 10.
	 */
	private static boolean meetsRequirements(int skill) {
		if (GameCanvas.player.strength >= getRequirement(skill, 0)) {
			if (GameCanvas.player.agility >= getRequirement(skill, 1)) {
				if (((Actor) GameCanvas.player).power >= getRequirement(skill, 2)
						&& GameCanvas.player.levels[skill] < 10) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Requirement of one stat (0 strength, 1 agility, 2 power) for the skill's next level: a base
	 * plus a per-level step times the current level, from tables with three entries per skill. For
	 * skill 2, stat 1 reads index 7; with base 5, step 3 and level 2 the requirement is 11.
	 */
	private static int getRequirement(int skill, int stat) {
		return GameData.baseCosts[skill * 3 + stat] + GameData.costPerLevel[skill * 3 + stat]
				* GameCanvas.player.levels[skill];
	}

	/**
	 * Fills optionTable with an option strip and sets optionCount. Each row pairs a label id with
	 * the phase to enter when chosen, and every table ends with the row [29, 0], which goes back
	 * to navigation. Phases the handlers act on include 2 (description), 3 (remove), 5 (equip), 7
	 * (quick slot), 9 (sell), 11 (discard), 16 (level up), 17 (start) and 18 (learn from item).
	 * Any other kind leaves table and count unchanged.
	 */
	private static void setOptionTable(int kind) {
		switch (kind) {
		// Kind 1 is the general bag item and 2 equipment; 3 to 6 are the skill cases from
		// updateMenu, with 6 also used for the equipment row; 7 is the shop bag; 9 and 10 an
		// occupied and an empty storage entry; 11 the storage bag; 12 and 13 item subtypes chosen
		// in handleBagInput.
		case 1:
			optionTable[0][0] = 25;
			optionTable[0][1] = 11;
			optionTable[1][0] = 24;
			optionTable[1][1] = 7;
			optionTable[2][0] = 17;
			optionTable[2][1] = 2;
			optionTable[3][0] = 26;
			optionTable[3][1] = 3;
			optionTable[4][0] = 29;
			optionTable[4][1] = 0;
			optionCount = 5;
			break;
		case 2:
			optionTable[0][0] = 22;
			optionTable[0][1] = 5;
			optionTable[1][0] = 17;
			optionTable[1][1] = 2;
			optionTable[2][0] = 26;
			optionTable[2][1] = 3;
			optionTable[3][0] = 29;
			optionTable[3][1] = 0;
			optionCount = 4;
			break;
		case 3:
			optionTable[0][0] = 27;
			optionTable[0][1] = 16;
			optionTable[1][0] = 24;
			optionTable[1][1] = 7;
			optionTable[2][0] = 17;
			optionTable[2][1] = 2;
			optionTable[3][0] = 29;
			optionTable[3][1] = 0;
			optionCount = 4;
			break;
		case 4:
			optionTable[0][0] = 27;
			optionTable[0][1] = 16;
			optionTable[1][0] = 17;
			optionTable[1][1] = 2;
			optionTable[2][0] = 29;
			optionTable[2][1] = 0;
			optionCount = 3;
			break;
		case 5:
			optionTable[0][0] = 24;
			optionTable[0][1] = 7;
			optionTable[1][0] = 17;
			optionTable[1][1] = 2;
			optionTable[2][0] = 29;
			optionTable[2][1] = 0;
			optionCount = 3;
			break;
		case 6:
			optionTable[0][0] = 17;
			optionTable[0][1] = 2;
			optionTable[1][0] = 29;
			optionTable[1][1] = 0;
			optionCount = 2;
			break;
		case 7:
			optionTable[0][0] = 41;
			optionTable[0][1] = 9;
			optionTable[1][0] = 17;
			optionTable[1][1] = 2;
			optionTable[2][0] = 29;
			optionTable[2][1] = 0;
			optionCount = 3;
			break;
		case 8:
			optionTable[0][0] = 40;
			optionTable[0][1] = 10;
			optionTable[1][0] = 29;
			optionTable[1][1] = 0;
			optionCount = 2;
			break;
		case 9:
			optionTable[0][0] = 31;
			optionTable[0][1] = 17;
			optionTable[1][0] = 32;
			optionTable[1][1] = 3;
			optionTable[2][0] = 29;
			optionTable[2][1] = 0;
			optionCount = 3;
			break;
		case 10:
			optionTable[0][0] = 31;
			optionTable[0][1] = 17;
			optionTable[1][0] = 29;
			optionTable[1][1] = 0;
			optionCount = 2;
			break;
		case 11:
			optionTable[0][0] = 30;
			optionTable[0][1] = 18;
			optionTable[1][0] = 17;
			optionTable[1][1] = 2;
			optionTable[2][0] = 29;
			optionTable[2][1] = 0;
			optionCount = 3;
			break;
		case 12:
			optionTable[0][0] = 17;
			optionTable[0][1] = 2;
			optionTable[1][0] = 26;
			optionTable[1][1] = 3;
			optionTable[2][0] = 29;
			optionTable[2][1] = 0;
			optionCount = 3;
			break;
		case 13:
			optionTable[0][0] = 25;
			optionTable[0][1] = 11;
			optionTable[1][0] = 17;
			optionTable[1][1] = 2;
			optionTable[2][0] = 26;
			optionTable[2][1] = 3;
			optionTable[3][0] = 29;
			optionTable[3][1] = 0;
			optionCount = 4;
		default:
		}
	}

	/**
	 * Draws the option strip centred on a 320-pixel height: the box is 16 per row plus 16 high and
	 * its top is (320 - height) / 2, since the subtraction binds before the shift. With three
	 * options the box is 64 high at y 128 and rows start at y 135, 16 apart. Nothing is drawn with
	 * no options or a negative subIndex.
	 */
	private static void drawOptionStrip(Graphics g) {
		if (optionCount < 1 || subIndex < 0) {
			return;
		}
		int height = 16 * optionCount + 16;
		int top = 320 - height >> 1;
		Gfx.fillBox(g, 97, top, 45, height, 16777121);
		for (int i = 0; i < optionCount; i++) {
			if (i == subIndex) {
				Draw.resetClip(g);
				g.setColor(16759653);
				g.fillRect(101, top + 7 + (i << 4), 37, 13);
			}
			drawIdRow(g, optionTable[i][0], 119, top + 8 + (i << 4), 0, 17);
		}
		// The marker points at the chosen row, centred in its 16-pixel band.
		drawMarkerIcon(g, 133, top + 12 + (subIndex << 4), false);
	}

	public static void drawHighlightBox(Graphics g, int x, int y, int width, int height) {
		Draw.setClipRect(g, x, y, width, height);
		g.setColor(16777121);
		g.fillRect(x, y, width, height);
		g.setColor(15312736);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
	}
	
	/**
	 * Fills the fixed info rectangle at (39, 86), 159 by 75, in the given colour with an outline
	 * one pixel inside.
	 */
	private static void drawInfoPanel(Graphics g, int x, int y, int width, int height, int color) {
		Draw.setClipRect(g, 39, 86, 159, 75);
		g.setColor(color);
		g.fillRect(39, 86, 159, 75);
		g.setColor(15312736);
		g.drawRect(40, 87, 156, 72);
	}
		
	/**
	 * Draws the bag page: four equipment slots, a 4 by 8 window onto the itemSlots bag cells, the
	 * sliding cursor and the description box. The main menu, shop and storage bag tabs all share
	 * it, and it also opens the description dialog and feeds the dialog's input while phase is 2.
	 */
	private static void drawInventory(Graphics g) {
		drawPanelBox(g, 33, 80, 174, 100);
		drawEquipSlot(g, 43, 97, 0, 0);
		drawEquipSlot(g, 78, 97, 1, 1);
		drawEquipSlot(g, 113, 97, 2, 2);
		drawEquipSlot(g, 148, 97, 3, 3);
		gridX = 40;
		gridY = 97;
		Draw.setClipRect(g, 41, 98, 146, 74);
		g.setColor(7287808);
		g.drawRect(41, 98, 145, 73);
		g.setColor(16777121);
		g.fillRect(42, 99, 144, 72);
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 8; col++) {
				int cellX = 43 + col * 18;
				int cellY = 100 + row * 18;
				g.setColor(15312736);
				g.fillRect(cellX, cellY, 17, 17);
				g.setColor(0);
				g.fillRect(cellX, cellY, 16, 16);
			}
		}
		// The window scrolls only once the cursor passes row 3, keeping the cursor on the bottom
		// row: for selectedIndex 45 (row 5) the first slot is 16, so slots 16..47 are shown.
		int firstSlot;
		int pageRow = selectedIndex / 8;
		if (pageRow > 3) {
			pageRow -= 3;
			firstSlot = pageRow << 3;
		} else
			firstSlot = 0;
		int slot = firstSlot;
		// i is the cell on screen and slot the bag slot it shows; empty slots leave the dark cell.
		for (int i = 0; i < 32; i++) {
			if (GameCanvas.player.getItem(slot) != null) {
				int icon = GameCanvas.player.getItem(slot).getIcon();
				int itemX = 43 + i % 8 * 18;
				int itemY = 100 + i / 8 * 18;
				GameCanvas.drawIcon(g, icon, itemX, itemY);
				if (GameData.isStackable(GameCanvas.player.getItem(slot))) {
					drawNumber(g, 0, itemX + 18 - 5 + 1, itemY + 11, 0, 1);
					drawNumber(g, 1, itemX + 18, itemY + 11, 0, 1);
				} else {
					// Non-stackable items show their level as two digits in the cell's lower right
					// corner, with a leading 0 below 10.
					if (GameCanvas.player.getItem(slot).getLevel() < 10) {
						drawNumber(g, 0, itemX + 18 - 5 + 1, itemY + 11, 0, 1);
					}
					drawNumber(g, GameCanvas.player.getItem(slot)
							.getLevel(), itemX + 18, itemY + 11, 0, 1);
				}
			}
			slot++;
		}
		// Page counter as current row + 1 over total rows: colorMode 1 right-aligns the first
		// number against x and colorMode 2 starts at the same x with the separator cell, so the
		// pair reads as a fraction around x.
		drawNumber(g, selectedIndex < 0 ? 0 : (selectedIndex >> 3) + 1, 191, 88, 0, 1);
		drawNumber(g, GameData.itemSlots >> 3, 191, 88, 0, 2);
		scrollBar.draw(g, 195, 98, selectedIndex / 8);
		if (selectedIndex > -1) {
			// The description slot is offset by 4 from the bag cell, as described at selectedSlot.
			selectedSlot = selectedIndex + 4;
			// Position of the selected cell inside the window: rows past 3 always show on the
			// bottom row, so 45 maps to 24 + 45 % 8 = 29, row 3 column 5.
			int visible = selectedIndex;
			if (visible >= 32)
				visible = 24 + visible % 8;
			int targetX = 41 + visible % 8 * 18;
			int targetY = 98 + visible / 8 * 18;
			// the cursor slides towards the selected cell in steps of 5 pixels
			if (cursorSettled) {
				cursorX = targetX;
				cursorY = targetY;
			} else {
				if (cursorX < targetX - 5) {
					cursorX += 5;
				} else if (cursorX > targetX + 5) {
					cursorX -= 5;
				} else
					cursorX = targetX;
				if (cursorY < targetY - 5) {
					cursorY += 5;
				} else if (cursorY > targetY + 5) {
					cursorY -= 5;
				} else
					cursorY = targetY;
				if (cursorX == targetX && cursorY == targetY)
					cursorSettled = true;
			}
			// The normal selector is hidden on the cell being moved while the cursor sits on it,
			// and in phases above 1 it is drawn on the target cell without sliding.
			if (pickedIndex != selectedIndex && phase <= 1)
				drawSelector(g, cursorX, cursorY);
			if (phase == 1) {
				// Turns the picked slot into a window cell by subtracting the window's first slot;
				// picked 10 with selectedIndex 45 gives 10 - 16 = -6, whose row is -1, so the
				// overlay is skipped while the picked slot is scrolled out.
				int pickedCell = pickedIndex
						- (((selectedIndex >= 32 ? selectedIndex >> 3 : 3) - 3) << 3);
				int pickedRow = pickedCell >> 3;
				if (pickedRow > -1 && pickedRow < 4)
					drawAltIcon(g, gridX + pickedCell % 8 * 18, gridY + pickedCell
							/ 8 * 18);
			} else if (phase > 1)
				drawSelector(g, targetX, targetY);
		} else {
			selectedSlot = -1;
			// With the cursor on the equipment row, the selector sits over equipment slot
			// tabCursor, 35 pixels apart.
			if (focused) {
				selectedSlot = tabCursor;
				drawSelector(g, 54 + tabCursor % 4 * 35, 79);
			}
		}
		drawPanelBox(g, 33, 182, 174, 77);
		drawHighlightBox(g, 40, 187, 149, 50);
		// The description is built only when descriptionDirty is set, so opening the dialog and
		// sizing pageBar happen once per selection.
		if (selectedSlot != -1 && GameCanvas.player.getInventoryItem(selectedSlot) != null) {
			Draw.drawBorder(g, 42, 189, 145, 45);
			if (descriptionDirty) {
				descriptionDirty = false;
				Controls item = GameCanvas.player.getInventoryItem(selectedSlot);
				String text = new StringBuffer().append("`sH").append(item.getName()).append("`d").toString();
				// Non-zero kinds list the required level for equipment, the sell price in the
				// shop, then one line per attribute as label plus +value; kind 0 items get their
				// level and element name when locked, or just their trait text.
				if (item.getKind() != 0) {
					if (GameData.isEquipment(item))
						text = new StringBuffer().append(text).append("\n等级:")
								.append(item.getRequiredLevel()).append("`d")
								.toString();
					if (shopMode)
						text = new StringBuffer().append(text).append("\n单价:")
								.append(GameData.getSellPrice(item))
								.append("`d").toString();
					int attrCount = item.getAttrCount();
					for (int i = 0; i < attrCount; i++) {
						String line = new StringBuffer().append(text).append("\n")
								.append(getAttributeName(item.getAttrId(i)))
								.toString();
						text = new StringBuffer()
								.append(line)
								.append("`sR+")
								.append(item.getAttrValue(i))
								.append("`d")
								.toString();
					}
				} else if (Controls.isLocked(item.getKind(), item.getSubKind())) {
					String line = new StringBuffer().append(text).append("\n等级:")
							.append(item.getLevel()).toString();
					text = new StringBuffer()
							.append(line)
							.append("\n`cff0000")
							.append(Battle.getElementName(item.getSubKind())).append("`d").toString();
					if (item.getTraitId() > -1)
						text = new StringBuffer().append(text).append(
								Controls.describe(item.getTraitId()))
								.toString();
				} else if (item.getTraitId() > -1) {
					text = new StringBuffer().append(text).append("\n")
							.append(Controls.describe(item.getTraitId()))
							.toString();
				}
				// Dialog painted at (44, 191) inside the description box; pageBar is then sized to
				// the dialog's page count, rows divided by rows per page plus 1.
				openDialog(null, text, 44, 191, 141, 41, 7287808, false);
				updateScroll(pageBar, 2, 46, 1, getItemCount()
						/ getPageSize() + 1);
			}
		}
		// The dialog is drawn every frame, but it takes input only in phase 2, while the
		// description is being read.
		drawPanel(g);
		if (phase == 2) {
			updateInput();
			pageBar.draw(g, 195, 189, getCursorIndex() / getPageSize());
			drawMarkerIcon(g, pageBar.getX(), pageBar.getY(), false);
		} else if (selectedIndex > -1) {
			pageBar.draw(g, 195, 189, 0);
		}
		if (panels != null) {
			drawNumber(g, getCursorIndex() / getPageSize() + 1, 191, 242, 0, 1);
			drawNumber(g, getItemCount() / getPageSize() + 1, 191, 242, 0, 2);
		}
		// The quick-slot picker is drawn over the description box while it is open.
		if (showHint)
			drawBadgeIcon(g, 67, 195);
		// In the shop the player's money is shown at the bottom.
		if (shopMode) {
			drawTwoToneBox(g, 54, 243, 52, 9, 7287808, 7287808);
			drawNumber(g, GameCanvas.player.money, 103, 244, 0, 1);
			drawCharacterIcon(g, 41, 239);
		}
		// Overlays come last: the option strip when it has rows, then the sell amount box in phase
		// 9.
		drawOptionStrip(g);
		if (phase == 9)
			drawQuantityBox(g, 9, tradeAmount);
	}
	
	/**
	 * Draws the quick-slot picker. Its outline blinks: it is drawn while blinkTimer is 5 or less
	 * and hidden from 6 until the timer passes 10 and restarts. The slot page is subIndex / 4 and
	 * the selector column subIndex % 4, 19 pixels apart.
	 */
	private static void drawBadgeIcon(Graphics g, int x, int y) {
		if (blinkTimer > 5) {
			if (blinkTimer > 10)
				blinkTimer = 0;
		} else {
			Draw.resetClip(g);
			g.setColor(16711680);
			g.drawRect(x - 1, y - 21, 88, 21);
		}
		blinkTimer++;
		drawNumberBadgeRow(g, x, y, subIndex / 4);
		drawSelector(g, x + 10 + subIndex % 4 * 19, y - 20);
	}

	/**
	 * Stores the selection in quick slot subIndex as [kind, source]: kind 1 holds a skill index
	 * from the skill tab, kind 2 a bag slot from the bag. Whatever the slot held is unequipped
	 * first, and a bag item is also registered with GameData and given the slot number.
	 */
	private static void assignSlot(int kind) {
		int slot = subIndex;
		int source = selectedIndex;
		GameCanvas.player.unequipSlot(slot);
		GameData.slotAssign[slot][0] = kind;
		GameData.slotAssign[slot][1] = source;
		if (kind == 2 && GameCanvas.player.getItem(source) != null) {
			GameData.equipItem(GameCanvas.player.getItem(source));
			GameCanvas.player.getItem(source).slot = (byte) slot;
		}
		GameCanvas.showNotice("设置成功");
	}

	/**
	 * Draws one page of four quick slots from GameData.slotAssign rows page * 4 to page * 4 + 3.
	 * Empty slots show a digit from cornerIcons; item slots show the icon with a gauge, or with a
	 * digit and the item's level; skill slots show the icon with a cooldown gauge, or the digit
	 * once exhausted.
	 */
	public static void drawNumberBadgeRow(Graphics g, int x, int y, int page) {
		GameCanvas.buttonPanel.select(0, false);
		GameCanvas.buttonPanel.paint(g, x, y, false, false,
				GameCanvas.buttonPanel.getFrame(3), 0);
		GameCanvas.buttonPanel.select(1, false);
		GameCanvas.buttonPanel.paint(g, x, y, false, false,
				GameCanvas.buttonPanel.getFrame(page), 0);
		Draw.resetClip(g);
		for (int i = 0; i < 4; i++) {
			int[] assignment = GameData.slotAssign[i + (page << 2)];
			int kind = assignment[0];
			int source = assignment[1];
			if (kind == 0) {
				drawNumber(g, cornerIcons[i], x + 17 + i * 19, y - 14, 1, 0);
			}
			// Kind 2 slots whose bag slot has become empty are reset to kind 0 here, so drawing
			// also clears stale assignments.
			if (kind == 2) {
				if (GameCanvas.player.getItem(source) != null) {
					GameCanvas.drawIcon(g, GameCanvas.player.getItem(source)
							.getIcon(), x + 12 + i * 19, y - 18);
					if (!Controls.iconOnly) {
						drawGauge(g, x + 12 + i * 19, y - 6,
								Controls.gaugeValue, Controls.gaugeMax);
					} else {
						drawNumber(g, cornerIcons[i], x + 12 + i * 19, y - 18, 0, 0);
						drawNumber(g, GameCanvas.player.getItem(source)
								.getLevel(), x + 17 + i * 19 + 18 - 5 + 1,
								y - 7, 0, 1);
					}
				} else
					assignment[0] = 0;
			} else if (kind == 1) {
				GameCanvas.drawIcon(g, GameCanvas.player.items[source].iconId,
						x + 12 + i * 19, y - 18);
				if (!GameCanvas.player.items[source].exhausted) {
					drawGauge(g, x + 12 + i * 19, y - 6,
							GameCanvas.player.items[source].cooldownValue,
							GameCanvas.player.items[source].cooldownMax);
				} else
					drawNumber(g, cornerIcons[i], x + 12 + i * 19, y - 18, 0, 0);
			}
		}
	}

	/**
	 * Draws the unfilled part of a 16-pixel bar: filled = value * 16 / max, and the colour covers
	 * x + filled to the end. With value 4 and max 16, filled is 4 and 12 pixels are painted. A
	 * negative max draws nothing.
	 */
	private static void drawGauge(Graphics g, int x, int y, long value, long max) {
		if (max < 0) {
			return;
		}
		g.setClip(x, y, 16, 4);
		g.setColor(65280);
		int filled = (int) ((value << 4) / max);
		g.fillRect(x + filled, y, 16 - filled, 4);
	}
	
	/**
	 * Two small buttons 25 pixels apart; selected 0 or 1 puts the marker on that button and any
	 * other value shows none.
	 */
	private static void drawNumberRowSmall(Graphics g, int x, int y, int selected) {
		drawTwoToneBox(g, x, y, 18, 9, 7287808, 16777121);
		drawTwoToneBox(g, x + 25, y, 18, 9, 7287808, 16777121);
		drawMarkerIcon2(g, x + 9, y + 5, 0);
		drawMarkerIcon2(g, x + 25 + 9, y + 5, 1);
		if (selected == 0) {
			drawMarkerIcon(g, x + 13, y + 5, false);
		} else if (selected == 1) {
			drawMarkerIcon(g, x + 25 + 13, y + 5, false);
		}
	}

	/**
	 * Tab-shaped row background: a narrow tab inset by 3 on top of a 22-pixel body filled in
	 * color; each row of the record list uses it.
	 */
	private static void drawTabHeader(Graphics g, int x, int y, int width, int height, int color) {
		int innerX = x + 3;
		int bodyY = y + 2;
		g.setColor(4473899);
		g.drawRect(innerX, y, width - 6 - 1, 2);
		g.drawRect(x, bodyY, width - 1, 22);
		g.setColor(color);
		g.fillRect(x + 1, bodyY + 1, width - 2, 21);
		g.fillRect(innerX, bodyY, width - 6, 1);
		g.fillRect(innerX + 1, bodyY - 1, width - 8, 1);
	}
	
	/**
	 * Draws a record's rewards: the level reward with its number when above 0 and up to three item
	 * rewards 26 pixels apart. A reward's description dialog is opened only while no dialog
	 * exists, so once open it is skipped until input closes the dialog on a cursor move.
	 */
	private static void drawDetailPanel(Graphics g, int x, int y, int w, int h) {
		drawTwoToneBox(g, 48, 192, 35, 20, 7287808, 7287808);
		Draw.resetClip(g);
		g.setColor(16777121);
		g.setFont(GameCanvas.menuFont);
		g.drawString(rewardLabel, 65, 192 + (20 - Gfx.lineHeight >> 1), 17);
		drawStatIconAt(g, 105, 216);
		drawStatIconAt(g, 131, 216);
		drawStatIconAt(g, 157, 216);
		PetRecord record;
		if (GameCanvas.player.petRecords != null && selectedIndex > -1
				&& (record = GameCanvas.player.petRecords[selectedIndex]) != null) {
			if (record.level > 0) {
				drawCharacterIcon(g, 53, 218);
				drawNumber(g, record.level, 68, 223, 0, 0);
			}
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < record.skillCount; i++) {
				int kind = record.skills[i][0];
				int subKind = record.skills[i][1];
				int count = record.skills[i][2];
				// A temporary item is made for each reward just to read its icon, name and
				// attributes, with its count taken from the record.
				Controls item = Controls.createItem(kind, subKind);
				item.setCount(count);
				GameCanvas.drawIcon(g, item.getIcon(), 106 + i * 26, 218);
				if (panels == null && subIndex == i) {
					buffer.append(new StringBuffer().append("`sH")
							.append(item.getName()).append("`d")
							.toString());
					if (kind != 0) {
						int attrCount = item.getAttrCount();
						for (int j = 0; j < attrCount; j++) {
							buffer.append(new StringBuffer().append("\n")
									.append(getAttributeName(item.getAttrId(j)))
									.toString());
							buffer.append(new StringBuffer().append("`sR+")
									.append(item.getAttrValue(j))
									.append("`d").toString());
						}
					} else {
						buffer.append("\n");
						if (Controls.isLocked(kind, subKind)) {
							buffer.append(new StringBuffer()
									.append("`cff0000")
									.append(Battle.getElementName(subKind))
									.append("`d").toString());
						}
						if (Controls.getTraitIndex(subKind) > -1) {
							buffer.append(Controls.describe(Controls
									.getTraitIndex(subKind)));
						}
					}
					openDialog(null, buffer.toString(), 44, 87, 141, 76, 7287808, false);
					updateScroll(scrollBar, 2, 80, 1, getItemCount()
							/ getPageSize() + 1);
				}
			}
			buffer.setLength(0);
		}
		if (subIndex > -1) {
			drawSelector(g, 105 + subIndex % 3 * 26, 216);
		}
	}

	/**
	 * System tab: three rows with the selected one on a highlight bar, plus a centred box for the
	 * music prompt (phase 8), the two save slots (phase 12) or a confirmation with captions 4 and
	 * 5 at its edges (13 and 14). Box widths come from buttonSpacing and are centred with (240 -
	 * width) >> 1.
	 */
	private static void drawSystemMenu(Graphics g) {
		Draw.resetClip(g);
		drawPanelBox(g, 33, 80, 174, 179);
		drawHighlightBox(g, 40, 85, 159, 148);
		for (int i = 0; i < systemMenuLabels.length; i++) {
			if (selectedIndex == i) {
				g.setColor(10447671);
				g.fillRect(42, 111 + i * 24 + 3, 155, Gfx.lineHeight + 2);
				g.setColor(16777121);
			} else {
				g.setColor(10447671);
			}
			g.setFont(GameCanvas.menuFont);
			g.drawString(systemMenuLabels[i], 120, 111 + i * 24 + 4, 17);
		}
		if (phase == 8) {
			int width = (GameCanvas.buttonSpacing << 3) + 20;
			int left = 240 - width >> 1;
			Gfx.fillBox(g, left, 131, width, 58, 16777121);
			Draw.resetClip(g);
			g.setColor(7287808);
			g.setFont(GameCanvas.menuFont);
			g.drawString(GameCanvas.captions[6], 120, 158, 33);
			g.drawString(GameCanvas.captions[4], left + 5, 160, 20);
			g.drawString(GameCanvas.captions[5], left + width - 5, 160, 24);
		} else if (phase == 12) {
			int width = GameCanvas.buttonSpacing * 6 + 20;
			int left = 240 - width >> 1;
			Gfx.fillBox(g, left, 131, width, 58, 16777121);
			g.setClip(left, 131, width, 58);
			g.setFont(GameCanvas.menuFont);
			int firstColor = 0;
			int secondColor = 0;
			if (subIndex == 0) {
				firstColor = 13565952;
			} else
				secondColor = 13565952;
			g.setColor(firstColor);
			g.drawString("<1>", left + 10, 160, 36);
			// A frameSizes value of -1 shows the empty label for that slot; any other value is
			// printed after the level label.
			if (GameCanvas.frameSizes[0] == -1) {
				g.drawString("空", left + 10 + GameCanvas.buttonSpacing * 3, 160, 36);
			} else
				g.drawString(new StringBuffer().append("等级 ")
						.append(GameCanvas.frameSizes[0]).toString(),
						left + 10 + (GameCanvas.buttonSpacing << 1), 160, 36);
			g.setColor(secondColor);
			g.drawString("<2>", left + 10, 184, 36);
			if (GameCanvas.frameSizes[1] == -1) {
				g.drawString("空", left + 10 + GameCanvas.buttonSpacing * 3, 184, 36);
			} else
				g.drawString(new StringBuffer().append("等级 ")
						.append(GameCanvas.frameSizes[1]).toString(),
						left + 10 + (GameCanvas.buttonSpacing << 1), 184, 36);
		} else if (phase == 13 || phase == 14) {
			int width = (GameCanvas.buttonSpacing << 3) + 20;
			int left = 240 - width >> 1;
			Gfx.fillBox(g, left, 131, width, 58, 16777121);
			Draw.resetClip(g);
			g.setColor(7287808);
			g.setFont(GameCanvas.menuFont);
			g.drawString(GameCanvas.captions[17], 120, 158, 33);
			g.drawString(GameCanvas.captions[4], left + 5, 160, 20);
			g.drawString(GameCanvas.captions[5], left + width - 5, 160, 24);
		}
	}

	/**
	 * Lists only unlocked points that allow teleporting, turns teleport mode on and puts the
	 * cursor on the first entry.
	 */
	public static void refreshUnlockList() {
		listIndex = 0;
		teleportMode = true;
		if (true != false) {
			unlockedCount = 0;
			for (int i = 0; i < 17; i++) {
				if (unlockedPoints[i] && mapPoints[i][3] == 1) {
					unlockedIndices[unlockedCount++] = (byte) i;
				}
			}
		}
	}

	/**
	 * Standalone teleport map: focused is forced back to true every frame, so the key that clears
	 * it in handleMapInput does not leave this screen, while the exit and teleport paths end
	 * teleport mode.
	 */
	public static void drawMapScreen(Graphics g) {
		focused = true;
		drawFrame(g, 32, 58, 176, 204);
		drawIconRow(g, false, hintMenuIcons);
		drawMapView(g);
		handleMapInput();
	}

	/**
	 * Marks the player's current point as visited so it appears in later lists.
	 */
	public static void unlockCurrentPoint() {
		unlockedPoints[currentPoint] = true;
	}
	
	/**
	 * Lists every unlocked point whether or not it allows teleporting; leaving teleport mode calls
	 * this so the plain map shows all visited points.
	 */
	public static void rebuildUnlockedList() {
		unlockedCount = 0;
		for (int i = 0; i < 17; i++) {
			if (unlockedPoints[i]) 
				unlockedIndices[unlockedCount++] = (byte) i;
		}
	}
	
	/**
	 * Map keys. In phase 0 two masks move through the list with wraparound, 262144 leaves teleport
	 * mode, and confirm in teleport mode checks the chosen point: the current point or a
	 * non-teleport point only shows a notice, any other opens the confirmation (phase 15). In
	 * phase 15, 262144 cancels and confirm moves the player through GameCanvas.setBounds.
	 */
	private static void handleMapInput() {
		if (phase == 0) {
			if (GameCanvas.isClicked(16388)) {
				focused = false;
			} else if (GameCanvas.isClicked(4112)) {
				listIndex--;
				if (listIndex < 0) {
					// Wraps to the last entry. With unlockedCount 0 this gives -1, which the draw
					// code checks for and confirm never reads.
					listIndex = (byte) (unlockedCount - 1);
				}
			} else if (GameCanvas.isClicked(8256)) {
				listIndex++;
				// The comparison with unlockedCount - 1 also catches an empty list, keeping
				// listIndex at 0.
				if (listIndex > unlockedCount - 1) {
					listIndex = 0;
				}
			} else if (GameCanvas.isClicked(262144)) {
				listIndex = 0;
				focused = false;
				teleportMode = false;
				rebuildUnlockedList();
			} else if (teleportMode && unlockedCount > 0 && (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568))) {
				// The unlockedCount > 0 test in the condition keeps this read inside the filled
				// part of unlockedIndices.
				byte point = unlockedIndices[listIndex];
				if (point == currentPoint) {
					GameCanvas.showNotice("我就在这里！");
				} else if (mapPoints[point][3] == 1) {
					phase = 15;
				} else {
					GameCanvas.showNotice("无法传送！");
				}
			}
		} else if (GameCanvas.isClicked(262144)) {
			phase = 0;
		} else if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
			byte point = unlockedIndices[listIndex];
			// The first mapPoints column, the region index, is what setBounds receives; the other
			// arguments are fixed.
			GameCanvas.setBounds(mapPoints[point][0], -1, -1, -1, false, false);
			focused = false;
			teleportMode = false;
			phase = 0;
		}
	}

	/**
	 * Draws the map with the mount at the current point, the marker on the listed point, the entry
	 * counter and the region name, plus the phase 15 confirmation box.
	 */
	private static void drawMapView(Graphics g) {
		drawPanelBox(g, 33, 80, 174, 131);
		drawHighlightBox(g, 45, 85, 149, 120);
		int mapX = 47;
		int mapY = 87;
		// The clip is saved and restored around the map image so its 145 by 116 window does not
		// cut off what is drawn afterward.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(mapX, mapY, 145, 116);
		// The map image is loaded on first use and kept in GameCanvas.shopIcon for later frames.
		if (GameCanvas.shopIcon == null) {
			GameCanvas.shopIcon = GameCanvas.loadImage("/worldmap.png");
		}
		Draw.drawImageClip(g, GameCanvas.shopIcon, 0, mapX, mapY, 20);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// Map coordinates are offsets into the image; the mount is drawn 8 pixels left of and 12
		// above the point.
		short pointX = mapPoints[currentPoint][1];
		short pointY = mapPoints[currentPoint][2];
		int frame = GameCanvas.player.getMount().getActionFrame(0, 42);
		GameCanvas.player.getMount().paint(g, pointX + mapX - 8, pointY + mapY - 12, false,
				false, frame, 0);
		if (focused && listIndex > -1 && unlockedCount > 0) {
			byte point = unlockedIndices[listIndex];
			drawMarkerIcon(g, mapPoints[point][1] + mapX, mapPoints[point][2] + mapY, false);
		}
		drawPanelBox(g, 33, 213, 174, 47);
		drawHighlightBox(g, 40, 218, 160, 37);
		drawToggleIcon(g, 120, 222, false);
		drawNumber(g, listIndex + 1, 117, 221, 0, 1);
		drawNumber(g, unlockedCount, 117, 221, 0, 2);
		Draw.setClipRect(g, 42, 230, 156, 24);
		// The name comes from regionTable through the point's region index; nothing is written
		// while the list is empty.
		if (listIndex > -1 && unlockedCount > 0) {
			Gfx.drawFramedText(g, regionTable[mapPoints[unlockedIndices[listIndex]][0]][0],
					7287808, 16777121, 42, 230, 156, 24, 0, 3);
		}
		if (phase == 15) {
			String question = GameCanvas.captions[17];
			int width = (GameCanvas.buttonSpacing << 3) + 20;
			int left = 240 - width >> 1;
			Gfx.fillBox(g, left, 131, width, 58, 16777121);
			Draw.resetClip(g);
			Gfx.drawFramedText(g, question, 7287808, 16777121, left + 5,
					136, width - 10, 48, 0, 17);
			Gfx.drawFramedText(g, GameCanvas.captions[4], 7287808,
					16777121, left + 5, 136, width - 10, 48, 0, 36);
			Gfx.drawFramedText(g, GameCanvas.captions[5], 7287808,
					16777121, left + 5, 136, width - 10, 48, 0, 40);
		}
	}
	
	/**
	 * Draws the battle leader's portrait, name (or the defeated text) and stats at fixed
	 * positions; hp is shown over a fixed 7.
	 */
	private static void drawCharacterPanel(Graphics g, int x, int y) {
		Battle lm = Battle.getLeader();
		int boxWidth = 26;
		int boxHeight = 26;
		int boxY = 99;
		int boxX = 43;
		Draw.setClipRect(g, boxX, boxY, boxWidth, boxHeight);
		g.setColor(0);
		g.fillRect(boxX + 2, boxY + 2, 22, 22);
		g.setColor(10447671);
		g.drawRect(boxX, boxY, 25, 25);
		g.setColor(16777121);
		g.drawRect(boxX + 1, boxY + 1, 23, 23);
		g.setColor(16768392);
		g.fillRect(boxX + 1, boxY + boxHeight - 2, 24, 1);
		g.fillRect(boxX + boxWidth - 2, boxY + 1, 1, 24);
		drawSmallButton(g, 161, 99);
		drawIdRow(g, 33, 72, 113, 0, 20);
		drawIdRow(g, 6, 133, 97, 0, 20);
		drawIdRow(g, 10, 133, 113, 0, 20);
		drawIdRow(g, 12, 45, 129, 0, 20);
		drawIdRow(g, 13, 123, 129, 0, 20);
		drawIdRow(g, 34, 45, 145, 11, 20);
		drawIdRow(g, 35, 123, 145, 11, 20);
		if (lm != null) {
			int imageIndex;
			if ((imageIndex = lm.imageIndex) > -1
					&& GameCanvas.enemyFrames[imageIndex] != null) {
				Draw.drawImageClip(g, GameCanvas.enemyFrames[imageIndex],
						0, 48, 104, 20);
			}
			g.setClip(72, 90, 60, 20);
			if (Battle.isDefeated) {
				Gfx.drawFramedText(g, "死亡", 7287808, 16777121, 72,
						90, 60, 20, 0, 3);
			} else {
				Gfx.drawFramedText(g, lm.title, 7287808, 16777121, 72,
						90, 60, 20, 0, 3);
			}
			drawNumber(g, lm.level, 177, 100, 0, 7);
			drawNumber(g, lm.hp, 116, 116, 0, 1);
			drawNumber(g, 7, 116, 116, 0, 2);
			drawNumber(g, lm.mp, 192, 116, 0, 1);
			drawNumber(g, lm.attack, 107, 132, 0, 1);
			drawNumber(g, lm.defense, 192, 132, 0, 1);
			drawNumber(g, lm.speed, 107, 148, 0, 1);
			drawNumber(g, lm.luck, 192, 148, 0, 1);
		}
	}
	
	/**
	 * A 7-pixel square with a one-pixel dark border around a 5-pixel fill; tab 5 uses it for its
	 * legend keys.
	 */
	private static void drawMarkerFrame(Graphics g, int x, int y, int size, int color) {
		g.setColor(0);
		g.fillRect(x, y, 7, 7);
		g.setColor(color);
		g.fillRect(x + 1, y + 1, 5, 5);
	}

	/**
	 * Draws the shop (shopMode) or storage (storeMode) screen and then handles its keys in the
	 * same call. Tab 0 is the buy strip or the storage list; tab 1 reuses drawInventory and
	 * handleBagInput, where shopMode and storeMode pick the option tables.
	 */
	public static void drawShopScreen(Graphics g) {
		if (shopMode) {
			drawFrame(g, 32, 58, 176, 204);
			drawIconRow(g, false, rewardMenuIcons);
			if (tabIndex == 0) {
				drawPanelBox(g, 33, 80, 174, 50);
				drawEquipSlot(g, 43, 97, 0, 0);
				drawEquipSlot(g, 78, 97, 1, 1);
				drawEquipSlot(g, 113, 97, 2, 2);
				drawEquipSlot(g, 148, 97, 3, 3);
				g.setClip(45, 103, 128, 20);
				g.setColor(7287808);
				g.drawRect(45, 103, 127, 19);
				g.setColor(16777121);
				g.fillRect(46, 104, 126, 18);
				// Seven visible cells; cell i shows itemList[scrollOffset + i], split into kind
				// and subKind with / 1000 and % 1000.
				for (int i = 0; i < 7; i++) {
					int cellY = 105;
					int cellX = 47 + i * 18;
					g.setColor(0);
					g.fillRect(cellX, cellY, 16, 16);
					g.setColor(15312736);
					g.fillRect(cellX + 16, cellY, 1, 17);
					g.fillRect(cellX, cellY + 16, 16, 1);
					if (scrollOffset + i < itemCount) {
						short code = itemList[scrollOffset + i];
						GameCanvas.drawIconIndex(g, Controls.getIconIndex(code / 1000, code % 1000), cellX, cellY);
					}
				}
				drawNumber(g, selectedIndex < 0 ? 0 : selectedIndex + 1, 191, 115, 0, 1);
				drawNumber(g, itemCount, 191, 115, 0, 2);
				// The selector follows slotScroll, the cursor's screen cell, not selectedIndex.
				if (selectedIndex > -1) {
					drawSelector(g, 45 + slotScroll * 18, 103);
				} else if (focused) {
					drawSelector(g, 54 + tabCursor % 4 * 35, 79);
				}
				drawPanelBox(g, 33, 132, 174, 127);
				drawHighlightBox(g, 40, 137, 149, 100);
				if (selectedIndex != -1 && selectedIndex < itemCount) {
					Draw.setClipRect(g, 42, 139, 145, 95);
					if (descriptionDirty) {
						descriptionDirty = false;
						int kind = itemList[selectedIndex] / 1000;
						int subKind = itemList[selectedIndex] % 1000;
						String text = new StringBuffer().append("`sH")
								.append(Controls.getItemName(kind, subKind))
								.append("`d").toString();
						if (kind != 0) {
							String levelColor;
							// Items above the player's level get their level line after a colour
							// marker; others use the plain marker.
							if (Controls.getItemLevel(itemList[selectedIndex]) > ((Actor) GameCanvas.player).level) {
								levelColor = "`cff0000";
							} else
								levelColor = "`d";
							if (shopMode)
								text = new StringBuffer()
										.append(text)
										.append("\n单价:")
										.append(Controls.getItemPrice(itemList[selectedIndex]))
										.append("`d").toString();
							if (Controls.isEquipable(kind))
								text = new StringBuffer()
										.append(text)
										.append("\n")
										.append(levelColor)
										.append("等级:")
										.append(Controls.getItemLevel(itemList[selectedIndex]))
										.append("`d").toString();
							short attrCount = Controls.getAttrCountOf(kind, subKind);
							for (int i = 0; i < attrCount; i++) {
								String line = new StringBuffer()
										.append(text)
										.append("\n")
										.append(getAttributeName(Controls.getAttrIdOf(kind, subKind, i)))
										.toString();
								text = new StringBuffer()
										.append(line)
										.append("`sR+")
										.append(Controls.getAttrValueOf(kind, subKind, i)).append("`d")
										.toString();
							}
						} else {
							text = new StringBuffer().append(text).append("\n").toString();
							if (Controls.isLocked(kind, subKind)) {
								text = new StringBuffer().append(text)
										.append("`cff0000")
										.append(Battle.getElementName(subKind))
										.append("`d").toString();
							}
							if (Controls.getTraitIndex(subKind) > -1) {
								text = new StringBuffer()
										.append(text)
										.append(Controls.describe(Controls.getTraitIndex(subKind)))
										.toString();
							}
						}
						openDialog(null, text, 44, 141, 141, 91, 7287808, false);
						updateScroll(pageBar, 2, 100, 1, getItemCount()
								/ getPageSize() + 1);
					}
				}
				// Only while an item is selected is the dialog drawn and given input.
				if (selectedIndex > -1) {
					drawPanel(g);
					updateInput();
					pageBar.draw(g, 195, 139, getCursorIndex() / getPageSize());
				}
				if (focused && selectedIndex == -1 && tabCursor > -1)
					Gfx.drawFramedText(g, categoryNames[tabCursor],
							7287808, 14869218, 40, 137, 149, 100, 0, 3);
				if (panels != null) {
					drawNumber(g, getCursorIndex() / getPageSize() + 1, 191, 242, 0, 1);
					drawNumber(g, getItemCount() / getPageSize() + 1, 191, 242, 0, 2);
				}
				drawTwoToneBox(g, 54, 243, 52, 9, 7287808, 7287808);
				drawNumber(g, GameCanvas.player.money, 103, 244, 0, 1);
				drawCharacterIcon(g, 41, 239);
				drawOptionStrip(g);
				if (phase == 10)
					drawQuantityBox(g, 10, quantity);
			} else {
				drawInventory(g);
			}
			// Unfocused keys: 33024 enters the tab (the buy tab starts on the category row), both
			// side masks flip between the two tabs, and 262144 leaves the screen and clears
			// shopActive.
			if (!focused) {
				if (GameCanvas.isClicked(33024)) {
					focused = true;
					if (tabIndex == 0) {
						selectedIndex = -1;
						tabCursor = 0;
						setCategory(0);
						return;
					} else if (tabIndex == 1) {
						selectedIndex = 0;
						descriptionDirty = true;
						updateScroll(scrollBar, 2, 72, 1, GameData.itemSlots / 8);
						updateScroll(pageBar, 2, 46, 1, 1);
						return;
					}
				} else if (GameCanvas.isClicked(4112)) {
					tabIndex = 1 - tabIndex;
					return;
				} else if (GameCanvas.isClicked(8256)) {
					tabIndex = 1 - tabIndex;
					return;
				} else if (GameCanvas.isClicked(262144)) {
					tabIndex = 0;
					subIndex = 0;
					shopMode = false;
					shopActive = false;
					return;
				}
			} else if (tabIndex == 0) {
				// Quantity box: one side mask lowers the amount to a floor of 1 and the other
				// raises it to a cap of 99, but equipable items stay at 1.
				if (phase == 10) {
					if (GameCanvas.isClicked(4112)) {
						if (--quantity >= 1)
							return;
						quantity = 1;
					} else if (GameCanvas.isClicked(8256)) {
						if (Controls.isEquipable(itemList[pickedIndex] / 1000)) {
							quantity = 1;
						} else {
							if (++quantity <= 99)
								return;
							quantity = 99;
						}
					} else if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
						// Total cost is unit price times quantity, e.g. 30 * 4 = 120. Too little
						// money only shows a notice and keeps the box; otherwise gold is spent
						// when buyItem succeeds, and either outcome closes the box.
						int cost = Controls.getItemPrice(itemList[pickedIndex]) * quantity;
						if (cost > GameCanvas.player.money) {
							GameCanvas.showNotice(GameCanvas.captions[12]);
						} else {
							if (GameCanvas.player.buyItem(
									itemList[pickedIndex] / 1000,
									itemList[pickedIndex] % 1000, quantity)) {
								if (cost > 0)
									GameCanvas.player.spendGold(cost);
								GameCanvas.showNotice("交易成功");
							} else
								GameCanvas.showNotice(GameCanvas.captions[11]);
							quantity = 1;
							pickedIndex = -1;
							phase = 0;
						}
					} else {
						if (!GameCanvas.isClicked(262144))
							return;
						phase = 0;
						pickedIndex = -1;
						quantity = 1;
					}
				} else if (GameCanvas.isClicked(16388)) {
					// 16388 leaves the strip for the category row, or unfocuses from the category
					// row.
					if (selectedIndex > -1) {
						selectedIndex = -1;
						slotScroll = 0;
						scrollOffset = 0;
						close();
					} else
						focused = false;
				} else if (GameCanvas.isClicked(33024)) {
					if (selectedIndex != -1)
						return;
					selectedIndex = 0;
					slotScroll = 0;
					scrollOffset = 0;
					close();
					descriptionDirty = true;
				} else if (GameCanvas.isClicked(4112)) {
					// On the category row the side masks cycle through the four categories; in the
					// strip they move the cursor, scrolling the window when slotScroll would pass
					// 0 or 6.
					if (selectedIndex == -1) {
						if (--tabCursor < 0)
							tabCursor = 3;
						setCategory(tabCursor);
					} else {
						// previous lets a cursor that could not move at either end skip rebuilding
						// the description.
						int previous = selectedIndex;
						if (--slotScroll < 0) {
							slotScroll = 0;
							if (scrollOffset > 0)
								scrollOffset--;
						}
						if (--selectedIndex < 0) {
							selectedIndex = 0;
						}
						if (previous == selectedIndex)
							return;
						close();
						descriptionDirty = true;
					}
				} else if (GameCanvas.isClicked(8256)) {
					if (selectedIndex == -1) {
						if (++tabCursor > 3)
							tabCursor = 0;
						setCategory(tabCursor);
					} else {
						int previous = selectedIndex;
						// With 10 items the cursor reaches cell 6 at index 6, then the window
						// moves until scrollOffset is 3 and the cursor rests on index 9.
						if (++slotScroll > 6) {
							slotScroll = 6;
							if (scrollOffset < itemCount - 7) {
								scrollOffset++;
							}
						}
						if (++selectedIndex > itemCount - 1) {
							selectedIndex = itemCount - 1;
						}
						if (previous == selectedIndex)
							return;
						close();
						descriptionDirty = true;
					}
				} else {
					if (!GameCanvas.isClicked(131072) && !GameCanvas.isClicked(65568)) {
						if (GameCanvas.isClicked(262144)) {
							focused = false;
							selectedIndex = -1;
							slotScroll = 0;
							scrollOffset = 0;
							close();
						}
						return;
					}
					// Confirm on a listed item opens the quantity box with its price cached in
					// unitCost.
					if (selectedIndex >= itemCount || selectedIndex <= -1)
						return;
					phase = 10;
					pickedIndex = selectedIndex;
					quantity = 1;
					unitCost = Controls.getItemPrice(itemList[pickedIndex]);
				}
			} else
				handleBagInput();
			return;
		}
		if (storeMode) {
			drawFrame(g, 32, 58, 176, 204);
			drawIconRow(g, true, storageMenuIcons);
			if (tabIndex == 0) {
				drawPanelBox(g, 33, 80, 174, 87);
				if (Battle.isDefeated)
					drawInfoPanel(g, 39, 86, 159, 75, 11053994);
				else
					drawInfoPanel(g, 39, 86, 159, 75, 16777121);
				drawCharacterPanel(g, 33, 80);
				drawPanelBox(g, 33, 169, 174, 92);
				drawHighlightBox(g, 40, 172, 159, 84);
				Battle lm;
				// Storage entry n is Battle.getEnemy(n + 1), and the list holds enemyCount - 1
				// entries.
				if (selectedIndex > -1 && (lm = Battle.getEnemy(selectedIndex + 1)) != null) {
					g.setClip(47, 176, 90, 20);
					Gfx.drawFramedText(g, lm.title, 7287808, 16777121,
							47, 176, 90, 20, 0, 3);
					drawIdRow(g, 33, 143, 176, 0, 20);
					drawIdRow(g, 6, 45, 201, 11, 20);
					drawIdRow(g, 10, 121, 201, 11, 20);
					drawIdRow(g, 12, 45, 215, 0, 20);
					drawIdRow(g, 13, 121, 215, 0, 20);
					drawNumber(g, lm.hp, 193, 179, 0, 1);
					drawNumber(g, lm.level, 107, 204, 0, 1);
					drawNumber(g, lm.mp, 193, 204, 0, 1);
					drawNumber(g, lm.attack, 107, 218, 0, 1);
					drawNumber(g, lm.defense, 193, 218, 0, 1);
				} else if (focused) {
					Gfx.drawFramedText(g, "空", 7287808, 14869218, 40, 172,
							145, 49, 0, 3);
				}
				if (selectedIndex < 0)
					Gfx.drawFramedText(g, "宠物仓库", 7287808, 14869218, 40,
							172, 145, 49, 0, 3);
				// The counter shows the entry number over enemyCount - 1, using the same fraction
				// layout as the bag.
				drawStorageBar(g, 48, 232);
				drawNumber(g, selectedIndex < 0 ? 0 : selectedIndex + 1, 185, 244, 0, 1);
				drawNumber(g, Battle.enemyCount - 1, 185, 244, 0, 2);
				if (selectedIndex > -1)
					drawSelector(g, 48 + selectedIndex * 18, 232);
				drawOptionStrip(g);
			} else
				drawInventory(g);
			if (!focused) {
				if (GameCanvas.isClicked(33024)) {
					focused = true;
					if (tabIndex == 0) {
						selectedIndex = 0;
						return;
					} else if (tabIndex == 1) {
						selectedIndex = 0;
						descriptionDirty = true;
						updateScroll(scrollBar, 2, 72, 1, GameData.itemSlots / 8);
						updateScroll(pageBar, 2, 46, 1, 1);
						return;
					}
				} else if (GameCanvas.isClicked(4112)) {
					tabIndex = 1 - tabIndex;
					return;
				} else if (GameCanvas.isClicked(8256)) {
					tabIndex = 1 - tabIndex;
					return;
				} else if (GameCanvas.isClicked(262144)) {
					tabIndex = 0;
					subIndex = 0;
					storeMode = false;
					shopActive = false;
					return;
				}
			} else {
				if (tabIndex == 0) {
					// Option strip for a storage entry: 17 starts with the chosen entry and
					// refreshes the player's stats, 3 calls Battle.retreat on it, 0 closes; each
					// path clears targetIndex.
					if (phase == 15) {
						if (GameCanvas.isClicked(33024)) {
							if (++subIndex > optionCount - 1) {
								subIndex = 0;
							}
						} else if (GameCanvas.isClicked(16388) && --subIndex < 0) {
							subIndex = optionCount - 1;
						}
						if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
							phase = optionTable[subIndex][1];
							optionCount = 0;
						} else if (GameCanvas.isClicked(262144)) {
							phase = 0;
							optionCount = 0;
							targetIndex = -1;
						}
						if (phase == 17) {
							Battle.startBattle(targetIndex + 1);
							optionCount = 0;
							targetIndex = -1;
							phase = 0;
							GameCanvas.player.refreshStats();
							return;
						}
						if (phase == 3) {
							Battle.retreat(targetIndex + 1);
							optionCount = 0;
							targetIndex = -1;
							phase = 0;
							return;
						}
						if (phase == 0) {
							optionCount = 0;
							targetIndex = -1;
							return;
						}
					} else {
						if (GameCanvas.isClicked(16388)) {
							selectedIndex = -1;
							focused = false;
							return;
						}
						if (GameCanvas.isClicked(33024)) {
							selectedIndex = 0;
							return;
						}
						if (GameCanvas.isClicked(4112)) {
							if (--selectedIndex < 0) {
								selectedIndex = 0;
								return;
							}
						} else if (GameCanvas.isClicked(8256)) {
							// The last valid entry is enemyCount - 2.
							if (++selectedIndex > Battle.enemyCount - 2) {
								selectedIndex = Battle.enemyCount - 2;
								return;
							}
						} else if (!GameCanvas.isClicked(131072) && !GameCanvas.isClicked(65568)) {
							if (GameCanvas.isClicked(262144)) {
								focused = false;
								selectedIndex = -1;
							}
						} else if (selectedIndex < Battle.enemyCount - 1 && selectedIndex > -1) {
							// Occupied entries get option table 9 with both actions, empty ones
							// table 10 with only the first.
							phase = 15;
							targetIndex = selectedIndex;
							subIndex = 0;
							if (Battle.getEnemy(selectedIndex + 1) == null) {
								setOptionTable(10);
								return;
							}
							setOptionTable(9);
							return;
						}
					}
					return;
				}
				handleBagInput();
			}
		}
	}
	
	/**
	 * Switches the shop stock to one category row and sets tabIndex to 0, which the follow-up in
	 * updateInput relies on when it opens the shop.
	 */
	private static void setCategory(int category) {
		itemList = null;
		itemList = itemTables[category];
		itemCount = (short) itemList.length;
		tabIndex = 0;
	}
	
	/**
	 * Amount box for selling (kind 9) or buying (kind 10): its caption, the two key captions, the
	 * total unitCost * amount beside the coin icon, and the amount centred over the toggle arrows.
	 */
	private static void drawQuantityBox(Graphics g, int kind, int amount) {
		int width = (GameCanvas.buttonSpacing << 3) + 20;
		int left = 240 - width >> 1;
		Gfx.fillBox(g, left, 119, width, 82, 16777121);
		Draw.resetClip(g);
		if (kind == 9) {
			Gfx.drawFramedText(g, GameCanvas.captions[8], 7287808, 16777121,
					left + 5, 124, width - 10, 72, 0, 17);
		} else if (kind == 10) {
			Gfx.drawFramedText(g, GameCanvas.captions[7], 7287808, 16777121,
					left + 5, 124, width - 10, 72, 0, 17);
		}
		Gfx.drawFramedText(g, GameCanvas.captions[4], 7287808, 16777121,
				left + 5, 124, width - 10, 72, 0, 36);
		Gfx.drawFramedText(g, GameCanvas.captions[5], 7287808, 16777121,
				left + 5, 124, width - 10, 72, 0, 40);
		drawCharacterIcon(g, left + 10, 153);
		drawNumber(g, unitCost * amount, left + 10 + 15, 158, 0, 0);
		drawToggleIcon(g, left + (width >> 1), 186, true);
		drawNumber(g, amount, left + (width >> 1), 185, 0, 7);
	}
	
	/**
	 * Seven storage cells from (50, 234): cells below enemyCount - 1 are dark and the rest light,
	 * and each cell holding an enemy shows that enemy's frame image.
	 */
	private static void drawStorageBar(Graphics g, int x, int y) {
		g.setClip(48, 232, 128, 20);
		g.setColor(7287808);
		g.drawRect(48, 232, 127, 19);
		g.setColor(16777121);
		g.fillRect(49, 233, 126, 18);
		for (int i = 0; i < 7; i++) {
			if (i < Battle.enemyCount - 1) {
				g.setColor(0);
			} else
				g.setColor(16768392);
			g.fillRect(50 + i * 18, 234, 16, 16);
			g.setColor(15312736);
			g.fillRect(50 + i * 18 + 16, 234, 1, 17);
			g.fillRect(50 + i * 18, 250, 16, 1);
			int imageIndex;
			if (Battle.getEnemy(i + 1) != null
					&& (imageIndex = Battle.getEnemy(i + 1).imageIndex) > -1
					&& GameCanvas.enemyFrames[imageIndex] != null) {
				Draw.drawImageClip(g, GameCanvas.enemyFrames[imageIndex],
						0, 50 + i * 18, 234, 20);
			}
		}
	}

	/**
	 * Draws the main menu tab chosen by tabIndex: 0 stats, 1 bag, 2 skills, 3 records, 4 map, 5
	 * leader status, 6 system. Keys are handled separately in updateMenu.
	 */
	public static void drawMainMenu(Graphics g) {
		drawFrame(g, 32, 58, 176, 204);
		drawIconRow(g, false, mainMenuIcons);
		switch (tabIndex) {
		case 0: {
			// anyPending is refreshed here, before updateMenu reads it.
			anyPending = false;
			for (int i = 0; i < pendingCounts.length; i++) {
				if (pendingCounts[i] > 0) {
					anyPending = true;
					break;
				}
			}
			drawPanelBox(g, 33, 80, 174, 63);
			Draw.setClipRect(g, 38, 98, 27, 42);
			g.setColor(0);
			g.fillRect(40, 100, 23, 38);
			g.setColor(10447671);
			g.drawRect(38, 98, 26, 41);
			g.setColor(16777121);
			g.drawRect(39, 99, 24, 39);
			g.setColor(16768392);
			g.fillRect(39, 138, 25, 1);
			g.fillRect(63, 99, 1, 40);
			int frame = GameCanvas.player.getMount().animation.frameAt(5, 0);
			GameCanvas.player.getMount().paint(g, 51, 138, false, false, frame, 0);
			drawSmallButton(g, 161, 86);
			drawEquipSlot(g, 145, 118, 0, 0);
			drawEquipSlot(g, 174, 118, 2, 2);
			drawEquipSlot(g, 145, 136, 1, 1);
			drawEquipSlot(g, 174, 136, 3, 3);
			drawIdRow(g, 6, 133, 84, 0, 20);
			drawIdRow(g, 10, 68, 104, 0, 20);
			drawIdRow(g, 11, 68, 123, 0, 20);
			drawNumber(g, ((Actor) GameCanvas.player).level, 177, 87, 0, 7);
			drawNumber(g, ((Actor) GameCanvas.player).hp, 116, 108, 0, 1);
			drawNumber(g, GameCanvas.player.getMaxHp(), 116, 108, 0, 2);
			drawNumber(g, GameCanvas.player.mana, 116, 127, 0, 1);
			drawNumber(g, GameCanvas.player.getMaxMana(), 116, 127, 0, 2);
			drawPanelBox(g, 33, 144, 174, 29);
			drawIdRow(g, 12, 45, 146, 0, 20);
			drawIdRow(g, 13, 45, 159, 0, 20);
			drawIdRow(g, 15, 123, 146, 0, 20);
			drawIdRow(g, 14, 123, 159, 0, 20);
			drawNumber(g, GameCanvas.player.getAttack(), 102, 149, 0, 7);
			drawNumber(g, GameCanvas.player.getDefense(), 102, 162, 0, 7);
			drawNumber(g, GameCanvas.player.getCritRate(), 189, 149, 0, 1);
			drawStatArrow(g, 189, 149, 0);
			drawNumber(g, GameCanvas.player.getCritPower(), 189, 162, 0, 1);
			drawStatArrow(g, 189, 162, 0);
			drawPanelBox(g, 33, 174, 174, 58);
			Draw.resetClip(g);
			g.setColor(10447671);
			g.fillRect(33, 188, 174, 1);
			g.fillRect(33, 202, 174, 1);
			g.fillRect(33, 216, 174, 1);
			drawTwoToneBox(g, 83, 178, 35, 9, 7287808, 7287808);
			drawTwoToneBox(g, 83, 192, 35, 9, 7287808, 7287808);
			drawTwoToneBox(g, 83, 206, 35, 9, 7287808, 7287808);
			drawTwoToneBox(g, 185, 178, 19, 9, 7287808, 7287808);
			drawTwoToneBox(g, 185, 192, 19, 9, 7287808, 7287808);
			drawTwoToneBox(g, 185, 206, 19, 9, 7287808, 7287808);
			drawTwoToneBox(g, 169, 220, 35, 9, 7287808, 7287808);
			drawIdRow(g, 7, 45, 176, 0, 20);
			drawIdRow(g, 8, 45, 190, 0, 20);
			drawIdRow(g, 9, 45, 204, 0, 20);
			drawIdRow(g, 16, 109, 218, 0, 20);
			drawNumber(g, GameCanvas.player.strength, 101, 179, 0, 7);
			drawNumber(g, GameCanvas.player.agility, 101, 193, 0, 7);
			drawNumber(g, ((Actor) GameCanvas.player).power, 101, 207, 0, 7);
			// colorMode 6 draws one sheet cell chosen by value (12 selects cell 11) rather than a
			// number.
			drawNumber(g, 12, 143, 179, 0, 6);
			drawNumber(g, 12, 143, 193, 0, 6);
			drawNumber(g, 12, 143, 207, 0, 6);
			drawNumber(g, GameCanvas.player.bonusStrength, 151, 179, 0, 0);
			drawNumber(g, GameCanvas.player.bonusAgility, 151, 193, 0, 0);
			drawNumber(g, GameCanvas.player.bonusWisdom, 151, 207, 0, 0);
			// Rows with staged points get an upgrade icon beside their count.
			if (pendingCounts[0] > 0) {
				drawUpgradeIcon(g, 173, 177, 0);
			}
			if (pendingCounts[1] > 0) {
				drawUpgradeIcon(g, 173, 191, 0);
			}
			if (pendingCounts[2] > 0) {
				drawUpgradeIcon(g, 173, 205, 0);
			}
			drawNumber(g, pendingCounts[0], 195, 179, 0, 7);
			drawNumber(g, pendingCounts[1], 195, 193, 0, 7);
			drawNumber(g, pendingCounts[2], 195, 207, 0, 7);
			drawNumber(g, GameCanvas.player.reserve, 187, 221, 0, 0);
			for (int i = 0; i < 3; i++) {
				if (i == selectedIndex) {
					drawToggleIcon(g, 100, 180 + i * 14, true);
				} else {
					drawToggleIcon(g, 100, 180 + i * 14, false);
				}
			}
			drawPanelBox(g, 33, 234, 174, 25);
			drawTwoToneBox(g, 148, 243, 52, 9, 7287808, 7287808);
			drawNumber(g, GameCanvas.player.money, 197, 244, 0, 1);
			drawCharacterIcon(g, 135, 239);
			// The two buttons appear only with staged points, and one is highlighted only while
			// the cursor is on row 3; break here leaves the switch just as return does.
			if (anyPending) {
				if (selectedIndex == 3) {
					drawNumberRowSmall(g, 45, 220, flipFlag ? 0 : 1);
					break;
				}
				drawNumberRowSmall(g, 45, 220, -1);
			}
			return;
		}
		case 1:
			drawInventory(g);
			return;
		case 2: {
			anyPending = false;
			for (int i = 0; i < pendingLevels.length; i++) {
				if (pendingLevels[i] > 0) {
					anyPending = true;
					break;
				}
			}
			// The skill description dialog is opened when the selection changed; its scroll bar is
			// sized only in phase 2.
			if (descriptionDirty && selectedIndex > -1) {
				descriptionDirty = false;
				openDialog(null, GameData.skillDescriptions[selectedIndex], 44, 200, 141, 57, 7287808, false);
				if (phase == 2) {
					updateScroll(scrollBar, 2, 42, 1, getItemCount() / getPageSize() + 1);
				}
			}
			drawPanelBox(g, 33, 80, 174, 110);
			g.setColor(7287808);
			g.drawRect(39, 84, 152, 66);
			g.setColor(16777121);
			g.drawRect(40, 85, 150, 64);
			// 3 by 3 skill grid, 50 pixels between columns and 21 between rows; the skill index is
			// row * 3 + col.
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					drawStatIconAt(g, 41 + col * 50, 87 + row * 21);
					drawTwoToneBox(g, 62 + col * 50, 97 + row * 21, 27, 9, 7287808, 7287808);
					int skill = row * 3 + col;
					int numberX = 62 + col * 50 + 11;
					int numberY = 97 + row * 21 + 1;
					drawNumber(g, GameCanvas.player.levels[skill], numberX, numberY, 0, 1);
					drawNumber(g, 10, numberX, numberY, 0, 2);
					// Staged levels show as a small number above the level.
					if (pendingLevels[skill] > 0) {
						drawNumber(g, pendingLevels[skill], numberX + 9, numberY - 9, 0, 4);
					}
					if (GameCanvas.player.items[row * 3 + col] != null) {
						GameCanvas.drawIcon(g, GameCanvas.player.items[row * 3 + col].iconId, 43 + col * 50, 89 + row * 21);
						// Skills with an entry in player.items show its icon, and an upgrade
						// marker when meetsRequirements holds.
						if (meetsRequirements(row * 3 + col)) {
							drawUpgradeIcon(g, 59 + col * 50, 105 + row * 21, 2);
						}
					}
				}
			}
			drawIdRow(g, 16, 130, 172, 0, 20);
			drawTwoToneBox(g, 176, 174, 27, 9, 7287808, 7287808);
			drawNumber(g, GameCanvas.player.points, 190, 175, 0, 7);
			// Requirement row for a selected skill below level 10: each positive requirement adds
			// a label and number and shifts the next one 43 pixels right, so zero requirements
			// leave no gap.
			if (selectedIndex > -1 && selectedIndex < 9 && GameCanvas.player.levels[selectedIndex] < 10) {
				drawIdRow(g, 39, 38, 154, 0, 20);
				drawStatArrow(g, 61, 154, 3);
				int labelX = 69;
				int requirement;
				if ((requirement = getRequirement(selectedIndex, 0)) > 0) {
					drawIdRow(g, 7, 69, 154, 0, 20);
					drawTwoToneBox(g, 93, 156, 18, 9, 7287808, 7287808);
					drawNumber(g, requirement, 102, 157, 0, 7);
					labelX += 43;
				}
				if ((requirement = getRequirement(selectedIndex, 1)) > 0) {
					drawIdRow(g, 8, labelX, 154, 0, 20);
					drawTwoToneBox(g, labelX + 24, 156, 18, 9, 7287808, 7287808);
					drawNumber(g, requirement, labelX + 24 + 9, 157, 0, 7);
					labelX += 43;
				}
				if ((requirement = getRequirement(selectedIndex, 2)) > 0) {
					drawIdRow(g, 9, labelX, 154, 0, 20);
					drawTwoToneBox(g, labelX + 24, 156, 18, 9, 7287808, 7287808);
					drawNumber(g, requirement, labelX + 24 + 9, 157, 0, 7);
				}
			}
			if (selectedIndex > -1 && selectedIndex < 9) {
				drawSelector(g, 41 + selectedIndex % 3 * 50, 88 + selectedIndex / 3 * 21);
			}
			drawPanelBox(g, 33, 192, 174, 67);
			drawHighlightBox(g, 40, 197, 149, 54);
			// paint runs the dialog's input and drawing here, inside the tab's description box.
			paint(g);
			if (phase == 2) {
				scrollBar.draw(g, 195, 199, getCursorIndex() / getPageSize());
				drawNumber(g, getCursorIndex() / getPageSize() + 1, 191, 244, 0, 1);
				drawNumber(g, getItemCount() / getPageSize() + 1, 191, 244, 0, 2);
				drawMarkerIcon(g, scrollBar.getX(), scrollBar.getY(), false);
			} else if (selectedIndex > -1) {
				Draw.setClipRect(g, 43, 200, 143, 48);
				g.setColor(7287808);
				g.setFont(GameCanvas.menuFont);
				if (GameCanvas.player.levels[selectedIndex] > 0) {
					g.drawString(GameData.skillNames[selectedIndex], 114, 200, 17);
					Gfx.drawFramedText(g, new StringBuffer().append("消耗").append(GameCanvas.player.getSkillCost(selectedIndex)).toString(),
							7287808, 16777121, 43, 200, 143, 48, 0, 36);
					Gfx.drawFramedText(g,
							new StringBuffer().append("冷却").append(GameCanvas.player.getSkillCooldown(selectedIndex)).append("秒")
									.toString(), 7287808, 16777121, 43, 200, 143, 48, 0, 40);
				} else {
					g.drawString(notLearnedLabel, 114, 200, 17);
					g.drawString(GameData.skillNames[selectedIndex], 114, 248, 33);
				}
			}
			// The quick-slot picker replaces the two buttons while it is shown.
			if (showHint) {
				drawBadgeIcon(g, 38, 188);
			} else if (anyPending) {
				// selectedIndex / 3 == 3 holds for index 9, the row whose side keys toggle
				// flipFlag.
				if (selectedIndex / 3 == 3) {
					drawNumberRowSmall(g, 53, 173, flipFlag ? 0 : 1);
				} else {
					drawNumberRowSmall(g, 53, 173, -1);
				}
			}
			drawOptionStrip(g);
			return;
		}
		// Records tab: a four-row list from scrollTop, the description dialog in phase 2, and
		// below it the goals or the rewards.
		case 3: {
			drawPanelBox(g, 33, 80, 174, 100);
			drawHighlightBox(g, 40, 83, 149, 84);
			paint(g);
			if (descriptionDirty && selectedIndex > -1) {
				descriptionDirty = false;
				if (phase == 2) {
					openDialog(null, GameCanvas.player.petRecords[selectedIndex].description, 44, 87, 141, 76, 7287808, false);
					updateScroll(scrollBar, 2, 80, 1, getItemCount() / getPageSize() + 1);
				}
			}
			// Outside phases 2 and 6 the list is shown; in those phases the top box holds the
			// dialog and its page counter instead.
			if (phase != 2 && phase != 6) {
				drawNumber(g, selectedIndex < 0 ? 0 : selectedIndex + 1, 178, 170, 0, 1);
				drawNumber(g, GameCanvas.player.rank, 178, 170, 0, 2);
				scrollBar.draw(g, 195, 85, selectedIndex);
				Draw.resetClip(g);
				g.setFont(GameCanvas.menuFont);
				for (int row = scrollTop; row < scrollTop + 4; row++) {
					Draw.setClipRect(g, 42, 82, 145, 83);
					int rowY;
					// The selected row is drawn 3 pixels higher and in another text colour.
					if (row == selectedIndex) {
						rowY = 85 + (selectedIndex - scrollTop) * 20 - 3;
						drawTabHeader(g, 42, rowY, 145, 25, 16777121);
						g.setColor(12587669);
					} else {
						rowY = 85 + (row - scrollTop) * 20;
						drawTabHeader(g, 42, rowY, 145, 25, 16777121);
						g.setColor(7287808);
					}
					if (GameCanvas.player.petRecords != null && row < GameCanvas.player.petRecords.length
							&& GameCanvas.player.petRecords[row] != null) {
						g.drawString(GameCanvas.player.petRecords[row].title, 114, rowY + 3, 17);
					}
				}
				if (selectedIndex > -1) {
					drawMarkerIcon(g, 47, 85 + (selectedIndex - scrollTop) * 20, true);
				}
			} else {
				if (panels != null) {
					drawNumber(g, getCursorIndex() / getPageSize() + 1, 178, 170, 0, 1);
					drawNumber(g, getItemCount() / getPageSize() + 1, 178, 170, 0, 2);
				}
				scrollBar.draw(g, 195, 85, getCursorIndex() / getPageSize());
				drawMarkerIcon(g, scrollBar.getX(), scrollBar.getY(), false);
			}
			drawPanelBox(g, 33, 182, 174, 77);
			drawHighlightBox(g, 40, 187, 149, 53);
			// In phase 0 the lower box lists goal progress as target name, progress and required
			// count, and break leaves the switch; other phases show the rewards through
			// drawDetailPanel.
			if (phase == 0) {
				Draw.resetClip(g);
				g.setColor(7287808);
				g.setFont(GameCanvas.menuFont);
				g.drawString(conditionLabel, 48, 192, 20);
				int statusX = 48 + Gfx.textWidth(conditionLabel) + 2;
				PetRecord record;
				if (GameCanvas.player.petRecords != null && selectedIndex > -1
						&& (record = GameCanvas.player.petRecords[selectedIndex]) != null) {
					if (record.completed && record.goalCount > 0) {
						g.drawString(statusLabels[0], statusX, 192, 20);
					}
					for (int i = 0; i < record.goalCount; i++) {
						g.drawString(new StringBuffer().append(GameData.questTargetNames[record.goalTargets[i]]).append(":")
								.append(record.goalProgress[i]).append("/").append(record.goalRequired[i]).toString(), 48, 216, 20);
					}
				}
				pageBar.draw(g, 195, 191, 0);
				break;
			}
			drawDetailPanel(g, 48, 192, 141, 76);
			return;
		}
		case 4:
			drawMapView(g);
			return;
		// Leader status: thresholds 3, 5, 7 and 9 are compared with the leader's hp, and one is
		// reached when enemies exist and hp is at least its value. The first three rows are
		// coloured reached or missed and joined by lines to the legend; each row also lists a stat
		// bonus from getStatBonus, row 3 only when hp is exactly 7.
		case 5: {
			drawPanelBox(g, 33, 80, 174, 87);
			if (Battle.isDefeated) {
				drawInfoPanel(g, 39, 86, 159, 75, 11053994);
			} else {
				drawInfoPanel(g, 39, 86, 159, 75, 16777121);
			}
			drawCharacterPanel(g, 33, 80);
			drawPanelBox(g, 33, 169, 174, 92);
			drawHighlightBox(g, 40, 172, 159, 84);
			int leaderHp = 0;
			if (Battle.getLeader() != null) {
				leaderHp = Battle.getLeader().hp;
			}
			// Last reached and last missed among the first three rows; they set the length of the
			// connecting lines.
			int lastReached = -1;
			int lastMissed = -1;
			int reachedColor = 2815974;
			int missedColor = 10522490;
			int dotColor = 16538493;
			// rows unlock at 3, 5, 7 and 9
			for (int i = 0; i < 4; i++) {
				g.setClip(42, 174, 155, 80);
				int rowY = 190 + i * 16;
				int needed = (i << 1) + 3;
				g.setColor(16768392);
				g.fillRect(42, rowY, 155, 1);
				if (Battle.enemyCount > 0 && leaderHp >= needed) {
					if (i < 3) {
						lastReached = i;
					}
					g.setColor(reachedColor);
				} else {
					if (i < 3) {
						lastMissed = i;
					}
					g.setColor(missedColor);
				}
				if (i < 3) {
					g.fillRect(42, rowY + 1, 155, 15);
					drawIdRow(g, 33, 44, rowY + 3, 0, 20);
					drawTwoToneBox(g, 80, rowY + 4, 14, 9, 7287808, 7287808);
					drawNumber(g, needed, 87, rowY + 4 + 1, 0, 7);
				}
			}
			drawIdRow(g, 0, 44, 177, 0, 20);
			drawIdRow(g, 1, 154, 177, 0, 20);
			g.setClip(42, 174, 155, 80);
			drawMarkerFrame(g, 68, 180, 7, reachedColor);
			drawMarkerFrame(g, 146, 180, 7, missedColor);
			g.setColor(2042623);
			// Line from the reached legend key down to the last reached row, 14 + row * 16 pixels
			// long; the missed line is built the same way.
			if (lastReached > -1) {
				g.fillRect(75, 183, 27, 1);
				g.fillRect(101, 183, 1, 14 + lastReached * 16);
			}
			if (lastMissed > -1) {
				g.fillRect(113, 183, 33, 1);
				g.fillRect(113, 183, 1, 14 + lastMissed * 16);
			}
			for (int i = 0; i < 4; i++) {
				g.setClip(42, 174, 155, 80);
				int needed = (i << 1) + 3;
				int rowY = 197 + i * 16;
				boolean reached;
				if (Battle.enemyCount > 0 && leaderHp >= needed) {
					reached = true;
				} else {
					reached = false;
				}
				if (i < 3) {
					g.setColor(dotColor);
					g.fillRect(42 + (reached ? 58 : 70), rowY, 3, 3);
				}
				if (Battle.getLeader() != null && (i < 3 || leaderHp == 7 && i == 3)) {
					int[] bonus = Battle.getLeader().getStatBonus(i);
					int label;
					// Turns the bonus's attribute id into a label id for drawIdRow; unknown ids
					// give -1, which drawIdRow skips.
					switch (bonus[0]) {
					case 1:
					case 16:
						label = 12;
						break;
					case 2:
					case 17:
						label = 13;
						break;
					case 3:
						label = 7;
						break;
					case 4:
						label = 8;
						break;
					case 5:
						label = 9;
						break;
					case 6:
					case 13:
						label = 10;
						break;
					case 7:
						label = 15;
						break;
					case 8:
						label = 14;
						break;
					case 10:
						label = 35;
						break;
					case 11:
						label = 34;
						break;
					case 12:
						label = 37;
						break;
					case 14:
						label = 11;
						break;
					case 15:
						label = 36;
						break;
					case 20:
						label = 38;
						break;
					default:
						label = -1;
						break;
					}
					drawIdRow(g, label, 119, rowY - 4, 0, 20);
					drawNumber(g, bonus[1], 186, rowY - 2, 0, 4);
					drawStatArrow(g, 186, rowY - 2, 0);
				}
			}
			return;
		}
		case 6:
			drawSystemMenu(g);
			break;
		default:
			break;
		}
	}

	private static void drawStatArrow(Graphics g, int x, int y, int frame) {
		GameCanvas.buttonPanel.select(6, false);
		GameCanvas.buttonPanel.paint(g, x, y, false, false, GameCanvas.buttonPanel.getFrame(frame), 0);
	}

	private static void drawCharacterIcon(Graphics g, int x, int y) {
		GameCanvas.buttonPanel.select(13, false);
		GameCanvas.buttonPanel.paint(g, x, y, false, false, GameCanvas.buttonPanel.getFrame(0), 0);
	}

	private static void drawUpgradeIcon(Graphics g, int x, int y, int frame) {
		GameCanvas.buttonPanel.select(8, false);
		GameCanvas.buttonPanel.paint(g, x, y, false, false, GameCanvas.buttonPanel.getFrame(frame), 0);
	}

	private static void drawTabIcon(Graphics g, int x, int y, int frame) {
		GameCanvas.buttonPanel.select(4, false);
		GameCanvas.buttonPanel.paint(g, x, y, false, false, GameCanvas.buttonPanel.getFrame(frame), 0);
	}

	public static void drawHeaderIcon(Graphics g, int x, int y) {
		GameCanvas.buttonPanel.select(7, false);
		GameCanvas.buttonPanel.paint(g, x, y, false, false, GameCanvas.buttonPanel.getFrame(0), 0);
	}

	/**
	 * With animated set the cursor sprite is drawn and moved to its next frame on each call;
	 * otherwise a still frame from buttonPanel is used.
	 */
	private static void drawToggleIcon(Graphics g, int x, int y, boolean animated) {
		if (animated) {
			GameCanvas.cursorSprite.select(12, false);
			GameCanvas.cursorSprite.paint(g, x, y, false, false, GameCanvas.cursorSprite.currentFrame, 0);
			GameCanvas.cursorSprite.nextFrame();
			return;
		}
		GameCanvas.buttonPanel.select(12, false);
		GameCanvas.buttonPanel.paint(g, x, y, false, false, GameCanvas.buttonPanel.getFrame(0), 0);
	}

	private static void drawAltIcon(Graphics g, int x, int y) {
		GameCanvas.buttonPanel.select(11, false);
		GameCanvas.buttonPanel.paint(g, x, y, false, false, GameCanvas.buttonPanel.currentFrame, 0);
	}

	/**
	 * While the cursor is settled the animated selector is drawn one pixel up and left of the
	 * point; during a slide the alternate icon is drawn there instead.
	 */
	private static void drawSelector(Graphics g, int x, int y) {
		if (cursorSettled) {
			GameCanvas.cursorSprite.select(10, false);
			GameCanvas.cursorSprite.paint(g, x - 1, y - 1, false, false, GameCanvas.cursorSprite.currentFrame, 0);
			GameCanvas.cursorSprite.nextFrame();
			return;
		}
		drawAltIcon(g, x - 1, y - 1);
	}

	/**
	 * Each call moves markerSprite on to its next frame.
	 */
	private static void drawMarkerIcon(Graphics g, int x, int y, boolean flip) {
		GameCanvas.markerSprite.select(9, false);
		GameCanvas.markerSprite.paint(g, x, y, flip, false, GameCanvas.markerSprite.currentFrame, 0);
		GameCanvas.markerSprite.nextFrame();
	}

	private static void drawStatIconAt(Graphics g, int x, int y) {
		GameCanvas.buttonPanel.select(0, false);
		GameCanvas.buttonPanel.paint(g, x, y, false, false, GameCanvas.buttonPanel.getFrame(1), 0);
	}

	private static void drawCheckBox(Graphics g, int x, int y, boolean bottom) {
		GameCanvas.buttonPanel.select(0, false);
		if (bottom) {
			GameCanvas.buttonPanel.paint(g, x, y, false, false, GameCanvas.buttonPanel.getFrame(4), 0);
			return;
		}
		GameCanvas.buttonPanel.paint(g, x, y, false, false, GameCanvas.buttonPanel.getFrame(5), 0);
	}

	private static void drawMarkerIcon2(Graphics g, int x, int y, int index) {
		GameCanvas.buttonPanel.select(6, false);
		GameCanvas.buttonPanel.paint(g, x, y, false, false, GameCanvas.buttonPanel.getFrame(index + 1), 0);
	}

	public static void drawButtonIcon(Graphics g, int x, int y, int unused) {
		GameCanvas.buttonPanel.select(2, false);
		GameCanvas.buttonPanel.paint(g, x, y, false, false, GameCanvas.buttonPanel.getFrame(1), 0);
	}

	public static void drawFrameIcon(Graphics g, int x, int y) {
		GameCanvas.buttonPanel.select(3, false);
		GameCanvas.buttonPanel.paint(g, x, y, false, false, GameCanvas.buttonPanel.getFrame(0), 0);
	}

	/**
	 * Passes length, step and count to ScrollBar.configure with style 2.
	 */
	private static void updateScroll(ScrollBar bar, int style, int length, int step, int count) {
		bar.configure(2, length, step, count);
	}
	
	/**
	 * Main menu keys. Unfocused, keys move between the seven tabs, enter a tab or leave the menu;
	 * focused, keys go to the active tab, where phase decides what each key does.
	 */
	public static void updateMenu() {
		if (!focused) {
			if (GameCanvas.isClicked(4112)) {
				selectedIndex = -1;
				if (--tabIndex < 0)
					tabIndex = 6;
			} else if (GameCanvas.isClicked(8256)) {
				selectedIndex = -1;
				if (++tabIndex > 6)
					tabIndex = 0;
			} else if (GameCanvas.isClicked(33024)) {
				// Tab 5 cannot be entered, and tab 3 only when player.rank is above 0; entering
				// puts both cursors on the first entry.
				if (tabIndex != 5 && (tabIndex != 3 || GameCanvas.player.rank > 0)) {
					focused = true;
					selectedIndex = 0;
					listIndex = 0;
				}
			} else if (GameCanvas.isClicked(262144) || GameCanvas.isClicked(1)) {
				// Leaving clears battleActive, resets the tab to 0 for the next visit and asks for
				// garbage collection.
				GameCanvas.battleActive = false;
				tabIndex = 0;
				System.gc();
			}
			// Each unfocused frame resizes the bars for the bag, skill or record tab now shown, so
			// they are ready when the tab is entered.
			if (tabIndex == 1) {
				descriptionDirty = true;
				updateScroll(scrollBar, 2, 72, 1, GameData.itemSlots / 8);
				updateScroll(pageBar, 2, 46, 1, 1);
				return;
			}
			if (tabIndex == 2) {
				descriptionDirty = false;
				updateScroll(scrollBar, 2, 42, 1, 1);
				return;
			}
			if (tabIndex == 3) {
				descriptionDirty = false;
				updateScroll(scrollBar, 2, 80, 4, 10);
				updateScroll(pageBar, 2, 46, 1, 1);
				return;
			}
			return;
		}
		switch (tabIndex) {
		case 0:
			if (phase == 0) {
				if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
					// Confirm on row 3 applies the staged points to strength, agility and power
					// when flipFlag is true, or refunds them when false, and leaves the tab;
					// flipFlag is then reset to true so the next visit starts on the first button.
					if (selectedIndex == 3) {
						if (flipFlag) {
							GameCanvas.player.strength += pendingCounts[0];
							GameCanvas.player.agility += pendingCounts[1];
							((Actor) GameCanvas.player).power += pendingCounts[2];
							GameCanvas.player.refreshStats();
							for (int i = 0; i < pendingCounts.length; i++) {
								pendingCounts[i] = 0;
							}
						} else
							commitPending();
						selectedIndex = -1;
						focused = false;
					} else if (anyPending) {
						// Confirm on a stat row jumps to the confirm row when points are staged.
						selectedIndex = 3;
					}
					flipFlag = true;
					return;
				}
				// Leaving with points still staged refunds them.
				if (GameCanvas.isClicked(1) || GameCanvas.isClicked(262144)) {
					commitPending();
					selectedIndex = -1;
					focused = false;
					return;
				}
				if (GameCanvas.isClicked(4112)) {
					adjustPending(false);
					return;
				}
				if (GameCanvas.isClicked(8256)) {
					adjustPending(true);
					return;
				}
				if (GameCanvas.isClicked(16388)) {
					if (--selectedIndex < 0) {
						selectedIndex = -1;
						focused = false;
						return;
					}
					break;
				}
				// 33024 moves down to row 2, or to row 3 when points are staged.
				if (GameCanvas.isClicked(33024)) {
					selectedIndex++;
					if (anyPending) {
						if (selectedIndex > 3) {
							selectedIndex = 3;
							return;
						}
						break;
					}
					if (selectedIndex > 2) {
						selectedIndex = 2;
						return;
					}
				}
				break;
			}
			// In any other phase, confirm and cancel both return to phase 0.
			if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
				phase = 0;
				return;
			}
			if (GameCanvas.isClicked(262144) || GameCanvas.isClicked(1)) {
				phase = 0;
				return;
			}
			break;
		case 1:
			handleBagInput();
			return;
		case 2:
			if (phase == 0) {
				if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
					if (selectedIndex > -1) {
						// Option table by state: learned and upgradable gets 3, unlearned and
						// learnable 4, learned but blocked by requirements or lack of points 5,
						// anything else the describe-only 6.
						boolean canLearn = meetsRequirements(selectedIndex);
						if (GameCanvas.player.levels[selectedIndex] > 0 && canLearn && GameCanvas.player.points > 0) {
							setOptionTable(3);
							phase = 15;
						} else if (GameCanvas.player.levels[selectedIndex] < 1 && canLearn && GameCanvas.player.points > 0) {
							setOptionTable(4);
							phase = 15;
						} else if (GameCanvas.player.levels[selectedIndex] > 0 && (!canLearn || GameCanvas.player.points < 1)) {
							setOptionTable(5);
							phase = 15;
						} else {
							setOptionTable(6);
							phase = 15;
						}
						subIndex = 0;
						return;
					}
					break;
				}
				if (GameCanvas.isClicked(262144)) {
					selectedIndex = -1;
					focused = false;
					return;
				}
				if (GameCanvas.isClicked(33024)) {
					// Down moves three cells and wraps to the top row: 7 + 3 = 10 lands in row 3,
					// so 9 is subtracted, giving 1.
					if ((selectedIndex += 3) / 3 > 2) {
						selectedIndex -= 9;
						return;
					}
					break;
				}
				if (GameCanvas.isClicked(16388)) {
					// Up from the top row leaves the tab.
					if ((selectedIndex -= 3) < 0) {
						selectedIndex = -1;
						focused = false;
						return;
					}
					break;
				}
				if (GameCanvas.isClicked(4112)) {
					// Side keys wrap within a row: left from column 0 goes to column 2 and right
					// from column 2 to column 0; on index 9 they toggle flipFlag.
					if (selectedIndex == 9) {
						flipFlag = !flipFlag;
						return;
					}
					if (selectedIndex % 3 == 0) {
						selectedIndex += 2;
						return;
					}
					selectedIndex--;
					return;
				}
				if (GameCanvas.isClicked(8256)) {
					if (selectedIndex == 9) {
						flipFlag = !flipFlag;
						return;
					}
					if (selectedIndex % 3 == 2) {
						selectedIndex -= 2;
						return;
					}
					selectedIndex++;
					return;
				}
				break;
			}
			if (phase == 15) {
				if (GameCanvas.isClicked(33024)) {
					if (++subIndex > optionCount - 1) {
						subIndex = 0;
					}
				} else if (GameCanvas.isClicked(16388) && --subIndex < 0) {
					subIndex = optionCount - 1;
				}
				if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
					phase = optionTable[subIndex][1];
					subIndex = 0;
					optionCount = 0;
				} else if (GameCanvas.isClicked(262144)) {
					phase = 0;
					optionCount = 0;
				}
				// Levelling up spends one point and stages a level, and the stage is added to
				// player.levels at once and cleared, so pendingLevels is all zero after this step.
				if (phase == 16) {
					GameCanvas.player.points--;
					pendingLevels[selectedIndex]++;
					flipFlag = true;
					if (true != false) {
						for (int i = 0; i < pendingLevels.length; i++) {
							GameCanvas.player.levels[i] += pendingLevels[i];
						}
						for (int i = 0; i < pendingLevels.length; i++) {
							pendingLevels[i] = 0;
						}
					} else {
						for (int i = 0; i < pendingLevels.length; i++) {
							GameCanvas.player.points += pendingLevels[i];
							pendingLevels[i] = 0;
						}
					}
					phase = 0;
					return;
				}
				// Phase 7 opens the quick-slot picker at slot 0.
				if (phase == 7) {
					showHint = true;
					subIndex = 0;
					return;
				}
				if (phase == 2) {
					descriptionDirty = true;
					return;
				}
				if (phase == 0) {
					optionCount = 0;
					return;
				}
				break;
			}
			if (phase == 2) {
				if (GameCanvas.isClicked(262144)) {
					close();
					phase = 0;
					return;
				}
				break;
			}
			// Quick-slot picker: 8 slots on two pages of four; up and down switch page and side
			// keys wrap within it. Confirm assigns the selected skill as kind 1.
			if (phase == 7) {
				if (GameCanvas.isClicked(33024)) {
					if (subIndex / 4 == 1) {
						subIndex -= 4;
					} else
						subIndex += 4;
				} else if (GameCanvas.isClicked(16388)) {
					if (subIndex / 4 == 0) {
						subIndex += 4;
					} else
						subIndex -= 4;
				} else if (GameCanvas.isClicked(4112)) {
					if (subIndex % 4 == 0) {
						subIndex += 3;
					} else
						subIndex--;
				} else if (GameCanvas.isClicked(8256)) {
					if (subIndex % 4 == 3) {
						subIndex -= 3;
					} else
						subIndex++;
				}
				if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
					assignSlot(1);
					phase = 0;
					showHint = false;
					return;
				}
				if (GameCanvas.isClicked(262144) || GameCanvas.isClicked(1)) {
					phase = 0;
					showHint = false;
					return;
				}
			}
			break;
		case 3:
			if (phase == 0) {
				if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
					if (selectedIndex > -1) {
						phase = 2;
						subIndex = -1;
						descriptionDirty = true;
						return;
					}
					break;
				}
				if (GameCanvas.isClicked(262144)) {
					scrollTop = 0;
					selectedIndex = -1;
					focused = false;
					close();
					return;
				}
				// Down stops at the last record (rank - 1) and scrolls so the cursor is at most on
				// the fourth visible row.
				if (GameCanvas.isClicked(33024)) {
					if (++selectedIndex > GameCanvas.player.rank - 1) {
						selectedIndex = GameCanvas.player.rank - 1;
					}
					int current = selectedIndex;
					if (current - scrollTop > 3) {
						scrollTop = current - 3;
					}
					return;
				}
				if (GameCanvas.isClicked(16388)) {
					// Moving above the first record leaves the tab; scrollTop follows the cursor
					// upward.
					if (--selectedIndex < 0)
						focused = false;
					int current = selectedIndex;
					if (current >= 0 && current < scrollTop) {
						scrollTop = current;
						if (current < 0) {
							scrollTop = 0;
						}
					}
					return;
				}
				break;
			}
			// Phase 2 shows the description: cancel restores the list bars, and confirm moves to
			// the rewards (phase 6) and closes the dialog so drawDetailPanel opens the reward's
			// text.
			if (phase == 2) {
				if (GameCanvas.isClicked(262144)) {
					close();
					phase = 0;
					updateScroll(scrollBar, 2, 80, 4, 10);
					updateScroll(pageBar, 2, 46, 1, 1);
					return;
				}
				if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
					phase = 6;
					subIndex = 0;
					close();
					return;
				}
				break;
			}
			if (phase == 6) {
				if (GameCanvas.isClicked(262144)) {
					descriptionDirty = true;
					phase = 2;
					subIndex = -1;
					return;
				}
				// The reward cursor wraps across three columns; closing the dialog makes
				// drawDetailPanel open the new reward's text.
				if (GameCanvas.isClicked(4112)) {
					if (subIndex % 3 == 0) {
						subIndex += 2;
					} else
						subIndex--;
					close();
					return;
				}
				if (GameCanvas.isClicked(8256)) {
					if (subIndex % 3 == 2) {
						subIndex -= 2;
					} else
						subIndex++;
					close();
					return;
				}
			}
			break;
		case 4:
			handleMapInput();
			return;
		case 6:
			if (phase == 0) {
				if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
					if (selectedIndex == 0) {
						// Saving is refused with a notice when hasSaveRecords is set; otherwise
						// store data is loaded and the slot choice (phase 12) opens.
						if (GameCanvas.hasSaveRecords) {
							GameCanvas.showNotice("提示：教程模式|无法保存");
							return;
						}
						GameCanvas.loadStore("Loader_hytx");
						subIndex = 0;
						phase = 12;
						return;
					}
					if (selectedIndex == 1) {
						phase = 8;
						return;
					}
					if (selectedIndex == 2) {
						phase = 14;
						return;
					}
					break;
				}
				if (GameCanvas.isClicked(1) || GameCanvas.isClicked(262144)) {
					selectedIndex = -1;
					focused = false;
					return;
				}
				if (GameCanvas.isClicked(33024)) {
					if (++selectedIndex > 2) {
						selectedIndex = 0;
						return;
					}
					break;
				}
				if (GameCanvas.isClicked(16388) && --selectedIndex < 0) {
					focused = false;
					return;
				}
				break;
			}
			if (phase == 8) {
				// Music prompt: 131072 turns music on and restarts the current track, 262144 turns
				// it off.
				if (GameCanvas.isClicked(131072)) {
					phase = 0;
					GameCanvas.soundEnabled2 = true;
					GameCanvas.playMusic(GameCanvas.currentMusic);
					return;
				}
				if (GameCanvas.isClicked(262144)) {
					phase = 0;
					GameCanvas.soundEnabled2 = false;
					GameCanvas.stopMusic();
					return;
				}
				break;
			}
			if (phase == 12) {
				if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
					phase = 13;
					return;
				}
				if (GameCanvas.isClicked(262144)) {
					phase = 0;
					subIndex = 0;
					return;
				}
				if (GameCanvas.isClicked(33024)) {
					subIndex = 1 - subIndex;
					return;
				}
				if (GameCanvas.isClicked(16388)) {
					subIndex = 1 - subIndex;
					return;
				}
				break;
			}
			// Writes to slot 0 or 1 by subIndex, then shows the saved message.
			if (phase == 13) {
				if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
					if (subIndex == 0) {
						GameCanvas.saveRecordStore("SaintStoneII_1_hytx");
					} else
						GameCanvas.saveRecordStore("SaintStoneII_2_hytx");
					phase = 0;
					subIndex = 0;
					GameCanvas.showMessage(GameCanvas.captions[16], 1);
					return;
				}
				if (GameCanvas.isClicked(262144)) {
					phase = 0;
					subIndex = 0;
					return;
				}
				break;
			}
			// Quitting resets the cursors and tab, sets isLoading and calls
			// GameCanvas.startTransition(false).
			if (phase == 14) {
				if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
					selectedIndex = -1;
					GameCanvas.battleActive = false;
					tabIndex = 0;
					focused = false;
					GameCanvas.isLoading = true;
					phase = 0;
					GameCanvas.startTransition(false);
					return;
				}
				if (GameCanvas.isClicked(262144)) {
					phase = 0;
				}
				break;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Bag keys, shared by the main menu, shop and storage bag tabs. Phases 0 and 1 handle
	 * navigation, moving items and opening an item's option strip; phases 7, 15, 9 and 2 handle
	 * the quick-slot picker, the strip, the sell amount and the description.
	 */
	private static void handleBagInput() {
		if (phase != 0 && phase != 1) {
			if (phase == 7) {
				// Same two-page grid as the skill picker, but confirm assigns the bag slot as kind
				// 2.
				if (GameCanvas.isClicked(33024)) {
					if (subIndex / 4 == 1) {
						subIndex -= 4;
					} else
						subIndex += 4;
				} else if (GameCanvas.isClicked(16388)) {
					if (subIndex / 4 == 0) {
						subIndex += 4;
					} else
						subIndex -= 4;
				} else if (GameCanvas.isClicked(4112)) {
					if (subIndex % 4 == 0) {
						subIndex += 3;
					} else
						subIndex--;
				} else if (GameCanvas.isClicked(8256)) {
					if (subIndex % 4 == 3) {
						subIndex -= 3;
					} else
						subIndex++;
				}
				if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
					assignSlot(2);
					phase = 0;
					showHint = false;
					dragging = false;
					pickedIndex = -1;
					return;
				}
				if (GameCanvas.isClicked(262144)) {
					phase = 0;
					showHint = false;
					dragging = false;
					pickedIndex = -1;
					return;
				}
			} else if (phase == 15) {
				if (GameCanvas.isClicked(33024)) {
					if (++subIndex > optionCount - 1) {
						subIndex = 0;
					}
				} else if (GameCanvas.isClicked(16388) && --subIndex < 0) {
					subIndex = optionCount - 1;
				}
				if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
					// The sell option is refused with a notice for stackable items, and the strip
					// stays open.
					if (optionTable[subIndex][1] == 9 && GameData.isStackable(GameCanvas.player.getItem(selectedIndex))) {
						GameCanvas.showNotice("此物品无法交易");
						return;
					}
					phase = optionTable[subIndex][1];
					optionCount = 0;
				} else if (GameCanvas.isClicked(262144)) {
					phase = 0;
					optionCount = 0;
					dragging = false;
					pickedIndex = -1;
				}
				// Equip: when the player's level meets the item's required level, kinds 1..4 go
				// into equipment slots 0..3 and the item previously there is placed back into the
				// bag cell; shakeTime is then reset and GameCanvas.shake(24) runs.
				if (phase == 5) {
					if (((Actor) GameCanvas.player).level >= GameCanvas.player
							.getItem(targetIndex).getRequiredLevel()) {
						if (GameCanvas.player.getItem(targetIndex).getKind() == 1) {
							Controls previous = GameCanvas.player.getEquipped(0);
							GameCanvas.player.takeItem(targetIndex, 0);
							GameCanvas.player.placeItem(previous, targetIndex);
						} else if (GameCanvas.player.getItem(targetIndex).getKind() == 2) {
							Controls previous = GameCanvas.player.getEquipped(1);
							GameCanvas.player.takeItem(targetIndex, 1);
							GameCanvas.player.placeItem(previous, targetIndex);
						} else if (GameCanvas.player.getItem(targetIndex).getKind() == 3) {
							Controls previous = GameCanvas.player.getEquipped(2);
							GameCanvas.player.takeItem(targetIndex, 2);
							GameCanvas.player.placeItem(previous, targetIndex);
						} else if (GameCanvas.player.getItem(targetIndex).getKind() == 4) {
							Controls previous = GameCanvas.player.getEquipped(3);
							GameCanvas.player.takeItem(targetIndex, 3);
							GameCanvas.player.placeItem(previous, targetIndex);
						}
						GameCanvas.shakeTime = 0;
						GameCanvas.shake(24);
					} else {
						GameCanvas.showNotice(GameCanvas.captions[1]);
					}
					dragging = false;
					pickedIndex = -1;
					phase = 0;
					return;
				}
				// Learning from an item needs a free slot from Battle.findFreeSlot; the item's
				// level and subKind are passed on and the item leaves the bag.
				if (phase == 18) {
					int slot;
					if ((slot = Battle.findFreeSlot()) > -1) {
						Battle.learnSkill(slot, GameCanvas.player
								.getItem(targetIndex).getLevel(), GameCanvas.player
								.getItem(targetIndex).getSubKind());
						GameCanvas.player.removeItem(targetIndex);
						GameCanvas.showNotice("孵化成功");
					} else {
						GameCanvas.showNotice(GameCanvas.captions[0]);
					}
					dragging = false;
					pickedIndex = -1;
					phase = 0;
					return;
				}
				if (phase == 3) {
					GameCanvas.player.removeItem(targetIndex);
					dragging = false;
					pickedIndex = -1;
					phase = 0;
					GameCanvas.showNotice("操作成功");
					return;
				}
				if (phase == 11) {
					GameCanvas.player.discardItem(targetIndex);
					dragging = false;
					pickedIndex = -1;
					phase = 0;
					return;
				}
				if (phase == 7) {
					showHint = true;
					subIndex = 0;
					return;
				}
				if (phase != 2) {
					// Choosing sell caches the unit price for the amount box and stays in phase 9.
					if (phase == 9) {
						unitCost = GameData.getSellPrice(GameCanvas.player.getItem(targetIndex));
						return;
					}
					if (phase == 0) {
						optionCount = 0;
						dragging = false;
						pickedIndex = -1;
						return;
					}
				}
			} else if (phase == 9) {
				// The sell amount cycles through 1..stack count, using getLevel as the count;
				// passing either end wraps.
				if (GameCanvas.isClicked(4112)) {
					if (--tradeAmount < 1) {
						tradeAmount = GameCanvas.player.getItem(targetIndex).getLevel();
						return;
					}
				} else if (GameCanvas.isClicked(8256)) {
					if (++tradeAmount > GameCanvas.player.getItem(targetIndex).getLevel()) {
						tradeAmount = 1;
						return;
					}
				} else {
					if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
						// Prices of 0 or below count as 1 per item. Selling 3 of a stack of 5 at
						// 12 each earns 36 and leaves 2; a stack that reaches 0 is removed.
						int price = GameData.getSellPrice(GameCanvas.player.getItem(targetIndex));
						int remaining = GameCanvas.player.getItem(targetIndex).getLevel() - tradeAmount;
						int unitPrice = price <= 0 ? 1 : price;
						int total = unitPrice * tradeAmount;
						GameCanvas.player.gainGold(total);
						GameCanvas.player.getItem(targetIndex).setCount(remaining);
						if (remaining < 1)
							GameCanvas.player.removeItem(targetIndex);
						GameCanvas.showNotice("交易成功");
						dragging = false;
						pickedIndex = -1;
						phase = 0;
						return;
					}
					if (GameCanvas.isClicked(262144)) {
						dragging = false;
						pickedIndex = -1;
						phase = 0;
						return;
					}
				}
			} else if (phase == 2 && GameCanvas.isClicked(262144)) {
				phase = 0;
				dragging = false;
				pickedIndex = -1;
				close();
				descriptionDirty = true;
			}
		} else if (GameCanvas.isClicked(131072) || GameCanvas.isClicked(65568)) {
			// Confirm while moving swaps the picked slot with the selected one, unless they are
			// the same cell.
			if (phase == 1) {
				if (pickedIndex != selectedIndex) {
					GameCanvas.player.swapSlots(pickedIndex, selectedIndex);
				}
				dragging = false;
				pickedIndex = -1;
				phase = 0;
				return;
			}
			if (phase != 1) {
				// Confirm on an item opens its option strip; the table comes from the screen (shop
				// 7, storage 11) or the item type (equipment 2, locked 12, equipable 5, consumable
				// 13, other 1). Storage refuses non-stackable items with a notice.
				if (selectedIndex > -1 && GameCanvas.player.getItem(selectedIndex) != null) {
					pickedIndex = selectedIndex;
					targetIndex = selectedIndex;
					subIndex = 0;
					optionCount = 0;
					if (shopMode) {
						tradeAmount = 1;
						setOptionTable(7);
					} else if (storeMode) {
						if (!GameData.isStackable(GameCanvas.player.getItem(selectedIndex))) {
							GameCanvas.showNotice(GameCanvas.captions[2]);
							pickedIndex = -1;
							targetIndex = -1;
							return;
						}
						setOptionTable(11);
					} else if (GameData.isEquipment(GameCanvas.player.getItem(selectedIndex))) {
						setOptionTable(2);
					} else if (GameCanvas.player.getItem(selectedIndex).getKind() == 0) {
						Controls item = GameCanvas.player.getItem(selectedIndex);
						int kind = item.getKind();
						int subKind = item.getSubKind();
						if (Controls.isLocked(kind, subKind)) {
							setOptionTable(12);
						} else if (Controls.canEquip(kind, subKind)) {
							setOptionTable(5);
						} else if (Controls.isConsumable(kind, subKind)) {
							setOptionTable(13);
						} else
							setOptionTable(1);
					}
					phase = 15;
					return;
				}
				// Confirm on the equipment row opens the describe-only strip for the item equipped
				// in column tabCursor.
				if (selectedIndex == -1 && GameCanvas.player.getEquipped(tabCursor) != null) {
					pickedIndex = selectedIndex;
					targetIndex = selectedIndex;
					subIndex = 0;
					optionCount = 0;
					setOptionTable(6);
					phase = 15;
					return;
				}
			}
		} else if (!shopMode && GameCanvas.isClicked(1)) {
			// Outside the shop, key 1 starts moving the selected item (phase 1) or cancels a move,
			// returning the cursor to the picked slot.
			if (phase == 1) {
				dragging = false;
				selectedIndex = pickedIndex;
				pickedIndex = -1;
				phase = 0;
				return;
			}
			if (selectedIndex > -1 && GameCanvas.player.getItem(selectedIndex) != null) {
				dragging = true;
				pickedIndex = selectedIndex;
				targetIndex = selectedIndex;
				phase = 1;
				return;
			}
		} else {
			// Cancel ends a move the same way, or else leaves the bag and closes any dialog.
			if (GameCanvas.isClicked(262144)) {
				if (phase == 1) {
					dragging = false;
					selectedIndex = pickedIndex;
					pickedIndex = -1;
					phase = 0;
					return;
				}
				selectedIndex = -1;
				focused = false;
				optionCount = 0;
				close();
				return;
			}
			// Side keys wrap within a row of 8: a wrap makes the cursor jump, a single step makes
			// it slide. Every move closes the dialog and marks the description for rebuilding.
			if (GameCanvas.isClicked(4112)) {
				if (selectedIndex == -1) {
					if (--tabCursor < 0)
						tabCursor = 3;
				} else if (selectedIndex % 8 == 0) {
					selectedIndex += 7;
					cursorSettled = true;
				} else {
					selectedIndex--;
					cursorSettled = false;
				}
				close();
				descriptionDirty = true;
				return;
			}
			if (GameCanvas.isClicked(8256)) {
				if (selectedIndex == -1) {
					if (++tabCursor > 3)
						tabCursor = 0;
				} else if (selectedIndex % 8 == 7) {
					selectedIndex -= 7;
					cursorSettled = true;
				} else {
					selectedIndex++;
					cursorSettled = false;
				}
				close();
				descriptionDirty = true;
				return;
			}
			if (GameCanvas.isClicked(33024)) {
				if (selectedIndex == -1) {
					selectedIndex = 0;
				} else if (selectedIndex / 8 == (GameData.itemSlots >> 3) - 1) {
					// Down from the last row wraps to the top: with itemSlots 48, index 43 becomes
					// 43 - 40 = 3.
					selectedIndex -= GameData.itemSlots - 8;
					cursorSettled = true;
				} else {
					selectedIndex += 8;
					cursorSettled = false;
				}
				close();
				descriptionDirty = true;
				return;
			}
			if (GameCanvas.isClicked(16388)) {
				if (selectedIndex == -1) {
					focused = false;
				} else if (selectedIndex / 8 == 0) {
					// Up from the top row wraps to the bottom while moving an item; otherwise it
					// goes to the equipment row, and in the shop and storage it unfocuses as well.
					if (dragging) {
						selectedIndex += GameData.itemSlots - 8;
					} else {
						selectedIndex = -1;
						tabCursor = 0;
						if (shopMode || storeMode) {
							focused = false;
						}
					}
					cursorSettled = true;
				} else {
					selectedIndex -= 8;
					cursorSettled = false;
				}
				close();
				descriptionDirty = true;
				return;
			}
		}
	}

	/**
	 * Draws label id as a row of 11-pixel glyphs from GameCanvas.labelImage. Anchor 20 (TOP|LEFT)
	 * starts at x, 17 (TOP|HCENTER) centres on x and 24 (TOP|RIGHT) ends at x; the row is length *
	 * 11 wide plus spacing between glyphs, so three glyphs with no spacing are 33 wide and
	 * centring starts at x - 16. Negative ids draw nothing.
	 */
	public static void drawIdRow(Graphics g, int id, int x, int y, int spacing, int anchor) {
		if (id < 0) {
			return;
		}
		short[] glyphs = GameCanvas.getLabelGlyphs(id);
		int length = GameCanvas.getLabelGlyphs(id).length;
		int startX = x;
		if (anchor == 20) {
			startX = x;
		} else if (anchor == 17) {
			startX = x - (length * 11 + spacing * (length - 1) >> 1);
		} else if (anchor == 24) {
			startX = x - (length * 11 + spacing * (length - 1));
		}
		for (int i = 0; i < length; i++) {
			short glyph = glyphs[i];
			int glyphX = startX + (spacing + 11) * i;
			// glyph sheet is 10 cells wide, 11x11 pixels each
			int sourceX = glyph % 10 * 11;
			int sourceY = glyph / 10 * 11;
			// Each glyph is clipped to its cell and the whole sheet is drawn shifted so that only
			// this glyph shows.
			g.setClip(glyphX, y, 11, 11);
			g.drawImage(GameCanvas.labelImage, glyphX - sourceX, y - sourceY, 20);
			Draw.resetClip(g);
		}
	}

	/**
	 * Draws value with a digit sheet chosen by size, each digit being a cell of the sheet.
	 * colorMode 0, 2, 5 and 7 draw rightward from x (2 puts cell 10 first, 5 cell 11 after, 7
	 * centres on x); 6 draws one cell for values 10, 11 or 12; any other mode ends the digits at x
	 * (3 adds cell 10 after them, 4 cell 11 before). A missing sheet draws nothing.
	 */
	public static void drawNumber(Graphics g, int value, int x, int y, int size, int colorMode) {
		Image picture = null;
		int digitWidth = 0;
		int digitHeight = 0;
		int advance = 0;
		switch (size) {
		case 0:
			picture = GameCanvas.iconImages[size];
			digitWidth = 5;
			digitHeight = 7;
			advance = 5;
			break;
		case 1:
			picture = GameCanvas.iconImages[size];
			digitWidth = 6;
			digitHeight = 8;
			advance = 6;
			break;
		case 2:
		case 3:
			// Sheets 2 and 3 are built on first use by recolouring the same image with two
			// palettes.
			if (GameCanvas.iconImages[size] == null) {
				if (size == 2) {
					GameCanvas.iconImages[size] = loadImage("/num_large.png", 0);
				} else
					GameCanvas.iconImages[size] = loadImage("/num_large.png", 1);
				picture = GameCanvas.iconImages[size];
			} else
				picture = GameCanvas.iconImages[size];
			digitWidth = 6;
			digitHeight = 8;
			advance = 6;
			break;
		case 4:
			picture = GameCanvas.iconImages[size];
			digitWidth = 12;
			digitHeight = 15;
			advance = 10;
		default:
		}
		if (picture == null) {
			return;
		}
		// lastDigit is the digit count minus one, taken from the decimal text of value.
		numberBuffer.append(value);
		int lastDigit = numberBuffer.length() - 1;
		numberBuffer.setLength(0);
		if (colorMode == 0 || colorMode == 2 || colorMode == 5 || colorMode == 7) {
			if (colorMode == 2) {
				g.setClip(x, y, digitWidth, digitHeight);
				g.drawImage(picture, x - digitWidth * 10, y, 20);
				x += advance;
			} else if (colorMode == 5) {
				g.setClip(x - 1 + advance * (lastDigit + 1), y, digitWidth, digitHeight);
				g.drawImage(picture, x - 1 + advance * (lastDigit + 1) - digitWidth * 11, y,
						20);
			} else if (colorMode == 7)
				x -= (lastDigit + 1) * digitWidth / 2;
			// Digit i (0 is the ones) is value % 10^(i+1) / 10^i, and the sheet shifts left by
			// digit * digitWidth; drawing 345 from x 100 with advance 6 puts its digits at 100,
			// 106 and 112.
			for (int i = lastDigit; i > -1; i--) {
				g.setClip(x + advance * (lastDigit - i), y, digitWidth, digitHeight);
				g.drawImage(picture, x + advance * (lastDigit - i) - value % power(10, i + 1) / power(10, i) * digitWidth, y, 20);
			}
			return;
		}
		if (colorMode != 6) {
			if (colorMode == 3) {
				x -= advance;
				g.setClip(x, y, digitWidth, digitHeight);
				g.drawImage(picture, x - digitWidth * 10, y, 20);
			}
			// Right alignment: 345 with advance 6 ending at x 100 starts at 82, with digits at 82,
			// 88 and 94.
			x -= (lastDigit + 1) * advance;
			for (int i = 0; i < lastDigit + 1; i++) {
				g.setClip(x + advance * (lastDigit - i), y, digitWidth, digitHeight);
				g.drawImage(picture, x + advance * (lastDigit - i) - value % power(10, i + 1) / power(10, i) * digitWidth, y, 20);
			}
			if (colorMode == 4) {
				x -= digitWidth;
				g.setClip(x, y, digitWidth, digitHeight);
				g.drawImage(picture, x - digitWidth * 11, y, 20);
			}
			return;
		}
		g.setClip(x, y, digitWidth, digitHeight);
		if (value == 11) {
			g.drawImage(picture, x - digitWidth * 12, y, 20);
		} else if (value == 10)
			g.drawImage(picture, x - digitWidth * 13, y, 20);
		else if (value == 12)
			g.drawImage(picture, x - digitWidth * 11, y, 20);
	}
	
	/**
	 * Loads a PNG resource and has GameCanvas.recolorPng map two source colours onto a target
	 * pair; indexes 0 and 1 differ in the second target colour. Any failure returns null, and
	 * drawNumber then draws nothing and tries loading again on its next call.
	 */
	private static Image loadImage(String path, int index) {
		int[] sourceColors = new int[]{4671303, 15070447};
		int[] targetColors;
		if (index == 0) {
			targetColors = new int[]{2368548, 16773632};
		} else
			targetColors = new int[]{2368548, 16711680};
		Image image = null;
		InputStream stream = null;
		try {
			stream = path.getClass().getResourceAsStream(path);
			int available;
			// The buffer size is taken from available(), and the data is read in full.
			byte[] data = new byte[available = stream.available()];
			new DataInputStream(stream).readFully(data);
			stream.close();
			image = GameCanvas.recolorPng(data, available, sourceColors, targetColors);
		} catch (Exception e) {
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}
		return image;
	}
	
	/**
	 * Integer power by repeated multiplication: power(10, 3) is 1000 and exponent 0 gives 1, while
	 * a negative exponent returns base unchanged; int overflow wraps.
	 */
	public static int power(int base, int exponent) {
		int result = base;
		if (exponent == 0)
			result = 1;
		else if (exponent == 1) {
			result = base;
		} else
			for (int i = 2; i <= exponent; i++)
				result *= base;
		return result;
	}
}
