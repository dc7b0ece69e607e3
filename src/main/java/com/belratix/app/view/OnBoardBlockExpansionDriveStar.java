/*
 * Adds a construction-site billboard to the on-board expansion view and places its arrow. refresh
 * shows the site only while the model says a construction should show, fitting it over the
 * incomplete expansion's rectangle before the base refresh. arrowPosition centres the arrow on the
 * board's next expansion, and billboardList appends the site while visible.
 */
package com.belratix.app.view;

import com.belratix.app.model.Board;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.Expansion;
import com.belratix.dolphin.model.OnBoardBlockExpansion;
import com.belratix.dolphin.view.FarmBillboardPrimitive;
import com.belratix.dolphin.view.OnBoardExpansionDriveStar;

/**
 * The block expansion's view: the arrow stands over the middle of the next block, and while a
 * block is being built a construction site covers it.
 */
public class OnBoardBlockExpansionDriveStar extends OnBoardExpansionDriveStar {
    private final FarmBillboardPrimitive site;

    public OnBoardBlockExpansionDriveStar(OnBoardBlockExpansion model) {
        super(model);
        site = new FarmBillboardPrimitive(this);
        site.setLayer(100);
        site.priority = 4;
        // The texture never changes; cover only moves and resizes the site.
        site.setTextureFile("expansion_construction.s8i");
        site.setHidden(true);
    }

    @Override
    public void refresh() {
        OnBoardBlockExpansion model = (OnBoardBlockExpansion) this.model;
        // incompleteUserExpansion is read only when shouldShowConstruction is true.
        Expansion building = model.shouldShowConstruction() ? model.incompleteUserExpansion.expansion() : null;
        site.setHidden(building == null);
        if (building != null) {
            cover(building.rect());
        }
        super.refresh();
    }

    @Override
    protected Vertex arrowPosition() {
        Rect r = Board.currentBoard().nextExpansion().rect();
        // Rect values are pixels, and the centre divided by PIXELS_PER_GRID gives grid units: with
        // 32 pixels per grid, x 64 and width 128 give (64 + 64) / 32 = 4. The arrow is raised by
        // half of ARROW_SIZE.
        return Vertex.make((r.x + r.width / 2) / Vertex.PIXELS_PER_GRID, ARROW_SIZE / 2, (r.y + r.height / 2) / Vertex.PIXELS_PER_GRID);
    }

    /** Places the site over a board rectangle in pixels, covering its whole outline on screen. */
    private void cover(Rect r) {
        // Width plus height in grid units: a block 4 tiles by 2 gives 6.
        float tiles = (r.width + r.height) / Vertex.PIXELS_PER_GRID;
        site.setPosition(Vertex.make((r.x + r.width / 2) / Vertex.PIXELS_PER_GRID, 0, (r.y + r.height / 2) / Vertex.PIXELS_PER_GRID));
        // Width is that sum over the square root of 2, so 6 gives about 4.24; the height is this
        // width times the camera's slope.
        site.width = tiles / (float) Math.sqrt(2);
        site.height = site.width * DriveEngine.currentScene.camera.slope();
    }

    @Override
    public int billboardList(BillboardPrimitive[] list) {
        int count = super.billboardList(list);
        if (!site.isHidden()) {
            list[count++] = site;
        }
        return count;
    }
}
