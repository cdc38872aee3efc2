/*
 * Builds a new Bag before each test, so every test starts from a new game's stock, and calls the
 * Hero and Bag rules directly. Tests cover equipping against the bag's counts, stat bonuses and
 * the clamping when gear comes off, refusals from canUse with a message, trade limits, and goods
 * leaving the lists at zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under the character menu, on a new game's bag, without the emulator.
 */
public class PartyRulesTest {
    private Bag bag;
    private Hero hero;

    @Before
    public void newBag() {
        // The bag goes into the static Platform.bag as well, so any code that reaches the bag
        // through Platform sees this new one.
        bag = Platform.bag = new Bag();
        hero = bag.heroes[0]; // 萧遥: attack 18-26, defense 10, dodge 5, hit 90, hp 200, mp 80, spirit 60
    }

    private static String of(int... v) {
        return Arrays.toString(v);
    }

    @Test
    public void wearingSwapsWithTheBagAndTakingOffRestoresTheStats() {
        hero.equip(0, ItemTable.get(0, 0)); // 青钢剑: attack +5/+8, hit +2
        // Base 18/26/90 plus the sword gives 23/34/92, and the one sword the bag held is taken
        // out.
        assertEquals(of(23, 34, 92, 0), of(hero.attackLow, hero.attackHigh, hero.hitRate, bag.equipmentCounts[0]));
        hero.setEquipment(0, ItemTable.get(0, 2)); // 寒光剑 +18/+26, hit +5; 青钢剑 goes back
        // Replacing the sword gives 18+18, 26+26 and 90+5, puts 青钢剑 back in the bag and takes 寒光剑
        // out of it.
        assertEquals(of(36, 52, 95, 1, 0), of(hero.attackLow, hero.attackHigh, hero.hitRate, bag.equipmentCounts[0], bag.equipmentCounts[2]));
        hero.setEquipment(0, null);
        assertEquals(null, hero.getEquipment(0));
        // Taking the blade off leaves no bonus and puts it back, so the bag holds one of each.
        assertEquals(of(18, 26, 90, 1, 1), of(hero.attackLow, hero.attackHigh, hero.hitRate, bag.equipmentCounts[0], bag.equipmentCounts[2]));
    }

    @Test
    public void bonusesRaiseTheMaximaAndTakingOffClampsTheCurrentValues() {
        // The bag gets a ring so the equip call below has one to take.
        bag.addEquipment(14, 1);
        hero.equip(1, ItemTable.get(0, 3)); // 布衣: defense +3, hp +20
        hero.equip(3, ItemTable.get(0, 9)); // 草鞋: defense +1, dodge +2
        hero.equip(4, ItemTable.get(0, 14)); // 灵犀戒: spirit +35, hp +40, mp +40, dodge +3
        // The bonuses add up: defense 10+3+1, dodge 5+2+3, hp 200+20+40, mp 80+40, spirit 60+35.
        assertEquals(of(14, 10, 260, 120, 95), of(hero.defense, hero.dodge, hero.maxHp, hero.maxMp, hero.maxSpirit));
        hero.hp = hero.maxHp;
        hero.mp = hero.maxMp;
        hero.spirit = hero.maxSpirit;
        for (int slot : new int[]{1, 3, 4}) {
            hero.equip(slot, null);
        }
        // Current values set at the raised maxima are cut down to the base maxima of 200, 80 and
        // 60.
        assertEquals(of(10, 5, 200, 80, 60, 200, 80, 60), of(hero.defense, hero.dodge, hero.maxHp, hero.maxMp, hero.maxSpirit, hero.hp, hero.mp, hero.spirit));
    }

    private void assertRefused(int mode, Goods g) {
        hero.message = "";
        // The mode matches ItemTable's first index: 0 for equipment, 1 for items, 2 for skills.
        assertFalse(g.name, hero.canUse(mode, g));
        assertTrue(g.name, hero.message.length() > 0);
    }

    @Test
    public void canUseRefusesWithAMessage() {
        Goods blade = ItemTable.get(0, 2); // level 6
        assertRefused(0, blade);
        hero.level = 6;
        assertTrue(hero.canUse(0, blade));
        Goods potion = ItemTable.get(1, 0); // hp 100
        assertRefused(1, potion);
        hero.hp = 1;
        assertTrue(hero.canUse(1, potion));
        assertRefused(1, ItemTable.get(1, 1)); // mp 60, but mp is full
        assertTrue(hero.canUse(1, ItemTable.get(1, 4))); // teaches skill 4
        assertRefused(1, ItemTable.get(1, 5)); // teaches skill 1, known
        assertTrue(hero.canUse(1, ItemTable.get(1, 7))); // battle only: the battle's item list offers it
        assertRefused(1, ItemTable.get(1, 8)); // quest item
        Goods skill = ItemTable.get(2, 1); // costs 15% of 80 + 8 = 20 mp and 5 spirit
        // This is one below the 20 mp the skill costs.
        hero.mp = 19;
        assertRefused(2, skill);
        hero.mp = 20;
        hero.spirit = 4;
        assertRefused(2, skill);
        hero.spirit = 5;
        assertTrue(hero.canUse(2, skill));
    }

    @Test
    public void maxTradeCountIsWhatIsHeldToSellAndWhatFitsToBuy() {
        // The 5 held potions can be sold, and 94 more fit under the stack limit of 99. One sword
        // is held to sell, and no ring.
        assertEquals(of(5, 94, 1, 0), of(bag.maxTradeCount(0, 1, true), bag.maxTradeCount(0, 1, false), bag.maxTradeCount(0, 0, true), bag.maxTradeCount(14, 0, true)));
        bag.addItem(0, 200); // stacks stop at 99
        assertEquals(of(99, 0), of(bag.maxTradeCount(0, 1, true), bag.maxTradeCount(0, 1, false)));
    }

    private static String ids(Goods[] list) {
        int[] v = new int[list.length * 2];
        for (int i = 0; i < list.length; i++) {
            v[2 * i] = list[i].id;
            v[2 * i + 1] = list[i].count;
        }
        return Arrays.toString(v);
    }

    @Test
    public void aCountReachingZeroDropsTheGoodsFromTheLists() {
        // The count stops at zero.
        bag.removeItem(0, 9); // more than the 5 held
        assertEquals(0, bag.itemCounts[0]);
        assertEquals(of(1, 5, 2, 3, 3, 2, 7, 2, 8, 1), ids(bag.getItems(new int[]{0, 2, 3}, true)));
        bag.removeEquipment(0, 1);
        bag.addEquipment(12, 1);
        bag.addEquipment(6, 2); // tab 1's order: slots 0, 1, 4, 3, 2
        // The list follows the order of the slot array passed in, not the order of the ids.
        assertEquals(of(2, 1, 3, 1, 12, 1, 9, 1, 6, 2), ids(bag.getEquipment(new int[]{0, 1, 4, 3, 2})));
    }
}
