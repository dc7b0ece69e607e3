/*
 * Looks up a category slot from the game context's shared map by its id field.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.base.ModelObject;
import com.belratix.base.StormHashMap;

import java.util.HashMap;

public class CategorySlot extends ModelObject {
    public String headerImagePath;
    public String iconImagePath;
    public int id;
    public StormHashMap subcategories;

    /**
     * Scans the map's values and compares each slot's own id, not the map key, so the keys need
     * not match the ids. It returns null when the map is null or no slot matches.
     */
    public static CategorySlot loadById(int categorySlotId) {
        GameContext context = GameContext.instance();
        HashMap<String, CategorySlot> slots = context.categorySlots;
        if (slots != null) {
            for (String key : slots.keySet()) {
                CategorySlot categorySlot = slots.get(key);
                if (categorySlot.id == categorySlotId) {
                    return categorySlot;
                }
            }
            return null;
        }
        return null;
    }
}
