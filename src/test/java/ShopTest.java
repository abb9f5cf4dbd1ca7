import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shops. ItemsTest already buys at 商人 (the price is taken, the potions join the
 * bag), sells back with the amount chosen by right, and refuses a purchase beyond the hero's gold;
 * this class adds the full bag. The SMS shop (the right soft key in play, scene 30) and the story
 * gate sell through an SMS; MicroEmulator's SMS connection reports no segment, so each purchase
 * answers unpaid.
 */
public class ShopTest {
  private static final int POTION = 11;

  private static Phone p;

  @BeforeClass
  public static void newGame() throws Exception {
    Phone.freshHome("shop");
    p = Phone.start();
    p.newGame();
  }

  @AfterClass
  public static void end() throws Exception {
    p.stop();
  }

  /** The hero stands right below 商人 in the town. */
  @Before
  public void beforeTheShopkeeper() throws Exception {
    p.changeMap(0, 296, 118);
  }

  /** Backs out of every screen to play. */
  @After
  public void closeScreens() throws Exception {
    p.tapUntil(Phone.RIGHT_SOFT, "play", () -> p.state() == 4
        && !(Boolean) p.get("GameMenu", "menuOpened"));
  }

  private static int gold() throws Exception {
    return p.i(p.hero(), "gold");
  }

  private static int paid() throws Exception {
    return p.i("GameCanvas", "paidAmount");
  }

  private static int menu(String field) throws Exception {
    return p.i("GameMenu", field);
  }

  private static int step() throws Exception {
    return p.i("GameCanvas", "purchaseStep");
  }

  @Test
  public void aFullBagRefusesAPurchaseAndKeepsTheGold() throws Exception {
    p.set(p.hero(), "gold", 1000);
    while ((Boolean) p.call(p.hero(), "addItem", 1, 10, 1)) {
      // 铜短剑s fill every free slot; a full bag refuses even a potion that would stack
    }
    Object[] bag = new Object[30];
    for (int i = 0; i < 30; i++) {
      bag[i] = p.call(p.hero(), "getBagItem", i);
    }
    p.tapUntil(Phone.SELECT, "the shop", () -> (Boolean) p.get("GameMenu", "shopMode"));
    p.tapUntil(Phone.SELECT, "the buy list", () -> (Boolean) p.get("GameMenu", "inSubMenu"));
    p.tapUntil(Phone.LEFT, "杂货", () -> menu("selectedCategory") == 3);
    p.tapUntil(Phone.DOWN, "小红药水 (20 gold)", () -> menu("selectedIndex") == 0);
    p.tapUntil(Phone.SELECT, "the amount", () -> menu("subState") == 10);
    p.tapUntil(Phone.SELECT, "the purchase", () -> menu("subState") != 10);
    assertEquals("提示：背包已满", p.bubble());
    assertEquals(1000, gold());
    for (int i = 0; i < 30; i++) {
      Object item = p.call(p.hero(), "getBagItem", i);
      assertSame(bag[i], item);
      if (item != null && (Integer) p.call(item, "type") == 0
          && (Integer) p.call(item, "id") == POTION) {
        assertEquals((Integer) p.call(bag[i], "count"), p.call(item, "count"));
      }
    }
    for (int i = 29; i >= 0; i--) {
      Object item = bag[i];
      if (item != null && (Integer) p.call(item, "type") == 1 && (Integer) p.call(item, "id") == 10) {
        p.call(p.hero(), "removeBagItem", i);
      }
    }
  }

  @Test
  public void anSmsPurchaseAnswersUnpaidAndGrantsNothing() throws Exception {
    int gold = gold();
    p.tapUntil(Phone.RIGHT_SOFT, "the SMS shop", () -> p.state() == 30);
    assertEquals(0, p.i("GameCanvas", "smsShopCursor")); // 购买金币: 10000 gold
    p.tapUntil(Phone.SELECT, "its details", () -> (Boolean) p.get("GameCanvas", "detailOpen"));
    p.tapUntil(Phone.SELECT, "the price", () -> (Boolean) p.get("GameCanvas", "purchaseOpen"));
    p.tapUntil(Phone.SELECT, "the answer", () -> step() == 2); // 发送失败
    assertEquals(gold, gold());
    assertEquals(0, paid());
  }

  @Test
  public void theArmedStoryGateAsksForTheStoryAndStaysShutUnpaid() throws Exception {
    p.call("GameCanvas", "checkUnlock", 0); // as completing quest 0 does
    p.changeMap(29, 248, 40);
    Object sprites = p.get("Sprite", "sprites");
    p.await("the gate's offer", 10000, () -> {
      if (p.state() == 30) {
        return true;
      }
      p.hold(Phone.UP, 80);
      return false;
    });
    p.tapUntil(Phone.SELECT, "the answer", () -> step() == 2); // one-shot purchase, 发送失败
    assertEquals(0, p.i("GameCanvas", "unlockProgress"));
    assertArrayEquals(new byte[4], (byte[]) p.get("GameCanvas", "sentCounts"));
    assertEquals(0, paid());

    p.tapUntil(Phone.RIGHT_SOFT, "play", () -> p.state() == 4);
    Thread.sleep(500);
    assertEquals(4, p.state());
    assertSame(sprites, p.get("Sprite", "sprites")); // still in map 29 before the gate
  }
}
