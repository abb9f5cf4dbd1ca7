/*
 * A fighter on the map: the hero (GameData) and every NPC or monster (Npc). An actor stands on a
 * Sprite (getSprite) and keeps what both kinds of fighter share: level, hp and mp with their
 * maxima, attack and defense, the three base stats, the facing, the contacts with other sprites
 * that GameCanvas keeps while bodies overlap, and the damage numbers and hit sparks drawn over it.
 *
 * Damage: damageAgainst gives what this actor's blow takes from a target (attack with a tenth of
 * spread, less half the target's defense, at least 1). changeHp takes a positive amount off hp and
 * gives a negative one back, within 0 and getMaxHp; what happens at 0 hp is up to the callers
 * (GameCanvas.updateFrame for an Npc, GameData's death check for the hero).
 *
 * Facings (direction, facing): 0 up, 1 down, 2 left, 3 right, as GameCanvas.computeMove takes them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor
{
	/**
	 * Set when the pet store is loaded from the save and its slot 0 held a pet.
	 */
	public static boolean currentPetRestored;

	/**
	 * Popup kinds for showPopup: a heal (small white digits), a blow on a monster (large yellow),
	 * a critical blow (large red), and damage a party member takes (large red).
	 */
	public static final int POPUP_HEAL = -2;
	public static final int POPUP_DAMAGE = 0;
	public static final int POPUP_CRITICAL = 1;
	public static final int POPUP_HURT = 2;

	/**
	 * Damage numbers shown at once; a new one takes the place of the oldest.
	 */
	private static final int POPUP_SLOTS = 4;
	/**
	 * Frames a damage number stays up; it rises one pixel a frame.
	 */
	private static final int POPUP_FRAMES = 16;
	/**
	 * Frames a hit spark lasts.
	 */
	private static final int SPARK_FRAMES = 5;

	public int level;
	public int hp;
	public int mp;
	public int maxHp;
	public int maxMp;
	/**
	 * Maximum hp the target box of the HUD divides by when this actor is the one last hit.
	 */
	public int baseMaxHp;
	public short attack;
	public int defense;
	/**
	 * Base stats. For the hero constitution is 体力 (vitality), agility 敏捷 and power 力量;
	 * GameData builds its maxima and attack from them.
	 */
	public int constitution;
	public int agility;
	public int power;
	/**
	 * Facing of the actor (0 up, 1 down, 2 left, 3 right). The hero keeps the last walking
	 * direction in direction and the standing one in facing; an Npc keeps both equal.
	 */
	public byte direction;
	public byte facing;
	/**
	 * -4 while the hero runs a locked action (attack, skill, level-up); 0 otherwise.
	 */
	public int actionState;
	/**
	 * The hero's map gauge (4 at a new game); GameCanvas.setScrollStepBase takes it as the walk
	 * speed.
	 */
	public int energy;
	public int maxEnergy;
	/**
	 * Ids of the effects running on the actor, -1 for a free entry.
	 */
	public int[] effectIds = {-1, -1, -1};
	/**
	 * 0 for the hero's side (hero, pet, villagers), 1 for monsters. A team 1 actor registers
	 * contacts with the hero only (GameCanvas.recordContacts) and gives rewards when it dies.
	 */
	public int team;
	/**
	 * 0 idle, 1 while a blow of this actor is under way, 2 once GameCanvas has seen it land.
	 */
	public int attackState;
	/**
	 * Blows taken in a row while stunned; GameCanvas lets the item strike (skill 41) deal its
	 * damage when this reaches the target's getComboLimit.
	 */
	public int comboCount;
	/**
	 * Sprites whose body box overlaps this actor's (GameCanvas.recordContacts adds them,
	 * pruneContacts drops those that have moved apart). They do not block this actor's moves
	 * (contains), so two bodies that ended up on top of each other can walk apart.
	 */
	public Vector contacts = new Vector();

	/**
	 * Damage numbers: value, popup kind, offset above the feet, and age in frames (-1 free).
	 */
	private int[] popupValue = new int[POPUP_SLOTS];
	private int[] popupKind = new int[POPUP_SLOTS];
	private int[] popupDy = new int[POPUP_SLOTS];
	private int[] popupAge = {-1, -1, -1, -1};
	private int nextPopup;
	/**
	 * Amount of the last changeHp call, which the next showPopup shows.
	 */
	private int lastChange;
	/**
	 * Hit spark: map position and age in frames (-1 none).
	 */
	private int sparkX;
	private int sparkY;
	private int sparkAge = -1;

	/**
	 * The sprite the actor stands on.
	 */
	public abstract Sprite getSprite();

	/**
	 * Map x of the actor: its sprite's x. Npc answers with its home point instead.
	 */
	public int getX()
	{
		return getSprite().x;
	}

	public int getY()
	{
		return getSprite().y;
	}

	/**
	 * The sprite, read for its x and y (the save code stores the hero's position from it).
	 */
	public Sprite getPosition()
	{
		return getSprite();
	}

	public void setPosition(int x, int y)
	{
		Sprite sprite = getSprite();
		sprite.x = x;
		sprite.y = y;
	}

	public void moveX(int dx)
	{
		getSprite().x += dx;
	}

	public void moveY(int dy)
	{
		getSprite().y += dy;
	}

	/**
	 * Height of the body: how far the top of the current frame's body box lies above the feet;
	 * 16 (one tile) when the frame has no box. Popups and hit sparks are placed by it.
	 */
	public int getHeight()
	{
		Sprite sprite = getSprite();
		if (sprite.animation != null) {
			byte[] box = sprite.animation.getBodyBox(sprite.frame);
			if (box != null && box[1] < 0) {
				return -box[1];
			}
		}
		return 16;
	}

	public int getMaxHp()
	{
		return maxHp;
	}

	public int getAttack()
	{
		return attack;
	}

	public int getDefense()
	{
		return defense;
	}

	/**
	 * Takes amount off hp (a negative amount heals), keeping hp within 0 and getMaxHp. The amount
	 * is remembered for the next showPopup.
	 */
	public void changeHp(int amount)
	{
		hp -= amount;
		if (hp < 0) {
			hp = 0;
		}
		int max = getMaxHp();
		if (hp > max) {
			hp = max;
		}
		lastChange = amount;
	}

	/**
	 * Shows the amount of the last changeHp over the actor, dy pixels from its feet (negative is
	 * up). kind is one of the POPUP_ constants; a heal shows with POPUP_HEAL whatever kind says.
	 */
	public void showPopup(int kind, int dy)
	{
		int slot = nextPopup;
		nextPopup = (nextPopup + 1) % POPUP_SLOTS;
		popupValue[slot] = lastChange < 0 ? -lastChange : lastChange;
		popupKind[slot] = lastChange < 0 ? POPUP_HEAL : kind;
		popupDy[slot] = dy;
		popupAge[slot] = 0;
	}

	/**
	 * What a blow of this actor takes from target: attack give or take a tenth, less half the
	 * target's defense, at least 1.
	 */
	public int damageAgainst(Actor target)
	{
		int base = getAttack();
		int spread = base / 10;
		int damage = base + GameCanvas.randomRange(-spread, spread) - target.getDefense() / 2;
		return damage < 1 ? 1 : damage;
	}

	/**
	 * This actor is hit by the attack of attacker (GameCanvas.checkCollision): the blow's damage
	 * comes off hp and shows over the actor; a hidden actor (the pet's body with no pet out) takes
	 * nothing. While the hero's revenge shield (task 9, effect 9
	 * among the recent effects) is up he takes half, and the attacker takes the shield's
	 * reflection percentage (getSkillValue(8)) of the full blow.
	 */
	public void onHit(GameCanvas canvas, Npc attacker)
	{
		if (getSprite().hidden) {
			return;
		}
		int damage = attacker.damageAgainst(this);
		if (this == GameCanvas.hero) {
			GameData hero = GameCanvas.hero;
			for (int i = 0; i < hero.getRecentEffectCount(); i++) {
				if (hero.getRecentEffectId(i) == 9) {
					int reflected = damage * hero.getSkillValue(8) / 100;
					damage = damage / 2 > 0 ? damage / 2 : 1;
					attacker.changeHp(reflected);
					attacker.showPopup(POPUP_DAMAGE, -attacker.getHeight());
					break;
				}
			}
		}
		changeHp(damage);
		showPopup(POPUP_HURT, -getHeight());
	}

	/**
	 * Shows a hit spark at map position (x, y).
	 */
	public void showHitEffect(int x, int y)
	{
		sparkX = x;
		sparkY = y;
		sparkAge = 0;
	}

	/**
	 * Action the actor's sprite plays when it is hit: 12 + facing, the hurt actions of an NPC
	 * sprite set (GameData has its own).
	 */
	public int getHurtAnimation()
	{
		return Npc.HURT + facing;
	}

	/**
	 * Starts action on sprite (one of the actor's sprites); restart starts it over even if it is
	 * under way.
	 */
	public void setAnimation(Sprite sprite, int action, boolean restart)
	{
		sprite.setAction(action, restart);
	}

	public int getFacing()
	{
		return facing;
	}

	/**
	 * A blow begins: nothing of it has landed yet, and the sprite may hit again.
	 */
	public void startAction(int action)
	{
		attackState = 0;
		comboCount = 0;
		getSprite().hasHit = false;
	}

	/**
	 * Advances the actor's sprite by one animation step.
	 */
	public void update()
	{
		getSprite().update();
	}

	/**
	 * How this actor's attack boxes are tested: 2 = against the target's body box of its current
	 * frame (GameCanvas.handleCollision, checkCollision); other values would use the fixed box
	 * fields of the target sprite. Every actor's blows use the body boxes.
	 */
	public int getAttackType()
	{
		return 2;
	}

	/**
	 * Records a sprite that overlaps this actor's body; a sprite is kept once.
	 */
	public void addContact(Sprite sprite)
	{
		if (!contacts.contains(sprite)) {
			contacts.addElement(sprite);
		}
	}

	public void removeContact(Sprite sprite)
	{
		contacts.removeElement(sprite);
	}

	public void removeContactAt(int index)
	{
		contacts.removeElementAt(index);
	}

	/**
	 * True for the actor's own sprite and for its contacts: GameCanvas.computeMove does not let
	 * those block the actor.
	 */
	public boolean contains(Sprite sprite)
	{
		return sprite == getSprite() || contacts.contains(sprite);
	}

	/**
	 * Draws what belongs to the actor over the map's sprites (the sprite itself is drawn by
	 * Sprite.drawAll): see drawOverlays.
	 */
	public void draw(Graphics g, int camX, int camY)
	{
		drawOverlays(g, camX, camY);
	}

	/**
	 * Draws the hit spark and the damage numbers at the camera offset (camX, camY) and ages them
	 * by one frame. The clip is left as it was.
	 */
	public final void drawOverlays(Graphics g, int camX, int camY)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (sparkAge >= 0) {
			// Four rays that grow by two pixels a frame around the hit point.
			int x = sparkX - camX;
			int y = sparkY - camY;
			int len = 2 + sparkAge * 2;
			g.setColor(sparkAge < 2 ? 0xFFFFFF : 0xFFE040);
			g.drawLine(x - len, y, x + len, y);
			g.drawLine(x, y - len, x, y + len);
			g.drawLine(x - len / 2, y - len / 2, x + len / 2, y + len / 2);
			g.drawLine(x - len / 2, y + len / 2, x + len / 2, y - len / 2);
			sparkAge++;
			if (sparkAge >= SPARK_FRAMES) {
				sparkAge = -1;
			}
		}
		Sprite sprite = getSprite();
		for (int i = 0; i < POPUP_SLOTS; i++) {
			if (popupAge[i] < 0) {
				continue;
			}
			int style;
			switch (popupKind[i]) {
				case POPUP_HEAL:
					style = 0;
					break;
				case POPUP_DAMAGE:
					style = 2;
					break;
				default:
					style = 3;
					break;
			}
			// Centred over the actor (draw alignment 7), rising one pixel a frame.
			GameMenu.drawNumber(g, popupValue[i], sprite.x - camX, sprite.y + popupDy[i] - popupAge[i] - camY, style, 7);
			popupAge[i]++;
			if (popupAge[i] >= POPUP_FRAMES) {
				popupAge[i] = -1;
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
