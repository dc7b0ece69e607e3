/*
 * Models an avatar that carries a promotion ad, wanders the board and opens the ad's dialog when
 * tapped; closing that dialog switches it to the leaving state so it walks back out. When the
 * board has a wall feature, enter() puts it at a random usable door and opens that door, which is
 * closed again the first time a destination is picked; without one, zoo and RPG builds place it
 * through reflectively looked-up hooks. While Fresh, act() keeps choosing random destinations it
 * can path to, and in the leaving state it hands off to walkOut(), which paths back to the stored
 * door or hides the avatar at once. doorLocation and doorIsOpen are shared by enter, walkOut,
 * setHide and the two door methods, and closeDoor depends on doorLocation having been set.
 */
package com.belratix.dolphin.model;

import android.view.View;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Avatar;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.PromoterAvatarDriveStar;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.promotion.view.PromotionAdDialogView;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.promotion.model.PromotionAdAvatar;

import java.lang.reflect.Field;
import java.util.List;

public class PromoterAvatar extends Avatar implements DialogView.Delegate
{
	private Vertex doorLocation;
	private boolean doorIsOpen;
	private boolean justEntered;
	
	public PromotionAdAvatar ad;
	
	/**
	 * Cached result of kLeavingState(); stays null until the reflective lookup succeeds.
	 */
	private static Avatar.AvatarState kLeavingState_ = null;
	
	private PromotionAdDialogView currentlyShowingDialog;
	
	/**
	 * Resolves the state constant by name through reflection: "Dead" in RPG story builds,
	 * "Leaving" otherwise. Once found it is cached, so a later change of story flag is not seen;
	 * if the lookup throws, null is returned and the lookup is tried again on the next call.
	 */
	public static Avatar.AvatarState kLeavingState()
	{
		if (kLeavingState_ == null) 
		{
			String aStateName;
			if (AppBase.RPG_STORY()) {
				aStateName = "Dead";
			} else {
				aStateName = "Leaving";
			}
			try {
				kLeavingState_ = (Avatar.AvatarState)Avatar.AvatarState.class.getField(aStateName).get(null);
			} catch (Exception un) {
			}
		}
		return kLeavingState_;
	}
	
	/**
	 * Starts hidden and already marked as arrived, so it does not move until enter() places it.
	 */
	public PromoterAvatar()
	{
		super();
		this.setHide(true);
		this.reachedDestination = true;
	}
	
	public PromoterAvatar(PromotionAdAvatar ad_)
	{
		super();
		this.ad = ad_;
		currentlyShowingDialog = null;
	}
	
	@Override
	public void randomizeType()
	{
		// RPG builds take the avatar type from the ad; with no ad, itemId is left as it was.
		if(AppBase.RPG_STORY())
		{
			if(this.ad != null)
			{
				this.itemId = this.ad.avatarId;
			}
		}
		else
		{
			super.randomizeType();
		}
	}
	
	@Override
	public void dealloc()
	{
		ad = null;
		if (currentlyShowingDialog != null) {
			currentlyShowingDialog.dismiss();
			currentlyShowingDialog = null;
		}
	}
	
	@Override
	public boolean walking()
	{
		return true;
	}
	
	public boolean active()
	{
		return true;
	}
	
	@Override
	public boolean isTappable()
	{
		return true;
	}
	
	@Override
	public void tapped()
	{
		// In fashion story builds a tap is ignored while the order selection handler has both a
		// harvest cell and an order slot view set; any reflection failure is swallowed and the tap
		// goes on.
		if (AppBase.FASHION_STORY()) {
			try {
				Class<?> anOrderSelectionHandlerClass = Class.forName("com.belratix.app.controllers.helpers.FashionOrderSelectionHandler");
				Object anOrderSelectionHandlerInstance = anOrderSelectionHandlerClass.getMethod("instance").invoke(null);
				if (anOrderSelectionHandlerClass.getField("harvestCell").get(anOrderSelectionHandlerInstance) != null && 
					anOrderSelectionHandlerClass.getField("currentOrderSlotView").get(anOrderSelectionHandlerInstance) != null) {
					return;
				}
			} catch (Exception un) {
			}
		}
		if (ad != null && ad.dialog != null) {
			ViewUtil.dontShowDialogsUntil = 0;
			currentlyShowingDialog = new PromotionAdDialogView(CallCenter.getGameActivity(), ad.dialog);
			// Passing this as the delegate makes dialogDidClose switch the avatar to the leaving
			// state once the dialog closes.
			currentlyShowingDialog.show(this);
			
			// Clearing ad keeps a second tap from opening the dialog again.
			ad = null;
		}

		// drop the current avatar ad from the config
		StormHashMap adconfig = GameContext.instance().ads.getDictionary("avatar");
		// The first queued avatar ad is removed on every tap that gets this far, even when no
		// dialog was shown.
		List<?> ads = adconfig.getArray("ads");
		if (ads.size() > 0) {
			ads.remove(0);
		}
		GameController.instance().sawPromotionAd();
	}
		
	public void goAway() {
		this.reset();
		this.setHide(true);
		this.refreshView();
		this.clearAssociatedView();
	}
	
	@Override
	public boolean act()
	{
		// While Fresh the avatar wanders on its own and super.act() is skipped; every state other
		// than Fresh and leaving goes to the base behaviour.
		if(this.state == AvatarState.Fresh || this.state == kLeavingState())
		{
			if(this.state == kLeavingState())
			{
				this.walkOut();
			}
			else
			{
				if(this.state == AvatarState.Out)
				{
					if(doorIsOpen)
					{
						this.closeDoor();
					}
				}
				else
				{
					if(this.reachedDestination)
					{
						// The door opened by enter() is closed the first time a new destination is
						// picked after entering.
						if(this.justEntered)
						{
							this.justEntered = false;
							this.closeDoor();
						}
						this.reachedDestination = true;
						this.stepProgress = 0.0f;
						this.pickNewPromotionDestination();
					}
				}
			}
			
			return false;
		}
		
		return super.act(); 
	}

	
	@Override
	public void setHide(boolean hide_)
	{
		// Closing first means hiding does not leave a wall tile open behind the avatar.
		if(hide_ && doorIsOpen)
		{
			this.closeDoor();
		}
		
		super.setHide(hide_);
	}
	
	/**
	 * Returns true only when the avatar enters through a wall door; the zoo and RPG branches, a
	 * missing door and a non-Fresh state all return false.
	 */
	public boolean enter()
	{		
		if(Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE) != null)
		{
			if(this.state == AvatarState.Fresh)
			{
				Board aBoard = this.associatedBoard();
				WallFeature aWallFeature = (WallFeature)aBoard.boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
				Wall.RestaurantDoor aDoor = aWallFeature.findARandomUsableDoor();
				if (aDoor != null)
				{
					// Storing the door's location lets walkOut and closeDoor find the same door
					// later.
					doorLocation = aWallFeature.locationForDoor(aDoor);
					
					x = doorLocation.x;
					z = doorLocation.z;
					
					this.openDoorToEnter(true);
					this.randomizeType();
					this.setHide(false);
					this.justEntered = true;
					this.refreshView();
					
					return true;
				}
				else
				{
					this.setHide(true);
				}
			}
		} 
		else 
		{
			if (AppBase.ZOO2_STORY()) {			
				Board currentBoard = GameContext.instance().currentBoard();
				// The zoo branch needs a path finder and a public allRoads field on the board
				// whose size() is above zero; a missing field or a failed call counts as invalid.
				boolean valid = true;
				if (currentBoard.pathFinder() == null) {
					valid = false;
				} else {
					try {
						Field allRoadsField = currentBoard.getClass().getField("allRoads");
						Object allRoads = allRoadsField.get(currentBoard);
						if (allRoads == null) {
							valid = false;
						} else if ( (Integer)allRoads.getClass().getMethod("size").invoke(allRoads) <= 0) {
							valid = false;
						}
					} catch (Exception e) {
						valid = false;
					}
				}
				if (!valid) {
					this.setHide(true);
					this.state = AvatarState.Out;
					this.refreshView();
					this.clearAssociatedView();
				} else {
					try {
						// enterZoo is looked up as a public method on the runtime class; if none
						// exists or the call fails, the avatar is still shown.
						this.getClass().getMethod("enterZoo").invoke(this);
					} catch (Exception e) {
						// do nothing
					}
					this.setHide(false);
					this.refreshView();
				}
			} else if (AppBase.RPG_STORY()) {
				this.randomizeType();
				try
				{
					// randomizePosition is invoked the same way, with any failure ignored.
					this.getClass().getMethod("randomizePosition").invoke(this);
				}
				catch(Exception e)
				{
					
				}
				this.action = "Walk";
				this.setHide(false);
				this.refreshView();
			}
		}
		return false;
	}
	
	/////////////
	// Walk Out
	
	@Override
	public boolean walkOut()
	{
		// Acts only in the leaving state and then returns true; any other state returns false.
		if(this.state == PromoterAvatar.kLeavingState())
		{
			if(Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE) != null && doorLocation != null)
			{
				this.setHide(false);
				this.reachedDestination = false;
				this.stepProgress = 0.0f;
				boolean pathFound = this.setPath(Vertex.make(this.x, 0.0f, this.z), this.doorLocation, this.associatedBoard().pathFinder());
								
				// An avatar already standing on the door turns to the leaving orientation at once;
				// when no path is found it is marked as arrived so it does not try to walk.
				if(doorLocation.x == x && doorLocation.z == z)
				{
					this.reachedDestination = true;
					this.openDoorToEnter(false);
				}
				else
				{
					if(!pathFound)
					{
						this.reachedDestination = true;
					}
				}
				this.state = AvatarState.WalkingOut;
			}
			else
			{
				// With no wall feature or no recorded door, the avatar disappears at once instead
				// of walking out.
				this.setHide(true);
				this.state = AvatarState.Out;
				this.refreshView();
				this.clearAssociatedView();
			}
			return true;
		}
		
		return false;
	}
		
	@Override
	public void openDoorToEnter(boolean open_)
	{
		BoardFeature feature = Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
		if(feature != null)
		{
			WallFeature wallFeature = (WallFeature)feature;
			Wall wallx = wallFeature.wallx();
			Wall wallz = wallFeature.wallz();
			
			Item i = null;
			if(wallx != null)
			{
				// The decoration at the avatar's column of the x wall decides the wall: a door
				// item with z at 0 means the x wall, anything else the z wall. open_ only picks
				// the orientation (0 or 1 entering, 2 or 3 leaving); the tile is set open either
				// way. For x 3.0, z 0.0 and a door item at column 3, entering gives orientation 0
				// and opens tile 3 of the x wall.
				i = Item.loadById(wallx.getDecorationItemId((int)(this.x)));
			}
			if(this.z == 0.0f && i != null && i.isDoor())
			{
				this.avatarOrientation = open_ ? 0 : 2;
				
				if(wallx.getWallTile((int)this.x) != null)
				{
					wallx.getWallTile((int)this.x).setOpenDoor(true);
					wallx.refreshView();
				}
			}
			else
			{
				this.avatarOrientation = open_ ? 1 : 3;
				
				if(wallz.getWallTile((int)this.z) != null)
				{
					wallz.getWallTile((int)this.z).setOpenDoor(true);
					wallz.refreshView();
				}
			}
			
			this.doorIsOpen = true;
		}
	}
	
	/**
	 * Every state uses the walk textures.
	 */
	public String texturesActionKeyForCurrentState()
	{
		return "walk";
	}
	
	@Override
	public void closeDoor()
	{
		// Uses the stored doorLocation, not the current position, so the door the avatar came in
		// by is closed even after it has moved.
		WallFeature wallFeature = (WallFeature)Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
		if(wallFeature != null)
		{
			Wall wallx = wallFeature.wallx();
			Wall wallz = wallFeature.wallz();
			
			Item i = Item.loadById(wallx.getDecorationItemId((int)doorLocation.x));
			if(doorLocation.z == 0.0f && i != null && i.isDoor())
			{
				if(wallx.getWallTile((int)doorLocation.x) != null)
				{
					wallx.getWallTile((int)doorLocation.x).setOpenDoor(false);
					wallx.refreshView();
				}
			}
			else
			{
				if(wallz.getWallTile((int)doorLocation.z) != null)
				{
					wallz.getWallTile((int)doorLocation.z).setOpenDoor(false);
					wallz.refreshView();
				}
			}
			
			this.doorIsOpen = false;
		}
	}
	
	@Override
	public void dialogDidClose(View sender) 
	{
		// The next act() sees the leaving state and calls walkOut().
		state = kLeavingState();
		currentlyShowingDialog = null;
	}
	
	///////////////////////////
	// New Transitional Method
	
	private PathFinder pathFinder()
	{
		return GameContext.instance().currentBoard().pathFinder();
	}
	
	private void pickNewPromotionDestination()
	{
		Board currentBoard = GameContext.instance().currentBoard();

		// board size in tiles
		int boardWidth = currentBoard.width/120;
		int boardHeight = currentBoard.height/120;
		
		int loopCutoff = 100;
		// try to find a place inside the board
		do
		{
			float tx = (float)(Math.random() * boardWidth);
			float tz = (float)(Math.random() * boardHeight);
			// The pre-decrement and short-circuit allow at most 99 setPath attempts: when
			// loopCutoff reaches 0 the loop ends without trying again.
			if(--loopCutoff == 0 || this.setPath(Vertex.make(this.x, 0, this.z), Vertex.make(tx, 0, tz), pathFinder())) 
			{
				break;
			}
		} while(true);
		if(this.path.points != null && this.path.points.size() >= 1) 
		{
		    // The final point of the found path is dropped, so the walk ends at the point before
		    // it.
		    this.path.points.remove(this.path.points.size() - 1);
		}
		// Marking not arrived starts the walk; act() picks a new destination once it is reached.
		this.reachedDestination = false;
	}
	
	@Override
	public boolean isPromoter() {
		return true;
	}
	
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		// Pairs this model with a PromoterAvatarDriveStar bound to it.
		return new PromoterAvatarDriveStar(this);
	}
}
