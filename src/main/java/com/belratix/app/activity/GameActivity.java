package com.belratix.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemDetailsView;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.RootAppBase;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.promotion.view.PromotionButtonView;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.dialogs.S8AccountSettingDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.activity.MarketActivityBase;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.GLView;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.CurrentBoardType;
import com.belratix.dolphin.model.LoginInfo;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.FactoryActionsView;
import com.belratix.dolphin.view.ReviveCropsDialogView;
import com.belratix.dolphin.view.TimerView;
import com.belratix.dolphin.view.QuestView;

import java.util.ArrayList;
import java.util.List;

/**
 * The game screen and the app's launcher: the board view, a header with cash, favor points, level
 * and rating, an info message line, the quest strip, labels that float up from the board, and
 * buttons for the account settings, the market, storage, neighbours, profile and the day's
 * suggested gift. Touches on the board go to GameInputHandler.
 */
public class GameActivity extends GameActivityBase {
    public GLView glview;
    protected RelativeLayout gameLayout;
    protected TextView cashLabel, favorLabel, levelLabel, ratingLabel, infoMessage;
    protected View homeButton, storageButton, bottomButtons, questView, giftSuggestionButton;
    /** The player's own board while a neighbour's is on show. */
    private Board homeBoard;
    protected ItemDetailsView itemDetailsView;
    protected PromotionButtonView promotionButton;
    /** Labels queued by addNewAnimatedLabel, shown together by showDynamicAnimatedLabels. */
    private final List<Object[]> pendingLabels = new ArrayList<Object[]>();
    /**
     * Both Runnables are kept as fields so that removeCallbacks in hideInfoMessageInstantly
     * matches the very instances that were posted. A new lambda per call would never be removed.
     */
    private final Runnable showInfo = () -> infoMessage.setVisibility(View.VISIBLE);
    private final Runnable hideInfo = () -> infoMessage.setVisibility(View.GONE);
    /** Keeps the header up to date with the player's cash, favor points, level and rating. */
    private final Runnable headerTicker = new Runnable() {
        // Reschedules itself on cashLabel every 1000 ms. Each direct call to run() starts another
        // chain, so initialize is the only caller.
        public void run() {
            refreshHeader();
            cashLabel.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate() {
        // The views are looked up before anything uses them. startFirstLogin comes last because
        // the login leads to initialize, which needs the header labels and promotionButton.
        setContentView(R.layout.game_activity);
        gameLayout = (RelativeLayout) findViewById(R.id.game_layout);
        glview = (GLView) findViewById(R.id.gl_view);
        cashLabel = (TextView) findViewById(R.id.cash_label);
        favorLabel = (TextView) findViewById(R.id.favor_label);
        levelLabel = (TextView) findViewById(R.id.level_label);
        ratingLabel = (TextView) findViewById(R.id.rating_label);
        infoMessage = (TextView) findViewById(R.id.info_message);
        homeButton = findViewById(R.id.home_button);
        storageButton = findViewById(R.id.storage_button);
        bottomButtons = findViewById(R.id.bottom_buttons);
        questView = findViewById(R.id.quest_view);
        promotionButton = (PromotionButtonView) findViewById(R.id.promotion_button_view);
        giftSuggestionButton = findViewById(R.id.gift_suggestion_button);
        glview.setOnTouchListener(GameInputHandler.instance());
        AppBase.instance().eaglView = glview;

        // Added hidden. updateDetailsView only refreshes it while it is showing.
        itemDetailsView = new ItemDetailsView(this);
        itemDetailsView.setVisibility(View.GONE);
        gameLayout.addView(itemDetailsView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        CallCenter.setGameActivity(this);
        RelativeLayout.LayoutParams modifyParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Relies on bottom_buttons being a child of the same RelativeLayout. The edit view sits
        // just above the bottom bar, against the right edge.
        modifyParams.addRule(RelativeLayout.ABOVE, R.id.bottom_buttons);
        modifyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        gameLayout.addView(ItemModifyView.instance(), modifyParams);
        RootAppBase.instance().startFirstLogin();
    }

    /** Called once, when the first login has brought the game data. */
    public void initialize() {
        setMode(0);
        setDisplayState(GameDisplayState.Home);
        headerTicker.run();
        promotionButton.showPromotionButton(true);
        // Offers to revive crops only when some cell needs fertilizing. The dialog shows the favor
        // cost of the fertilize-all item named in the app constants.
        if (!BoardManager.instance().cellsToFertilize(true, null).isEmpty()) {
            new ReviveCropsDialogView(this, Item.loadById(GameContext.instance().appConstants.fertilizeAllItemId).favorCost).show();
        }
    }

    public GLView getGLView() {
        return glview;
    }

    public ItemDetailsView getItemDetailsView() {
        return itemDetailsView;
    }

    public void updateDetailsView() {
        if (itemDetailsView.showing()) {
            itemDetailsView.refresh();
        }
    }

    // Header

    public void refreshHeader() {
        UserInfo userInfo = GameContext.instance().userInfo;
        cashLabel.setText(StringUtil.stringWithAmount(userInfo.cash));
        favorLabel.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
        levelLabel.setText(getString(R.string.header_level, userInfo.getLevel()));
        refreshRating();
    }

    public void refreshRating() {
        ratingLabel.setText(getString(R.string.header_rating, GameContext.instance().userInfo.happiness));
    }

    public void showLevelUpMessage(int level) {
        refreshHeader();
        showInfoMessage(getString(R.string.level_up_message, level), 0, 4);
    }

    // Notices, karma and quest hints have no view on this screen: the methods that would refresh
    // them do nothing.

    public void immediatelyHidePromotionMenu() {
        promotionButton.showPromotionMenu(false, false);
    }

    public void updateNoticeButton() {
    }

    /** The gift button shows on the own board while the login suggested a gift for today. */
    public void updateNeighborGiftingButton() {
        LoginInfo loginInfo = GameContext.instance().loginInfo;
        // Before the first login loginInfo is null, and the button stays hidden.
        boolean suggested = loginInfo != null && loginInfo.dailyGiftSuggestion != null;
        giftSuggestionButton.setVisibility(suggested && GameContext.instance().isCurrentBoardHome() ? View.VISIBLE : View.GONE);
    }

    public void refreshTeamLavaButton() {
    }

    public void updateKarmaBar() {
    }

    public void hideHint() {
    }

    /** Shows or hides the quest strip. */
    public void showQuestView(boolean show) {
        ((QuestView) questView).show(show);
    }

    // Info message: shown after delay seconds for duration seconds.

    public void showInfoMessage(int stringRes, int delay, int duration) {
        showInfoMessage(getString(stringRes), delay, duration);
    }

    public void showInfoMessage(String text, int delay, int duration) {
        // Cancels the pending show and hide of an earlier message, so its old hide cannot cut the
        // new one short.
        hideInfoMessageInstantly();
        infoMessage.setText(text);
        // Times are in seconds from now. With delay 2 and duration 3, the line shows at 2000 ms
        // and hides at 5000 ms.
        infoMessage.postDelayed(showInfo, delay * 1000L);
        infoMessage.postDelayed(hideInfo, (delay + duration) * 1000L);
    }

    public void hideInfoMessageInstantly() {
        infoMessage.removeCallbacks(showInfo);
        infoMessage.removeCallbacks(hideInfo);
        infoMessage.setVisibility(View.GONE);
    }

    // Labels floating up from the board: value and icon pairs, at a board point.

    public void showAnimatedLabel(List<Long> valueIconPairs, Vertex where) {
        CGPoint at = DriveEngine.currentScene.screenCoordinatesForVertex(where);
        final LinearLayout label = new LinearLayout(this);
        label.setOrientation(LinearLayout.VERTICAL);
        // Values sit at even indexes and drawable resource ids at odd ones. A trailing unpaired
        // value is skipped: with 5 elements, only pairs (0,1) and (2,3) become lines.
        for (int i = 0; i + 1 < valueIconPairs.size(); i += 2) {
            TextView line = new TextView(this);
            line.setText("+" + valueIconPairs.get(i));
            line.setTextColor(Color.WHITE);
            line.setShadowLayer(2, 1, 1, Color.BLACK);
            // The icon id travels as a Long in the list and is narrowed back to an int resource
            // id.
            line.setCompoundDrawablesWithIntrinsicBounds(valueIconPairs.get(i + 1).intValue(), 0, 0, 0);
            label.addView(line);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins put the label's top-left corner at the converted board point, not its
        // centre.
        params.setMargins((int) at.x, (int) at.y, 0, 0);
        gameLayout.addView(label, params);
        // Rises 60 dp, which is 120 px at density 2, over 1.5 s. It is then removed so finished
        // labels do not accumulate in gameLayout.
        label.animate().translationY(-60 * getResources().getDisplayMetrics().density)
                .setDuration(1500).withEndAction(() -> gameLayout.removeView(label));
    }

    public void addNewAnimatedLabel(List<Long> valueIconPairs, Vertex where) {
        // Only queued. Nothing shows until showDynamicAnimatedLabels runs.
        pendingLabels.add(new Object[] {valueIconPairs, where});
    }

    @SuppressWarnings("unchecked")
    public void showDynamicAnimatedLabels() {
        for (Object[] label : pendingLabels) {
            showAnimatedLabel((List<Long>) label[0], (Vertex) label[1]);
        }
        // Cleared after the loop. showAnimatedLabel never adds to pendingLabels, so the iteration
        // is not disturbed.
        pendingLabels.clear();
    }

    // Where collected rewards fly to: the header entry (or button) of each kind, in board view
    // pixels.

    public CGPoint cashRewardPosition() { return centerOf(cashLabel); }
    public CGPoint expRewardPosition() { return centerOf(levelLabel); }
    public CGPoint karmaRewardPosition() { return centerOf(ratingLabel); }
    public CGPoint foodRewardPosition() { return centerOf(favorLabel); }
    public CGPoint collectionRewardPosition() { return centerOf(storageButton); }
    public CGPoint itemRewardPosition() { return centerOf(storageButton); }
    public Size cashRewardSize() { return sizeOf(cashLabel); }
    public Size expRewardSize() { return sizeOf(levelLabel); }
    public Size karmaRewardSize() { return sizeOf(ratingLabel); }
    public Size foodRewardSize() { return sizeOf(favorLabel); }
    public Size collectionRewardSize() { return sizeOf(storageButton); }
    public Size itemRewardSize() { return sizeOf(storageButton); }

    private CGPoint centerOf(View view) {
        // The result is relative to the board view's own origin, the centre of the view. A label
        // at window (300,40), sized 100x20, with glview at (0,20) gives (350,30).
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        glview.getLocationInWindow(origin);
        return new CGPoint(at[0] - origin[0] + view.getWidth() / 2f, at[1] - origin[1] + view.getHeight() / 2f);
    }

    /**
     * Both values are 0 until the view has been laid out.
     */
    private static Size sizeOf(View view) {
        return new Size(view.getWidth(), view.getHeight());
    }

    // Buttons and the pages they open

    /** Opens the market (the category page) on the player's own board. */
    public void setPlowMode(View sender) {
        // Leaves a neighbour's board first, so a purchase is placed on the player's own board.
        if (GameContext.instance().isCurrentBoardForeign()) {
            gotoMyFarm(null);
        }
        AppBase.jumpToPage("CategoryActivity", R.anim.slide_up, 0, AppBase.menuSlideOutSound);
    }

    public void openAccountSettings(View sender) {
        S8AccountSettingDialogView.showS8AccountSettingView();
    }

    public void openStorage(View sender) {
        AppBase.jumpToPage("StorageActivity", R.anim.slide_up, 0, AppBase.menuSlideOutSound);
    }

    /** The visitor's menu on a neighbour's board: only the way home. */
    public void showFriendMenu() {
        homeButton.setVisibility(View.VISIBLE);
        bottomButtons.setVisibility(View.GONE);
    }

    public void openSocial(View sender) {
        AppBase.jumpToPage("SocialActivity", R.anim.slide_up, 0, AppBase.menuSlideOutSound);
    }

    public void openProfile(View sender) {
        AppBase.jumpToPage("ProfileActivity", R.anim.slide_up, 0, AppBase.menuSlideOutSound);
    }

    public void openGiftSuggestion(View sender) {
        AppBase.jumpToPage("DailyGiftSuggestionActivity", R.anim.slide_up, 0, AppBase.menuSlideOutSound);
    }

    /** Back to the player's own board and screen: the home menu in normal mode. */
    public void gotoMyFarm(View sender) {
        // homeBoard is only restored when a foreign board is showing. Otherwise the current board
        // stays and only the menu and mode are reset.
        if (GameContext.instance().isCurrentBoardForeign()) {
            GameContext.instance().setBoardType(CurrentBoardType.Home);
            GameContext.instance().board = homeBoard;
            GameController.instance().switchToNewBoard(homeBoard, false);
        }
        homeButton.setVisibility(View.GONE);
        bottomButtons.setVisibility(View.VISIBLE);
        setMode(0);
        setDisplayState(GameDisplayState.Home);
    }

    /** Loads the board of the player profileId from the server and shows it as a foreign board. */
    public void gotoFriendsBoard(String profileId) {
        if (GameContext.instance().isCurrentBoardHome()) {
            // Saved only while leaving home. Going from one neighbour straight to another keeps
            // the real home board rather than the first neighbour's.
            homeBoard = GameContext.instance().board;
        }
        StormApi.instance().getBoard(profileId, result -> GameController.instance().receiveForeignBoardResponse(result));
    }

    /** Opens the parts page of a cell that has just gone under construction. */
    public void showConstructableActionsIfNeeded(Cell cell) {
        // Only while this screen is active. A cell finished from another page does not open the
        // parts page.
        if (active && cell.isUnderConstruction()) {
            CallCenter.set("ConstructableActivity", "cell", cell);
            CallCenter.set("ConstructableActivity", "onCloseExitAnimation", R.anim.slide_down);
            AppBase.jumpToPage("ConstructableActivity", R.anim.slide_up, 0, AppBase.menuSlideOutSound);
        }
    }

    /**
     * Shows what a tapped cell of the own board offers, if anything (false otherwise): a stove
     * cooking or holding a spoiled dish shows its actions with the time left to cook; an idle
     * stove opens its page.
     */
    public boolean showCellActions(Cell cell) {
        // A neighbour's board offers no cell actions.
        if (GameContext.instance().isCurrentBoardForeign()) {
            return false;
        } else if (cell.getItem().isFactory() && cell.canShowActions()) {
            FactoryActionsView actions = new FactoryActionsView(this, cell);
            final TimerView timer = (TimerView) actions.findViewById(R.id.timer_view);
            // Expiry is an absolute time: with now 1000 and 90 s to maturity, the timer ends at
            // 1090.
            timer.setExpiredTime(GameContext.instance().now() + cell.secondsToMaturity());
            // The timer is cleaned up when the actions view closes.
            actions.show(sender -> timer.cleanup());
        } else if (cell.canShowMarket()) {
            CallCenter.set("ProductionActivity", "factoryCell", cell);
            AppBase.jumpToPage("ProductionActivity", R.anim.slide_up, 0, AppBase.menuSlideOutSound);
        } else {
            return false;
        }
        return true;
    }

    /** Starts another page with an enter animation and a menu sound. */
    public void startActivity(Intent intent, int enterAnim, int sound) {
        // The sound plays first. The transition override must follow startActivity directly to
        // apply to it. An exit animation of 0 means none.
        playSound(sound);
        startActivity(intent);
        overridePendingTransition(enterAnim, 0);
    }

    // Gifts in storage

    public String defaultGiftPageName() {
        return "GiftActivity";
    }

    public boolean canUseGift(int itemId) {
        return BoardManager.instance().hasStoredItemId(itemId);
    }

    /** Places a stored gift on the board, then goes to the page given. */
    public void useGift(int itemId, String returnPageName) {
        MarketActivityBase.placeItem(itemId, true);
        AppBase.jumpToPage(returnPageName, 0, R.anim.slide_down, AppBase.menuSlideInSound);
    }
}
