/*
 * Drives the game from start through its scrolled notice (state 31) and state 23 to the title
 * (state 3), and checks that the left soft key does nothing before the notice is scrolled to its
 * end.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game starts and reaches its title menu. */
public class StartTest {
  @BeforeClass
  public static void phone() {
    Phone.freshHome("start");
  }

  @Test
  public void keysLeadFromTheLogoToTheTitle() throws Exception {
    Phone p = Phone.start();
    p.awaitState(31);
    // The notice accepts the left soft key only once scrollY has reached maxScrollY.
    while (p.i(p.canvas(), "scrollY") < p.i(p.canvas(), "maxScrollY")) {
      p.key(Phone.DOWN);
    }
    p.key(Phone.LEFT_SOFT);
    p.awaitState(23);
    p.key(Phone.LEFT_SOFT);
    p.awaitState(3);
    p.stop();
  }

  @Test
  public void aNoticeNotReadToItsEndKeepsTheLeftSoftKey() throws Exception {
    Phone p = Phone.start();
    p.awaitState(31);
    p.key(Phone.DOWN);
    p.key(Phone.LEFT_SOFT);
    Thread.sleep(300);
    assertEquals(31, p.state());
    p.stop();
  }
}
