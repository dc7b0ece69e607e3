package com.belratix.dolphin.drive;

/**
 * A thing on the board that has a view. The view (a DriveStar) is made on the first refreshView()
 * and dropped by clearAssociatedView(); until then associatedView() is null.
 */
public class DriveModel {
    /** When set, the next refreshView() builds the view anew. */
    public boolean associatedViewDirty;

    private DriveStar associatedView;

    public DriveStar associatedView() {
        return associatedView;
    }

    /** The view for this model; null for a model that shows nothing. */
    public DriveStar driveStarInstanceForThisModel() {
        return null;
    }

    /** Makes the view if there is none (or it is dirty), then refreshes it. */
    public void refreshView() {
        if (associatedViewDirty) {
            // The flag is cleared first, so the view is rebuilt only once for each time it is
            // marked dirty.
            associatedViewDirty = false;
            clearAssociatedView();
        }
        if (associatedView == null) {
            // A model that returns null keeps no view, and the next refresh asks again.
            associatedView = driveStarInstanceForThisModel();
        }
        if (associatedView != null) {
            associatedView.refresh();
        }
    }

    public void clearAssociatedView() {
        DriveStar view = associatedView;
        // The field is cleared before dealloc, so a call made during dealloc finds no view and
        // cannot release it twice.
        associatedView = null;
        if (view != null) {
            view.dealloc();
        }
    }

    public void dealloc() {
        clearAssociatedView();
    }
}
