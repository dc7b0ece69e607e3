/*
 * Draws a stove, counter or table decoration plus a second billboard for the dish held as the
 * cell's secondary item. updateBillboard runs after the base class's and sets up a billboard,
 * built on first need, from the dish's item view and its first "textures" entry. billboardList
 * adds it only while shown, and dealloc frees it before the base class.
 */
package com.belratix.app.view;

import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.view.DecorationDriveStar;
import com.belratix.dolphin.view.FarmBillboardPrimitive;

import java.util.List;

/** The view of a stove, counter or dining table, which also shows the dish it holds. */
public class MultiItemDriveStar extends DecorationDriveStar {
    private FarmBillboardPrimitive dishBillboard;

    public MultiItemDriveStar(DriveModel model) {
        super(model);
    }

    @Override
    protected void updateBillboard() {
        super.updateBillboard();
        Item dish = cell == null ? null : cell.getSecondaryItem();
        // Id 0 means no dish (Waiter.cleanup sets the table's secondaryItemId to 0), so such an
        // item is treated like a null one.
        List<?> textures = dish == null || dish.id == 0 ? null : dish.itemView.getArray("textures");
        if (textures == null || textures.isEmpty()) {
            if (dishBillboard != null) {
                dishBillboard.setHidden(true);
            }
            return;
        }
        if (dishBillboard == null) {
            dishBillboard = new FarmBillboardPrimitive(this);
            // Layer 100 and priority 3 are the same values AvatarDriveStar.figure gives a
            // customer.
            dishBillboard.setLayer(100);
            dishBillboard.priority = 3;
        }
        // Runs on every refresh, so a different dish brings its own view settings before its
        // texture is set.
        dishBillboard.setupWithView(dish.itemView);
        // The entries are read untyped, and toString gives the texture file name.
        dishBillboard.setTextureFile(textures.get(0).toString());
        dishBillboard.setHidden(false);
    }

    @Override
    public void dealloc() {
        if (dishBillboard != null) {
            dishBillboard.dealloc();
            dishBillboard = null;
        }
        super.dealloc();
    }

    @Override
    public int billboardList(BillboardPrimitive[] list) {
        int count = super.billboardList(list);
        if (dishBillboard != null && !dishBillboard.isHidden()) {
            list[count++] = dishBillboard;
        }
        return count;
    }
}
