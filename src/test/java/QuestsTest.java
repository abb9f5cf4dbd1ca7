import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Quests, on the shipped world. A new game goes to the town and the hero stands before
 * 海德, whose task row 0 (/SCRIPT_0.XSE entry 100) builds quest 0 through the script calls: 3
 * kills of quest target 25 (蘑古力) and 2 of target 5 (蜂针, which a 黄蜂 gives), paying 100 gold,
 * 60 experience and a 木细剑 (1002). A monster's death counts its target as
 * GameCanvas.updateFrame does: GameData.progressQuest(data[3], 1). 海德 offers the bounty again
 * once it is handed in, so each test takes it afresh and hands it in.
 */
public class QuestsTest {
  private static final int MUSHROOM = 25, STING = 5;

  private static Phone p;

  @BeforeClass
  public static void beforeHaide() throws Exception {
    Phone.freshHome("quests");
    p = Phone.start();
    p.newGame();
    p.changeMap(0, 88, 118);
  }

  @AfterClass
  public static void end() throws Exception {
    p.stop();
  }

  /** Talks to 海德 until he has handed out quest 0; returns it. */
  private static Object takeQuest() throws Exception {
    p.await("quest 0", 20000, () -> {
      if ((Integer) p.call(p.hero(), "indexOfQuest", 0) >= 0) {
        return true;
      }
      p.key(Phone.SELECT);
      return false;
    });
    p.settle();
    return quest();
  }

  private static Object quest() throws Exception {
    return ((Object[]) p.get(p.hero(), "quests"))[(Integer) p.call(p.hero(), "indexOfQuest", 0)];
  }

  private static int[] collected(Object quest) throws Exception {
    return (int[]) p.get(quest, "collected");
  }

  private static boolean done(Object quest) throws Exception {
    return (Boolean) p.get(quest, "done");
  }

  private static int kill(int target) throws Exception {
    return (Integer) p.call(p.hero(), "progressQuest", target, 1);
  }

  /**
   * Talks to 海德 until his task row has run through its completion call (q0done in entry 100
   * ends with a reward of 2 stat points, GameData.attributePoints).
   */
  private static void reportToHaide() throws Exception {
    int points = p.i(p.hero(), "attributePoints");
    p.await("海德's answer", 20000, () -> {
      if (p.i(p.hero(), "attributePoints") > points) {
        return true;
      }
      p.key(Phone.SELECT);
      return false;
    });
    p.settle();
  }

  /** Fulfils quest 0 and hands it in, so that the next test takes it afresh. */
  private static void finish(Object quest) throws Exception {
    while (!done(quest)) {
      kill(MUSHROOM);
      kill(STING);
    }
    reportToHaide();
    assertEquals(-1, p.call(p.hero(), "indexOfQuest", 0));
  }

  @Test
  public void haidesBountyCountsItsKillsAndCompletesWithItsRewards() throws Exception {
    Object quest = takeQuest();
    assertArrayEquals(new int[] {3, 2}, (int[]) p.get(quest, "required"));
    kill(MUSHROOM);
    kill(MUSHROOM);
    kill(STING);
    assertArrayEquals(new int[] {2, 1}, collected(quest));
    assertFalse(done(quest));
    kill(MUSHROOM);
    kill(STING);
    assertTrue(done(quest));

    int gold = p.i(p.hero(), "gold");
    int exp = p.i(p.hero(), "totalExp");
    reportToHaide();
    assertEquals(-1, p.call(p.hero(), "indexOfQuest", 0));
    assertTrue((Integer) p.call(p.hero(), "indexOfCompleted", 0) >= 0);
    assertEquals(gold + 100, p.i(p.hero(), "gold"));
    assertEquals(exp + 60, p.i(p.hero(), "totalExp"));
    assertTrue((Boolean) p.call(p.hero(), "hasItem", 1, 2));
  }

  @Test
  public void aGoalStopsAtItsRequirementAndATargetNoQuestCountsIsPassedOver() throws Exception {
    Object quest = takeQuest();
    for (int i = 0; i < 3; i++) {
      assertEquals(1, kill(MUSHROOM));
    }
    assertEquals(0, kill(MUSHROOM));
    assertEquals(3, collected(quest)[0]);
    assertFalse(done(quest));
    assertEquals(-1, kill(24));
    assertFalse(done(quest));
    finish(quest);
  }

  @Test
  public void aFulfilledQuestStaysOpenWhileTheBagHasNoRoomForItsReward() throws Exception {
    Object quest = takeQuest();
    while (!done(quest)) {
      kill(MUSHROOM);
      kill(STING);
    }
    while ((Boolean) p.call(p.hero(), "addItem", 0, 0, 1)) {
      // pet eggs, one to a slot, until the bag is full
    }
    int gold = p.i(p.hero(), "gold");
    int completed = p.i(p.hero(), "completedCount");
    reportToHaide();
    assertEquals(completed, p.i(p.hero(), "completedCount"));
    assertEquals(gold, p.i(p.hero(), "gold"));
    assertTrue(done(quest()));

    for (int i = 0; i < 30; i++) {
      Object item = p.call(p.hero(), "getBagItem", i);
      if (item != null && (Integer) p.call(item, "type") == 0 && (Integer) p.call(item, "id") == 0) {
        p.call(p.hero(), "removeBagItem", i);
      }
    }
    finish(quest());
  }
}
