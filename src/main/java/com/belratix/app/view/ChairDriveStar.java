/*
 * Draws a chair's decoration and, over it, a billboard for the avatar sitting in the chair's cell,
 * built from AvatarDriveStar's sizing. updateBillboard runs after the base class's and either
 * shows the avatar's first texture or hides the extra billboard. billboardList appends it after
 * the base billboards only while shown, and dealloc frees it before the base class does.
 */
package com.belratix.app.view;

import com.belratix.app.model.Avatar;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.view.DecorationDriveStar;
import com.belratix.dolphin.view.FarmBillboardPrimitive;

import java.util.List;

/** The view of a chair, which also shows the customer sitting on it (unless that is hidden). */
public class ChairDriveStar extends DecorationDriveStar {
    private FarmBillboardPrimitive avatarBillboard;

    public ChairDriveStar(DriveModel model) {
        super(model);
    }

    @Override
    protected void updateBillboard() {
        super.updateBillboard();
        // A cell flagged to hide its avatar counts as having no avatar, so the billboard hides
        // just as it does for an empty chair.
        Avatar avatar = cell == null || cell.isHideAvatar() ? null : cell.getAvatar();
        List<String> textures = avatar == null ? null : avatar.getTextures();
        if (textures == null || textures.isEmpty()) {
            if (avatarBillboard != null) {
                avatarBillboard.setHidden(true);
            }
            return;
        }
        // Built the first time a customer sits and kept afterwards; when the chair empties it is
        // hidden, not freed.
        if (avatarBillboard == null) {
            avatarBillboard = AvatarDriveStar.figure(this);
        }
        // Only the first texture is used, so a seated figure does not step through frames the way
        // AvatarDriveStar does.
        avatarBillboard.setTextureFile(textures.get(0));
        avatarBillboard.setHidden(false);
    }

    @Override
    public void dealloc() {
        if (avatarBillboard != null) {
            avatarBillboard.dealloc();
            avatarBillboard = null;
        }
        super.dealloc();
    }

    @Override
    public int billboardList(BillboardPrimitive[] list) {
        int count = super.billboardList(list);
        // The null check is needed because the billboard exists only once a customer has sat here.
        if (avatarBillboard != null && !avatarBillboard.isHidden()) {
            list[count++] = avatarBillboard;
        }
        return count;
    }
}
