package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;

/** A bar that shows how far a job has got, from 0 to 1. */
public class ProgressBarBillboardPrimitive extends BillboardPrimitive {
    /** When set, the bar takes its progress from its owner's progress() (a FarmDriveStar). */
    public boolean selfUpdating;
    /**
     * Set directly unless selfUpdating. Values outside 0..1 are kept as set and clamped only when
     * read through progress().
     */
    public float progress;
    /** The picture of the filled part; textureFile is the frame. */
    public String fillTextureFile;

    public ProgressBarBillboardPrimitive(DriveStar owner, float width, float height) {
        super(owner);
        this.width = width;
        this.height = height;
    }

    /**
     * The value to draw, always within 0..1: a stored 1.4 draws full and -0.2 draws empty. Without
     * selfUpdating or a FarmDriveStar owner, the last set value stays.
     */
    public float progress() {
        if (selfUpdating && owner instanceof FarmDriveStar) {
            progress = ((FarmDriveStar) owner).progress();
        }
        return Math.max(0f, Math.min(1f, progress));
    }
}
