/*
 * Starts a session, reads quest 1's first task, and places item 2001 on the board through
 * BoardManager. The task's progress must go from 0 to 1 and complete, while the second task stays
 * open. The quest strip on the game screen must then show the quest title with 1/3.
 */
package com.belratix.dolphin.model;

import static org.junit.Assert.*;

import android.view.View;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.dolphin.drive.geometry.Vertex;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Placing a chair on the board advances the quest task that counts placed chairs. */
@RunWith(RobolectricTestRunner.class)
public class QuestProgressTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void placingAChairAdvancesTheTask() throws Exception {
        View strip = session.start().findViewById(R.id.quest_view);
        QuestTask placeChair = Quest.loadById(1).taskAtIndex(0);
        assertEquals(0, placeChair.displayProgress());

        assertNotNull(BoardManager.instance().addCell(new Vertex(1, 0, 1), 2001));
        assertEquals(1, placeChair.displayProgress());
        assertTrue(placeChair.displayComplete());
        assertFalse(Quest.loadById(1).taskAtIndex(1).displayComplete());
        assertNotNull(GameSession.withText(strip, "Grand Opening  1/3"));
    }
}
