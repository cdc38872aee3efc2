import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class KeyInput extends GameCanvas {
    /**
     * Key mask bits: 1 up, 4 right, 16 down, 64 left, 256 fire, and the two soft keys.
     */
    public static final int KEY_OK = 1024;
    public static final int KEY_CANCEL = 2048;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int lineHeight = font.getHeight() + 2;
    // Held frames before a held key repeats, and the frames between repeats
    private static final int REPEAT_DELAY = 6;
    private static final int REPEAT_STEP = 2;
    private static int keysDown = 0;
    private static int keysSincePoll = 0;
    private static int keysPressed = 0;
    private static int keysHeld = 0;
    private static int[] heldFrames = new int[32];

    public KeyInput() {
        super(false);
        setFullScreenMode(true);
    }

    // Platform takes the canvas's Graphics from here.
    protected Graphics getGraphics() {
        return super.getGraphics();
    }

    // Soft keys have codes of their own; 2/4/5/6/8 stand for the game actions the arrows and fire give
    private int maskOf(int keyCode) {
        if (keyCode == -6) {
            return KEY_OK;
        }
        if (keyCode == -7) {
            return KEY_CANCEL;
        }
        int action = 0;
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                action = Canvas.UP;
                break;
            case Canvas.KEY_NUM6:
                action = Canvas.RIGHT;
                break;
            case Canvas.KEY_NUM8:
                action = Canvas.DOWN;
                break;
            case Canvas.KEY_NUM4:
                action = Canvas.LEFT;
                break;
            case Canvas.KEY_NUM5:
                action = Canvas.FIRE;
                break;
            default:
                try {
                    action = getGameAction(keyCode);
                } catch (IllegalArgumentException e) {
                    return 0;
                }
                break;
        }
        switch (action) {
            case Canvas.UP:
                return 1;
            case Canvas.RIGHT:
                return 4;
            case Canvas.DOWN:
                return 16;
            case Canvas.LEFT:
                return 64;
            case Canvas.FIRE:
                return 256;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int mask = maskOf(keyCode);
        synchronized (heldFrames) {
            keysDown |= mask;
            keysSincePoll |= mask;
        }
    }

    protected void keyReleased(int keyCode) {
        int mask = maskOf(keyCode);
        synchronized (heldFrames) {
            keysDown &= ~mask;
        }
    }

    /**
     * The presses since the last call become this frame's presses. A key pressed and released
     * between two calls still counts as held for this frame.
     */
    public static void updateKeys() {
        synchronized (heldFrames) {
            keysPressed = keysSincePoll;
            keysHeld = keysDown | keysSincePoll;
            keysSincePoll = 0;
        }
        for (int i = 0; i < 32; ++i) {
            if ((keysHeld & (1 << i)) != 0) {
                ++heldFrames[i];
            } else {
                heldFrames[i] = 0;
            }
        }
    }

    /**
     * Ends the frame's use of its presses. They stay readable until the next updateKeys, which
     * never reports a press twice: a list that ends on a press leaves it for its caller, as the
     * menus expect (runMainLoop reads the cancel or tab key that closed a page).
     */
    public static void clearKeys() {
    }

    public static void resetKeys() {
        synchronized (heldFrames) {
            keysDown = 0;
            keysSincePoll = 0;
            keysPressed = 0;
            keysHeld = 0;
            for (int i = 0; i < 32; ++i) {
                heldFrames[i] = 0;
            }
        }
    }

    public static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    public static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    public static boolean isKeyRepeated(int mask) {
        if (isKeyPressed(mask)) {
            return true;
        }
        for (int i = 0; i < 32; ++i) {
            if ((mask & (1 << i)) != 0 && (keysHeld & (1 << i)) != 0 && heldFrames[i] > REPEAT_DELAY && (heldFrames[i] - REPEAT_DELAY) % REPEAT_STEP == 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isConfirmPressed() {
        return isKeyPressed(256 | KEY_OK);
    }

    public static boolean isOkPressed() {
        return isKeyPressed(KEY_OK);
    }

    public static boolean isCancelPressed() {
        return isKeyPressed(KEY_CANCEL);
    }

    public static int getTransform(boolean mirror, boolean flip) {
        if (mirror) {
            return flip ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
        }
        return flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 320, 240);
    }

    public void drawRegion(Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
        Platform.graphics.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor);
    }

    /**
     * Anchor bit 2 (VCENTER) centres the text on y; a missing horizontal or vertical part is
     * taken as LEFT or TOP, as anchor 0 is.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        g.setFont(font);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
            anchor |= Graphics.TOP;
        }
        g.drawString(text, x, y, anchor);
    }

    public void flush() {
        flushGraphics();
    }
}
