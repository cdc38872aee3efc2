import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's own frame animation. Each action is a strip /NAME_ACTION.png of square cells as
 * tall as the image, loaded when the action is first shown.
 */
public class Sprite {
    public boolean animationDone = false;
    private String name;
    private Image[] strips = new Image[8];
    private int action;
    private int frame = 0;
    private boolean loop;
    private boolean mirror = false;
    private boolean flip = false;
    private int x = 0;
    private int y = 0;

    public Sprite(String name, int action, boolean loop) {
        this.name = name;
        this.action = action;
        this.loop = loop;
    }

    public void setup(int action, boolean mirror, boolean flip, boolean loop, boolean unusedFlag, int x, int y) {
        this.mirror = mirror;
        this.flip = flip;
        this.loop = loop;
        this.x = x;
        this.y = y;
        setAction(action, true);
    }

    /**
     * A new action, or restart, starts again from the first frame.
     */
    public void setAction(int action, boolean restart) {
        if (restart || action != this.action) {
            frame = 0;
            animationDone = false;
        }
        this.action = action;
    }

    private Image strip() {
        if (strips[action] == null) {
            try {
                strips[action] = Image.createImage(new StringBuffer().append('/').append(name).append('_').append(action).append(".png").toString());
            } catch (IOException e) {
                return null;
            }
        }
        return strips[action];
    }

    // The cell is centred on the sprite's position, moved by ox and oy.
    public void paint(Graphics g, int ox, int oy) {
        Image img = strip();
        if (img == null) {
            return;
        }
        int size = img.getHeight();
        Platform.canvas.drawRegion(img, frame * size, 0, size, size, KeyInput.getTransform(mirror, flip), x + ox - size / 2, y + oy - size / 2, 0);
    }

    /**
     * Moves to the next frame. A looping action starts over after its last frame; any other stays
     * on it and sets animationDone.
     */
    public void update() {
        Image img = strip();
        if (img == null || animationDone) {
            return;
        }
        int frames = img.getWidth() / img.getHeight();
        if (frame < frames - 1) {
            ++frame;
        } else if (loop) {
            frame = 0;
        } else {
            animationDone = true;
        }
    }

    public void release() {
        for (int i = 0; i < strips.length; ++i) {
            strips[i] = null;
        }
    }
}
