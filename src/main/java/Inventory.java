/*
 * An item in one of the hero's slots (GameData.slots: 0 to 3 equipment, 4 onward the bag), and
 * the static item table read from /ed.hy. An item is named by its type and id; callers pack
 * them as the code type * 1000 + id. Type 0 holds potions, pet food, the capture net and the pet
 * eggs; types 1 to 4 are equipment for slots 0 to 3 (weapon, armour, helmet, accessory).
 *
 * The table (see /work/tools/readme/items.md) gives each item its name, use class, icon,
 * required level, price, weapon look, description and stats {stat id, value}. The stat ids are
 * the effect codes of GameData.applyEffect: equipment stats are added while the item is worn,
 * a type 0 item applies its stats once when it is used.
 *
 * Rules that live here: only type 0 items that are not single stack (GameData.addItem,
 * swapOrMerge); single items are the pet eggs, whose count is the level of the pet that hatches;
 * a bag item sells for a tenth of its price; and all items share one cooldown after a use from a
 * shortcut key.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class Inventory
{
	/**
	 * Columns of an itemData row; the stats follow as pairs {stat id, value} from STATS on.
	 */
	private static final int TYPE = 0;
	private static final int ID = 1;
	private static final int USE = 2;
	private static final int LEVEL = 3;
	private static final int PRICE = 4;
	private static final int MODEL = 5;
	private static final int DESC = 6;
	private static final int STAT_COUNT = 7;
	private static final int STATS = 8;

	/**
	 * Use classes of type 0 items (itemData column USE): used from the bag or a shortcut key,
	 * shortcut key only, pet food, pet egg.
	 */
	private static final int USE_BAG = 0;
	private static final int USE_SHORTCUT = 1;
	private static final int USE_PET_FOOD = 2;
	private static final int USE_PET_EGG = 3;

	/**
	 * One row per table entry: type, id, use class, required level, price, weapon look (-1 = by
	 * tier), description index (-1 = none), stat count, then the stat pairs.
	 */
	public static int[][] itemData;
	/**
	 * Icon index of each table entry in /p/pi.p.
	 */
	public static short[] itemIcons;
	/**
	 * Item descriptions, indexed by an entry's description index.
	 */
	public static String[] itemTexts;
	/**
	 * Name of each table entry.
	 */
	public static String[] itemNames;

	/**
	 * False from the use of an item through a shortcut key (GameCanvas clears it) until the
	 * shared item cooldown has run out in tick.
	 */
	public static boolean itemCooldownReady = true;
	/**
	 * Milliseconds of the item cooldown left; the full cooldown while itemCooldownReady.
	 */
	public static long itemCooldownLeft = 3000L;
	/**
	 * Length of the shared item cooldown in milliseconds.
	 */
	public static long itemCooldownTotal = 3000L;

	private int type;
	private int id;
	private int count;
	/**
	 * Row of the item in the table, -1 when the table has no such item.
	 */
	private int row;
	/**
	 * Look of a weapon (0 to 9), chosen by GameData.placeItem through setModelId; 0 for other
	 * items.
	 */
	private short modelId;
	/**
	 * Shortcut key bound to this bag item, -1 = none.
	 */
	public byte shortcutSlot = -1;

	private Inventory(int type, int id)
	{
		this.type = type;
		this.id = id;
		this.count = 1;
		this.row = rowOf(type, id);
	}

	/**
	 * Reads the item table. The layout is in /work/tools/readme/items.md; a missing or broken
	 * file leaves the tables as they were.
	 */
	public static void loadTable(String path)
	{
		try {
			InputStream stream = Inventory.class.getResourceAsStream(path);
			DataInputStream in = new DataInputStream(stream);
			int n = in.readUnsignedShort();
			int[][] data = new int[n][];
			short[] icons = new short[n];
			String[] names = new String[n];
			for (int i = 0; i < n; i++) {
				int type = in.readUnsignedByte();
				int id = in.readUnsignedShort();
				names[i] = in.readUTF();
				int use = in.readUnsignedByte();
				icons[i] = (short) in.readUnsignedShort();
				int level = in.readUnsignedShort();
				int price = in.readInt();
				int model = in.readByte();
				int desc = in.readShort();
				int statCount = in.readUnsignedByte();
				int[] row = new int[STATS + statCount * 2];
				row[TYPE] = type;
				row[ID] = id;
				row[USE] = use;
				row[LEVEL] = level;
				row[PRICE] = price;
				row[MODEL] = model;
				row[DESC] = desc;
				row[STAT_COUNT] = statCount;
				for (int s = 0; s < statCount; s++) {
					row[STATS + s * 2] = in.readUnsignedByte();
					row[STATS + s * 2 + 1] = in.readShort();
				}
				data[i] = row;
			}
			int textCount = in.readUnsignedShort();
			String[] texts = new String[textCount];
			for (int i = 0; i < textCount; i++) {
				texts[i] = in.readUTF();
			}
			in.close();
			itemData = data;
			itemIcons = icons;
			itemNames = names;
			itemTexts = texts;
		} catch (Exception e) {
		}
	}

	/**
	 * Table row of an item, or -1 when the table is not loaded or lacks it.
	 */
	private static int rowOf(int type, int id)
	{
		if (itemData == null) {
			return -1;
		}
		for (int i = 0; i < itemData.length; i++) {
			if (itemData[i][TYPE] == type && itemData[i][ID] == id) {
				return i;
			}
		}
		return -1;
	}

	private static int column(int type, int id, int column, int missing)
	{
		int r = rowOf(type, id);
		return r < 0 ? missing : itemData[r][column];
	}

	/**
	 * A new item with a count of 1 and no shortcut key.
	 */
	public static Inventory create(int type, int id)
	{
		return new Inventory(type, id);
	}

	/**
	 * Name of an item; "" for an item the table lacks.
	 */
	public static String nameOf(int type, int id)
	{
		int r = rowOf(type, id);
		return r < 0 ? "" : itemNames[r];
	}

	public static int iconOf(int type, int id)
	{
		int r = rowOf(type, id);
		return r < 0 ? 0 : itemIcons[r];
	}

	/**
	 * Buy price of the item with code type * 1000 + id.
	 */
	public static int priceOf(int code)
	{
		return column(code / 1000, code % 1000, PRICE, 0);
	}

	/**
	 * Required level of the item with code type * 1000 + id; drops above a monster's level + 5
	 * are replaced by it too.
	 */
	public static int levelOf(int code)
	{
		return column(code / 1000, code % 1000, LEVEL, 0);
	}

	/**
	 * Types 1 to 4 are worn in equipment slots 0 to 3.
	 */
	public static boolean isEquipmentType(int type)
	{
		return type >= 1 && type <= 4;
	}

	public static short statCountOf(int type, int id)
	{
		return (short) column(type, id, STAT_COUNT, 0);
	}

	/**
	 * Stat id (a GameData.applyEffect code) of stat i of an item.
	 */
	public static int statTypeOf(int type, int id, int i)
	{
		return column(type, id, STATS + i * 2, 0);
	}

	public static int statValueOf(int type, int id, int i)
	{
		return column(type, id, STATS + i * 2 + 1, 0);
	}

	/**
	 * A pet egg: a type 0 item whose id is the pet kind (EntityManager) and whose count is the
	 * level the pet hatches at.
	 */
	public static boolean isPetEgg(int type, int id)
	{
		return type == 0 && column(type, id, USE, USE_BAG) == USE_PET_EGG;
	}

	/**
	 * A type 0 item used only from a shortcut key in play, such as the capture net.
	 */
	public static boolean isShortcutOnly(int type, int id)
	{
		return type == 0 && column(type, id, USE, USE_BAG) == USE_SHORTCUT;
	}

	/**
	 * A type 0 item that feeds the current pet (stat 40).
	 */
	public static boolean isPetFood(int type, int id)
	{
		return type == 0 && column(type, id, USE, USE_BAG) == USE_PET_FOOD;
	}

	/**
	 * Description index of the type 0 item id, -1 = none.
	 */
	public static int descriptionIndexOf(int id)
	{
		return column(0, id, DESC, -1);
	}

	public static String description(int index)
	{
		return itemTexts[index];
	}

	/**
	 * A single item never stacks and cannot be sold: the pet eggs, whose count is a pet level.
	 */
	public static boolean isSingle(int type, int id)
	{
		return isPetEgg(type, id);
	}

	/**
	 * True for an item that keeps a slot to itself when moved onto an item of the same kind in
	 * the bag: equipment, and the single items.
	 */
	public static boolean isUnstackable(Inventory item)
	{
		return isEquipmentType(item.type) || isSingle(item.type, item.id);
	}

	/**
	 * Look a new item gets: a weapon looks like its tier, id / 10 (0 to 9); other items 0.
	 */
	public static short defaultModelId(int type, int id)
	{
		return (short) (type == 1 ? id / 10 : 0);
	}

	/**
	 * Look the table fixes for weapon id, or -1 when the weapon looks like its tier.
	 */
	public static byte fixedModelId(int id)
	{
		return (byte) column(1, id, MODEL, -1);
	}

	/**
	 * Runs the shared item cooldown: once an item has been used (itemCooldownReady false), the
	 * time left counts down by dt, and at 0 items are ready again.
	 */
	public static void tick(long dt)
	{
		if (itemCooldownReady) {
			itemCooldownLeft = itemCooldownTotal;
			return;
		}
		itemCooldownLeft -= dt;
		if (itemCooldownLeft <= 0) {
			itemCooldownLeft = itemCooldownTotal;
			itemCooldownReady = true;
		}
	}

	public int type()
	{
		return type;
	}

	public int id()
	{
		return id;
	}

	/**
	 * Stack size; for a pet egg the level of the pet.
	 */
	public int count()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void addCount(int amount)
	{
		count += amount;
	}

	public String name()
	{
		return row < 0 ? "" : itemNames[row];
	}

	/**
	 * Level the hero needs to wear the item.
	 */
	public int level()
	{
		return row < 0 ? 0 : itemData[row][LEVEL];
	}

	public int iconId()
	{
		return row < 0 ? 0 : itemIcons[row];
	}

	public int statCount()
	{
		return row < 0 ? 0 : itemData[row][STAT_COUNT];
	}

	public int statType(int i)
	{
		return itemData[row][STATS + i * 2];
	}

	public int statValue(int i)
	{
		return itemData[row][STATS + i * 2 + 1];
	}

	/**
	 * Description index, -1 = none.
	 */
	public int descriptionIndex()
	{
		return row < 0 ? -1 : itemData[row][DESC];
	}

	/**
	 * Buy price of the item; it sells for a tenth of it (GameData.getSellPrice).
	 */
	public int getPrice()
	{
		return row < 0 ? 0 : itemData[row][PRICE];
	}

	public void setModelId(short modelId)
	{
		this.modelId = modelId;
	}

	/**
	 * Hero look for a weapon in slot 0, passed to GameCanvas.switchStage (0 to 9).
	 */
	public int getModelId()
	{
		return modelId;
	}

	/**
	 * Empties the item when the hero is torn down.
	 */
	public void release()
	{
		count = 0;
		row = -1;
		shortcutSlot = -1;
	}
}
