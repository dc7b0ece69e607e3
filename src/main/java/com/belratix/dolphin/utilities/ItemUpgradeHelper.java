/*
 * Derives upgrade chains from the item catalogue in GameContext and answers what an item upgrades
 * to, which base item a chain starts from and how far along it an item sits. buildUpgradeMap must
 * run after items are loaded; until then, or after clear, every lookup returns null or level 0, so
 * itemLevel gives 1. One shared instance holds both maps, so every caller sees each rebuild.
 */
package com.belratix.dolphin.utilities;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ItemUpgradeHelper {
    /**
     * Keyed by the item an upgrade requires, with the upgraded item as value; if two items name
     * the same requirement, the later one in iteration order replaces the earlier.
     */
    public HashMap<Integer, Item> upgradeMap = new HashMap<Integer, Item>();
    /**
     * Keyed by upgraded item id; holds the chain's base item and the step number, which starts at
     * 1 for the first upgrade.
     */
    public HashMap<Integer, ItemUpgradeHelperInfo> itemToBaseMap = new HashMap<Integer, ItemUpgradeHelperInfo>();

    private static ItemUpgradeHelper instance;

    /**
     * Created on the first call and then reused; clear empties its maps but keeps the instance.
     */
    public static ItemUpgradeHelper instance() {
        if (instance == null) {
            instance = new ItemUpgradeHelper();
        }
        return instance;
    }

    public void clear() {
        if (upgradeMap != null) upgradeMap.clear();
        if (itemToBaseMap != null) itemToBaseMap.clear();
    }

    public Item upgradedItem(int itemId) {
        if (upgradeMap != null && upgradeMap.containsKey(itemId)) {
            return upgradeMap.get(itemId);
        }
        return null;
    }

    public Item upgradeItem(int itemId) {
        if (upgradeMap != null && upgradeMap.containsKey(new Integer(itemId))) {
            return upgradeMap.get(new Integer(itemId));
        }
        return null;
    }

    public Item baseItem(int upgradedItemID) {
        if (itemToBaseMap != null && itemToBaseMap.containsKey(new Integer(upgradedItemID))) {
            return itemToBaseMap.get(new Integer(upgradedItemID)).baseItem;
        }
        return null;
    }

    public int baseItemLevel(int upgradedItemID) {
        if (itemToBaseMap != null && itemToBaseMap.containsKey(new Integer(upgradedItemID))) {
            return itemToBaseMap.get(new Integer(upgradedItemID)).level;
        }
        return 0;
    }

    /**
     * Base items and unknown ids have no entry, so they get 0 + 1 = 1, and a first upgrade gets 2.
     */
    public int itemLevel(int itemId) { return baseItemLevel(itemId) + 1; }

    /**
     * Rebuilds both maps from GameContext items, each time they arrive.
     */
    public void buildUpgradeMap () {
        this.clear();

        Collection<Item> itemArray = GameContext.instance().items.values();

        ArrayList<Item> baseItems = new ArrayList<Item>();

        for (Item item : itemArray) {
            // Only unrotated, non-contract items take part, so rotated copies and contracts never
            // enter either map.
            if (item.id == item.getUnrotatedItemId() && !item.isContract()) {
                if (item.requirementItemId > 0) {
                    upgradeMap.put(item.requirementItemId, item);
                }
                else {
                    baseItems.add(item);
                }
            }
        }

        // Each chain is followed from its base item: the n-th upgrade is stored with level n.
        for (Item baseItem : baseItems) {
            int baseItemID = baseItem.getUnrotatedItemId();
            int level = 1;
            // Example: A has no requirement, B requires A and C requires B; upgradeMap is {A: B,
            // B: C}, so B is stored with level 1 and C with level 2, both with base A. Items in a
            // chain that does not start at a base item get no entry.
            while (upgradeMap.containsKey(new Integer(baseItemID))) {
                Item upgradedItem = upgradeMap.get(new Integer(baseItemID)); // this is what this item can be upgraded to.
                int upgradedItemID = upgradedItem.getUnrotatedItemId();
                ItemUpgradeHelperInfo info = new ItemUpgradeHelperInfo();
                info.baseItem = baseItem;
                info.level    = level;
                itemToBaseMap.put(upgradedItemID, info);
                baseItemID = upgradedItemID;
                level++;
            }
        }
    }
}
