/*
 * Checks that a user-state change and a message queued on the fake server come back with the next
 * save reply. The test starts a session, queues cash, item 4003 and a message dialog, then changes
 * a setting so the client saves. It finally polls until storage and the overlay show the change.
 */
package com.belratix.dolphin.model;

import com.belratix.app.GameSession;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.utilities.ClientApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A change the server made on its side arrives with a save reply and is applied, with its message. */
@RunWith(RobolectricTestRunner.class)
public class UserStateCheckpointTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void serverGrantReachesStorageAndShowsItsMessage() throws Exception {
        session.start();
        // The wait below expects a count of 3, so the 2 given here is added to what storage
        // already holds rather than replacing it.
        session.server.changeUserState(new JSONObject("{\"cash\":100,\"userItem\":{\"4003\":2}}"), new JSONArray(
                "[{\"dialogMessageDictionary\":{\"dialogType\":\"MessageDialogView\",\"description\":\"A gift from the chef\"}}]"));
        // The setting change only serves to make the client send a save, whose reply carries the
        // queued change.
        ClientApi.instance().setUserInfo(true, "effectsSoundEnabled");
        // The grant and the dialog can land after the save returns, so each one is polled with
        // waitUntil rather than asserted at once.
        GameSession.waitUntil("the grant in storage", () -> GameContext.instance().storedItems().get("4003").count == 3);
        GameSession.waitUntil("the message", () -> ViewUtil.showingOverlay(MessageDialogView.class));
    }
}
