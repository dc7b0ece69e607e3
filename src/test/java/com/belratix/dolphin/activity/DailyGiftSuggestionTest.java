/*
 * Follows the daily gift suggestion from the game screen's button to the suggestion page, whose
 * header names the suggested friend and whose content lists the suggested items as buttons.
 * Picking an item opens the gift page with recipient buttons, and picking one sends the gift; the
 * page finishing marks the reply as handled. The server JSON is then checked for the received gift
 * and the spent send flag. Finally the page is reopened twice with reduced suggestion data.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.activity.GiftActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The day's suggested gift goes from the game screen, through the gift page, to the neighbour on the server. */
@RunWith(RobolectricTestRunner.class)
public class DailyGiftSuggestionTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void suggestedGiftReachesTheNeighbour() throws Exception {
        session.start();
        View giftButton = session.activity.findViewById(R.id.gift_suggestion_button);
        assertEquals(View.VISIBLE, giftButton.getVisibility());
        giftButton.performClick();
        DailyGiftSuggestionActivity suggestion = GameSession.page(DailyGiftSuggestionActivity.class);
        assertEquals("Sam", ((TextView) suggestion.findViewById(R.id.chief_friend_name)).getText().toString());
        Button plant = (Button) ((ViewGroup) suggestion.findViewById(R.id.page_content)).getChildAt(0);
        assertEquals("Potted Plant", plant.getText().toString());

        plant.performClick();
        GiftActivity recipients = GameSession.page(GiftActivity.class);
        Button sam = (Button) ((ViewGroup) recipients.findViewById(R.id.page_content)).getChildAt(0);
        assertEquals("Sam", sam.getText().toString());
        sam.performClick();
        // Sending goes through the server, so the test polls until the gift page finishes instead
        // of asserting at once.
        GameSession.waitUntil("the gift sent", () -> recipients.isFinishing());
        JSONObject server = session.server.player();
        // Item 4001 must be the first gift received by neighbour 1002 in the server's player data.
        assertEquals(4001, server.getJSONObject("neighbors").getJSONObject("1002").getJSONArray("receivedGifts").getJSONObject(0).getInt("itemId"));
        // After the send, the first group member's canSendGift is expected to be false.
        assertFalse(server.getJSONArray("groupMembers").getJSONObject(0).getBoolean("canSendGift"));

        // no suggested neighbour left: the header stays blank; no suggestion: no gifts
        StormHashMap noOne = new StormHashMap();
        // Empty lists rather than missing keys cover a suggestion that exists but names no one,
        // and the header is then expected to be an empty string.
        noOne.put("dailyGiftSuggestionAccountIds", new ArrayList<Integer>());
        noOne.put("dailyGiftSuggestionItemIds", new ArrayList<Integer>());
        // Replacing the suggestion in loginInfo and calling openGiftSuggestion directly reopens
        // the page without another login.
        GameContext.instance().loginInfo.dailyGiftSuggestion = noOne;
        session.activity.openGiftSuggestion(null);
        assertEquals("", ((TextView) GameSession.page(DailyGiftSuggestionActivity.class).findViewById(R.id.chief_friend_name)).getText().toString());
        // A null suggestion is the second case: the page still opens, and its content holds no
        // item buttons.
        GameContext.instance().loginInfo.dailyGiftSuggestion = null;
        session.activity.openGiftSuggestion(null);
        assertEquals(0, ((ViewGroup) GameSession.page(DailyGiftSuggestionActivity.class).findViewById(R.id.page_content)).getChildCount());
    }
}
