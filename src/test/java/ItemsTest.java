import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Items in the bag, the equipment slots and the shop, and pets hatched from eggs. A new
 * game goes to the town and the hero stands before 商人, the shopkeeper; the shop, the bag and the
 * pet storage are worked with the keys a player presses; for the pet tests the hero steps over to
 * 宠物管理员, the pet keeper beside him. Items come into the bag through GameData.addItem, as the shop,
 * drops and rewards give them (type, id, count; a pet egg's count is its level).
 */
public class ItemsTest {
  private static final int POTION = 11, BIG_POTION = 12, MUSHROOM_EGG = 9, NET = 16;
  private static final int SHOP_X = 296, PET_KEEPER_X = 232;

  private static Phone p;

  @BeforeClass
  public static void beforeTheShopkeeper() throws Exception {
    Phone.freshHome("items");
    p = Phone.start();
    p.newGame();
    p.changeMap(0, 296, 118);
  }

  @AfterClass
  public static void end() throws Exception {
    p.stop();
  }

  /** Backs out of every menu to play, before the shopkeeper again. */
  @After
  public void closeMenus() throws Exception {
    stand(SHOP_X);
    p.await("play", 10000, () -> {
      if (!(Boolean) p.get("GameMenu", "menuOpened") && !(Boolean) p.get("GameCanvas", "mainMenuOpen")
          && p.state() == 4) {
        return true;
      }
      p.key(Phone.RIGHT_SOFT);
      return false;
    });
  }

  private static Object bag(int index) throws Exception {
    return p.call(p.hero(), "getBagItem", index);
  }

  private static int indexOf(int type, int id) throws Exception {
    return indexOf(type, id, 0);
  }

  /** The first bag slot from `from` on that holds the item, -1 for none. */
  private static int indexOf(int type, int id, int from) throws Exception {
    for (int i = from; i < 30; i++) {
      Object item = bag(i);
      if (item != null && (Integer) p.call(item, "type") == type
          && (Integer) p.call(item, "id") == id) {
        return i;
      }
    }
    return -1;
  }

  private static int count(int index) throws Exception {
    return (Integer) p.call(bag(index), "count");
  }

  private static int gold() throws Exception {
    return p.i(p.hero(), "gold");
  }

  private static int menu(String field) throws Exception {
    return p.i("GameMenu", field);
  }

  /** Moves the bag cursor (GameMenu.selectedIndex) onto bag slot index. */
  private static void pick(int index) throws Exception {
    p.tapUntil(Phone.DOWN, "the bag", () -> menu("selectedIndex") >= 0);
    while (menu("selectedIndex") / 6 < index / 6) {
      p.key(Phone.DOWN);
    }
    while (menu("selectedIndex") != index) {
      p.key(Phone.RIGHT);
    }
  }

  private static void openShopBag() throws Exception {
    p.tapUntil(Phone.SELECT, "the shop", () -> (Boolean) p.get("GameMenu", "shopMode"));
    p.tapUntil(Phone.DOWN, "the shop's bag tab", () -> menu("tab") == 1);
    p.tapUntil(Phone.SELECT, "the bag", () -> (Boolean) p.get("GameMenu", "inSubMenu"));
  }

  private static void stand(int x) throws Exception {
    p.set(p.sprite(0), "x", x);
  }

  /** Hatches the egg in bag slot index at the pet keeper, through his storage's bag tab. */
  private static void hatch(int index) throws Exception {
    stand(PET_KEEPER_X);
    p.tapUntil(Phone.SELECT, "the pet storage", () -> (Boolean) p.get("GameMenu", "petStorageMode"));
    p.tapUntil(Phone.DOWN, "its bag tab", () -> menu("tab") == 1);
    p.tapUntil(Phone.SELECT, "the bag", () -> (Boolean) p.get("GameMenu", "inSubMenu"));
    pick(index);
    p.key(Phone.SELECT); // the egg's options; the first hatches it
    p.key(Phone.SELECT);
  }

  private static Object pet(int slot) throws Exception {
    return p.call("EntityManager", "petAt", slot);
  }

  private static int freeSlot() throws Exception {
    return (Integer) p.call("EntityManager", "freeSlot");
  }

  @Test
  public void anEggHatchesIntoTheFirstFreeSlotAsAPetOfItsKindAndLevel() throws Exception {
    int slot = freeSlot();
    p.call(p.hero(), "addItem", 0, MUSHROOM_EGG, 3);
    int egg = indexOf(0, MUSHROOM_EGG);
    hatch(egg);
    assertEquals("孵化成功", p.bubble());
    assertEquals(MUSHROOM_EGG, p.i(pet(slot), "kind"));
    assertEquals(3, p.i(pet(slot), "level"));
    assertNull(bag(egg));
  }

  /**
   * The net (捕宠网), bound to key 1 as the bag binds it, thrown at a 蘑古力 of the field at full hp:
   * beaten while held, it drops its egg, which select on it puts in the bag.
   */
  @Test
  public void aMonsterNettedAtFullHpAndBeatenDropsItsEgg() throws Exception {
    closeMenus(); // the start's taps may have opened the shop
    p.call(p.hero(), "addItem", 0, NET, 1);
    p.set("GameMenu", "cursor", 0);
    p.set("GameMenu", "selectedIndex", indexOf(0, NET));
    p.call("GameMenu", "setShortcut", 2);
    int petMode = p.i("EntityManager", "mode");
    p.set("EntityManager", "mode", 1); // a pet hatched by another test only follows
    p.changeMap(29, 56, 168);
    Object monster = p.sprite(8);
    Object npc = ((Object[]) p.get("GameCanvas", "enemies"))[p.i(monster, "enemyIndex")];
    p.call(npc, "setLocked", true);
    p.tapUntil(Phone.RIGHT, "the hero facing right", () -> p.i(p.hero(), "facing") == 3);
    p.call(p.hero(), "setPosition", p.i(monster, "x") - 20, p.i(monster, "y"));
    p.key('1');
    assertEquals(-1, indexOf(0, NET));
    p.await("the monster's death", 30000, () -> {
      if ((Boolean) p.get(npc, "dead")) {
        return true;
      }
      p.key(Phone.SELECT);
      return false;
    });
    p.await("the drop", 5000, () -> p.i("GameCanvas", "groundDropCount") > 0);
    assertEquals(14, p.i(npc, "dropType"));
    p.call(p.hero(), "setPosition", p.i(npc, "dropX"), p.i(npc, "dropY"));
    p.key(Phone.SELECT);
    p.await("the egg in the bag", 5000, () -> indexOf(0, MUSHROOM_EGG) >= 0);
    p.call(p.hero(), "removeBagItem", indexOf(0, MUSHROOM_EGG));
    p.set("EntityManager", "mode", petMode);
    p.changeMap(0, SHOP_X, 118);
  }

  @Test
  public void fullStorageRefusesAnEggAndKeepsItInTheBag() throws Exception {
    java.util.List<Integer> filled = new java.util.ArrayList<>();
    while (freeSlot() >= 0) {
      p.call(p.hero(), "addItem", 0, 2, 1);
      int slot = freeSlot();
      hatch(indexOf(0, 2));
      p.await("a pet in slot " + slot, 5000, () -> pet(slot) != null);
      filled.add(slot);
    }
    int count = p.i("EntityManager", "petCount");
    Object[] pets = new Object[count];
    for (int i = 0; i < count; i++) {
      pets[i] = pet(i);
    }
    p.call(p.hero(), "addItem", 0, 4, 5);
    int egg = indexOf(0, 4);
    hatch(egg);
    assertEquals("提示：没有足够的宠物屋", p.bubble());
    assertEquals(5, count(egg));
    for (int i = 0; i < count; i++) {
      assertSame(pets[i], pet(i));
    }
    p.call(p.hero(), "removeBagItem", egg);
    for (int slot : filled) {
      p.call("EntityManager", "dismiss", slot); // room again for the other pet test
    }
  }

  @Test
  public void potionsBoughtJoinTheirStackAndSellBackForATenthOfTheirPrice() throws Exception {
    p.call(p.hero(), "addGold", 100);
    int stack = indexOf(0, POTION);
    int before = count(stack);
    int gold = gold();

    p.tapUntil(Phone.SELECT, "the shop", () -> (Boolean) p.get("GameMenu", "shopMode"));
    p.tapUntil(Phone.SELECT, "the buy list", () -> (Boolean) p.get("GameMenu", "inSubMenu"));
    p.key(Phone.LEFT); // the last category, 杂货, lists 小红药水 (20 gold) first
    p.key(Phone.DOWN);
    p.key(Phone.SELECT);
    p.key(Phone.RIGHT);
    p.key(Phone.SELECT);
    assertEquals(before + 2, count(stack));
    assertEquals(gold - 2 * 20, gold());

    p.key(Phone.RIGHT_SOFT);
    openShopBag();
    pick(stack);
    p.key(Phone.SELECT); // the item's options; the first sells
    p.key(Phone.SELECT);
    p.key(Phone.RIGHT); // two of them
    p.key(Phone.SELECT);
    assertEquals(before, count(stack));
    assertEquals(gold - 2 * 20 + 2 * 2, gold());
  }

  @Test
  public void aPurchaseBeyondTheHerosGoldBuysNothing() throws Exception {
    p.set(p.hero(), "gold", 19);
    int stack = indexOf(0, POTION);
    int before = count(stack);
    p.tapUntil(Phone.SELECT, "the shop", () -> (Boolean) p.get("GameMenu", "shopMode"));
    p.tapUntil(Phone.SELECT, "the buy list", () -> (Boolean) p.get("GameMenu", "inSubMenu"));
    p.key(Phone.LEFT);
    p.key(Phone.DOWN);
    p.key(Phone.SELECT);
    p.key(Phone.SELECT); // one 小红药水, 20 gold
    assertEquals("提示：金钱不够", p.bubble());
    assertEquals(19, gold());
    assertEquals(before, count(stack));
  }

  @Test
  public void aPetEggCannotBeSold() throws Exception {
    p.call(p.hero(), "addItem", 0, MUSHROOM_EGG, 3);
    int egg = indexOf(0, MUSHROOM_EGG);
    int gold = gold();
    openShopBag();
    pick(egg);
    p.key(Phone.SELECT);
    p.key(Phone.SELECT);
    assertEquals("此物品无法交易", p.bubble());
    assertEquals(gold, gold());
    assertEquals(3, count(egg));
    p.call(p.hero(), "removeBagItem", egg);
  }

  @Test
  public void aWeaponIsWornOnlyFromItsLevelThenTakesSlotZeroAndSetsTheHerosLook()
      throws Exception {
    p.call(p.hero(), "addItem", 1, 10, 1); // 铜短剑: level 10, a tier 1 weapon
    int index = indexOf(1, 10);
    Object sword = bag(index);
    Object worn = p.call(p.hero(), "getSlot", 0);

    p.tapUntil(Phone.LEFT_SOFT, "the menu", () -> (Boolean) p.get("GameCanvas", "mainMenuOpen"));
    p.tapUntil(Phone.DOWN, "the bag tab", () -> menu("tab") == 1);
    p.tapUntil(Phone.SELECT, "the bag", () -> (Boolean) p.get("GameMenu", "inSubMenu"));
    pick(index);
    p.key(Phone.SELECT); // the options of equipment; the first wears it
    p.key(Phone.SELECT);
    assertEquals("提示：等级不够", p.bubble());
    assertSame(worn, p.call(p.hero(), "getSlot", 0));

    p.set(p.hero(), "level", 10);
    p.key(Phone.SELECT);
    p.key(Phone.SELECT);
    p.await("the equipping", 5000, () -> p.state() == 4 && p.i("Sprite", "stage") == 1);
    assertSame(sword, p.call(p.hero(), "getSlot", 0));
    assertSame(worn, bag(index));
    Object body = p.sprite(0);
    assertEquals(28, p.i(body, "animId"));
  }

  @Test
  public void aStackGrowsOnlyBelowAHundredAndAStackMovedOntoAnotherFillsItTo99()
      throws Exception {
    p.call(p.hero(), "addItem", 0, BIG_POTION, 95);
    int first = indexOf(0, BIG_POTION);
    p.call(p.hero(), "addItem", 0, BIG_POTION, 4);
    assertEquals(99, count(first));
    p.call(p.hero(), "addItem", 0, BIG_POTION, 1);
    int second = indexOf(0, BIG_POTION, first + 1);
    assertEquals(1, count(second));
    assertEquals(99, count(first));

    p.call(p.hero(), "swapOrMerge", first, second);
    assertEquals(99, count(second));
    assertEquals(1, count(first));

    p.call(p.hero(), "addItem", 0, MUSHROOM_EGG, 2);
    p.call(p.hero(), "addItem", 0, MUSHROOM_EGG, 2);
    int egg = indexOf(0, MUSHROOM_EGG);
    assertEquals(2, count(egg));
    assertEquals(2, count(indexOf(0, MUSHROOM_EGG, egg + 1)));

    for (int i : new int[] {indexOf(0, MUSHROOM_EGG, egg + 1), egg, second, first}) {
      p.call(p.hero(), "removeBagItem", i);
    }
    assertEquals(-1, indexOf(0, BIG_POTION));
    assertNull(bag(egg));
  }

  @Test
  public void aStackMergedWholeIntoAnotherTakesItsShortcutKeyAlong() throws Exception {
    p.call(p.hero(), "addItem", 0, BIG_POTION, 99);
    int first = indexOf(0, BIG_POTION);
    p.call(p.hero(), "addItem", 0, BIG_POTION, 1);
    int second = indexOf(0, BIG_POTION, first + 1);
    p.call(bag(first), "setCount", 2);
    int cursor = menu("cursor");
    int selected = menu("selectedIndex");
    p.set("GameMenu", "cursor", 1); // the bag's key setup, as the menu binds the second key
    p.set("GameMenu", "selectedIndex", first);
    p.call("GameMenu", "setShortcut", 2);
    p.set("GameMenu", "cursor", cursor);
    p.set("GameMenu", "selectedIndex", selected);

    p.call(p.hero(), "swapOrMerge", first, second);
    assertNull(bag(first));
    assertEquals(3, count(second));
    assertEquals(1, p.i(bag(second), "shortcutSlot"));
    int[] key = ((int[][]) p.get("GameData", "shortcuts"))[1];
    assertEquals(2, key[0]);
    assertEquals(second, key[1]);
    p.call(p.hero(), "removeBagItem", second);
  }
}
