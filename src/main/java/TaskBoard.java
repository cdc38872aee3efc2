import javax.microedition.lcdui.Graphics;

/**
 * The scene the menus paint over. The maps are missing art, so a scene is a plain fill with a
 * marker where the party stands.
 */
public class TaskBoard {
    /**
     * Ten quest slots, each null or {questTexts row, status}. Status 0 is not received, 1 and 2
     * are received (shown white and black), 3 is done.
     */
    public static int[][] quests = new int[10][];
    public static final String[][] questTexts = {
            {"寻找师父", "师父下山多日未归,|前往山下小镇打听|师父的下落。"},
            {"送信", "将掌柜的书信|送到城东的客栈。"},
            {"清剿山贼", "山道上的山贼|劫掠过往商旅,|前去将其赶走。"},
            {"寻回宝剑", "铁匠被盗的宝剑|落在后山洞中。"}};
    public static String backgroundPath = "/bg_1.png";

    public void paint(Graphics g) {
        g.setColor(3364147);
        g.fillRect(0, 0, 320, 240);
        g.setColor(16777215);
        g.fillRect(Platform.sceneX - 4, Platform.sceneY - 4, 8, 8);
    }
}
