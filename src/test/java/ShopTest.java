/*
 * Drives the in-game shops through GameHarness and checks money and bag counts afterwards. Each
 * test presses keys to a screen thread, then waits until that thread is inside a named MenuUi
 * method before checking. Each test opens a screen with shop or open, walks it with choose and
 * press, and ends with finish. restore then puts back the money, counts, discount level and
 * billing service read when the test instance was built, and stops any screen still running. The
 * static screen field carries the open screen from open to restore.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shops as the scene and battle code open them (issue 5), on the real Platform and Bag of a
 * new game: money 1000, 青钢剑 (equipment 0, price 120) x1, 金创药 (item 0) x5.
 */
public class ShopTest {
    private static final int UP = -1, DOWN = -2, FIRE = -5, OK = -6, CANCEL = -7;
    /**
     * These fields are read when JUnit builds the instance for a test, so they hold the state
     * before that test; the arrays are cloned so the test's buys leave the saved copy unchanged.
     */
    private final Bag bag = Platform.bag;
    private final int money = bag.money, level = Platform.discountLevel;
    private final int[] equipment = bag.equipmentCounts.clone(), items = bag.itemCounts.clone();
    private final BillingService billing = BillingService.service;
    /**
     * Static so that restore can reach the thread that open started; only the latest screen is
     * kept.
     */
    private static Thread screen;

    @BeforeClass
    public static void boot() {
        GameHarness.startLibrary();
    }

    @After
    public void restore() {
        if (screen != null && screen.isAlive()) {
            screen.stop();                            // a failed test's screen would take the next one's keys
        }
        bag.money = money;
        // Values are copied into the bag's existing arrays instead of replacing them, so the bag
        // keeps the same array objects.
        System.arraycopy(equipment, 0, bag.equipmentCounts, 0, equipment.length);
        System.arraycopy(items, 0, bag.itemCounts, 0, items.length);
        Platform.discountLevel = level;
        BillingService.service = billing;
    }

    private static GameHarness.Screen<Object> open(java.util.concurrent.Callable<Object> call, String method) {
        // Clearing the keys first keeps presses queued by an earlier test from reaching the new
        // screen.
        KeyInput.resetKeys();
        GameHarness.Screen<Object> s = GameHarness.screen(call);
        screen = s;
        until(s, method);
        return s;
    }

    private static GameHarness.Screen<Object> shop(int id) {
        return open(() -> {
            MenuUi.runShop(Platform.graphics, id, Platform.sceneView);
            return null;
        }, "showChoiceMenu");
    }

    private static void until(GameHarness.Screen<?> s, String method) {
        GameHarness.waitUntil(() -> s.inside(method), 3000);
    }

    // choose the goods under the list cursor and wait for what follows
    private static void choose(GameHarness.Screen<?> s, String then) {
        GameHarness.press(FIRE);
        until(s, then);
    }

    @Test
    public void equipmentShopCountStaysWithinOneAndStackRoomAndConfirmTakesPriceTimesCount() {
        GameHarness.Screen<Object> s = shop(0);
        choose(s, "pickFromList");                    // 购买商品
        choose(s, "tradeItem");                       // 青钢剑: room for 98
        GameHarness.press(UP, 2);                     // stays at 1
        GameHarness.press(DOWN);                      // 2
        GameHarness.press(FIRE);
        assertTrue("交易成功! shows", s.inside("showMessage"));
        until(s, "pickFromList");
        // Two swords at 120 leave 1000 - 240 = 760, and 1 + 2 = 3 are held.
        assertEquals(1000 - 2 * 120, bag.money);
        assertEquals(3, bag.equipmentCounts[0]);
        bag.addEquipment(0, 94);                      // 97 held: room for 2
        choose(s, "tradeItem");
        // From 1, three DOWNs would reach 4 but stop at the room of 2, so 760 - 240 = 520 and 97 +
        // 2 = 99.
        GameHarness.press(DOWN, 3);                   // stops at 2
        GameHarness.press(FIRE);
        until(s, "pickFromList");
        assertEquals(1000 - 4 * 120, bag.money);
        assertEquals(99, bag.equipmentCounts[0]);
        GameHarness.press(CANCEL, 2);
        s.finish();
    }

    @Test
    public void shortMoneyOffersTheMoneyPurchaseAndFailsUnlessItIsPaid() {
        bag.money = 100;
        GameHarness.Screen<Object> s = shop(0);
        choose(s, "pickFromList");
        // With the default service neither answer is paid, so each round must leave the 100 and
        // the single sword untouched.
        for (int answer : new int[]{OK, CANCEL}) {
            choose(s, "tradeItem");
            GameHarness.press(FIRE);
            assertTrue("您的钱不够! shows", s.inside("showMessage"));
            until(s, "showTextPage");                 // the money purchase page
            GameHarness.press(answer);
            until(s, "showMessage");                  // 功能开启失败 / 没有进行付费操作
            choose(s, "pickFromList");
            assertEquals(100, bag.money);
            assertEquals(1, bag.equipmentCounts[0]);
        }
        // A service that always pays turns the same OK into 5000 credited, and then the 120 sword
        // is bought: 100 + 5000 - 120 = 4980.
        BillingService.service = new BillingService() {
            public boolean pay(int feature) {
                return true;
            }
        };
        choose(s, "tradeItem");
        GameHarness.press(FIRE);
        until(s, "showTextPage");
        GameHarness.press(OK);
        until(s, "showMessage");                      // 获得金钱5000两!
        choose(s, "pickFromList");
        assertEquals(100 + 5000 - 120, bag.money);
        assertEquals(2, bag.equipmentCounts[0]);
        GameHarness.press(CANCEL, 2);
        s.finish();
    }

    @Test
    public void fullStackRefusesBeforeTheTradeBox() {
        // 1 + 98 fills the stack at 99, so choosing the sword shows the message instead of the
        // trade box and charges nothing.
        bag.addEquipment(0, 98);
        GameHarness.Screen<Object> s = shop(0);
        choose(s, "pickFromList");
        choose(s, "showMessage");                     // 已经达到最大数量
        until(s, "pickFromList");                     // back in the list without a key
        assertEquals(1000, bag.money);
        assertEquals(99, bag.equipmentCounts[0]);
        GameHarness.press(CANCEL, 2);
        s.finish();
    }

    @Test
    public void showcaseAnimatesAndConfirmBuysTheArtefactThenThirdEntryLeaves() {
        bag.money = 6000;
        GameHarness.Screen<Object> s = shop(0);
        GameHarness.press(DOWN);
        choose(s, "showShowcase");                 // 鉴赏神器: 倚天剑
        // Two hashes taken 300 apart differ only if the showcase keeps redrawing.
        int frame = GameHarness.screenHash();
        GameHarness.sleep(300);
        assertNotEquals("the description scrolls", frame, GameHarness.screenHash());
        choose(s, "tradeItem");
        GameHarness.press(FIRE);
        until(s, "showChoiceMenu");
        // 6000 - 1000 shows the artefact, equipment 84, costs 5000.
        assertEquals(1000, bag.money);
        assertEquals(1, bag.equipmentCounts[84]);
        GameHarness.press(DOWN, 2);                   // 退出商店
        GameHarness.press(FIRE);
        s.finish();
    }

    @Test
    public void itemShopHasTwoEntriesAndItemsLandWithTheirCounts() {
        GameHarness.Screen<Object> s = shop(1);
        choose(s, "pickFromList");
        GameHarness.press(DOWN);                      // 回气丹, 50, x5 held
        choose(s, "tradeItem");
        // Two DOWNs from 1 buy 3 at 50: 1000 - 150 = 850, and the 5 held become 8.
        GameHarness.press(DOWN, 2);
        GameHarness.press(FIRE);
        until(s, "pickFromList");
        assertEquals(1000 - 3 * 50, bag.money);
        assertEquals(8, bag.itemCounts[1]);
        // The equipment count at the same index stays 0, so the buy went to items.
        assertEquals(0, bag.equipmentCounts[1]);
        GameHarness.press(CANCEL);
        until(s, "showChoiceMenu");
        GameHarness.press(DOWN);                      // the second entry is 退出商店
        GameHarness.press(FIRE);
        s.finish();
    }

    @Test
    public void discountListChargesFullPriceWithoutTheCardAndSevenTenthsWithIt() throws Exception {
        MenuUi.loadTitleAssets();                     // it runs over the battle background
        Goods[] goods = ItemTable.getList(1, new short[]{3});    // 九花玉露丸, 300
        // titleText is private, so it is read by reflection once each list is up.
        java.lang.reflect.Field title = MenuUi.class.getDeclaredField("titleText");
        title.setAccessible(true);
        String[] titles = {"未购买打折卡", "当前折扣7折"};
        // This loop's level shadows the field of the same name; restore still puts back the saved
        // field.
        for (int level = 1; level <= 2; ++level) {
            Platform.discountLevel = level;
            GameHarness.Screen<Object> s = open(() -> {
                MenuUi.showDiscountList(bag.heroes[0], goods);
                return null;
            }, "showDiscountList");
            assertEquals(titles[level - 1], title.get(null));
            choose(s, "tradeItem");
            GameHarness.press(FIRE);
            GameHarness.waitUntil(() -> !s.inside("tradeItem"), 3000);
            GameHarness.press(CANCEL);
            s.finish();
        }
        // Level 1 charges the full 300 and level 2 charges seven tenths of it, 210, so 1000 - 510
        // = 490; each pass buys one, so the 2 held become 4.
        assertEquals(1000 - 300 - 210, bag.money);
        assertEquals(2 + 2, bag.itemCounts[3]);
    }
}
