package com.belratix.dolphin.view;

import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;

/** A billboard set up from a view dictionary of the game data. */
public class FarmBillboardPrimitive extends BillboardPrimitive {

    public FarmBillboardPrimitive(DriveStar owner) {
        super(owner);
    }

    /**
     * Takes "width" and "height" (grid units), "offsetX", "offsetY", "offsetZ" (from the owner's
     * position) and, when present, "texture".
     */
    public void setupWithView(StormHashMap view) {
        // A null view leaves the billboard as it was.
        if (view == null) {
            return;
        }
        String texture = view.getString("texture");
        // A missing or empty "texture" keeps the current texture.
        if (texture != null && texture.length() > 0) {
            setTextureFile(texture);
        }
        // Size and offset are always replaced, unlike the texture.
        width = view.getFloat("width");
        height = view.getFloat("height");
        setOffset(view.getFloat("offsetX"), view.getFloat("offsetY"), view.getFloat("offsetZ"));
    }
}
