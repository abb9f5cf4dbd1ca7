/*
 * Drawing helpers for the 128x160 screen (clips, flipped regions) and the table of numbered
 * graphic sets (Animation) that the sprites draw with.
 *
 * Graphic sets are numbered 0 to 63, so a set of them fits a long mask (bit n = set n). A set is
 * loaded from its files the first time it is asked for (get) and stays in the table until it is
 * released; sprites keep the Animation they were given, so releasing a set only stops new
 * sprites from sharing it. The numbers the game uses:
 *   6        the interface: title cursor, loader, HUD and menu pieces (GameCanvas.pointerSprite,
 *            uiSprite, actorD, cursorSprite, every new Sprite()). It stays loaded for good.
 *   7        the hero's skill effects (the owner sprite, Sprite.sprites[1], and the effect pool)
 *   19       the hero's own effect sprite (Sprite.sprites[2]: the spark when he is hit)
 *   15       the partner's body when no pet is out (the last sprite of a map)
 *   27 - 36  the hero's body, one per row of GameCanvas.stageTable (Sprite.stage)
 *   37 + k   the body of a pet (and of a monster) of kind k (EntityManager.resourceId)
 *   others   whatever the maps' sprite sets name (Sprite.baseSetMask)
 * GameCanvas.loadStage asks for 7, 19, the stage's set, and with a companion 15 and the pet's
 * set, together with Sprite.baseSetMask.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Overlay
{
	public static final int SCREEN_WIDTH = 128;
	public static final int SCREEN_HEIGHT = 160;

	/**
	 * The interface set, never released.
	 */
	public static final int INTERFACE_SET = 6;

	/**
	 * Numbers a graphic set can have (bits of a long).
	 */
	public static final int SET_COUNT = 64;

	private static final Animation[] sets = new Animation[SET_COUNT];

	/**
	 * Clip to the whole screen.
	 */
	public static void resetClip(Graphics g)
	{
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Clip to the rectangle, whatever the clip was.
	 */
	public static void setClip(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
	}

	/**
	 * Narrows the current clip to its part inside the rectangle.
	 */
	public static void clipTo(Graphics g, int x, int y, int w, int h)
	{
		g.clipRect(x, y, w, h);
	}

	/**
	 * The MIDP transform that mirrors top-bottom (flipV) and/or left-right (flipH): 0 none,
	 * 1 TRANS_MIRROR_ROT180, 2 TRANS_MIRROR, 3 TRANS_ROT180. Two of these combine by XOR.
	 */
	public static int transformOf(boolean flipV, boolean flipH)
	{
		return (flipV ? 1 : 0) | (flipH ? 2 : 0);
	}

	/**
	 * Draws the whole image, transformed, at (x, y) by the anchor (Graphics.TOP | Graphics.LEFT is
	 * 20). A null image draws nothing.
	 */
	public static void drawImage(Graphics g, Image img, int transform, int x, int y, int anchor)
	{
		if (img == null) {
			return;
		}
		if (transform == 0) {
			g.drawImage(img, x, y, anchor);
		} else {
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
		}
	}

	/**
	 * Draws the w x h region of img at (sx, sy), transformed, with its top-left corner at
	 * (dx, dy). A null image or an empty region draws nothing. The region is drawn whole, whatever
	 * clip the caller left (drawNumber leaves one digit's cell), and the caller's clip is restored.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx, int dy)
	{
		if (img == null || w <= 0 || h <= 0) {
			return;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.setClip(dx, dy, w, h);
		g.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Outlines a message bubble in black over the whole screen clip.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h)
	{
		resetClip(g);
		g.setColor(0);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * The loaded set `id`, loading it first when it is not in the table; null for a number
	 * outside 0 to 63 or a set whose file is missing.
	 */
	public static Animation get(int id)
	{
		if (id < 0 || id >= SET_COUNT) {
			return null;
		}
		if (sets[id] == null) {
			sets[id] = Animation.load(id);
		}
		return sets[id];
	}

	public static boolean isLoaded(int id)
	{
		return id >= 0 && id < SET_COUNT && sets[id] != null;
	}

	/**
	 * Makes the table hold exactly the sets of mask (bit n = set n), plus the interface: the
	 * missing ones are loaded, the others released.
	 */
	public static void loadOnly(long mask)
	{
		for (int id = 0; id < SET_COUNT; id++) {
			if ((mask >>> id & 1L) != 0L) {
				get(id);
			} else {
				release(id);
			}
		}
	}

	/**
	 * Loads each of the sets (those already loaded stay as they are).
	 */
	public static void load(int[] ids)
	{
		for (int i = 0; i < ids.length; i++) {
			get(ids[i]);
		}
	}

	/**
	 * Drops set id from the table (the interface set stays).
	 */
	public static void release(int id)
	{
		if (id >= 0 && id < SET_COUNT && id != INTERFACE_SET) {
			sets[id] = null;
		}
	}

	/**
	 * Drops every set but the interface.
	 */
	public static void clear()
	{
		for (int id = 0; id < SET_COUNT; id++) {
			release(id);
		}
	}
}
