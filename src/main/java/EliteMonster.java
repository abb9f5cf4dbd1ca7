/*
 * An elite monster: sprite kinds 17 to 19 (GameCanvas.spawnMonsters). It has three times the hp,
 * half again the attack, twice the defense and four times the experience of a monster of its
 * level, a better drop chance, and its loot comes from GameCanvas.eliteDrops (type 4). The time
 * stop does not reach it (mode 4), and it takes five item-strike hits instead of three.
 *
 * Rage: the first time a blow leaves it at a third of its hp or less it rages (aiState 4) for
 * RAGE_TICKS AI steps, in which it cannot fall even at 0 hp (GameCanvas keeps an enraged elite
 * of aiState 4 going); afterwards it fights on enraged: it no longer flinches and strikes twice
 * as often. One elite rages at a time.
 */
public class EliteMonster extends Npc
{
	/**
	 * AI steps a rage lasts.
	 */
	private static final int RAGE_TICKS = 25;

	/**
	 * The elite now raging, or null.
	 */
	private static EliteMonster raging;

	private boolean enraged;
	private int rageTicks;

	public EliteMonster(Sprite sprite, short kind)
	{
		super(sprite);
		this.kind = kind;
		type = 4;
		mode = 4;
	}

	/**
	 * A monster's figures for the level, made tougher.
	 */
	public void setLevel(int level)
	{
		super.setLevel(level);
		maxHp *= 3;
		baseMaxHp = maxHp;
		hp = maxHp;
		attack = (short) (attack * 3 / 2);
		defense *= 2;
		expReward *= 4;
		dropChance += 30;
	}

	public void reset()
	{
		super.reset();
		enraged = false;
		rageTicks = 0;
		if (raging == this) {
			raging = null;
		}
	}

	/**
	 * True once the elite has raged; during its rage (aiState 4) this keeps it from falling.
	 */
	public boolean isEnraged()
	{
		return enraged;
	}

	/**
	 * Ends the rage under way, whichever elite it belongs to; another elite may rage next.
	 */
	public static void endRage()
	{
		if (raging != null) {
			raging.rageTicks = 0;
			raging = null;
		}
	}

	/**
	 * One AI step of the rage; when it is over the elite fights on at full pace.
	 */
	public void specialTurn()
	{
		if (rageTicks > 0) {
			rageTicks--;
			return;
		}
		if (raging == this) {
			raging = null;
		}
		aiState = 1;
		ready = true;
		setSpeed(3);
	}

	public boolean canFlinch()
	{
		return !enraged && super.canFlinch();
	}

	public int getComboLimit()
	{
		return 5;
	}

	public void onDeath()
	{
		if (raging == this) {
			raging = null;
		}
		super.onDeath();
	}

	protected int attackInterval()
	{
		return enraged ? super.attackInterval() / 2 : super.attackInterval();
	}

	/**
	 * Starts the rage when hp first drops to a third or less while no other elite rages.
	 */
	protected void onDamaged()
	{
		if (!enraged && raging == null && !dead && hp > 0 && hp * 3 <= maxHp) {
			enraged = true;
			raging = this;
			rageTicks = RAGE_TICKS;
			stopMoving();
			aiState = 4;
		}
	}
}
