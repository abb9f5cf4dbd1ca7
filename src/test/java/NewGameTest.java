import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * A new game from the title, and walking the shipped world (tools/world.py). 开始游戏
 * opens the story intro (scene 8), the new game starts on map 39 (蘑菇林北区, 20 x 24 tiles) with
 * the hero at (134, 250), and the opening (event 35) walks him north to (134, 200). Each test
 * starts the phone afresh.
 */
public class NewGameTest {
  private Phone p;

  @After
  public void end() throws Exception {
    p.stop();
  }

  private Object hero() throws Exception {
    return p.call(p.hero(), "getSprite");
  }

  private int x() throws Exception {
    return p.i(hero(), "x");
  }

  /** Holds the key until the hero stops moving along x; returns where he stands. */
  private int walkX(int key) throws Exception {
    int last;
    int now = x();
    do {
      last = now;
      p.hold(key, 300);
      now = x();
    } while (now != last);
    return now;
  }

  @Test
  public void theIntroTypesOutSkipsToANewGameAndTheHeroWalksRightUntilAWallStopsHim()
      throws Exception {
    Phone.freshHome("newgame");
    p = Phone.start();
    p.title();
    p.tapUntil(Phone.SELECT, "the story intro", () -> p.state() == 8);
    int[] reveal = (int[]) p.get("GameCanvas", "startProgress");
    int at = reveal[1] * 128 + reveal[0];
    p.await("the lines typing out", 5000, () -> reveal[1] * 128 + reveal[0] > at);
    p.key(Phone.RIGHT_SOFT);
    p.awaitState(22);
    assertEquals("skipped before the text scrolled", 0, reveal[2]);

    p.await("the opening", 20000, () -> p.state() == 9);
    assertEquals(51, p.i("Sprite", "tileSetId"));
    assertEquals(20, p.i("GameCanvas", "mapWidth"));
    assertEquals(24, p.i("GameCanvas", "mapHeight"));
    assertEquals(134, x());
    assertEquals(250, p.i(hero(), "y"));
    p.opening();
    assertEquals(4, p.state());
    assertEquals(200, p.i(hero(), "y"));

    // Row 12 of map 39 is open up to the wall in column 18 (x 288).
    int stop = walkX(Phone.RIGHT);
    byte[] body = (byte[]) p.call(p.get(hero(), "animation"), "getBodyBox", p.i(hero(), "frame"));
    assertEquals(288, stop + body[2]);
    // The camera followed him and stopped at the map's right edge (20 tiles, 320 px).
    int camera = p.i("GameCanvas", "cameraX");
    assertTrue("camera " + camera, camera + 128 >= 319 && camera + 128 <= 320);
  }

  @Test
  public void walkingNorthWithTheDigitKeysThroughTheDoorTakesTheHeroToTown() throws Exception {
    Phone.freshHome("newgame-door");
    p = Phone.start();
    p.newGame();
    Object map39 = p.get("Sprite", "sprites");
    // The door stands at (160, 32), in the gap of columns 9 and 10 at the end of the road north.
    p.await("the hero on the road north", 10000, () -> {
      int x = x();
      if (x >= 160 && x <= 168) {
        return true;
      }
      p.hold(x < 160 ? '6' : '4', 40);
      return false;
    });
    p.await("the door", 20000, () -> {
      if (p.get("Sprite", "sprites") != map39) {
        return true;
      }
      p.hold('2', 80);
      return false;
    });
    p.await("the zone name", 5000, () -> p.bubble().equals("克鲁克镇"));
    assertEquals(24, p.i("GameCanvas", "mapWidth"));
    assertEquals(48, x());
    assertEquals(160, p.i(hero(), "y"));
    assertEquals(3, p.i(p.hero(), "facing"));
  }

  @Test
  public void aMapChangeWithoutADoorsFacingLeavesTheHeroStandingFacingUp() throws Exception {
    // A teleport, a revival and a loaded game change the map so; the map's hero sprite stands
    // in action 0 (facing up), and the hero takes his facing from it.
    Phone.freshHome("newgame-facing");
    p = Phone.start();
    p.newGame();
    p.key(Phone.LEFT);
    p.changeMap(0, 192, 216);
    Thread.sleep(300);
    assertEquals(0, p.i(p.hero(), "facing"));
    assertEquals(0, p.i(hero(), "animAction"));
  }

  @Test
  public void aNewGameBindsKeyOneAloneToThePotionsInTheBagAndKeyOneDrinksOne() throws Exception {
    // GameData.initShortcuts runs once the new game has filled its bag.
    Phone.freshHome("newgame-key1");
    p = Phone.start();
    p.title();
    int[][] keys = (int[][]) p.get("GameData", "shortcuts");
    keys[3][0] = 2; // a key bound before the new game, as in a game played before it
    p.opening();
    keys = (int[][]) p.get("GameData", "shortcuts");
    assertEquals(2, keys[0][0]);
    for (int k = 1; k < keys.length; k++) {
      assertEquals("key " + (k + 1), 0, keys[k][0]);
    }
    Object potions = p.call(p.hero(), "getBagItem", keys[0][1]);
    assertEquals(11, p.call(potions, "id"));
    assertEquals(5, p.call(potions, "count"));
    p.set(p.hero(), "hp", 20);
    // the last select of the opening may have started a strike
    p.await("the strike over", 5000, () -> p.i(p.hero(), "actionState") != -4);
    p.key('1');
    p.await("a potion drunk", 5000, () -> (Integer) p.call(potions, "count") == 4);
    p.await("the hp restored", 5000, () -> p.i(p.hero(), "hp") > 20);
  }

  @Test
  public void aLevelUpReachedWithAnArrowHeldPlaysOutAndTheHeroWalksOn() throws Exception {
    // The level-up frame ends paint early, before the hero's input lock is worked out.
    Phone.freshHome("newgame-levelup");
    p = Phone.start();
    p.newGame();
    p.display().keyPressed(Phone.LEFT);
    p.await("the hero walking left", 5000, () -> x() < 130);
    p.call(p.hero(), "gainExp", 70);
    p.await("the level-up", 5000, () -> p.i(p.hero(), "actionState") == -4);
    p.await("the level-up played out", 5000, () -> p.i(p.hero(), "actionState") != -4);
    int after = x();
    p.await("the hero walking on", 5000, () -> x() < after);
    p.display().keyReleased(Phone.LEFT);
    assertEquals(3, p.i(p.hero(), "level"));
  }
}
