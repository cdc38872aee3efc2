import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * The title menu with the more-games switch on (the MIDlet property More-Games).
 */
public class MoreGamesTest {
    @Test
    public void moreGamesEntryAndExitPageOpenTheAddress() {
        GameHarness.start("--propertiesjad", "src/test/resources/moregames.jad");
        List<String> urls = GameHarness.recordPlatformRequests();
        String address = TextUtil.getText(21);
        // The fifth entry is 更多游戏; the platform answers that the MIDlet need not close.
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> urls.size() == 1, 3000);
        assertEquals(address, urls.get(0));
        GameHarness.sleep(300);
        assertEquals(true, GameHarness.inScreen("drawHud"));
        // 退隐江湖 shows the more-games page first; OK there opens the address, then the game ends.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> GameHarness.inScreen("showTextPage"), 3000);
        GameHarness.press(GameHarness.OK);
        GameHarness.waitUntil(() -> GameHarness.gameThread() == null, 5000);
        assertEquals(2, urls.size());
        assertEquals(address, urls.get(1));
    }
}
