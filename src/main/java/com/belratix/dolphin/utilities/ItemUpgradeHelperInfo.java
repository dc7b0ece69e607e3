package com.belratix.dolphin.utilities;

import com.belratix.app.model.Item;

/** Where an item sits in its upgrade chain: the chain's base item and the item's level in it. */
public class ItemUpgradeHelperInfo {
    public Item baseItem;
    public int level;

    public ItemUpgradeHelperInfo() {
    }
}
