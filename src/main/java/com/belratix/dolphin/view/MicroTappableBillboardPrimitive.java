package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.BillboardPrimitive;

/** A small pickup of a given type lying in the middle of board tile (x, y), y counted along z. */
public class MicroTappableBillboardPrimitive extends BillboardPrimitive {
    public static final float SIZE = 0.5f;

    public final int type;

    public MicroTappableBillboardPrimitive(MicroTappableDriveStar owner, int type, int x, int y) {
        super(owner);
        this.type = type;
        width = SIZE;
        height = SIZE;
        // Layer 1000 puts pickups above the expansion arrow at layer 100.
        setLayer(1000);
        // For example, type 4 gives "microtappable_4.s8i".
        setTextureFile("microtappable_" + type + ".s8i");
        // The 0.5 offsets put the pickup in the middle of its tile: tile (2, 3) gives (2.5, 0,
        // 3.5).
        setOffset(x + 0.5f, 0, y + 0.5f);
    }
}
