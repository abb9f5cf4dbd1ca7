import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Away from the town: the hero's blow against a monster in the field of the shipped
 * world (map 29, whose sprite 6 is the mushroom 蘑古力 A), and a map without a sprite set
 * (src/test/resources/m/map99.hy: the ground of map 39 under a number no /m/s<N>.hy has). Each
 * test goes to its map as a door does, after a first visit to the town: the first map change of
 * a new game runs the town's arrival script (event 0), which names the town's sprites.
 */
public class SpritesAwayFromTownTest {
  private static final int MUSHROOM = 6;

  private static Phone p;

  @BeforeClass
  public static void play() throws Exception {
    Phone.freshHome("away");
    p = Phone.start();
    p.newGame();
    p.changeMap(0, 48, 160);
  }

  @AfterClass
  public static void end() throws Exception {
    p.stop();
  }

  @Test
  public void aStrikeHitsAMonsterWhoseBodyMeetsItsAttackBoxButNotOneAPixelBeyond()
      throws Exception {
    p.changeMap(29, 176, 200);
    p.key(Phone.RIGHT);
    Object monster = p.sprite(MUSHROOM);
    Object npc = ((Object[]) p.get("GameCanvas", "enemies"))[p.i(monster, "enemyIndex")];
    // held where it is put: it neither walks nor is knocked back
    p.call(npc, "setLocked", true);
    int hp = p.i(npc, "hp");

    // Facing right, the strike is action 26, whose blow frame (step 1) reaches 23 pixels right of
    // the hero; the mushroom's body starts 6 pixels left of its feet.
    Object hero = p.sprite(0);
    byte[] reach = (byte[]) p.call(p.get(hero, "animation"), "getAttackBox",
        p.call(hero, "getFrame", 1, 26));
    byte[] body = (byte[]) p.call(p.get(monster, "animation"), "getBodyBox",
        p.i(monster, "frame"));
    int meeting = 176 + reach[2] - body[0];

    p.set(monster, "x", meeting + 1);
    p.set(monster, "y", 200);
    strike();
    assertEquals(hp, p.i(npc, "hp"));

    p.set(monster, "x", meeting);
    strike();
    assertTrue(p.i(npc, "hp") < hp);
  }

  /** Actions 26 to 28: the three strikes of the combo, facing right. */
  private static boolean striking() throws Exception {
    int action = p.i(p.sprite(0), "animAction");
    return action >= 26 && action <= 28;
  }

  private static void strike() throws Exception {
    p.call(p.hero(), "setPosition", 176, 200);
    p.hold(Phone.SELECT, 0); // released two frames on, while the strike still runs
    p.await("the strike", 5000, () -> striking());
    p.await("the strike's end", 5000, () -> !striking());
  }

  @Test
  public void aMapWithoutASpriteSetHasTheBuiltInSpritesAndOneEntryAtTheOrigin() throws Exception {
    p.changeMap(99, 134, 200);
    assertEquals(4, p.i("Sprite", "spriteCount"));
    Object[] entries = (Object[]) p.get("Sprite", "entries");
    assertEquals(1, entries.length);
    assertEquals(0, p.i(entries[0], "startX"));
    assertEquals(0, p.i(entries[0], "startY"));
    assertEquals(27, p.i(p.sprite(0), "animId"));
    assertEquals(7, p.i(p.sprite(1), "animId"));
    assertEquals(19, p.i(p.sprite(2), "animId"));
    assertArrayEquals(new short[] {-1, -1, -1, -1, -1, -1, -1},
        (short[]) p.get(p.sprite(3), "data"));
    // and play goes on
    p.hold(Phone.DOWN, 200);
    p.await("the hero walking", 5000, () -> p.i(p.sprite(0), "y") > 200);
  }
}
