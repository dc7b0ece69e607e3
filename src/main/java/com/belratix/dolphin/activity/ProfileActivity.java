package com.belratix.dolphin.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.model.ReceivedGiftItem;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.NewsFeedListView;

import java.util.List;

/**
 * A profile: avatar, name and level. The player's own ("me", the default profileId) shows the
 * player's news below (received gifts, part requests, news); a neighbour's shows what the group
 * data holds of them. Gifts are accepted and ignored, and the avatar set, through change events;
 * comments are deleted through the server.
 */
public class ProfileActivity extends S8Activity {
    public String profileId = "me";
    private NewsFeedListView newsFeed;

    @Override
    protected void onCreate() {
        setContentView(R.layout.profile_activity);
        findViewById(R.id.page_close_button).setOnClickListener(v -> finish());
        // Only the player's own profile gets a news feed, and refresh() tells the two kinds apart
        // by newsFeed being set. profileId must therefore be set before onCreate runs.
        if (profileId.equals("me")) {
            newsFeed = new NewsFeedListView(this, "me");
            ((ViewGroup) findViewById(R.id.profile_news)).addView(newsFeed);
        }
        refresh();
    }

    @Override
    public void refresh() {
        // the player, or the group member with this profile id
        StormHashMap shown = new StormHashMap();
        if (newsFeed != null) {
            UserInfo userInfo = GameContext.instance().userInfo;
            shown.put("avatar", userInfo.avatar);
            shown.put("name", userInfo.name);
            shown.put("level", userInfo.getLevel());
            newsFeed.refresh();
        } else {
            for (StormHashMap member : GameContext.instance().groupMembers) {
                // Every member is checked, so the last member with this id wins. With no match,
                // shown stays an empty map.
                shown = profileId.equals(member.getString("profileId")) ? member : shown;
            }
        }
        ((ImageView) findViewById(R.id.profile_avatar)).setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(
                ProfileAvatar.profileAvatarFromJson(shown.getString("avatar")).JSONFragment()));
        ((TextView) findViewById(R.id.profile_name)).setText(shown.getString("name"));
        ((TextView) findViewById(R.id.profile_level)).setText(getString(R.string.header_level, shown.getInt("level")));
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
        // The flag makes a second accept store no second item and send no second event. An
        // accepted gift stays in the news list.
        if (gift != null && !gift.hasAcceptedGift) {
            gift.hasAcceptedGift = true;
            // One item is stored, credited to the sender's name.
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
            // The gift is removed from the local news at once, whether or not it was accepted. The
            // change event carries the ignore to the server.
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
            // Gifts are matched by id, and the first match is returned. Every entry of
            // receivedGifts is cast to ReceivedGiftItem.
            if (((ReceivedGiftItem) gift).giftId.equals(giftId)) {
                return (ReceivedGiftItem) gift;
            }
        }
        return null;
    }

    /** Asks the server to delete the comment; its reply brings the news without it. */
    public void deleteComment(String messageId) {
        // The page is refreshed whenever the reply arrives, whatever the result holds.
        StormApi.instance().deleteComment(messageId, result -> refresh());
    }

    /** Gives the player this avatar (JSON text) and shows it again on the page. */
    public static void setAvatar(S8Activity activity, String avatar) {
        // The local avatar is set first, so the refresh below already shows the new one before the
        // server has the event.
        GameContext.instance().userInfo.avatar = avatar;
        ChangeEvent.SetAvatar event = new ChangeEvent.SetAvatar();
        event.avatar = avatar;
        GameContext.instance().addChangeEvent(event);
        activity.refresh();
    }
}
