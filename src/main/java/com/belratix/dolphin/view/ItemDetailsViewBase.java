/*
 * Shows a small panel with an item's name and growth status over a board cell. update stores the
 * cell and mode and calls refresh. When detailsShouldShow allows it, refresh fills the labels,
 * records the time and moves the panel over the cell; otherwise it hides the panel. show and hide
 * change visibility only on an actual change, tracked in canSeeMe. Subclasses can swap the layout,
 * its size and the confirm-view rule.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.view.ItemDetailsView;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ItemDetailsViewBase extends FrameLayout {
    /**
     * True after show has made the view visible; hide clears it.
     */
    protected boolean canSeeMe;
    protected Cell  cell;
    protected TextView nameLabel;
    protected TextView visitorNameLabel;
    protected TextView percentLabel;
    protected boolean onlyDetails;
    /**
     * Wall-clock seconds of the last refresh that displayed details; 0 until then.
     */
    protected int lastUpdated;

    public ItemDetailsViewBase(Context context) {
        super(context);
        init();
    }

    public ItemDetailsViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    /**
     * Runs from both constructors, so an override of getLayout executes before a subclass's own
     * fields are initialised. The inflated layout must contain the three label ids, since
     * refreshData uses them without null checks.
     */
    protected void init() {
        LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
        inflater.inflate(getLayout(), this, true);
        
        nameLabel = (TextView)findViewById(R.id.name_label);
        visitorNameLabel = (TextView)findViewById(R.id.visitor_name_label);
        percentLabel = (TextView)findViewById(R.id.percentage_label);
    }

    protected int getLayout() {
        return R.layout.item_details_view;
    }

    public static ItemDetailsView instance() {
        return CallCenter.getGameActivity().getItemDetailsView();
    }

    /**
     * Panel size in density-independent units; updatePosition scales it by the display density to
     * centre the panel.
     */
    protected int getLayoutWidth() { return 146; }

    protected int getLayoutHeight() { return 51; }

    public void setCell(Cell c) {
        cell = c;
    }
    
    public Cell cell() {
        return cell;
    }
    
    /**
     * Projects the cell's point to the screen, raised by the item's detail offset and shifted by
     * the item offset, then subtracts half the scaled panel size. At density 2 the 146 by 51 panel
     * moves 146 px left and 51 px up. The position is applied as margins of RelativeLayout params.
     */
    protected void updatePosition() {
        Vertex offset = Vertex.make(0f, cell.getItem().getOffsetDetail(), 0f);
        float density = getResources().getDisplayMetrics().density;
        CGPoint pt = DriveEngine.currentScene.screenCoordinatesForVertex(cell.getPoint().add(offset).add(cell.getItem().getOffset()));
        pt.x -= (getLayoutWidth() * density) / 2f;
        pt.y -= (getLayoutHeight() * density) / 2f;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(((int)pt.x), (int)pt.y, 0, 0);
        setLayoutParams(params);
    }
    
    public void update(Cell cell) {
        update(cell, false);
    }
    
    public void update(Cell cell, boolean onlyDetails) {
        setCell(cell);
        this.onlyDetails = onlyDetails;
        refresh();
    }
    
    /**
     * On a foreign board, details are hidden for item ids 2 and 3 and for cells that can be
     * watered while the foreign profile has water. On the player's own board, ids 2 and 3 and
     * harvestable cells are hidden. The rest show when there is no secondary item, or when its
     * preprocessing is done, it is under 100% and it is not dead. In addition, no cell may be
     * attached to the confirm model unless canShowWithConfirmView allows it.
     */
    protected boolean detailsShouldShow() {
        boolean result = false;
        Cell cell = cell();
        if (cell != null) {
            if (GameContext.instance().isCurrentBoardForeign()) {
                // If the board is in a foreign state
                if (cell.canWater() && GameContext.instance().foreignProfileInfo.water > 0) {
                    // A cell that can be watered shows no details
                    // Leave result as false
                } else if (cell.itemId == 2 || cell.itemId == 3) {
                    // Items 2 and 3 show no details
                    // Leave result as false
                } else {
                    result = true;
                }
            } else if (cell.itemId == 2 || cell.itemId == 3) {
                // Items 2 and 3 show no details
                // Leave result as false
            } else if (cell.canHarvest()) {
                // Don't show details for a harvest
                // Leave result as false
            } else {
                if ((cell.secondaryItemId == 0 ||
                     (cell.isPreprocessingCompleted() && cell.percentCompleted() < 1f && !cell.isDead())) &&
                    (canShowWithConfirmView() || ConfirmModel.instance().getAttachedCell() == null)) {
                    // It is ok to show
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Subclasses return true to keep details visible while a cell is attached to the confirm
     * model.
     */
    protected boolean canShowWithConfirmView() {
        return false;
    }


    protected void refreshData() {
        Cell cell = cell();
        String percentCompleted;
        // The checks run in order, so a cell at 100% shows "Ready to Harvest" even if it is dead.
        // The construction text needs the item to show construction, the 8 bit set in flags and
        // less than 30 seconds since start.
        if (cell.percentCompleted() >= 1.0f) {
            percentCompleted = "Ready to Harvest";
        } else if (cell.isDead()) {
            percentCompleted = "Withered";
        } else if (cell.getItem().showsConstruction() && (cell.flags & 8) != 0 && cell.secondsSinceStart() < 30) {
            percentCompleted = "Under construction";
        } else if (cell.secondsToMaturity() > 0) {
            percentCompleted = StringUtil.shortTimeRemainingString(cell.secondsToMaturity());
        } else {
            percentCompleted = "";
        }
        // In onlyDetails mode only the visitor label is visible; both name labels get the same
        // text either way.
        if (onlyDetails) {
            visitorNameLabel.setVisibility(View.VISIBLE);
            nameLabel.setVisibility(View.INVISIBLE);
            percentLabel.setVisibility(View.INVISIBLE);
        } else {
            visitorNameLabel.setVisibility(View.INVISIBLE);
            nameLabel.setVisibility(View.VISIBLE);
            percentLabel.setVisibility(View.VISIBLE);
        }
        nameLabel.setText(cell.getItem().name);
        visitorNameLabel.setText(cell.getItem().name);
        percentLabel.setText(percentCompleted);
    }
    
    public boolean canRefresh() {
        return cell != null;
    }
    
    /**
     * Hides the panel when no cell is set or details should not show; otherwise refreshes the
     * labels, the timestamp and the position.
     */
    public void refresh() {
        if (canRefresh()) {
            if (detailsShouldShow()) {
                refreshData();
                lastUpdated = (int)(System.currentTimeMillis() / 1000L);
                updatePosition();
            } else {
                hide();
            }
        } else {
            hide();
        }
        
    }

    /**
     * Seconds elapsed since the last refresh that displayed details.
     */
    public int timeSinceLastUpdate() {
        return (int)(System.currentTimeMillis() / 1000L - lastUpdated);
    }

    /**
     * Makes the view visible only when it is hidden, details are allowed and a cell is set; it
     * does not refresh the labels or the position.
     */
    public void show() {
        if (!canSeeMe &&
            detailsShouldShow() &&
            canRefresh()) {
            
            setVisibility(View.VISIBLE);
            canSeeMe = true;
        }
    }
    
    public boolean showing() {
        return canSeeMe;
    }

    /**
     * GONE also removes the panel from the layout. Clearing canSeeMe lets show make it visible
     * again.
     */
    public void hide() {
        if (canSeeMe) {
            setVisibility(View.GONE);
            canSeeMe = false;
        }
    }

}
