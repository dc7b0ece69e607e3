/*
 * Controls the tappable expansion marker on the home board: it finds the next board size the
 * player can buy, decides whether the arrow may be shown, and on a tap that hits the marker opens
 * the purchase dialog. instance() builds one shared object, an OnBoardBlockExpansion when the
 * USE_BLOCK_EXPANSION setting is on, which overrides nextExpansion, expand, complete, refresh and
 * reset; here the last three do nothing or return false.
 */
package com.belratix.dolphin.model;

import android.graphics.Point;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.ConfigManager;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ScreenShotActivity;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.OnBoardExpansionDialogView;
import com.belratix.dolphin.view.OnBoardExpansionDriveStar;

import java.util.Iterator;

public class OnBoardExpansion extends DriveModel { 
	
	private static OnBoardExpansion instance;
	
	/**
	 * The config flag is read only on the first call; the kind of instance is fixed after that.
	 */
	public static OnBoardExpansion instance() {
		if(instance == null) {
			if(ConfigManager.instance().boolValue("USE_BLOCK_EXPANSION")) {
				instance = new OnBoardBlockExpansion();
			}
			else {
				instance = new OnBoardExpansion();
			}
		}
		return instance;
	}
	
	/**
	 * Returns {cash item id, gems item id} for the smallest expand-board item larger than the
	 * board now allows, or null when none qualifies.
	 */
	public int[] nextExpansion() {
		
		int smallestWidth = Integer.MAX_VALUE;
		int smallestHeight = Integer.MAX_VALUE;
		int gemsId = 0;
		int cashId = 0;
		
		if(GameContext.instance().items != null && GameContext.instance().items.values() != null) {
			for(Iterator<Item> iter = GameContext.instance().items.values().iterator(); iter.hasNext(); ) {
								
				Item item = iter.next();
				if(item.rewardType != Item.ITEM_REWARD_TYPE_EXPAND_BOARD) {
					continue;
				}
				
				int currentWidth = item.rewardValue;
				int currentHeight = item.rewardValue2;
				
				if( /* Skip sizes the board already allows */
						(currentWidth <= BoardManager.instance().allowedWidth()) &&
						(currentHeight <= BoardManager.instance().allowedHeight()) 
						) {
					continue;
				}		
				
				// Keeps items no larger than the best found so far in both dimensions. With ties,
				// a later item overwrites an earlier one of the same payment kind; a smaller size
				// drops the ids found for the larger one, so both ids are of one size.
				if(currentWidth > smallestWidth || currentHeight > smallestHeight) {
					continue;
				}
				if(currentWidth < smallestWidth || currentHeight < smallestHeight) {
					cashId = 0;
					gemsId = 0;
				}
				// Example: with 10x10 allowed, items of 14x14 (cost), 12x12 (cost) and 12x12
				// (gems) in that order end with cashId at the 12x12 cost item and gemsId at the
				// gems one, the 14x14 id having been cleared; an item with cost above 0 counts as
				// cash, anything else as gems.
				if(item.cost > 0) {
					cashId = item.id;
				}
				else {
					gemsId = item.id;
				}
				smallestWidth = currentWidth;
				smallestHeight = currentHeight;
				
			}
		}
		int[] result = null;
		// When no gems item of that size was found, gemsId stays 0 and only coins are offered.
		if(cashId != 0 && (gemsId == 0 || Item.loadById(gemsId).minLevel <= GameContext.instance().userInfo.getLevel())) {
			result = new int[]{cashId, gemsId};
		}		

		return result;
	}
	
	public boolean shouldShowArrow() {

		GameActivity gvc = CallCenter.getGameActivity();
		
		// Every condition must hold; nextExpansion, which rescans all items on each call, is
		// reached only after the cheaper checks pass.
		return !TutorialParser.instance().isUserInTutorial() && 
			   AppBase.HAS_ON_BOARD_EXPANSION() &&
			   GameContext.instance().isCurrentBoardHome() && 
			   nextExpansion() != null && 
			   !gvc.isMarketTabMode() && 
			   !(AppBase.instance().currentActivity() instanceof ScreenShotActivity) &&
			   gvc.mode != 10 &&
			   gvc.mode != 8 &&
			   gvc.mode != 6 &&
			   gvc.mode != 23 &&
			   gvc.mode != 9;
		 
	}
	
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new OnBoardExpansionDriveStar(this);
	}
	
	public boolean shouldShowConstruction() {
		return false;
	}
	
	public boolean expandIfNeeded(CGPoint tappedScreenPoint) {
				
		boolean result = false;
		
		// ignore any previously issued dontShowDialogUntil
		ViewUtil.dontShowDialogsUntil = 0;
		
		// Nothing is hit-tested unless the marker shows as an arrow or as construction.
		if(this.shouldShowArrow() || this.shouldShowConstruction()) {
			// A scale of 1 leaves the tapped point unchanged apart from truncation to int.
			float scale = 1;
			Point scaledPoint = new Point((int)(tappedScreenPoint.x * scale), (int)(tappedScreenPoint.y * scale));
			Line cameraRay = DriveEngine.currentScene.getCameraRay(scaledPoint);			
			Vertex intersectionPoint = Vertex.make();
			// The ray from the camera through the tapped point is tested against the marker's
			// view; a miss leaves the result false.
			if(this.associatedView().intersectsWithRay(cameraRay, intersectionPoint)) {
				// The arrow takes precedence: buy the next expansion when it shows, otherwise
				// finish the one under construction.
				if(shouldShowArrow()) {
					result = expand();
				}
				else {
					result = complete();
				}
			}
		}		
		return result;
	}
	
	/**
	 * Hook with no effect here; OnBoardBlockExpansion overrides it along with complete and reset.
	 */
	public void refresh() {
		
	}
	
	public boolean complete() {
		return false;
	}
	
	public boolean expand() {
		boolean result = true;
		int[] expansions = nextExpansion();
		// Needs both ids from nextExpansion; the dialog gets the cash id first, then the gems id,
		// which may be 0.
		if(expansions != null && expansions.length >= 2) {
			OnBoardExpansionDialogView dialogView = OnBoardExpansionDialogView.viewWithExpansion(
					CallCenter.getGameActivity(),
					expansions[0],
					expansions[1]
					);
			dialogView.show();
		}
		else {
			result = false;
		}
		return result;
	}
	
	public void reset() {
		
	}
}
