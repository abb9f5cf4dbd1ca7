import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NPCs, quests, the task list and cutscenes, on the shipped world (tools/world.py). A new game
 * goes to the town (map 0), whose sprites sit at Sprite.sprites[3 ..] in file order: 5 海德
 * (task rows 0 and 2), 8 普拉特, 9 the touch trigger of event 1. In the field (map 29): 6, 7, 8
 * the three 蘑古力 (quest target 25), 9, 10 the two 黄蜂 (target 5). QuestsTest counts kills by
 * calling GameData.progressQuest itself; here a monster dies in play and the game counts it.
 */
public class NpcQuestTest {
  private static final int HAIDE = 5, PULATE_TRIGGER = 9;

  private static Phone p;

  @BeforeClass
  public static void play() throws Exception {
    Phone.freshHome("npcquest");
    p = Phone.start();
    p.newGame();
  }

  @AfterClass
  public static void end() throws Exception {
    p.stop();
  }

  /** The quest mark drawQuestMark shows over a sprite: 0 none, 1 quest offered, 2 quest to hand in. */
  private static int mark(int index) throws Exception {
    byte[][] marks = (byte[][]) p.get(p.sprite(index), "marks");
    int shown = 0;
    for (int i = 0; marks != null && i < marks.length; i++) {
      if (marks[i][1] > shown && marks[i][1] != 3) {
        shown = marks[i][1];
      }
    }
    return shown;
  }

  private static int menuType() throws Exception {
    return p.i("GameMenu", "menuType");
  }

  /** Select before 海德: his task list opens with his two rows; row (0 or 2) is run. */
  private static void runTask(int row) throws Exception {
    p.tapUntil(Phone.SELECT, "海德's task list", () -> (Boolean) p.get("GameCanvas", "taskListOpen"));
    assertEquals(2, p.i(p.canvas(), "taskCount"));
    byte[] rows = (byte[]) p.get(p.canvas(), "taskRows");
    assertEquals(0, rows[0]);
    assertEquals(2, rows[1]);
    if (row == 2) {
      p.key(Phone.DOWN);
    }
    p.key(Phone.SELECT);
    p.await("the task's first line", 5000, () -> menuType() == 2);
  }

  /** Closes the dialogue box (or list) on the screen with select. */
  private static void closeBox() throws Exception {
    p.tapUntil(Phone.SELECT, "the box closed", () -> menuType() != 2);
  }

  private static int x(int index) throws Exception {
    return p.i(p.sprite(index), "x");
  }

  private static int y(int index) throws Exception {
    return p.i(p.sprite(index), "y");
  }

  /**
   * Sets up the hero of a new game's first visit to town: quest 0 neither running nor ever
   * completed (another test may have completed it), then goes to the town at (x, y).
   */
  private static void townBeforeQuest0(int x, int y) throws Exception {
    Object hero = p.hero();
    short[] completed = (short[]) p.get(hero, "completedQuests");
    for (int i = 0; i < p.i(hero, "completedCount"); i++) {
      if (completed[i] == 0) {
        completed[i] = -1;
      }
    }
    assertEquals(-1, p.call(hero, "indexOfQuest", 0));
    p.changeMap(0, x, y);
  }

  /** Kills a monster of the field as play does: its hp runs out, the game lets it die. */
  private static void kill(int index) throws Exception {
    Object body = p.sprite(index);
    Object npc = ((Object[]) p.get("GameCanvas", "enemies"))[p.i(body, "enemyIndex")];
    p.set(npc, "hp", 0);
    p.await("the monster's death", 10000, () -> (Boolean) p.get(npc, "dying"));
  }

  @Test
  public void haideGivesQuest0ItsGoalCountsKillsAndHeCompletesItWithItsRewards() throws Exception {
    townBeforeQuest0(88, 118);
    Object hero = p.hero();
    assertEquals("quest offered", 1, mark(HAIDE));
    runTask(0);
    closeBox();
    p.await("the list menu", 5000, () -> menuType() == 4);
    assertArrayEquals(new String[] {"好，交给我吧", "以后再说"}, (String[]) p.get("GameMenu", "titles"));
    p.key(Phone.SELECT);
    p.await("the quest shown", 5000, () -> p.bubble().equals("任务蘑古力与蜂针"));
    p.settle();
    assertTrue((Integer) p.call(hero, "indexOfQuest", 0) >= 0);
    assertEquals("quest taken", 0, mark(HAIDE));

    p.changeMap(29, 56, 168);
    for (int mushroom = 6; mushroom <= 8; mushroom++) {
      kill(mushroom);
    }
    kill(9);
    p.await("a sting", 5000, () -> p.bubble().equals("获得蜂针"));
    kill(10);
    p.await("the quest fulfilled", 5000, () -> p.bubble().equals("任务完成"));

    p.changeMap(0, 88, 118);
    assertEquals("quest to hand in", 2, mark(HAIDE));
    int gold = p.i(hero, "gold");
    int exp = p.i(hero, "totalExp");
    runTask(0);
    closeBox();
    p.await("the reward ticker", 5000, () -> p.bubble().equals("获得属性点  +2技能点  +1"));
    p.settle();
    assertEquals(gold + 100, p.i(hero, "gold"));
    assertEquals(exp + 60, p.i(hero, "totalExp"));
    assertTrue((Boolean) p.call(hero, "hasItem", 1, 2));
    assertTrue((Integer) p.call(hero, "indexOfCompleted", 0) >= 0);
    assertEquals(0, mark(HAIDE));
  }

  @Test
  public void theSecondRowOfTheListMenuDeclinesTheQuest() throws Exception {
    townBeforeQuest0(88, 118);
    runTask(0);
    closeBox();
    p.await("the list menu", 5000, () -> menuType() == 4);
    p.key(Phone.DOWN);
    p.key(Phone.SELECT);
    p.await("海德's answer", 5000, () -> menuType() == 2);
    p.settle();
    assertEquals(-1, p.call(p.hero(), "indexOfQuest", 0));
    assertEquals("quest still offered", 1, mark(HAIDE));
  }

  @Test
  public void haidesTripWalksHimToHisGoalBeforeTheCameraMovesOnAndEndsInTheField()
      throws Exception {
    p.changeMap(0, 88, 118);
    runTask(2);
    closeBox();
    // h21 0 海德 ... wait 1: the script holds while he walks to (200,160); the next call slides
    // the camera to the east gate (centred on (360,160)).
    p.await("the camera to head for the gate", 10000, () -> {
      if (p.i("GameCanvas", "cameraGoalX") != 360 - 64
          || p.i("GameCanvas", "cameraGoalY") != 160 - 80) {
        return false;
      }
      assertEquals(200, x(HAIDE));
      assertEquals(160, y(HAIDE));
      return true;
    });
    Object town = p.get("Sprite", "sprites");
    p.await("the field", 20000, () -> {
      Object field = p.get("Sprite", "sprites");
      if (field != null && field != town && p.state() != 22 && x(0) == 56 && y(0) == 168) {
        return true;
      }
      p.key(Phone.SELECT);
      return false;
    });
    p.settle();
    assertEquals("the field's sprite set", 46, p.i("Sprite", "tileSetId"));
    // h14 1 marked event 2 (key 1000 + 2) done, then h04 0 gave the keys back
    assertTrue((Integer) p.call(p.hero(), "indexOfCompleted", 1000 + 2) >= 0);
    p.hold(Phone.RIGHT, 400);
    assertTrue("the hero walks again", x(0) > 56);
  }

  @Test
  public void pulatesTriggerWaitsForQuest0AndThenGivesQuest1() throws Exception {
    townBeforeQuest0(328, 150);
    Object hero = p.hero();
    // the trigger's box reaches up to y 184: walk down into it
    p.await("the hero in the trigger's box", 5000, () -> {
      p.hold(Phone.DOWN, 60);
      return y(0) >= 190;
    });
    Thread.sleep(300);
    assertEquals(0, ((short[]) p.get(p.sprite(PULATE_TRIGGER), "data"))[0]);
    assertEquals(-1, p.call(hero, "indexOfQuest", 1));

    p.call(hero, "addCompleted", 0);
    p.await("quest 1 shown", 10000, () -> {
      if (p.bubble().equals("任务打倒石魔")) {
        return true;
      }
      if (p.i("GameMenu", "menuType") == 2) {
        p.key(Phone.SELECT);
      }
      return false;
    });
    p.settle();
    assertTrue((Integer) p.call(hero, "indexOfQuest", 1) >= 0);
    assertEquals(-1, ((short[]) p.get(p.sprite(PULATE_TRIGGER), "data"))[0]);
  }
}
