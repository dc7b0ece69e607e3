/*
 * Displays one ensemble as a list row, showing its name, the reward for completing it, up to four
 * required items and a mastery progress bar, and handles redeeming it. setup stores the ensemble
 * and calls refresh, which fills the reward area and the item slots and then the mastery bar.
 * Every other method reads the stored ensemble, so setup must run first. Redeeming checks and
 * spends stored items in the shared GameContext, credits rewards to its UserInfo, records a change
 * event, grants one mastery point and redraws the row before showing a result dialog.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.Ensemble;
import com.belratix.dolphin.model.EnsembleMastery;
import com.belratix.dolphin.model.UserEnsembleMastery;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;
import java.util.HashMap;

public class EnsembleRowView extends RelativeLayout {
	
	protected ImageView level1MasteryImageView;
	protected ImageView level2MasteryImageView;
	protected ImageView level3MasteryImageView;
	protected ImageView level4MasteryImageView;

	protected ImageView currencyImageView;
	protected TextView currencyLabel;
	protected TextView experienceLabel;
	protected ImageView experienceImageView;
	protected S8ImageView itemImageView;
	protected EnsembleItemView item1View;
	protected EnsembleItemView item2View;
	protected EnsembleItemView item3View;
	protected EnsembleItemView item4View;
	
	protected View masteryView;
	protected View masteryBarBackgr;
	protected View masteryBarForegr;
	protected TextView masteryLevelLabel;

	
	protected TextView ensembleNameLabel;
	/**
	 * Set by setup. The items and quantities lists are read as parallel lists, so
	 * quantities.get(i) is the count needed of items.get(i).
	 */
	protected Ensemble ensemble;	
	protected S8ImageButton redeemButton;

	public EnsembleRowView(Context context) {
		super(context);
		this.initView();
	}
	
	/**
	 * Called once from the constructor. It inflates the row layout into this view and caches the
	 * child views, which refresh and hideRedeemButton later use without null checks.
	 */
	protected void initView() {
		LayoutInflater li = S8LayoutInflater.getInflater(this.getContext());
		li.inflate(ResourceHelper.getLayout("ensemble_row_view"),this,true);
		
		this.item1View = (EnsembleItemView) findViewById(ResourceHelper.getId("item_view_1"));
		this.item2View = (EnsembleItemView) findViewById(ResourceHelper.getId("item_view_2"));
		this.item3View = (EnsembleItemView) findViewById(ResourceHelper.getId("item_view_3"));
		this.item4View = (EnsembleItemView) findViewById(ResourceHelper.getId("item_view_4"));
		
		this.masteryView = findViewById(R.id.mastery_view);
		this.masteryBarBackgr = findViewById(R.id.mastery_bar_backgr);
		this.masteryBarForegr = findViewById(R.id.mastery_bar_foregr);
		this.masteryLevelLabel = (TextView) findViewById(R.id.mastery_level_label);

		
		currencyLabel = (TextView) this.findViewById(R.id.currency_label);
		currencyImageView = (ImageView) this.findViewById(ResourceHelper.getId("currency_image_view"));
		experienceLabel = (TextView) this.findViewById(R.id.experience_label);
		experienceImageView = (ImageView) this.findViewById(R.id.experience_image_view);
		itemImageView = (S8ImageView) this.findViewById(R.id.item_image_view);
		
		// The redeem button is the only control wired here, and a tap goes straight to
		// redeemEnsemble.
		redeemButton = (S8ImageButton) this.findViewById(ResourceHelper.getId("dialog_button_redeem"));
		redeemButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				redeemEnsemble();
			}});
		
		ensembleNameLabel = (TextView)this.findViewById(R.id.ensemble_name_label);
	}
	
	public void setup(Ensemble ensemble) {
		this.ensemble = ensemble;
		this.refresh();
	}

	/**
	 * Runs a check pass over every required item before changing anything, so a shortfall on any
	 * item leaves the store untouched and only shows a failure dialog.
	 */
	public void redeemEnsemble() {
		boolean canRedeem = true;
		HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
		
		for (int i = 0; i < this.ensemble.items.size(); ++i) {
			// Item ids may be held as any object; they are turned through toString and parseInt
			// into the string key used by the stored-items map.
			int itemId = Integer.parseInt(this.ensemble.items.get(i).toString());
			UserItem ui = storedItems.get(Integer.toString(itemId));
			
			// A missing entry counts as owning none, and the loop stops at the first shortfall.
			if (ui == null || ui.count < (Integer) this.ensemble.quantities.get(i)) {
				canRedeem = false;
				break;
			}
		}
		
		if (canRedeem == false) {
			StormHashMap dict = new StormHashMap();
			dict.put("headerImage", "header_failure.png");
			dict.put("description", "You have not completed "+this.ensemble.name+"!");
			MessageDialogView view = MessageDialogView.getView(this.getContext(), dict);
			ViewUtil.showOverlay(view);
		} else {
			for (int i = 0; i < this.ensemble.items.size(); ++i) {
				int itemId = Integer.parseInt(this.ensemble.items.get(i).toString());
				UserItem ui = GameContext.instance().storedItems().get(Integer.toString(itemId));
				
				// An exact match deletes the entry rather than keeping a zero count. For example,
				// owning 3 and needing 3 removes it, while owning 5 and needing 3 leaves 2.
				if (ui.count == (Integer) this.ensemble.quantities.get(i)) {
					GameContext.instance().storedItems().remove(Integer.toString(itemId));
				} else {
					ui.count -= (Integer) this.ensemble.quantities.get(i);
				}
			}
			
			// The change event is stamped with GameContext's current time and the ensemble id.
			ChangeEvent.RedeemEnsemble rec = new ChangeEvent.RedeemEnsemble();
			rec.time = GameContext.instance().now();
			rec.ensembleId = this.ensemble.id;
			GameContext.instance().addChangeEvent(rec);
			
			// Rewards are added to the shared user record, and experience goes through
			// setExperience instead of a direct field write.
			UserInfo userInfo = GameContext.instance().userInfo;
			userInfo.cash += this.ensemble.rewardCash;
			userInfo.favorAmount += this.ensemble.rewardFp;
			userInfo.setExperience(userInfo.experience + this.ensemble.rewardExperience);
			
			BoardManager.instance().storeItem(this.ensemble.rewardItemId);
			
			// Mastery is granted after the rewards and before refresh, so the redrawn row's
			// mastery bar includes the new point.
			this.earnMasteryReward();

			this.refresh();
			SoundEffect.play("redeem_treasure");
			RedeemEnsembleDialogView view = RedeemEnsembleDialogView.view(this.getContext(), this.ensemble);
			ViewUtil.showOverlay(view);
		}
	}
	
	
	public void earnMasteryReward() {
		EnsembleMastery masteryEarned = GameContext.instance().userInfo.gainMasteryForEnsemble(this.ensemble, 1);
		
		if (masteryEarned != null) {
			ViewUtil.showOverlay(EnsembleMasteryDialogView.view(getContext(), masteryEarned));
		}
	}
	
	
	/**
	 * Rebuilds the whole row from the stored ensemble by showing or hiding views. Calling it after
	 * hideRedeemButton re-applies the reward visibility chosen here, but not the redeem button's.
	 */
	public void refresh() {
		this.ensembleNameLabel.setText(this.ensemble.name);
		
		// A reward item takes precedence. When rewardItemId is positive, only its thumbnail shows
		// and any cash, favor or experience reward is not displayed.
		if (this.ensemble.rewardItemId > 0) {
			this.itemImageView.setVisibility(View.VISIBLE);
			this.currencyLabel.setVisibility(View.INVISIBLE);
			this.currencyImageView.setVisibility(View.INVISIBLE);
			this.experienceLabel.setVisibility(View.INVISIBLE);
			this.experienceImageView.setVisibility(View.INVISIBLE);
			Item i = Item.loadById(this.ensemble.rewardItemId);
			itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(i.imagePath));
		} else {
			this.itemImageView.setVisibility(View.INVISIBLE);
			
			// Only one currency is shown, and favor points win over cash, so an ensemble with both
			// displays the gem amount alone.
			if (this.ensemble.rewardFp > 0) {
				this.currencyLabel.setVisibility(View.VISIBLE);
				this.currencyImageView.setVisibility(View.VISIBLE);
				this.currencyLabel.setText(StringUtil.stringWithAmount(this.ensemble.rewardFp));
				S8Bitmap.setImageResource(this.currencyImageView, ImageUtil.getResourceIdByName("gem_small.png"));
			} else if (this.ensemble.rewardCash > 0) {
				this.currencyLabel.setVisibility(View.VISIBLE);
				this.currencyImageView.setVisibility(View.VISIBLE);
				this.currencyLabel.setText(StringUtil.stringWithAmount(this.ensemble.rewardCash));
				S8Bitmap.setImageResource(this.currencyImageView, ImageUtil.getResourceIdByName("coins_small.png"));
			} else {
				this.currencyLabel.setVisibility(View.INVISIBLE);
				this.currencyImageView.setVisibility(View.INVISIBLE);
			}
			
			// Experience is shown independently of the currency choice.
			if (this.ensemble.rewardExperience > 0) {
				this.experienceLabel.setVisibility(View.VISIBLE);
				this.experienceImageView.setVisibility(View.VISIBLE);
				this.experienceLabel.setText(StringUtil.stringWithAmount(this.ensemble.rewardExperience));
				S8Bitmap.setImageResource(this.experienceImageView, ImageUtil.getResourceIdByName("exp_small.png"));
			} else {
				this.experienceLabel.setVisibility(View.INVISIBLE);
				this.experienceImageView.setVisibility(View.INVISIBLE);
			}
		}
				
		ArrayList<EnsembleItemView> ensembleItemViews = new ArrayList<EnsembleItemView>();
		ensembleItemViews.add(this.item1View);
		ensembleItemViews.add(this.item2View);
		ensembleItemViews.add(this.item3View);
		ensembleItemViews.add(this.item4View);
		
		int ensembleSize = this.ensemble.items.size();
		ArrayList<Object> items = this.ensemble.items;
		int ensembleItemViewsSize = ensembleItemViews.size();
		
		// Fills the four fixed slots in order. With two items, slots 1 and 2 show them and slots 3
		// and 4 are hidden; items past the fourth get no slot.
		for (int i = 0; i < ensembleItemViewsSize; ++i) {
			EnsembleItemView ensembleItemView = ensembleItemViews.get(i);
			
			if (i < ensembleSize) {
				ensembleItemView.setVisibility(View.VISIBLE);
				int itemId = Integer.parseInt(items.get(i).toString());
				Item item = Item.loadById(itemId);
				ensembleItemView.setup(item);
			} else {
				ensembleItemView.setVisibility(View.INVISIBLE);
			}
		}
		
		this.refreshMasteryView();
	}
	
	
	/**
	 * Shows the bar only when the ensemble defines masteries. Progress is a fraction of the
	 * background bar's width.
	 */
	public void refreshMasteryView() {
		String ensembleIdString = Integer.toString(this.ensemble.id);
		
		if (this.ensemble.masteries != null && this.ensemble.masteries.size() > 0) {
			this.masteryView.setVisibility(View.VISIBLE);
			
			// Starting at 0.10 keeps a sliver of bar visible at zero progress and for users with
			// no mastery record, whose label then reads 0.
			float progress = 0.10f;
			
			UserEnsembleMastery userEnsembleMastery = null;
			
			if (GameContext.instance().userEnsembleMastery != null) {
				userEnsembleMastery = GameContext.instance().userEnsembleMastery.get(ensembleIdString);
			}
			
			if (userEnsembleMastery != null) {
				int masteryLevel = userEnsembleMastery.masteryLevel;
				
				// A level above the highest defined mastery counts as fully mastered, so the bar
				// fills completely.
				if (masteryLevel > this.ensemble.getMasteryAtMaxLevel().masteryLevel) {
					progress = 1.0f;
				} else {
					EnsembleMastery em = this.ensemble.getMasteryAtLevel(masteryLevel);
					
					if (em != null) {
						// The remaining 90% scales with progress toward the level's threshold,
						// capped at 1, with the threshold floored at 1 to avoid dividing by zero.
						// For example, 30 of 60 gives 0.10 + 0.5 × 0.9 = 0.55.
						progress += Math.min(((float)userEnsembleMastery.masteryProgress)/((float)Math.max(em.masteryThreshold, 1)), 1.0f) * 9.0/10.0;
					}
				}
			}
			
			LayoutParams foregrLayoutParams = (RelativeLayout.LayoutParams)this.masteryBarForegr.getLayoutParams();
			LayoutParams backgrLayoutParams = (RelativeLayout.LayoutParams)this.masteryBarBackgr.getLayoutParams();
			
			// The foreground width is taken from the background's layout width and truncated to an
			// int, e.g. 200 px × 0.55 = 110 px.
			foregrLayoutParams.width = (int)(backgrLayoutParams.width * progress);
			this.masteryBarForegr.setLayoutParams(foregrLayoutParams);
			
			if (userEnsembleMastery == null) {
				this.masteryLevelLabel.setText(Integer.toString(0));
			} else {
				this.masteryLevelLabel.setText(Integer.toString(userEnsembleMastery.masteryLevel));
			}
		} else {
			this.masteryView.setVisibility(View.INVISIBLE);
		}
	}
	
	
	public void playTapSound() {
		AppBase.instance().playTapSound();
	}
	
	
	/**
	 * Applies one visibility to the redeem button and every reward view together, regardless of
	 * which ones refresh chose to show.
	 */
	public void hideRedeemButton(boolean hide) {
		int v = hide ? View.INVISIBLE : View.VISIBLE;
		this.redeemButton.setVisibility(v);
		this.currencyLabel.setVisibility(v);
		this.currencyImageView.setVisibility(v);
		this.experienceLabel.setVisibility(v);
		this.experienceImageView.setVisibility(v);
		this.itemImageView.setVisibility(v);
	}
	
	
	/**
	 * Toggles only the mastery container; refreshMasteryView sets it again on the next refresh.
	 */
	public void hideEnsembleMastery(boolean hide) {
		int v = hide ? View.INVISIBLE : View.VISIBLE;
		this.masteryView.setVisibility(v);
	}

}
