/*
 * Puts the player in tutorial state 1 with the stove cell at 720,120 already holding dish 10001,
 * then starts the session. The test finds that cell on the current board and harvests it. It
 * checks that the local tutorialState moves to 2 and polls until the fake server's copy matches.
 */
package com.belratix.dolphin.utilities;

import static org.junit.Assert.*;

import com.belratix.app.GameSession;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Serving the first dish moves the tutorial on, and the new state reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void servingADishAdvancesTheTutorial() throws Exception {
        JSONObject player = session.server.player();
        player.getJSONObject("userInfo").put("tutorialState", 1);
        JSONObject board = player.getJSONObject("board");
        // The serialized cell text of the stove at 720,120 is rewritten from all zeros to hold
        // dish 10001; the other fields are used as they appear.
        board.put("serializedCells", board.getString("serializedCells").replace("720,120,7001,0,0,0,0", "720,120,7001,1,0,10001,1"));
        session.start();
        assertTrue(TutorialParser.instance().isUserInTutorial());

        Cell stove = null;
        // The loop scans every cell; if none sits at 720,120, stove stays null and the harvest
        // receives null.
        for (Cell c : Board.currentBoard().getCells()) {
            if (c.x == 720 && c.z == 120) {
                stove = c;
            }
        }
        assertTrue(BoardManager.instance().harvestContractCell(stove));
        assertEquals(2, GameContext.instance().userInfo.tutorialState);
        GameSession.waitUntil("the tutorial state on the server",
                () -> session.server.player().optJSONObject("userInfo").optInt("tutorialState") == 2);
    }
}
