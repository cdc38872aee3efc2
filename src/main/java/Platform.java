/*
 * Runs the game as a MIDlet: startApp sets up the canvas, its Graphics and the scene view once,
 * then run on its own thread preloads images behind a loading bar and loops at a steady frame
 * rate, painting the scene and opening the title menu on the OK key or the main menu on the cancel
 * key. The statics hold the shared state the other classes read: the party bag, the scene and
 * position, paid feature flags and an image cache. saveGame and loadGame write and read one fixed
 * sequence of fields through a record store per slot, so their order must match field for field.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet the host runs: it owns the canvas and the game thread, the frame timing, the image
 * cache and the game's flow between the title and the world.
 */
public class Platform extends MIDlet implements Runnable {
    /**
     * Set once by setUp; graphics is the canvas's own Graphics, which every screen draws through
     * before the canvas flushes.
     */
    public static KeyInput canvas;
    public static Graphics graphics;
    public static TaskBoard sceneView;
    /**
     * Replaced whole by startNewGame and loadGame; Hero.setEquipment reaches the bag through this
     * field.
     */
    public static Bag bag;
    public static final String[] loadingTips = {"提示:左软键打开系统菜单", "提示:右软键打开人物菜单", "提示:商店里可以鉴赏神器", "提示:记得随时存档"};
    public static int loadingTipIndex = 0;
    /**
     * Doubled by each purchase of feature 0, reset to 1 by a new game and restored by loading.
     */
    public static int expMultiplier = 1;
    public static int discountLevel = 1;
    public static boolean flyingEnabled = false;
    /**
     * Exp needed to pass each level; level expTable.length - 1 is the last.
     */
    public static final int[] expTable = {0, 100, 250, 450, 700, 1000, 1400, 1900, 2500, 3200, 4000, 5000, 6200, 7600, 9200, 11000, 13000, 15500, 18500, 22000, 26000};
    /**
     * By shop: [0] = {goods category, showcase item id or 0}, [1] = the ids it sells.
     */
    public static final short[][][] shopTable = {{{0, 84}, {0, 1, 3, 4, 6, 7, 9, 10, 12, 13}}, {{1, 0}, {0, 1, 2, 3, 7}}};
    static Platform midlet;
    /**
     * 0 is the title; position and direction hold what changeScene last set, and saveGame writes
     * them.
     */
    static int scene = 0;
    static int sceneX = 160;
    static int sceneY = 120;
    static int sceneDir = 0;
    static int gameState = 1;
    /**
     * 50 ms per frame gives at most 20 frames a second.
     */
    private static final int FRAME_MS = 50;
    private static final int IMAGE_GROUP_MENU = 2;
    /**
     * Keyed by resource path; filled by loadImage and emptied only by releaseImages.
     */
    private static Hashtable images = new Hashtable();
    private static long lastFrame = 0;
    private static boolean running = true;

    /**
     * The host may call startApp again after a pause; the canvas check makes setup and the thread
     * start happen only the first time.
     */
    protected void startApp() {
        if (canvas != null) {
            return;
        }
        setUp();
        new Thread(this).start();
    }

    // The canvas, its Graphics and the scene, shown; the game thread is started apart from this.
    void setUp() {
        midlet = this;
        // getAppProperty gives null when the application descriptor has no such property.
        TextUtil.channelId = getAppProperty("Channel-Id");
        canvas = new KeyInput();
        // The Graphics is taken once; for a GameCanvas it draws into the off-screen buffer that
        // flush shows.
        graphics = canvas.getGraphics();
        graphics.setFont(KeyInput.font);
        sceneView = new TaskBoard();
        loadingTipIndex = TextUtil.random(loadingTips.length - 1);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        TextUtil.stopMusic();
    }

    public void run() {
        String[] preload = {"/fengmian.png", "/ui_26.png", "/ui_27.png", "/ui_1.png", "/ui_10.png"};
        MenuUi.drawLoadingBar(0);
        TextUtil.getText(0);
        for (int i = 0; i < preload.length; ++i) {
            loadImage(preload[i]);
            // With five images the bar goes 20, 40, 60, 80 and 100 as each one loads.
            MenuUi.drawLoadingBar((i + 1) * 100 / preload.length);
        }
        MenuUi.initLayout();
        while (running) {
            // While scene is 0 the loop only redraws the title through MenuUi.drawHud and skips
            // key polling and the frame wait.
            if (scene == 0) {
                MenuUi.drawHud(graphics);
                continue;
            }
            // Keys are latched once per frame before painting, so the OK and cancel tests below
            // see this frame's presses.
            KeyInput.updateKeys();
            sceneView.paint(graphics);
            canvas.flush();
            if (KeyInput.isOkPressed()) {
                // Both menus run their own loops and come back here when closed; the frame then
                // waits as usual.
                MenuUi.showTitleMenu(graphics, sceneView);
            } else if (KeyInput.isCancelPressed()) {
                MenuUi.runMainLoop(graphics, sceneView);
            }
            KeyInput.clearKeys();
            waitFrame();
        }
        // Reached once quit has cleared running and the current screen has returned.
        TextUtil.stopMusic();
        notifyDestroyed();
    }

    public static void sleep(long ms) {
        try {
            // An interruption only ends the sleep early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sleeps what is left of the frame since the last call, so frames come at a steady rate.
     */
    public static void waitFrame() {
        // If the last frame ended at 1000 ms and it is now 1030, the thread sleeps 20 ms; after a
        // 70 ms frame the wait is negative, nothing sleeps, and lastFrame restarts from now so the
        // lost time is not made up.
        long wait = lastFrame + FRAME_MS - System.currentTimeMillis();
        if (wait > 0) {
            sleep(wait);
        }
        lastFrame = System.currentTimeMillis();
    }

    /**
     * Returns after ms, or at once on a press of a key in mask; that press is used up.
     */
    public static void waitForKey(int ms, int mask) {
        waitForKeyUntil(System.currentTimeMillis() + ms, mask);
    }

    public static void pauseForKey() {
        // Mask -1 has every bit set, so any key that maps to a mask bit ends the wait;
        // Long.MAX_VALUE keeps it waiting until then.
        waitForKeyUntil(Long.MAX_VALUE, -1);
    }

    private static void waitForKeyUntil(long end, int mask) {
        while (System.currentTimeMillis() < end) {
            KeyInput.updateKeys();
            // Keys are polled once per frame, and a press returns before that frame's sleep.
            boolean pressed = KeyInput.isKeyPressed(mask);
            KeyInput.clearKeys();
            if (pressed) {
                return;
            }
            waitFrame();
        }
    }

    /**
     * The image at path, cached until its group is released; null when there is no such resource.
     */
    public static Image loadImage(String path) {
        // A cached image is returned without touching the resource again.
        Image img = (Image) images.get(path);
        if (img == null) {
            try {
                // A missing resource throws IOException; nothing is cached, so a later call tries
                // again.
                img = Image.createImage(path);
            } catch (IOException e) {
                return null;
            }
            images.put(path, img);
        }
        return img;
    }

    // Every image in the cache belongs to the menus' group.
    public static void releaseImages(int group) {
        // Only the menu group clears the cache; any other group number leaves it as it is.
        if (group == IMAGE_GROUP_MENU) {
            images.clear();
        }
    }

    /**
     * 0 is the world, which plays the world's music.
     */
    public static void setGameState(int state) {
        gameState = state;
        // State 0 starts music track 1 looped; other states leave the music alone.
        if (state == 0) {
            TextUtil.playMusic(1, true);
        }
    }

    /**
     * Scene 0 is the title. A position or direction of -1 keeps the current one.
     */
    public static void changeScene(int newScene, int x, int y, int dir) {
        scene = newScene;
        if (x != -1) {
            sceneX = x;
        }
        if (y != -1) {
            sceneY = y;
        }
        if (dir != -1) {
            sceneDir = dir;
        }
        // Entering scene 0 sets gameState back to 1 and leaves the music; any other scene starts
        // track 1 looped. changeScene(3, -1, -1, 2) keeps the position and only turns to direction
        // 2.
        if (scene == 0) {
            gameState = 1;
        } else {
            TextUtil.playMusic(1, true);
        }
    }

    public static void startNewGame() {
        // The Bag constructor gives 1000 money, three heroes and the starting goods.
        bag = new Bag();
        TaskBoard.quests = new int[10][];
        expMultiplier = 1;
        discountLevel = 1;
        // Features are reset so that ones restored by an earlier load do not carry into the new
        // game.
        flyingEnabled = false;
        changeScene(1, 160, 120, 0);
    }

    /**
     * Writes the whole game to the record store of the slot.
     */
    public static void saveGame(int slot) {
        try {
            // The whole game is serialised in memory first and stored as one record at the end;
            // any exception is printed and not reported to the caller.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(scene);
            out.writeInt(sceneX);
            out.writeInt(sceneY);
            out.writeInt(sceneDir);
            out.writeInt(bag.money);
            out.writeInt(expMultiplier);
            out.writeInt(discountLevel);
            out.writeBoolean(flyingEnabled);
            out.writeInt(bag.heroCount);
            for (int i = 0; i < bag.heroCount; ++i) {
                Hero hero = bag.heroes[i];
                // Fourteen ints in the order loadGame reads them back; the stats are totals that
                // already include worn bonuses.
                int[] stats = {hero.roleIndex, hero.level, hero.exp, hero.hp, hero.maxHp, hero.mp, hero.maxMp, hero.spirit, hero.maxSpirit, hero.attackLow, hero.attackHigh, hero.defense, hero.dodge, hero.hitRate};
                for (int k = 0; k < stats.length; ++k) {
                    out.writeInt(stats[k]);
                }
                out.writeBoolean(hero.inParty);
                for (int k = 0; k < 5; ++k) {
                    out.writeInt(hero.equipment[k] == null ? -1 : hero.equipment[k].id);
                }
                out.writeInt(hero.skills.size());
                for (int k = 0; k < hero.skills.size(); ++k) {
                    out.writeInt(((Goods) hero.skills.elementAt(k)).id);
                }
            }
            // Each count array is written with its length first so readCounts knows how many
            // values follow.
            writeCounts(out, bag.equipmentCounts);
            writeCounts(out, bag.itemCounts);
            for (int i = 0; i < TaskBoard.quests.length; ++i) {
                // Each quest slot is a presence flag, then two ints only when the slot is set.
                out.writeBoolean(TaskBoard.quests[i] != null);
                if (TaskBoard.quests[i] != null) {
                    out.writeInt(TaskBoard.quests[i][0]);
                    out.writeInt(TaskBoard.quests[i][1]);
                }
            }
            byte[] data = bytes.toByteArray();
            // The store is named save plus the slot, so slot 1 is save1, and it is created when
            // absent.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("save").append(slot).toString(), true);
            // A new store gets its first record, whose id is 1; later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeCounts(DataOutputStream out, int[] counts) throws IOException {
        out.writeInt(counts.length);
        for (int i = 0; i < counts.length; ++i) {
            out.writeInt(counts[i]);
        }
    }

    private static void readCounts(DataInputStream in, int[] counts) throws IOException {
        // Reads as many values as the save wrote, into an array made by a new Bag.
        int n = in.readInt();
        for (int i = 0; i < n; ++i) {
            counts[i] = in.readInt();
        }
    }

    /**
     * Brings back the game saved in slot 1; false when there is no save.
     */
    public static boolean loadGame() {
        byte[] data;
        try {
            // Always slot 1; with createIfNecessary false a missing store throws, which counts as
            // no save.
            RecordStore store = RecordStore.openRecordStore("save1", false);
            data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            return false;
        }
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The game's bag is replaced only after the whole record has been read.
            Bag loaded = new Bag();
            scene = in.readInt();
            sceneX = in.readInt();
            sceneY = in.readInt();
            sceneDir = in.readInt();
            loaded.money = in.readInt();
            expMultiplier = in.readInt();
            discountLevel = in.readInt();
            flyingEnabled = in.readBoolean();
            loaded.heroCount = in.readInt();
            loaded.heroes = new Hero[loaded.heroCount];
            for (int i = 0; i < loaded.heroCount; ++i) {
                // new Hero restores the role's name and sprite; the saved values then replace its
                // base stats, and since they already include worn bonuses the pieces go straight
                // into the array without applyBonuses.
                Hero hero = new Hero(in.readInt());
                hero.level = in.readInt();
                hero.exp = in.readInt();
                hero.hp = in.readInt();
                hero.maxHp = in.readInt();
                hero.mp = in.readInt();
                hero.maxMp = in.readInt();
                hero.spirit = in.readInt();
                hero.maxSpirit = in.readInt();
                hero.attackLow = in.readInt();
                hero.attackHigh = in.readInt();
                hero.defense = in.readInt();
                hero.dodge = in.readInt();
                hero.hitRate = in.readInt();
                hero.inParty = in.readBoolean();
                for (int k = 0; k < 5; ++k) {
                    int id = in.readInt();
                    hero.equipment[k] = id == -1 ? null : ItemTable.get(0, id);
                }
                // The skills the constructor added are dropped in favour of the saved list.
                hero.skills = new Vector();
                int skillCount = in.readInt();
                for (int k = 0; k < skillCount; ++k) {
                    hero.skills.addElement(ItemTable.get(2, in.readInt()));
                }
                loaded.heroes[i] = hero;
            }
            readCounts(in, loaded.equipmentCounts);
            readCounts(in, loaded.itemCounts);
            // Ten slots, the same count startNewGame makes, which is how many flags saveGame
            // wrote.
            TaskBoard.quests = new int[10][];
            for (int i = 0; i < TaskBoard.quests.length; ++i) {
                if (in.readBoolean()) {
                    TaskBoard.quests[i] = new int[]{in.readInt(), in.readInt()};
                }
            }
            bag = loaded;
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Enters the scene that loadGame brought back.
     */
    public static void reloadScene() {
        // Passes the loaded values, none of them -1, so changeScene sets all of them and starts
        // the music for any scene but 0.
        changeScene(scene, sceneX, sceneY, sceneDir);
    }

    /**
     * Ends the game loop once the current screen returns.
     */
    public static void quit() {
        // run checks this flag at the top of each pass, then stops the music and ends the MIDlet.
        running = false;
    }

    public static void showOptions() {
        int choice = MenuUi.showChoiceMenu(graphics, "音乐设置", new String[]{"开启音乐", "关闭音乐"}, true, false);
        // Any choice other than 0 or 1 leaves the music setting unchanged.
        if (choice == 0) {
            TextUtil.musicOn = true;
            TextUtil.playMusic(TextUtil.currentMusic, true);
        } else if (choice == 1) {
            TextUtil.musicOn = false;
            TextUtil.stopMusic();
        }
    }

    /**
     * Gives a paid feature: 0 doubles the exp multiplier, 1 puts money in the bag, 7 flying, 9 the
     * discount card.
     */
    public static void enableFeature(int f) {
        switch (f) {
            case 0:
                // Doubling compounds: three purchases make the multiplier 8.
                expMultiplier *= 2;
                break;
            case 1:
                // Adds to the current bag, so a game must have been started or loaded first.
                bag.money += 5000;
                break;
            case 7:
                flyingEnabled = true;
                break;
            case 9:
                discountLevel = 2;
                break;
            // Any other feature number does nothing.
            default:
                break;
        }
    }
}
