/**
 * A battle actor: a hero or an enemy.
 */
public class Player {
    public String name;
    public int hp;
    public int maxHp;
    public int mp;
    public int spirit;
    public boolean selected;
    public Sprite sprite;
}
