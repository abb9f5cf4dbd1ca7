/*
 * An NPC or monster of the current map, standing on one of the map's sprites. GameCanvas
 * .spawnMonsters makes one for every sprite of the map's fighting set (an EliteMonster for sprite
 * kinds 17 to 19) and keeps them in GameCanvas.enemies; sprite.enemyIndex leads back to it. The
 * map's last such sprite is the body of the hero's pet (the partner: owner is the hero).
 *
 * Set-up comes from the sprite's data[] parameters (see /work/tools/readme/npc.md): [0] kind,
 * [1] monster kind (EntityManager), [2] level, [3] quest item given on death, [4] path index into
 * /ai.hy, [5] starting step, [6] sight range; optional [7] behaviour code, [8] linked sprite,
 * [9] and [10] event ids, [11] respawn type, [12] 1 for a ranged attacker.
 *
 * Each frame GameCanvas.updateFrame calls tick, handles death, rewards and respawn, and runs one
 * AI step by aiState: 1 fight the target (findTarget, tryAttack, approach), 2 roam (lookForFoe
 * looks for a foe; a monster walks its path or wanders near home, the pet follows the hero),
 * 3 walk back home within the step budget pathLen (walkHome), 4 a special turn (specialTurn); then
 * markMoved. Moves go through GameCanvas.computeMove and applyMovement, so walls and bodies stop
 * them like the hero's.
 *
 * Actions of an NPC sprite set: 0-3 stand, 4-7 walk, 8-11 attack, 12-15 hurt (facing 0 up,
 * 1 down, 2 left, 3 right), 16 death, 17 appear, 18-21 the flying shot of a ranged attacker.
 *
 * A dead monster is also the loot drop it leaves (GameCanvas.spawnDrop): dropX/dropY, the packed
 * item dropCode, dropType 13 (item) or 14 (pet egg), drawn as the item's icon until the hero picks
 * it up or dropLifeSeconds seconds pass.
 */
import javax.microedition.lcdui.Graphics;

public class Npc extends Actor
{
	public static final int STAND = 0;
	public static final int WALK = 4;
	public static final int ATTACK = 8;
	public static final int HURT = 12;
	public static final int DEATH = 16;
	public static final int APPEAR = 17;
	public static final int SHOT = 18;

	/**
	 * Optional data[] entries after the seven every sprite has.
	 */
	private static final int P_BEHAVIOUR = 7;
	private static final int P_LINK = 8;
	private static final int P_EVENT = 9;
	private static final int P_EVENT2 = 10;
	private static final int P_RESPAWN = 11;
	private static final int P_RANGED = 12;

	/**
	 * Milliseconds of one frame of the game loop (GameCanvas.run).
	 */
	private static final int FRAME_MS = 40;
	/**
	 * A melee blow starts when the foe is this close along the facing and this close across it.
	 */
	private static final int MELEE_REACH = 24;
	private static final int MELEE_SIDE = 12;
	/**
	 * A ranged attacker shoots along a row or column when the foe is within its range along it and
	 * this close across it; the shot flies this many pixels a frame.
	 */
	private static final int SHOT_SIDE = 8;
	private static final int SHOT_STEP = 4;
	/**
	 * Reach of a ranged attacker whose sight range is 0.
	 */
	private static final int SHOT_REACH = 64;
	/**
	 * Frames between the end of one blow and the next.
	 */
	private static final int ATTACK_INTERVAL = 25;
	/**
	 * Pixels of one knock-back step.
	 */
	private static final int KNOCK_PX = 6;
	/**
	 * The pet stops following when it is this close to the hero.
	 */
	private static final int FOLLOW_GAP = 32;
	/**
	 * The pet is put beside the hero when it falls this far behind (off the screen).
	 */
	private static final int FAR_BEHIND = 200;
	/**
	 * Frames a path walker tries a blocked waypoint before it goes on to the next one.
	 */
	private static final int BLOCK_LIMIT = 25;
	/**
	 * Leash of a monster that only fights back (sight range 0), and wandering radius of a monster
	 * without a path.
	 */
	private static final int MIN_LEASH = 64;
	private static final int ROAM_RADIUS = 48;
	/**
	 * Seconds from death to respawn.
	 */
	private static final int RESPAWN_SECONDS = 10;
	/**
	 * Milliseconds a capture net (the item strike) holds a monster: killed within them, it drops
	 * its egg.
	 */
	private static final long CAPTURE_MS = 30000L;

	/**
	 * Id the next nextId call hands out; 1 at a new game. GameCanvas also sets it as
	 * EliteMonster.idCursor.
	 */
	public static int idCursor;
	/**
	 * Next placement slot of nextSlot; it starts over at 0 when the map's NPCs are disposed.
	 */
	private static int slotCursor;
	/**
	 * The canvas of the last AI call; knockBack moves through it.
	 */
	private static GameCanvas canvas;

	/**
	 * 2 for a plain NPC and the pet, 1 for a monster (time stop, skill 6, reaches those), 4 for an
	 * elite.
	 */
	public int mode;
	/**
	 * Sprite kind (data[0]). Kind 4 monsters drop from the three-tier rows of
	 * GameCanvas.monsterDrops.
	 */
	public int kind;
	/**
	 * 4 for an elite: its loot comes from GameCanvas.eliteDrops.
	 */
	public int type;
	/**
	 * 1 for an NPC placed by the map (it may respawn), 0 for the pet's body.
	 */
	public int spawnFlag;
	/**
	 * The actor this NPC belongs to (the hero for the pet's body), or null.
	 */
	public Actor owner;
	/**
	 * Actor a friendly NPC keeps close to (the pet follows its owner), or null.
	 */
	public Actor followTarget;
	/**
	 * 4 marks a rare monster: double experience and a sure egg drop (dropChance -100).
	 */
	public int rarity;
	/**
	 * Set when the NPC has moved in its last AI step; GameCanvas.clearMonsterFlags clears it.
	 */
	public boolean moved;
	/**
	 * Waypoints from /ai.hy (GameCanvas.npcPaths[data[4]]): rows {x, y} or {x, y, pause
	 * frames} in map pixels, walked in order and round again; null for none.
	 */
	public short[][] path;

	/**
	 * Behaviour code (data[7]) GameCanvas.updateFrame checks before the AI: 2 and 8 wait until the
	 * linked NPC fights, 3 and 4 appear once it has fought and finished, 5 appears while quest
	 * eventId is taken but not done, 6 stays while event eventId is not done, 7 appears once
	 * appearEventId is done; 0 and 1 act at once.
	 */
	public byte behaviour;
	/**
	 * Index in Sprite.sprites of the linked NPC (data[8]), -1 for none.
	 */
	public short linkIndex = -1;
	/**
	 * Event id (data[9]): the chapter a kind 6 or 17 NPC starts when it dies, the quest or event
	 * of codes 5 and 6; a monster drops loot only once this event is done. -1 for none.
	 */
	public short eventId = -1;
	/**
	 * Event id of code 7 (data[10]), -1 for none.
	 */
	public int appearEventId = -1;
	/**
	 * True while the NPC has a foe to fight (it was hit, or it saw one).
	 */
	public boolean ready;
	/**
	 * AI state: 1 fight, 2 roam, 3 walk home, 4 special turn (an elite's rage), 9 scripted.
	 */
	public int aiState = 2;
	/**
	 * dying: between 0 hp and respawn (GameCanvas sets it). dead: the body is down and cannot be
	 * hit (death action until the appear action). active: the NPC takes part in play. appearing: an
	 * appear action is running; the AI waits for its end.
	 */
	public boolean dying;
	public boolean dead;
	public boolean active = true;
	public boolean appearing;
	/**
	 * Step budget of the walk home (aiState 3) in pixels; stepCost comes off it each step.
	 */
	public int pathLen;
	/**
	 * Set when the path walk is to resume at the nearest waypoint instead of the next one.
	 */
	public boolean pathDirty;
	public int expReward;
	/**
	 * Drop chance in percent (the hero's level adds ten per level); -100 for a sure egg drop.
	 */
	public int dropChance;
	/**
	 * 0 never respawns, 1 respawns, 4 respawns once (GameCanvas then sets -1 and tells
	 * EntityManager.moveToSlot).
	 */
	public int respawnType;
	/**
	 * Home point packed as x << 16 | y.
	 */
	public int spawnPos;
	/**
	 * Frames the NPC stays stunned (hurt, or frozen by the time stop); reduceStun counts down.
	 */
	public int stunTime;
	public boolean wasHit;
	/**
	 * Frozen by the hero's time stop.
	 */
	public boolean stopped;
	/**
	 * Seconds from death to respawn (timeUp), and to revival after startDeath (reviveAfter).
	 */
	public int respawnSeconds = RESPAWN_SECONDS;

	/**
	 * Loot drop: position, packed item (type * 1000 + id; an egg's kind for dropType 14),
	 * dropType 13 or 14 while a drop lies here (0 otherwise), item count, frames of the landing
	 * hop, drop time and lifetime in seconds.
	 */
	public short dropX;
	public short dropY;
	public short dropCode;
	public byte dropType;
	public byte dropCount;
	public int hopFrames;
	public long dropTime;
	public int dropLifeSeconds;

	private Sprite sprite;
	/**
	 * Flying shot of a ranged attacker (a copy of the body sprite), and its facing.
	 */
	private Sprite shot;
	private boolean shotFlying;
	private int shotDir;
	private boolean ranged;
	/**
	 * Step length in pixels.
	 */
	private int speed = 1;
	/**
	 * Sight range in pixels.
	 */
	private int range;
	private int homeX;
	private int homeY;
	private int homeFacing;
	/**
	 * The foe the NPC fights and the last actor that hit it.
	 */
	private Actor foe;
	private Actor attacker;
	private boolean attacking;
	private int attackDelay;
	/**
	 * Ticks left of the blow under way (its action's length): a blow ends when its action has
	 * played, or when the set has no such action.
	 */
	private int attackTicks;
	/**
	 * fallen: the death action started by setAnimation is on the body; bodyDown: it has played,
	 * and the body stays hidden until the NPC appears again.
	 */
	private boolean fallen;
	private boolean bodyDown;
	private boolean stunned;
	private boolean locked;
	private long deathTime;
	/**
	 * End of the capture net's hold (0 for none) and the drop chance the monster had before it.
	 */
	private long captureEnd;
	private int savedDropChance;
	/**
	 * Path walk: next waypoint, frames left to wait there, frames blocked.
	 */
	private int pathIndex;
	private int pathWait;
	private int blocked;
	/**
	 * Wandering without a path: direction (-1 standing) and frames left.
	 */
	private int wanderDir = -1;
	private int wanderTicks;
	private boolean walking;
	private boolean movedThisStep;
	/**
	 * Effect played over the NPC (playEffect) and where: 0 at the feet, 1 at mid-body.
	 */
	private Sprite effect;
	private int effectSlot;
	private int effectLeft;

	/**
	 * Stands the NPC on sprite, which GameCanvas has given its index in enemies (sprite.index).
	 */
	public Npc(Sprite sprite)
	{
		this.sprite = sprite;
		sprite.owner = this;
		sprite.enemyIndex = sprite.index;
	}

	public Sprite getSprite()
	{
		return sprite;
	}

	/**
	 * The sprite whose attack boxes carry the NPC's blows: the shot of a ranged attacker, the
	 * body otherwise.
	 */
	public Sprite getAttackSprite()
	{
		return ranged && shot != null ? shot : sprite;
	}

	/**
	 * Next free placement slot for EntityManager.placeNpc.
	 */
	public static int nextSlot()
	{
		return slotCursor++;
	}

	/**
	 * A new id for an NPC that changes slot (EntityManager.moveToSlot).
	 */
	public static int nextId()
	{
		return idCursor++;
	}

	/**
	 * Sets the sprite kind. The side comes from the sprite set: a sprite of team 1 is a monster
	 * (team 1, mode 1 unless elite), any other a friendly NPC (team 0). Monsters respawn, except
	 * kinds 5 and 200 (one-off).
	 */
	public void setKind(int kind)
	{
		this.kind = kind;
		if (sprite.team == 1) {
			team = 1;
			if (mode != 4) {
				mode = 1;
			}
		} else {
			team = 0;
		}
		respawnType = team == 1 && kind != 5 && kind != 200 ? 1 : 0;
	}

	/**
	 * Sets the level and the figures that follow from it: hp 20 + 12 per level, attack 4 + 2 per
	 * level, defense half the level, experience 5 + 3 per level, drop chance 10%.
	 */
	public void setLevel(int level)
	{
		if (level < 1) {
			level = 1;
		}
		this.level = level;
		maxHp = 20 + 12 * level;
		baseMaxHp = maxHp;
		hp = maxHp;
		attack = (short) (4 + 2 * level);
		defense = level / 2;
		expReward = 5 + 3 * level;
		dropChance = 10;
	}

	/**
	 * Step length in pixels: the starting one from data[5], then 1 roaming, 2 going home and 3
	 * chasing.
	 */
	public void setSpeed(int speed)
	{
		this.speed = speed < 1 ? 1 : speed;
	}

	/**
	 * Sight range in pixels (data[6]): a monster notices foes this close; 0 makes it fight only
	 * when hit.
	 */
	public void setRange(int range)
	{
		this.range = range < 0 ? 0 : range;
	}

	/**
	 * Takes the map's starting frame; its facing (frame % 4) is the one the NPC stands in at home.
	 */
	public void setHomeFacing(int frame)
	{
		homeFacing = frame % 4;
	}

	/**
	 * Turns the NPC to d (0 up, 1 down, 2 left, 3 right) and, unless it is dead, stands it in that
	 * facing.
	 */
	public void setDirection(int d)
	{
		if (d < 0 || d > 3) {
			return;
		}
		direction = (byte) d;
		facing = (byte) d;
		if (!dead) {
			show(STAND + d);
		}
	}

	/**
	 * Puts the NPC in play where it stands: full hp, no foe, roaming, home here. The optional
	 * data[] entries are read, a rare monster gets its bonus, and an NPC that is to appear later
	 * (codes 3, 4, 5, 7) is hidden and waits, an ambusher (2, 8) waits in sight.
	 */
	public void reset()
	{
		if (maxHp <= 0) {
			setLevel(level);
		}
		hp = maxHp;
		baseMaxHp = maxHp;
		dead = false;
		dying = false;
		ready = false;
		appearing = false;
		wasHit = false;
		stopped = false;
		stunned = false;
		locked = false;
		attacking = false;
		stunTime = 0;
		captureEnd = 0;
		foe = null;
		attacker = null;
		active = true;
		aiState = 2;
		pathIndex = 0;
		pathWait = 0;
		blocked = 0;
		pathDirty = false;
		resetHome();
		short[] data = sprite.data;
		if (data != null) {
			if (data.length > P_BEHAVIOUR) {
				behaviour = (byte) data[P_BEHAVIOUR];
			}
			if (data.length > P_LINK) {
				linkIndex = data[P_LINK];
			}
			if (data.length > P_EVENT) {
				eventId = data[P_EVENT];
			}
			if (data.length > P_EVENT2) {
				appearEventId = data[P_EVENT2];
			}
			if (data.length > P_RESPAWN) {
				respawnType = data[P_RESPAWN];
			}
			if (data.length > P_RANGED) {
				ranged = data[P_RANGED] == 1;
			}
		}
		if (rarity == 4) {
			expReward *= 2;
			dropChance = -100;
		}
		switch (behaviour) {
			case 3:
			case 4:
			case 5:
			case 7:
				sprite.waiting = true;
				sprite.hidden = true;
				break;
			case 2:
			case 8:
				sprite.waiting = true;
				break;
		}
	}

	/**
	 * The pet's body enters the map next to the hero: it keeps close to its owner and does not
	 * respawn by itself.
	 */
	public void onSpawn()
	{
		followTarget = owner;
		team = 0;
		respawnType = 0;
		aiState = 2;
		resetHome();
	}

	/**
	 * The map is being unloaded: the NPC lets go of its sprite and its drop.
	 */
	public void dispose()
	{
		clearTargets();
		clearDrop();
		sprite.owner = null;
		sprite.enemyIndex = -1;
		shot = null;
		shotFlying = false;
		effect = null;
		owner = null;
		followTarget = null;
		path = null;
		active = false;
		slotCursor = 0;
	}

	/**
	 * Per frame, before the AI: the drop hops and expires, an ambusher whose linked NPC fights
	 * wakes (the frame after GameCanvas raised ready), a finished blow ends, a shot flies on and
	 * ends with its animation, and a body whose death action has ended leaves the field.
	 */
	public void tick(long now)
	{
		if (dropType == 13 || dropType == 14) {
			if (hopFrames > 0) {
				hopFrames--;
			}
			if (now - dropTime >= dropLifeSeconds * 1000L) {
				GameCanvas.removeDrop(sprite.enemyIndex);
			}
		}
		if (captureEnd != 0 && now > captureEnd && !dying) {
			dropChance = savedDropChance;
			captureEnd = 0;
		}
		if (ready && sprite.waiting && (behaviour == 2 || behaviour == 8)) {
			sprite.waiting = false;
			behaviour = 1;
			Npc leader = linked();
			if (leader != null && leader.foe != null) {
				foe = leader.foe;
			}
		}
		if (behaviour == 6 && sprite.waiting) {
			sprite.hidden = true;
		}
		if (attacking && (sprite.finished || --attackTicks <= 0)) {
			finishAttack(direction);
		}
		if (shotFlying) {
			switch (shotDir) {
				case 0:
					shot.y -= SHOT_STEP;
					break;
				case 1:
					shot.y += SHOT_STEP;
					break;
				case 2:
					shot.x -= SHOT_STEP;
					break;
				default:
					shot.x += SHOT_STEP;
					break;
			}
			if (shot.finished) {
				shotFlying = false;
				shot.hidden = true;
			}
		}
		if (dead && fallen) {
			if (sprite.finished) {
				bodyDown = true;
			}
			if (bodyDown) {
				sprite.hidden = true;
			}
		}
	}

	/**
	 * Counts down the pause between blows.
	 */
	public void tickDelay()
	{
		if (attackDelay > 0) {
			attackDelay--;
		}
	}

	/**
	 * The NPC's turn after its death and rewards: the respawn clock starts at now.
	 */
	public void startRespawnTimer(long now)
	{
		deathTime = now;
		sprite.hidden = true;
	}

	/**
	 * A map NPC with a respawn type respawns (once more only, for type 4).
	 */
	public boolean canRespawn()
	{
		return spawnFlag == 1 && respawnType > 0;
	}

	/**
	 * respawnSeconds seconds have passed since the death.
	 */
	public boolean timeUp(long now)
	{
		return now - deathTime >= respawnSeconds * 1000L;
	}

	/**
	 * For an NPC felled by startDeath (dead without dying): once seconds have passed it appears
	 * again at home with full hp.
	 */
	public void reviveAfter(int seconds)
	{
		if (dead && !dying && GameCanvas.frameTime - deathTime >= seconds * 1000L) {
			setAnimation(sprite, APPEAR, false);
			appearing = true;
		}
	}

	/**
	 * Walks the path from its first waypoint again.
	 */
	public void resetPath()
	{
		pathIndex = 0;
		pathWait = 0;
		blocked = 0;
	}

	/**
	 * Drops the walk under way; the path resumes at the nearest waypoint.
	 */
	public void clearPath()
	{
		walking = false;
		wanderDir = -1;
		wanderTicks = 0;
		pathDirty = true;
	}

	/**
	 * Forgets the waiting and blocked counts of the walk.
	 */
	public void clearPathState()
	{
		pathWait = 0;
		blocked = 0;
		walking = false;
	}

	/**
	 * Home becomes the spot where the NPC stands.
	 */
	public void resetHome()
	{
		homeX = sprite.x;
		homeY = sprite.y;
		spawnPos = homeX << 16 | homeY & 0xFFFF;
	}

	/**
	 * Home point: where the NPC went back to last; for the pet, its owner's position.
	 */
	public int getX()
	{
		return followTarget != null ? followTarget.getSprite().x : homeX;
	}

	public int getY()
	{
		return followTarget != null ? followTarget.getSprite().y : homeY;
	}

	/**
	 * Action the body rests in: walking or standing in its facing.
	 */
	public int currentAction()
	{
		return (walking ? WALK : STAND) + direction;
	}

	/**
	 * Starts action on sprite (restart: even if it is under way). The death action (16) fells the
	 * NPC: it cannot be hit and its blows stop. The appear action (17) brings it back: a dead NPC
	 * returns to its home point with full hp, and a hidden one shows.
	 */
	public void setAnimation(Sprite sprite, int action, boolean restart)
	{
		if (action == DEATH) {
			dead = true;
			attacking = false;
			walking = false;
			deathTime = GameCanvas.frameTime;
		} else if (action == APPEAR) {
			if (dead) {
				dead = false;
				hp = maxHp;
				setPosition(homeX, homeY);
				direction = (byte) homeFacing;
				facing = direction;
			}
			stunned = false;
			locked = false;
			stunTime = 0;
			this.sprite.hidden = false;
		}
		sprite.setAction(action, restart);
		if (sprite == this.sprite) {
			fallen = action == DEATH;
			bodyDown = false;
		}
	}

	/**
	 * Plays effect action over the NPC, like GameData.playEffect: slot 1 takes it from the hero's
	 * sprite set (shown at mid-body), any other slot from the effect set of
	 * GameData.ownerSpriteIndex (shown at the feet). It runs once; restart starts it over if it is
	 * under way.
	 */
	public void playEffect(int slot, int action, boolean restart)
	{
		int index = slot == 1 ? GameData.heroEffectSpriteIndex : GameData.ownerSpriteIndex;
		if (Sprite.sprites == null || index < 0 || index >= Sprite.sprites.length) {
			return;
		}
		Sprite source = Sprite.sprites[index];
		if (source == null || source.animation == null) {
			return;
		}
		if (effect == null) {
			effect = new Sprite();
		}
		effect.animation = source.animation;
		effect.setAction(action, restart);
		effect.hidden = false;
		effectSlot = slot;
		effectLeft = source.animation.getDuration(action);
	}

	/**
	 * Sets the linked NPC (an index in Sprite.sprites, -1 for none).
	 */
	public void setLinkIndex(int spriteIndex)
	{
		linkIndex = (short) spriteIndex;
	}

	/**
	 * Leaves the map for good: it will not respawn or act again.
	 */
	public void removeForGood()
	{
		respawnType = 0;
		active = false;
		sprite.active = false;
		sprite.hidden = true;
	}

	/**
	 * Forgets foe and attacker and breaks off the blow under way; a flying shot ends.
	 */
	public void clearTargets()
	{
		foe = null;
		attacker = null;
		ready = false;
		attacking = false;
		if (shotFlying) {
			shotFlying = false;
			shot.finished = true;
			shot.hidden = true;
		}
	}

	public int maxHp()
	{
		return getMaxHp();
	}

	public boolean isAlive()
	{
		return hp > 0 && !dead && !dying;
	}

	/**
	 * The walk stops and a blow under way breaks off; the animation is left to the caller.
	 */
	public void stopMoving()
	{
		walking = false;
		attacking = false;
	}

	/**
	 * Counts the stun down; when it ends the NPC can act, its combo count is over, and it stands
	 * again.
	 */
	public void reduceStun()
	{
		if (stunTime > 0) {
			stunTime--;
		}
		if (stunTime == 0) {
			wasHit = false;
			if (stopped) {
				stopped = false;
				sprite.playing = true;
			}
			comboCount = 0;
			if (!dead) {
				show(currentAction());
			}
		}
	}

	public boolean isStunned()
	{
		return stunned;
	}

	public void setStunned(boolean stunned)
	{
		this.stunned = stunned;
	}

	/**
	 * A locked NPC does not move, not even when knocked back.
	 */
	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	/**
	 * Stuns the NPC for frames frames (at least 1); each such hit counts toward the combo.
	 */
	public void setStunTime(int frames)
	{
		stunTime = frames > 0 ? frames : 1;
		comboCount++;
	}

	/**
	 * Whether a hit plays the hurt action: a dead NPC keeps its action.
	 */
	public boolean canFlinch()
	{
		return !dead;
	}

	/**
	 * Hits of the item strike (skill 41) it takes before the strike deals its damage.
	 */
	public int getComboLimit()
	{
		return 3;
	}

	/**
	 * Pushes the NPC steps knock-back steps away from the hero (source 0) or from the hero's
	 * fighting pet (source 1); face turns it toward the pusher. A locked or dead NPC stays.
	 */
	public void knockBack(int steps, int source, boolean face)
	{
		if (locked || dead || canvas == null) {
			return;
		}
		Actor pusher = GameCanvas.hero;
		if (source != 0 && GameCanvas.hero.companion != null) {
			pusher = GameCanvas.hero.companion;
		}
		Sprite from = pusher.getSprite();
		int away = GameCanvas.directionOf(sprite.x - from.x, sprite.y - from.y);
		if (away < 0) {
			away = direction ^ 1;
		}
		if (face) {
			direction = (byte) (away ^ 1);
			facing = direction;
		}
		step(away, KNOCK_PX * steps);
	}

	/**
	 * Actor that hit the NPC: it becomes the foe, and the NPC is ready to fight.
	 */
	public void setAttacker(Actor actor)
	{
		attacker = actor;
		foe = actor;
		ready = true;
	}

	/**
	 * The NPC's foe while it can still be fought, else null.
	 */
	public Actor findTarget()
	{
		if (!isFoe(foe)) {
			foe = null;
		}
		return foe;
	}

	/**
	 * Whether to go on fighting target: it must be a live foe within the leash, range * factor /
	 * 2 pixels of the home point (factor counts half ranges; GameCanvas passes 2). With strike a
	 * blow or shot starts when the foe is within reach and the pause is over.
	 */
	public boolean tryAttack(GameCanvas canvas, Actor target, int factor, boolean strike)
	{
		Npc.canvas = canvas;
		if (!isFoe(target)) {
			return false;
		}
		if (!withinLeash(target, factor)) {
			return false;
		}
		if (strike && !attacking && attackDelay == 0 && !locked && inReach(target)) {
			startAttack(target);
		}
		return true;
	}

	/**
	 * Moves toward goal: with follow it keeps within FOLLOW_GAP of it, otherwise it lines up with
	 * it and closes in to blow (or shot) reach. Without a goal the NPC walks its path.
	 */
	public void approach(GameCanvas canvas, Actor goal, boolean follow)
	{
		Npc.canvas = canvas;
		if (goal == null) {
			wander(canvas);
			return;
		}
		if (attacking || locked) {
			return;
		}
		Sprite body = goal.getSprite();
		int dx = body.x - sprite.x;
		int dy = body.y - sprite.y;
		if (follow) {
			int dist = Math.abs(dx) + Math.abs(dy);
			if (dist > FAR_BEHIND) {
				setPosition(body.x, body.y);
			} else if (dist > FOLLOW_GAP) {
				// Catches up faster the farther behind it is: 64 pixels behind gives 4 a step.
				int pace = (dist - FOLLOW_GAP) / 8 + 1;
				int saved = speed;
				speed = pace > saved ? pace : saved;
				stepToward(body.x, body.y);
				speed = saved;
			}
			return;
		}
		int reach = ranged ? shotReach() : MELEE_REACH;
		int side = ranged ? SHOT_SIDE : MELEE_SIDE;
		if (Math.abs(dx) >= Math.abs(dy)) {
			if (Math.abs(dy) > side) {
				step(dy > 0 ? 1 : 0, Math.min(speed, Math.abs(dy)));
			} else if (Math.abs(dx) > reach) {
				step(dx > 0 ? 3 : 2, Math.min(speed, Math.abs(dx) - reach));
			} else {
				turn(dx > 0 ? 3 : 2);
			}
		} else {
			if (Math.abs(dx) > side) {
				step(dx > 0 ? 3 : 2, Math.min(speed, Math.abs(dx)));
			} else if (Math.abs(dy) > reach) {
				step(dy > 0 ? 1 : 0, Math.min(speed, Math.abs(dy) - reach));
			} else {
				turn(dy > 0 ? 1 : 0);
			}
		}
	}

	/**
	 * Looks among candidates for a foe (the nearest within range * factor / 2 pixels, factor in
	 * half ranges, that is also within the leash of tryAttack); true when the NPC has one to
	 * fight. An NPC already hit fights its attacker;
	 * with keep a foe it has stays. Monsters take the hero and his pet as foes, the pet takes
	 * monsters while it is in attack mode (EntityManager.mode 0); other NPCs never fight.
	 */
	public boolean lookForFoe(GameCanvas canvas, Actor[] candidates, int factor, boolean keep)
	{
		Npc.canvas = canvas;
		if ((ready || keep) && findTarget() != null) {
			ready = true;
			return true;
		}
		if (!fights()) {
			return false;
		}
		int sight = (range > 0 || team == 1 ? range : MIN_LEASH) * factor / 2;
		Actor best = null;
		int bestDist = sight + 1;
		for (int i = 0; i < candidates.length; i++) {
			Actor candidate = candidates[i];
			if (candidate == null || candidate == this || !isFoe(candidate) || !withinLeash(candidate, factor)) {
				continue;
			}
			Sprite body = candidate.getSprite();
			int dist = Math.abs(body.x - sprite.x) + Math.abs(body.y - sprite.y);
			if (dist < bestDist) {
				best = candidate;
				bestDist = dist;
			}
		}
		if (best == null) {
			return false;
		}
		foe = best;
		ready = true;
		return true;
	}

	/**
	 * Roaming: a path walker goes from waypoint to waypoint (waiting where a row says so, and
	 * passing over a waypoint it cannot reach); a monster without a path wanders around its home;
	 * a friendly NPC without a path stands.
	 */
	public void wander(GameCanvas canvas)
	{
		Npc.canvas = canvas;
		if (attacking || locked) {
			return;
		}
		if (path != null && path.length > 0) {
			walkPath();
		} else if (team == 1) {
			roam();
		}
	}

	/**
	 * A step of the walk home (aiState 3); at home the budget is used up.
	 */
	public void walkHome(GameCanvas canvas)
	{
		Npc.canvas = canvas;
		if (sprite.x == homeX && sprite.y == homeY) {
			pathLen = 0;
			walking = false;
			return;
		}
		stepToward(homeX, homeY);
	}

	/**
	 * Pixels one step of the walk home costs.
	 */
	public int stepCost()
	{
		return speed;
	}

	/**
	 * The special turn (aiState 4) of a plain NPC ends at once: it fights on.
	 */
	public void specialTurn()
	{
		aiState = 1;
	}

	/**
	 * Ends the AI step: a moved NPC walks in its facing, a resting one stands.
	 */
	public void markMoved()
	{
		if (movedThisStep) {
			show(WALK + direction);
			moved = true;
		} else if (!attacking && stunTime == 0 && !dead && !appearing) {
			walking = false;
			show(STAND + direction);
		}
		movedThisStep = false;
	}

	/**
	 * Starts the death of a self-destroying NPC facing dir: it falls, and comes back after
	 * respawnSeconds seconds (reviveAfter).
	 */
	public void startDeath(int dir)
	{
		if (dir >= 0 && dir <= 3) {
			direction = (byte) dir;
			facing = direction;
		}
		clearTargets();
		setAnimation(sprite, DEATH, false);
	}

	/**
	 * Death in the special state (aiState 4): the NPC falls without further turns.
	 */
	public void onDeath()
	{
		clearTargets();
		setAnimation(sprite, DEATH, false);
	}

	/**
	 * The blow started facing dir is over: the NPC stands and waits ATTACK_INTERVAL frames.
	 */
	public void finishAttack(int dir)
	{
		attacking = false;
		attackState = 0;
		attackDelay = attackInterval();
		if (!dead && stunTime == 0 && dir >= 0 && dir <= 3) {
			show(STAND + dir);
		}
	}

	public void setFinished(boolean finished)
	{
		getAttackSprite().finished = finished;
	}

	public void setRemoved(boolean removed)
	{
		getAttackSprite().removed = removed;
	}

	/**
	 * Hit by actor's blow (GameCanvas.handleCollision; actor is the hero or his pet). The hero's
	 * blow deals his attack, or the damage of the skill (action 1, 2, 4 or 5) he is in, plus the
	 * sword soul's bonus (recent effect 6); a critical roll (his crit rate) scales it by
	 * his crit power.
	 */
	public void receiveHit(GameCanvas canvas, Actor actor)
	{
		Npc.canvas = canvas;
		if (dead) {
			return;
		}
		int kind = POPUP_DAMAGE;
		int damage;
		if (actor == GameCanvas.hero) {
			GameData hero = GameCanvas.hero;
			int action = hero.currentAction();
			int base = action == 1 || action == 2 || action == 4 || action == 5 ? hero.getSkillValue(action - 1)
					: hero.getAttack();
			for (int i = 0; i < hero.getRecentEffectCount(); i++) {
				if (hero.getRecentEffectId(i) == 6) {
					base += hero.getSkillValue(5);
					break;
				}
			}
			int spread = base / 10;
			damage = base + GameCanvas.randomRange(-spread, spread) - defense / 2;
			if (damage < 1) {
				damage = 1;
			}
			if (GameCanvas.randomRange(1, 100) <= hero.getCritRate()) {
				damage = damage * hero.getCritPower() / 100;
				kind = POPUP_CRITICAL;
			}
			hero.lockedTarget = this;
		} else {
			damage = actor.damageAgainst(this);
		}
		takeDamage(damage, kind);
	}

	/**
	 * Hit by a strike of the hero that brings its own damage: type 3 a projectile (the summoned
	 * sword), 10 the item strike, 114 the jump strike; less half the defense, at least 1. Type 7 is
	 * the time stop: damage is its length in milliseconds, and the NPC freezes that long. The item
	 * strike is the capture net (捕宠网): on a monster at full hp it holds it for CAPTURE_MS, and a
	 * monster killed while held drops its pet egg for sure (dropChance -100).
	 */
	public void receiveAttack(GameCanvas canvas, GameData hero, int type, int extra, int damage)
	{
		Npc.canvas = canvas;
		if (dead) {
			return;
		}
		if (type == 7) {
			stopMoving();
			stopped = true;
			stunTime = damage / FRAME_MS;
			sprite.playing = false;
			return;
		}
		if (type == 10 && team == 1 && hp == maxHp) {
			if (captureEnd == 0) {
				savedDropChance = dropChance;
			}
			dropChance = -100;
			captureEnd = GameCanvas.frameTime + CAPTURE_MS;
		}
		damage += extra - defense / 2;
		if (damage < 1) {
			damage = 1;
		}
		comboCount = 0;
		hero.lockedTarget = this;
		takeDamage(damage, type == 3 ? POPUP_DAMAGE : POPUP_CRITICAL);
	}

	/**
	 * Draws what the NPC adds over the map's sprites: its loot drop (the item's icon, hopping as
	 * it lands and blinking in its last three seconds), its flying shot, the effect of playEffect,
	 * and the damage numbers and hit sparks.
	 */
	public void draw(Graphics g, int camX, int camY)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (dropType == 13 || dropType == 14) {
			long left = dropLifeSeconds * 1000L - (GameCanvas.frameTime - dropTime);
			if (left > 3000L || GameCanvas.frameTime / 200 % 2 == 0) {
				// A parabola over the 20 frames of the hop, 10 pixels high in the middle.
				int hop = hopFrames * (20 - hopFrames) / 10;
				int icon = Inventory.iconOf(dropCode / 1000, dropCode % 1000);
				GameCanvas.drawIcon(g, icon, dropX - 8 - camX, dropY - 16 - hop - camY);
				g.setClip(clipX, clipY, clipW, clipH);
			}
		}
		if (shotFlying) {
			shot.draw(g, camX, camY);
			shot.update();
		}
		if (effect != null && !effect.hidden) {
			effect.x = sprite.x;
			effect.y = effectSlot == 1 ? sprite.y - (getHeight() >> 1) : sprite.y + 1;
			effect.draw(g, camX, camY);
			effect.update();
			effectLeft--;
			if (effectLeft <= 0 || effect.finished) {
				effect.hidden = true;
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
		drawOverlays(g, camX, camY);
	}

	/**
	 * The loot drop is gone (picked up or expired).
	 */
	public void clearDrop()
	{
		dropType = 0;
		dropCode = 0;
		dropCount = 0;
		hopFrames = 0;
	}

	/**
	 * Frames between blows.
	 */
	protected int attackInterval()
	{
		return ATTACK_INTERVAL;
	}

	/**
	 * Called after the NPC has lost hp to a blow; EliteMonster rages here.
	 */
	protected void onDamaged()
	{
	}

	/**
	 * Takes damage off hp, shows it, and makes the NPC ready to fight.
	 */
	private void takeDamage(int damage, int popup)
	{
		changeHp(damage);
		showPopup(popup, -getHeight());
		ready = true;
		onDamaged();
	}

	/**
	 * The NPC of the linked sprite (linkIndex), or null.
	 */
	private Npc linked()
	{
		if (linkIndex < 0 || Sprite.sprites == null || linkIndex >= Sprite.sprites.length
				|| GameCanvas.enemies == null) {
			return null;
		}
		Sprite link = Sprite.sprites[linkIndex];
		if (link == null || link.enemyIndex < 0 || link.enemyIndex >= GameCanvas.enemies.length) {
			return null;
		}
		return GameCanvas.enemies[link.enemyIndex];
	}

	/**
	 * Whether this NPC looks for foes by itself.
	 */
	private boolean fights()
	{
		if (team == 1) {
			return true;
		}
		return owner != null && EntityManager.mode == 0;
	}

	/**
	 * A live, visible actor of the other side: monsters fight the hero and his pet, the pet
	 * fights monsters.
	 */
	private boolean isFoe(Actor actor)
	{
		if (actor == null || actor.hp <= 0 || actor.getSprite() == null || actor.getSprite().hidden) {
			return false;
		}
		if (actor instanceof Npc) {
			Npc npc = (Npc) actor;
			if (npc.dead || npc.dying || !npc.active) {
				return false;
			}
			return team == 1 ? npc.team == 0 && npc.owner != null : npc.team == 1;
		}
		return team == 1;
	}

	/**
	 * Whether target is within the leash: range * factor / 2 pixels (at least MIN_LEASH * factor
	 * / 2) of the home point.
	 */
	private boolean withinLeash(Actor target, int factor)
	{
		Sprite body = target.getSprite();
		int leash = (range > MIN_LEASH ? range : MIN_LEASH) * factor / 2;
		return Math.abs(body.x - getX()) + Math.abs(body.y - getY()) <= leash;
	}

	/**
	 * Whether target is where a blow (or a shot, for a ranged attacker) would reach it.
	 */
	private boolean inReach(Actor target)
	{
		Sprite body = target.getSprite();
		int dx = Math.abs(body.x - sprite.x);
		int dy = Math.abs(body.y - sprite.y);
		int reach = ranged ? shotReach() : MELEE_REACH;
		int side = ranged ? SHOT_SIDE : MELEE_SIDE;
		return dx <= reach && dy <= side || dy <= reach && dx <= side;
	}

	private int shotReach()
	{
		return range > 0 ? range : SHOT_REACH;
	}

	/**
	 * Turns to the foe and strikes: the attack action plays on the body, and a ranged attacker
	 * sends its shot. A monster's blow goes on the hero's lists, which GameCanvas tests against
	 * the hero and his pet; the pet's blows are tested through GameData.companion.
	 */
	private void startAttack(Actor target)
	{
		Sprite body = target.getSprite();
		int dir = GameCanvas.directionOf(body.x - sprite.x, body.y - sprite.y);
		if (dir >= 0) {
			turn(dir);
		}
		sprite.hasHit = false;
		attacking = true;
		attackState = 1;
		walking = false;
		sprite.setAction(ATTACK + direction, true);
		attackTicks = sprite.animation != null ? sprite.animation.getDuration(ATTACK + direction) + 1 : 1;
		if (ranged) {
			if (shot == null) {
				shot = new Sprite();
				shot.copyFrom(sprite);
			}
			shot.x = sprite.x;
			shot.y = sprite.y;
			shot.setAction(SHOT + direction, true);
			shot.hidden = false;
			shot.removed = false;
			shot.finished = false;
			shot.hasHit = false;
			shotDir = direction;
			shotFlying = true;
			if (team == 1) {
				GameCanvas.hero.addShot(sprite.enemyIndex);
			}
		} else if (team == 1) {
			GameCanvas.hero.addAttacker(sprite.enemyIndex);
		}
	}

	/**
	 * Goes one step toward (x, y) along the longer axis, or the other one when that is blocked;
	 * true when it moved.
	 */
	private boolean stepToward(int x, int y)
	{
		int dx = x - sprite.x;
		int dy = y - sprite.y;
		if (dx == 0 && dy == 0) {
			return false;
		}
		int dir = GameCanvas.directionOf(dx, dy);
		int along = dir < 2 ? Math.abs(dy) : Math.abs(dx);
		if (step(dir, Math.min(speed, along))) {
			return true;
		}
		int across = dir < 2 ? dx : dy;
		if (across == 0) {
			return false;
		}
		int other = dir < 2 ? (across > 0 ? 3 : 2) : (across > 0 ? 1 : 0);
		return step(other, Math.min(speed, Math.abs(across)));
	}

	/**
	 * One move of length pixels in direction dir through GameCanvas.computeMove (which may slide
	 * around a corner or shorten the move); the NPC faces dir. True when it moved.
	 */
	private boolean step(int dir, int length)
	{
		if (canvas == null || locked || length <= 0) {
			return false;
		}
		turn(dir);
		int oldSpeed = sprite.speed;
		sprite.speed = length;
		int move = canvas.computeMove(sprite, dir);
		sprite.speed = oldSpeed;
		if ((move & 0xFFF) == 0) {
			return false;
		}
		GameCanvas.applyMovement(this, move);
		movedThisStep = true;
		walking = true;
		return true;
	}

	private void turn(int dir)
	{
		direction = (byte) dir;
		facing = direction;
	}

	/**
	 * Next step of the path: a row {x, y} is walked to, a third entry is a pause in frames on
	 * arrival; after BLOCK_LIMIT blocked frames the walker goes on to the next row.
	 */
	private void walkPath()
	{
		if (pathDirty) {
			pathDirty = false;
			int best = Integer.MAX_VALUE;
			for (int i = 0; i < path.length; i++) {
				if (path[i].length < 2) {
					continue;
				}
				int dist = Math.abs(path[i][0] - sprite.x) + Math.abs(path[i][1] - sprite.y);
				if (dist < best) {
					best = dist;
					pathIndex = i;
				}
			}
		}
		if (pathWait > 0) {
			pathWait--;
			return;
		}
		if (pathIndex >= path.length) {
			pathIndex = 0;
		}
		short[] point = path[pathIndex];
		if (point.length < 2 || sprite.x == point[0] && sprite.y == point[1]) {
			pathWait = point.length > 2 ? point[2] : 0;
			pathIndex = (pathIndex + 1) % path.length;
			blocked = 0;
			return;
		}
		if (stepToward(point[0], point[1])) {
			blocked = 0;
		} else if (++blocked > BLOCK_LIMIT) {
			pathIndex = (pathIndex + 1) % path.length;
			blocked = 0;
		}
	}

	/**
	 * Wandering without a path: now and then the monster picks a direction or stands still; it
	 * turns back toward home when a step would take it beyond its radius.
	 */
	private void roam()
	{
		if (--wanderTicks <= 0) {
			int pick = GameCanvas.randomRange(0, 4);
			wanderDir = pick < 4 ? pick : -1;
			wanderTicks = GameCanvas.randomRange(20, 60);
		}
		if (wanderDir < 0) {
			return;
		}
		int radius = range > 0 ? range : ROAM_RADIUS;
		int nx = sprite.x + (wanderDir == 2 ? -speed : wanderDir == 3 ? speed : 0);
		int ny = sprite.y + (wanderDir == 0 ? -speed : wanderDir == 1 ? speed : 0);
		if (Math.abs(nx - homeX) + Math.abs(ny - homeY) > radius) {
			wanderDir = GameCanvas.directionOf(homeX - sprite.x, homeY - sprite.y);
			if (wanderDir < 0) {
				return;
			}
		}
		if (!step(wanderDir, speed)) {
			wanderTicks = 0;
		}
	}

	/**
	 * Puts the body in action, going on with it if it is already under way.
	 */
	private void show(int action)
	{
		sprite.setAction(action, false);
	}
}
