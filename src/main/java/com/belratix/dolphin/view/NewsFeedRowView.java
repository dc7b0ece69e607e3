/*
 * A news-feed row inflated from getLayout(), which subclasses can override. Tapping the name or
 * arrow dismisses the hosting ProfileActivity and opens the sender's board. The remove button asks
 * ProfileActivity to delete the comment. setUp() fills the fields these listeners read at click
 * time, so a recycled row acts on its latest data.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ProfileActivity;

public class NewsFeedRowView extends FrameLayout {
  /**
   * Holds the viewer's profile id; "me" allows comment removal and an empty value marks a
   * placeholder row.
   */
  protected String profileId;
  protected String fromId;
  protected TextView nameButton;
  protected TextView messageLabel;
  protected ImageView arrowImage;
  protected ImageButton removeCommentButton;
  protected TextView dateLabel;
  protected String messageId;

  public NewsFeedRowView(Context context) {
    super(context);
    init();
  }

  protected void init() {
    LayoutInflater li = S8LayoutInflater.getInflater(this.getContext());
    li.inflate(getLayout(), this, true);

    nameButton = (TextView) findViewById(R.id.name_button);
    messageLabel = (TextView) findViewById(R.id.message_label);

    removeCommentButton = (ImageButton) findViewById(R.id.remove_comment_button);

    arrowImage = (ImageView) findViewById(R.id.arrow_button);

    this.dateLabel = (TextView) findViewById(R.id.date_label);

    // One listener instance is shared by the name button and the arrow.
    OnClickListener onClickListener = getVisitListener();

    nameButton.setOnClickListener(onClickListener);

    arrowImage = (ImageView) findViewById(R.id.arrow_button);
    arrowImage.setOnClickListener(onClickListener);

    // Guarded because the layout from getLayout() might not contain this button.
    if (removeCommentButton != null)
      removeCommentButton.setOnClickListener(
          new OnClickListener() {
            public void onClick(View view) {
              if (getContext() instanceof ProfileActivity) {
                ((ProfileActivity) getContext()).deleteComment(messageId);
              }
            }
          });
  }

  protected OnClickListener getVisitListener() {
    OnClickListener onClickListener =
        new OnClickListener() {
          public void onClick(View view) {
            if (getContext() instanceof ProfileActivity) {
              ProfileActivity pvc = (ProfileActivity) getContext();
              pvc.dismissed(view);
              // fromId is read when clicked, not when the listener was built.
              CallCenter.getGameActivity().gotoFriendsBoard(fromId);
            }
          }
        };
    return onClickListener;
  }

  protected int getLayout() {
    return R.layout.news_feed_row_view;
  }

  public void playTapSound() {
    AppBase.instance().playTapSound();
  }

  /**
   * profileId and messageId must be non-null, because length() and equals() are called on them.
   */
  public void setUp(
      String profileId,
      String name,
      String fromId,
      String message,
      String messageId,
      int serverCreatedTime) {

    this.profileId = profileId;
    this.fromId = fromId;

    // An empty profile id hides the name and arrow, so "Loading..." and "No news yet." rows have
    // nothing to tap.
    if (profileId.length() > 0) {
      nameButton.setVisibility(View.VISIBLE);
      arrowImage.setVisibility(View.VISIBLE);
      nameButton.setText(name);
    } else {
      nameButton.setVisibility(View.INVISIBLE);
      arrowImage.setVisibility(View.INVISIBLE);
    }

    messageLabel.setText(message);

    this.messageId = messageId;

    // Removal is offered only on the user's own profile, and never for a message id of "-1".
    if (profileId.equals("me") && messageId.equals("-1") == false) {
      removeCommentButton.setVisibility(View.VISIBLE);
    } else {
      removeCommentButton.setVisibility(View.GONE);
    }

    // Cleared first so that a recycled row does not keep an old date.
    dateLabel.setText("");
    if (serverCreatedTime > 0) {
      // Only display time for actual news items.
      int timeDiff = GameContext.instance().now() - serverCreatedTime;
      if (timeDiff > 0) {
        String dateString = StringUtil.friendlyStringForTimeInterval(timeDiff);
        dateLabel.setText(dateString);
      }
    }
  }
}
