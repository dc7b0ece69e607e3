/*
 * Starts the game through the session rule and lets it run before reading the shared game context
 * and the home screen. It then checks that items are loaded, that the cash label agrees with the
 * player's cash, and that the current board has cells. Last, it writes a screenshot under target.
 */
package com.belratix.app.activity;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The start: GameActivity logs in to the server stand-in and shows the home board. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void startsLogsInAndShowsTheHomeBoard() throws Exception {
        GameActivity activity = session.start();
        GameSession.run(3000);
        GameContext gc = GameContext.instance();
        assertNotNull(gc.items);
        // For a cash of 2500 the label may read "2,500"; stripping commas gives "2500", which is
        // what cash + "" makes of the number.
        assertEquals(gc.userInfo.cash + "", ((TextView) activity.findViewById(R.id.cash_label)).getText().toString().replace(",", ""));
        assertFalse(Board.currentBoard().getCells().isEmpty());
        session.screenshot(new File("target/screenshot.png"));
    }
}
