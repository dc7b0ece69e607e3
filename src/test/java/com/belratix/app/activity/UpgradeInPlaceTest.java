/*
 * Raises the player's experience, adds a second task to quest 4 counting stoves of item 7001, and
 * adds a third stove 7003 that requires 7002. Tapping the idle stove at 720,120 opens its
 * production page, where tag 7002 buys the upgrade in place. The test then checks the cell, the
 * cash, both task progresses and the quest label, and polls the server for the same board, cash
 * and stored progress.
 */
package com.belratix.app.activity;

import static org.junit.Assert.*;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.dolphin.model.Quest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An idle stove's page offers the stove that replaces it; bought, it takes the old one's place,
 * counts for the upgrade task, and counts where a task names the old stove with its upgrades.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeInPlaceTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void upgradeStove() throws Exception {
        session.server.player().getJSONObject("userInfo").put("experience", 120);
        // The new task wants 2 stoves and names 7001 in its criteria; the upgraded 7002 must still
        // count toward it.
        session.server.system().getJSONObject("quests").getJSONObject("4").getJSONObject("tasks").put("2", new JSONObject(
                "{\"type\":\"QuestTask\",\"taskIndex\":2,\"questId\":4,\"taskType\":11,\"value\":2,\"text\":\"Have 2 stoves\",\"criteria\":[{\"itemId\":7001}]}"));
        JSONObject items = session.server.system().getJSONObject("items");
        // 7003 is a copy of 7002 whose requirement is 7002, one step above it, so its level comes
        // out as 3.
        items.put("7003", new JSONObject(items.getJSONObject("7002").toString()).put("id", 7003).put("requirementItemId", 7002));
        session.start();
        assertEquals(3, Item.loadById(7003).itemLevel());
        session.tap(720, 120);
        GameSession.page(ProductionActivity.class).findViewById(R.id.page_content).findViewWithTag(7002).performClick();
        assertEquals(7002, Board.currentBoard().getCell(720, 120).itemId);
        // Cash after buying the upgrade, checked on the server below as well.
        assertEquals(500, GameContext.instance().userInfo.cash);
        assertEquals(1, Quest.loadById(4).taskAtIndex(1).displayProgress());
        // Two stoves count: the upgraded one at 720,120 and the basic stove at 840,120.
        assertEquals(2, Quest.loadById(4).taskAtIndex(2).displayProgress());
        assertNotNull(GameSession.withText(session.activity.findViewById(R.id.quest_view), "Weekend Rush  2/3"));
        GameSession.waitUntil("the new stove on the server", () -> session.server.player().optJSONObject("board")
                .optString("serializedCells").contains("720,120,7002,"));
        assertEquals(500, session.server.player().getJSONObject("userInfo").getInt("cash"));
        // The upgrade task's progress of 1 is stored under quest 4's progress map on the server.
        assertEquals(1, session.onServer("userInfo").getJSONObject("questProgressMap").getJSONObject("4").getJSONObject("progress").getInt("1"));
    }
}
