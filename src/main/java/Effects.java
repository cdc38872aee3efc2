/**
 * The effect animation that plays over the battle background. The battle code starts one by
 * setting current; until then nothing plays.
 */
public class Effects {
    public static Effects current = new Effects(null);
    private Sprite sprite;

    public Effects(Sprite sprite) {
        this.sprite = sprite;
    }

    // Paints the effect's frame and advances it; a finished effect is no longer drawn.
    public void update() {
        if (sprite == null || sprite.animationDone) {
            return;
        }
        sprite.paint(Platform.graphics, 0, 0);
        sprite.update();
    }
}
