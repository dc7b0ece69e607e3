package com.belratix.dolphin.view;

import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.DriveModel;

import java.util.List;

/**
 * The view of a board cell: the main billboard shows the item's picture for the cell's frame
 * (cell.frameId() indexes the item view's "textures"), sized and offset by the item view.
 */
public class DecorationDriveStar extends FarmDriveStar {

    public DecorationDriveStar(DriveModel model) {
        super(model);
    }

    @Override
    public void refresh() {
        super.refresh();
        updateBillboard();
    }

    /** Shows the frame's picture unless construction, adding or animation owns the billboard. */
    protected void updateBillboard() {
        // There is nothing to draw without a cell.
        if (cell == null || !shouldUpdateBillboard()) {
            return;
        }
        int frameId = cell.frameId();
        StormHashMap view = itemView();
        List<?> textures = view.getArray("textures");
        FarmBillboardPrimitive main = billboard();
        // The view is applied first because it may set its own "texture", which the frame's
        // texture then replaces.
        main.setupWithView(view);
        // A missing list or an out-of-range frame shows "empty"; frame 3 with 3 textures falls
        // outside the list.
        main.setTextureFile(textures != null && frameId >= 0 && frameId < textures.size()
                ? textures.get(frameId).toString() : "empty");
        main.setHidden(false);
        // This is recorded even when the fallback is shown.
        showingFrameId = frameId;
    }
}
