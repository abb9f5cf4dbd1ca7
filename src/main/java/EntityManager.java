/*
 * The hero's pets. An instance is one pet; the statics hold the pet storage, the in-world body
 * of the pet, and the monsters placed on the map.
 *
 * Storage: petCount slots (4 in a new game, up to 8 with the bought storage). Slot 0 is the pet
 * that follows the hero (current()); slots 1 and up are the storage cells GameMenu shows. A pet
 * hatches from an egg (an Inventory pet egg: its id is the pet kind, its count the pet level) into
 * the first free slot. summon swaps a cell with slot 0, dismiss releases the pet in a cell.
 *
 * A pet has a kind (0 to 10, the monster it came from), a level that rises with the 80% share of
 * the hero's experience it gets (GameData.gainExp), stats that follow from kind, level and
 * talent, and a loyalty stage 0 to 7 raised by pet food or the bought loyalty. From stage 3, 5
 * and 7 its bonus rows 0, 1 and 2 add to the hero's stats (GameData.recalcStats); stage 7 also
 * opens the hidden row 3.
 *
 * The body is the map's last sprite, an Npc that GameCanvas.spawnMonsters hands to addNpc; it
 * takes the level and stats of the current pet. Monster kinds are numbered like pet kinds, so a
 * monster of kind k drops row k + 1 of GameCanvas.monsterDrops (dropRowOf) and, when captured, an
 * egg of kind k.
 */
import java.util.Random;

public class EntityManager
{
	/**
	 * Number of pet kinds; egg ids and monster kinds run from 0 to 10.
	 */
	private static final int KIND_COUNT = 11;
	/**
	 * Most slots the storage can have, slot 0 included.
	 */
	private static final int MAX_PETS = 8;
	/**
	 * Slots of a new game, slot 0 included.
	 */
	private static final int START_PETS = 4;
	/**
	 * Highest loyalty stage.
	 */
	private static final int MAX_STAGE = 7;
	/**
	 * Pet food eaten per loyalty stage.
	 */
	private static final int FEEDS_PER_STAGE = 2;
	private static final int MAX_LEVEL = 99;

	/**
	 * Name of each pet kind.
	 */
	private static final String[] KIND_NAMES = {"食人花", "寄居蟹", "黄蜂", "吸血蜂", "石魔", "冰魔",
			"火魔", "邪蜘蛛", "封印蜘蛛", "蘑古力", "黑蘑古力"};
	/**
	 * What each kind does in a fight, shown in red with its egg.
	 */
	private static final String[] KIND_HINTS = {"食人花可以穿透目标一定防御力。", "寄居蟹有几率免疫状态攻击。",
			"黄蜂有几率使目标无法战斗。", "吸血蜂可以吸取目标生命力。", "石魔有几率使目标无法行动。",
			"冰魔有几率使目标速度减半。", "火魔使目标持续燃烧。", "邪蜘蛛有几率击退目标。",
			"封印蜘蛛有几率使目标无法移动。", "蘑古力自动恢复生命力。", "黑蘑古力有几率使目标持续中毒。"};
	/**
	 * Per kind: HP, HP per level, attack, attack per level, defense, defense per level, hit,
	 * dodge. Level 1 has the base values; per-level gains are scaled by the pet's talent.
	 */
	private static final int[][] KIND_STATS = {
			{60, 12, 8, 3, 2, 1, 8, 2},
			{80, 16, 5, 2, 5, 2, 5, 3},
			{45, 9, 7, 3, 1, 1, 10, 8},
			{50, 10, 8, 3, 1, 1, 10, 7},
			{90, 18, 6, 2, 6, 2, 4, 1},
			{70, 13, 8, 3, 3, 1, 7, 4},
			{65, 12, 9, 3, 3, 1, 7, 4},
			{55, 11, 8, 3, 2, 1, 8, 5},
			{55, 11, 7, 3, 3, 1, 9, 5},
			{75, 15, 6, 2, 3, 1, 6, 3},
			{70, 14, 7, 3, 3, 1, 6, 3}};
	/**
	 * Per kind: the four bonus rows {stat id, base value}; the stat ids are GameData.applyEffect
	 * codes. Row 3 is the hidden one.
	 */
	private static final int[][][] KIND_BONUSES = {
			{{1, 5}, {8, 10}, {11, 5}, {16, 5}},
			{{2, 5}, {3, 5}, {6, 50}, {17, 8}},
			{{5, 5}, {10, 5}, {7, 2}, {11, 10}},
			{{1, 5}, {6, 40}, {5, 4}, {9, 3}},
			{{2, 6}, {3, 6}, {6, 60}, {17, 10}},
			{{4, 4}, {2, 4}, {10, 4}, {7, 3}},
			{{4, 5}, {1, 6}, {8, 12}, {16, 6}},
			{{5, 4}, {1, 5}, {11, 6}, {8, 15}},
			{{5, 4}, {10, 5}, {2, 4}, {20, 5}},
			{{3, 5}, {6, 50}, {20, 3}, {15, 5}},
			{{3, 4}, {4, 4}, {12, 10}, {15, 8}}};
	/**
	 * Graphics resource (Overlay set id) of pet kind k: 37 + k. loadStage loads it for the body.
	 */
	private static final int FIRST_RESOURCE = 37;

	private static final int[] NO_BONUS = {0, 0};
	private static final Random random = new Random();

	/**
	 * Pet slots; slot 0 is the current pet. Always at least MAX_PETS long once allocated.
	 */
	private static EntityManager[] pets;
	/**
	 * Usable slots, slot 0 included.
	 */
	public static int petCount;
	/**
	 * The current pet has died; it stays in slot 0 but does not fight, gain experience or show,
	 * until pet food revives it or another pet is summoned.
	 */
	public static boolean isDead;
	/**
	 * Fighting mode of the current pet, switched with the 0 key (toggleMode): 0 attacks monsters, 1
	 * only follows the hero. The HUD colours the pet icon by it.
	 */
	public static int mode;
	/**
	 * Shows the body even while no pet is out.
	 */
	public static boolean debugMode;
	/**
	 * Set when a monster dies, so the pet chooses its target among the placed monsters again; the
	 * reader clears it.
	 */
	public static boolean needsSort;
	/**
	 * The pet's body on the current map (addNpc), or null.
	 */
	public static Npc body;
	/**
	 * Monsters placed on the current map, by placement slot, and their kinds.
	 */
	public static Npc[] placed;
	public static short[] placedKinds;

	/**
	 * Kind 0 to 10; also the egg id it hatched from.
	 */
	public int kind;
	public String name;
	public int level;
	/**
	 * Experience gained inside the current level.
	 */
	public int exp;
	/**
	 * Loyalty stage 0 to 7.
	 */
	public int stage;
	public int hp;
	public int attack;
	public int defense;
	public int hit;
	public int dodge;
	/**
	 * Index into GameCanvas.emoteSheets, the pet icons: the kind.
	 */
	public int iconIndex;
	/**
	 * Graphics resource of the pet's body.
	 */
	public int resourceId;
	/**
	 * Pet food eaten toward the next loyalty stage.
	 */
	public int feed;
	/**
	 * Growth in percent (80 to 120), rolled at hatching; scales the per-level gains and the bonus
	 * rows.
	 */
	public int talent;
	/**
	 * Bonus rows {stat id, value}, rows 0 to 3.
	 */
	public int[][] bonuses;

	public EntityManager()
	{
	}

	/**
	 * Empty storage with the slots of a new game.
	 */
	public static void init()
	{
		pets = new EntityManager[MAX_PETS];
		petCount = START_PETS;
		isDead = false;
		mode = 0;
		needsSort = false;
		body = null;
		placed = null;
		placedKinds = null;
	}

	/**
	 * Drops the storage and the map links when the hero is torn down.
	 */
	public static void release()
	{
		pets = null;
		petCount = 0;
		body = null;
		placed = null;
		placedKinds = null;
	}

	/**
	 * Empty storage of count slots, before a saved game fills it with create.
	 */
	public static void allocate(int count)
	{
		pets = new EntityManager[count > MAX_PETS ? count : MAX_PETS];
		petCount = count;
	}

	/**
	 * A blank pet in slot index, whose fields the loader then sets.
	 */
	public static void create(int index)
	{
		pets[index] = new EntityManager();
	}

	/**
	 * The pet that follows the hero, or null.
	 */
	public static EntityManager current()
	{
		return petAt(0);
	}

	/**
	 * The pet in slot i, or null.
	 */
	public static EntityManager petAt(int i)
	{
		if (pets == null || i < 0 || i >= pets.length) {
			return null;
		}
		return pets[i];
	}

	/**
	 * Opens n more slots, up to 8.
	 */
	public static void expand(int n)
	{
		if (pets == null) {
			allocate(petCount);
		}
		petCount += n;
		if (petCount > MAX_PETS) {
			petCount = MAX_PETS;
		}
	}

	/**
	 * First empty usable slot, slot 0 first, or -1 when the storage is full.
	 */
	public static int freeSlot()
	{
		if (pets == null) {
			return -1;
		}
		for (int i = 0; i < petCount; i++) {
			if (pets[i] == null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Hatches an egg of the given kind into slot as a pet of the given level, with stage 0 and a random
	 * talent. A pet hatched into slot 0 follows the hero at once.
	 */
	public static void hatch(int slot, int level, int kind)
	{
		EntityManager pet = new EntityManager();
		pet.kind = kind;
		pet.name = KIND_NAMES[kind];
		pet.level = level < 1 ? 1 : level > MAX_LEVEL ? MAX_LEVEL : level;
		pet.talent = 80 + random.nextInt(41);
		pet.iconIndex = kind;
		pet.resourceId = FIRST_RESOURCE + kind;
		pet.bonuses = new int[4][2];
		for (int row = 0; row < 4; row++) {
			int base = KIND_BONUSES[kind][row][1];
			int value = base * (100 + 3 * pet.level) * pet.talent / 10000;
			pet.bonuses[row][0] = KIND_BONUSES[kind][row][0];
			pet.bonuses[row][1] = value < 1 ? 1 : value;
		}
		pet.computeStats();
		pets[slot] = pet;
		if (slot == 0) {
			isDead = false;
			dressBody(true);
		}
	}

	/**
	 * Swaps storage cell i with slot 0: the pet in the cell follows the hero and the current one
	 * (if any) goes into the cell. The new current pet is alive.
	 */
	public static void summon(int i)
	{
		EntityManager pet = pets[i];
		pets[i] = pets[0];
		pets[0] = pet;
		isDead = false;
		dressBody(true);
	}

	/**
	 * Releases the pet in storage cell i.
	 */
	public static void dismiss(int i)
	{
		pets[i] = null;
	}

	/**
	 * What a pet of the given kind does in a fight, or "" for an unknown kind.
	 */
	public static String hintFor(int kind)
	{
		return kind >= 0 && kind < KIND_COUNT ? KIND_HINTS[kind] : "";
	}

	/**
	 * Pet food (stat 40): revives a dead current pet, otherwise counts toward the next loyalty
	 * stage, one stage every FEEDS_PER_STAGE meals. Returns false, and the food is kept, when
	 * there is no pet or its loyalty is already 7.
	 */
	public static boolean feedCurrentPet()
	{
		EntityManager pet = current();
		if (pet == null) {
			GameCanvas.showBubblePrompt("提示:没有宠物！");
			return false;
		}
		if (isDead) {
			isDead = false;
			dressBody(true);
			return true;
		}
		if (pet.stage >= MAX_STAGE) {
			GameCanvas.showBubblePrompt("提示:无需使用！");
			return false;
		}
		pet.feed++;
		if (pet.feed >= FEEDS_PER_STAGE) {
			pet.feed = 0;
			pet.stage++;
			if (GameCanvas.hero != null) {
				GameCanvas.hero.recalcStats();
			}
		}
		return true;
	}

	/**
	 * The 0 key: switches the current pet between attacking (mode 0) and following (mode 1).
	 */
	public static void toggleMode()
	{
		if (current() != null) {
			mode = 1 - mode;
		}
	}

	/**
	 * Takes the partner Npc of a new map as the pet's body: it gets the current pet's level and
	 * stats, and is hidden while no live pet is out.
	 */
	public static void addNpc(Npc npc)
	{
		body = npc;
		dressBody(false);
	}

	/**
	 * Registers a monster placed on the map in placement slot slot, with its kind.
	 */
	public static void placeNpc(Npc npc, int slot, short kind)
	{
		if (placed == null || slot >= placed.length) {
			Npc[] grownNpcs = new Npc[slot + 8];
			short[] grownKinds = new short[slot + 8];
			if (placed != null) {
				System.arraycopy(placed, 0, grownNpcs, 0, placed.length);
				System.arraycopy(placedKinds, 0, grownKinds, 0, placed.length);
			}
			placed = grownNpcs;
			placedKinds = grownKinds;
		}
		placed[slot] = npc;
		placedKinds[slot] = kind;
	}

	/**
	 * Moves a monster that respawns once (respawn type 4) to the new slot, keeping its kind.
	 * The monster keeps its spawn point itself.
	 */
	public static void moveToSlot(Npc npc, int slot, int spawnPos)
	{
		short kind = 0;
		if (placed != null) {
			for (int i = 0; i < placed.length; i++) {
				if (placed[i] == npc) {
					kind = placedKinds[i];
					placed[i] = null;
				}
			}
		}
		placeNpc(npc, slot, kind);
	}

	/**
	 * Drop row of a dead monster, 1 to 11 (GameCanvas.monsterDrops[row - 1]; the egg of a capture is
	 * row - 1): its kind + 1, or for a kind outside 0 to 10 the kind whose graphics resource the
	 * sprite uses, else 1.
	 */
	public static int dropRowOf(int resource, short kind)
	{
		if (kind >= 0 && kind < KIND_COUNT) {
			return kind + 1;
		}
		for (int k = 0; k < KIND_COUNT; k++) {
			if (FIRST_RESOURCE + k == resource) {
				return k + 1;
			}
		}
		return 1;
	}

	/**
	 * Gives the body the current pet's level and stats. A live pet makes it visible when show is
	 * set; no pet or a dead one hides it.
	 */
	private static void dressBody(boolean show)
	{
		if (body == null) {
			return;
		}
		EntityManager pet = current();
		if (pet == null || isDead) {
			body.getSprite().hidden = true;
			return;
		}
		body.level = pet.level;
		body.maxHp = pet.hp;
		body.hp = pet.hp;
		body.attack = (short) pet.attack;
		body.defense = pet.defense;
		if (show) {
			body.getSprite().hidden = false;
		}
	}

	/**
	 * Sets hp, attack, defense, hit and dodge from kind, level and talent.
	 */
	private void computeStats()
	{
		int[] s = KIND_STATS[kind];
		int levels = level - 1;
		hp = s[0] + s[1] * levels * talent / 100;
		attack = s[2] + s[3] * levels * talent / 100;
		defense = s[4] + s[5] * levels * talent / 100;
		hit = s[6] + level / 10;
		dodge = s[7] + level / 10;
	}

	/**
	 * Experience needed from the start of the current level to the next: 5(L+1)(L+4)/2, the
	 * same steps as the hero's, so 25 at level 1.
	 */
	private int expToNext()
	{
		return 5 * (level + 1) * (level + 4) / 2;
	}

	/**
	 * Adds experience and raises the level (up to 99) as often as it is filled; the stats grow
	 * with it, and a current pet passes them on to its body.
	 */
	public void gainExp(int amount)
	{
		if (level >= MAX_LEVEL) {
			return;
		}
		exp += amount;
		int before = level;
		while (level < MAX_LEVEL && exp >= expToNext()) {
			exp -= expToNext();
			level++;
		}
		if (level >= MAX_LEVEL) {
			exp = 0;
		}
		if (level != before) {
			computeStats();
			if (this == current()) {
				dressBody(false);
			}
		}
	}

	/**
	 * Raises the loyalty stage to value (at most 7); the bought loyalty passes getMaxStage().
	 */
	public void raiseStage(int value)
	{
		if (value > MAX_STAGE) {
			value = MAX_STAGE;
		}
		if (stage < value) {
			stage = value;
			feed = 0;
		}
	}

	/**
	 * Highest loyalty stage, 7.
	 */
	public int getMaxStage()
	{
		return MAX_STAGE;
	}

	/**
	 * Bonus row {stat id, value}; {0, 0} (no effect) for a row the pet lacks.
	 */
	public int[] bonusAt(int row)
	{
		if (bonuses == null || row < 0 || row >= bonuses.length) {
			return NO_BONUS;
		}
		return bonuses[row];
	}
}
