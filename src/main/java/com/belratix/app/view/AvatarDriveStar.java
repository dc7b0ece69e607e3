package com.belratix.app.view;

import com.belratix.app.model.Avatar;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.FarmBillboardPrimitive;

import java.util.List;

/**
 * The view of a customer: one billboard standing in the middle of the avatar's tile, showing its
 * textures in turn, one per refresh. Hidden while the avatar is hidden or has no textures.
 */
public class AvatarDriveStar extends DriveStar {
    public static final float WIDTH = 1f;
    public static final float HEIGHT = 2f;

    protected final FarmBillboardPrimitive billboard;
    private int frame;

    public AvatarDriveStar(Avatar avatar) {
        super(avatar);
        billboard = figure(this);
    }

    /** A billboard sized and placed for an avatar standing on its owner's tile. */
    static FarmBillboardPrimitive figure(DriveStar owner) {
        FarmBillboardPrimitive b = new FarmBillboardPrimitive(owner);
        b.width = WIDTH;
        b.height = HEIGHT;
        // 0.5 on x and z is the middle of the tile; lifting by half the height (1 of 2) puts the
        // feet on the ground.
        b.setOffset(0.5f, HEIGHT / 2, 0.5f);
        b.setLayer(100);
        b.priority = 3;
        return b;
    }

    @Override
    public void refresh() {
        Avatar avatar = (Avatar) model;
        setPosition(Vertex.make(avatar.getX(), 0, avatar.getZ()));
        List<String> textures = avatar.isHidden() ? null : avatar.getTextures();
        boolean show = textures != null && !textures.isEmpty();
        billboard.setHidden(!show);
        if (show) {
            // Each refresh shows the next texture, so with three textures the frames run 0, 1, 2,
            // 0.
            billboard.setTextureFile(textures.get(frame++ % textures.size()));
        }
        super.refresh();
    }

    @Override
    public int billboardList(BillboardPrimitive[] list) {
        int count = super.billboardList(list);
        if (!billboard.isHidden()) {
            // The list needs room for one more entry after those of the superclass.
            list[count++] = billboard;
        }
        return count;
    }
}
