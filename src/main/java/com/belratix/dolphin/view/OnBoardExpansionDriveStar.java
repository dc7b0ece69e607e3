/*
 * Draws the arrow billboard that marks where the board can be expanded. refresh shows or hides it
 * from the OnBoardExpansion model and places it from BoardManager's allowed size, and
 * billboardList adds it to the drawn billboards only while it is visible.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.BoardManager;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.OnBoardExpansion;

/** The "expand here" arrow, shown while the model says so; tapping it starts an expansion. */
public class OnBoardExpansionDriveStar extends DriveStar {
    public static final float ARROW_SIZE = 1.5f;

    protected final FarmBillboardPrimitive arrow;

    public OnBoardExpansionDriveStar(OnBoardExpansion model) {
        super(model);
        arrow = new FarmBillboardPrimitive(this);
        arrow.width = ARROW_SIZE;
        arrow.height = ARROW_SIZE;
        arrow.setLayer(100);
        arrow.priority = 5;
        arrow.setTextureFile("expansion_arrow.s8i");
        // Hidden until the first refresh asks the model.
        arrow.setHidden(true);
    }

    @Override
    public void refresh() {
        boolean show = ((OnBoardExpansion) model).shouldShowArrow();
        arrow.setHidden(!show);
        if (show) {
            // The arrow is placed only while shown, so a hidden arrow keeps its last position.
            arrow.setPosition(arrowPosition());
        }
        super.refresh();
    }

    /** Just beyond the middle of the board's far x edge, floating above the ground. */
    protected Vertex arrowPosition() {
        BoardManager manager = BoardManager.instance();
        // y is ARROW_SIZE / 2, so 0.75 for the current size, and x adds half a tile beyond the
        // allowed width in grid units.
        return Vertex.make(manager.allowedWidth() / Vertex.PIXELS_PER_GRID + 0.5f, ARROW_SIZE / 2, manager.allowedHeight() / 240f);
    }

    @Override
    public int billboardList(BillboardPrimitive[] list) {
        // The arrow goes after the entries written by the superclass, and the returned count
        // includes it. The list needs room for one more slot.
        int count = super.billboardList(list);
        if (!arrow.isHidden()) {
            list[count++] = arrow;
        }
        return count;
    }
}
