/*
 * Runs MenuUi's blocking battle and dialogue screens on a thread of their own through
 * GameHarness.Screen, presses keys into them, and learns which method a screen is waiting in by
 * walking that thread's stack trace. It then checks the helpers those screens rest on:
 * navigateIndex, measureText, toGlyphIndices, and TextUtil's wrap, clamp and splitLines. All tests
 * share the static Graphics g and the Platform state of one new game. Tests that change that state
 * restore it in finally blocks, and stopScreen ends any screen thread a failed test left running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle and dialogue screens as the battle and scene code call them (issue 6), on a thread
 * of their own over the real Platform of a new game; then the rules they rest on.
 */
public class BattleScreensTest {
    /**
     * Key codes handed to GameHarness.press; most screens confirm with FIRE, while
     * confirmPayment's page is answered with OK or CANCEL.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, CANCEL = -7;
    /**
     * The Platform's own Graphics, so what the tests paint lands where GameHarness.screenHash and
     * inked read it.
     */
    private static Graphics g;
    /**
     * The latest screen thread, kept so stopScreen can end it after each test.
     */
    private static Thread screen;

    @BeforeClass
    public static void boot() {
        // The library must be started before Platform.graphics is read, and loadTitleAssets fills
        // backgroundImage and activeParty for the battle frame tests.
        GameHarness.startLibrary();
        g = Platform.graphics;
        MenuUi.loadTitleAssets();
    }

    @After
    public void stopScreen() {
        // Only a screen still alive is stopped, which happens when a test failed before its finish
        // call.
        if (screen != null && screen.isAlive()) {
            screen.stop();                            // a failed test's screen would take the next one's keys
        }
    }

    private static void press(int... keys) {
        for (int key : keys) {
            GameHarness.press(key);
        }
    }

    /**
     * Starts call on a new screen thread and waits up to 3000 ms until that thread is inside
     * method, so the keys pressed next reach that screen; an empty method skips the wait.
     */
    private static <T> GameHarness.Screen<T> open(Callable<T> call, String method) {
        // Keys left over from an earlier test would otherwise be read as this screen's first
        // input.
        KeyInput.resetKeys();
        GameHarness.Screen<T> s = GameHarness.screen(call);
        screen = s;
        GameHarness.waitUntil(() -> method.isEmpty() || at(s, method), 3000);
        return s;
    }

    /**
     * Wraps a call that returns nothing as a Callable that returns null.
     */
    private static GameHarness.Screen<Object> run(Runnable call, String method) {
        return open(() -> {
            call.run();
            return null;
        }, method);
    }

    // in MenuUi or Platform (Screen.inside sees MenuUi only)
    private static boolean at(Thread s, String method) {
        // Every frame of the stack is checked, not just the top, so a screen inside showMessage
        // called from pickEquipmentPaged counts as at both.
        for (StackTraceElement e : s.getStackTrace()) {
            if (e.getClassName().matches("MenuUi|Platform") && e.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a private field by reflection; owner is null for a static field.
     */
    private static Object field(Class<?> c, Object owner, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // a battle frame over white, which shows where the background leaves a gap
    private static int frame() {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 320, 240);
        MenuUi.drawBackgroundAndHud(g, true);
        return GameHarness.screenHash();
    }

    // a 16 px cell holds something other than TaskBoard's fill
    private static boolean inked(int[] cell) throws Exception {
        // Reads the 16 by 16 block whose top-left is the cell from the canvas's offscreen buffer;
        // 3364147 is the fill TaskBoard.paint draws, and the mask drops alpha.
        int[] rgb = new int[16 * 16];
        ((Image) field(GameCanvas.class, Platform.canvas, "offscreenBuffer")).getRGB(rgb, 0, 16, cell[0], cell[1], 16, 16);
        for (int p : rgb) {
            if ((p & 0xFFFFFF) != 3364147) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void battleBackgroundShakesFlashesAndGathersAtMostThreeHeroes() throws Exception {
        // The hash of a frame with no effect running, which each later frame is compared with.
        int still = frame();
        MenuUi.startShake(true, false);
        boolean[] moved = {false, true, false, true, false, true, true, false};   // 0, -9, 0, 6, 0, -3, 15
        // Each frame() call is one step of the shake, so entry i is compared with the still frame.
        for (int i = 0; i < moved.length; ++i) {
            assertEquals("shake frame " + i, moved[i], frame() != still);
        }
        // The test expects the flash on frames 1 and 3 only, with frames 0, 2 and 4 matching the
        // still one.
        MenuUi.startFlash(2, 0xFF0000);
        for (int i = 0; i < 5; ++i) {
            assertEquals("flash frame " + i, i % 2 == 1, frame() != still);
        }
        MenuUi.releaseTitleAssets();
        assertNull(field(MenuUi.class, null, "backgroundImage"));
        Bag bag = Platform.bag;
        Hero[] heroes = bag.heroes;
        // The finally block puts back the bag's three heroes and reloads activeParty, so later
        // tests see the new game's party.
        try {
            heroes[1].inParty = false;
            MenuUi.loadTitleAssets();
            // A hero out of the party is left out of activeParty, and the order of the others is
            // kept.
            assertArrayEquals(new Hero[]{heroes[0], heroes[2]}, (Hero[]) field(MenuUi.class, null, "activeParty"));
            heroes[1].inParty = true;
            bag.heroes = new Hero[]{heroes[0], heroes[1], heroes[2], new Hero(3)};
            bag.heroCount = 4;
            MenuUi.loadTitleAssets();
            // With four heroes all in the party, activeParty holds only the first three.
            assertArrayEquals(heroes, (Hero[]) field(MenuUi.class, null, "activeParty"));
        } finally {
            heroes[1].inParty = true;
            bag.heroes = heroes;
            bag.heroCount = 3;
            MenuUi.loadTitleAssets();
        }
    }

    @Test
    public void commandGridFollowsNeighboursAndCancelResetsTheCursor() {
        // RIGHT, DOWN, LEFT and UP in turn take the cursor from 0 through 1, 2, 3 to 4 by the
        // grid's neighbour links.
        MenuUi.dpadCursor = 0;
        Callable<Integer> grid = () -> MenuUi.chooseUpgradeFromGrid(Platform.bag.heroes[0]);
        GameHarness.Screen<Integer> s = open(grid, "chooseUpgradeFromGrid");
        int[] keys = {RIGHT, DOWN, LEFT, UP};
        for (int i = 0; i < keys.length; ++i) {
            press(keys[i]);
            assertEquals(i + 1, MenuUi.dpadCursor);
        }
        press(FIRE);
        // FIRE returns the cell under the cursor.
        assertEquals(4, (int) s.finish());
        s = open(grid, "chooseUpgradeFromGrid");
        assertEquals("the cursor stays between calls", 4, MenuUi.dpadCursor);
        press(CANCEL);
        // CANCEL returns -1 and puts the cursor back to 0.
        assertEquals(-1, (int) s.finish());
        assertEquals(0, MenuUi.dpadCursor);
    }

    @Test
    public void skillListRefusesAnUnpayableSkillAndStaysOpen() throws Exception {
        Hero hero = Platform.bag.heroes[2];           // 狮子吼, then 天外飞仙 (98 mp of his 60)
        GameHarness.Screen<Goods> s = open(() -> MenuUi.pickEquipment(hero.getSkills(), hero, 2), "pickEquipmentPaged");
        press(DOWN);
        // Moving to the second skill shows its description, ItemTable.get(2, 6), in titleText.
        assertEquals(ItemTable.get(2, 6).description, field(MenuUi.class, null, "titleText"));
        press(FIRE);
        GameHarness.waitUntil(() -> at(s, "showMessage"), 3000);
        // Firing on a skill whose mp cost passes the hero's mp opens showMessage with this text in
        // hero.message.
        assertEquals("内力不足", hero.message);
        press(FIRE);
        GameHarness.waitUntil(() -> !at(s, "showMessage"), 3000);
        // After the message is dismissed, the list is still open and waiting.
        assertTrue(at(s, "pickEquipmentPaged"));
        press(UP, FIRE);
        assertEquals(5, s.finish().id);
    }

    @Test
    public void itemListReturnsTheItemWithItsCountOrNullOnCancel() {
        Hero hero = Platform.bag.heroes[0];
        Goods[] items = Platform.bag.getItems(new int[]{0, 2}, true);
        hero.hp = 50;                                 // so 金创药 can be used
        GameHarness.Screen<Goods> s = open(() -> MenuUi.pickEquipment(items, hero, 1), "pickEquipmentPaged");
        press(FIRE);
        Goods got = s.finish();
        hero.hp = hero.maxHp;
        assertEquals(0, got.id);
        // The first entry is id 0, and it comes back with its count of 5.
        assertEquals(5, got.count);
        s = open(() -> MenuUi.pickEquipment(items, hero, 1), "pickEquipmentPaged");
        press(CANCEL);
        assertNull(s.finish());
        s = open(() -> MenuUi.pickEquipment(items, hero, 1), "pickEquipmentPaged");
        press(DOWN, DOWN, DOWN, DOWN, FIRE);          // 霹雳弹 x2, battle only
        got = s.finish();
        assertEquals(7, got.id);
        assertEquals(2, got.count);
    }

    @Test
    public void selectPlayersConfirmsCancelsWhenAllowedAndSkipsNoPlayers() throws Exception {
        Player[] heroes = Platform.bag.heroes;
        // Action 3 is set so the test can see selectPlayers put the sprite back to action 0.
        heroes[1].sprite.setAction(3, true);
        GameHarness.Screen<Player[]> s = open(() -> MenuUi.selectPlayers(heroes, 2, false, false), "selectPlayers");
        press(CANCEL);
        // With the third argument false, CANCEL is ignored and the screen stays open.
        assertTrue("not cancellable", at(s, "selectPlayers"));
        press(FIRE);
        assertArrayEquals(new Player[]{heroes[0], heroes[1]}, s.finish());
        assertEquals(0, field(Sprite.class, heroes[1].sprite, "action"));
        for (Player p : heroes) {
            assertFalse(p.selected);
        }
        s = open(() -> MenuUi.selectPlayers(heroes, 2, true, false), "selectPlayers");
        press(CANCEL);
        assertNull(s.finish());
        // An empty list returns an empty result at once, so it runs on the test thread without
        // keys.
        assertEquals(0, MenuUi.selectPlayers(new Player[0], 2, true, false).length);
    }

    @Test
    public void displayTextPagesWaitAndFireShowsTheRest() {
        String text = new String(new char[100]).replace('\0', 'A');    // 76 letters a page
        GameHarness.Screen<Object> s = run(() -> MenuUi.displayText(g, "提示", text, 40, 10, 150, 200, 80, false), "displayText");
        // FIRE while the first page types shows the rest of it, and the screen then waits in
        // waitForKey.
        press(FIRE);
        GameHarness.waitUntil(() -> at(s, "waitForKey"), 1000);
        GameHarness.sleep(1000);
        assertTrue("waits between pages", at(s, "waitForKey"));
        press(FIRE);
        // The next FIRE starts typing the second page, so the screen is neither done nor waiting.
        assertFalse("the second page types", s.done || at(s, "waitForKey"));
        press(FIRE);
        GameHarness.waitUntil(() -> at(s, "waitForKey"), 1000);
        press(FIRE);
        s.finish();
    }

    @Test
    public void typewriterRowsOrRightToLeftColumnsPagesAndSmallBoxes() throws Exception {
        // The subclass counts repaints of the scene, which the text box calls to clear a page.
        int[] paints = {0};
        TaskBoard board = new TaskBoard() {
            public void paint(Graphics g) {
                ++paints[0];
                super.paint(g);
            }
        };
        // The four 16 px cells of the 32 by 32 box at (20, 20).
        int[][] cells = {{20, 20}, {36, 20}, {20, 36}, {36, 36}};
        for (int dir = 0; dir < 2; ++dir) {
            board.paint(g);
            paints[0] = 0;
            int d = dir;
            GameHarness.Screen<Object> s = run(() -> MenuUi.drawTypewriterText(board, g, "ABCDEFG", 0, d, 20, 20, 32, 32, 16, 16), "pauseForKey");
            for (int[] cell : cells) {
                assertTrue("ABCD fill the box", inked(cell));
            }
            // The first page is drawn without repainting the scene.
            assertEquals(0, paints[0]);
            press(FIRE);
            GameHarness.waitUntil(() -> paints[0] == 1 && at(s, "pauseForKey"), 3000);
            // In rows, E, F and G fill cells 0, 1 and 2. In columns from the right, E and F fill
            // cells 1 and 3 and G fills cell 0, which leaves cell 2 blank.
            int blank = d == 0 ? 3 : 2;               // EFG in rows, or in columns from the right
            for (int i = 0; i < 4; ++i) {
                assertEquals("direction " + d + " cell " + i, i != blank, inked(cells[i]));
            }
            press(FIRE);
            s.finish();
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to read drawTypewriterText's errors and is put back in
        // finally.
        System.setOut(new PrintStream(printed, true));
        try {
            run(() -> {
                // A box 10 px tall cannot hold a 16 px row, and one 4 px wide cannot hold a
                // column, so each call prints its error and returns without waiting for a key.
                MenuUi.drawTypewriterText(board, g, "AB", 0, 0, 20, 20, 32, 10, 16, 16);
                MenuUi.drawTypewriterText(board, g, "AB", 0, 1, 20, 20, 4, 32, 16, 16);
            }, "").finish();
        } finally {
            System.setOut(out);
        }
        String p = printed.toString();
        assertTrue(p, p.contains("Error: not enough HEIGHT to draw.") && p.contains("Error: not enough WIDTH to draw."));
    }

    @Test
    public void showMessageEitherTimesOutOrWaitsForConfirm() {
        // With a positive third argument the message closes on its own; with -1 it waits for FIRE.
        GameHarness.Screen<Object> s = run(() -> MenuUi.showMessage(g, "交易成功!", 20, 2), "");
        assertFalse(s.done);
        GameHarness.waitUntil(() -> s.done, 2500);
        GameHarness.Screen<Object> w = run(() -> MenuUi.showMessage(g, "内力不足", -1, 3), "showMessage");
        GameHarness.sleep(1500);
        assertFalse(w.done);
        press(FIRE);
        w.finish();
    }

    @Test
    public void confirmDialogAnswersConfirmOrCancel() {
        for (int key : new int[]{FIRE, CANCEL}) {
            GameHarness.Screen<Boolean> s = open(() -> MenuUi.confirmDialog(g, "确定吗?"), "confirmDialog");
            press(key);
            assertEquals(key == FIRE, s.finish());
        }
    }

    // the screen after the downs; cancel closes it
    private static int choiceScreen(String[] options, int downs) {
        // A black fill first, so two screens differ only by what the menu draws.
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        GameHarness.Screen<Integer> s = open(() -> MenuUi.showChoiceMenu(g, "选择", options, true, false), "showChoiceMenu");
        for (int i = 0; i < downs; ++i) {
            press(DOWN);
        }
        int shown = 0;
        // Polls the screen every 70 ms until two reads agree, so the menu has settled after the
        // downs; last starts at 1 so the loop runs at least once.
        for (int last = 1; shown != last; GameHarness.sleep(70)) {    // a whole frame
            last = shown;
            shown = GameHarness.screenHash();
        }
        press(CANCEL);
        assertEquals(-1, (int) s.finish());
        return shown;
    }

    @Test
    public void choiceMenuScrollsPastFourAndCancelsOnlyWhenCancellable() {
        String[] six = {"一", "二", "三", "四", "五", "六"};
        assertEquals("五 of 二..六 shows as 五 of 一..六", choiceScreen(java.util.Arrays.copyOfRange(six, 1, 6), 3), choiceScreen(six, 4));
        GameHarness.Screen<Integer> s = open(() -> MenuUi.showChoiceMenu(g, null, six, false, false), "showChoiceMenu");
        // Six downs stop at index 5 because this menu does not wrap, and UP leaves 4; CANCEL is
        // ignored because the fourth argument is false.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, UP, CANCEL);
        assertTrue(at(s, "showChoiceMenu"));
        press(FIRE);
        assertEquals(4, (int) s.finish());
    }

    @Test
    public void confirmPaymentIsTrueOnlyWhenAcceptedAndPaid() {
        GameHarness.Screen<Boolean> s = open(() -> MenuUi.confirmPayment("购买金钱", 1), "showTextPage");
        press(OK);
        assertFalse("the stand-in answers unpaid", s.finish());
        BillingService unpaid = BillingService.service;
        // A billing service that always reports payment, so the answer depends only on the key.
        BillingService.service = new BillingService() {
            public boolean pay(int feature) {
                return true;
            }
        };
        try {
            for (int key : new int[]{CANCEL, OK}) {
                s = open(() -> MenuUi.confirmPayment("购买金钱", 1), "showTextPage");
                press(key);
                assertEquals(key == OK, s.finish());
            }
        } finally {
            BillingService.service = unpaid;
        }
    }

    @Test
    public void boxesWaitForAKeyAndAnEmptyDialogReturnsAtOnce() {
        // A dialog box, two-column text and a stat block; each must ignore DOWN and close on FIRE.
        Runnable[] boxes = {() -> MenuUi.drawDialogBox(g, "标题", "一|二|三|四|五|六", false),
                () -> MenuUi.showTwoColumnText(g, "标题", "一|二"),
                () -> MenuUi.drawStatBlock(g, new int[]{200, 200, 80, 80, 10, 5, 90}, false, 0, true)};
        for (Runnable box : boxes) {
            GameHarness.Screen<Object> s = run(box, "");
            press(DOWN);
            assertFalse(s.done);
            press(FIRE);
            s.finish();
        }
        // A dialog with empty text returns without waiting for a key.
        run(() -> MenuUi.drawDialogBox(g, "标题", "", false), "").finish();
    }

    @Test
    public void barsLabelsLoadingScreenAndParticlesPaint() throws Exception {
        for (int style = 0; style < 2; style++) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            MenuUi.drawProgressBar(g, 10, 10, 50, 8, 40, style);
            int part = GameHarness.screenHash();
            // The same bar at 80 percent must draw differently from 40 percent in both styles.
            MenuUi.drawProgressBar(g, 10, 10, 50, 8, 80, style);
            assertTrue("style " + style + " fills by percent", part != GameHarness.screenHash());
        }
        // A null icon and text give a baseline picture to compare the labelled one with.
        MenuUi.drawIconLabel(g, null, null, 100, 100, 120, 24, true);
        int empty = GameHarness.screenHash();
        MenuUi.drawIconLabel(g, Platform.loadImage("/u_15.png"), "金钱", 100, 100, 120, 24, true);
        assertTrue(empty != GameHarness.screenHash());
        MenuUi.drawLoadingBar(30);
        int thirty = GameHarness.screenHash();
        MenuUi.drawLoadingBar(60);
        assertTrue("the percentage counts", thirty != GameHarness.screenHash());
        // The area is x, y, width, height, so its right edge is 80 + 160 = 240 and its bottom is
        // 48 + 152 = 200.
        int[] area = {80, 48, 160, 152};
        for (int mode = 0; mode <= 6; mode++) {
            MenuUi.startParticles(mode, 8, 20, area);
            for (int tick = 0; tick < 60; tick++) {
                MenuUi.updateParticlesA(g, tick);
                MenuUi.updateParticlesB(g, tick);
            }
            if (mode == 3) {
                for (short[] p : (short[][]) field(MenuUi.class, null, "particles")) {
                    // Each particle's 8 px square, from p to p + 7, must lie inside the area.
                    assertTrue("a burst stays in its area", p[0] >= 80 && p[0] + 7 <= 240 && p[1] >= 48 && p[1] + 7 <= 200);
                }
            }
        }
        MenuUi.clearParticles();
        assertNull(field(MenuUi.class, null, "particles"));
    }

    @Test
    public void measureTextAndGlyphIndices() {
        int color = MenuUi.textColor;
        int a = KeyInput.font.charWidth('a');
        int b = KeyInput.font.charWidth('b');
        // With spacing 1, each of the two characters adds 1 px: a + b + 2.
        assertEquals(a + b + 2, MenuUi.measureText(g, "ab", 1));
        assertEquals("codes take no width", a + b, MenuUi.measureText(g, "#FF0000a|b", 0));
        // Measuring applies the colour code to textColor, so the test restores the old colour.
        assertEquals(0xFF0000, MenuUi.textColor);
        MenuUi.textColor = color;
        // Digit d maps to d + 1 and '/' to 11; in the next line, space is 0 and the other five
        // characters are 12 to 16.
        assertArrayEquals(new byte[]{2, 3, 11, 4, 1}, MenuUi.toGlyphIndices("12/30"));
        assertArrayEquals(new byte[]{0, 12, 13, 14, 15, 16}, MenuUi.toGlyphIndices(" +-闪和避"));
    }

    /**
     * The key is pressed and latched by updateKeys before navigateIndex reads it over three items.
     */
    private static int navigate(int key, int cur, boolean wrap) {
        press(key);
        KeyInput.updateKeys();
        return MenuUi.navigateIndex(cur, 3, wrap);
    }

    @Test
    public void navigateIndexWrapsOrStopsAtTheEnds() {
        KeyInput.resetKeys();
        // DOWN from the last item wraps to 0 or stops at 2; UP from 0 wraps to 2 or stops at 0.
        assertEquals(0, navigate(DOWN, 2, true));
        assertEquals(2, navigate(DOWN, 2, false));
        assertEquals(2, navigate(UP, 0, true));
        assertEquals(0, navigate(UP, 0, false));
        assertEquals(2, navigate(DOWN, 1, false));
        // An updateKeys with no new press leaves no key held, so the index stays at 1.
        KeyInput.updateKeys();
        assertEquals(1, MenuUi.navigateIndex(1, 3, true));
    }

    @Test
    public void selectionWindowWrapsPastTheEnd() throws Exception {
        Player[] five = {new Hero(0), new Hero(1), new Hero(2), new Hero(3), new Hero(0)};
        GameHarness.Screen<Player[]> s = open(() -> MenuUi.selectPlayers(five, 2, true, false), "selectPlayers");
        int[][] keys = {{}, {UP}, {UP}, {DOWN}, {DOWN}, {DOWN}};
        // Two players are selected at a time. UP from 0 and 1 wraps to 4 and 0, then to 3 and 4,
        // and DOWN walks back past the end to 1 and 2.
        String[] windows = {"11000", "10001", "00011", "10001", "11000", "01100"};
        for (int i = 0; i < keys.length; ++i) {
            press(keys[i]);
            String got = "";
            for (Player p : five) {
                got += p.selected ? "1" : "0";
            }
            assertEquals(windows[i], got);
        }
        // The title shows the first player of the last window, five[1].
        assertEquals(five[1].name, field(MenuUi.class, null, "titleText"));
        press(CANCEL);
        s.finish();
    }

    @Test
    public void wrapClampAndSplitLines() {
        assertEquals(0, TextUtil.wrap(5, 0, 4));
        assertEquals(4, TextUtil.wrap(-1, 0, 4));
        assertEquals(4, TextUtil.clamp(7, 0, 4));
        assertEquals(0, TextUtil.clamp(-2, 0, 4));
        int a = KeyInput.font.charWidth('a');
        assertEquals(0, TextUtil.splitLines(null, '|', 100).length);
        // Two separators in a row keep an empty line between them.
        assertArrayEquals(new String[]{"ab", "", "c"}, TextUtil.splitLines("ab||c", '|', 100));
        // The colour code takes no width, so two a's fill the 2a width and the third starts a new
        // line.
        assertArrayEquals(new String[]{"#FF0000aa", "a"}, TextUtil.splitLines("#FF0000aaa", '|', 2 * a));
    }
}
