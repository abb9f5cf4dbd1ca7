/*
 * A numbered entry that GameData keeps lists of (addSkill, addItemEntry store getInfo().id), and
 * the home of the item drop chance that scripts set.
 */
public class Item
{
	/**
	 * Drop chance in percent set by the script call h19 with mode 0 (CommandDispatcher op 18).
	 */
	public static int dropChance;

	/**
	 * The entry's id.
	 */
	public int id;

	public Item(int id)
	{
		this.id = id;
	}

	/**
	 * The entry's data; its id is what GameData stores.
	 */
	public Item getInfo()
	{
		return this;
	}
}
