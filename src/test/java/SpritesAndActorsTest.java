import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprites and actors, on the shipped world. A new game starts on map 39; the hero walks
 * north through its door, whose touch changes the map, and the town (map 0) loads its sprite set
 * /m/s0.hy through Sprite.loadSet, its graphic sets and its NPCs as the game does. The town's
 * sprites (tools/world.py, SPRITES[0]) sit at Sprite.sprites[3 ..] in file order: 3 west door,
 * 4 east door, 5 海德, 6 商人, 7 宠物管理员, 8 普拉特, 9 a set-less touch trigger, 10 爱德华 (walks
 * /ai.hy path 0), 11 the teleport stone; 12 is the partner's body.
 */
public class SpritesAndActorsTest {
  private static final int HAIDE = 5, TRIGGER = 9, AIDEHUA = 10, STONE = 11;

  private static Phone p;

  @BeforeClass
  public static void walkIntoTown() throws Exception {
    Phone.freshHome("sprites");
    p = Phone.start();
    p.newGame();
    Object field = p.get("Sprite", "sprites");
    // The door of map 39 stands at (160, 32) at the end of the road north.
    while (p.i(p.sprite(0), "x") < 160) {
      p.hold(Phone.RIGHT, 40);
    }
    p.await("the door to take the hero to town", 20000, () -> {
      if (p.get("Sprite", "sprites") != field) {
        return true;
      }
      p.hold(Phone.UP, 80);
      return false;
    });
    p.await("the town", 20000, () -> p.state() != 22 && p.get("Sprite", "sprites") != null
        && p.i(p.sprite(0), "x") == 48);
    p.settle();
  }

  @AfterClass
  public static void end() throws Exception {
    p.stop();
  }

  private static short[] data(int index) throws Exception {
    return (short[]) p.get(p.sprite(index), "data");
  }

  private static boolean flag(int index, String name) throws Exception {
    return (Boolean) p.get(p.sprite(index), name);
  }

  @Test
  public void theTownsSpriteSetPlacesEachSpriteWithItsParameters() throws Exception {
    assertEquals(48, p.i("Sprite", "tileSetId"));
    Object entry = ((Object[]) p.get("Sprite", "entries"))[0];
    assertEquals(192, p.i(entry, "startX"));
    assertEquals(216, p.i(entry, "startY"));
    assertEquals(9 + 4, p.i("Sprite", "spriteCount"));

    // the west door: a type 3 trigger of door set 8, closed
    assertEquals(8, p.i(p.sprite(3), "animId"));
    assertEquals(8, p.i(p.sprite(3), "x"));
    assertEquals(168, p.i(p.sprite(3), "y"));
    assertEquals(8, p.i(p.sprite(3), "defaultAction"));
    assertTrue(flag(3, "active") && flag(3, "stopOnEnd"));
    assertArrayEquals(new short[] {3, 39, 160, 88, 1, -1}, data(3));

    // 海德: a blocking talk sprite offering chapters 0 and 2
    assertEquals(48, p.i(p.sprite(HAIDE), "animId"));
    assertEquals(88, p.i(p.sprite(HAIDE), "x"));
    assertEquals(104, p.i(p.sprite(HAIDE), "y"));
    assertTrue(flag(HAIDE, "blocking") && flag(HAIDE, "solid"));
    assertArrayEquals(new short[] {1, 3}, data(HAIDE));
    assertArrayEquals(new byte[][] {{0, 0}, {2, 0}}, (byte[][]) p.get(p.sprite(HAIDE), "taskRows"));

    // the set-less trigger: no graphics, never blocks, its fixed box from the file
    assertNull(p.get(p.sprite(TRIGGER), "animation"));
    assertTrue(flag(TRIGGER, "disabled"));
    assertEquals(-40, p.i(p.sprite(TRIGGER), "boxLeft"));
    assertEquals(24, p.i(p.sprite(TRIGGER), "boxBottom"));

    // 爱德华, an active actor, became an Npc of the town
    Object[] npcs = (Object[]) p.get("GameCanvas", "enemies");
    assertSame(p.sprite(AIDEHUA), p.call(npcs[p.i(p.sprite(AIDEHUA), "enemyIndex")], "getSprite"));
    assertArrayEquals(new short[] {1, 14, 1, -1, 0, 1, 0}, data(AIDEHUA));

    // the partner's body closes the map's sprites
    assertArrayEquals(new short[] {-1, -1, -1, -1, -1, -1, -1}, data(12));
    assertEquals(2, p.i(p.sprite(12), "team"));

    // the sets the file names are loaded; the talk sprites can carry quest marks
    for (int set : new int[] {8, 17, 18, 48, 49}) {
      assertTrue("set " + set, (Boolean) p.call("Overlay", "isLoaded", set));
    }
    int[] marked = (int[]) p.get("Sprite", "markableIndices");
    assertEquals(5, p.i("Sprite", "markableCount"));
    assertArrayEquals(new int[] {5, 6, 7, 8, 10}, java.util.Arrays.copyOf(marked, 5));
  }

  @Test
  public void aWalkerWalksToEachWaypointOfItsPathWaitsThereAndStartsOver() throws Exception {
    // /ai.hy path 0: (120, 264) and (264, 264), each with a 50-frame (2 s) pause
    Object walker = p.sprite(AIDEHUA);
    p.await("爱德华 away from the second waypoint", 20000, () -> p.i(walker, "x") < 264);
    p.await("爱德华 at the second waypoint", 20000, () -> {
      assertEquals(264, p.i(walker, "y"));
      return p.i(walker, "x") == 264;
    });
    Thread.sleep(1000);
    assertEquals(264, p.i(walker, "x"));
    p.await("爱德华 back at the first waypoint", 20000, () -> {
      assertEquals(264, p.i(walker, "y"));
      return p.i(walker, "x") == 120;
    });
  }

  @Test
  public void theHerosBodyBoxSetsOffTheStonesAttackBoxFromItsEdgeButNotAPixelShort()
      throws Exception {
    // The stone (type 7) plays action 2 while the hero's body box meets the attack box of its
    // frame (GameCanvas.collides, type 1), and goes back to action 1 when they part.
    Object stone = p.sprite(STONE);
    byte[] zone = (byte[]) p.call(p.get(stone, "animation"), "getAttackBox", p.i(stone, "frame"));
    byte[] body = (byte[]) p.call(p.get(p.sprite(0), "animation"), "getBodyBox",
        p.i(p.sprite(0), "frame"));
    int touching = p.i(stone, "x") + zone[0] - body[2];
    int y = p.i(stone, "y");

    p.call(p.hero(), "setPosition", touching - 1, y);
    p.await("the stone at rest", 5000, () -> p.i(stone, "animAction") == 1);
    Thread.sleep(400);
    assertEquals(1, p.i(stone, "animAction"));

    p.call(p.hero(), "setPosition", touching, y);
    p.await("the stone touched", 5000, () -> p.i(stone, "animAction") == 2);
    // Action 2 does not loop: played through once, it holds its last step (frame 3).
    p.await("the stone's action played", 5000, () -> (Boolean) p.get(stone, "finished"));
    Thread.sleep(300);
    assertEquals(3, p.i(stone, "frame"));

    p.call(p.hero(), "setPosition", touching - 1, y);
    p.await("the stone at rest again", 5000, () -> p.i(stone, "animAction") == 1);
  }

  @Test
  public void aSolidSpriteWhoseFrameHasNoBodyBoxStopsNeitherAWalkNorADash() throws Exception {
    // 海德 blocks with the body box of his frame; action 18 shows frame 36, which has none.
    Object haide = p.sprite(HAIDE);
    int y = p.i(haide, "y");
    p.call(haide, "setAction", 18, true);
    int[][] keys = (int[][]) p.get("GameData", "shortcuts");
    try {
      p.call(p.hero(), "setPosition", 60, y);
      p.await("the hero past 海德", 10000, () -> {
        assertEquals(y, p.i(p.sprite(0), "y"));
        if (p.i(p.sprite(0), "x") > p.i(haide, "x") + 12) {
          return true;
        }
        p.hold(Phone.RIGHT, 80);
        return false;
      });

      // nor does he stop the hero's dash (skill 1, here on key 9, facing right)
      p.call(p.hero(), "setPosition", 60, y);
      ((short[]) p.get(p.hero(), "skillLevels"))[1] = 1;
      keys[3] = new int[] {1, 1};
      p.key('9');
      p.await("the dash past 海德", 5000,
          () -> p.i(p.sprite(0), "x") > p.i(haide, "x") + 12);
      p.await("the dash's end", 5000, () -> !(Boolean) p.get("GameCanvas", "actionLocked"));
    } finally {
      keys[3] = new int[] {0, -1};
      p.call(haide, "setAction", p.i(haide, "defaultAction"), true);
      p.call(p.hero(), "setPosition", 48, 160);
    }
  }
}
