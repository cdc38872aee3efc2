/**
 * One piece of equipment, one item or one skill, as ItemTable builds it.
 */
public class Goods {
    public String name;
    /**
     * '|' breaks the line.
     */
    public String description;
    public int id;
    public int price;
    public int sellPrice;
    /**
     * How many copies the bag holds.
     */
    public int count;
    /**
     * Equipment: 0 weapon, 1 armour, 2 headgear, 3 boots, 4 accessory.
     */
    public int slot;
    /**
     * Items: 0 usable, 1 skill book, 2 battle only, 3 quest item (neither used nor sold).
     * Skills: 0, 1 or 2.
     */
    public int kind;
    /**
     * 2 is the whole party.
     */
    public int targetType;
    /**
     * For a skill book, the id of the skill it teaches.
     */
    public int effectId;
    public boolean special;
    public int attackLow;
    public int attackHigh;
    public int defense;
    /**
     * In hundredths: 500 is 5%.
     */
    public int hitRate;
    public int dodgeRate;
    /**
     * For equipment the bonuses to the maxima; for items what they restore.
     */
    public int spiritBonus;
    public int hpBonus;
    public int mpBonus;
    public String nextLevelPower;
    public String nextLevelDescription;
    /**
     * A skill costs percent * max / 100 + base of mp and of spirit.
     */
    public int mpCostPercent;
    public int mpCostBase;
    public int spiritCostPercent;
    public int spiritCostBase;
    /**
     * The level a hero needs to wear it.
     */
    public int level;
}
