/*
 * Builds a party member from one role's row of base stats and starting skills, then keeps its
 * stats as totals while pieces go on and off. setEquipment takes the old piece's bonuses away and
 * returns it to the shared Platform.bag, takes the new piece from the bag and adds its bonuses,
 * then clamps current hp, mp and spirit to the new maxima. canUse decides whether wearing, an item
 * or a skill is allowed and leaves the reason for a refusal in message. useItem applies an item
 * and writes the result to message; the caller removes the copy from the bag.
 */
import java.util.Vector;

/**
 * A member of the party. The stats are totals: the role's base plus the worn pieces' bonuses.
 * The platform's save and load read and write the stats, equipment and skills directly.
 */
public class Hero extends Player {
    /**
     * Indexed by roleIndex like roleStats and roleSkills, so a role must be 0..3; any other index
     * throws in the constructor.
     */
    private static final String[] roleNames = {"萧遥", "柳青青", "石敢当", "慕容雪"};
    /**
     * maxHp, maxMp, maxSpirit, attackLow, attackHigh, defense, dodge, hitRate at level 1.
     */
    private static final short[][] roleStats = {
            {200, 80, 60, 18, 26, 10, 5, 90},
            {150, 120, 80, 12, 18, 7, 10, 85},
            {260, 60, 50, 22, 32, 14, 3, 80},
            {170, 100, 70, 15, 22, 9, 8, 88}};
    /**
     * Skill ids in ItemTable category 2 that each role knows from the start; role 3 starts with
     * skill 0 only.
     */
    private static final byte[][] roleSkills = {{0, 1}, {2, 3}, {5, 6}, {0}};
    public int roleIndex;
    public int level;
    public int exp;
    public int maxMp;
    public int maxSpirit;
    public int attackLow;
    public int attackHigh;
    public int defense;
    public int dodge;
    public int hitRate;
    /**
     * The last refusal or result, for the menus to show.
     */
    public String message = "";
    public int pendingAction = -1;
    public boolean inParty;
    /**
     * Indexed by slot 0..4 as Goods.slot numbers them; null is an empty slot, which saveGame
     * writes as id -1.
     */
    Goods[] equipment = new Goods[5];
    /**
     * Goods of category 2 in learning order; knowsSkill matches by id, and useItem adds a skill
     * only when that id is not already here.
     */
    Vector skills = new Vector();

    public Hero(int roleIndex) {
        this.roleIndex = roleIndex;
        short[] s = roleStats[roleIndex];
        name = roleNames[roleIndex];
        level = 1;
        exp = 0;
        maxHp = s[0];
        maxMp = s[1];
        maxSpirit = s[2];
        attackLow = s[3];
        attackHigh = s[4];
        defense = s[5];
        dodge = s[6];
        hitRate = s[7];
        // Current values start at the maxima, so a new hero is at full health, mp and spirit.
        hp = maxHp;
        mp = maxMp;
        spirit = maxSpirit;
        for (int i = 0; i < roleSkills[roleIndex].length; ++i) {
            // ItemTable.get builds a new Goods on each call, so no two heroes share a skill
            // object.
            skills.addElement(ItemTable.get(2, roleSkills[roleIndex][i]));
        }
        // Role 0 gets the sprite named a_r1, role 2 gets a_r3.
        sprite = new Sprite(new StringBuffer().append("a_r").append(roleIndex + 1).toString(), 0, true);
        inParty = true;
    }

    public Goods getEquipment(int slot) {
        return equipment[slot];
    }

    /**
     * Wears item, taking it from the bag; null takes the worn piece off. A worn piece goes back
     * to the bag, and the stats follow the bonuses.
     */
    public void setEquipment(int slot, Goods item) {
        // The old piece's bonuses come off before the new one's go on, so the totals never count
        // two pieces in one slot.
        Goods old = equipment[slot];
        if (old != null) {
            applyBonuses(old, -1);
            Platform.bag.addEquipment(old.id, 1);
        }
        equipment[slot] = item;
        if (item != null) {
            Platform.bag.removeEquipment(item.id, 1);
            applyBonuses(item, 1);
        }
        // Taking a piece off can drop a maximum below the current value: role 2 (maxHp 260)
        // wearing piece 5 (+100 hp) has maxHp 360; at 340 hp, removing it sets maxHp 260 and hp
        // clamps to 260.
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
        if (spirit > maxSpirit) {
            spirit = maxSpirit;
        }
    }

    public void equip(int slot, Goods item) {
        setEquipment(slot, item);
    }

    /**
     * Lists the bag's pieces for this one slot with their counts; the level check is left to
     * canUse mode 0.
     */
    public Goods[] getEquipCandidates(Goods worn, int slot) {
        return Platform.bag.getEquipment(new int[]{slot});
    }

    /**
     * Mode 0 wear a piece, 1 use an item (a battle-only item always, as only the battle's item
     * list offers it), 2 cast a skill. A refusal sets message.
     */
    public boolean canUse(int mode, Goods item) {
        switch (mode) {
            case 0:
                // A piece whose level equals the hero's is allowed: piece 2 (level 6) needs level
                // 6 or more.
                if (item.level <= level) {
                    return true;
                }
                message = new StringBuffer().append("等级不足,需要").append(item.level).append("级").toString();
                return false;
            case 1:
                if (item.kind == 0) {
                    // Allowed when at least one bonus would restore a pool below its maximum: a
                    // 100-hp potion on a hero with full hp but low mp is refused, as it has no mp
                    // bonus.
                    if (item.hpBonus > 0 && hp < maxHp || item.mpBonus > 0 && mp < maxMp || item.spiritBonus > 0 && spirit < maxSpirit) {
                        return true;
                    }
                    message = new StringBuffer().append(name).append("不需要使用").toString();
                    return false;
                }
                // A skill book is refused when its effectId names no skill or a skill the hero
                // already knows.
                if (item.kind == 1) {
                    Goods skill = ItemTable.get(2, item.effectId);
                    if (skill == null) {
                        message = "当前物品不能用";
                        return false;
                    }
                    if (knowsSkill(item.effectId)) {
                        message = new StringBuffer().append(name).append("已经学会").append(skill.name).toString();
                        return false;
                    }
                    return true;
                }
                if (item.kind == 2) {
                    return true;
                }
                // Quest items (kind 3) and any other kind are refused.
                message = "当前物品不能用";
                return false;
            case 2:
                // Integer division: for skill 0 (10%, base 5) a hero with maxMp 80 needs 10 * 80 /
                // 100 + 5 = 13 mp.
                if (mp < item.mpCostPercent * maxMp / 100 + item.mpCostBase) {
                    message = "内力不足";
                    return false;
                }
                // Same rule for spirit: skill 1 (0%, base 5) needs 5 spirit whatever the maximum.
                if (spirit < item.spiritCostPercent * maxSpirit / 100 + item.spiritCostBase) {
                    message = "精力不足";
                    return false;
                }
                return true;
            default:
                message = "当前物品不能用";
                return false;
        }
    }

    /**
     * Applies the item and sets message. The caller removes the copy from the bag.
     */
    public void useItem(Bag bag, Goods item) {
        if (item.kind == 0) {
            int oldHp = hp;
            int oldMp = mp;
            int oldSpirit = spirit;
            // Each pool rises by its bonus but not past its maximum: at 190/200 hp a 100-hp potion
            // restores only 10, and the message reports 10.
            hp = Math.min(maxHp, hp + item.hpBonus);
            mp = Math.min(maxMp, mp + item.mpBonus);
            spirit = Math.min(maxSpirit, spirit + item.spiritBonus);
            StringBuffer sb = new StringBuffer().append(name).append("恢复了");
            int parts = 0;
            if (hp > oldHp) {
                sb.append("生命").append(hp - oldHp);
                ++parts;
            }
            if (mp > oldMp) {
                sb.append(parts > 0 ? "," : "").append("内力").append(mp - oldMp);
                ++parts;
            }
            if (spirit > oldSpirit) {
                sb.append(parts > 0 ? "," : "").append("精力").append(spirit - oldSpirit);
                ++parts;
            }
            // No pool rose, so the message is the same not-needed text canUse gives.
            message = parts > 0 ? sb.toString() : new StringBuffer().append(name).append("不需要使用").toString();
        } else if (item.kind == 1) {
            // The same checks as canUse are repeated, so a book applied without canUse still never
            // adds a known or missing skill.
            Goods skill = ItemTable.get(2, item.effectId);
            if (skill == null) {
                message = "当前物品不能用";
            } else if (knowsSkill(skill.id)) {
                message = new StringBuffer().append(name).append("已经学会").append(skill.name).toString();
            } else {
                skills.addElement(skill);
                message = new StringBuffer().append(name).append("学会了").append(skill.name).toString();
            }
        } else {
            message = "当前物品不能用";
        }
    }

    /**
     * A new array each call, but its elements are the hero's own Goods.
     */
    public Goods[] getSkills() {
        Goods[] list = new Goods[skills.size()];
        skills.copyInto(list);
        return list;
    }

    // sign 1 adds the piece's bonuses, -1 takes them away
    private void applyBonuses(Goods item, int sign) {
        // hitRate and dodgeRate are in hundredths, so they are divided by 100 before adding: 500
        // adds 5, and any remainder below 100 is dropped. Current hp, mp and spirit are left for
        // setEquipment to clamp.
        attackLow += sign * item.attackLow;
        attackHigh += sign * item.attackHigh;
        defense += sign * item.defense;
        hitRate += sign * (item.hitRate / 100);
        dodge += sign * (item.dodgeRate / 100);
        maxSpirit += sign * item.spiritBonus;
        maxHp += sign * item.hpBonus;
        maxMp += sign * item.mpBonus;
    }

    private boolean knowsSkill(int skillId) {
        // Linear search by id.
        for (int i = 0; i < skills.size(); ++i) {
            if (((Goods) skills.elementAt(i)).id == skillId) {
                return true;
            }
        }
        return false;
    }
}
