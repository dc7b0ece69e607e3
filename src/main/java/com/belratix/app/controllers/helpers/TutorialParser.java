package com.belratix.app.controllers.helpers;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ClientApi;

/**
 * The tutorial: a short list of steps kept in userInfo.tutorialState, where 0 means no tutorial
 * and 1..n the step the player is on. Game code reports what the player did through the hooks
 * below; the step waiting for that deed is done, the next one shows its hint, and after the last
 * the tutorial completes. While the tutorial runs, its tick is a game-loop selector.
 */
public class TutorialParser {
    /**
     * Only compared against each other, never stored.
     */
    private static final int SERVE = 1, CUSTOMER_ATE = 2;
    /** Step i (from 1) waits for STEP_DEEDS[i-1] and shows the hint STEP_HINTS[i-1]. */
    private static final int[] STEP_DEEDS = {SERVE, CUSTOMER_ATE};
    /**
     * Kept parallel to STEP_DEEDS, with the same length and order.
     */
    private static final int[] STEP_HINTS = {R.string.tutorial_serve, R.string.tutorial_customer};

    private static TutorialParser instance;

    public static TutorialParser instance() {
        if (instance == null) {
            instance = new TutorialParser();
        }
        return instance;
    }

    private int step() {
        UserInfo userInfo = GameContext.instance().userInfo;
        // With no userInfo there is no tutorial.
        return userInfo == null ? 0 : userInfo.tutorialState;
    }

    private boolean waitingFor(int deed) {
        // isUserInTutorial is checked first, so step() - 1 is a valid index from 0 to length - 1.
        return isUserInTutorial() && STEP_DEEDS[step() - 1] == deed;
    }

    private void did(int deed) {
        if (waitingFor(deed)) {
            // The last step completes the tutorial instead of setting a state past the end.
            if (step() == STEP_DEEDS.length) {
                complete();
            } else {
                ClientApi.instance().setTutorialState(step() + 1);
            }
        }
    }

    public boolean isUserInTutorial() {
        // States above the step count also read as no tutorial.
        return step() > 0 && step() <= STEP_DEEDS.length;
    }

    /** Ends the tutorial (also when a save fails or a board cannot be shown). */
    public void complete() {
        // Does nothing when the state already reads as no tutorial.
        if (isUserInTutorial()) {
            ClientApi.instance().setTutorialState(0);
            GameController.instance().endTutorial();
            QuestManager.instance().tutorialEnded();
        }
    }

    public void forceToEnd() {
        complete();
    }

    /** Redraws the cells (their highlights follow the step) and shows the step's hint. */
    public void updateTutorialUI() {
        if (GameContext.instance().board != null) {
            BoardManager.instance().refreshAllCells();
        }
        if (isUserInTutorial() && CallCenter.getGameActivity() != null) {
            CallCenter.getGameActivity().showInfoMessage(STEP_HINTS[step() - 1], 0, 5);
        }
    }

    /**
     * Ends the game-loop tutorial as soon as the state leaves the step range.
     */
    public void tick() {
        if (!isUserInTutorial()) {
            GameController.instance().endTutorial();
        }
    }

    /** After a board switch the tutorial's tick runs (once) again on the own board. */
    public void resumeTutorialIfNeeded() {
        if (isUserInTutorial() && GameContext.instance().isCurrentBoardHome()) {
            GameController.instance().endTutorial();
            GameController.instance().startTutorial();
            updateTutorialUI();
        }
    }

    public boolean avatarsAllowed() {
        // Customers appear only outside the tutorial or at the step that waits for one to eat.
        return !isUserInTutorial() || waitingFor(CUSTOMER_ATE);
    }

    public boolean shouldBeHighlighted(Cell cell) {
        // Stoves are highlighted only while the step waits for a dish to be served.
        return waitingFor(SERVE) && cell.getItem() != null && cell.getItem().isStove();
    }

    public boolean selectCellAllowed(Cell cell) { return true; }
    public boolean prepareAllowedForCell(Cell cell) { return true; }
    public boolean harvestAllowedForCell(Cell cell) { return true; }
    public boolean categoryAllowed(int categoryId) { return true; }
    public boolean isMarketInSingleItemMode() { return false; }

    public void harvestContract(int itemId) { did(SERVE); }
    public void avatarDoneConsumming() { did(CUSTOMER_ATE); }
    public void marketClosedNoSelection() { updateTutorialUI(); }
    public void messageDialogViewButtonClicked() { updateTutorialUI(); }

    // No step waits for these deeds.
    public void harvestCell(Cell cell) { }
    public void advancePreparationOnCell(Cell cell) { }
    public void farmVisited() { }
    public void marketOpenedFromPlow() { }

    /** Shows the arrow and makes it blink the given number of times. */
    public static void flashArrow(View arrow, int times) {
        Animation blink = new AlphaAnimation(1f, 0f);
        blink.setDuration(300);
        // Every second run fades back in, so two runs make one blink.
        blink.setRepeatMode(Animation.REVERSE);
        // Runs are repeats + 1, so times 3 gives 6 runs of 300 ms (1.8 s). A times of 0 gives -1,
        // which Android reads as INFINITE: the arrow blinks forever.
        blink.setRepeatCount(times * 2 - 1);
        arrow.setVisibility(View.VISIBLE);
        arrow.startAnimation(blink);
    }
}
