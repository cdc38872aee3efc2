/**
 * The goods of the game: category 0 equipment, 1 items, 2 skills. Every get builds a new Goods.
 */
public class ItemTable {
    /**
     * id, slot, level, price, sellPrice, attackLow, attackHigh, defense, hitRate, dodgeRate,
     * spiritBonus, hpBonus, mpBonus. Ids 0..14 are three pieces per slot (slot = id / 3); 80 and
     * 84..89 are the showcase artefacts the shops name.
     */
    private static final short[][] equipmentData = {
            {0, 0, 1, 120, 60, 5, 8, 0, 200, 0, 0, 0, 0},
            {1, 0, 3, 400, 200, 10, 16, 0, 300, 0, 0, 0, 0},
            {2, 0, 6, 1000, 500, 18, 26, 0, 500, 0, 0, 0, 0},
            {3, 1, 1, 80, 40, 0, 0, 3, 0, 0, 0, 20, 0},
            {4, 1, 3, 300, 150, 0, 0, 7, 0, 0, 0, 50, 0},
            {5, 1, 6, 900, 450, 0, 0, 12, 0, 0, 0, 100, 0},
            {6, 2, 1, 60, 30, 0, 0, 1, 0, 0, 0, 0, 10},
            {7, 2, 3, 250, 125, 0, 0, 3, 0, 0, 0, 0, 25},
            {8, 2, 6, 800, 400, 0, 0, 6, 0, 0, 0, 0, 50},
            {9, 3, 1, 50, 25, 0, 0, 1, 0, 200, 0, 0, 0},
            {10, 3, 3, 220, 110, 0, 0, 2, 0, 400, 0, 0, 0},
            {11, 3, 6, 850, 425, 0, 0, 4, 0, 700, 0, 0, 0},
            {12, 4, 1, 100, 50, 0, 0, 0, 0, 0, 10, 10, 0},
            {13, 4, 3, 350, 175, 0, 0, 0, 100, 0, 20, 0, 20},
            {14, 4, 6, 1100, 550, 0, 0, 0, 0, 300, 35, 40, 40},
            {80, 0, 20, 9000, 4500, 80, 120, 10, 1500, 500, 50, 100, 100},
            {84, 0, 12, 5000, 2500, 45, 66, 0, 1000, 0, 20, 0, 0},
            {85, 1, 10, 3000, 1500, 0, 0, 30, 0, 300, 0, 200, 0},
            {86, 2, 14, 4000, 2000, 0, 0, 18, 500, 0, 30, 0, 150},
            {87, 3, 13, 3500, 1750, 0, 0, 12, 0, 1500, 20, 0, 0},
            {88, 4, 16, 6000, 3000, 0, 0, 10, 800, 800, 80, 150, 150},
            {89, 0, 18, 7500, 3750, 70, 100, 0, 1200, 0, 0, 150, 0}};
    /**
     * Row i names and describes equipmentData row i, not id i, so a row added to one table needs
     * its partner at the same index in the other; get reads both with the row equipmentRow finds.
     */
    private static final String[][] equipmentTexts = {
            {"青钢剑", "寻常铁匠打造的青钢长剑|攻击5-8 命中2"},
            {"精铁刀", "精铁锻成的单刀,刀背厚重|攻击10-16 命中3"},
            {"寒光剑", "出鞘时寒光逼人的利剑|攻击18-26 命中5"},
            {"布衣", "粗布缝制的衣衫|防御3 生命20"},
            {"皮甲", "熟牛皮制成的护甲|防御7 生命50"},
            {"锁子甲", "铁环相扣的重甲|防御12 生命100"},
            {"布巾", "裹头的青布巾|防御1 内力10"},
            {"皮帽", "御寒的皮帽|防御3 内力25"},
            {"铁盔", "军中制式铁盔|防御6 内力50"},
            {"草鞋", "轻便的草鞋|防御1 闪避2"},
            {"布靴", "千层底布靴|防御2 闪避4"},
            {"踏云靴", "穿上后身轻如燕|防御4 闪避7"},
            {"护身符", "寺中求来的平安符|精力10 生命10"},
            {"玉佩", "温润的羊脂玉佩|精力20 内力20 命中1"},
            {"灵犀戒", "心有灵犀一点通|精力35 生命40 内力40 闪避3"},
            {"轩辕剑", "上古圣皇轩辕所铸的神剑,|剑身一面刻日月星辰,|一面刻山川草木,|持之者可号令天下。|攻击80-120 防御10 命中15 闪避5|精力50 生命100 内力100|需要等级20"},
            {"倚天剑", "武林至尊,宝刀屠龙,|号令天下,莫敢不从,|倚天不出,谁与争锋。|剑锋削铁如泥。|攻击45-66 命中10 精力20|需要等级12"},
            {"金丝软甲", "以天蚕金丝织成的软甲,|轻若无物,刀枪不入,|贴身穿着可挡致命一击。|防御30 闪避3 生命200|需要等级10"},
            {"紫金冠", "紫金打造的束发宝冠,|冠上嵌明珠七颗,|戴之者神清气爽,内息绵长。|防御18 命中5 精力30 内力150|需要等级14"},
            {"神行靴", "传说神行太保遗下的宝靴,|日行八百,夜走千里,|步法之快,无人能及。|防御12 闪避15 精力20|需要等级13"},
            {"通灵宝玉", "女娲补天所余的灵石,|通晓人意,护主辟邪,|佩之百病不侵。|防御10 命中8 闪避8|精力80 生命150 内力150|需要等级16"},
            {"屠龙刀", "玄铁所铸的宝刀,|刀身沉重,锋利无匹,|刀中藏有武林绝学的秘密。|攻击70-100 命中12 生命150|需要等级18"}};
    /**
     * kind, targetType, effectId, special (1 true), price, sellPrice, hpBonus, mpBonus,
     * spiritBonus.
     */
    private static final short[][] itemData = {
            {0, 0, 0, 0, 30, 15, 100, 0, 0},
            {0, 0, 0, 0, 50, 25, 0, 60, 0},
            {0, 0, 0, 0, 60, 30, 0, 0, 40},
            {0, 2, 0, 0, 300, 150, 150, 50, 0},
            {1, 0, 4, 0, 500, 250, 0, 0, 0},
            {1, 0, 1, 0, 400, 200, 0, 0, 0},
            {1, 0, 7, 0, 500, 250, 0, 0, 0},
            {2, 0, 0, 1, 80, 40, 0, 0, 0},
            {3, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Parallel to itemData by index, and that index is also the item id.
     */
    private static final String[][] itemTexts = {
            {"金创药", "江湖常用的伤药|恢复生命100"},
            {"回气丹", "调和内息的丹药|恢复内力60"},
            {"提神散", "醒脑提神的药散|恢复精力40"},
            {"九花玉露丸", "以九种奇花炼制的灵丹|全体恢复生命150 内力50"},
            {"六脉神剑谱", "记载六脉神剑的秘籍|阅读后学会六脉神剑"},
            {"太极剑谱", "记载太极剑法的秘籍|阅读后学会太极剑法"},
            {"乾坤心法", "记载乾坤大挪移的心法|阅读后学会乾坤大挪移"},
            {"霹雳弹", "投掷后轰然炸开|只能在战斗中使用"},
            {"密信", "一封封着火漆的书信|须交给要找的人"}};
    /**
     * kind, targetType, mpCostPercent, mpCostBase, spiritCostPercent, spiritCostBase, attackLow,
     * attackHigh, hpBonus (the power: damage or healing).
     */
    private static final short[][] skillData = {
            {0, 0, 10, 5, 0, 0, 30, 45, 0},
            {0, 0, 15, 8, 0, 5, 40, 60, 0},
            {1, 2, 20, 10, 0, 0, 0, 0, 80},
            {1, 0, 0, 10, 10, 5, 0, 0, 0},
            {0, 0, 25, 15, 5, 5, 70, 100, 0},
            {0, 0, 10, 10, 0, 10, 35, 50, 0},
            {0, 0, 80, 50, 30, 20, 150, 220, 0},
            {2, 0, 50, 20, 20, 10, 0, 0, 0}};
    /**
     * name, description, nextLevelPower, nextLevelDescription.
     */
    private static final String[][] skillTexts = {
            {"降龙掌", "刚猛无俦的掌法|攻击单个敌人", "威力提升至40-60", "掌力更加雄浑,|可震退敌人"},
            {"太极剑法", "以柔克刚的剑法|攻击单个敌人", "威力提升至55-80", "剑意连绵不绝,|出招更快"},
            {"回春诀", "以内力疗伤|全体恢复生命80", "恢复量提升至120", "疗伤范围不变,|消耗内力更少"},
            {"金钟罩", "护体神功|提升自身防御", "防御提升加倍", "护体时间延长一回合"},
            {"六脉神剑", "以指力化作剑气|攻击单个敌人", "威力提升至100-140", "剑气可穿透护体神功"},
            {"狮子吼", "以内力发出巨吼|震伤敌人", "威力提升至50-70", "吼声可令敌人迟疑"},
            {"天外飞仙", "倾尽全力的一剑,|耗费极大内力", "威力提升至200-300", "剑光如天外流星,|无人可挡"},
            {"乾坤大挪移", "借力打力的绝学|将敌人的攻击反弹", "反弹比例提升", "可同时反弹两次攻击"}};

    /**
     * Returns a new Goods with count 0, or null for an unknown id.
     */
    public static Goods get(int category, int id) {
        // The id is set before the category is checked, but an unknown category or id returns
        // null, so a half-filled Goods is never returned.
        Goods g = new Goods();
        g.id = id;
        switch (category) {
            case 0: {
                // Equipment ids are looked up, not indexed: id 80 is row 15, and an id such as 50
                // finds no row and gives null.
                int row = equipmentRow(id);
                if (row < 0) {
                    return null;
                }
                short[] d = equipmentData[row];
                g.name = equipmentTexts[row][0];
                g.description = equipmentTexts[row][1];
                // Column 0, the id, is skipped since g.id already holds it.
                g.slot = d[1];
                g.level = d[2];
                g.price = d[3];
                g.sellPrice = d[4];
                g.attackLow = d[5];
                g.attackHigh = d[6];
                g.defense = d[7];
                // hitRate and dodgeRate stay in hundredths here; Hero.applyBonuses divides them by
                // 100 when a piece is worn.
                g.hitRate = d[8];
                g.dodgeRate = d[9];
                g.spiritBonus = d[10];
                g.hpBonus = d[11];
                g.mpBonus = d[12];
                break;
            }
            case 1: {
                // Items are indexed directly by id, so valid ids are 0..8.
                if (id < 0 || id >= itemData.length) {
                    return null;
                }
                short[] d = itemData[id];
                g.name = itemTexts[id][0];
                g.description = itemTexts[id][1];
                g.kind = d[0];
                g.targetType = d[1];
                // For a skill book this is the skill it teaches: item 4 teaches skill 4, item 5
                // skill 1, item 6 skill 7.
                g.effectId = d[2];
                // Stored as 1 or 0 in a short column; of the rows shown only item 7 has it set.
                g.special = d[3] != 0;
                g.price = d[4];
                g.sellPrice = d[5];
                g.hpBonus = d[6];
                g.mpBonus = d[7];
                g.spiritBonus = d[8];
                break;
            }
            case 2: {
                // Skills are indexed directly by id, so valid ids are 0..7.
                if (id < 0 || id >= skillData.length) {
                    return null;
                }
                short[] d = skillData[id];
                g.name = skillTexts[id][0];
                g.description = skillTexts[id][1];
                g.nextLevelPower = skillTexts[id][2];
                g.nextLevelDescription = skillTexts[id][3];
                g.kind = d[0];
                g.targetType = d[1];
                g.mpCostPercent = d[2];
                g.mpCostBase = d[3];
                g.spiritCostPercent = d[4];
                g.spiritCostBase = d[5];
                // Skills reuse the attack fields for damage and hpBonus for healing: skill 2 deals
                // no damage and heals 80, with targetType 2, the whole party.
                g.attackLow = d[6];
                g.attackHigh = d[7];
                g.hpBonus = d[8];
                // Skills always come back at level 1; since each call builds a new Goods, no level
                // is kept between calls.
                g.level = 1;
                break;
            }
            // Any category other than 0, 1 or 2 has no goods.
            default:
                return null;
        }
        return g;
    }

    /**
     * Unknown ids are left out, so every entry of the result is a Goods.
     */
    public static Goods[] getList(int category, short[] ids) {
        // A null id list gives an empty array rather than null, so callers can loop over the
        // result at once.
        if (ids == null) {
            return new Goods[0];
        }
        // found is sized for the case where every id resolves and then trimmed to n: all ten ids
        // of shop 0 exist, so its list has 10 entries; one unknown id would leave 9.
        Goods[] found = new Goods[ids.length];
        int n = 0;
        for (int i = 0; i < ids.length; ++i) {
            Goods g = get(category, ids[i]);
            if (g != null) {
                found[n++] = g;
            }
        }
        Goods[] list = new Goods[n];
        System.arraycopy(found, 0, list, 0, n);
        return list;
    }

    // equipment ids are sparse, so the row is found by its id column
    private static int equipmentRow(int id) {
        // Scans every row and returns the first whose id column matches, or -1 when none does.
        for (int i = 0; i < equipmentData.length; ++i) {
            if (equipmentData[i][0] == id) {
                return i;
            }
        }
        return -1;
    }
}
