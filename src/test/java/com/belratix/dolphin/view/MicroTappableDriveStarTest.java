/*
 * Waits until the micro-tappable model has a drawn star with at least one billboard, then checks
 * that the first billboard is visible and uses the expected texture. It taps that billboard's
 * world position and waits for the fake server's account count to reach 1. After that the
 * billboard must be gone from the star and have no owner.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.*;

import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.app.GameSession;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.model.MicroTappableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A micro-tappable appears on a free tile of the home board; a tap collects it (mtce). */
@RunWith(RobolectricTestRunner.class)
public class MicroTappableDriveStarTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void appearsAndIsCollectedByATap() throws Exception {
        session.start();
        // Right after start the view can be null or have no billboards, so both cases are checked
        // before the cast.
        GameSession.waitUntil("a micro-tappable", () -> MicroTappableModel.instance().associatedView() != null
                && !((MicroTappableDriveStar) MicroTappableModel.instance().associatedView()).billboards.isEmpty());
        MicroTappableDriveStar star = (MicroTappableDriveStar) MicroTappableModel.instance().associatedView();
        BillboardPrimitive tappable = star.billboards.get(0);
        assertFalse(tappable.isHidden());
        assertEquals("microtappable_1.s8i", tappable.textureFile);

        // The tap point is the billboard's position plus its offset.
        Vertex at = tappable.getPosition().add(tappable.getOffset());
        session.tap(Vertex.make(at.x, at.y, at.z));
        GameSession.waitUntil("the collection on the server",
                () -> session.server.player().optJSONObject("account").optInt("microTappables") == 1);
        // Removal works both ways: the star no longer lists the billboard, and the billboard's
        // owner is cleared.
        assertFalse(star.billboards.contains(tappable));
        assertNull(tappable.owner);
    }
}
