import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 3: the five-tab character menu (MenuUi.runMainLoop) on a new game, keys as a player
 * presses them. Each test opens the menu from the world with the right soft key and closes it
 * again; what a test leaves in the bag is what the next one starts from (the comments list it).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterMenuTest {
    private static final int UP = GameHarness.UP;
    private static final int DOWN = GameHarness.DOWN;
    private static final int LEFT = GameHarness.LEFT;
    private static final int RIGHT = GameHarness.RIGHT;
    private static final int FIRE = GameHarness.FIRE;
    private static final int CANCEL = GameHarness.CANCEL;
    private static Bag bag;
    private static Hero[] heroes;

    @BeforeClass
    public static void newGame() {
        GameHarness.start();
        GameHarness.press(FIRE); // 初入江湖
        GameHarness.waitUntil(() -> Platform.bag != null && !GameHarness.inScreen("drawHud"), 5000);
        bag = Platform.bag;
        heroes = bag.heroes;
    }

    /** Back to the world, whatever a failed test left open. */
    @After
    public void backToWorld() {
        for (int i = 0; i < 10 && GameHarness.inScreen("runMainLoop"); i++) {
            GameHarness.press(GameHarness.inScreen("showMessage") || GameHarness.inScreen("waitForChoice") ? FIRE : CANCEL);
        }
    }

    private static void press(int code) {
        GameHarness.press(code);
    }

    private static void press(int code, int times) {
        GameHarness.press(code, times);
    }

    private static void waitFor(String screen) {
        GameHarness.waitUntil(() -> GameHarness.inScreen(screen), 3000);
    }

    private static void key(int code, String screen) {
        press(code);
        waitFor(screen);
    }

    private static void leave(int code, String screen) {
        press(code);
        GameHarness.waitUntil(() -> !GameHarness.inScreen(screen), 3000);
    }

    /** The right soft key in the world opens the menu on tab 0; then moves tabs with key. */
    private static void openTab(int key, int moves, String page) {
        key(CANCEL, "drawStatsPage");
        press(key, moves);
        waitFor(page);
    }

    private static void close() {
        leave(CANCEL, "runMainLoop");
    }

    /** On a bag page: confirm the row under the cursor, then action 0 (use/wear) or 1 (sell). */
    private static void act(int action) {
        key(FIRE, "showChoiceMenu");
        press(DOWN, action);
        press(FIRE);
    }

    /** Hero i in 选择人物. */
    private static void pick(int hero) {
        waitFor("pickPlayer");
        press(DOWN, hero);
        press(FIRE);
    }

    /** Confirms a box (message, bars, trade, upgrade) and waits for the page's list. */
    private static void confirm() {
        key(FIRE, "pickFromList");
    }

    /** The pixels of showTwoColumnText's box (75, 36, 170x150), once it is drawn. */
    private static int textBoxHash() {
        waitFor("showTwoColumnText");
        GameHarness.sleep(150);
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            int[] rgb = new int[170 * 150];
            ((Image) f.get(Platform.canvas)).getRGB(rgb, 0, 170, 75, 36, 170, 150);
            return Arrays.hashCode(rgb);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void test01StatsPageWearsAndTakesOffThroughTheSlots() {
        Hero h = heroes[2];
        int[] base = {h.attackLow, h.attackHigh, h.hitRate};
        key(CANCEL, "drawStatsPage");
        press(UP); // wraps from 萧遥 to the third hero
        key(FIRE, "showChoiceMenu");
        key(FIRE, "equipMenu"); // 查看装备
        press(FIRE); // slot 0: 卸下装备, 青钢剑, 寒光剑
        press(DOWN, 2);
        key(FIRE, "showMessage"); // 寒光剑 needs level 6
        assertNull(h.getEquipment(0));
        leave(FIRE, "showMessage");
        press(FIRE); // slot 0 again
        press(DOWN);
        press(FIRE); // 青钢剑: attack +5/+8, hit +2
        GameHarness.waitUntil(() -> h.getEquipment(0) != null, 3000);
        assertEquals(0, h.getEquipment(0).id);
        assertEquals(Arrays.toString(new int[]{base[0] + 5, base[1] + 8, base[2] + 2}), Arrays.toString(new int[]{h.attackLow, h.attackHigh, h.hitRate}));
        assertEquals(0, bag.equipmentCounts[0]);
        assertNull(heroes[0].getEquipment(0));
        press(FIRE); // slot 0 again
        press(FIRE); // 卸下装备
        GameHarness.waitUntil(() -> h.getEquipment(0) == null, 3000);
        assertEquals(Arrays.toString(base), Arrays.toString(new int[]{h.attackLow, h.attackHigh, h.hitRate}));
        assertEquals(1, bag.equipmentCounts[0]);
        leave(CANCEL, "equipMenu");
        close();
    }

    @Test
    public void test02SkillListShowsTheNextLevelTexts() {
        key(CANCEL, "drawStatsPage");
        key(FIRE, "showChoiceMenu");
        press(DOWN);
        key(FIRE, "showSkillList"); // 技能列表
        int[] box = new int[2];
        for (int i = 0; i < 2; i++) {
            key(FIRE, "showChoiceMenu"); // on 降龙掌
            press(DOWN, i);
            press(FIRE); // 下级威力, then 下级描述
            box[i] = textBoxHash();
            key(FIRE, "pickFromList");
        }
        assertNotEquals("下级威力 and 下级描述 show different texts", box[0], box[1]);
        leave(CANCEL, "showSkillList");
        close();
    }

    @Test
    public void test03QuestListShowsTheTextsAndMarksDoneOnes() {
        TaskBoard.quests[0] = new int[]{1, 1}; // 送信, three times: received, done, received
        TaskBoard.quests[1] = new int[]{1, 3};
        TaskBoard.quests[2] = new int[]{1, 2};
        openTab(LEFT, 1, "runQuestPage"); // left from tab 0 wraps to tab 4
        int[] box = new int[3];
        for (int row = 0; row < 3; row++) {
            press(FIRE);
            box[row] = textBoxHash();
            leave(FIRE, "showTwoColumnText");
            press(DOWN);
        }
        assertEquals("one quest, one text", box[0], box[2]);
        assertNotEquals("status 3 adds （已完成）", box[0], box[1]);
        press(UP, 2);
        press(FIRE);
        assertEquals("a second look shows the same text", box[1], textBoxHash());
        leave(FIRE, "showTwoColumnText");
        assertTrue(GameHarness.inScreen("runQuestPage"));
        close();
    }

    @Test
    public void test04TabsMoveBothWaysAndWrapOverTheFive() {
        key(CANCEL, "drawStatsPage");
        for (String page : new String[]{"runEquipmentPage", "runItemPage", "runUsePage", "runQuestPage", "drawStatsPage"}) {
            key(RIGHT, page);
        }
        key(LEFT, "runQuestPage");
        close();
    }

    @Test
    public void test05BagEquipmentRefusesTooLowALevelThenWears() {
        // Tab 1 lists 青钢剑, 寒光剑 (level 6), 布衣, 草鞋.
        openTab(RIGHT, 1, "runEquipmentPage");
        press(DOWN); // 寒光剑
        act(0); // 装备使用
        pick(0);
        waitFor("showMessage");
        assertTrue(heroes[0].message, heroes[0].message.indexOf("6") >= 0);
        confirm();
        assertNull(heroes[0].getEquipment(0));
        assertEquals(1, bag.equipmentCounts[2]);
        press(DOWN); // 布衣: defense +3, hp +20
        int maxHp = heroes[1].maxHp;
        int defense = heroes[1].defense;
        act(0);
        pick(1);
        waitFor("drawItemUpgrade");
        press(FIRE);
        waitFor("showMessage"); // 装备成功
        assertEquals(3, heroes[1].getEquipment(1).id);
        assertEquals(maxHp + 20, heroes[1].maxHp);
        assertEquals(defense + 3, heroes[1].defense);
        confirm();
        assertEquals(0, bag.equipmentCounts[3]);
        close();
    }

    @Test
    public void test06SellingEquipmentCountsPaysAndShrinksTheList() {
        bag.addEquipment(0, 2); // tab 1: 青钢剑 x3 (60 each), 寒光剑 (500), 草鞋 (25); 布衣 is worn
        int money = bag.money;
        openTab(RIGHT, 1, "runEquipmentPage");
        act(1); // 淘汰出售
        waitFor("tradeItem");
        press(DOWN, 3); // 2, 3, and no further than the 3 held
        press(UP);
        confirm();
        assertEquals(money += 2 * 60, bag.money);
        assertEquals(1, bag.equipmentCounts[0]);
        press(DOWN, 2); // 草鞋, the last row
        act(1);
        waitFor("tradeItem");
        press(UP); // no lower than 1
        confirm();
        assertEquals(money += 25, bag.money);
        assertEquals(0, bag.equipmentCounts[9]);
        act(1); // the row went: the cursor is on 寒光剑, the new last row
        waitFor("tradeItem");
        confirm();
        assertEquals(money + 500, bag.money);
        assertEquals(0, bag.equipmentCounts[2]);
        close();
    }

    @Test
    public void test07RestoringItemHealsAHurtHeroAndIsRefusedToAWholeOne() {
        // Tab 2 lists 金创药 x5 (hp 100), 回气丹, 提神散, 九花玉露丸 x2, 霹雳弹 x2, 密信.
        heroes[0].hp = 50;
        heroes[2].message = "";
        openTab(RIGHT, 2, "runItemPage");
        act(0); // 使用物品
        pick(0);
        waitFor("animateStatBars");
        confirm();
        assertEquals(150, heroes[0].hp);
        assertEquals(4, bag.itemCounts[0]);
        act(0);
        pick(2); // the third hero is unhurt
        waitFor("showMessage");
        assertTrue(heroes[2].message, heroes[2].message.length() > 0);
        confirm();
        assertEquals(4, bag.itemCounts[0]);
        assertEquals(heroes[2].maxHp, heroes[2].hp);
        close();
    }

    @Test
    public void test08WholePartyItemRestoresEveryoneWhoNeedsItAtOnce() {
        heroes[0].hp = 10;
        heroes[0].mp = 10;
        heroes[1].hp = heroes[1].maxHp - 100; // 九花玉露丸: hp 150, mp 50
        openTab(RIGHT, 2, "runItemPage");
        press(DOWN, 3);
        act(0); // no hero is asked
        waitFor("animateStatBars");
        confirm();
        assertEquals(160, heroes[0].hp);
        assertEquals(60, heroes[0].mp);
        assertEquals(heroes[1].maxHp, heroes[1].hp);
        assertEquals(heroes[2].maxHp, heroes[2].hp);
        assertEquals(1, bag.itemCounts[3]);
        close();
    }

    @Test
    public void test09BattleItemIsNotUsedQuestItemIsNeitherUsedNorSold() {
        int money = bag.money;
        openTab(RIGHT, 2, "runItemPage");
        press(DOWN, 4); // 霹雳弹 x2 (kind 2, sells 40)
        act(0);
        pick(0);
        waitFor("showMessage"); // 当前物品不能用
        confirm();
        assertEquals(2, bag.itemCounts[7]);
        act(1); // selling it works as on tab 1
        waitFor("tradeItem");
        confirm();
        assertEquals(money += 40, bag.money);
        assertEquals(1, bag.itemCounts[7]);
        press(DOWN); // 密信 (kind 3)
        act(0);
        waitFor("showMessage"); // 当前物品不能用, with no hero asked
        confirm();
        act(1);
        waitFor("showMessage"); // 无法出售
        confirm();
        assertEquals(1, bag.itemCounts[8]);
        assertEquals(money, bag.money);
        close();
    }

    @Test
    public void test10SkillBookTeachesAndGoesAKnownSkillIsRefusedAndStays() {
        // Tab 3 lists 六脉神剑谱 (skill 4), 太极剑谱 (skill 1, which 萧遥 knows), 乾坤心法.
        openTab(RIGHT, 3, "runUsePage");
        act(0);
        pick(0);
        waitFor("showMessage");
        assertTrue(heroes[0].message, heroes[0].message.indexOf("六脉神剑") >= 0);
        confirm();
        assertEquals(0, bag.itemCounts[4]);
        assertEquals(3, heroes[0].getSkills().length);
        assertEquals(4, heroes[0].getSkills()[2].id);
        act(0); // the list shrank: 太极剑谱 is first
        pick(0);
        waitFor("showMessage");
        assertTrue(heroes[0].message, heroes[0].message.indexOf("太极剑法") >= 0);
        confirm();
        assertEquals(1, bag.itemCounts[5]);
        assertEquals(3, heroes[0].getSkills().length);
        close();
    }
}
