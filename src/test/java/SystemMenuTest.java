/*
 * Plays one game through the title screen and the in-world system menu. The tests run in name
 * order, and each relies on the state the previous one left: the new game from test1, the features
 * bought in test3, and the save written in test6 that test7 and test8 load. A counting billing
 * service, installed once in boot, records each payment request and answers as its paid field
 * says. changeGame scrambles the game from a number and snapshot flattens the game into a string,
 * so a reload is checked by comparing two snapshots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game from the title, then the system menu (F1 in the world), in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {
    /**
     * A billing service that counts the requests and answers as told; only tests use it.
     */
    static class CountingBilling extends BillingService {
        /**
         * Counts every pay call, whatever the answer; the tests that check it reset it first.
         */
        int requests;
        /**
         * False until test3 sets it, and test3 clears it again before it ends.
         */
        boolean paid;

        public boolean pay(int feature) {
            requests++;
            return paid;
        }
    }

    /**
     * One instance for the whole class, so the paid and requests fields carry across tests.
     */
    static CountingBilling billing = new CountingBilling();

    @BeforeClass
    public static void boot() {
        GameHarness.start();
        BillingService.service = billing;
    }

    /**
     * Moves DOWN entry times from the menu's first entry before confirming, so callers rely on the
     * cursor starting at the top. Entries as the tests use them: 0, 1 and 2 buy features, 3
     * toggles music, 4 saves, 5 loads.
     */
    static void openSystemMenu(int entry) {
        GameHarness.press(GameHarness.OK);
        GameHarness.waitUntil(() -> GameHarness.inScreen("showTitleMenu"), 3000);
        GameHarness.press(GameHarness.DOWN, entry);
        GameHarness.press(GameHarness.FIRE);
    }

    static void waitForWorld() {
        // The world has control again once neither the menu nor the title's drawHud is running.
        GameHarness.waitUntil(() -> !GameHarness.inScreen("showTitleMenu") && !GameHarness.inScreen("drawHud"), 5000);
    }

    @Test
    public void test1NewGameThenMenusOpenAndCloseInTheWorld() {
        GameHarness.press(GameHarness.FIRE);
        waitForWorld();
        // The first title entry starts a new game in scene 1 with three heroes and an empty quest
        // board.
        assertEquals(1, Platform.scene);
        assertEquals(3, Platform.bag.heroCount);
        for (int i = 0; i < 10; i++) {
            assertNull(TaskBoard.quests[i]);
        }
        GameHarness.press(GameHarness.OK);
        GameHarness.waitUntil(() -> GameHarness.inScreen("showTitleMenu"), 3000);
        GameHarness.press(GameHarness.CANCEL);
        waitForWorld();
        // Cancel in the world opens a screen running runMainLoop, and a second cancel leaves it
        // with the scene unchanged.
        GameHarness.press(GameHarness.CANCEL);
        GameHarness.waitUntil(() -> GameHarness.inScreen("runMainLoop"), 3000);
        GameHarness.press(GameHarness.CANCEL);
        GameHarness.waitUntil(() -> !GameHarness.inScreen("runMainLoop"), 3000);
        assertEquals(1, Platform.scene);
    }

    @Test
    public void test2UnpaidPurchasesGiveNothing() {
        int money = Platform.bag.money;
        for (int entry = 0; entry < 3; entry++) {
            billing.requests = 0;
            openSystemMenu(entry);
            GameHarness.waitUntil(() -> GameHarness.inScreen("showPurchase"), 3000);
            // OK asks the billing service; cancel on the page does not.
            GameHarness.press(entry == 1 ? GameHarness.CANCEL : GameHarness.OK);
            GameHarness.waitUntil(() -> GameHarness.inScreen("showMessage"), 3000);
            // Entry 1 was cancelled on its page, so it made no request; entries 0 and 2 asked once
            // each, were unpaid, and changed nothing.
            assertEquals(entry == 1 ? 0 : 1, billing.requests);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitUntil(() -> !GameHarness.inScreen("showPurchase"), 3000);
            // After a purchase the menu stays open, which is why a cancel is needed to return to
            // the world.
            assertTrue("purchases leave the menu open", GameHarness.inScreen("showTitleMenu"));
            GameHarness.press(GameHarness.CANCEL);
            waitForWorld();
        }
        assertEquals(1, Platform.expMultiplier);
        assertEquals(money, Platform.bag.money);
        assertEquals(1, Platform.discountLevel);
    }

    @Test
    public void test3PaidPurchasesGiveTheFeatures() {
        billing.paid = true;
        int money = Platform.bag.money;
        // Two buys of entry 0 take expMultiplier from 1 to 4, entry 1 adds 5000 money and entry 2
        // sets the discount level to 2.
        int[] entries = {0, 0, 1, 2};
        for (int entry : entries) {
            openSystemMenu(entry);
            GameHarness.waitUntil(() -> GameHarness.inScreen("showPurchase"), 3000);
            GameHarness.press(GameHarness.OK);
            GameHarness.waitUntil(() -> GameHarness.inScreen("showMessage"), 3000);
            // Each line of the success message waits for confirm.
            while (GameHarness.inScreen("showPurchase")) {
                GameHarness.press(GameHarness.FIRE);
            }
            GameHarness.press(GameHarness.CANCEL);
            waitForWorld();
        }
        // Cleared so that any later purchase would go unpaid.
        billing.paid = false;
        assertEquals(4, Platform.expMultiplier);
        assertEquals(money + 5000, Platform.bag.money);
        assertEquals(2, Platform.discountLevel);
    }

    @Test
    public void test4NoPurchasePastTheLimits() {
        billing.requests = 0;
        // Visits entries 0 and 2, the features test3 took to their limits. Each shows a message
        // that closes by itself, with no purchase page and no billing request.
        for (int entry = 0; entry < 3; entry += 2) {
            openSystemMenu(entry);
            GameHarness.waitUntil(() -> GameHarness.inScreen("showMessage"), 3000);
            assertFalse(GameHarness.inScreen("showPurchase"));
            GameHarness.waitUntil(() -> !GameHarness.inScreen("showMessage"), 3000);
            GameHarness.press(GameHarness.CANCEL);
            waitForWorld();
        }
        assertEquals(0, billing.requests);
        assertEquals(4, Platform.expMultiplier);
        // Put back to 1 so the bought features do not carry into the save and the later checks.
        Platform.expMultiplier = 1;
        Platform.discountLevel = 1;
    }

    @Test
    public void test5MusicSwitchClosesTheMenu() {
        // Entry 3 closes the menu by itself, so no cancel follows; the first toggle turns music
        // off and the second turns it on with track 1.
        openSystemMenu(3);
        waitForWorld();
        assertFalse(TextUtil.musicOn);
        assertNull(TextUtil.musicPlayer);
        openSystemMenu(3);
        waitForWorld();
        assertTrue(TextUtil.musicOn);
        assertEquals(1, TextUtil.currentMusic);
        assertNotNull(TextUtil.musicPlayer);
    }

    /**
     * Sets values derived from money so that each call leaves a different game. 777 gives level 2
     * (777 % 7 = 0), exp 57, hp 78 and position 177,177 facing 1. 5 gives level 7, exp 5, hp 6 and
     * 5,5 facing 1.
     */
    static void changeGame(int money) {
        Hero hero = Platform.bag.heroes[0];
        Platform.bag.money = money;
        hero.level = money % 7 + 2;
        hero.exp = money % 90;
        hero.hp = money % 100 + 1;
        hero.equip(0, ItemTable.get(0, 0));
        hero.useItem(Platform.bag, ItemTable.get(1, 4));
        Platform.bag.removeItem(1, 2);
        TaskBoard.quests[3] = new int[]{2, 3};
        Platform.expMultiplier = 2;
        Platform.changeScene(1, money % 300, money % 200, money % 4);
    }

    /**
     * Written by test6 after the save; test7 and test8 compare against it.
     */
    static String saved;

    @Test
    public void test6SaveWritesOnlyOnConfirm() throws Exception {
        openSystemMenu(5); // 读取游戏 with no save: 没有游戏记录! and the menu stays
        GameHarness.waitUntil(() -> GameHarness.inScreen("confirmDialog"), 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> GameHarness.inScreen("showMessage"), 3000);
        GameHarness.waitUntil(() -> !GameHarness.inScreen("showMessage"), 3000);
        GameHarness.press(GameHarness.CANCEL);
        waitForWorld();
        changeGame(777);
        openSystemMenu(4);
        GameHarness.waitUntil(() -> GameHarness.inScreen("confirmDialog"), 3000);
        // Cancelling the confirm must write nothing; listRecordStores returns null when no record
        // store exists.
        GameHarness.press(GameHarness.CANCEL);
        GameHarness.waitUntil(() -> !GameHarness.inScreen("confirmDialog"), 3000);
        assertNull(RecordStore.listRecordStores());
        // The menu cursor stays on the save entry, so FIRE opens the confirm again.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> GameHarness.inScreen("confirmDialog"), 3000);
        GameHarness.press(GameHarness.FIRE);
        waitForWorld();
        assertEquals("save1", RecordStore.listRecordStores()[0]);
        saved = snapshot();
    }

    /**
     * Joins scene, position, money, bought features, each hero's stats, the five equipment slots
     * (-1 when empty), skill ids, the bag's counts and the quest board, so equal strings mean all
     * of these match.
     */
    static String snapshot() {
        StringBuilder sb = new StringBuilder();
        Bag bag = Platform.bag;
        sb.append(Platform.scene).append(',').append(Platform.sceneX).append(',').append(Platform.sceneY).append(',').append(Platform.sceneDir);
        sb.append(',').append(bag.money).append(',').append(Platform.expMultiplier).append(',').append(Platform.discountLevel);
        for (int i = 0; i < bag.heroCount; i++) {
            Hero h = bag.heroes[i];
            sb.append('|').append(h.name).append(h.level).append(',').append(h.exp).append(',').append(h.hp).append(',').append(h.maxHp)
                    .append(',').append(h.mp).append(',').append(h.spirit).append(',').append(h.attackLow).append(',').append(h.attackHigh)
                    .append(',').append(h.defense).append(',').append(h.hitRate).append(',').append(h.dodge).append(',').append(h.inParty);
            for (int s = 0; s < 5; s++) {
                sb.append(',').append(h.getEquipment(s) == null ? -1 : h.getEquipment(s).id);
            }
            for (Goods skill : h.getSkills()) {
                sb.append('s').append(skill.id);
            }
        }
        sb.append('|').append(java.util.Arrays.toString(bag.equipmentCounts)).append(java.util.Arrays.toString(bag.itemCounts));
        sb.append(java.util.Arrays.deepToString(TaskBoard.quests));
        return sb.toString();
    }

    @Test
    public void test7LoadBringsBackTheSave() {
        // changeGame(5) differs from the 777 save in money, hero stats and position, so equal
        // snapshots show that the load put each one back.
        changeGame(5);
        openSystemMenu(5);
        GameHarness.waitUntil(() -> GameHarness.inScreen("confirmDialog"), 3000);
        GameHarness.press(GameHarness.FIRE);
        waitForWorld();
        assertEquals(saved, snapshot());
    }

    @Test
    public void test8ExitToTitleThenLoadTheSameSave() {
        changeGame(3);
        GameHarness.press(GameHarness.OK);
        GameHarness.waitUntil(() -> GameHarness.inScreen("showTitleMenu"), 3000);
        // One UP from the first entry selects the entry that leaves for the title, which asks for
        // confirmation.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> GameHarness.inScreen("confirmDialog"), 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> GameHarness.inScreen("drawHud"), 3000);
        assertEquals(0, Platform.scene);
        // On the title, the second entry loads the save.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        waitForWorld();
        assertEquals(saved, snapshot());
    }
}
