import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ending, on the shipped world. With quest 0 done the hero comes to 普拉特 in town,
 * whose trigger (event 1) gives quest 1; once the 石魔 (target 24) is counted, talking to 普拉特
 * (task row 1, /SCRIPT_0.XSE entry 110, q1done) pays it and makes the ending call h28 25
 * (CommandDispatcher op 27). Play ends, the epilogue (scene 17) scrolls, and the loading
 * transition (scene 22) takes the game back to the title (scene 3).
 */
public class EndingTest {
  private static Phone p;

  @BeforeClass
  public static void nearTheEnd() throws Exception {
    Phone.freshHome("ending");
    p = Phone.start();
    p.newGame();
    p.call(p.hero(), "addCompleted", 0);
    p.changeMap(0, 328, 238);
    p.tapUntil(Phone.SELECT, "quest 1 from 普拉特",
        () -> (Integer) p.call(p.hero(), "indexOfQuest", 1) >= 0);
    p.settle();
  }

  @AfterClass
  public static void end() throws Exception {
    p.stop();
  }

  @Test
  public void pulatesLastAnswerEndsPlayWithTheEpilogueAndGoesBackToTheTitle() throws Exception {
    p.call(p.hero(), "progressQuest", 24, 1);
    p.settle();
    p.tapUntil(Phone.SELECT, "the epilogue", () -> p.state() == 17);
    assertTrue((Integer) p.call(p.hero(), "indexOfCompleted", 1) >= 0);
    p.await("the loading transition", 60000, () -> p.state() == 22);
    p.await("the title", 20000, () -> p.state() == 3);
    assertNull("play was released", p.hero());
  }
}
