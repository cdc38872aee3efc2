import java.util.Vector;

/**
 * The party and its belongings. The platform's save and load read and write equipmentCounts and
 * itemCounts directly.
 */
public class Bag {
    private static final int MAX_STACK = 99;
    private static final int EQUIPMENT_IDS = 90;
    private static final int ITEM_IDS = 9;
    /**
     * Item id and count pairs of a new game's bag.
     */
    private static final byte[][] startItems = {{0, 5}, {1, 5}, {2, 3}, {3, 2}, {4, 1}, {5, 1}, {6, 1}, {7, 2}, {8, 1}};
    /**
     * Equipment id and count pairs of a new game's bag; piece 2 needs level 6.
     */
    private static final byte[][] startEquipment = {{0, 1}, {3, 1}, {9, 1}, {2, 1}};
    public int money;
    public Hero[] heroes;
    public int heroCount;
    int[] equipmentCounts = new int[EQUIPMENT_IDS];
    int[] itemCounts = new int[ITEM_IDS];

    public Bag() {
        money = 1000;
        heroes = new Hero[]{new Hero(0), new Hero(1), new Hero(2)};
        heroCount = 3;
        for (int i = 0; i < startItems.length; ++i) {
            addItem(startItems[i][0], startItems[i][1]);
        }
        for (int i = 0; i < startEquipment.length; ++i) {
            addEquipment(startEquipment[i][0], startEquipment[i][1]);
        }
    }

    /**
     * The equipment held, grouped by slot in the order given, by id within a slot.
     */
    public Goods[] getEquipment(int[] slotOrder) {
        Vector found = new Vector();
        for (int s = 0; s < slotOrder.length; ++s) {
            for (int id = 0; id < equipmentCounts.length; ++id) {
                if (equipmentCounts[id] <= 0) {
                    continue;
                }
                Goods g = ItemTable.get(0, id);
                if (g != null && g.slot == slotOrder[s]) {
                    g.count = equipmentCounts[id];
                    found.addElement(g);
                }
            }
        }
        return toArray(found);
    }

    /**
     * The items of the given kinds by id; with heldOnly only those the bag holds.
     */
    public Goods[] getItems(int[] kinds, boolean heldOnly) {
        Vector found = new Vector();
        for (int id = 0; id < itemCounts.length; ++id) {
            if (heldOnly && itemCounts[id] <= 0) {
                continue;
            }
            Goods g = ItemTable.get(1, id);
            if (g == null) {
                continue;
            }
            for (int k = 0; k < kinds.length; ++k) {
                if (g.kind == kinds[k]) {
                    g.count = itemCounts[id];
                    found.addElement(g);
                    break;
                }
            }
        }
        return toArray(found);
    }

    public void addItem(int id, int n) {
        change(itemCounts, id, n);
    }

    public void removeItem(int id, int n) {
        change(itemCounts, id, -n);
    }

    public void addEquipment(int id, int n) {
        change(equipmentCounts, id, n);
    }

    public void removeEquipment(int id, int n) {
        change(equipmentCounts, id, -n);
    }

    /**
     * Category 0 is equipment, any other items. Selling: how many the bag holds; buying: how many
     * more fit under the stack limit.
     */
    public int maxTradeCount(int id, int category, boolean sell) {
        int[] counts = category == 0 ? equipmentCounts : itemCounts;
        if (id < 0 || id >= counts.length) {
            return 0;
        }
        if (sell) {
            return counts[id];
        }
        return Math.max(0, MAX_STACK - counts[id]);
    }

    // counts stay within 0..MAX_STACK; unknown ids are ignored
    private static void change(int[] counts, int id, int n) {
        if (id < 0 || id >= counts.length) {
            return;
        }
        int c = counts[id] + n;
        if (c < 0) {
            c = 0;
        } else if (c > MAX_STACK) {
            c = MAX_STACK;
        }
        counts[id] = c;
    }

    private static Goods[] toArray(Vector v) {
        Goods[] list = new Goods[v.size()];
        v.copyInto(list);
        return list;
    }
}
