package com.belratix.dolphin.activity;

/**
 * The game screen's state: its mode (0 is normal play; other numbers are the tool modes the
 * board code checks), its display state, market tab mode and whether it is in front.
 */
public class GameActivityBase extends S8Activity {

    public enum GameDisplayState { Home, Design }

    public int mode;
    public boolean marketTabMode;
    protected GameDisplayState displayState = GameDisplayState.Home;
    protected boolean active;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public GameDisplayState displayState() {
        return displayState;
    }

    public void setDisplayState(GameDisplayState state) {
        displayState = state;
    }

    /** True while items are being moved or edited (the design state). */
    public boolean inMovingEditingMode() {
        return displayState == GameDisplayState.Design;
    }

    public boolean isMarketTabMode() {
        return marketTabMode;
    }

    public void hideMarketTabMode() {
        marketTabMode = false;
        // The flag is cleared before the redraw so that the redraw already sees the tab mode off.
        updateMarketTabView();
    }

    public void refreshMarketTabMode() {
        updateMarketTabView();
    }

    /** The game screen has no market tab strip, so there is nothing to redraw. */
    public void updateMarketTabView() {
    }

    /** True while the game screen is in front. */
    public boolean isActive() {
        return active;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after the base class has resumed, so isActive() is true only once the page is back
        // in front.
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on every pause, so a page covering the game screen makes isActive() false.
        active = false;
    }

    /** Leaves the game: closes all of its pages. */
    public void exit() {
        // finishAffinity closes this activity and every activity below it in the same task, not
        // just the game screen.
        finishAffinity();
    }
}
