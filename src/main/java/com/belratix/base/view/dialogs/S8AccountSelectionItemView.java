/*
 * One account card with the account name, a game count and a horizontal strip of game icons, plus
 * a button that opens the confirmation overlay for this account. The constructor takes an
 * AttributeSet, so the card is built from XML; it inflates its own layout and shows nothing useful
 * until setupWithAccountDetails runs. That method has two modes. Selection mode shows the short
 * strip and the select button, and confirmation mode shows the long strip without the button. One
 * details map feeds the labels and adds one game item view per entry in "gamesPlayed".
 */
package com.belratix.base.view.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;

import java.util.List;

public class S8AccountSelectionItemView extends RelativeLayout {

    protected TextView accountGameCount;
    protected TextView accountNameLabel;
    protected Button actionButton;
    protected S8ImageView longRightFaderImage;
    protected RelativeLayout longScrollView;
    protected S8ImageView shortRightFaderImage;
    protected RelativeLayout shortScrollView;
    protected LinearLayout gameIconScrollView;
    protected LinearLayout gameIconLongScrollView;
    protected HorizontalScrollView gameScrollLongView;
    protected HorizontalScrollView gameScrollShortView;

    /**
     * Set by setupWithAccountDetails and passed on when the button is pressed; it is null until
     * then.
     */
    protected StormHashMap accountInfo;

    public S8AccountSelectionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        linkOutLets();
    }

    protected void linkOutLets() {
    	// Load layout
        S8LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
        inflater.inflate(R.layout.s8account_selection_item_view, this, true);
        
        accountGameCount = (TextView)findViewById(R.id.account_game_count);
        accountNameLabel = (TextView)findViewById(R.id.account_name_label);
        
        actionButton = (Button)findViewById(R.id.action_button);
        actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAccountPressed();
			}
		});
        
        gameIconScrollView = (LinearLayout)findViewById(R.id.game_icon_scroll_view);
        longRightFaderImage = (S8ImageView)findViewById(R.id.long_right_fader_image);        
        longScrollView = (RelativeLayout)findViewById(R.id.long_scroll_view);
        shortRightFaderImage = (S8ImageView)findViewById(R.id.short_right_fader_image); 
        shortScrollView = (RelativeLayout)findViewById(R.id.short_scroll_view);
        gameIconLongScrollView = (LinearLayout)findViewById(R.id.game_icon_long_scroll_view);
        gameScrollLongView = (HorizontalScrollView)findViewById(R.id.game_scroll_long_view);
        gameScrollShortView = (HorizontalScrollView)findViewById(R.id.game_scroll_short_view); 
        
    }   
    
    public void selectAccountPressed() {
    	S8AccountConfirmationView.showAccountConfirmationView(accountInfo);    	
    }

    public void setupWithAccountDetails(StormHashMap accountDetails) {
      // Calling without a flag puts the card in selection mode.
      setupWithAccountDetails(accountDetails, false);
    }

    public void setupWithAccountDetails(StormHashMap accountDetails, boolean confirmation) {
      if (confirmation) {
    	  // INVISIBLE keeps each hidden view's layout space, so the card's size stays the same in
    	  // both modes.
    	  longRightFaderImage.setVisibility(View.VISIBLE);
    	  shortRightFaderImage.setVisibility(View.INVISIBLE);
    	  actionButton.setVisibility(View.INVISIBLE);
    	  gameScrollLongView.setVisibility(View.VISIBLE);
    	  gameScrollShortView.setVisibility(View.INVISIBLE);
    	  // Only the strip about to be filled is cleared, so setting up again in the same mode
    	  // does not duplicate icons.
    	  gameIconLongScrollView.removeAllViews();
      }
      else {
    	  longRightFaderImage.setVisibility(View.INVISIBLE);
    	  shortRightFaderImage.setVisibility(View.VISIBLE);
    	  actionButton.setVisibility(View.VISIBLE);
    	  gameScrollLongView.setVisibility(View.INVISIBLE);
    	  gameScrollShortView.setVisibility(View.VISIBLE);
    	  gameIconScrollView.removeAllViews();
      }      

      accountInfo = accountDetails;
      accountNameLabel.setText(accountDetails.getString("accountName"));
      List<?> gamesPlayed = accountDetails.getArray("gamesPlayed");
      // The list size is the only format argument; for example, a format of "%d games" with three
      // entries gives "3 games".
      accountGameCount.setText(String.format(GameContext.instance().multiDeviceStrings.getString("accountGameCount"), gamesPlayed.size()));

      for (int i = 0; i < gamesPlayed.size(); ++i) {
    	  S8AccountGameItemView gameItemView  = new S8AccountGameItemView(this.getContext());
    	  
          // Each list entry must be a StormHashMap, and any other element fails this cast.
          gameItemView.setupWithGameInfo((StormHashMap)gamesPlayed.get(i));
          
          if (confirmation) {
        	  gameIconLongScrollView.addView(gameItemView);
          } else {
        	  gameIconScrollView.addView(gameItemView);
          }
        
      }

      // The card is made visible only after its content is built.
      this.setVisibility(View.VISIBLE);
    }
}
