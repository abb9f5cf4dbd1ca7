import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battle in the field of the shipped world (map 29, tools/world.py). Its sprite 8 is
 * the mushroom 蘑古力 C, a level 1 monster (32 hp, 8 experience) that chases within 64 px. The
 * hero strikes with select (5); a monster's death gives experience and gold and may leave a drop
 * (its chance, 10 + 10 per hero level, is raised to a certain one here), which the hero takes
 * into the bag with select while he stands on it (GameCanvas.pickUpDrop, run by the attack
 * key). The first map change of a new game runs the town's arrival script, so the game visits
 * the town first.
 */
public class BattleTest {
  private static final int MUSHROOM = 8;

  private static Phone p;

  @BeforeClass
  public static void play() throws Exception {
    Phone.freshHome("battle");
    p = Phone.start();
    p.newGame();
    p.changeMap(0, 48, 160);
  }

  @AfterClass
  public static void end() throws Exception {
    p.stop();
  }

  private static Object npc(int index) throws Exception {
    return ((Object[]) p.get("GameCanvas", "enemies"))[p.i(p.sprite(index), "enemyIndex")];
  }

  private static int drops() throws Exception {
    return p.i("GameCanvas", "groundDropCount");
  }

  /** The count of an item in the bag, over all its stacks. */
  private static int inBag(int type, int id) throws Exception {
    int n = 0;
    for (int i = 0; i < p.i("GameData", "slotCount") - 4; i++) {
      Object item = p.call(p.hero(), "getBagItem", i);
      if (item != null && (Integer) p.call(item, "type") == type
          && (Integer) p.call(item, "id") == id) {
        n += (Integer) p.call(item, "count");
      }
    }
    return n;
  }

  /**
   * Goes to the field and strikes the monster, held in place, with select until it has died and
   * left its drop; returns the monster (its Npc is the drop).
   */
  private static Object kill(int index) throws Exception {
    p.changeMap(29, 56, 168);
    Object monster = p.sprite(index);
    Object npc = npc(index);
    p.call(npc, "setLocked", true);
    p.set(npc, "dropChance", 100);
    p.tapUntil(Phone.RIGHT, "the hero facing right", () -> p.i(p.hero(), "facing") == 3);
    p.call(p.hero(), "setPosition", p.i(monster, "x") - 20, p.i(monster, "y"));
    p.await("the monster's death and drop", 30000, () -> {
      if (drops() > 0) {
        return true;
      }
      p.key(Phone.SELECT);
      return false;
    });
    return npc;
  }

  /** Walks the hero right until he stands on the drop (the wall or a body may stop him). */
  private static void walkOnto(Object drop) throws Exception {
    Object hero = p.sprite(0);
    int x = -1;
    while (p.i(hero, "x") < p.i(drop, "dropX") && p.i(hero, "x") != x) {
      x = p.i(hero, "x");
      p.hold(Phone.RIGHT, 200);
    }
  }

  @Test
  public void aMonsterStruckUntilItDiesGivesExperienceAndItsDropWhichSelectPutsInTheBag()
      throws Exception {
    int exp = p.i(p.hero(), "totalExp");
    int gold = p.i(p.hero(), "gold");
    Object drop = kill(MUSHROOM);
    // 8 experience less 1% per hero level (1), plus 1; the gold is 1 (randomRange(1, level 1))
    assertEquals(exp + 8, p.i(p.hero(), "totalExp"));
    assertEquals(gold + 1, p.i(p.hero(), "gold"));
    int item = p.i(drop, "dropCode");
    int before = inBag(item / 1000, item % 1000);

    walkOnto(drop);
    p.key(Phone.SELECT);
    p.await("the drop picked up", 5000, () -> drops() == 0);
    assertEquals(before + 1, inBag(item / 1000, item % 1000));
  }

  @Test
  public void aDropStaysWhereItLiesWhenTheBagIsFull() throws Exception {
    java.util.List<Integer> filled = new java.util.ArrayList<>();
    for (int i = 0; i < p.i("GameData", "slotCount") - 4; i++) {
      if (p.call(p.hero(), "getBagItem", i) == null) {
        filled.add(i);
      }
    }
    while ((Boolean) p.call(p.hero(), "addItem", 1, 5, 1)) {
      // a sword in each free slot
    }
    Object drop = kill(MUSHROOM);
    walkOnto(drop);
    p.key(Phone.SELECT);
    p.await("the bag full message", 5000, () -> p.bubble().equals("提示：背包已满"));
    assertEquals(1, drops());
    assertEquals(13, p.i(drop, "dropType"));
    for (int i = filled.size() - 1; i >= 0; i--) {
      p.call(p.hero(), "removeBagItem", (int) filled.get(i));
    }
  }

  @Test
  public void aKillThatCrossesALevelLevelsUpRefillsAndGivesStatPoints() throws Exception {
    Object hero = p.hero();
    int level = p.i(hero, "level");
    // one short of the next level (level 2 takes 35)
    p.set(hero, "totalExp", (Integer) p.call(hero, "expForLevel", level + 1) - 1);
    int points = p.i(hero, "attributePoints");
    p.set(hero, "hp", 40);
    kill(MUSHROOM);
    p.await("the level-up", 5000, () -> p.i(hero, "level") == level + 1
        && !(Boolean) p.call(hero, "hasPendingLevels"));
    assertEquals(p.call(hero, "getMaxHp"), p.i(hero, "hp"));
    assertEquals(points + 3, p.i(hero, "attributePoints"));
  }

  @Test
  public void theDoubleExperiencePurchaseDoublesWhatAKillGives() throws Exception {
    byte[] owned = (byte[]) p.get("GameCanvas", "ownedFlags");
    byte was = owned[1];
    owned[1] = -1;
    try {
      int exp = p.i(p.hero(), "totalExp");
      kill(MUSHROOM);
      assertEquals(exp + 16, p.i(p.hero(), "totalExp"));
    } finally {
      owned[1] = was;
    }
  }

  @Test
  public void theSwordSummonedWithSkillTwoFromKeyNineStrikesTheMonsterAhead() throws Exception {
    p.changeMap(29, 56, 168);
    Object monster = p.sprite(MUSHROOM);
    Object npc = npc(MUSHROOM);
    p.call(npc, "setLocked", true);
    p.tapUntil(Phone.RIGHT, "the hero facing right", () -> p.i(p.hero(), "facing") == 3);
    p.call(p.hero(), "setPosition", p.i(monster, "x") - 30, p.i(monster, "y"));
    // 图腾之刃 learned and put on the fourth shortcut, key 9
    ((short[]) p.get(p.hero(), "skillLevels"))[2] = 1;
    int[][] keys = (int[][]) p.get("GameData", "shortcuts");
    keys[3] = new int[] {1, 2};
    int hp = p.i(npc, "hp");
    p.key('9');
    // the sword appears 20 pixels ahead of the hero, then its blade strikes
    p.await("the sword's strike", 5000,
        () -> p.i(npc, "hp") < hp || (Boolean) p.get(npc, "dying"));
    keys[3] = new int[] {0, -1};
  }

  @Test
  public void aHeroBeatenToZeroHpGetsTheDeathPanelAndReturnsToTownWithTheStatedLoss()
      throws Exception {
    p.changeMap(29, 56, 168);
    Object hero = p.hero();
    // 10 experience held in the level; the panel states the loss: a third of the level's span
    // (level 1: 25, level 2: 45), at most what is held, and 100 gold per level
    int exp = p.i(hero, "totalExp") - (Integer) p.call(hero, "getLevelExp") + 10;
    int loss = Math.min(10, (Integer) p.call(hero, "getLevelExpSpan") / 3);
    int level = p.i(hero, "level");
    p.set(hero, "totalExp", exp);
    p.set(hero, "gold", level * 100 + 50);
    p.set(hero, "hp", 1);
    // the mushroom sees the hero within 64 pixels, comes and strikes
    Object mushroom = p.sprite(MUSHROOM);
    p.call(hero, "setPosition", p.i(mushroom, "x") - 40, p.i(mushroom, "y"));
    p.await("the death panel", 20000, () -> p.state() == 7);
    assertEquals(0, p.i(hero, "hp"));
    assertEquals(exp, p.i(hero, "totalExp"));

    p.key(Phone.LEFT_SOFT); // 立即回城
    p.await("the town", 20000, () -> p.state() == 4 && p.i("GameCanvas", "currentMapId") == 0
        && p.i(p.sprite(0), "x") == 192 && p.i(p.sprite(0), "y") == 216);
    assertEquals(exp - loss, p.i(hero, "totalExp"));
    assertEquals(50, p.i(hero, "gold"));
    assertEquals(p.call(hero, "getMaxHp"), p.i(hero, "hp"));
    // and play goes on
    p.settle();
    p.await("the hero walking", 5000, () -> {
      p.hold(Phone.DOWN, 200);
      return p.i(p.sprite(0), "y") > 216;
    });
  }
}
