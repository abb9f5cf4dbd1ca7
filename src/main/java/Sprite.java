/*
 * Everything on a map is a Sprite: the hero, his effects, the NPCs and monsters, doors, triggers
 * and objects, and the partner's body. A sprite has a position (x, y: its feet), a graphic set
 * (animId, shared as animation), an action with its current step and frame, the flags the game
 * code tests, and for map objects the parameters data[] of its sprite set.
 *
 * The static part is the registry of the current map (loadSet):
 *   sprites[0]                the hero (GameData; graphic set from GameCanvas.stageTable[stage])
 *   sprites[1]                the hero's skill-effect owner (GameData.ownerSpriteIndex, set 7)
 *   sprites[2]                the hero's own effect sprite (GameData.heroEffectSpriteIndex, set 19)
 *   sprites[3 .. count-2]     the sprites of the map's set file /m/s<map>.hy, in file order
 *   sprites[spriteCount-1]    the partner's body (GameCanvas.spawnMonsters gives it to the pet)
 *   sprites[spriteCount ..]   the hero's effect pool (GameData fills and grows it)
 * drawAll draws and advances the sprites below spriteCount; the pool is GameData's.
 *
 * Actions: setAction starts one, update advances it one tick, finished tells that it has played
 * through once. Action numbers mean what each graphic set makes them mean; the conventions the
 * callers rely on are in /work/tools/readme/sprites.md.
 *
 * Parameters (data[], set file order), as the callers read them:
 *   [0] object type. As a trigger (GameCanvas.updateSprites, for active sprites): 0 touch event,
 *       1 talk (NPC: prompt on touch, its chapter list `taskRows` on select), 2 event on select,
 *       3 door (animates while touched, then map change), 4 object holding an item (select),
 *       6 story gate / map change, 7 teleport stone (select opens the teleport list), 40 object
 *       used by select; -1 used up. As a quest-mark holder 1 and 11 (11 = hidden until the hero
 *       lacks data[2], then it turns into 1); 15, 16, 17 gated objects revealed at map load (see
 *       GameCanvas.refreshUnits). For an actor (kind 1) its Npc kind: 17 - 19 elite monsters, and
 *       the arrival action GameCanvas.updateFrame runs at its death (3, 4, 5, 6, 8, 17, 200).
 *   [1] id: the event or chapter (types 0, 2), NPC id (1), target map (3, 6), item (4); for an
 *       actor its kind for EntityManager (placement, drop row; negative: it starts in rarity 4)
 *   [2] level of an actor, target x of a door, item of type 11
 *   [3] item reward / target y / gating item of type 15 / required event of type 0 (-1 none)
 *   [4] path index into /ai.hy of an actor (-1 none) / facing the hero takes through a door
 *   [5] speed of an actor / entry cell of a door / skill of type 17
 *   [6] range of an actor / gating item of type 16
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
	/**
	 * Graphic set number meaning "none": the sprite has no animation, no boxes of its own and
	 * never blocks a move (loadSet makes it disabled).
	 */
	public static final int NO_SET = 255;

	public static final int HERO_INDEX = 0;
	public static final int OWNER_INDEX = 1;
	public static final int HERO_EFFECT_INDEX = 2;
	/**
	 * Index of the first sprite of the map's set file.
	 */
	public static final int FIRST_MAP_INDEX = 3;
	/**
	 * Sprites loadSet adds to every map: the hero, his two effect sprites and the partner.
	 */
	public static final int BUILT_IN = 4;

	public static final int EFFECT_SET = 7;
	public static final int HERO_EFFECT_SET = 19;
	public static final int COMPANION_SET = 15;

	/**
	 * Team of the hero's and the partner's sprites. Two sprites of different teams above 0 block
	 * each other's moves (GameCanvas.resolveMove); monsters are team 1 in the set files.
	 */
	public static final int HERO_TEAM = 2;

	/**
	 * Free slots left after the map's sprites for the hero's effect pool.
	 */
	private static final int POOL = 5;

	// Bits of a sprite's flags byte in the set file.
	public static final int FLAG_HIDDEN = 1;
	public static final int FLAG_ACTIVE = 2;
	public static final int FLAG_ACTOR = 4;
	public static final int FLAG_BLOCKING = 8;
	public static final int FLAG_SOLID = 16;
	public static final int FLAG_DISABLED = 32;
	public static final int FLAG_STOP_ON_END = 64;
	public static final int FLAG_DONE = 128;

	/**
	 * The sprites of the map; see the class comment for the layout. GameData reallocates it when
	 * its effect pool grows.
	 */
	public static Sprite[] sprites;

	/**
	 * Number of the map's own sprites (hero and partner included); the effect pool starts here.
	 */
	public static int spriteCount;

	/**
	 * The sprites drawAll drew in its last call, in drawing order (activeCount of them): the
	 * visible ones. GameData reallocates the array with the pool.
	 */
	public static Sprite[] activeSprites;
	public static int activeCount;

	/**
	 * Indices 0 .. spriteCount-1 in drawing order (by layer, then by y); the triggers are handled
	 * in this order.
	 */
	public static int[] spriteOrder;

	/**
	 * Indices of the sprites that can carry quest marks (object type 1 or 11 when loaded).
	 */
	public static int[] markableIndices;
	public static int markableCount;

	/**
	 * Row of GameCanvas.stageTable whose graphic set is the hero's body. It outlives map loads.
	 */
	public static int stage;

	/**
	 * Mask of the graphic sets the map's own sprites use (bit n = set n); GameCanvas.loadStage
	 * adds the hero's and the companion's to it.
	 */
	public static long baseSetMask;

	/**
	 * One more graphic set the map's sprite set asks for; GameCanvas.loadTiles adds it to
	 * baseSetMask.
	 */
	public static int tileSetId;

	/**
	 * The map's entry points; there is at least one.
	 */
	public static Entry[] entries;

	public int x;
	public int y;

	/**
	 * Number of the graphic set (Overlay) the sprite draws with; NO_SET for none.
	 */
	public int animId;

	/**
	 * The graphic set itself: frames, boxes, actions. Null only for a sprite of NO_SET.
	 */
	public Animation animation;

	/**
	 * The current action, -1 before the first.
	 */
	public int animAction = -1;

	/**
	 * Step of the current action being shown.
	 */
	public int step;

	/**
	 * Frame being shown (a frame number of the set, -1 for none): its boxes are the sprite's.
	 */
	public int frame = -1;

	/**
	 * Ticks the current step has been shown.
	 */
	private int tick;

	/**
	 * The current action has reached its end once; finished is raised only then.
	 */
	private boolean ended;

	/**
	 * Action the sprite is given at map load (GameCanvas.refreshUnits plays it again).
	 */
	public int defaultAction;

	/**
	 * Raised when the current action has played through once (a looping one goes on, any other
	 * holds its last step); cleared when an action starts. Callers may clear it themselves.
	 */
	public boolean finished;

	/**
	 * True from the start of an action until a non-looping one holds its last step.
	 */
	public boolean playing;

	/**
	 * Drawn mirrored left-right.
	 */
	public boolean mirrored;

	/**
	 * Bottom edge of the image drawAll last drew, in map coordinates.
	 */
	public int maxY;

	/**
	 * Drawing layer: drawAll draws the lower layers first, and inside a layer by y.
	 */
	public int layer;

	/**
	 * Life of an effect sprite in ms from startTime (GameCanvas.frameTime). When it runs out,
	 * update hides the sprite and sets it to -1. -1 from the start: hidden once its action has
	 * played through. 0 or -2: no end.
	 */
	public long lifetime;
	public long startTime;

	/**
	 * Set by GameData on effect sprites tied to a minion or to the hero.
	 */
	public boolean attached;

	/**
	 * Not drawn, not hit, no contact; a hidden trigger of type 6 or 7 does nothing. Scripts show
	 * and hide sprites with it (CommandDispatcher ops 19, 20, 22).
	 */
	public boolean hidden;

	/**
	 * Takes part as a trigger (GameCanvas.updateSprites), as an actor (spawnMonsters, hits,
	 * contacts), and blocks sprites of other teams.
	 */
	public boolean active;

	/**
	 * A sprite of the current map (every loaded one is).
	 */
	public boolean inUse;

	/**
	 * Never blocks a move.
	 */
	public boolean disabled;

	/**
	 * Gone from play: the dash passes it, enemy blows skip it.
	 */
	public boolean removed;

	/**
	 * An attack sprite whose blow is over.
	 */
	public boolean expired;

	/**
	 * Stops the hero's dash (GameCanvas.handleAction 2).
	 */
	public boolean solid;

	/**
	 * Blocks every move into its body box, whatever the teams.
	 */
	public boolean blocking;

	/**
	 * A trigger of type 6 or 7 that is switched off (set file flag).
	 */
	public boolean done;

	/**
	 * A scripted walk (CommandDispatcher op 20) or a door's animation is under way.
	 */
	public boolean moving;

	public boolean dirty;
	public boolean waiting;

	/**
	 * Set when a script has placed or shown the sprite (CommandDispatcher op 22); cleared when an
	 * action starts. Like finished, it ends a script wait on the sprite (GameCanvas.updateGame).
	 */
	public boolean needsRedraw;

	/**
	 * The blow of the current attack frame has landed already.
	 */
	public boolean hasHit;

	/**
	 * An attack sprite that ends its owning Npc when it is tested (GameCanvas.handleCollision).
	 */
	public boolean selfDestruct;

	/**
	 * For a door or gate: the hero keeps his facing on the other side (it becomes the mounted
	 * flag of GameCanvas.requestMapChange).
	 */
	public boolean stopOnEnd;

	public boolean linked;

	/**
	 * 0 for objects, not 0 for the fighters (the hero, NPCs, monsters, the partner): those become
	 * Actors.
	 */
	public int kind;

	public int team;

	/**
	 * Pixels per step of a move (GameCanvas.computeMove and the move resolvers, in all four
	 * directions); the hero's follows his energy.
	 */
	public int speed;

	/**
	 * Index of the sprite's Npc in GameCanvas.enemies, -1 for none.
	 */
	public short enemyIndex = -1;

	/**
	 * Place of the sprite's Npc in GameCanvas.enemies as spawnMonsters hands it out; the Npc
	 * copies it into enemyIndex.
	 */
	public short index;

	/**
	 * Parameters from the set file (see the class comment); null for none.
	 */
	public short[] data;

	/**
	 * For a talk sprite: {chapter row, kind} per chapter it offers; kind 3 is not offered.
	 */
	public byte[][] taskRows;

	/**
	 * Quest marks {quest row, mark type}, kept by GameCanvas (addQuestMark, updateQuestMarks);
	 * null for none.
	 */
	public byte[][] marks;

	/**
	 * Fixed box, offsets from the position like a frame box: what touch triggers and most blows
	 * are tested against.
	 */
	public int boxLeft;
	public int boxTop;
	public int boxRight;
	public int boxBottom;

	/**
	 * A scripted walk: {goal x, goal y, step, 1 = arrival ends the script's wait}.
	 */
	public int[] moveArgs;

	/**
	 * The Actor standing on this sprite; position changes by scripts go through it.
	 */
	public Actor owner;

	public int lastHit;

	/**
	 * Read by GameCanvas.updateGame when a scripted walk arrives (type 3 plays action state % 4 +
	 * 4); nothing sets them.
	 */
	public int type;
	public int state;

	/**
	 * A sprite of the interface set (Overlay.INTERFACE_SET): the title, loader, HUD and menu
	 * sprites, and the blanks GameData copies or fills.
	 */
	public Sprite()
	{
		this(Overlay.INTERFACE_SET);
		Animation set = Overlay.get(animId);
		animation = set != null ? set : Animation.EMPTY;
	}

	/**
	 * A sprite of graphic set `set`, not bound to it yet (bind does that).
	 */
	private Sprite(int set)
	{
		animId = set;
	}

	/**
	 * Loads the sprite set of map /m/s<map>.hy and puts it in place of the current one: the
	 * built-in sprites around the file's, entries, tileSetId, baseSetMask, the quest-mark list. The
	 * effect sprites' indices go to GameData, and every sprite is bound to its graphic set
	 * (reloadResources), which loads the sets that are not loaded yet. A map without a set file
	 * gets the built-in sprites only and one entry at (0, 0).
	 */
	public static void loadSet(int map)
	{
		InputStream stream = Sprite.class.getResourceAsStream("/m/s" + map + ".hy");
		boolean read = false;
		if (stream != null) {
			try {
				DataInputStream in = new DataInputStream(stream);
				readSet(in);
				in.close();
				read = true;
			} catch (IOException e) {
				// A broken file counts as none.
			}
		}
		if (!read) {
			place(0, new Entry[] { new Entry(0, 0) }, new Sprite[0]);
		}
		GameData.ownerSpriteIndex = OWNER_INDEX;
		GameData.heroEffectSpriteIndex = HERO_EFFECT_INDEX;
		reloadResources();
	}

	/**
	 * Reads a sprite set file and puts it in place (as loadSet, without binding the graphics).
	 * Nothing changes when the file cannot be read.
	 */
	public static void readSet(DataInputStream in) throws IOException
	{
		int tileSet = in.readUnsignedByte();
		int entryCount = in.readUnsignedByte();
		if (entryCount < 1) {
			throw new IOException("sprite set without an entry");
		}
		Entry[] newEntries = new Entry[entryCount];
		for (int i = 0; i < entryCount; i++) {
			int startX = in.readShort();
			int startY = in.readShort();
			newEntries[i] = new Entry(startX, startY);
		}
		Sprite[] own = new Sprite[in.readUnsignedByte()];
		for (int i = 0; i < own.length; i++) {
			own[i] = readSprite(in);
		}
		place(tileSet, newEntries, own);
	}

	private static Sprite readSprite(DataInputStream in) throws IOException
	{
		Sprite s = new Sprite(in.readUnsignedByte());
		s.x = in.readShort();
		s.y = in.readShort();
		s.defaultAction = in.readUnsignedByte();
		s.animAction = s.defaultAction;
		s.playing = true;
		int flags = in.readUnsignedByte();
		s.hidden = (flags & FLAG_HIDDEN) != 0;
		s.active = (flags & FLAG_ACTIVE) != 0;
		s.kind = (flags & FLAG_ACTOR) != 0 ? 1 : 0;
		s.blocking = (flags & FLAG_BLOCKING) != 0;
		s.solid = (flags & FLAG_SOLID) != 0;
		s.disabled = (flags & FLAG_DISABLED) != 0;
		s.stopOnEnd = (flags & FLAG_STOP_ON_END) != 0;
		s.done = (flags & FLAG_DONE) != 0;
		s.team = in.readByte();
		s.speed = in.readUnsignedByte();
		s.boxLeft = in.readByte();
		s.boxTop = in.readByte();
		s.boxRight = in.readByte();
		s.boxBottom = in.readByte();
		int dataCount = in.readUnsignedByte();
		if (dataCount > 0) {
			s.data = new short[dataCount];
			for (int i = 0; i < dataCount; i++) {
				s.data[i] = in.readShort();
			}
		}
		int moveCount = in.readUnsignedByte();
		if (moveCount > 0) {
			s.taskRows = new byte[moveCount][2];
			for (int i = 0; i < moveCount; i++) {
				s.taskRows[i][0] = in.readByte();
				s.taskRows[i][1] = in.readByte();
			}
		}
		s.inUse = true;
		// Without a set it has no body box to test, so it must stay out of the move and dash
		// tests, which read every sprite's box.
		if (s.animId == NO_SET) {
			s.disabled = true;
			s.solid = false;
		}
		return s;
	}

	/**
	 * Makes the registry the map's: the built-in sprites at the first entry, the file's sprites
	 * between them, room for the effect pool.
	 */
	private static void place(int tileSet, Entry[] newEntries, Sprite[] own)
	{
		int count = own.length + BUILT_IN;
		Sprite[] list = new Sprite[count + POOL];
		Entry start = newEntries[0];

		// The hero's set follows the stage; reloadResources gives it. He stands facing up.
		Sprite hero = new Sprite(NO_SET);
		hero.x = start.startX;
		hero.y = start.startY;
		hero.animAction = 0;
		hero.playing = true;
		hero.inUse = true;
		hero.kind = 1;
		hero.team = HERO_TEAM;
		list[HERO_INDEX] = hero;

		list[OWNER_INDEX] = effectSprite(EFFECT_SET, start);
		list[HERO_EFFECT_INDEX] = effectSprite(HERO_EFFECT_SET, start);
		System.arraycopy(own, 0, list, FIRST_MAP_INDEX, own.length);

		// The partner's body: an actor with no trigger and no path; its set follows the pet.
		Sprite partner = new Sprite(NO_SET);
		partner.x = start.startX;
		partner.y = start.startY;
		partner.animAction = 0;
		partner.playing = true;
		partner.inUse = true;
		partner.active = true;
		partner.kind = 1;
		partner.team = HERO_TEAM;
		partner.data = new short[] { -1, -1, -1, -1, -1, -1, -1 };
		list[count - 1] = partner;

		long mask = 0L;
		int[] markable = new int[count];
		int marked = 0;
		for (int i = FIRST_MAP_INDEX; i < count - 1; i++) {
			Sprite s = list[i];
			if (s.animId >= 0 && s.animId < Overlay.SET_COUNT) {
				mask |= 1L << s.animId;
			}
			if (s.data != null && (s.data[0] == 1 || s.data[0] == 11)) {
				markable[marked++] = i;
			}
		}
		int[] order = new int[count];
		for (int i = 0; i < count; i++) {
			order[i] = i;
		}

		sprites = list;
		spriteCount = count;
		activeSprites = new Sprite[list.length];
		activeCount = 0;
		spriteOrder = order;
		markableIndices = markable;
		markableCount = marked;
		baseSetMask = mask;
		tileSetId = tileSet;
		entries = newEntries;
	}

	private static Sprite effectSprite(int set, Entry start)
	{
		Sprite s = new Sprite(set);
		s.x = start.startX;
		s.y = start.startY;
		s.inUse = true;
		s.hidden = true;
		s.disabled = true;
		s.lifetime = -2L;
		return s;
	}

	/**
	 * Forgets the map's sprites (the stage stays).
	 */
	public static void clear()
	{
		sprites = null;
		spriteCount = 0;
		activeSprites = null;
		activeCount = 0;
		spriteOrder = null;
		markableIndices = null;
		markableCount = 0;
		baseSetMask = 0L;
		tileSetId = 0;
		entries = null;
	}

	/**
	 * Binds every sprite of the registry (the pool too) to its graphic set as it is now, after
	 * Overlay has loaded or released sets: the hero takes the set of his stage and the partner the
	 * body of the current pet (15 when none is out); these built-in sprites also take their set's
	 * hit box as their fixed box. A sprite keeps its action and step where the set allows.
	 */
	public static void reloadResources()
	{
		if (sprites == null) {
			return;
		}
		if (spriteCount >= BUILT_IN) {
			sprites[HERO_INDEX].animId = heroSet();
			sprites[spriteCount - 1].animId = partnerSet();
		}
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].bind();
			}
		}
		if (spriteCount >= BUILT_IN) {
			sprites[HERO_INDEX].takeHitBox();
			sprites[OWNER_INDEX].takeHitBox();
			sprites[HERO_EFFECT_INDEX].takeHitBox();
			sprites[spriteCount - 1].takeHitBox();
		}
	}

	private static int heroSet()
	{
		byte[][] table = GameCanvas.stageTable;
		int row = stage >= 0 && stage < table.length ? stage : 0;
		return table[row][1];
	}

	private static int partnerSet()
	{
		EntityManager pet = EntityManager.current();
		return pet != null ? pet.resourceId : COMPANION_SET;
	}

	/**
	 * Points animation at the loaded set animId (an empty one when its file is missing) and the
	 * frame at the current step.
	 */
	private void bind()
	{
		if (animId == NO_SET) {
			animation = null;
			frame = -1;
			return;
		}
		Animation set = Overlay.get(animId);
		animation = set != null ? set : Animation.EMPTY;
		if (animAction >= 0) {
			if (step >= animation.getStepCount(animAction)) {
				step = 0;
				tick = 0;
			}
			frame = animation.frameIndex(animAction, step);
		}
	}

	private void takeHitBox()
	{
		byte[] box = animation != null ? animation.getHitBox() : Animation.NO_BOX;
		boxLeft = box[0];
		boxTop = box[1];
		boxRight = box[2];
		boxBottom = box[3];
	}

	/**
	 * Draws the map's visible sprites at their position minus the camera, lower layers first and
	 * inside a layer from the top of the map down, each with its quest mark over its head, and
	 * advances each one tick. activeSprites and spriteOrder are rebuilt on the way.
	 */
	public static void drawAll(Graphics g, int camX, int camY)
	{
		if (sprites == null) {
			return;
		}
		if (spriteOrder == null || spriteOrder.length < spriteCount) {
			spriteOrder = new int[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				spriteOrder[i] = i;
			}
		}
		if (activeSprites == null || activeSprites.length < spriteCount) {
			activeSprites = new Sprite[sprites.length];
		}
		sortOrder();
		Overlay.resetClip(g);
		activeCount = 0;
		for (int i = 0; i < spriteCount; i++) {
			Sprite s = sprites[spriteOrder[i]];
			if (s == null || s.hidden || s.animation == null) {
				continue;
			}
			int screenX = s.x - camX;
			int screenY = s.y - camY;
			s.draw(g, screenX, screenY, s.mirrored, false, s.frame, 0);
			s.maxY = s.y + s.animation.frameBottom(s.frame);
			if (s.marks != null) {
				GameCanvas.drawQuestMark(g, s, screenX, screenY + s.animation.frameTop(s.frame));
			}
			activeSprites[activeCount++] = s;
			s.update();
		}
	}

	/**
	 * Insertion sort of spriteOrder by layer, then y (the order hardly changes between frames).
	 */
	private static void sortOrder()
	{
		for (int i = 1; i < spriteCount; i++) {
			int index = spriteOrder[i];
			Sprite s = sprites[index];
			int j = i - 1;
			while (j >= 0 && drawsBefore(s, sprites[spriteOrder[j]])) {
				spriteOrder[j + 1] = spriteOrder[j];
				j--;
			}
			spriteOrder[j + 1] = index;
		}
	}

	private static boolean drawsBefore(Sprite a, Sprite b)
	{
		if (a == null || b == null) {
			return false;
		}
		return a.layer < b.layer || a.layer == b.layer && a.y < b.y;
	}

	/**
	 * Starts action. The same action already under way goes on unless restart is set; any other
	 * one starts at its first step. finished, needsRedraw and the step timer are cleared.
	 */
	public void setAction(int action, boolean restart)
	{
		if (action == animAction && !restart) {
			return;
		}
		animAction = action;
		step = 0;
		tick = 0;
		ended = false;
		finished = false;
		playing = true;
		needsRedraw = false;
		frame = animation != null ? animation.frameIndex(action, 0) : -1;
	}

	/**
	 * One tick: the current step ends after its ticks, then the next one shows; after the last,
	 * finished is raised (once per action) and a looping action starts again while any other
	 * holds. Then an effect sprite's lifetime is checked.
	 */
	public void update()
	{
		if (animation != null && playing) {
			int count = animation.getStepCount(animAction);
			if (count > 0 && ++tick >= animation.getStepTicks(animAction, step)) {
				tick = 0;
				if (step < count - 1) {
					step++;
				} else {
					if (!ended) {
						ended = true;
						finished = true;
					}
					if (animation.loops(animAction)) {
						step = 0;
					} else {
						playing = false;
					}
				}
				frame = animation.frameIndex(animAction, step);
			}
		}
		if (lifetime > 0L) {
			if (GameCanvas.frameTime - startTime > lifetime) {
				lifetime = -1L;
				hidden = true;
			}
		} else if (lifetime == -1L && ended) {
			hidden = true;
		}
	}

	/**
	 * Frame of step i of the current action (-1 for none).
	 */
	public int getActionFrame(int i)
	{
		return animation != null ? animation.frameIndex(animAction, i) : -1;
	}

	/**
	 * Frame of step i of action (-1 for none): getFrame(0, 42) is the first frame of action 42.
	 */
	public int getFrame(int i, int action)
	{
		return animation != null ? animation.frameIndex(action, i) : -1;
	}

	/**
	 * Draws frame of the sprite's set with the sprite's position at screen point (x, y), mirrored
	 * left-right by flipX and top-bottom by flipY; flip (Overlay.transformOf) is a further mirroring
	 * combined with those.
	 */
	public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int flip)
	{
		if (animation == null) {
			return;
		}
		animation.drawFrame(g, frame, x, y, Overlay.transformOf(flipY, flipX) ^ flip);
	}

	/**
	 * Draws the current frame at the sprite's position minus the camera (camX, camY).
	 */
	public void draw(Graphics g, int camX, int camY)
	{
		draw(g, x - camX, y - camY, mirrored, false, frame, 0);
	}

	/**
	 * Makes this sprite look and move like template: graphic set, position, action state, boxes,
	 * flags, layer and lifetime. Its owner, parameters, marks and walk are its own.
	 */
	public void copyFrom(Sprite template)
	{
		animId = template.animId;
		animation = template.animation;
		x = template.x;
		y = template.y;
		animAction = template.animAction;
		step = template.step;
		tick = template.tick;
		ended = template.ended;
		frame = template.frame;
		defaultAction = template.defaultAction;
		finished = template.finished;
		playing = template.playing;
		mirrored = template.mirrored;
		layer = template.layer;
		lifetime = template.lifetime;
		startTime = template.startTime;
		attached = template.attached;
		hidden = template.hidden;
		active = template.active;
		inUse = template.inUse;
		disabled = template.disabled;
		solid = template.solid;
		blocking = template.blocking;
		kind = template.kind;
		team = template.team;
		speed = template.speed;
		boxLeft = template.boxLeft;
		boxTop = template.boxTop;
		boxRight = template.boxRight;
		boxBottom = template.boxBottom;
	}
}
