/*
 * Repeats selfRefresh by reposting a runnable through DriveEngine at the set rate; changing the
 * rate cancels the pending post first, and dealloc stops the cycle.
 */
package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

/** A star whose selfRefresh() runs refreshFrequency times a second on the UI thread (0: never). */
public class SelfRefreshDriveStar extends DriveStar {
    private int refreshFrequency;

    /**
     * Reposts before calling selfRefresh; once the rate is 0 it neither reposts nor refreshes,
     * which ends the chain.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (refreshFrequency > 0) {
                // Integer delay: 30 per second gives 33 ms, and rates above 1000 give 0 ms.
                DriveEngine.post(this, 1000 / refreshFrequency);
                selfRefresh();
            }
        }
    };

    public SelfRefreshDriveStar(DriveModel model) {
        this(model, 0);
    }

    public SelfRefreshDriveStar(DriveModel model, int refreshFrequency) {
        super(model);
        setRefreshFrequency(refreshFrequency);
    }

    public void setRefreshFrequency(int frequency) {
        // Cancelling first keeps a single pending tick, so repeated calls do not stack.
        DriveEngine.cancel(tick);
        // Negative rates count as 0, which stops refreshing.
        refreshFrequency = Math.max(0, frequency);
        if (refreshFrequency > 0) {
            DriveEngine.post(tick, 1000 / refreshFrequency);
        }
    }

    public void selfRefresh() {
    }

    @Override
    public void dealloc() {
        // Stops the tick so no refresh runs after deallocation.
        setRefreshFrequency(0);
        super.dealloc();
    }
}
