import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu's entries; pausing and resuming stop and restart the music. */
public class TitleTest {
  @BeforeClass
  public static void phone() {
    Phone.freshHome("title");
  }

  /** From the title (its cursor on the first entry), moves down to the entry and selects it. */
  private static void open(Phone p, int entry, int state) throws Exception {
    for (int k = 0; k < entry; k++) {
      p.key(Phone.DOWN);
    }
    p.key(Phone.SELECT);
    assertEquals(state, p.state());
  }

  private static void back(Phone p) throws Exception {
    p.key(Phone.RIGHT_SOFT);
    assertEquals(3, p.state());
  }

  private static boolean playing(Phone p) throws Exception {
    Player music = (Player) p.get("GameCanvas", "music");
    return music != null && music.getState() == Player.STARTED;
  }

  @Test
  public void eachEntryWorksAsAPlayerUsesItAndExitEndsTheMidlet() throws Exception {
    Phone p = Phone.start();
    p.title();
    // 游戏设置: right turns the sound off (the music stops) and on again (it plays).
    open(p, 3, 11);
    p.key(Phone.RIGHT);
    assertFalse((Boolean) p.get("GameCanvas", "soundEnabled"));
    assertNull(p.get("GameCanvas", "music"));
    p.key(Phone.RIGHT);
    p.await("the music again", 3000, () -> playing(p));
    back(p);
    // 游戏帮助: right turns a page; left from the first page wraps to the last.
    open(p, 4, 15);
    p.key(Phone.RIGHT);
    assertEquals(1, p.i("GameCanvas", "animTick"));
    p.key(Phone.LEFT);
    p.key(Phone.LEFT);
    assertEquals(p.i("GameCanvas", "subMenuCursor") - 1, p.i("GameCanvas", "animTick"));
    back(p);
    open(p, 5, 16);
    back(p);
    // MicroEmulator takes the community address without asking the MIDlet to exit.
    open(p, 2, 19);
    p.key(Phone.LEFT_SOFT);
    assertEquals(19, p.state());
    back(p);
    // 退出游戏: up from the first entry wraps to it.
    p.key(Phone.UP);
    p.key(Phone.SELECT);
    p.await("the MIDlet destroyed", 5000, () -> p.get("Midlet", "instance") == null
        && !String.valueOf(org.microemu.MIDletBridge.getCurrentMIDlet()).startsWith("Midlet"));
    // MicroEmulator brings up its launcher after the MIDlet is gone; a start at once races it.
    Thread.sleep(1000);
  }

  @Test
  public void aKeyReboundInKeySetupDrivesItsActionAfterARestartAndRestoreBringsTheDefaultBack()
      throws Exception {
    Phone p = Phone.start();
    p.title();
    open(p, 3, 11);
    p.key(Phone.DOWN); // 按键设置
    p.key(Phone.SELECT);
    assertEquals(13, p.state());
    for (int k = 0; k < 3; k++) {
      p.key(Phone.DOWN); // the grid's bottom row
    }
    p.key(Phone.RIGHT); // the 0 key
    p.key(Phone.SELECT);
    for (int k = 0; k < 4; k++) {
      p.key(Phone.DOWN); // 攻击, which also talks
    }
    p.key(Phone.SELECT);
    p.key(Phone.RIGHT_SOFT); // leaving saves the bindings
    assertEquals(11, p.state());
    p.stop();

    p = Phone.start();
    p.newGame();
    p.changeMap(0, 296, 118); // below 商人
    assertFalse((Boolean) p.get("GameCanvas", "shopPending"));
    p.key('0');
    Phone game = p; // he speaks; the shop follows, at once if the key is still down
    game.await("商人's talk by the 0 key", 5000, () -> (Boolean) game.get("GameCanvas", "shopPending")
        || (Boolean) game.get("GameMenu", "shopMode"));
    p.stop();

    p = Phone.start();
    p.title();
    open(p, 3, 11);
    p.key(Phone.DOWN);
    p.key(Phone.DOWN); // 恢复默认
    p.key(Phone.SELECT);
    p.key(Phone.SELECT); // yes
    assertEquals(32, ((int[]) p.get("GameCanvas", "keyCodes"))[4]); // the 5 key again
    p.stop();
  }

  @Test
  public void pausingStopsTheMusicAndResumingPlaysItUnlessTheSoundIsOff() throws Exception {
    Phone p = Phone.start();
    p.title();
    p.await("the music", 3000, () -> playing(p));
    p.call(p.canvas(), "hideNotify");
    assertNull(p.get("GameCanvas", "music"));
    p.call(p.canvas(), "showNotify");
    p.await("the music again", 3000, () -> playing(p));
    open(p, 3, 11);
    p.key(Phone.RIGHT);
    p.call(p.canvas(), "hideNotify");
    p.call(p.canvas(), "showNotify");
    Thread.sleep(300);
    assertNull(p.get("GameCanvas", "music"));
    p.stop();
  }
}
