/*
 * One of the hero's nine skills (GameData.skills). GameData.loadSkills fills icon, charge,
 * cooldown and damage from its tables; a skill that is used is marked not ready by GameCanvas and
 * becomes ready again when update has counted its cooldown down.
 */
public class Skill
{
	/**
	 * Icon index in the item icon sheet /p/pi.p (24 to 32 for the nine skills).
	 */
	public int icon;
	/**
	 * Energy (精力) the skill costs.
	 */
	public int charge;
	/**
	 * Milliseconds of cooldown left while the skill is not ready. While it is ready it holds the
	 * full cooldown, which loadSkills writes.
	 */
	public long cooldown;
	/**
	 * Full cooldown in milliseconds, taken from cooldown while the skill is ready.
	 */
	public long cooldownTotal;
	/**
	 * True when the skill can be used; GameCanvas clears it when the skill is used.
	 */
	public boolean ready = true;
	/**
	 * Three damage values of the skill at its current level.
	 */
	public int[] damage;

	public Skill()
	{
		damage = new int[3];
	}

	/**
	 * Advances the cooldown by dt milliseconds. While the skill is ready the full cooldown is
	 * kept in cooldownTotal; once it is used, cooldown counts down to 0, then the skill is ready
	 * again with cooldown back at the full value. With a 4000 ms cooldown, 2500 ms after use
	 * 1500 ms are left.
	 */
	public void update(long dt)
	{
		if (ready) {
			cooldownTotal = cooldown;
			return;
		}
		if (cooldownTotal < cooldown) {
			cooldownTotal = cooldown;
		}
		cooldown -= dt;
		if (cooldown <= 0) {
			cooldown = cooldownTotal;
			ready = true;
		}
	}

	/**
	 * Chance in percent that a skill effect happens at the given skill level. Effect 6 (魔剑之魂,
	 * skill index 5) starts at 20 and gains 4 per level after the first, so level 3 gives 28. A
	 * skill not learned (level 0) has no chance; other effects always happen.
	 */
	public static int chance(int effect, int level)
	{
		if (level < 1) {
			return 0;
		}
		switch (effect) {
			case 6:
				return 20 + 4 * (level - 1);
			default:
				return 100;
		}
	}
}
