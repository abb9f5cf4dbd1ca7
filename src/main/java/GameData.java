/*
 * Holds the player hero's state and rules: the NPC dialogue table, inventory with equipment and
 * shortcut keys, experience and levelling, stats rebuilt from gear and companion bonuses, quest
 * records, and timed skill effects drawn from the shared Sprite.sprites. Most data flows in through a
 * few entry points (addItem, gainExp, applyEffect, the quest builder calls) and is read back
 * by GameCanvas and GameMenu through getters and public fields. Many fields are static and
 * shared with other screens, so their values outlive a single GameData instance. Some calls must
 * come in order: loadSkills before updateSkills, startQuest or updateQuest before the other quest
 * builders with setQuestHandInNpc last, selectQuest before completeQuest, and setUpEffectSprite
 * before playEffect.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameData extends Actor
{
	/**
	 * Current chapter (event) id, set by GameCanvas.startEvent and enterChapter before a script
	 * entry runs. The script's quest calls use it as the quest id, and h14 1 marks
	 * eventKey(eventId) completed.
	 */
	public static int eventId;

	/**
	 * Task rows that GameCanvas.enterChapter picks by index: [0] event id, [1] script entry,
	 * [2] map id (of the script file /SCRIPT_<id>.XSE). These are the rows of CHAPTERS in
	 * tools/world.py, which the world's talk sprites name.
	 */
	public static short[][] chapterTable = {{0, 100, 0}, {1, 110, 0}, {2, 120, 0}};

	/**
	 * Script entry run for a chapter: entries are numbered by event id.
	 */
	static int scriptForEvent(int event)
	{
		return event;
	}

	/**
	 * Script entry of a task row: column 1 of chapterTable.
	 */
	static int scriptForEntry(byte row)
	{
		return chapterTable[row][1];
	}

	public static int startLevel = 1;

	public static int mapIndex = 0;
	
	/**
	 * Row of eventTable read by getEventName, getEventId and triggerEvent; it is set elsewhere and
	 * must stay within the table.
	 */
	public static int eventIndex;
	
	/**
	 * Each row is {speaker, dialogue, optional numeric id}; only some rows carry the third column,
	 * and several speaker names repeat, so name comparisons in triggerEvent match every row with
	 * that name.
	 */
	private static String[][] eventTable = new String[][] {
		new String[]{ "凡克", "。。。", "0"},
		new String[]{ "提娜", "。。。", "1" },
		new String[]{ "雪儿", "。。。", "2"},
		new String[]{ "海德", "我还有重要的事情要做。", "9"},
		new String[]{ "普拉特", "小子有空帮大家接点赏金任务，现在是个赏金好季节。", "3"},
		new String[]{ "村长", "爷爷我是海之村的村长，将来提娜要接替我，让村民们快乐生活。", "5" },
		new String[]{ "雷鸣法师", "。", "8"},
		new String[]{ "炎卷法师", "。", "7"},
		new String[]{ "寒影法师", "。", "6"},
		new String[]{ "女神", "。", "4"},
		new String[]{ "商人", "作为冒险者，随便买点什么吧！"},
		new String[]{ "宠物管理员", "欢迎光临。我这里可以孵化宠物蛋，还可以交换当前宠物哦。"},
		new String[]{ "亚当斯", "夏洛娃，我爱你！" },
		new String[]{ "夏洛娃", "亚当斯，我爱你！" },
		new String[]{ "爱德华", "克鲁克镇是个年轻的小镇。一百多年前这里还是片森林，后来随着赏金猎人的增多，逐渐发展成了现在的镇。多一半的人都是中途停留的商旅人。"},
		new String[]{ "指路人", "。"},
		new String[]{ "金夫人", "我戴的项链是整个帕拉加大陆最昂贵的饰品。"},
		new String[]{ "沃特", "蘑古力豆可是个好东西。"},
		new String[]{ "蘑古力王子", "蘑古力王子。", "10"},
		new String[]{ "罗宾", "说起来，我的蜘蛛夹也不知道哪里去了。"},
		new String[]{ "骑士长", "。。。"},
		new String[]{ "骑士", "。。。" },
		new String[]{ "利库", "我和奥巴有了矛盾，就打上一架，之后我们还是最好的兄弟。" },
		new String[]{ "奥巴", "我和利库经常在一起大吃大喝，那是我们好兄弟间最快乐的时光。" },
		new String[]{ "商人", "挑选一件称心的武器吧！"},
		new String[]{ "宠物管理员", "欢迎光临。宠物忠诚度可以增加不同的属性，包括它的主人！"},
		new String[]{ "守护骑士", "索尔城堡西门通往禁锢之地。"},
		new String[]{ "骑士长", "维护威尔骑士团的荣誉！"},
		new String[]{ "守护骑士", "誓死守护索尔城堡！"},
		new String[]{ "阿珊迪", "有个雪人，是活的，这让我想到了我的孩子。"},
		new String[]{ "丹尼尔", "我喜欢朱尼尔妹妹，她老是被我欺负。"},
		new String[]{ "朱尼尔", "我讨厌丹尼尔哥哥，他老是欺负我。"},
		new String[]{ "凡妮莎", "法尔大陆短暂的秋天过后，就是数月的冰雪期。有没有试过午后安静的听着自己踩在雪地上的咯吱声？" },
		new String[]{ "渔民", "在海之岛的海上，打捞到宝物一点都不稀奇。" },
		new String[]{ "商人", "海之村的装备一级棒，别挑花眼啊。"},
		new String[]{ "宠物管理员", "欢迎光临。宠物忠诚度最大到7，可以获得隐藏属性哦！"},
		new String[]{ "哈利波娃", "海之村的女人都是游泳高手，我失恋的时候就下海与鲨鱼共舞。" },
		new String[]{ "珍妮", "这里有好多的海星，妈妈说它们死后就会成为天上的星星。" },
		new String[]{ "法兰姆", "海之岛只不过是赛菲珥海的一个小岛而已，将来有了大船，一定可以去更远的地方冒险。"},
		new String[]{ "可可力", "我要在椰树下做一只可爱的小熊猫猫。"},
		new String[]{ "制作人爷爷", "欢迎来到神秘的蘑菇小屋。我是制作人大川，记住，剧情通关后要来这里完成超级任务。现在你也可以直接进入我们的玩家社区，那里有众多玩家等着你，也可以和制作人员相互交流，并有机会获得官方珍藏T恤。"},
		new String[]{ "程序狂人", "如果你跟我说话，我就告诉你我是程序王小明。如果你再跟我说话，我就重复刚才的话。"},
		new String[]{ "策划小弟", "我是策划阿福。其实除了蘑菇小屋里可爱的工作人员，还有很多更无私的人为圣石记做了巨大贡献。尤其是阿木。最离不开的还是我们广大的圣粉。圣粉的意思是，疯狂的痴迷于圣石记玩家，嘎嘎。"},
		new String[]{ "场景壮男", "你好，我是场景设计蓝天。圣石记II的世界很庞大吧？实际上我还设计了更多地方。没事，下次就能见到。"},
		new String[]{ "美术小姐", "可不可以给我带去东京两个饭团。。。我是美术张小雨。"},
		new String[]{ "美术大叔", "真垃圾，是谁把我们扔在这里的，我要住我画的房子。我是美术青山。"}
	};

	public static int selectedId = -1;

	// Rows of {id, prerequisite, group, target}; values of 1000 and above are event keys
	public static short[][] questTable = {{0, 1000, 0, 3}, {1, 0, 0, 4}, {2, 1003, 1, 19}, {3, 1009, 2, 21}, {4, 1036, 0, 40},
			{5, 1018, 4, 33}, {6, 5, 5, 5}, {7, -1, -1, -1}, {8, -1, -1, -1}, {9, 0, 0, 12}, {10, 0, 0, 16},
			{11, 9, 0, 14}, {12, 1009, 2, 32}, {13, 12, 2, 27}, {14, 1009, 2, 22}, {15, 12, 3, 31}, {16, 3, 2, 29},
			{17, 13, 3, 26}, {18, 21, 5, 36}, {19, 5, 5, 39}, {20, 1014, 6, 37}, {21, 5, 5, 38}, {22, -1, -1, -1},
			{23, 1051, 8, 42}, {24, 23, 8, 43}, {25, 24, 8, 45}, {26, 25, 8, 44}, {27, 26, 8, 41}};

	/**
	 * Indexed by a quest target id in progressQuest to build the pickup message; entries repeat,
	 * so lookups must go by index, never by name.
	 */
	public static final String[] questTargetNames = {"魔蛋", "蝙蝠夹", "冰魔", "邪蜘蛛",
			"守护海螺", "蜂针", "蟹壳", "花瓣", "调查女神",
			"蘑古力王子", "法师塔魔石", "禁果", "珍珠",
			"黄蜂", "天使的竖琴", "冰之水晶",
			"吸血蜂的血", "布娃娃", "花粉", "石魔甲",
			"鲨鱼耳环", "第二个耳环", "食人花", "海星星",
			"石魔", "蘑古力", "冰魔", "封印粘液", "蟹壳",
			"食人花", "蘑古力"};

	/**
	 * When set and a battle companion exists, gainExp passes 80% of each experience gain on to
	 * it.
	 */
	public static boolean companionActive = false;

	/**
	 * Actor that receives the heal-over-time started by effect 39 and ticked in tickRegeneration.
	 */
	public Actor partner;
	/**
	 * Per-tick amount for the partner effect; partnerRegenTicks holds how many once-per-second
	 * ticks remain.
	 */
	private int partnerRegenAmount;
	private int partnerRegenTicks;
	/**
	 * Current display sprite; attachSprite makes it point back to this hero, and posX/posY are
	 * copied into it on every move.
	 */
	private Sprite sprite;
	/**
	 * Authoritative position; sprite.x and sprite.y mirror it through setPosition, moveX, moveY
	 * and switchSprite.
	 */
	private int posX;
	private int posY;

	/**
	 * Nine skills; the same index addresses skills, skillLevels, skillIcons, skillCharge,
	 * skillCooldowns and skillDescriptions.
	 */
	public static final String[] skillNames = {"音速之刺", "冲锋", "图腾之刃",
			"突袭", "跳斩", "魔剑之魂", "心灵沙漏", "狂暴",
			"复仇护盾"};
	/**
	 * Three damage values per skill, read at i*3, i*3+1 and i*3+2 by loadSkills, so the length
	 * must stay 27. Skill 1 at level 2 takes {25, 12, 0} plus 2 times growth {2, 4, 0}, giving
	 * {29, 20, 0}.
	 */
	public static final int[] skillBaseDamage = {0, 12, 20, 25, 12, 0, 25, 0, 20, 0, 22, 40, 35, 32, 0, 45, 0, 30, 0, 32, 60, 45,
			52, 0, 65, 0, 40};
	/**
	 * Per-level increment for the matching entry of skillBaseDamage.
	 */
	public static final int[] skillDamageGrowth = {0, 2, 4, 2, 4, 0, 4, 0, 2, 0, 2, 4, 2, 4, 0, 4, 0, 2, 0, 2, 4, 2, 4, 0, 4, 0, 2};
	/**
	 * Milliseconds copied into Skill.cooldown; getSkillRemaining turns them into whole seconds.
	 */
	private static long[] skillCooldowns = {4000L, 3000L, 1000L, 1000L, 6000L, 15000L, 25000L, 20000L, 20000L};
	public static final String[] skillDescriptions = {"快速刺击敌人。30％攻击力，并附加23％敏捷转化为伤害。每级+7％敏捷转化为伤害。",
			"施展冲刺一击。150％攻击力。每级+12％攻击力。",
			"召唤魔法剑，30％攻击力，并附加28％体力转化为伤害，持续5秒。每级+8％体力转化为伤害。",
			"快速攻击敌人两次。每级减少2点精力消耗。",
			"跳跃攻击，203％攻击力。每级+18％攻击力。",
			"20％几率出现剑魂一击，附加基础攻击力，持续30秒。每级+4％几率。",
			"时间暂停5秒。每级+1秒暂停时间。",
			"30秒暴走状态，122％攻击力。每级+5％攻击力。",
			"吸收50％伤害，反弹120％伤害，持续30秒。每级+40％反弹伤害。"};
	/**
	 * Copied into Skill.icon for each skill by loadSkills.
	 */
	private static byte[] skillIcons = {25, 27, 30, 24, 28, 31, 26, 29, 32};
	/**
	 * Copied into Skill.charge; getSkillCost reports it, reduced by level for skill index 3.
	 */
	private static byte[] skillCharge = {30, 20, 20, 25, 40, 35, 30, 25, 30};

	/**
	 * Facing from 0 to 3 the hero last stood in through standFacing.
	 */
	public int lastStandFacing;
	public Item weapon;
	private boolean stunned;
	private boolean blocking;
	public static boolean sceneFlag;
	public boolean moveFlag;
	public boolean hasPotion;
	public Sprite battleSprite;
	public boolean actionFlag = false;
	/**
	 * Levels gained but not yet converted into attribute and skill points; gainExp adds to it,
	 * growPointsOnLevel reads it, and clearPendingLevels empties it.
	 */
	private int pendingLevels = 0;
	/**
	 * First skillCount entries are live; removeSkillAt writes -1 into a freed tail slot.
	 */
	private int[] skillIds = new int[10];
	private int skillCapacity = 10;
	private int skillCount = 0;
	/**
	 * First itemCount entries are live; clearItems only resets the count.
	 */
	public short[] itemIds = new short[5];
	public int itemCapacity = 5;
	public int itemCount = 0;
	public byte stateTicks = 0;
	/**
	 * Slots 0 to 3 are equipment read by recalcStats; the bag occupies slots 4 onward and is
	 * addressed with a bag index by getBagItem.
	 */
	public static int bagSize = 30;
	public static int slotCount = 30 + 4;
	public Inventory[] slots = new Inventory[slotCount];
	/**
	 * Slot index placeItem writes into; addItem sets it to the first free slot right after
	 * compaction.
	 */
	public int emptySlot = 0;
	// Shortcut keys: [0] is 2 when bound to a bag item, [1] holds that bag index
	public static int[][] shortcuts = new int[8][2];
	public int selectedSlot = 0;
	/**
	 * Replaced in loadSkills by GameCanvas.skillLevels, so both refer to one array.
	 */
	public short[] skillLevels = new short[9];
	/**
	 * Empty until loadSkills fills all nine entries; updateSkills and getSkillCost dereference
	 * them.
	 */
	public Skill[] skills = new Skill[9];
	/**
	 * Time of the last once-per-second tick run by tickRegeneration.
	 */
	private long lastTick;
	public int gold = 100;
	/**
	 * Cumulative experience, compared against expForLevel thresholds, not reset on level-up.
	 */
	public int totalExp;
	public int attributePoints = 0;
	public int skillPoints = 0;
	public int luckBonus = 0;
	/**
	 * Bonus accumulators below are zeroed and rebuilt by recalcStats, then raised by applyEffect.
	 */
	private int goldBonus = 0;
	private int expBonus = 0;
	private int lifeSteal = 0;
	private int hpBonus;
	private int mpBonus;
	public int powerBonus;
	private int defenseBonus;
	public int constitutionBonus;
	public int agilityBonus;
	private int attackBonus;
	private int hitBonus;
	private int dodgeBonus;
	private int critRateBonus;
	private int critPowerBonus;
	/**
	 * Heal-over-time from effect 34: amount passed per tick and ticks left.
	 */
	private int regenAmount;
	private int regenTicks;
	/**
	 * Bases for getCritRate and getCritPower, set by newGame and initStats.
	 */
	private int baseCritRate;
	private int baseCritPower;
	// Entries are {type, id, quantity}
	public static Vector pendingItems = new Vector();
	/**
	 * Cumulative experience at the start of the current level and of the next one, cached by
	 * refreshLevelExp.
	 */
	private int levelExpStart;
	private int levelExpEnd;
	/**
	 * Active quest records; only the first questCount entries are used, and the array grows by 5
	 * when full.
	 */
	public Quest[] quests = new Quest[5];
	/**
	 * Ids of finished quests, the first completedCount entries are used.
	 */
	public short[] completedQuests = new short[5];
	public int questCapacity = 5;
	public int questCount = 0;
	public int completedCapacity = 5;
	public int completedCount = 0;
	/**
	 * Index into quests chosen by selectQuest; completeQuest does nothing while it is negative.
	 */
	private int activeQuest = -1;
	/**
	 * Set by updateQuest when the quest already exists, so the next setQuestHandInNpc writes to
	 * quests[activeQuest] instead of appending pendingQuest.
	 */
	private boolean replaceQuest = false;
	/**
	 * Record being assembled by startQuest and the setters that follow, until setQuestHandInNpc
	 * appends it.
	 */
	private Quest pendingQuest;
	public String objectiveHint;
	/**
	 * Indices into Sprite.sprites; effect sprites are searched from firstSpriteIndex up to
	 * spriteCapacity, and spawnIndex is a search cursor reset to firstSpriteIndex after each
	 * spawn.
	 */
	public static int heroEffectSpriteIndex;
	public static int ownerSpriteIndex;
	public static int firstSpriteIndex;
	public static int spawnIndex;
	public static int spriteCapacity;
	/**
	 * Rows are indexed by task id itself: [0] holds the running task id or 0, [1] the pool index
	 * of its sprite or -1.
	 */
	private static int[][] taskStates = new int[11][2];
	/**
	 * Per task: [0] frameTime at start, [1] duration in milliseconds; a task ends once elapsed
	 * time exceeds the duration.
	 */
	private static long[][] taskTimers = new long[11][2];
	/**
	 * Value stored by effect 41 and reported as effect 10 in updateEffects.
	 */
	public int itemStrikeValue;
	/**
	 * Reset to 0 at each applyEffect and set to 33, 34, 39, 40 or 41 when one of those types runs.
	 */
	public int lastEffectCode;
	/**
	 * Ring of 11 {type, value} pairs rebuilt each frame by updateEffects; the count wraps to
	 * 0 after the eleventh entry.
	 */
	private int[][] recentEffects = new int[11][2];
	private int recentEffectCount = 0;
	/**
	 * Seven of the eleven flags are used; setEffectFlag maps effect types onto them.
	 */
	private boolean[] effectFlags = new boolean[11];
	/**
	 * Cleared by hideHudValues and restored by showHudValues.
	 */
	boolean showHp = true;
	boolean showMp = true;
	boolean showExp = true;
	boolean showGold = true;
	/**
	 * Lazily created list of spawned sprites; resetAll hides them and drops the list.
	 */
	private static Vector sprites;
	/**
	 * Minion objects created by task 3, released when their sprite's lifetime becomes -1.
	 */
	private static Vector minions;
	/**
	 * Result of the last chance roll for effect type 6 in recordEffect.
	 */
	public static boolean grantedBonus = false;
	/**
	 * Shared buffer returned by getDirection, so callers must read it before the next call.
	 */
	private short[] dirDelta = new short[2];
	private Sprite effectSprite;
	private int effectMode;
	/**
	 * Rows 0 to 3 are the three combo strikes per facing used by nextComboAction, row 4 is indexed
	 * by getDirectionOrFacing in getHurtAction, and row 8 supplies setIdleAnim's animation.
	 */
	public static final byte[][] heroActions = {{8, 9, 10}, {14, 15, 16}, {20, 21, 22}, {26, 27, 28}, {12, 18, 24, 30},
			{13, 19, 25, 31}, {32, 33, 34, 35}, {36, 37, 38, 39}, {40}, {41}};
	private int comboStep = 0;
	private int comboTimer = 0;
	private boolean comboWindowOpen = false;
	private boolean comboHeld = false;

	/**
	 * Chapter id (data[1]) of the trigger sprite the hero set off last; GameCanvas passes it to
	 * startEvent.
	 */
	public static int triggerEventId;
	/**
	 * NPC id (data[1], a row of eventTable) of the talk sprite the hero touches; getRequestText
	 * reads it.
	 */
	public static int talkNpcId;
	/**
	 * The HUD shows the pet's portrait and hp bar while this is set and a pet is out.
	 */
	public static boolean partnerEnabled = true;
	/**
	 * Raised by GameCanvas after a new game, a load and every map load; the next update sets the
	 * hero's effect sprites up for the new sprite set and clears it.
	 */
	public static boolean refresh;
	/**
	 * While set, the next attack first plays effect 6 over the hero; GameCanvas clears it.
	 */
	public static boolean firstAttackFlash;
	/**
	 * While set, the objective key (*) also turns the hero to face down and drops the action lock.
	 */
	public static boolean debug;
	/**
	 * Together with showTutorial, hides the pet's body when a map loads.
	 */
	public static boolean tutorialDone;

	/**
	 * Story stage named by the last scripted map change (CommandDispatcher op 26); kept in save
	 * record 5.
	 */
	public int stage;
	/**
	 * Shortcut page, 0 or 1: keys 1, 3, 7 and 9 use rows (shortcutPage << 2) to
	 * (shortcutPage << 2) + 3 of shortcuts.
	 */
	public int shortcutPage;
	/**
	 * Skills, items and walking are allowed while these are set ("无法使用技能！", "无法使用道具！",
	 * "无法移动！" otherwise); the map scripts switch them with setParam.
	 */
	public boolean canUseSkill = true;
	public boolean canUseItems = true;
	public boolean canMoveNow = true;
	/**
	 * The confirm key attacks while this is set.
	 */
	public boolean canAttack = true;
	/**
	 * Worked out by update: true while the hero can act, that is neither hurt nor dead.
	 */
	public boolean canAct;
	/**
	 * Input lock, worked out by GameCanvas at the end of every frame.
	 */
	public boolean locked;
	/**
	 * Direction (0 up, 1 down, 2 left, 3 right) of the walk that pushes the camera at the view
	 * edge, or -1.
	 */
	public int moveDir = -1;
	/**
	 * Facing a locked action started in: the dash runs along it and the hero stands in it when
	 * the action ends. It follows facing while no locked action runs.
	 */
	public int heading;
	/**
	 * Effect code (lastEffectCode) of the item a shortcut key used last: 41 starts an item
	 * strike, 39 also heals the pet; -1 for none.
	 */
	public int lastItemEffect = -1;
	/**
	 * 41 while an item strike (effect 41) waits to land, -1 otherwise; itemStrikeDamage is its
	 * damage.
	 */
	public int pendingStrikeEffect = -1;
	public int itemStrikeDamage;
	/**
	 * getSkillValue of each skill index, brought up to date by update; index 6 is the time stop
	 * in milliseconds.
	 */
	public int[] skillValues = new int[9];
	/**
	 * Enemy the hero fights: Npc code sets it when the hero's blow lands. A boss pays its rewards
	 * only while it is this target.
	 */
	public Actor lockedTarget;
	/**
	 * The pet's body (partner, the map's last sprite); companion is the same Npc while it fights,
	 * that is while a live pet is out in attack mode, and null otherwise.
	 */
	public Npc pet;
	public Npc companion;
	/**
	 * The map's actors and the pet's body take part in play (GameCanvas.refreshUnits, loadStage).
	 */
	public boolean withCompanion = true;
	/**
	 * Together with tutorialDone, hides the pet's body when a map loads.
	 */
	public boolean showTutorial;
	/**
	 * Action (currentAction) the hero was in when a trigger took over, and the talk sprite that
	 * did; both are forgotten once the hero is free again. Door sprites only open while it is 0.
	 */
	public int pendingAction;
	public Sprite pendingSprite;
	/**
	 * Sprite a script acts on (CommandDispatcher op 10); cleared when a map loads.
	 */
	public Sprite target;
	/**
	 * Set from the mounted argument of GameCanvas.requestMapChange: after the map change the hero
	 * keeps the facing he stood in (mount) instead of facing up.
	 */
	public boolean mounted;
	/**
	 * True for a game started new, false for a loaded one.
	 */
	public boolean freshStart;

	/**
	 * Numbered action (1 to 9 = skill index + 1) started by startAction, 0 when none runs.
	 */
	private int currentAction;
	/**
	 * A plain strike of the attack combo (startComboStrike) is under way.
	 */
	private boolean striking;
	/**
	 * Set by onDeath and cleared by revive, so the death check asks for the death panel once.
	 */
	private boolean dead;
	/**
	 * Cleared by GameCanvas while a map loads; enter sets it again.
	 */
	private boolean active = true;
	/**
	 * Indices into GameCanvas.enemies of the enemies attacking the hero: attackers strike with
	 * their own body, shots with a separate sprite; the first attackerCount and shotCount entries
	 * are used.
	 */
	private int[] attackers = new int[4];
	private int attackerCount;
	private int[] shots = new int[4];
	private int shotCount;
	/**
	 * Frame time of the last update, to give the cooldowns the time that has passed.
	 */
	private long lastFrameTime;
	
	public static String getEventName()
	{
		return eventTable[eventIndex][0];
	}
	
	/**
	 * Parses the optional third column, so a row holding "9" yields 9, and a row with only two
	 * columns yields -1.
	 */
	public static int getEventId()
	{
		if (eventTable[eventIndex].length > 2 && eventTable[eventIndex][2] != null) {
			return Integer.parseInt(eventTable[eventIndex][2]);
		}
		
		return -1;
	}
	
	/**
	 * Opens the dialogue menu with the speaker, line and id of the current row and raises
	 * GameCanvas flags; a few speaker names raise one more flag each.
	 */
	public final void triggerEvent()
	{
		// Moves the message box off screen before the dialogue menu opens.
		GameCanvas.dialogSource = -101;
		
		if (eventTable[eventIndex].length > 1) {
			String eventMessage = eventTable[eventIndex][1];
			
			GameMenu.showDialog(GameData.getEventName(), eventMessage, getEventId());
			GameCanvas.dialogOpen = true;
			GameCanvas.controlLocked = true;
			
			if (getEventName().equals("商人")) {
				GameCanvas.shopPending = true;
			} else if (getEventName().equals("宠物管理员")) {
				GameCanvas.petStoragePending = true;
			} else if (GameData.getEventName().equals("制作人爷爷")) {
				GameCanvas.communityPromptPending = true;
			}
		}
	}
	
	/**
	 * Pads the shown number to two digits: id 0 gives "Q01", 8 gives "Q09", 9 gives "Q10".
	 */
	public static String formatQuestId(int questId)
	{
		return questId < 9 ? ("Q0" + (questId + 1)) : ("Q" + (questId + 1));
	}
	
	/**
	 * Same padding as formatQuestId with an E prefix.
	 */
	public static String formatEventId(int eventId)
	{
		return eventId < 9 ? ("E0" + (eventId + 1)) : ("E" + (eventId + 1));
	}

	/**
	 * Offsets an event id by 1000 so it can share the prerequisite column of questTable with quest
	 * ids; event 9 becomes 1009.
	 */
	public static int eventKey(int eventId)
	{
		return eventId + 1000;
	}

	/**
	 * Offsets x by the second direction component times 20; facing 0 gives a delta of {0, -1}, so
	 * x becomes posX + 20.
	 */
	public final int getSpawnX()
	{
		short[] direction = getDirection(super.direction);
		return posX - direction[1] * 20;
	}
	
	/**
	 * Offsets y by the first direction component times 10; facing 2 gives {-1, 0}, so y becomes
	 * posY + 10.
	 */
	public final int getSpawnY()
	{
		short[] direction = getDirection(super.direction);
		return posY - direction[0] * 10;
	}
	
	public final Sprite getSprite()
	{
		return sprite;
	}
	
	public final int getReach()
	{
		return 0;
	}
	
	/**
	 * Refills energy to maxEnergy, mirrors it into the sprite gauge and passes it to
	 * GameCanvas.setScrollStepBase.
	 */
	public final void refillEnergy()
	{
		sprite.speed = super.energy = maxEnergy;
		GameCanvas.setScrollStepBase(super.energy);
	}
	
	/**
	 * With energy 4, a hit of 1 leaves 3 and updates speed; a hit of 4 or more clamps energy to 0
	 * without a setScrollStepBase call.
	 */
	public final void drainEnergy(int amount)
	{
		if (amount < super.energy) {
			sprite.speed = super.energy -= amount;
			GameCanvas.setScrollStepBase(sprite.speed);
		} else {
			sprite.speed = super.energy = 0;
		}
	}
	
	/**
	 * The argument is ignored; the gauge is set to 16.
	 */
	public final void resetSpriteSpeed(int idleAmount)
	{
		sprite.speed = 16;
	}
	
	/**
	 * Builds the item and overwrites slots[emptySlot], so the caller must point emptySlot at a
	 * free slot first. For type 1 a fixed model id from Inventory.fixedModelId wins when it is 0
	 * or more; otherwise the default model id is used.
	 */
	public final void placeItem(int type, int id)
	{
		Inventory item = Inventory.create(type, id);
		short modelId = Inventory.defaultModelId(type, id);
		if (type == 1) {
			byte fixedModelId = Inventory.fixedModelId(id);
			if (fixedModelId > -1) {
				item.setModelId(fixedModelId);
			} else {
				item.setModelId(modelId);
			}
		}
		slots[emptySlot] = item;
	}
	
	public final void initWithSprite(Sprite sprite)
	{
		attachSprite(sprite);
		// Facing comes from the sprite's action modulo 4, so action 6 gives direction 2.
		direction = (byte) (sprite.animAction % 4);
	}
	
	public GameData()
	{
	}

	public GameData(Sprite sprite)
	{
		attachSprite(sprite);
		actionState = 0;
		direction = (byte) (sprite.animAction % 4);
	}

	/**
	 * Appends the item's info id at position skillCount.
	 */
	public final void addSkill(Item item)
	{
		if (skillCount >= skillCapacity) {
			skillIds = ColorMath.growArray(skillIds, skillCount, 10);
			skillCapacity = skillCount + 10;
		}
		skillIds[skillCount] = item.getInfo().id;
		skillCount++;
	}

	/**
	 * Shifts later ids left and writes -1 into the vacated tail slot: ids [5, 7, 9] with index 0
	 * become [7, 9, -1] and the count drops to 2. The index must be below skillCount.
	 */
	public final void removeSkillAt(int index)
	{
		if (index < skillCount - 1) {
			skillIds[index] = -1;
			System.arraycopy(skillIds, index + 1, skillIds, index, skillCount - index - 1);
			skillIds[skillCount - 1] = -1;
			skillCount--;
		} else {
			skillIds[index] = -1;
			skillCount--;
		}
	}

	/**
	 * Only the count is reset; old ids stay in the array until overwritten.
	 */
	public final void clearSkills()
	{
		skillCount = 0;
	}

	public final int getSkillCount()
	{
		return skillCount;
	}

	public final int getSkillAt(int index)
	{
		return skillIds[index];
	}

	/**
	 * Appends the item's info id at position itemCount, like addSkill.
	 */
	public final void addItemEntry(Item item)
	{
		if (itemCount >= itemCapacity) {
			itemIds = ColorMath.growArray(itemIds, itemCount, 5);
			itemCapacity = itemCount + 5;
		}
		itemIds[itemCount] = (short) item.getInfo().id;
		itemCount++;
	}

	public final void clearItems()
	{
		itemCount = 0;
	}

	public final int getItemCount()
	{
		return itemCount;
	}

	public final int getItemAt(int index)
	{
		return itemIds[index];
	}

	/**
	 * Returns direction while it is one of the four facings 0 to 3, otherwise falls back to
	 * facing.
	 */
	public final byte getDirectionOrFacing()
	{
		switch (direction) {
			case 0:
			case 1:
			case 2:
			case 3:
				return direction;
			default:
				return facing;
		}
	}
	
	public final void setBlocking(boolean blocking)
	{
		this.blocking = blocking;
	}
	
	public final boolean isBlocking()
	{
		return blocking;
	}
	
	public final boolean isStunned()
	{
		return stunned;
	}
	
	public final void setStunned(boolean stunned)
	{
		this.stunned = stunned;
	}

	/**
	 * Each facing uses animation dir * 2 on Sprite.sprites[0]; other values change nothing.
	 */
	public final void standFacing(int dir)
	{
		switch (dir) {
			case 0:
				lastStandFacing = 0;
				setFacing(0);
				switchSprite(Sprite.sprites[0], 0, true);
				break;
			case 1:
				lastStandFacing = 1;
				setFacing(1);
				switchSprite(Sprite.sprites[0], 2, true);
				break;
			case 2:
				lastStandFacing = 2;
				setFacing(2);
				switchSprite(Sprite.sprites[0], 4, true);
				break;
			case 3:
				lastStandFacing = 3;
				setFacing(3);
				switchSprite(Sprite.sprites[0], 6, true);
				break;
		}
	}
	
	/**
	 * Sets direction as well as facing to dir.
	 */
	public final void setFacing(int dir)
	{
		stateTicks = 0;
		direction = (byte) dir;
		facing = direction;
	}
	
	/**
	 * Links the sprite back to this hero, marks it kind 1 and starts its gauge at the current
	 * energy.
	 */
	public final void attachSprite(Sprite sprite)
	{
		this.sprite = sprite;
		this.sprite.owner = this;
		this.sprite.kind = 1;
		this.sprite.speed = energy;
	}
	
	public final void setPosition(int x, int y)
	{
		sprite.x = posX = x;
		sprite.y = posY = y;
	}
	
	public final Sprite getHeroSprite()
	{
		return sprite;
	}
	
	public final void moveX(int dx)
	{
		sprite.x = (posX += dx);
	}
	
	public final void moveY(int dy)
	{
		sprite.y = (posY += dy);
	}
	
	public final int getPosX()
	{
		return posX;
	}
	
	public final int getPosY()
	{
		return posY;
	}
	
	/**
	 * Fixed body height; half of it, 18, places popups and mid-body effects.
	 */
	public final int getHeight()
	{
		return 37;
	}

	public final byte getStateIndex()
	{
		return facing;
	}

	/**
	 * When the sprite changes, the old one is hidden and the new one placed at posX/posY, since
	 * attachSprite does not copy position; the animation is then set on whichever sprite is
	 * current.
	 */
	public final void switchSprite(Sprite newSprite, int action, boolean restart)
	{
		if (sprite != newSprite) {
			sprite.hidden = true;
			newSprite.hidden = false;
			attachSprite(newSprite);
			sprite.x = posX;
			sprite.y = posY;
		}

		sprite.setAction(action, restart);
	}

	/**
	 * Row 4 has four entries, one per value getDirectionOrFacing can return.
	 */
	public final int getHurtAction()
	{
		return heroActions[4][getDirectionOrFacing()];
	}

	public static boolean canEquip(Inventory ctrl)
	{
		int type = ctrl.type();
		return Inventory.isEquipmentType(type);
	}

	public static boolean isSingle(Inventory ctrl)
	{
		// Asks Inventory.isSingle with the item's type and id.
		return Inventory.isSingle(ctrl.type(), ctrl.id());
	}

	public final Inventory getSlot(int index)
	{
		return slots[index];
	}

	/**
	 * Copies the bag item at bagIndex into raw slot slot without the bag offset, so bag item 0
	 * with slot 2 lands in equipment slot 2; the bag entry keeps its reference.
	 */
	public final void equipFromBag(int bagIndex, int slot)
	{
		slots[slot] = getBagItem(bagIndex);
	}

	public final Inventory peekSlot(int index)
	{
		return slots[index];
	}

	/**
	 * Bag index 0 maps to slots[4], index 29 to slots[33].
	 */
	public final Inventory getBagItem(int index)
	{
		return slots[index + 4];
	}

	public final void setBagItem(Inventory ctrl, int index)
	{
		slots[index + 4] = ctrl;
	}

	/**
	 * Frees the item's shortcut key before dropping it; the slot must hold an item because
	 * unlinkSlot reads its shortcut.
	 */
	public final void removeBagItem(int index)
	{
		unlinkSlot(slots[index + 4]);
		slots[index + 4] = null;
	}

	/**
	 * Integer division, so a price of 57 gives 5.
	 */
	public static int getSellPrice(Inventory ctrl)
	{
		return ctrl.getPrice() / 10;
	}
	
	/**
	 * Starts a fresh key table and binds key 0 to bag item 0, which must exist.
	 */
	public final void initShortcuts()
	{
		shortcuts = null;
		shortcuts = new int[8][2];
		shortcuts[0][0] = 2;
		shortcuts[0][1] = 0;
		getBagItem(0).shortcutSlot = 0;
	}
	
	/**
	 * Releases the key bound to this item, leaving the item's own shortcutSlot field unchanged.
	 */
	public static void unlinkSlot(Inventory ctrl)
	{
		if (ctrl.shortcutSlot != -1) {
			shortcuts[ctrl.shortcutSlot][0] = 0;
			shortcuts[ctrl.shortcutSlot][1] = -1;
		}
	}
	
	/**
	 * Clears the item side of a key bound to the bag (type 2) with a valid index; the key table
	 * row is left as it is.
	 */
	public final void clearLink(int keyIndex)
	{
		if (shortcuts[keyIndex][0] == 2) {
			int bagIndex = shortcuts[keyIndex][1];
			if (bagIndex > -1) {
				getBagItem(bagIndex).shortcutSlot = -1;
			}
		}
	}

	/**
	 * Restores each bound bag item's shortcut from the key table, the reverse direction of
	 * rebuildShortcuts.
	 */
	public final void relinkSlots()
	{
		for (int i = 0; i < shortcuts.length; i++) {
			if (shortcuts[i][0] == 2) {
				int slotId = shortcuts[i][1];
				if (getBagItem(slotId) != null) {
					getBagItem(slotId).shortcutSlot = (byte) i;
				}
			}
		}
	}

	/**
	 * Rewrites the key table from the items' shortcutSlot fields, with newIndex tracking the bag
	 * index; an item at slots[7] holding key 2 makes shortcuts[2] = {2, 3}. Keys whose item is
	 * gone keep their old row.
	 */
	private void rebuildShortcuts()
	{
		int newIndex = 0;
		for (int i = 4; i < slotCount; i++, newIndex++) {
			if (slots[i] != null && slots[i].shortcutSlot != -1) {
				shortcuts[slots[i].shortcutSlot][0] = 2;
				shortcuts[slots[i].shortcutSlot][1] = newIndex;
			}
		}
	}
	
	/**
	 * Runs at most one tick per call once more than 1000 ms have passed, and stores currentTime as
	 * the new base, so a long gap yields a single tick.
	 */
	public final void tickRegeneration(long currentTime)
	{
		if (currentTime - lastTick > 1000L) {
			if (regenTicks > 0) {
				regenTicks--;
				// Passes the negated per-tick amount to changeHp and shows a popup at half body
				// height.
				changeHp(-regenAmount);
				showPopup(POPUP_HEAL, -(getHeight() >> 1));
			}
			if (partner != null && partnerRegenTicks > 0) {
				partnerRegenTicks--;
				if (partner != null) {
					partner.changeHp(-partnerRegenAmount);
					partner.showPopup(POPUP_HEAL, -(partner.getHeight() >> 1));
				}
			}
			// Every tick also restores 5 MP, clamped by healMp.
			healMp(5);
			lastTick = currentTime;
		}
	}

	/**
	 * Needs loadSkills first; every skill and the item timers in Inventory advance by the same
	 * delta.
	 */
	public final void updateSkills(long deltaTimeMs)
	{
		for (int i = 0; i < 9; i++) {
			skills[i].update(deltaTimeMs);
		}
		Inventory.tick(deltaTimeMs);
	}

	public final int getSkillCost(int skillId)
	{
		// Skill index 3 loses 2 charge per level, floored at 0: charge 25 at level 3 gives 19.
		if (skillId + 1 == 4) {
			int baseCost = skills[skillId].charge;
			int cost = baseCost - (skillLevels[skillId] << 1);
			return cost > 0 ? cost : 0;
		}
		return skills[skillId].charge;
	}

	public final int getSkillRemaining(int skillId)
	{
		// Whole seconds, truncated, so 2999 ms reads as 2.
		return (int)(skills[skillId].cooldown / 1000L);
	}

	/**
	 * Returns the skill's level entry from skillLevels.
	 */
	public final int getSkillLevel(int skillId)
	{
		return skillLevels[skillId];
	}

	/**
	 * The value is scaled by expBonus percent, added to totalExp, and levels are raised while the
	 * next threshold is reached. With totalExp 10 at level 1, a gain of 30 makes 40, which passes
	 * 35 for level 2 but not 80 for level 3, so one pending level is added. The cached bounds of
	 * refreshLevelExp are not updated here.
	 */
	public final int gainExp(int exp)
	{
		if (super.level >= 99) return 0;

		// Percentage scaling, so 50 with a bonus of 20 gives 60.
		int total = exp * (100 + expBonus) / 100;
		totalExp += Math.abs(total);
		
		if (companionActive && EntityManager.current() != null && !EntityManager.isDead) {
			// The companion gets 80% of the gain, at least 1.
			int bonus = total * 80 / 100;
			if (bonus <= 0) {
				bonus = 1;
			}
			EntityManager.current().gainExp(bonus);
		}
		
		int afterCount = 0;

		if (super.level < 99) {
			int prevLevel = level;
			while (totalExp >= expForLevel(level + 1)) {
				level++;
			}
			if (prevLevel < level) {
				afterCount = level - prevLevel;
			}
		}

		pendingLevels += afterCount;
		return total;
	}

	public final void addGold(int amount)
	{
		// The sign is dropped, so negative amounts also add.
		gold += Math.abs(amount);
	}

	public final void spendGold(int amount)
	{
		// The sign is dropped and gold is not floored at zero.
		gold -= Math.abs(amount);
	}

	/**
	 * Each queued {type, id, quantity} goes through addItem, and the whole list is
	 * cleared afterwards whatever addItem returns.
	 */
	public final void flushPendingItems()
	{
		if (pendingItems.size() > 0) {
			for (int i = 0; i < pendingItems.size(); i++) {
				int[] entry = (int[]) pendingItems.elementAt(i);
				addItem(entry[0], entry[1], entry[2]);
			}
			pendingItems.removeAllElements();
			return;
		}
	}

	/**
	 * Adds an item to the inventory, attempting to stack with an existing
	 * item of the same type and id if possible.
	 */
	public final boolean addItem(int type, int id, int quantity)
	{
		// Compaction packs bag items at the front, so the free count also locates the first empty
		// slot: with 28 items in slots 4 to 31 the count is 2 and emptySlot becomes 32. A full bag
		// returns false and adds nothing.
		int compactCount = compactSlots();
		if (compactCount > 0) {
			emptySlot = slotCount - compactCount;
			int limit = emptySlot + 1;
			boolean stacked = false;

			// Only type 0 items that Inventory.isSingle rejects stack, onto an existing stack with
			// the same id whose count stays below 100 after adding.
			if (type == 0 && !Inventory.isSingle(type, id)) {
				for (int i = 4; i < limit; i++) {
					Inventory item = slots[i];
					if (item != null && item.type() == 0 && id == item.id() && item.count() + quantity < 100) {
						item.addCount(quantity);
						stacked = true;
						break;
					}
				}
			}

			if (!stacked) {
				placeItem(type, id);
				slots[emptySlot].setCount(quantity);
			}

			return true;
		}
		return false;
	}

	/**
	 * Scans equipment slots as well as the bag, matching both type and id.
	 */
	public final boolean hasItem(int type, int id)
	{
		for (int i = 0; i < slotCount; i++) {
			if (slots[i] != null && slots[i].type() == type && slots[i].id() == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes empty inventory slots by shifting items forward, then rebuilds the shortcuts.
	 * Returns the number of free bag slots.
	 */
	public final int compactSlots()
	{
		// sourceIdx reads and targetIdx writes; when a gap has been passed, the rest of the array
		// shifts down to targetIdx in one copy and the vacated tail is nulled. With an item in
		// slot 4, a gap at 5 and an item at 6, the second item moves to 5 and the result is 34 - 6
		// = 28 free slots. The key table is rebuilt because bag indices change.
		int sourceIdx = 4;
		int targetIdx = 4;

		for (int scanIdx = 4; scanIdx < slotCount; scanIdx++) {
			if (slots[sourceIdx] == null) {
				// Skip the gap
				sourceIdx++;
				continue;
			}

			if (sourceIdx != targetIdx) {
				// Shift remaining items forward to fill the gap
				System.arraycopy(slots, sourceIdx, slots, targetIdx, slotCount - sourceIdx);
				// Clear the tail that was left behind
				int oldTail = slotCount - (sourceIdx - targetIdx) - 1;
				for (int clear = slotCount - 1; clear > oldTail; clear--) {
					slots[clear] = null;
				}
				sourceIdx = targetIdx;
			}
			targetIdx++;
			sourceIdx++;
		}

		rebuildShortcuts();
		return slotCount - targetIdx;
	}

	/**
	 * Swaps two items or stacks them if they share the same id and type.
	 */
	public final void swapOrMerge(int sourceSlot, int targetSlot)
	{
		// Swaps when the target is empty, is equipment, or differs in id or type; the target is
		// checked for null first, so an empty target never needs its id read.
		if (getBagItem(targetSlot) == null || Inventory.isUnstackable(getBagItem(targetSlot))
			|| getBagItem(sourceSlot).id() != getBagItem(targetSlot).id()
			|| getBagItem(sourceSlot).type() != getBagItem(targetSlot).type()) {
			// Different or unstackable items — just swap
			Inventory temp = slots[sourceSlot + 4];
			slots[sourceSlot + 4] = slots[targetSlot + 4];
			slots[targetSlot + 4] = temp;
			rebuildShortcuts();
			return;
		}

		// Merges only type 0 stacks below 99; a target of 90 and a source of 15 leaves 9 of space,
		// so the target reaches 99 and the source keeps 6.
		if (getBagItem(sourceSlot).type() == 0 && getBagItem(targetSlot).count() < 99) {
			int space = 99 - getBagItem(targetSlot).count();
			if (getBagItem(sourceSlot).count() <= space) {
				Inventory source = getBagItem(sourceSlot);
				Inventory target = getBagItem(targetSlot);
				// Carry the source's shortcut over to the merged stack
				if (target.shortcutSlot == -1) {
					target.shortcutSlot = source.shortcutSlot;
					// The source gives its key up, so removing it below leaves the key bound.
					source.shortcutSlot = -1;
					if (target.shortcutSlot != -1) {
						shortcuts[target.shortcutSlot][1] = targetSlot;
					}
				}
				getBagItem(targetSlot).addCount(getBagItem(sourceSlot).count());
				removeBagItem(sourceSlot);
			} else {
				getBagItem(targetSlot).addCount(space);
				getBagItem(sourceSlot).setCount(getBagItem(sourceSlot).count() - space);
			}
		}
	}

	/**
	 * New game values give 140 + 20 * 3 + 0 = 200.
	 */
	public final int getCritPower()
	{
		return baseCritPower + getAgility() * 3 + critPowerBonus;
	}

	public final int getCritRate()
	{
		return baseCritRate + critRateBonus;
	}

	public final int getAgility()
	{
		return super.agility + agilityBonus;
	}

	public final int getConstitution()
	{
		return constitution + constitutionBonus;
	}

	public final boolean hasPendingLevels()
	{
		return pendingLevels > 0;
	}

	public final void clearPendingLevels()
	{
		pendingLevels = 0;
	}

	/**
	 * Scales the value down by one percent per level and adds 1: 100 at level 10 gives 91, doubled
	 * to 182 when ownedFlags[1] is -1. The experience actually granted is queued as reward message
	 * 5.
	 */
	public final void gainKillExp(int exp)
	{
		int scaled = exp * (100 - super.level) / 100 + 1;
		if (GameCanvas.ownedFlags[1] == -1) {
			scaled <<= 1;
		}
		GameCanvas.queueRewardMessage(5, gainExp(scaled));
	}

	private void refreshLevelExp()
	{
		// Both bounds come from expForLevel, so getLevelExp and getLevelExpSpan stay stale until
		// this runs.
		levelExpStart = expForLevel(super.level);
		levelExpEnd = expForLevel(super.level + 1);
	}

	public final int getLevelExp()
	{
		// Clamped at 0 when totalExp sits below the current level's start.
		int gained = totalExp - levelExpStart;
		if (gained < 0) {
			gained = 0;
		}
		return gained;
	}

	public final int getLevelExpSpan()
	{
		return levelExpEnd - levelExpStart;
	}

	// Total experience required to reach a given level
	private int expForLevel(int level)
	{
		// level(level+1)(level+5) is always divisible by 6, so the division is exact: level 1 needs
		// 10, level 2 needs 35, level 3 needs 80, level 99 needs 858000.
		int result = (level * (level + 1) * (level + 5)) * 5 / 6;
		return result;
	}

	/**
	 * Gives 3 attribute points per pending level and 1 skill point per odd level reached: going
	 * from level 2 to 5 adds 9 attribute points and (6/2) - (3/2) = 2 skill points. pendingLevels
	 * is left for clearPendingLevels.
	 */
	public final void growPointsOnLevel()
	{
		attributePoints += pendingLevels * 3;

		int medium = super.level - pendingLevels;
		int extra = (super.level + 1) / 2 - (medium + 1) / 2;
		if (extra > 0) {
			skillPoints += extra;
		}
	}

	/**
	 * Rebuilds the same totals growPointsOnLevel would have added from level 1, plus ownedFlags[3]
	 * bonuses: level 5 with flag 0 gives 12 attribute points and 3 - 1 = 2 skill points.
	 */
	public final void resetStats()
	{
		constitution = 25;
		super.agility = 20;
		power = 12;
		attributePoints = (super.level - 1) * 3 + GameCanvas.ownedFlags[3] * 10;

		int defFromLevel = (super.level + 1) / 2;
		int defFromFlags = (1 + 1) / 2;
		skillPoints = defFromLevel - defFromFlags + GameCanvas.ownedFlags[3];

		recalcStats();
	}

	public final void newGame()
	{
		super.level = 1;
		gold = 100;
		// Starting experience equals the level 1 threshold of 10, so progress inside the level
		// starts at 0.
		totalExp = expForLevel(level);
		refreshLevelExp();
		attributePoints = 0;
		skillPoints = 0;
		constitution = 25;
		super.agility = 20;
		power = 12;

		baseCritRate = 5;
		baseCritPower = 140;
		super.energy = 4;
		maxEnergy = super.energy;
		GameCanvas.setScrollStepBase(super.energy);
	}

	public final void clearEffectIds()
	{
		for (int i = 0; i < 3; i++) {
			// Marks the first three effect ids of the actor as unused.
			effectIds[i] = -1;
		}
	}

	/**
	 * Like newGame's stat setup but with caller-given base values and a base crit power of 150;
	 * level and experience are left unchanged.
	 */
	public final void initStats(int baseConstitution, int baseAgility, int basePower)
	{
		constitution = baseConstitution;
		super.agility = baseAgility;
		power = basePower;
		baseCritRate = 5;
		baseCritPower = 150;
		super.energy = 4;
		maxEnergy = super.energy;
		GameCanvas.setScrollStepBase(super.energy);
		refreshLevelExp();
	}

	public final int getMaxHp()
	{
		return maxHp + hpBonus;
	}

	public final int getMaxMp()
	{
		return super.maxMp + mpBonus;
	}

	public final int getAttack()
	{
		return super.attack + attackBonus;
	}

	public final int getDefense()
	{
		return defense + defenseBonus;
	}

	public final int getHitRate()
	{
		// Base hit rate is 100 plus bonuses.
		return 100 + hitBonus;
	}

	public final int getDodge()
	{
		// Base dodge is 5 plus bonuses.
		return 5 + dodgeBonus;
	}

	/**
	 * Rebuilds every bonus from the four equipment slots and the companion, then derives maxima
	 * and clamps current HP and MP. Order matters: types 16 and 17 take a percentage of the value
	 * built so far, and type 9 overwrites instead of adding.
	 */
	public final void recalcStats()
	{
		// Reset all bonus accumulators to zero before recalculation
		hpBonus = 0;
		mpBonus = 0;
		powerBonus = 0;
		defenseBonus = 0;
		constitutionBonus = 0;
		agilityBonus = 0;
		attackBonus = 0;
		hitBonus = 0;
		dodgeBonus = 0;
		critRateBonus = 0;
		critPowerBonus = 0;
		luckBonus = 0;
		goldBonus = 0;
		expBonus = 0;
		lifeSteal = 0;

		Inventory gear = slots[0];
		if (gear != null) {
			// The equipped item in slot 0 also picks the model passed to GameCanvas.switchStage.
			GameCanvas.switchStage(gear.getModelId());
			for (int i = 0; i < gear.statCount(); i++) {
				applyEffect(gear.statType(i), gear.statValue(i));
			}
		}

		gear = slots[2];
		if (gear != null) {
			for (int i = 0; i < gear.statCount(); i++) {
				applyEffect(gear.statType(i), gear.statValue(i));
			}
		}

		gear = slots[1];
		if (gear != null) {
			for (int i = 0; i < gear.statCount(); i++) {
				applyEffect(gear.statType(i), gear.statValue(i));
			}
		}

		gear = slots[3];
		if (gear != null) {
			for (int i = 0; i < gear.statCount(); i++) {
				applyEffect(gear.statType(i), gear.statValue(i));
			}
		}

		// Companion bonuses, unlocked from loyalty 3 upwards
		if (EntityManager.current() != null && EntityManager.current().stage >= 3) {
			EntityManager currentPet = EntityManager.current();
			// Loyalty 3 or 4 applies bonus 0, 5 or 6 applies bonuses 0 and 1, and loyalty 7
			// applies 0 to 2 plus bonus 3.
			int last = (currentPet.stage - 3) / 2;
			for (int i = 0; i <= last; i++) {
				int[] bonus = currentPet.bonusAt(i);
				applyEffect(bonus[0], bonus[1]);
			}
			if (currentPet.stage == 7) {
				int[] bonus = currentPet.bonusAt(3);
				applyEffect(bonus[0], bonus[1]);
			}
		}

		// Derive max stats from attributes + level
		maxHp = (level << 2) + (getConstitution() << 1) + 50;
		super.maxMp = 100;
		// Computed after the equipment effects ran, so percentage attack effects used the previous
		// value; level 1 with power 12 gives 0 + 6 = 6.
		super.attack = (short)(level / 2 + (power + powerBonus) / 2);
		defense = 0;

		// Clamp current stats to new maximums
		if (super.hp > getMaxHp()) {
			hp = getMaxHp();
		}
		if (mp > getMaxMp()) {
			mp = getMaxMp();
		}
	}
	
	/**
	 * Builds fresh Skill objects, so every cooldown is set back to its full table value on each
	 * call.
	 */
	public final void loadSkills()
	{
		skillLevels = GameCanvas.skillLevels;

		for (int i = 0; i < 9; i++) {
			Skill skill = new Skill();
			skill.icon = skillIcons[i];
			skill.charge = skillCharge[i];
			skill.cooldown = skillCooldowns[i];
			skill.damage[0] = skillBaseDamage[i * 3] + skillDamageGrowth[i * 3] * skillLevels[i];
			skill.damage[1] = skillBaseDamage[i * 3 + 1] + skillDamageGrowth[i * 3 + 1] * skillLevels[i];
			skill.damage[2] = skillBaseDamage[i * 3 + 2] + skillDamageGrowth[i * 3 + 2] * skillLevels[i];
			skills[i] = skill;
		}
	}

	/**
	 * Applies every attribute of the item; if one reports failure, it returns false without using
	 * up the item, though attributes applied before it stay in effect. A stack that reaches 0 is
	 * removed from the bag.
	 */
	public final boolean consumeItem(int slot)
	{
		Inventory item = getBagItem(slot);
		if (item != null && item.count() > 0) {
			for (int i = 0; i < item.statCount(); i++) {
				if (!applyEffect(item.statType(i), item.statValue(i))) {
					return false;
				}
			}

			item.setCount(item.count() - 1);

			if (item.count() < 1) {
				removeBagItem(slot);
			}

			return true;
		}
		return false;
	}

	// Refreshes all stats and levels
	public final void refreshAll()
	{
		// recalcStats runs first so the refill uses the new maxima.
		recalcStats();
		resetHpMp();
		refreshLevelExp();
	}
	
	public final void resetHpMp()
	{
		hp = getMaxHp();
		mp = getMaxMp();
	}

	/**
	 * Returns false only when a potion-type effect is not needed or EntityManager.feedCurrentPet
	 * refuses; unknown types change nothing and return true.
	 */
	private boolean applyEffect(int effectType, int effectValue)
	{
		boolean applied = true;
		lastEffectCode = 0;
		switch (effectType) {
			case 1:
				attackBonus += effectValue;
				break;
			case 2:
				defenseBonus += effectValue;
				break;
			case 3:
				constitutionBonus += effectValue;
				break;
			case 4:
				powerBonus += effectValue;
				break;
			case 5:
				agilityBonus += effectValue;
				break;
			case 6:
				hpBonus += effectValue;
				break;
			case 7:
				critRateBonus += effectValue;
				break;
			case 8:
				critPowerBonus += effectValue;
				break;
			case 9:
				lifeSteal = effectValue;
				break;
			case 10:
				dodgeBonus += effectValue;
				break;
			case 11:
				hitBonus += effectValue;
				break;
			case 12:
				goldBonus += effectValue;
				break;
			case 13:
				healHp(effectValue);
				break;
			case 14:
				healMp(effectValue);
				break;
			case 15:
				expBonus += effectValue;
				break;
			case 16:
				// Percentage of the attack value including bonuses added earlier in the same pass.
				attackBonus += getAttack() * effectValue / 100;
				break;
			case 17:
				defenseBonus += getDefense() * effectValue / 100;
				break;
			case 20:
				luckBonus += effectValue;
				break;
			case 30:
				if (hasPotion) {
					GameCanvas.requestMapChange(GameMenu.returnMapId, -1, -1, -1, false, false);
				} else {
					GameCanvas.showBubblePrompt("提示:无需使用！");
					applied = false;
				}
				break;
			case 32:
				mpBonus += effectValue;
				break;
			case 33:
				lastEffectCode = 33;
				// Heals a share of max HP: 20 with a maximum of 104 heals 20.
				healHp(effectValue * getMaxHp() / 100);
				break;
			case 34:
				lastEffectCode = 34;
				int tickCount = 5;
				// Remaining ticks are folded into a new five-tick run: 50% of 104 gives 52 / 5 =
				// 10 per tick, and repeating with 2 ticks of 10 left gives (20 + 52) / 5 = 14.
				regenAmount = (regenAmount * regenTicks + effectValue * getMaxHp() / 100) / tickCount;
				regenTicks = tickCount;
				break;
			case 39:
				lastEffectCode = 39;
				int partnerTickCount = 8;
				if (partner != null) {
					// Same folding as effect 34, but over 8 ticks and based on the partner's max
					// HP; nothing happens without a partner.
					partnerRegenAmount = (partnerRegenAmount * partnerRegenTicks + effectValue * partner.getMaxHp() / 100) / partnerTickCount;
					partnerRegenTicks = partnerTickCount;
				}
				break;
			case 40:
				lastEffectCode = 40;
				applied = EntityManager.feedCurrentPet();
				break;
			case 41:
				lastEffectCode = 41;
				itemStrikeValue = effectValue;
				break;
			default:
				break;
		}

		return applied;
	}

	public final void healHp(int amount)
	{
		// Clamps at getMaxHp, which includes the HP bonus.
		hp += amount;
		int maxHp = getMaxHp();
		if (hp >= maxHp) {
			hp = maxHp;
		}
	}

	private void healMp(int amount)
	{
		mp += amount;
		int maxMp = getMaxMp();
		if (mp >= maxMp) {
			mp = maxMp;
		}
	}

	/**
	 * Starts a new pending record, marked done until updateQuestReqs adds requirements; with
	 * asHint the description also becomes objectiveHint.
	 */
	public final void startQuest(int questId, String title, String description, 
			boolean asHint)
	{
		pendingQuest = new Quest();
		pendingQuest.done = true;
		pendingQuest.id = questId;
		pendingQuest.title = title;
		pendingQuest.description = description;
		
		if (asHint) {
			objectiveHint = description;
		}
	}

	/**
	 * The arrays are stored by reference and must have equal lengths, because isFulfilled and
	 * progressQuest index them together.
	 */
	public final void updateQuestReqs(int[] targetIds, int[] targetKinds, 
			int[] required, int[] collected)
	{
		pendingQuest.done = false;
		pendingQuest.requirementCount = targetIds.length;
		pendingQuest.targetIds = targetIds;
		pendingQuest.targetKinds = targetKinds;
		pendingQuest.required = required;
		pendingQuest.collected = collected;
	}

	/**
	 * Stored in the record's gold field, which completeQuest pays out through addGold.
	 */
	public final void setQuestGold(int gold)
	{
		pendingQuest.gold = gold;
	}

	/**
	 * Stored in the record's exp field, which completeQuest grants through gainExp.
	 */
	public final void setQuestExp(int exp)
	{
		pendingQuest.exp = exp;
	}

	/**
	 * Grows the reward table by one {type, id, quantity} row per call, copying earlier
	 * rows.
	 */
	public final void addQuestItem(int type, int id, int qty)
	{
		if (pendingQuest.rewards == null) {
			pendingQuest.rewards = new int[1][3];
		} else {
			int[][] grown = new int[pendingQuest.rewardCount + 1][3];
			System.arraycopy(pendingQuest.rewards, 0, grown, 0, pendingQuest.rewardCount);
			pendingQuest.rewards = new int[pendingQuest.rewardCount + 1][3];
			pendingQuest.rewards = grown;
		}
		pendingQuest.rewards[pendingQuest.rewardCount][0] = type;
		pendingQuest.rewards[pendingQuest.rewardCount][1] = id;
		pendingQuest.rewards[pendingQuest.rewardCount][2] = qty;
		pendingQuest.rewardCount++;
	}

	/**
	 * Ends the builder sequence: either writes the hand-in NPC to the quest chosen by activeQuest
	 * after updateQuest, or appends pendingQuest, growing the list by 5 when it is full.
	 */
	public final void setQuestHandInNpc(int npcId)
	{
		if (replaceQuest) {
			quests[activeQuest].handInNpcId = npcId;
			replaceQuest = false;
			return;
		}

		pendingQuest.handInNpcId = npcId;
		if (questCount >= questCapacity) {
			Quest[] grown = new Quest[questCount + 5];
			System.arraycopy(quests, 0, grown, 0, questCount);
			quests = new Quest[questCount + 5];
			quests = grown;
			questCapacity = questCount + 5;
		}
		quests[questCount] = pendingQuest;
		questCount++;
	}

	public final void addCompleted(int questId)
	{
		addCompletedQuest(questId);
	}

	public final void completeQuest()
	{
		// selectQuest must have chosen a quest first.
		if (activeQuest < 0) return;

		// The quest stays active when the bag has fewer free slots than reward rows.
		int slotsFree = compactSlots();
		if (slotsFree < quests[activeQuest].rewardCount) {
			GameCanvas.showBubblePrompt("\u63d0\u793a:\u80cc\u5305\u5df2\u6ee1\uff01");
			return;
		}

		Quest info = quests[activeQuest];
		StringBuffer rewardDesc = new StringBuffer();

		// Rewards are granted before the quest is recorded as completed and removed.
		gainExp(info.exp);
		addGold(info.gold);

		if (info.exp > 0) {
			rewardDesc.append("\u7ecf\u9a8c +").append(info.exp).append("|");
		}
		if (info.gold > 0) {
			rewardDesc.append("\u91d1\u94b1 +").append(info.gold).append("|");
		}

		for (int i = 0; i < info.rewardCount; i++) {
			addItem(info.rewards[i][0], info.rewards[i][1], info.rewards[i][2]);
			rewardDesc.append(Inventory.nameOf(info.rewards[i][0], info.rewards[i][1])).append(" x").append(info.rewards[i][2]);
			rewardDesc.append("|");
		}

		System.out.println("Hero.saveToCompleted");
		// Recording the id also notifies GameCanvas through addCompletedQuest.
		addCompletedQuest(quests[activeQuest].id);

		// Remove completed quest from active list
		// Later quests shift left by one, so stored quest indices past the removed one change.
		if (activeQuest < questCount - 1) {
			quests[activeQuest] = null;
			System.arraycopy(quests, activeQuest + 1, quests, activeQuest, questCount - activeQuest - 1);
			quests[questCount - 1] = null;
			questCount--;
		} else {
			quests[activeQuest] = null;
			questCount--;
		}
	}

	/**
	 * For an existing quest, non-null texts replace the stored ones, it is marked done, and
	 * replaceQuest redirects the next setQuestHandInNpc; an unknown id starts a new pending record
	 * instead.
	 */
	public final void updateQuest(int questId, String title, String description,
			boolean asHint)
	{
		for (int i = 0; i < questCount; i++) {
			if (quests[i].id == questId) {
				if (title != null) {
					quests[i].title = title;
				}
				if (description != null) {
					quests[i].description = description;
					if (asHint) {
						objectiveHint = description;
					}
				}
				quests[i].done = true;
				replaceQuest = true;
				return;
			}
		}
		startQuest(questId, title, description, asHint);
	}

	/**
	 * Same as updateQuestReqs but on an existing quest; an unknown id changes nothing.
	 */
	public final void setQuestRequirements(int questId, int[] targetIds, int[] targetKinds,
			int[] required, int[] collected)
	{
		for (int i = 0; i < questCount; i++) {
			if (quests[i].id == questId) {
				quests[i].done = false;
				quests[i].requirementCount = targetIds.length;
				quests[i].targetIds = targetIds;
				quests[i].targetKinds = targetKinds;
				quests[i].required = required;
				quests[i].collected = collected;
				return;
			}
		}
	}

	public final int indexOfQuest(int questId)
	{
		for (int i = 0; i < questCount; i++) {
			if (quests[i].id == questId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the quest's step and makes it the active quest; an unknown id returns -1 and leaves
	 * activeQuest unchanged.
	 */
	public final int selectQuest(int questId)
	{
		for (int i = 0; i < questCount; i++) {
			if (quests[i].id == questId) {
				activeQuest = i;
				return quests[i].step;
			}
		}
		return -1;
	}
	
	public final void setQuestProgress(int questId, int progress)
	{
		for (int i = 0; i < questCount; i++) {
			if (quests[i].id == questId) {
				quests[i].step = progress;
				return;
			}
		}
	}

	/**
	 * Grows by 5 when full and does not check for duplicates.
	 */
	private void addCompletedQuest(int questId)
	{
		if (completedCount >= completedCapacity) {
			short[] grown = new short[completedCount + 5];
			System.arraycopy(completedQuests, 0, grown, 0, completedCount);
			completedQuests = new short[completedCount + 5];
			completedQuests = grown;
			completedCapacity = completedCount + 5;
		}
		completedQuests[completedCount] = (short) questId;
		completedCount++;
		GameCanvas.checkUnlock(questId);
	}

	public final int indexOfCompleted(int questId)
	{
		for (int i = 0; i < completedCount; i++) {
			if (completedQuests[i] == questId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A record without requirements counts as fulfilled; otherwise every collected count must
	 * reach its required count.
	 */
	private static boolean isFulfilled(Quest quest)
	{
		if (quest.required == null) {
			return true;
		}
		for (int i = 0; i < quest.required.length; i++) {
			if (quest.collected[i] < quest.required[i]) {
				return false;
			}
		}
		return true;
	}

	public final boolean isQuestReady(int questIndex)
	{
		Quest quest = quests[questIndex];
		if (quest.required == null) {
			return true;
		}
		for (int i = 0; i < quest.required.length; i++) {
			if (quest.collected[i] < quest.required[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts -1 from indexOfQuest directly and returns false for it.
	 */
	public final boolean isQuestDone(int questIndex)
	{
		if (questIndex < 0) {
			return false;
		}
		return quests[questIndex].done;
	}

	/**
	 * Only the first quest target matching itemId is updated, and increments below 1 count as 1.
	 * Collected counts clamp at the requirement: required 5, collected 4 plus 3 clamps to 5 and
	 * returns 0, while 2 plus 1 gives 3 and returns 1. The return is -1 when no quest targets the
	 * item.
	 */
	public final int progressQuest(int itemId, int increment)
	{
		if (increment < 1) {
			increment = 1;
		}
		for (int i = 0; i < questCount; i++) {
			if (quests[i].targetIds == null) continue;
			Quest quest = quests[i];
			for (int j = 0; j < quest.targetIds.length; j++) {
				if (quest.targetIds[j] == itemId) {
					quest.collected[j] += increment;
					boolean capped = quest.collected[j] > quest.required[j];
					if (capped) {
						quest.collected[j] = quest.required[j];
						capped = false;
					} else {
						capped = true;
					}
					// The pickup message appears only for target kind 1 when the count was not
					// clamped.
					if (capped && quest.targetKinds[j] == 1) {
						GameCanvas.showBubbleAtPriority("获得|" + questTargetNames[quest.targetIds[j]], 2);
					}
					if (!quest.done && isFulfilled(quest)) {
						quest.done = true;
						GameCanvas.updateQuestMarks();
						GameCanvas.showBubbleAtPriority("任务完成", 3);
					}
					return capped ? 1 : 0;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Tears the hero down: quest data, slots and shared Inventory tables are released and nulled,
	 * so the object must not be used again afterwards.
	 */
	public final void clearAllState()
	{
		for (int i = 0; i < quests.length; i++) {
			if (quests[i] == null) continue;
			Quest quest = quests[i];
			quest.required = null;
			quest.collected = null;
			quest.targetIds = null;
			quest.targetKinds = null;
			quest.title = null;
			quest.description = null;
			quest.requirementCount = 0;
			quest.exp = 0;
			quest.gold = 0;
			quest.rewardCount = 0;
			quest.rewards = null;
		}
		this.quests = null;
		this.completedQuests = null;
		this.pendingQuest = null;
		this.objectiveHint = null;
		this.sprite = null;
		this.skillIds = null;
		this.itemIds = null;
		this.weapon = null;
		this.battleSprite = null;
		this.skillLevels = null;
		this.skills = null;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				slots[i].release();
			}
		}
		this.slots = null;
		Inventory.itemData = null;
		Inventory.itemIcons = null;
		Inventory.itemTexts = null;
		resetAll();
		EntityManager.release();
	}

	public final int getRecentEffectCount()
	{
		return recentEffectCount;
	}

	public final int getRecentEffectId(int index)
	{
		return recentEffects[index][0];
	}

	public final int getRecentEffectValue(int index)
	{
		return recentEffects[index][1];
	}

	public final void showHudValues()
	{
		showHp = true;
		showMp = true;
		showExp = true;
		showGold = true;
	}

	/**
	 * Type 104 hides the HP and MP displays, 105 hides all four, 107 hides experience; other types
	 * change nothing.
	 */
	public final void hideHudValues(int effectType)
	{
		if (effectType == 104) {
			showHp = false;
			showMp = false;
		} else if (effectType == 105) {
			showHp = false;
			showMp = false;
			showExp = false;
			showGold = false;
		} else if (effectType == 107) {
			showExp = false;
		}
	}

	/**
	 * Type 6 is recorded only when the roll from 0 to 100 does not exceed the skill's chance, and
	 * grantedBonus records the outcome: chance 24 with roll 30 skips it. Entries overwrite from
	 * the start once eleven have been recorded.
	 */
	private void recordEffect(int effectType, int effectValue)
	{
		if (effectType == 6) {
			int chance = Skill.chance(effectType, skillLevels[effectType - 1]);
			int roll = GameCanvas.randomRange(0, 100);
			if (chance < roll) {
				grantedBonus = false;
				return;
			}
			grantedBonus = true;
		} else if (effectType == 114 && 100 < GameCanvas.randomRange(0, 100)) {
			return;
		}

		recentEffects[recentEffectCount][0] = effectType;
		recentEffects[recentEffectCount][1] = effectValue;
		recentEffectCount++;
		if (recentEffectCount >= 11) {
			recentEffectCount = 0;
		}
	}

	/**
	 * Per frame: rebuilds the recent-effect list from flags in a fixed order, advances visible
	 * pooled sprites, then runs task timers.
	 */
	public final void updateEffects()
	{
		recentEffectCount = 0;
		if (lifeSteal > 0) {
			recordEffect(110, 1);
		}
		if (effectFlags[0]) {
			recordEffect(4, skillLevels[3]);
		}
		if (effectFlags[1]) {
			recordEffect(2, skillLevels[1]);
		}
		if (effectFlags[2]) {
			recordEffect(1, skillLevels[0]);
		}
		if (effectFlags[3]) {
			recordEffect(5, skillLevels[4]);
		}
		if (effectFlags[4]) {
			recordEffect(113, 1);
		}
		if (effectFlags[5]) {
			recordEffect(114, 1);
		}
		if (effectFlags[6]) {
			recordEffect(10, itemStrikeValue);
		}

		for (int i = firstSpriteIndex; i < spriteCapacity; i++) {
			Sprite pooled = Sprite.sprites[i];
			if (pooled != null && !pooled.hidden) {
				pooled.update();
			}
		}

		for (int i = 0; i < 11; i++) {
			int taskId = taskStates[i][0];
			switch (taskId) {
			case 3:
				// Minions whose sprite lifetime is -1 are released and removed, and j steps back
				// so the next element is not skipped; a minion that reaches animation 0 switches
				// to animation 1 and gets an attached sprite.
				for (int j = 0; j < minions.size(); j++) {
					Minion minion = (Minion) minions.elementAt(j);
					if (minion.getSprite().lifetime == -1L) {
						minion.release();
						minions.removeElementAt(j);
						j--;
					} else if (!minion.getSprite().hidden && minion.getSprite().playing && minion.getSprite().animAction == 0) {
						minion.getSprite().layer = 0;
						minion.getSprite().setAction(1, true);
						minion.getSprite().attached = true;
						spawnOrReuse(3, 10, false, minion);
					}
				}
				// Task 3 ends only after its time has elapsed and no minions remain.
				if (minions.size() == 0 && taskTimers[i][1] < GameCanvas.frameTime - taskTimers[i][0]) {
					taskTimers[i][0] = GameCanvas.frameTime;
					taskTimers[i][1] = 0L;
					taskStates[i][1] = -1;
					taskStates[i][0] = 0;
				}
				break;
			case 6:
			case 8:
			case 9:
				// Sprites of tasks 6, 8 and 9 follow the hero each frame, and their effect is
				// recorded with the skill's level.
				Sprite.sprites[taskStates[i][1]].x = sprite.x;
				Sprite.sprites[taskStates[i][1]].y = sprite.y;
				recordEffect(taskId, skillLevels[taskId - 1]);
				if (taskTimers[i][1] < GameCanvas.frameTime - taskTimers[i][0]) {
					if (taskStates[i][0] == 6) {
						grantedBonus = false;
					}
					taskTimers[i][0] = GameCanvas.frameTime;
					taskTimers[i][1] = 0L;
					taskStates[i][1] = -1;
					taskStates[i][0] = 0;
				}
				break;
			case 7:
				if (taskTimers[i][1] < GameCanvas.frameTime - taskTimers[i][0]) {
					taskTimers[i][0] = GameCanvas.frameTime;
					taskTimers[i][1] = 0L;
					taskStates[i][1] = -1;
					taskStates[i][0] = 0;
				}
				break;
			default:
				break;
			}
		}
	}

	public final void setEffectFlag(int effectType)
	{
		if (effectType == 4) {
			effectFlags[0] = true;
		} else if (effectType == 2) {
			effectFlags[1] = true;
		} else if (effectType == 1) {
			effectFlags[2] = true;
		} else if (effectType == 5) {
			effectFlags[3] = true;
		} else if (effectType == 113) {
			effectFlags[4] = true;
		} else if (effectType == 114) {
			effectFlags[5] = true;
		} else if (effectType == 10) {
			effectFlags[6] = true;
		}
	}

	public final void clearEffectFlags()
	{
		for (int i = 0; i < effectFlags.length; i++) {
			effectFlags[i] = false;
		}
	}

	/**
	 * The task id is also the row, so each task can run only once at a time.
	 */
	private static void setTaskState(int taskId, long dur)
	{
		taskStates[taskId][0] = taskId;
		taskTimers[taskId][0] = GameCanvas.frameTime;
		taskTimers[taskId][1] = dur;
	}

	public static Vector getSpriteList()
	{
		if (sprites == null) {
			sprites = new Vector();
		}
		return sprites;
	}

	private static void addSpriteToList(Sprite sprite)
	{
		if (sprites == null) {
			sprites = new Vector();
		}
		sprites.addElement(sprite);
	}

	public final void resetAll()
	{
		for (int i = 0; i < 11; i++) {
			taskStates[i][0] = 0;
			taskStates[i][1] = -1;
		}
		if (minions != null) {
			for (int i = 0; i < minions.size(); i++) {
				((Minion)minions.elementAt(i)).release();
			}
		}
		minions = null;
		for (int i = 0; i < getSpriteList().size(); i++) {
			Sprite listed = (Sprite) getSpriteList().elementAt(i);
			listed.hidden = true;
		}
		sprites = null;
		stopEffect();
		clearEffectFlags();
		recentEffectCount = 0;
	}

	/**
	 * Icons for running tasks 6 to 9 are placed 10 pixels apart starting at x 1, y 127 (the 128 x 160
	 * HUD row); the x and y arguments are not used. In the last 2 seconds an icon is skipped on odd
	 * ticks to blink, while lastIdx still advances so the others keep their places.
	 */
	public final void drawTasks(Graphics g, int x, int y)
	{
		int lastIdx = -1;
		for (int i = 0; i < 11; i++) {
			int taskId = taskStates[i][0];
			if (taskId == 0 || taskId == 3) continue;
			lastIdx++;
			if (taskTimers[taskId][0] + taskTimers[taskId][1] - 
					GameCanvas.frameTime < 2000L) {
				if (GameCanvas.tickCount % 2 == 1) continue;
			}
			int type;
			switch (taskId) {
			case 6:
				type = 2;
				break;
			case 7:
				type = 0;
				break;
			case 8:
				type = 1;
				break;
			case 9:
				type = 3;
				break;
			default:
				type = -1;
				break;
			}
			GameCanvas.drawSmallIcon(g, type, 1 + lastIdx * 10, 127, 0);
		}
	}

	public final void spawnSprite(int taskId, int action, boolean atHero)
	{
		spawnOrReuse(taskId, action, atHero, null);
	}

	/**
	 * Hero effects reuse the owner sprite at the hero's position and return on the first pass.
	 * Other effects search the pool from spawnIndex for a hidden sprite, creating copies of the
	 * owner sprite on demand and growing the pool and sort buffer by 5 when the cursor nears
	 * capacity.
	 */
	private void spawnOrReuse(int taskId, int action, boolean atHero, Minion minion)
	{
		while (true) {
			if (atHero) {
				if (taskId == 5) {
					getDirection(facing);
					Sprite.sprites[ownerSpriteIndex].x = posX;
					Sprite.sprites[ownerSpriteIndex].y = posY;
					Sprite.sprites[ownerSpriteIndex].hidden = false;
					Sprite.sprites[ownerSpriteIndex].setAction(action, true);
					Sprite.sprites[ownerSpriteIndex].lifetime = -2L;
					Sprite.sprites[ownerSpriteIndex].layer = 3;
					addSpriteToList(Sprite.sprites[ownerSpriteIndex]);
					return;
				}
				if (taskId == 7) {
					// Type 7 also starts the task 7 timer before the owner sprite plays.
					spawnTaskSprite(taskId, action, null);
				}
				Sprite.sprites[ownerSpriteIndex].x = posX;
				Sprite.sprites[ownerSpriteIndex].y = posY;
				Sprite.sprites[ownerSpriteIndex].hidden = false;
				Sprite.sprites[ownerSpriteIndex].setAction(action, true);
				Sprite.sprites[ownerSpriteIndex].lifetime = -2L;
				Sprite.sprites[ownerSpriteIndex].layer = 0;
				return;
			}
			if (spawnIndex >= spriteCapacity - 1) {
				Sprite[] grown = new Sprite[spriteCapacity + 5];
				System.arraycopy(Sprite.sprites, 0, grown, 0, spriteCapacity);
				Sprite.sprites = new Sprite[spriteCapacity + 5];
				Sprite.sprites = grown;
				Sprite.activeSprites = new Sprite[spriteCapacity + 5];
				spriteCapacity += 5;
			}
			if (Sprite.sprites[spawnIndex] == null) {
				Sprite.sprites[spawnIndex] = new Sprite();
				Sprite.sprites[spawnIndex].copyFrom(Sprite.sprites[ownerSpriteIndex]);
				Sprite.sprites[spawnIndex].hidden = true;
			}
			if (Sprite.sprites[spawnIndex].hidden) break;
			spawnIndex++;
		}
		spawnTaskSprite(taskId, action, minion);
		Sprite.sprites[spawnIndex].hidden = false;
		Sprite.sprites[spawnIndex].setAction(action, true);
		// The cursor returns to the first effect slot so the next search starts over.
		spawnIndex = firstSpriteIndex;
	}

	/**
	 * Configures the sprite at spawnIndex for a task and starts its timer; a stored sprite index
	 * above 0 means an earlier sprite of that task is hidden first.
	 */
	private void spawnTaskSprite(int taskId, int action, Minion minion)
	{
		switch (taskId) {
		case 3:
			if (action == 0) {
				Sprite.sprites[spawnIndex].layer = 0;
				short[] direction = getDirection(super.direction);
				Sprite.sprites[spawnIndex].attached = false;
				// Places the sprite 20 pixels ahead horizontally and 16 pixels vertically, minus
				// 4; facing 0 gives x = posX and y = posY - 20.
				Sprite.sprites[spawnIndex].x = (posX + direction[0] * 20);
				Sprite.sprites[spawnIndex].y = (posY - 4 + (direction[1] << 4));
				Sprite.sprites[spawnIndex].startTime = GameCanvas.frameTime;
				Sprite.sprites[spawnIndex].lifetime = 5000L;
				setTaskState(3, 5000L);
				Sprite sprite = Sprite.sprites[spawnIndex];
				if (minions == null) {
					minions = new Vector();
				}
				minions.addElement(new Minion(this, sprite));
				return;
			} else if (action == 10) {
				Sprite.sprites[spawnIndex].layer = 3;
				Sprite.sprites[spawnIndex].attached = true;
				Sprite.sprites[spawnIndex].lifetime = -1L;
				minion.attach(Sprite.sprites[spawnIndex]);
				addSpriteToList(Sprite.sprites[spawnIndex]);
				return;
			}
			break;
		case 6:
			if (action == 3) {
				if (taskStates[6][1] > 0) {
					Sprite.sprites[taskStates[6][1]].hidden = true;
				}
				taskStates[6][1] = spawnIndex;
				Sprite.sprites[spawnIndex].attached = true;
				Sprite.sprites[spawnIndex].layer = 3;
				Sprite.sprites[spawnIndex].startTime = GameCanvas.frameTime;
				long dur = 30000L;
				Sprite.sprites[spawnIndex].lifetime = dur;
				setTaskState(6, dur);
			}
			break;
		case 7:
			{
				int skillIdx = taskId - 1;
				// Level 2 gives (5 + 2) * 1000 = 7000 ms.
				long dur = (5 + skillLevels[skillIdx]) * 1000;
				setTaskState(7, dur);
				return;
			}
		case 8:
			if (action == 9) {
				if (taskStates[8][1] > 0) {
					Sprite.sprites[taskStates[8][1]].hidden = true;
				}
				taskStates[8][1] = spawnIndex;
				Sprite.sprites[spawnIndex].attached = true;
				Sprite.sprites[spawnIndex].layer = 0;
				Sprite.sprites[spawnIndex].startTime = GameCanvas.frameTime;
				long dur = 30000L;
				Sprite.sprites[spawnIndex].lifetime = dur;
				setTaskState(8, dur);
				return;
			}
			break;
		case 9:
			if (action == 5) {
				if (taskStates[9][1] > 0) {
					Sprite.sprites[taskStates[9][1]].hidden = true;
				}
				taskStates[9][1] = spawnIndex;
				Sprite.sprites[spawnIndex].attached = true;
				Sprite.sprites[spawnIndex].layer = 3;
				Sprite.sprites[spawnIndex].startTime = GameCanvas.frameTime;
				int skillIdx = taskId - 1;
				// Lasts 30 seconds plus 1 per level of skill index 8.
				long dur = (30 + skillLevels[skillIdx]) * 1000;
				Sprite.sprites[spawnIndex].lifetime = dur;
				setTaskState(9, dur);
				return;
			}
			break;
		}
	}

	/**
	 * Maps a facing to a unit step {first, second}: 0 gives {0, -1}, 1 gives {0, 1}, 2 gives {-1,
	 * 0}, 3 gives {1, 0}; other values return the previous contents.
	 */
	private short[] getDirection(int dir)
	{
		switch (dir) {
		case 0:
			dirDelta[0] = 0;
			dirDelta[1] = -1;
			break;
		case 1:
			dirDelta[0] = 0;
			dirDelta[1] = 1;
			break;
		case 2:
			dirDelta[0] = -1;
			dirDelta[1] = 0;
			break;
		case 3:
			dirDelta[0] = 1;
			dirDelta[1] = 0;
			break;
		}
		return dirDelta;
	}

	/**
	 * Creates the effect sprite once and borrows the owner sprite's animation data; it stays
	 * hidden until playEffect.
	 */
	public final void setUpEffectSprite()
	{
		if (effectSprite == null) {
			effectSprite = new Sprite();
		}
		if (Sprite.sprites[ownerSpriteIndex] != null) {
			effectSprite.animation = Sprite.sprites[ownerSpriteIndex].animation;
		}
		effectSprite.hidden = true;
	}

	/**
	 * Mode 1 uses the hero sprite's animation data, any other mode the owner sprite's; the
	 * animation is always started active.
	 */
	public final void playEffect(int mode, int action, boolean active)
	{
		effectMode = mode;
		if (mode == 1) {
			effectSprite.animation = Sprite.sprites[heroEffectSpriteIndex].animation;
		} else {
			effectSprite.animation = Sprite.sprites[ownerSpriteIndex].animation;
		}
		effectSprite.hidden = false;
		effectSprite.setAction(action, true);
	}

	public final boolean isEffectActive()
	{
		if (effectSprite == null) {
			return false;
		}
		return effectSprite.playing;
	}

	/**
	 * Mode 0 draws at the feet plus 1 pixel, other modes at mid-body (posY - 18); the sprite
	 * advances after each draw.
	 */
	public final boolean drawEffect(Graphics g, int x, int y)
	{
		if (effectSprite == null || effectSprite.hidden) {
			return false;
		}
		if (effectMode == 0) {
			effectSprite.x = posX;
			effectSprite.y = posY + 1;
		} else {
			effectSprite.x = posX;
			effectSprite.y = posY - (getHeight() >> 1);
		}
		effectSprite.draw(g, x, y);
		effectSprite.update();
		return true;
	}

	public final void stopEffect()
	{
		if (effectSprite != null) {
			effectSprite.playing = false;
			effectSprite.hidden = true;
		}
	}
	
	/**
	 * Cycles frames 0, 1, 2 while the combo window is open and returns frame 0 otherwise, taken
	 * from the row for the current facing; other facings return 0.
	 */
	public final int nextComboAction()
	{
		if (comboWindowOpen) {
			comboStep++;
			if (comboStep > 2) {
				comboStep = 0;
			}
		} else {
			comboStep = 0;
		}

		byte column;
		switch (direction) {
		case 0:
			column = heroActions[0][comboStep];
			break;
		case 1:
			column = heroActions[1][comboStep];
			break;
		case 2:
			column = heroActions[2][comboStep];
			break;
		case 3:
			column = heroActions[3][comboStep];
			break;
		default:
			column = 0;
			break;
		}
		return column;
	}
	
	public final boolean isComboDone()
	{
		// Done when held, or when frame 2 has been reached and the combo window has closed.
		if (comboStep == 2 && !comboWindowOpen || comboHeld) {
			return true;
		}
		return false;
	}
	
	public final boolean isLastComboStrike()
	{
		if (comboStep == 2) {
			return true;
		}
		return false;
	}
	
	public final void holdCombo()
	{
		comboHeld = true;
	}

	public final void endCombo()
	{
		comboWindowOpen = false;
		comboTimer = 0;
		// Frame -1 marks the sequence as stopped until nextComboAction resets it.
		comboStep = -1;
	}
	
	public final void openComboWindow()
	{
		comboTimer = 0;
		comboWindowOpen = true;
		comboHeld = false;
	}
	
	/**
	 * The combo window stays open for three calls: the timer reaches 3 on the third and closes it.
	 */
	public final void tickComboWindow()
	{
		if (!comboWindowOpen) return;

		comboTimer++;
		if (comboTimer > 2) {
			comboTimer = 0;
			comboWindowOpen = false;
		}
	}
	
	public final void setIdleAnim()
	{
		// Row 8 holds a single idle animation id, played without activating it.
		sprite.setAction(heroActions[8][0], false);
	}

	/**
	 * Touch prompt for the talk sprite of NPC talkNpcId: the speaker's name and line from
	 * eventTable; an id outside the table gives an empty prompt.
	 */
	public static String getRequestText()
	{
		if (talkNpcId < 0 || talkNpcId >= eventTable.length) {
			return "";
		}
		return eventTable[talkNpcId][0] + "：" + eventTable[talkNpcId][1];
	}

	/**
	 * Runs at the start of each play frame. After a refresh the hero's effect sprites are set up
	 * for the new sprite set first. Then the skill and item cooldowns advance by the time since
	 * the last frame, items the scripts queued go into the bag, the pet links, the heading and the
	 * skill values are brought up to date, and canAct and the death check follow the hero's
	 * state.
	 */
	public final void update(long frameTime)
	{
		if (!active) return;

		if (refresh) {
			refresh = false;
			setUpEffects();
			lastFrameTime = frameTime;
		}
		long delta = frameTime - lastFrameTime;
		lastFrameTime = frameTime;
		updateSkills(delta);
		flushPendingItems();
		followPartner();
		followFacing();
		for (int i = 0; i < skillValues.length; i++) {
			skillValues[i] = getSkillValue(i);
		}
		canAct = !isBusy();
		checkDeath();
	}

	/**
	 * Runs at the end of each play frame, after GameCanvas has worked out the input lock (the
	 * frame time is not needed): the heading follows the facing again, an interrupted action is
	 * forgotten once the hero is free, and the death check sees the damage of this frame.
	 */
	public final void lateUpdate(long frameTime)
	{
		followFacing();
		if (!locked) {
			pendingAction = 0;
			pendingSprite = null;
		}
		checkDeath();
	}

	/**
	 * The effect pool starts right after the map's sprites and runs to the end of Sprite.sprites
	 * (spawnOrReuse grows it); the overlay effect sprite borrows the owner sprite's animations.
	 * ownerSpriteIndex and heroEffectSpriteIndex are left as the sprite set loader placed them.
	 */
	private void setUpEffects()
	{
		firstSpriteIndex = Sprite.spriteCount;
		spawnIndex = firstSpriteIndex;
		spriteCapacity = Sprite.sprites.length;
		setUpEffectSprite();
	}

	/**
	 * The pet's body is the partner Npc; it fights (companion) only while a live pet is out in
	 * attack mode (EntityManager.mode 0).
	 */
	private void followPartner()
	{
		pet = partner instanceof Npc ? (Npc) partner : null;
		if (pet != null && withCompanion && EntityManager.current() != null && !EntityManager.isDead
				&& EntityManager.mode == 0) {
			companion = pet;
		} else {
			companion = null;
		}
	}

	private void followFacing()
	{
		if (actionState != -4 && facing >= 0 && facing <= 3) {
			heading = facing;
		}
	}

	/**
	 * At 0 hp a living hero asks GameCanvas for the death panel (state 7), which then calls
	 * onDeath.
	 */
	private void checkDeath()
	{
		if (!dead && hp <= 0) {
			GameCanvas.deathPending = true;
		}
	}

	/**
	 * Advances the hero's effect sprites and timed skills once a frame and rebuilds the list of
	 * recent effects the hit code reads (updateEffects). The owner sprite, which plays the
	 * effects cast at the hero's own place, is hidden once such an effect has played through.
	 */
	public final void animate()
	{
		if (!active) return;

		updateEffects();
		Sprite owner = Sprite.sprites[ownerSpriteIndex];
		if (ownerSpriteIndex != 0 && owner != null && !owner.hidden && owner.finished && !owner.playing) {
			owner.hidden = true;
		}
	}

	/**
	 * Runs the once-a-second regeneration on the wall clock (tickRegeneration) and counts down
	 * the window in which the next combo strike follows on (tickComboWindow).
	 */
	public final void tickTimers(long currentTime)
	{
		tickRegeneration(currentTime);
		tickComboWindow();
	}

	/**
	 * True while enemy attacks on the hero are registered or the hero is hurt, so GameCanvas
	 * tests the attacks and ends the hurt state when its animation is over.
	 */
	public final boolean needsHitCheck()
	{
		return attackerCount > 0 || shotCount > 0 || stunned;
	}

	/**
	 * Number of registered enemy attacks still under way: every shot, and every attacker
	 * whose enemy is alive and whose attack sprite has not finished. At 0 GameCanvas calls
	 * clearAttacks.
	 */
	public final int countRunningAttacks()
	{
		int running = shotCount;
		Npc[] enemies = GameCanvas.enemies;
		for (int i = 0; i < attackerCount; i++) {
			if (enemies != null && attackers[i] < enemies.length) {
				Npc enemy = enemies[attackers[i]];
				Sprite attack = enemy.getAttackSprite();
				if (!enemy.dead && attack != null && !attack.finished) {
					running++;
				}
			}
		}
		return running;
	}

	/**
	 * Forgets all registered enemy attacks.
	 */
	public final void clearAttacks()
	{
		attackerCount = 0;
		shotCount = 0;
	}

	/**
	 * Ends the frame's hit bookkeeping: attackers whose enemy is dead or gone are dropped, and so
	 * are shots whose enemy index no longer exists (a shot already flying may outlive its enemy).
	 */
	public final void pruneAttacks()
	{
		Npc[] enemies = GameCanvas.enemies;
		int kept = 0;
		for (int i = 0; i < attackerCount; i++) {
			if (enemies != null && attackers[i] < enemies.length && !enemies[attackers[i]].dead) {
				attackers[kept] = attackers[i];
				kept++;
			}
		}
		attackerCount = kept;
		kept = 0;
		for (int i = 0; i < shotCount; i++) {
			if (enemies != null && shots[i] < enemies.length) {
				shots[kept] = shots[i];
				kept++;
			}
		}
		shotCount = kept;
	}

	/**
	 * Registers enemy enemyIndex (its index in GameCanvas.enemies) as attacking the hero with its
	 * own body; Npc code calls it when such an attack starts. GameCanvas then tests that enemy's
	 * attack sprite against the hero and the pet every frame. A listed index is not added twice.
	 */
	public final void addAttacker(int enemyIndex)
	{
		for (int i = 0; i < attackerCount; i++) {
			if (attackers[i] == enemyIndex) return;
		}
		if (attackerCount >= attackers.length) {
			attackers = ColorMath.growArray(attackers, attackerCount, 4);
		}
		attackers[attackerCount] = enemyIndex;
		attackerCount++;
	}

	public final int getAttackerCount()
	{
		return attackerCount;
	}

	public final int getAttackerIndex(int index)
	{
		return attackers[index];
	}

	/**
	 * Registers enemy enemyIndex as attacking the hero with a separate sprite (its
	 * getAttackSprite) that flies on its own; GameCanvas removes it with removeShot once that
	 * sprite has finished. A listed index is not added twice.
	 */
	public final void addShot(int enemyIndex)
	{
		for (int i = 0; i < shotCount; i++) {
			if (shots[i] == enemyIndex) return;
		}
		if (shotCount >= shots.length) {
			shots = ColorMath.growArray(shots, shotCount, 4);
		}
		shots[shotCount] = enemyIndex;
		shotCount++;
	}

	public final int getShotCount()
	{
		return shotCount;
	}

	public final int getShotIndex(int index)
	{
		return shots[index];
	}

	/**
	 * Removes entry index of the shot list; later entries move up by one.
	 */
	public final void removeShot(int index)
	{
		System.arraycopy(shots, index + 1, shots, index, shotCount - index - 1);
		shotCount--;
	}

	/**
	 * Runs before GameCanvas tests the hero's projectiles (getSpriteList) against the enemies: a
	 * projectile that is hidden or whose animation has finished is hidden and leaves the list, so
	 * it hits nothing more.
	 */
	public final void updateProjectiles()
	{
		Vector list = getSpriteList();
		for (int i = 0; i < list.size(); i++) {
			Sprite shot = (Sprite) list.elementAt(i);
			if (shot.hidden || shot.finished) {
				shot.hidden = true;
				list.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * Turns the hero for a scripted walk: direction and facing become dir (0 up, 1 down, 2 left,
	 * 3 right), which GameCanvas.animateHero turns into walk animation 2 * dir + 1. Other values
	 * change nothing.
	 */
	public final void setWalkDirection(int dir)
	{
		if (dir >= 0 && dir <= 3) {
			direction = (byte) dir;
			facing = direction;
		}
	}

	/**
	 * Starts numbered action 1 to 9 (skill index + 1): it is kept until stopAll, and its effect
	 * flag is raised, so skills 1, 2, 4 and 5 show with their level among the recent effects the
	 * hit code reads while the action runs. A skill breaks off the attack combo. As for every
	 * actor, nothing of the new blow has landed yet (Actor.startAction).
	 */
	public void startAction(int action)
	{
		super.startAction(action);
		currentAction = action;
		setEffectFlag(action);
		striking = false;
		endCombo();
	}

	/**
	 * Numbered action the hero is in (see startAction), 0 when none.
	 */
	public final int currentAction()
	{
		return currentAction;
	}

	/**
	 * Starts the next strike of the attack combo and returns its action for the current facing:
	 * within the combo window the three strikes follow each other, otherwise the first one comes.
	 * The hero's sprite may hit again with the new strike.
	 */
	public final int startComboStrike()
	{
		striking = true;
		sprite.hasHit = false;
		return nextComboAction();
	}

	/**
	 * Stops the hero where he stands: the walk direction is dropped and the attack combo ends.
	 */
	public final void stop()
	{
		clearDirection();
		striking = false;
		endCombo();
	}

	public final void clearDirection()
	{
		moveDir = -1;
	}

	/**
	 * Ends the locked action that has just finished: after a plain strike the combo window opens
	 * for the next one (after the third strike the combo starts over), and the action, its effect
	 * flags and an item strike that held nothing are dropped.
	 */
	public final void stopAll()
	{
		if (striking) {
			striking = false;
			if (isLastComboStrike()) {
				endCombo();
			} else {
				openComboWindow();
			}
		}
		currentAction = 0;
		pendingStrikeEffect = -1;
		clearEffectFlags();
	}

	/**
	 * Drops whatever the hero was doing when a cutscene or the death panel takes over: the
	 * action, the item strike and item, the effect flags, the combo and the locked mode; the
	 * heading follows the facing again.
	 */
	public final void resetState()
	{
		currentAction = 0;
		pendingStrikeEffect = -1;
		lastItemEffect = -1;
		striking = false;
		endCombo();
		clearEffectFlags();
		restoreMode();
		followFacing();
	}

	/**
	 * Leaves the locked-action mode (actionState -4) for the normal one.
	 */
	public final void restoreMode()
	{
		actionState = 0;
	}

	public final void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	/**
	 * The hero cannot act while he is hurt (stunned) or has no hp left.
	 */
	public final boolean isBusy()
	{
		return stunned || dead || hp <= 0;
	}

	/**
	 * A blocking hero, or one under the revenge shield (task 9, 复仇护盾), takes hits without
	 * being stunned.
	 */
	public final boolean isGuarding()
	{
		return blocking || taskStates[9][0] == 9;
	}

	/**
	 * Called by GameCanvas after an enemy's attack has hit the hero and taken its hp: walking and
	 * the combo break off, and at 0 hp the death panel is asked for.
	 */
	public final void onHurt()
	{
		stop();
		checkDeath();
	}

	/**
	 * Animation played when the hero is hit: row 4 of heroActions for his facing.
	 */
	public int getHurtAnimation()
	{
		return getHurtAction();
	}

	/**
	 * Draws what belongs to the hero over the map's sprites: the effect sprites of the pool that
	 * lie beyond the map's own sprites (Sprite.drawAll draws those), the overlay effect, then his
	 * damage numbers and hit spark (Actor.draw).
	 */
	public void draw(Graphics g, int x, int y)
	{
		if (!active) return;

		if (Sprite.sprites != null) {
			int first = firstSpriteIndex > Sprite.spriteCount ? firstSpriteIndex : Sprite.spriteCount;
			int end = spriteCapacity < Sprite.sprites.length ? spriteCapacity : Sprite.sprites.length;
			for (int i = first; i < end; i++) {
				Sprite pooled = Sprite.sprites[i];
				if (pooled != null && !pooled.hidden) {
					pooled.draw(g, x, y);
				}
			}
		}
		if (effectSprite != null && !effectSprite.hidden && !effectSprite.playing) {
			// The overlay effect has played through: it goes away.
			stopEffect();
		}
		drawEffect(g, x, y);
		super.draw(g, x, y);
	}

	/**
	 * Sprites that belong to the hero never block his moves: his own and those he overlaps
	 * already (Actor.contains), his pet's body and his own projectiles.
	 */
	public boolean contains(Sprite other)
	{
		if (super.contains(other)) {
			return true;
		}
		if (partner != null && other == partner.getSprite()) {
			return true;
		}
		return getSpriteList().contains(other);
	}

	/**
	 * Uses the bag item at bagIndex from a shortcut key (consumeItem). lastItemEffect records
	 * what it did: an effect 41 item makes the hero's next blow an item strike of itemStrikeValue
	 * damage, with effect 10 among the recent effects, which may hit even if his last blow did.
	 * Returns false when the item was not used.
	 */
	public final boolean useShortcutItem(int bagIndex)
	{
		if (!consumeItem(bagIndex)) {
			lastItemEffect = -1;
			return false;
		}
		lastItemEffect = lastEffectCode;
		if (lastItemEffect == 41) {
			pendingStrikeEffect = 41;
			itemStrikeDamage = itemStrikeValue;
			setEffectFlag(10);
			sprite.hasHit = false;
		}
		return true;
	}

	/**
	 * What skill index skill deals at its current level, from the figures its description gives
	 * (攻击力 = getAttack, 敏捷 = getAgility, 体力 = getConstitution), with the attack raised
	 * while 狂暴 (task 8) runs: 0 30% attack + (23 + 7 per level)% agility; 1 (150 + 12 per
	 * level)% attack; 2 30% attack + (28 + 8 per level)% vitality; 3 the attack of each of its two
	 * blows; 4 (203 + 18 per level)% attack; 5 the base attack the sword soul's blow adds; 6 the
	 * time stop in milliseconds, 5000 + 1000 per level; 7 the berserk attack, (122 + 5 per
	 * level)%; 8 the revenge shield's reflection in percent, 120 + 40 per level.
	 */
	public final int getSkillValue(int skill)
	{
		int attack = getAttack();
		if (taskStates[8][0] == 8) {
			attack = attack * (122 + 5 * skillLevels[7]) / 100;
		}
		int level = skillLevels[skill];
		switch (skill) {
			case 0:
				return attack * 30 / 100 + getAgility() * (23 + 7 * level) / 100;
			case 1:
				return attack * (150 + 12 * level) / 100;
			case 2:
				return attack * 30 / 100 + getConstitution() * (28 + 8 * level) / 100;
			case 3:
				return attack;
			case 4:
				return attack * (203 + 18 * level) / 100;
			case 5:
				return super.attack;
			case 6:
				return (5 + level) * 1000;
			case 7:
				return getAttack() * (122 + 5 * level) / 100;
			case 8:
				return 120 + 40 * level;
			default:
				return attack;
		}
	}

	/**
	 * Opens an interactive object (sprite type 4) that holds count of item packedItem (type *
	 * 1000 + id): the item goes into the bag, the pickup is announced, and 1 is returned so the
	 * object is used up. With a full bag nothing is taken, the bag-full prompt shows, and 0 is
	 * returned.
	 */
	public final int pickUpItem(int packedItem, int count)
	{
		int type = packedItem / 1000;
		if (addItem(type, packedItem % 1000, count)) {
			GameCanvas.queueRewardMessage(type > 0 ? 1 : -1, 0);
			return 1;
		}
		GameCanvas.showBubblePrompt("\u63d0\u793a:\u80cc\u5305\u5df2\u6ee1\uff01");
		return 0;
	}

	public final void setStage(int stage)
	{
		this.stage = stage;
	}

	/**
	 * Script switch (CommandDispatcher op 30, h31 which value): value 0 clears, anything else
	 * sets switch which: 0 canUseSkill, 1 canUseItems, 2 canMoveNow, 3 canAttack,
	 * 4 withCompanion, 5 showTutorial, 6 partnerEnabled, 7 tutorialDone, 8 firstAttackFlash.
	 * Other numbers change nothing.
	 */
	public final void setParam(int which, int value)
	{
		boolean on = value != 0;
		switch (which) {
			case 0:
				canUseSkill = on;
				break;
			case 1:
				canUseItems = on;
				break;
			case 2:
				canMoveNow = on;
				break;
			case 3:
				canAttack = on;
				break;
			case 4:
				withCompanion = on;
				break;
			case 5:
				showTutorial = on;
				break;
			case 6:
				partnerEnabled = on;
				break;
			case 7:
				tutorialDone = on;
				break;
			case 8:
				firstAttackFlash = on;
				break;
			default:
				break;
		}
	}

	/**
	 * The bought respec (洗点, "退还全部已加属性和技能点"): every skill goes back to level 0 and its
	 * shortcut keys are freed, the base stats return to their start values, and the attribute and
	 * skill points of all levels are handed back to spend again (resetStats).
	 */
	public final void resetSkillsAndStats()
	{
		for (int i = 0; i < skillLevels.length; i++) {
			skillLevels[i] = 0;
		}
		for (int i = 0; i < shortcuts.length; i++) {
			if (shortcuts[i][0] == 1) {
				shortcuts[i][0] = 0;
				shortcuts[i][1] = -1;
			}
		}
		resetStats();
		updateSkills();
	}

	/**
	 * Turns the pending levels into attribute and skill points, then rebuilds the stats for the
	 * new level and the bounds of the experience bar.
	 */
	public final void levelUp()
	{
		growPointsOnLevel();
		clearPendingLevels();
		recalcStats();
		refreshLevelExp();
	}

	/**
	 * The level-up glow (animation 11 of the owner sprite) at the hero's feet. A level-up may come
	 * before the first update on a new map has set the effect sprite up (a script's reward while
	 * a dialogue holds play), so it is set up here then.
	 */
	public final void playLevelUpEffect()
	{
		if (effectSprite == null) {
			setUpEffectSprite();
		}
		playEffect(0, 11, true);
	}

	/**
	 * The hero has fallen and the death panel opens: he is marked dead so the death check stops,
	 * his action, timed skills, heal-over-time, effect sprites and the enemy attacks on him are
	 * dropped, and he stays in his hurt pose.
	 */
	public final void onDeath()
	{
		dead = true;
		if (hp < 0) {
			hp = 0;
		}
		stunned = false;
		resetState();
		stop();
		clearAttacks();
		lockedTarget = null;
		regenTicks = 0;
		partnerRegenTicks = 0;
		clearEffects();
		sprite.setAction(getHurtAction(), true);
	}

	/**
	 * Brings the hero back from the death panel: no longer dead, hurt, blocking or locked, and in
	 * the normal mode. resetCondition then refills him.
	 */
	public final void revive()
	{
		dead = false;
		stunned = false;
		blocking = false;
		locked = false;
		canAct = true;
		actionState = 0;
	}

	/**
	 * Puts the hero in his starting condition, after a new game and after a revive: hp, mp and
	 * energy full, the actor's effect slots unused, and no action, combo, enemy attack or
	 * heal-over-time left. His place comes from the map load that follows (or the new game's
	 * setPosition).
	 */
	public final void resetCondition()
	{
		resetHpMp();
		refillEnergy();
		clearEffectIds();
		resetState();
		stop();
		clearAttacks();
		regenTicks = 0;
		partnerRegenTicks = 0;
	}

	/**
	 * Finishes a load, after the saved stats went in: the bag items get back the shortcut keys of
	 * the loaded key table, the experience bar is rebuilt for the level, and the hero starts
	 * alive with no action. His sprite comes with the map load that follows.
	 */
	public final void restoreState()
	{
		relinkSlots();
		clearEffectIds();
		refreshLevelExp();
		dead = false;
		resetState();
		clearAttacks();
	}

	/**
	 * Brings the skills in line with skillLevels: builds them (loadSkills) when they do not exist
	 * yet, as after a load, and otherwise gives each skill the three values of its level while
	 * keeping its cooldown. The skill values follow.
	 */
	public final void updateSkills()
	{
		if (skills[0] == null) {
			loadSkills();
		} else {
			for (int i = 0; i < 9; i++) {
				skills[i].damage[0] = skillBaseDamage[i * 3] + skillDamageGrowth[i * 3] * skillLevels[i];
				skills[i].damage[1] = skillBaseDamage[i * 3 + 1] + skillDamageGrowth[i * 3 + 1] * skillLevels[i];
				skills[i].damage[2] = skillBaseDamage[i * 3 + 2] + skillDamageGrowth[i * 3 + 2] * skillLevels[i];
			}
		}
		for (int i = 0; i < skillValues.length; i++) {
			skillValues[i] = getSkillValue(i);
		}
	}

	/**
	 * Puts the hero on a newly loaded map: he takes the map's hero sprite (Sprite.sprites[0]),
	 * faces as its animation says, stands on the entry's start point and is active again.
	 */
	public final void enter(Entry entry)
	{
		initWithSprite(Sprite.sprites[0]);
		setPosition(entry.startX, entry.startY);
		active = true;
	}

	/**
	 * After a map change with the mounted flag (a door's stopOnEnd, or the script's map change)
	 * the hero stands again in the facing he last stood in (lastStandFacing, which a door sets just
	 * before the change) instead of facing up.
	 */
	public final void mount()
	{
		standFacing(lastStandFacing);
	}

	public final void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * Forgets what points into the map being left: the enemy attacks on the hero, the enemy he
	 * fought, the interrupted trigger, the walk direction and the pet's body.
	 */
	public final void clearMapReferences()
	{
		clearAttacks();
		lockedTarget = null;
		pendingAction = 0;
		pendingSprite = null;
		clearDirection();
		partner = null;
		pet = null;
		companion = null;
	}

	/**
	 * Ends the timed skills and hides every effect sprite of the hero (resetAll and the effect
	 * pool).
	 */
	public final void clearEffects()
	{
		resetAll();
		if (Sprite.sprites != null) {
			int end = spriteCapacity < Sprite.sprites.length ? spriteCapacity : Sprite.sprites.length;
			for (int i = firstSpriteIndex; i < end; i++) {
				if (Sprite.sprites[i] != null) {
					Sprite.sprites[i].hidden = true;
				}
			}
		}
	}

	/**
	 * Lets go of the graphics of the map being left: the overlay effect sprite and the effect
	 * pool are dropped; the next refresh sets them up on the new map.
	 */
	public final void unloadImages()
	{
		effectSprite = null;
		firstSpriteIndex = 0;
		spawnIndex = 0;
		spriteCapacity = 0;
	}
}
