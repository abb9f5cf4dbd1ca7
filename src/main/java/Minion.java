/*
 * The magic sword the hero summons with skill index 2 (图腾之刃, task 3 of GameData). Its sprite
 * is an effect sprite of GameData's pool, placed in front of the hero with a lifetime of five
 * seconds. When its summoning animation has played, GameData attaches a second pooled sprite to
 * it: the blade's strike, a projectile on GameData.getSpriteList that GameCanvas tests against
 * the enemies (each hit deals GameData.getSkillValue(2)). GameData releases the minion once
 * its sprite's lifetime is over.
 */
public class Minion
{
	/**
	 * Who summoned the sword.
	 */
	private final Actor owner;
	private final Sprite sprite;
	/**
	 * The strike sprite attached by attach, or null.
	 */
	private Sprite strike;

	public Minion(Actor owner, Sprite sprite)
	{
		this.owner = owner;
		this.sprite = sprite;
	}

	public Sprite getSprite()
	{
		return sprite;
	}

	/**
	 * Puts the strike sprite on the sword: it takes the sword's position and may hit again.
	 */
	public void attach(Sprite hitSprite)
	{
		strike = hitSprite;
		strike.x = sprite.x;
		strike.y = sprite.y;
		strike.hasHit = false;
	}

	/**
	 * The sword is gone: its sprite and its strike are hidden, so GameData.updateProjectiles
	 * takes the strike off the projectile list and both sprites can be reused.
	 */
	public void release()
	{
		sprite.hidden = true;
		if (strike != null) {
			strike.hidden = true;
			strike = null;
		}
	}
}
