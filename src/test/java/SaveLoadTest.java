import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The two save slots. The in-game menu's system tab saves into slot 1 or 2
 * (SaintStoneII_1_hytx / _2_hytx, their levels in Loader_hytx); the title's 读取进度 (scene 12)
 * lists them and loads the chosen one. As the game's own tip says (读取进度或死亡后，从城市继续游戏),
 * a loaded game goes on from the town (GameMenu.returnMapId, 0) at its entry 0.
 */
public class SaveLoadTest {
  private static final int TOWN = 0, TOWN_ENTRY_X = 192, TOWN_ENTRY_Y = 216;

  @Test
  public void aGameSavedInSlot2IsLoadedAfterARestart() throws Exception {
    Phone.freshHome("saveload");
    Phone p = Phone.start();
    p.newGame();
    p.changeMap(TOWN, 88, 118);
    Object hero = p.hero();
    p.await("海德's quest", 20000, () -> {
      if ((Integer) p.call(p.hero(), "indexOfQuest", 0) >= 0) {
        return true;
      }
      p.key(Phone.SELECT);
      return false;
    });
    p.settle();
    p.call(hero, "progressQuest", 25, 1);
    p.call(hero, "addItem", 0, 11, 3);
    p.call(hero, "addGold", 245);
    p.set(hero, "level", 3);
    String saved = progress(p);

    p.tapUntil(Phone.LEFT_SOFT, "the menu", () -> (Boolean) p.get("GameCanvas", "mainMenuOpen"));
    p.key(Phone.UP); // the system tab
    p.key(Phone.SELECT);
    p.key(Phone.SELECT); // 保存: the slot picker
    p.key(Phone.DOWN); // slot 2
    p.key(Phone.SELECT);
    p.key(Phone.SELECT); // confirm
    p.await("the save", 5000, () -> p.i("GameMenu", "subState") == 0);
    p.stop();

    Phone q = title();
    assertArrayEquals(new int[] {-1, 3}, (int[]) q.get("GameCanvas", "slotLevels"));
    q.key(Phone.SELECT);
    q.awaitState(12);
    q.await("the slot list", 5000, () -> ((int[]) q.get("GameCanvas", "animCounters"))[2] >= 20);
    q.key(Phone.SELECT); // slot 1 is empty: nothing happens
    Thread.sleep(500);
    assertEquals(12, q.state());
    q.key(Phone.DOWN);
    q.key(Phone.SELECT);
    q.await("the town", 20000, () -> q.get("Sprite", "sprites") != null);
    q.settle();
    assertEquals(TOWN, q.i("GameCanvas", "currentMapId"));
    Object sprite = q.sprite(0);
    assertEquals(TOWN_ENTRY_X, q.i(sprite, "x"));
    assertEquals(TOWN_ENTRY_Y, q.i(sprite, "y"));
    assertEquals(saved, progress(q));
    q.stop();
  }

  /** From a start, the title with its cursor on 读取进度 (set there when a slot holds a save). */
  private static Phone title() throws Exception {
    Phone p = Phone.start();
    p.title();
    p.await("the cursor on 读取进度", 5000, () -> p.i("GameCanvas", "animTick") == 1);
    return p;
  }

  /** Level, gold, bag and equipment, quests with their kills, and completed events and quests. */
  private static String progress(Phone p) throws Exception {
    Object hero = p.hero();
    StringBuilder b = new StringBuilder();
    b.append("level ").append(p.i(hero, "level")).append(" gold ").append(p.i(hero, "gold"));
    b.append(" slots");
    for (Object slot : (Object[]) p.get(hero, "slots")) {
      if (slot != null) {
        b.append(' ').append(p.call(slot, "type")).append(':').append(p.call(slot, "id"))
            .append('x').append(p.call(slot, "count"));
      }
    }
    b.append(" quests");
    Object[] quests = (Object[]) p.get(hero, "quests");
    for (int i = 0; i < p.i(hero, "questCount"); i++) {
      b.append(' ').append(p.i(quests[i], "id"))
          .append(java.util.Arrays.toString((int[]) p.get(quests[i], "collected")));
    }
    b.append(" completed");
    short[] completed = (short[]) p.get(hero, "completedQuests");
    for (int i = 0; i < p.i(hero, "completedCount"); i++) {
      b.append(' ').append(completed[i]);
    }
    return b.toString();
  }
}
