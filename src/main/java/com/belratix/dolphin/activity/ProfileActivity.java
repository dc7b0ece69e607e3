package com.belratix.dolphin.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.ReceivedGiftItem;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.NewsFeedListView;

import java.util.List;

/**
 * The player's profile: avatar, name and level above the player's news (received gifts, part
 * requests, news). Gifts are accepted and ignored, and the avatar set, through change events;
 * comments are deleted through the server.
 */
public class ProfileActivity extends S8Activity {
    private NewsFeedListView newsFeed;

    @Override
    protected void onCreate() {
        setContentView(R.layout.profile_activity);
        findViewById(R.id.page_close_button).setOnClickListener(v -> finish());
        newsFeed = new NewsFeedListView(this, "me");
        ((ViewGroup) findViewById(R.id.profile_news)).addView(newsFeed);
        refresh();
    }

    @Override
    public void refresh() {
        UserInfo userInfo = GameContext.instance().userInfo;
        ((ImageView) findViewById(R.id.profile_avatar))
                .setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(userInfo.avatar));
        ((TextView) findViewById(R.id.profile_name)).setText(userInfo.name);
        ((TextView) findViewById(R.id.profile_level)).setText(getString(R.string.header_level, userInfo.getLevel()));
        newsFeed.refresh();
    }

    /** The page is left for a neighbour's board. */
    public void dismissed(View source) {
        finish();
    }

    public void acceptGift(String giftId) {
        staticAcceptGift(giftId, this);
    }

    public void ignoreGift(String giftId) {
        staticIgnoreGift(giftId, this);
    }

    /** Puts the gift's item into storage; page, when given, shows its news again. */
    public static void staticAcceptGift(String giftId, ProfileActivity page) {
        ReceivedGiftItem gift = receivedGift(giftId);
        if (gift != null && !gift.hasAcceptedGift) {
            gift.hasAcceptedGift = true;
            BoardManager.instance().storeItem(gift.itemId, 1, gift.senderName);
            ChangeEvent.AcceptGift event = new ChangeEvent.AcceptGift();
            event.giftId = giftId;
            GameContext.instance().addChangeEvent(event);
        }
        if (page != null) {
            page.newsFeed.reload();
        }
    }

    /** Drops the gift from the news; page, when given, shows its news again. */
    public static void staticIgnoreGift(String giftId, ProfileActivity page) {
        ReceivedGiftItem gift = receivedGift(giftId);
        if (gift != null) {
            GameContext.instance().news.getArray("receivedGifts").remove(gift);
            ChangeEvent.IgnoreGift event = new ChangeEvent.IgnoreGift();
            event.giftId = giftId;
            GameContext.instance().addChangeEvent(event);
        }
        if (page != null) {
            page.newsFeed.reload();
        }
    }

    private static ReceivedGiftItem receivedGift(String giftId) {
        List<?> gifts = GameContext.instance().news.getArray("receivedGifts");
        for (Object gift : gifts) {
            if (((ReceivedGiftItem) gift).giftId.equals(giftId)) {
                return (ReceivedGiftItem) gift;
            }
        }
        return null;
    }

    /** Asks the server to delete the comment; its reply brings the news without it. */
    public void deleteComment(String messageId) {
        StormApi.instance().deleteComment(messageId, result -> refresh());
    }

    /** Gives the player this avatar (JSON text) and shows it again on the page. */
    public static void setAvatar(S8Activity activity, String avatar) {
        GameContext.instance().userInfo.avatar = avatar;
        ChangeEvent.SetAvatar event = new ChangeEvent.SetAvatar();
        event.avatar = avatar;
        GameContext.instance().addChangeEvent(event);
        activity.refresh();
    }
}
