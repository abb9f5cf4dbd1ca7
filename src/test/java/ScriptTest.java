import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A script run through Menu reaches the game through CommandDispatcher. The scripts
 * (src/test/resources/SCRIPT_900.XSE) run as the game runs a map's story events: the map script
 * is loaded into the VM GameCanvas keeps (loadScriptFile), startEvent(0, event) activates it and
 * executes the entry, and the game's run loop gives it its updates. Each entry marks how far it
 * got with h30, which sets GameCanvas.storyText.
 */
public class ScriptTest {
  private static Phone p;

  @BeforeClass
  public static void play() throws Exception {
    Phone.freshHome("script");
    p = Phone.start();
    p.newGame();
    p.call(p.canvas(), "loadScriptFile", 0, 900);
  }

  @AfterClass
  public static void end() throws Exception {
    p.stop();
  }

  private static void run(int event) throws Exception {
    p.set("GameCanvas", "storyText", "");
    p.call("GameCanvas", "startEvent", 0, event);
  }

  private static String mark() throws Exception {
    return (String) p.get("GameCanvas", "storyText");
  }

  private static void awaitMark(String m) throws Exception {
    p.await("mark " + m, 10000, () -> m.equals(mark()));
  }

  @Test
  public void aQueryResultDecidesWhichBranchTheScriptTakes() throws Exception {
    p.set(p.hero(), "attributePoints", 0);
    run(1);
    awaitMark("none");
    p.set(p.hero(), "attributePoints", 2);
    run(1);
    awaitMark("points");
    p.set(p.hero(), "attributePoints", 0);
  }

  @Test
  public void aHeldScriptGoesOnOnlyWhenTheGameEndsTheTimerItAwaits() throws Exception {
    run(2);
    p.await("the timer", 5000, () -> p.i("GameCanvas", "shakeLength") == 50);
    awaitMark("resumed");
    assertEquals("resumed before the timer ended", 50, p.i("GameCanvas", "shakeTicks"));
    p.awaitState(4);
  }

  @Test
  public void aTimedWaitLastsItsSecondsOfRealTime() throws Exception {
    long start = System.currentTimeMillis();
    run(3);
    awaitMark("waited");
    long waited = System.currentTimeMillis() - start;
    assertTrue("waited " + waited + " ms", waited >= 1000);
  }

  @Test
  public void aRewardCallReadsAnItemsAmountAndTheEntriesAfterIt() throws Exception {
    Object hero = p.hero();
    int gold = p.i(hero, "gold");
    int points = p.i(hero, "attributePoints");
    run(4);
    awaitMark("paid");
    assertEquals(gold + 50, p.i(hero, "gold"));
    assertEquals(points + 3, p.i(hero, "attributePoints"));
    p.await("the swords in the bag", 5000, () -> (Boolean) p.call(hero, "hasItem", 1, 2));
    p.set(hero, "attributePoints", points);
  }

  @Test
  public void aCountThatDisagreesWithItsOperandsIsALoadErrorNamingTheLine() throws Exception {
    try {
      p.call(p.get("GameCanvas", "scriptVm"), "load", "/bad_count.XSE", 0);
      fail("the script loaded");
    } catch (IOException e) {
      assertEquals("/bad_count.XSE:3: h16: the count does not match the operands",
          e.getMessage());
    }
  }
}
