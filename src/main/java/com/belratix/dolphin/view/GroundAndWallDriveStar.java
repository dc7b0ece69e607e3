package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.DriveModel;

/** The view of a floor tile, wall tile or wall decoration cell; floor tiles lie under all else. */
public class GroundAndWallDriveStar extends DecorationDriveStar {
    /**
     * Layer 1 puts floor tiles under the other billboards; the expansion arrow uses 100 and
     * pickups use 1000.
     */
    public static final int GROUND_LAYER = 1;

    public GroundAndWallDriveStar(DriveModel model) {
        super(model);
    }

    @Override
    protected void updateBillboard() {
        super.updateBillboard();
        if (cell != null && cell.getItem().isGroundTile()) {
            // This runs after the parent's setup so the layer is not overwritten. Non-ground cells
            // keep their layer.
            billboard().setLayer(GROUND_LAYER);
        }
    }
}
