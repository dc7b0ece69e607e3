/*
 * Builds a two-row, horizontally scrolling grid of category buttons from the game context's
 * category slots, ordered by numeric key, and sends the chosen category to the market screen. In
 * the animal-story variant, the expansion category starts or finishes on-board expansion instead.
 * Each refresh rebuilds the whole grid, disables buttons the tutorial disallows, and during the
 * tutorial shows a residence or business overlay with a flashing arrow while scrolling is locked.
 * Closing returns to the game screen and, on the home board, resets the game activity's mode and
 * display state.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.ConfigManager;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.Expansion;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class CategoryActivity extends S8Activity 
{
	protected HorizontalScrollView scrollView;
	protected TextView titleLabel;
	protected ImageView nextPageImageView;
	protected ImageView prevPageImageView;
	
	protected View tutorialResidenceOverlay;
	protected View tutorialBusinessOverlay;
	protected ImageView residenceArrow;
	protected ImageView businessArrow;
	protected View tutorialOverlayView;
	
	public int currentCategory;
	
	@Override
	protected void onCreate() 
	{
		super.onCreate();
		
		setContentView(R.layout.category_activity);
		
        scrollView = (HorizontalScrollView) findViewById(R.id.items_scrollview);
        
        nextPageImageView = (ImageView) findViewById(R.id.page_next_button);
        prevPageImageView = (ImageView) findViewById(R.id.page_prev_button);
        // Both page arrows start hidden; refresh does not change them.
        nextPageImageView.setVisibility(View.INVISIBLE);
        prevPageImageView.setVisibility(View.INVISIBLE);		
        
        tutorialResidenceOverlay = findViewById(R.id.tutorial_residence_overlay);
        tutorialBusinessOverlay = findViewById(R.id.tutorial_business_overlay);
        residenceArrow = (ImageView) findViewById(R.id.residence_arrow);
        businessArrow = (ImageView) findViewById(R.id.business_arrow);
                
        // Runs only after every view is bound, because refreshCategories reads scrollView and the
        // tutorial overlays and arrows.
        refresh();
	}
	
	@Override
	public void onBackPressed() 
	{
		// The back press goes to ViewUtil first; the screen closes only when ViewUtil does not
		// consume it, and dismissed gets a null sender.
		if (!ViewUtil.handleBackPressed())
		{
			dismissed(null);
		}
	}
	
	@Override
	public void refresh()
	{
		refreshCategories();
	}
	
	void refreshCategories()
	{	
		// Density turns the fixed sizes below into pixels; at density 2.0, boxSize is 290 px.
		final float scale = this.getResources().getDisplayMetrics().density;
		int boxSize = (int) (145 * scale);
		
		HashMap<String, CategorySlot> categoriesDict = GameContext.instance().categorySlots;
		
		int xMargin = 10;
		int yMargin = 5;

		// x is the running left margin of the current column and starts at 10 * scale.
		int x = (int) (xMargin * scale);
		
		ViewGroup itemsLayout = (ViewGroup) findViewById(R.id.items_layout);
		// Clearing first keeps repeated refreshes from stacking duplicate buttons.
		itemsLayout.removeAllViews();
		
		// i is the 1-based position in sorted order: odd positions go in the top row, even ones in
		// the bottom row.
		int i = 1;
		
		String keys[] = new String[categoriesDict.size()];
		categoriesDict.keySet().toArray(keys);
		
		// category keys are numeric ids, sorted by value
		Arrays.sort(keys, new Comparator<String>(){

			// Ids are compared explicitly rather than subtracted, so ids of opposite sign cannot
			// overflow; a non-numeric key makes parseInt throw.
			public int compare(String category1, String category2) 
			{
				int categoryID1 = Integer.parseInt(category1);
				int categoryID2 = Integer.parseInt(category2);
				
				if (categoryID1 == categoryID2) {
					return 0;
				}
				return categoryID1< categoryID2 ? -1 : 1;
			}
			
		});
		
		for (String key : keys) 
		{
			CategorySlot category = categoriesDict.get(key);
			S8ImageButton button = new S8ImageButton(this);

			// The category id rides on the tag and is read back in categoryButtonPressed.
			button.setTag(new Integer(category.id));
			button.setEnabled(TutorialParser.instance().categoryAllowed(category.id));
			button.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(category.iconImagePath));
			button.setBackgroundResource(0);
			button.setScaleType(ImageView.ScaleType.FIT_XY);
			
			Boolean isTop = (i % 2 == 1); 
			
			// Top buttons sit at yMargin and bottom ones 128 units lower; at scale 1, i=1 is at
			// y=5 and i=2 at y=133.
			int y = (int) ((isTop ? yMargin : yMargin + 128) * scale);
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (149 * scale), (int) (124 * scale));
			
			lp.setMargins(x, y, (int) (0 * scale), 0);
			button.setLayoutParams(lp);
			// The padding is in raw pixels and is not scaled.
			button.setPadding(7, 0, 0, 0);
			
			// x advances only after a bottom button, so each pair shares a column: i=1,2 at
			// x=10*scale and i=3,4 at x=155*scale.
			if (!isTop) 
			{
				x += boxSize;
			}
			
			if (ConfigManager.instance().boolValue("USE_BLOCK_EXPANSION")) 
			{			
				// this is to hide the expansion category button when expansion can't be started or resumed.
				try
				{
					// The expansion id is read by reflection; if that fails, the exception is
					// swallowed and the button keeps its normal visibility and opacity.
					if (category.id == Item.class.getField("ITEM_CATEGORY_EXPANSION").getInt(null))
					{
						Expansion nextExpansion = GameContext.instance().board.nextExpansion();
						if (GameContext.instance().board.incompleteUserExpansion() == null && nextExpansion == null)
						{
							// Hidden when there is neither an incomplete expansion to resume nor a
							// next expansion to start.
							button.setVisibility(View.INVISIBLE);
						}
						else
						{
							// An expansion exists but the user's level is below its minimum, so
							// the button stays visible and clickable but looks dimmed.
							if (nextExpansion != null && GameContext.instance().board.incompleteUserExpansion() == null &&
									GameContext.instance().userInfo.getLevel() < nextExpansion.minLevel)
							{
								button.setAlpha(127); // make button translucent.
							}
							button.setVisibility(View.VISIBLE);
						}
					}
				} 
				catch (Exception e) 
				{
				}
			}
			
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					categoryButtonPressed(view);
				}
			});
			
			itemsLayout.addView(button);

			i++;
		}
			
		// Both overlays are reset on every refresh before the tutorial picks one; the null checks
		// cover layouts where findViewById found no such view.
		if (tutorialResidenceOverlay != null)
		{
			tutorialResidenceOverlay.setVisibility(View.INVISIBLE);
		}

		if (tutorialBusinessOverlay != null)
		{
			tutorialBusinessOverlay.setVisibility(View.INVISIBLE);
		}
		
		if (TutorialParser.instance().isUserInTutorial()) 
		{
			// Residence (category 1) wins over business (2); if neither is allowed, no overlay
			// shows but scrolling is still locked.
			if (TutorialParser.instance().categoryAllowed(1)) 
			{
				if (tutorialResidenceOverlay != null)
				{
					tutorialResidenceOverlay.setVisibility(View.VISIBLE);
				}
				if (residenceArrow != null)
				{
					TutorialParser.flashArrow(residenceArrow, 10);					
				}
			} 
			else if (TutorialParser.instance().categoryAllowed(2)) 
			{					
				if (tutorialBusinessOverlay != null)
				{
					tutorialBusinessOverlay.setVisibility(View.VISIBLE);
				}
				if (businessArrow != null)
				{
					TutorialParser.flashArrow(businessArrow, 10);					
				}
			}
			scrollView.setEnabled(false);
		} 
		else 
		{
			scrollView.setEnabled(true);
		}
	}
	
	public void dismissed(View sender)
	{
		// In single-item market mode the screen refuses to close.
		if (TutorialParser.instance().isMarketInSingleItemMode())
		{
			return;
		}
		if (TutorialParser.instance().isUserInTutorial())
		{
			// Tells the tutorial the market closed without a choice before leaving the screen.
			TutorialParser.instance().marketClosedNoSelection();
		}
		
		AppBase.jumpToPage("GameActivity", 0, R.anim.slide_down, AppBase.menuSlideInSound);
		
    	if (GameContext.instance().isCurrentBoardHome())
    	{
    		GameActivity gvc = CallCenter.getGameActivity();
    		// The mode is reset only when it is not already 0.
    		if (gvc.mode != 0)
    		{
    			gvc.setMode(0);
    		}
    		gvc.setDisplayState(GameActivityBase.GameDisplayState.Home);    			
    	}    	
	}
	
	void offerButtonPressed()
	{
	}

	void categoryButtonPressed(View sender)
	{
		// The tutorial is told the market was opened before any navigation happens.
		if (TutorialParser.instance().isUserInTutorial()) 
		{	
			TutorialParser.instance().marketOpenedFromPlow();
		}		
		
		if (AppBase.ANIMAL_STORY())
		{
			// Only in the animal-story variant does the expansion category skip the market.
			int categoryID = (Integer) sender.getTag();

			try
			{
				int expansionID = Item.class.getField("ITEM_CATEGORY_EXPANSION").getInt(null);

				if (categoryID == expansionID)
				{
					AppBase.jumpToPage("GameActivity", R.anim.slide_up, R.anim.slide_down, AppBase.menuSlideOutSound);

					OnBoardExpansion boardExpansion = OnBoardExpansion.instance();
					// Finishes a pending construction if one is showing, otherwise starts a new
					// expansion, after switching to the game screen.
					if (boardExpansion.shouldShowConstruction())
					{
						boardExpansion.complete();
					}
					else
					{
						boardExpansion.expand();
					}

					return;
				}
			}
			catch (Exception e)
			{
				// If the reflection lookup fails, the market is not opened at all.
				return;
			}
		}

    	AppBase.instance().playTapSound();
		
		Integer categoryID = (Integer) sender.getTag();
		// MarketActivity reads these values once it starts, so they must be set before the intent;
		// subcategory and page start at 0, and back returns here with flip animations.
		CallCenter.set("MarketActivity", "currentCategory", categoryID);
		CallCenter.set("MarketActivity", "currentSubcategory", 0);
		CallCenter.set("MarketActivity", "currentPage", 0);
		CallCenter.set("MarketActivity", "onBackEnterAnimation", R.anim.flip_show);
		CallCenter.set("MarketActivity", "onBackExitAnimation", R.anim.flip_hide);
		CallCenter.set("MarketActivity", "onBackPageName", "CategoryActivity");

		Intent intent = CallCenter.getActivityIntent(this, "MarketActivity");
    	transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
}
