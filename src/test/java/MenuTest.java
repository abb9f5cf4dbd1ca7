import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * GameMenu's list menu as a script opens it, and the scroll bar of its pages.
 */
public class MenuTest {
  /**
   * NPC talk (src/test/resources/SCRIPT_901.XSE) opens its question with h03 and rows split at
   * '|', waits with h02 until the list is closed and branches on the row h05 reads back.
   */
  @Test
  public void aListMenuOpenedByAScriptGivesTheScriptTheChosenRow() throws Exception {
    Phone.freshHome("menu");
    Phone p = Phone.start();
    p.newGame();
    p.call(p.canvas(), "loadScriptFile", 0, 901);
    p.call("GameCanvas", "startEvent", 0, 1);
    p.await("the list", 5000, () -> p.i("GameMenu", "menuType") == 4);
    assertEquals(3, ((String[]) p.get("GameMenu", "titles")).length);
    p.key(Phone.DOWN);
    p.key(Phone.SELECT);
    p.await("the script's answer", 5000, () -> "east".equals(p.get("GameCanvas", "storyText")));
    assertEquals(-1, p.i("GameMenu", "menuType"));
    p.stop();
  }

  @Test
  public void theScrollBarThumbMeetsEachEndAtTheFirstAndLastPosition() {
    ProgressBar bag = new ProgressBar();
    bag.configure(2, 80, 1, 5);
    assertEquals(0, bag.thumbOffset(0));
    assertEquals(64, bag.thumbOffset(4));
    assertEquals(0, bag.thumbOffset(-1));
    assertEquals(64, bag.thumbOffset(5));
    ProgressBar onePage = new ProgressBar();
    onePage.configure(2, 60, 1, 1);
    assertEquals(0, onePage.thumbOffset(0));
  }
}
