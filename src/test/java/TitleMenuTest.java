/*
 * Boots the game once and walks its title menu with key presses, checking which screen each step
 * reaches. The tests run in name order, and each moves the cursor one entry further from where the
 * previous test left it. The entries reached in turn are new game, load, options, help, about and
 * exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title menu from the start, keys as a player presses them. The tests run in order on one
 * game: each leaves the cursor where the next expects it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    @BeforeClass
    public static void boot() {
        GameHarness.start();
    }

    @Test
    public void test1LoadingScreenThenTitle() {
        assertTrue(GameHarness.inScreen("drawHud"));
        assertTrue("the percentage counts up", GameHarness.loadingFrames.size() >= 4);
        // The tip shown is an index into loadingTips and must lie inside it.
        assertTrue(Platform.loadingTipIndex >= 0 && Platform.loadingTipIndex < Platform.loadingTips.length);
        assertEquals(0, Platform.scene);
    }

    @Test
    public void test2LoadWithoutSaveShowsMessageAndStays() {
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> GameHarness.inScreen("showMessage"), 3000);
        GameHarness.waitUntil(() -> !GameHarness.inScreen("showMessage"), 5000);
        assertTrue(GameHarness.inScreen("drawHud"));
        assertEquals(0, Platform.scene);
        // With no save, bag stays null, so no game was loaded or started.
        assertNull(Platform.bag);
    }

    @Test
    public void test3OptionsTurnMusicOffAndOn() {
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> GameHarness.inScreen("showChoiceMenu"), 3000);
        // The second options choice turns music off and closes the options; the title cursor stays
        // on options, so the next FIRE reopens them.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> !GameHarness.inScreen("showOptions"), 3000);
        assertFalse(TextUtil.musicOn);
        assertNull(TextUtil.musicPlayer);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> GameHarness.inScreen("showChoiceMenu"), 3000);
        // The first choice turns music back on, starting track 0 at the title.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> !GameHarness.inScreen("showOptions"), 3000);
        assertTrue(TextUtil.musicOn);
        assertEquals(0, TextUtil.currentMusic);
        assertNotNull(TextUtil.musicPlayer);
    }

    @Test
    public void test4HelpAndAboutScrollAndClose() {
        for (int entry = 3; entry <= 4; entry++) {
            GameHarness.press(GameHarness.DOWN);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitUntil(() -> GameHarness.inScreen("showScrollingText"), 3000);
            // The pauses let the screen redraw before each hash; the hash after UP must equal the
            // top one, so DOWN and UP scroll by the same amount.
            GameHarness.sleep(200);
            int top = GameHarness.screenHash();
            GameHarness.press(GameHarness.DOWN);
            GameHarness.sleep(200);
            assertNotEquals("text " + (entry - 3) + " scrolls down", top, GameHarness.screenHash());
            GameHarness.press(GameHarness.UP);
            GameHarness.sleep(200);
            assertEquals(top, GameHarness.screenHash());
            GameHarness.press(GameHarness.FIRE);
            // Only cancel leaves the scrolling text, and it returns to the title.
            assertTrue("confirm does not close it", GameHarness.inScreen("showScrollingText"));
            GameHarness.press(GameHarness.CANCEL);
            GameHarness.waitUntil(() -> !GameHarness.inScreen("showScrollingText"), 3000);
            assertTrue(GameHarness.inScreen("drawHud"));
        }
    }

    @Test
    public void test5CursorWrapsBothWaysAndExitEndsTheMidlet() {
        // From 武林宝典 (4): down to 退隐江湖, down wraps to 初入江湖, up wraps back to 退隐江湖;
        // the phone keys 8, 2 and 5 move and confirm as the arrows and fire do.
        GameHarness.press('8', 2);
        GameHarness.press('2');
        GameHarness.press('5');
        // gameThread becomes null once the midlet ends; a null bag shows that the wrapped pass
        // over 初入江湖 started nothing.
        GameHarness.waitUntil(() -> GameHarness.gameThread() == null, 5000);
        assertNull("no new game was started", Platform.bag);
    }
}
