/*
 * One numbered graphic set: the image of a kind of sprite with its frames, the boxes of each
 * frame and its actions. Overlay keeps the loaded sets by number (Overlay.get); every Sprite that
 * shows that kind of thing points at the same Animation (Sprite.animation), so nothing in here
 * belongs to one sprite: the current action, step and frame are the Sprite's.
 *
 * Frames are numbered from 0 in the order of the file. A frame is drawn from pieces of the set's
 * image, each placed relative to the sprite's position (its feet), and carries two boxes. A box is
 * byte[4] {x1, y1, x2, y2}: signed offsets of its top-left and bottom-right corners from the
 * sprite's position. A box whose two corners are equal means "no box": GameCanvas skips such an
 * attack box, and a body box of that kind is a single point.
 *   - body box: where the sprite stands and can be hit (moves, blocking, pickups, contacts);
 *   - attack box: what its blow reaches in this frame, or for trigger sprites the area in which
 *     the hero's body box sets them off (GameCanvas.collides with type 1: talking to an NPC,
 *     doors, the teleport stone).
 *
 * An action is a list of steps; each step shows one frame for a number of ticks (calls of
 * Sprite.update, one per game frame). A looping action starts again after its last step, any
 * other one holds its last step. File layout: /work/tools/readme/sprites.md.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
	/**
	 * The box of a frame that has none (and of frame numbers the set does not have). Callers copy
	 * it and must not write to it.
	 */
	public static final byte[] NO_BOX = new byte[4];

	/**
	 * Stand-in for a set whose file is missing: no frames, no actions, no boxes, nothing drawn.
	 */
	public static final Animation EMPTY = new Animation(-1);

	/**
	 * Values per piece in pieces[frame]: sx, sy, w, h, dx, dy, transform.
	 */
	private static final int PIECE = 7;

	/**
	 * Number of the set (its files are /g/<id>.hy and /g/<id>.png); -1 for EMPTY.
	 */
	public final int id;

	/**
	 * The set's image, or null when it has none or it failed to load; then nothing is drawn but
	 * the boxes and timings still hold.
	 */
	private Image image;

	/**
	 * Set by the file's flags: the set has an image, /g/<id>.png.
	 */
	private boolean hasImage;

	/**
	 * The fixed box (Sprite.boxLeft ... boxBottom) given to the sprites that Sprite.loadSet adds
	 * itself (the hero, his two effect sprites, the partner) when they take this set.
	 */
	private byte[] hitBox = new byte[4];

	private byte[][] bodyBoxes = new byte[0][];
	private byte[][] attackBoxes = new byte[0][];

	/**
	 * Per frame PIECE values per piece: the source rectangle on the image, its top-left corner
	 * relative to the sprite's position, and its flip (0 none, 1 vertical, 2 horizontal, 3 both;
	 * the MIDP transform codes, see Overlay.transformOf).
	 */
	private int[][] pieces = new int[0][];

	private boolean[] loops = new boolean[0];
	private int[][] stepFrames = new int[0][];
	private int[][] stepTicks = new int[0][];

	public Animation(int id)
	{
		this.id = id;
	}

	/**
	 * Loads set id from /g/<id>.hy and, when the set has one, its image /g/<id>.png. Returns null
	 * when the data file is missing or cannot be read; a missing image only leaves the set
	 * invisible.
	 */
	public static Animation load(int id)
	{
		InputStream stream = Animation.class.getResourceAsStream("/g/" + id + ".hy");
		if (stream == null) {
			return null;
		}
		Animation set;
		try {
			DataInputStream in = new DataInputStream(stream);
			set = read(id, in);
			in.close();
		} catch (IOException e) {
			return null;
		}
		if (set.hasImage) {
			try {
				set.image = Image.createImage("/g/" + id + ".png");
			} catch (Exception e) {
				set.image = null;
			}
		}
		return set;
	}

	/**
	 * Reads a set file (its image is not loaded here): flags, hit box, frames, actions.
	 */
	public static Animation read(int id, DataInputStream in) throws IOException
	{
		Animation set = new Animation(id);
		set.hasImage = (in.readUnsignedByte() & 1) != 0;
		readBox(in, set.hitBox);
		int frameCount = in.readUnsignedShort();
		set.bodyBoxes = new byte[frameCount][4];
		set.attackBoxes = new byte[frameCount][4];
		set.pieces = new int[frameCount][];
		for (int f = 0; f < frameCount; f++) {
			readBox(in, set.bodyBoxes[f]);
			readBox(in, set.attackBoxes[f]);
			int pieceCount = in.readUnsignedByte();
			int[] p = new int[pieceCount * PIECE];
			for (int i = 0; i < p.length; i += PIECE) {
				p[i] = in.readUnsignedShort();
				p[i + 1] = in.readUnsignedShort();
				p[i + 2] = in.readUnsignedShort();
				p[i + 3] = in.readUnsignedShort();
				p[i + 4] = in.readShort();
				p[i + 5] = in.readShort();
				p[i + 6] = in.readUnsignedByte() & 3;
			}
			set.pieces[f] = p;
		}
		int actionCount = in.readUnsignedByte();
		set.loops = new boolean[actionCount];
		set.stepFrames = new int[actionCount][];
		set.stepTicks = new int[actionCount][];
		for (int a = 0; a < actionCount; a++) {
			set.loops[a] = (in.readUnsignedByte() & 1) != 0;
			int stepCount = in.readUnsignedByte();
			set.stepFrames[a] = new int[stepCount];
			set.stepTicks[a] = new int[stepCount];
			for (int s = 0; s < stepCount; s++) {
				set.stepFrames[a][s] = in.readUnsignedShort();
				set.stepTicks[a][s] = in.readUnsignedByte();
			}
		}
		return set;
	}

	private static void readBox(DataInputStream in, byte[] box) throws IOException
	{
		for (int i = 0; i < 4; i++) {
			box[i] = in.readByte();
		}
	}

	public int getFrameCount()
	{
		return pieces.length;
	}

	public int getActionCount()
	{
		return loops.length;
	}

	/**
	 * Number of steps of action, 0 for an action the set does not have.
	 */
	public int getStepCount(int action)
	{
		if (action < 0 || action >= stepFrames.length) {
			return 0;
		}
		return stepFrames[action].length;
	}

	/**
	 * True when action starts again after its last step; otherwise it holds that step.
	 */
	public boolean loops(int action)
	{
		return action >= 0 && action < loops.length && loops[action];
	}

	public byte[] getBodyBox(int frame)
	{
		if (frame < 0 || frame >= bodyBoxes.length) {
			return NO_BOX;
		}
		return bodyBoxes[frame];
	}

	public byte[] getAttackBox(int frame)
	{
		if (frame < 0 || frame >= attackBoxes.length) {
			return NO_BOX;
		}
		return attackBoxes[frame];
	}

	public byte[] getHitBox()
	{
		return hitBox;
	}

	/**
	 * Length of action in ticks: the sum of its steps' ticks (how long it plays once through; a
	 * hurt action's length is the stun it causes). 0 for an action the set does not have.
	 */
	public int getDuration(int action)
	{
		int total = 0;
		for (int s = 0; s < getStepCount(action); s++) {
			total += stepTicks[action][s];
		}
		return total;
	}

	/**
	 * Ticks that step `step` of action lasts; 0 when there is no such step.
	 */
	public int getStepTicks(int action, int step)
	{
		if (step < 0 || step >= getStepCount(action)) {
			return 0;
		}
		return stepTicks[action][step];
	}

	/**
	 * Frame shown by step i of action, or -1 when there is no such step (a frame of -1 draws
	 * nothing and has no boxes).
	 */
	public int frameIndex(int action, int i)
	{
		if (i < 0 || i >= getStepCount(action)) {
			return -1;
		}
		return stepFrames[action][i];
	}

	/**
	 * Offset of the top of frame's image from the sprite's position (negative is up), 0 for a
	 * frame that draws nothing. Quest marks stand on it.
	 */
	public int frameTop(int frame)
	{
		if (frame < 0 || frame >= pieces.length || pieces[frame].length == 0) {
			return 0;
		}
		int[] p = pieces[frame];
		int top = p[5];
		for (int i = PIECE; i < p.length; i += PIECE) {
			if (p[i + 5] < top) {
				top = p[i + 5];
			}
		}
		return top;
	}

	/**
	 * Offset of the bottom edge of frame's image from the sprite's position, 0 for a frame that
	 * draws nothing (Sprite.maxY).
	 */
	public int frameBottom(int frame)
	{
		if (frame < 0 || frame >= pieces.length || pieces[frame].length == 0) {
			return 0;
		}
		int[] p = pieces[frame];
		int bottom = p[5] + p[3];
		for (int i = PIECE; i < p.length; i += PIECE) {
			if (p[i + 5] + p[i + 3] > bottom) {
				bottom = p[i + 5] + p[i + 3];
			}
		}
		return bottom;
	}

	/**
	 * Draws frame with the sprite's position at (x, y). transform (Overlay.transformOf) mirrors the
	 * whole frame about that position: 2 left-right, 1 top-bottom, 3 both; each piece's own flip
	 * is combined with it.
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, int transform)
	{
		if (image == null || frame < 0 || frame >= pieces.length) {
			return;
		}
		int[] p = pieces[frame];
		boolean flipH = (transform & 2) != 0;
		boolean flipV = (transform & 1) != 0;
		for (int i = 0; i < p.length; i += PIECE) {
			int w = p[i + 2];
			int h = p[i + 3];
			int dx = flipH ? -p[i + 4] - w : p[i + 4];
			int dy = flipV ? -p[i + 5] - h : p[i + 5];
			Overlay.drawRegion(g, image, p[i], p[i + 1], w, h, p[i + 6] ^ (transform & 3), x + dx, y + dy);
		}
	}
}
