import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-game menu (GameMenu) and the teleport list, on the shipped world. In play the
 * left soft key opens the menu; up and down pick a tab (stats 0, bag 1, skills 2, ...), select
 * enters it, and the right soft key closes each level. A new game goes to the town and gains
 * the experience of level 3, as a script's reward does (GameData.gainExp): its level-up gives
 * 6 stat points (GameData.attributePoints) and 1 skill point (skillPoints).
 */
public class InGameMenuTest {
  private static Phone p;

  @BeforeClass
  public static void levelThreeInTown() throws Exception {
    Phone.freshHome("ingamemenu");
    p = Phone.start();
    p.newGame();
    p.changeMap(0, 48, 160);
    p.call(p.hero(), "gainExp", 70);
    p.await("the level-up", 10000, () -> p.i(p.hero(), "attributePoints") == 6);
    p.settle();
  }

  @AfterClass
  public static void end() throws Exception {
    p.stop();
  }

  /** Backs out of every level with the right soft key until play has control. */
  @After
  public void closeMenus() throws Exception {
    p.await("play", 10000, () -> {
      if (!(Boolean) p.get("GameCanvas", "mainMenuOpen") && !(Boolean) p.get("GameMenu", "teleportOpen")
          && p.state() == 4) {
        return true;
      }
      p.key(Phone.RIGHT_SOFT);
      return false;
    });
  }

  private static int hero(String field) throws Exception {
    return p.i(p.hero(), field);
  }

  private static int menu(String field) throws Exception {
    return p.i("GameMenu", field);
  }

  /** Opens the menu and enters the tab. */
  private static void open(int tab) throws Exception {
    p.tapUntil(Phone.LEFT_SOFT, "the menu", () -> (Boolean) p.get("GameCanvas", "mainMenuOpen"));
    p.tapUntil(Phone.DOWN, "tab " + tab, () -> menu("tab") == tab);
    p.tapUntil(Phone.SELECT, "the tab's page", () -> (Boolean) p.get("GameMenu", "inSubMenu"));
  }

  /** The attack the stats page shows (GameMenu.drawStatus, tab 0). */
  private static int shownAttack() throws Exception {
    open(0);
    int attack = (Integer) p.call(p.hero(), "getAttack");
    p.key(Phone.RIGHT_SOFT);
    p.key(Phone.RIGHT_SOFT);
    return attack;
  }

  @Test
  public void aWeaponEquippedFromTheBagRaisesTheShownAttackAndTheOldOneGoesToTheBag()
      throws Exception {
    p.call(p.hero(), "addItem", 1, 2, 1); // 木细剑: level 2, attack 6; the hero wears 木长剑, 5
    int index = -1;
    while (p.call(p.hero(), "getBagItem", ++index) == null
        || (Integer) p.call(p.call(p.hero(), "getBagItem", index), "id") != 2) {
      // the first slot that holds it
    }
    int attack = shownAttack();

    open(1); // the cursor starts on bag slot 0
    int slot = index;
    p.tapUntil(Phone.RIGHT, "bag slot " + slot, () -> menu("selectedIndex") == slot);
    p.key(Phone.SELECT); // the options of equipment; the first wears it (scene 24)
    p.key(Phone.SELECT);
    p.await("the equipping", 5000, () -> "成功装备".equals(p.bubble()));
    p.key(Phone.RIGHT_SOFT);
    p.key(Phone.RIGHT_SOFT);

    assertEquals(attack + 1, shownAttack());
    assertEquals(2, p.call(p.call(p.hero(), "getSlot", 0), "id"));
    assertEquals(1, p.call(p.call(p.hero(), "getBagItem", index), "id"));
  }

  @Test
  public void statPointsSpentAreAppliedOnYesAndHandedBackOnNo() throws Exception {
    int points = hero("attributePoints");
    int constitution = hero("constitution");
    int power = hero("power");
    open(0); // the cursor is on row 0, 体力
    p.key(Phone.RIGHT);
    p.key(Phone.RIGHT);
    p.key(Phone.SELECT); // to the confirm row, on yes
    p.key(Phone.SELECT);
    assertEquals(constitution + 2, hero("constitution"));
    assertEquals(points - 2, hero("attributePoints"));

    p.key(Phone.SELECT);
    p.key(Phone.DOWN); // row 1, 力量
    p.key(Phone.RIGHT);
    p.key(Phone.SELECT);
    p.key(Phone.LEFT); // no
    p.key(Phone.SELECT);
    assertEquals(power, hero("power"));
    assertEquals(points - 2, hero("attributePoints"));
  }

  @Test
  public void learningASkillSpendsItsPointAndWithoutOneItsOptionsBindItToAKey()
      throws Exception {
    short[] levels = (short[]) p.get(p.hero(), "skillLevels");
    assertEquals(1, hero("skillPoints"));
    open(2); // the cursor is on skill 0, whose stat requirements a new hero meets
    p.key(Phone.SELECT); // learn, details, close
    p.key(Phone.SELECT);
    assertEquals(1, levels[0]);
    assertEquals(0, hero("skillPoints"));

    p.key(Phone.SELECT); // shortcut key, details, close: no point left to raise it
    p.key(Phone.SELECT);
    p.key(Phone.RIGHT); // the second key
    p.key(Phone.SELECT);
    assertEquals(1, levels[0]);
    assertEquals("设置成功", p.bubble());
    int[] key = ((int[][]) p.get("GameData", "shortcuts"))[1];
    assertEquals(1, key[0]); // a skill
    assertEquals(0, key[1]);
  }

  @Test
  public void theQuestTabWithoutAQuestSelectsNoRowAndOpensNoQuest() throws Exception {
    assertEquals(0, hero("questCount"));
    open(3);
    p.key(Phone.UP);
    p.key(Phone.SELECT);
    assertEquals(-1, menu("selectedIndex"));
    assertEquals(0, menu("subState"));
  }

  @Test
  public void aTeleportListWithoutATargetTakesLeftAndSelectWithoutFailing() throws Exception {
    p.changeMap(29, 40, 250); // below the field's stone
    boolean[] unlocked = (boolean[]) p.get("GameMenu", "unlockedPoints");
    boolean[] kept = unlocked.clone();
    java.util.Arrays.fill(unlocked, false); // no point unlocked: the stone lists no target
    java.io.PrintStream err = System.err;
    java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
    try {
      p.tapUntil(Phone.SELECT, "the teleport list", () -> (Boolean) p.get("GameMenu", "teleportOpen"));
      assertEquals(0, menu("listedCount"));
      // What the game's frame (paint) throws, MicroEmulator prints to System.err.
      System.setErr(new java.io.PrintStream(printed, true));
      p.key(Phone.LEFT); // the cursor wraps to the last of no entries
      p.key(Phone.SELECT);
    } finally {
      System.setErr(err);
      System.arraycopy(kept, 0, unlocked, 0, kept.length);
    }
    assertEquals("", printed.toString());
    assertEquals(0, menu("subState"));
  }

  @Test
  public void theTeleportListTakesTheHeroToTheChosenPointButNotToWhereHeStands()
      throws Exception {
    p.changeMap(29, 56, 168); // point 6, the field, unlocks on arrival
    p.changeMap(0, 48, 160); // point 0, the town
    p.changeMap(29, 40, 250); // below the field's stone
    p.tapUntil(Phone.SELECT, "the teleport list", () -> (Boolean) p.get("GameMenu", "teleportOpen"));
    assertEquals(2, menu("listedCount"));
    p.key(Phone.RIGHT); // the field
    p.key(Phone.SELECT);
    assertEquals("我就在这里！", p.bubble());
    assertTrue((Boolean) p.get("GameMenu", "teleportOpen"));

    p.key(Phone.LEFT); // the town
    p.key(Phone.SELECT);
    p.key(Phone.SELECT); // yes
    Object entry = ((Object[]) p.get("Sprite", "entries"))[0];
    p.await("the town", 20000, () -> p.i("GameCanvas", "currentMapId") == 0 && p.state() == 4
        && p.get("Sprite", "entries") != null
        && ((Object[]) p.get("Sprite", "entries"))[0] != entry);
    p.settle();
    Object town = ((Object[]) p.get("Sprite", "entries"))[0];
    Object hero = p.sprite(0);
    assertEquals(p.i(town, "startX"), p.i(hero, "x"));
    assertEquals(p.i(town, "startY"), p.i(hero, "y"));
  }
}
