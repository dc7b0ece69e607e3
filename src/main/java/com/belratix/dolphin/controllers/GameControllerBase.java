/*
 * Runs the per-frame game logic and the board-switching flow for the game scene. Each frame it
 * fires the inherited timed selectors and prunes the invalid ones, checks for level-ups, starts a
 * timed re-login or ad refresh, and shows the message center once after loading. Incoming game
 * data passes through preUpdateGameData and then postUpdateGameData. That second step notifies
 * delegates registered per data key and calls switchToNewBoard when Board.currentBoard() no longer
 * matches displayedBoard. Taps are resolved to avatars by casting a camera ray against their
 * billboards, and a promoter avatar can be spawned from ad data.
 */
package com.belratix.dolphin.controllers;

import android.graphics.Point;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MessageCenterActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Avatar;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.view.ItemDetailsView;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.MusicController;
import com.belratix.base.controllers.RootGameController;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.FpsTracker;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.model.CurrentBoardType;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.model.PromoterAvatar;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.particleSys.ParticleSystem;
import com.belratix.dolphin.promotion.model.PromotionAdAvatar;
import com.belratix.dolphin.promotion.model.PromotionAdBillboardModel;
import com.belratix.dolphin.view.NeighborVisitBonusView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GameControllerBase extends RootGameController
{
	/**
	 * Cleared by resetAvatars whenever avatars are reset.
	 */
	public boolean hostAvatarAdded;
	/**
	 * System.nanoTime stamp written by sawPromotionAd and compared against the current nanoTime in
	 * needsPromotionAd.
	 */
	private long lastPromotionClickTime;
	
	/**
	 * Sizes the shared scene to BoardManager's allowed bounding box and sets its zoom and bounds
	 * limits. It also creates knownAvatars and the delegate map, which resetAvatars, avatarAtPoint
	 * and registerPostGameDataUpdateDelegate read without null checks.
	 */
	protected GameControllerBase()
	{
		       DriveEngine.currentScene.resize((int)BoardManager.instance().allowedBoundingBox().width, (int)BoardManager.instance().allowedBoundingBox().height);
		       DriveEngine.currentScene.setZoomMinByRatio(.255f);
		       DriveEngine.currentScene.setMinBoundsModifier(3.0f);
		        
			        knownAvatars = new ArrayList<Avatar>();			                
	                postGameDataUpdateDelegates = new HashMap<String, List<PostGameDataUpdateDelegate>>();	              
	}		
	
	private long updates = 0;
	/**
	 * Counts frames since the last switchToNewBoard, which resets it to 0. performTimedOutLogin
	 * refuses to run until it reaches 300.
	 */
	public long totalUpdates;
    private long reportTime = 0;
 
    /**
     * Set once the message-center check has run. It is reset whenever a timed re-login starts, so
     * the check runs again after that login.
     */
    private boolean messageCenterShownBefore = false;
    /**
     * Becomes true after processLoginResponse has started QuestManager, so later logins do not
     * start it again.
     */
    public Boolean questManagerStarted = false;
    @Override
	public void updateGameState(double dt)
	{
		super.updateGameState(dt);
		  
		   // Rewards already collected are cleared from the drive star before any other work in
		   // the frame.
		   InteractiveReward.instance().interactiveRewardDriveStar().removeCollectedRewards();
		              
                   totalUpdates++;

                   MusicController.instance().handleFrame(dt);
                                      
                   // The pass holds the timedSelectors lock, so other threads cannot change the
                   // list while it is being walked and pruned.
                   synchronized (timedSelectors) {
                       // The length is read once. If the list grows during the pass, the new
                       // selectors are not fired until the next frame.
                       int len = timedSelectors.size();
   
                       for ( int count=0; count<len; ++count ) {
                          
                           GameLoopTimerSelector gameLoopTimerSelector = timedSelectors.get(count);
                           // Null entries and invalidated entries are skipped here. Only valid
                           // entries get a chance to fire.
                           if ( gameLoopTimerSelector != null && gameLoopTimerSelector.isValid ) {
                               gameLoopTimerSelector.fireIfReady();
                           }
                       }
    
                       // Clean up invalidated selectors
                       Iterator<GameLoopTimerSelector> it = timedSelectors.iterator();
                       // Invalid selectors are removed in a second pass through the iterator so
                       // the indexed loop above is not disturbed. A selector that invalidates
                       // itself while firing is removed in the same frame.
                       while ( it.hasNext() ) {
                           GameLoopTimerSelector del = it.next();
                           if ( !del.isValid ) {
                               // Eliminate from the list
                               it.remove();
                           }
                       }
                   }
                   
                   
              // Runs every frame, so the level-up message appears on the first frame after
              // userInfo reports a higher level.
              checkIfUserLeveledUp(); // Check to see if the user leveled up
              
              GameContext gc = GameContext.instance();
              AppConstants appConstants = gc.appConstants;
              
              int loginTimeout = appConstants.loginTimeout;
              // A loginTimeout of 0 disables timed re-login. performTimedOutLogin checks the same
              // condition again along with its own guards.
              if(loginTimeout != 0 && gc.secondsSinceLastLogin() > loginTimeout)
              {
                  if (performTimedOutLogin())
                  {
                    this.messageCenterShownBefore = false;
                  }
              }
              
              int adsTimeout = appConstants.adRefreshSeconds;
              // A value of 0 or less disables ad refresh. The timestamp is updated before the
              // request, so the next request waits a full interval whether or not this one
              // succeeds.
              if (adsTimeout > 0 && gc.secondsSinceLastGetAds() > adsTimeout)
              {
                gc.updateAdsTime();
                performTimedOutAdRequest();
              }
              
              ActionQueue.instance().refreshView();
              
              // The flag is set before the setting is read. The message-center check therefore
              // runs at most once per login, even when showMessageCenterAtLogin is off. It waits
              // until loading has finished and no processing overlay is showing.
              if (!this.messageCenterShownBefore && AppBase.hasLoaded && !ViewUtil.isProcessingShowing())
              {
                this.messageCenterShownBefore = true;
                if (appConstants.showMessageCenterAtLogin) {
                  MessageCenterActivity.fetchAll();
                  if (MessageCenterActivity.hasNewMessages())
                  {
                    AppBase.jumpToPage("MessageCenterViewController", 0, 0, 0);
                  }
                } 
              }
	}
	
	 @Override
	    protected void gameDidResume() {
	        super.gameDidResume();
	        // Refreshes the installed-binary list on resume, the same call made by
	        // applicationDidBecomeActive.
	        QuestManager.instance().getInstalledBinaryList();
	    }

	
	/**
	 * Returns true only when a re-login was actually started. Example: loginTimeout 600 and 601
	 * seconds since the last login, with the network up, a home board, the game activity in front,
	 * no tutorial and at least 300 frames since the last board switch. Any failed guard returns
	 * false and nothing changes.
	 */
	protected boolean performTimedOutLogin()
	{
        GameContext gc = GameContext.instance();
		if (gc.appConstants.loginTimeout != 0 && gc.secondsSinceLastLogin() > gc.appConstants.loginTimeout)
        {
            if(AppBase.isNetworkAlive && !gc.isCurrentBoardForeign() &&
                    AppBase.instance().currentActivity() == CallCenter.getGameActivity() &&
                    !TutorialParser.instance().isUserInTutorial() && totalUpdates >= 300L)
            {
                // The processing overlay stays up until login completes. On a failed save,
                // receiveSaveFarmStateResponse clears it.
                ViewUtil.setProcessing(true);
                
                //send login, but first re-sync the farm
                flushPendingStateChanges();
                
                // The login time is refreshed immediately, so the next frame's timeout check in
                // updateGameState does not start a second login while this one is in flight.
                GameContext.instance().updateLoginTime();
                // Pending changes are saved first and the login follows in the save response. With
                // nothing to save, the login is sent directly.
                if(gc.hasChangeEvents())
                {
                    StormApi.instance().applyChanges(new StormApiRequestDelegate() {
                        @Override
						public void apiCalledWithResult(StormHashMap userData)
                        {
                                GameControllerBase.this.receiveSaveFarmStateResponse(userData);
                        }
                    });
                }
                
                else
                {
                    AppBase.instance().login();
                }
               
                return true;
            }
        }
		return false;
	}
		
	/**
	 * On any failure (the call failed, no result, or success false), hands the result to AppBase
	 * and drops the processing overlay. On success it continues the re-login sequence.
	 */
	protected void receiveSaveFarmStateResponse(StormHashMap resultDict)
	{	    

	    if (!StormApi.callSucceeded( resultDict ) || resultDict == null || !resultDict.getBoolean("success")) {
            AppBase.instance().receiveSaveFarmStateResponse(resultDict);
            ViewUtil.setProcessing(false);
	    } else {
	           AppBase.instance().login();	           
	    }
	}
	
	//TRICKY  - LVL 1 is allowed when this is a story game
	public int level;
	/**
	 * Example: level 4 and userInfo reports 5. Pending experience rewards are collected, level
	 * becomes 5, expansions and farm size are refreshed, the level-up message is shown, and the
	 * method returns true. A lower level, or a level below the minimum (2, or 1 in RPG story
	 * games), is simply recorded.
	 */
	public boolean checkIfUserLeveledUp()
	{
        boolean leveledUp = false;
    
        int newLevel = GameContext.instance().userInfo.getLevel();
        int minLevelToShowLevelUpMessage = 2;
        if (AppBase.RPG_STORY()) {
            minLevelToShowLevelUpMessage = 1;
        }
        if (newLevel > level && newLevel >= minLevelToShowLevelUpMessage && level != 0) {         
            InteractiveReward.instance().instantlyCollectAll(InteractiveReward.RewardType.Experience);
            level = newLevel;            
            OnBoardExpansion.instance().refreshView();
            updateFarmSize();
            CallCenter.getGameActivity().showLevelUpMessage(level);
            leveledUp = true;
        } else {           
            level = newLevel;            
        }
    
        return leveledUp;       
	}
	
	/**
	 * Set by switchToNewBoard to whether the displayed board has an incomplete user expansion.
	 */
	public boolean hasIncompleteExpansion;

	/**
	 * Maps a game data key to its subscribers. postUpdateGameData notifies the subscribers of each
	 * key present in an update.
	 */
	private Map<String,List<PostGameDataUpdateDelegate>> postGameDataUpdateDelegates;
	public ArrayList<Avatar> knownAvatars;
	/**
	 * The single promoter avatar. addAvatarToWorld creates it and resetAvatars tears it down.
	 * promotionAvatarsCanSpawn requires it to be null.
	 */
	protected PromoterAvatar promoterAvatar;

	
	public boolean placingWallItems;
	public boolean placingGroundTile;
	
	public void checkForUpdatedFrame()
	{
		// Refreshes only the cells whose item reports updatesFrame, leaving static cells
		// untouched.
		for (Cell aCell : Board.currentBoard().getCells()) 
        {
            if (aCell.getItem().updatesFrame()) 
            {
                aCell.refreshView();
            }
        }
	}
	
	/**
	 * Run once per second by a game-loop selector. The same frame-rate sample feeds the FPS
	 * tracker, the optional on-screen display and the particle throttle.
	 */
	public void updateFramePerSec()
	{
				 float frameRate = CallCenter.getGameActivity().glview.getCurrentFrameRate();
				 FpsTracker.instance.addSample(frameRate);
				 if(ConfigManager.instance().boolValue("SHOW_FPS"))
				 {
				     CallCenter.getGameActivity().getGLView().setFrameRate(frameRate);
            	 }
				 
				 ParticleSystem.instance.updateGlobalParticleThrottle(frameRate);
	}
	
	/////promotion avatar based stuff//////
    public boolean needsPromotionAd()
    {
      long ms = System.nanoTime();
      
      GameContext gc = GameContext.instance();
      
      // ms holds a nanoTime difference. Dividing by 1,000,000 and then by 1000 gives whole
      // seconds. Example: 125.7 s elapsed becomes 125, and with crossPromoteInterval 120 this
      // returns true.
      return (ms - lastPromotionClickTime) / 1000000 / 1000 > gc.appConstants.crossPromoteInterval;
    }

    public void sawPromotionAd()
    {
      // Restarts the cross-promotion interval checked by needsPromotionAd.
      lastPromotionClickTime = System.nanoTime();
    }
	
	@Override
	public void setupGameLoopTimer()
	{
		// The base selectors are registered first. Each name given here is the key that
		// removeGameLoopTimerSelector uses, as endTutorial shows.
		super.setupGameLoopTimer();
		
		// Drains queued touch input. Among the selectors here it has the smallest second number.
		addGameLoopTimerSelector( GameLoopTimerSelector.timerSelector( "GameInputHandler.processInputQueue()", new Runnable() {
            public void run() {
                GameInputHandler.instance().processInputQueue();
            }
        }, 0.0, 0.02, true ) );
	
	
	 addGameLoopTimerSelector( GameLoopTimerSelector.timerSelector( "GameController.handleActionQueue()", new Runnable() {
         public void run() {
             GameController.instance().handleActionQueue();
         }
     }, 0.0, 0.2, true ) );
	 
    // The board is checked for null because this selector can fire before any board exists.
    addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("Board.checkForUpdatedFrame()", new Runnable() {
        public void run() {
            if (Board.currentBoard() != null) {
                Board.currentBoard().checkForUpdatedFrame();
            }
        }
    }, 0.0, .95, true));
    
	
	 addGameLoopTimerSelector( GameLoopTimerSelector.timerSelector( "GameController.updateDetailsView()", new Runnable() {
         public void run() {
             GameController.instance().updateDetailsView();
         }
     }, 0.0, 1.0f, true ) );
                
                
	 addGameLoopTimerSelector( GameLoopTimerSelector.timerSelector( "App.saveFarmStateToServer()", new Runnable() {
         public void run() {
             AppBase.instance().saveFarmStateToServer();
         }
     }, 0.0, 3.0f, true ) );
                

	// The only selector here whose first number is 1.0 rather than 0.0.
	addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector(                     "GameController.addAvatarToWorld()", new Runnable() {
        public void run() {
            GameController.instance().addAvatarToWorld();
        }
        }, 1.0, 1.0f, true));
	
	addGameLoopTimerSelector( GameLoopTimerSelector.timerSelector( "GameController.updateFramePerSec()", new Runnable() {
        public void run() {
            GameController.instance().updateFramePerSec();
        }
    }, 0.0, 1.0f, true ) );
	}
	
	public void applicationDidBecomeActive()
	{
		QuestManager.instance().getInstalledBinaryList();		
	}
	
	public void startTutorial()
	{
		 // Registers the tutorial tick under a name that endTutorial must match exactly to remove
		 // it.
		 addGameLoopTimerSelector( GameLoopTimerSelector.timerSelector( "TutorialParser.tick()", new Runnable() {
             public void run() {
                 TutorialParser.instance().tick();
             }
         }, 0.0, 1.0f, true ) );            
	}

    public void endTutorial()
    {       
        removeGameLoopTimerSelector("TutorialParser.tick()");
    }
	
	public void updatePlayerAvatar()
	{
		 resetAvatars();
	}
	
	public void handleActionQueue()
	{
		ActionQueue.instance().handleFrame();
	}
	public void updateDetailsView()
	{
		CallCenter.getGameActivity().updateDetailsView();
	}
	@Override
	public void flushPendingStateChanges()
	{
		// After the base flush, every queued action is completed at once on the UI thread.
		super.flushPendingStateChanges();
		AppBase.runOnUiThread(new Runnable() {						
			@Override
			public void run() {
				ActionQueue.instance().instantlyCompleteQueue();				
			}
		},true);			
	}

	  /**
	   * Expects Board.currentBoard() to already be the foreign board. On success it resets
	   * avatars, flushes pending changes, marks the board type as Foreign and switches to the
	   * board. It then records the visit, applies any neighbor visit bonus and shows a hint. On
	   * failure it shows an error dialog and completes the tutorial step.
	   */
	  public void receiveForeignBoardResponse(StormHashMap result)
	  {
	    if (result.getBoolean("success"))
	    { 
	      resetAvatars();
	      flushPendingStateChanges();
	      if(CallCenter.getGameActivity().marketTabMode)
		  {
		     CallCenter.getGameActivity().hideMarketTabMode();
		  }
	      
	      GameContext.instance().setBoardType(CurrentBoardType.Foreign);
	      
	      Board foreignBoard = Board.currentBoard();
	      
	      switchToNewBoard(foreignBoard, false);
	      
	      CallCenter.getGameActivity().showFriendMenu();        
	      CallCenter.getGameActivity().setMode(0);	        	     
	      
	      QuestManager.instance().visitProfile(GameContext.instance().foreignProfileInfo);
	      
	      StormHashMap neighborVisitBonusHashMap = result.getDictionary("neighborVisitBonus");
	      // The bonus dictionary is optional in the response.
	      if (neighborVisitBonusHashMap != null) {
	          applyNeighborVisitBonus(neighborVisitBonusHashMap);
	      }
	      	      
	      CallCenter.getGameActivity().showInfoMessage(R.string.tap_to_water, 0, 3);
	    }
	    else 
	    {
	      MessageDialogView.getView(AppBase.instance().currentActivity(), 
	                R.drawable.header_failure, 
	                CallCenter.getGameActivity().getResources().getString(R.string.error_board_not_load),
	                null,0,null).show();
	      TutorialParser.instance().complete();
	      
	    
	  }
	}
	/**
	 * The game-loop timer starts only after the current board is in the world and the tutorial UI
	 * has been updated.
	 */
	public void loadGame()
	{
		Board currentBoard = Board.currentBoard();
		
        GameController.instance().switchToNewBoard(currentBoard, false);
		
		
		if (TutorialParser.instance().isUserInTutorial()) {
            TutorialParser.instance().updateTutorialUI();
        }
		timer.start();

	}
	
	
	/**
	 * The board currently added to the world. postUpdateGameData compares it with
	 * Board.currentBoard() to detect a change.
	 */
	public Board displayedBoard;
	
	 public void switchToNewBoard(Board newBoard) {
	        switchToNewBoard( newBoard, false );
	    }
	 
	 public void switchToNewBoard(final Board newBoard, final boolean saveCamera) {
	        
		 	// Resetting the frame count holds off timed re-login for 300 frames on the new board.
		 	totalUpdates = 0;
		 	
	        InteractiveReward.instance().instantlyCollectAll();
	        CallCenter.getGameActivity().hideInfoMessageInstantly();
	        
	        // Avatars are reset before the old board is removed, so none of them stays tied to it.
	        resetAvatars();

	        if ( displayedBoard!=null) {
	            removeBoardFromWorld( displayedBoard );
	        }
	        
	        // Only reset to the default state once the game data has loaded
	        if (AppBase.hasLoaded) {
	            setToDefaultState();
	        }

	   
	        // Any touch in progress, the cursor's attached cell and the selection are cleared.
	        // Otherwise they would refer to cells of the old board.
	        GameInputHandler.instance().cancelTouch();
	        Cursor.instance().setAttachedCell( null );

	       
	        selectedCell = null;
	        ConfirmModel.instance().removeSuggestion();

	        // The new board is prepared and its road cells updated before it becomes
	        // displayedBoard and is added to the world.
	        newBoard.prepare();
	        newBoard.updateRoadCells();
	        displayedBoard = newBoard;
           
	        Board.currentBoard().getLand().refreshView();
        	
	        Vertex point = Vertex.make();
	        point.setWithServerPoint(displayedBoard.boundingBox().width, 0,  displayedBoard.boundingBox().height);

	        // Resize the scene to the new board on the GL thread
	        AppBase.runOnGLThread(new Runnable () {
	        	 // The runnable builds its own Vertex from point when it is created on this
	        	 // thread, and reads that Vertex later on the GL thread.
	        	 Vertex point_ = Vertex.make(point);

	        public void run() {
				   DriveEngine.currentScene.resize((int)point_.x, (int)point_.z);
					  
					 DriveEngine.currentScene.updateZoom();					  
				}});
	
	        addBoardToWorld( newBoard );

	        // Read after the board is added, so it reflects the newly displayed board.
	        hasIncompleteExpansion = displayedBoard.incompleteUserExpansion() != null;

	        CallCenter.getGameActivity().refreshHeader();
	        
	        CallCenter.getGameActivity().immediatelyHidePromotionMenu();
	      
	        ItemDetailsView.instance().update( null );
	        
	        TutorialParser.instance().farmVisited();	        
	        CallCenter.getGameActivity().updateNoticeButton();	        
	        CallCenter.getGameActivity().updateNeighborGiftingButton();
	        
	        // Resizes the scene to the expansion bounds, which can be smaller than the full board
	        // bounds used above.
	        updateFarmSize();

	        PromotionAdBillboardModel.instance().refreshView();
	        		       
	        OnBoardExpansion.instance().reset();
	        OnBoardExpansion.instance().refreshView();

	        // Runs last, once the board, header and expansions are all in place.
	        TutorialParser.instance().resumeTutorialIfNeeded();
	    }
	 

	    public void addBoardToWorld(Board newBoard) {
	        // With an empty item catalogue the board is not added or drawn at all.
	        if (GameContext.instance().items.size() != 0) {
	            newBoard.addToWorld();
	            newBoard.refreshView();
	        }
	    }

	    public void removeBoardFromWorld(Board board) {
	        board.removeFromWorld();
	        board.clearAssociatedView();
	    }

	    public void setToDefaultState() {
	        ConfirmModel.instance().reset();
	    }

	    public Cell selectedCell;
	    
	    public void setSelectedCell(Cell newCell) {
	    	  GameActivity activity = CallCenter.getGameActivity();
		      // Re-selecting the same cell skips the refresh but still reaches the details-view
		      // update below.
		      if (selectedCell != newCell) {
		            Cell oldSelectedCell = selectedCell;
		            // The tutorial can veto a selection, and a veto clears the selection entirely.
		            // Both the old and the new cell are refreshed so each redraws its selected
		            // state.
		            if (TutorialParser.instance().selectCellAllowed(newCell)) {
		                selectedCell = newCell;
		                if (selectedCell != null){
		                    selectedCell.refreshView();
		                }
		            } else {
		                selectedCell = null;
		            }
		            if (oldSelectedCell != null){
		                oldSelectedCell.refreshView();
		            }
		     }
		     if (selectedCell == null) {
		            ItemDetailsView.instance().hide();
		            ItemModifyView.instance().hide();
		     } else if (activity.mode != 10 && activity.mode != 8 &&
		                (!GameContext.instance().isCurrentBoardForeign() ||
		                  (selectedCell != null && selectedCell.getItem() != null && !selectedCell.getItem().isAnimal()))) {

		            ItemDetailsView.instance().update(selectedCell,GameContext.instance().isCurrentBoardForeign());
		            ItemDetailsView.instance().show();
		            
		     }

	    }
	    
	    public void playTapSoundIfNeeded( Cell parm )
	    {

	    }

	    public void preUpdateGameData(StormHashMap gameData)
	    {
	        // The first call only starts the tutorial tick when needed. The cleanup branch runs
	        // from the second call onward.
	        if (firstPre) {
	            if (TutorialParser.instance().isUserInTutorial()) {
	                startTutorial();

	            }
	            firstPre = false;

	        } else {
	            if (gameData != null && gameData.containsKey("userInfo")) {
	                InteractiveReward.instance().cancelAll();
	            }
	            // Clear the selected cell if we switch out boards
	            if (gameData != null && (gameData.get("board") != null || (AppBase.RPG_STORY() && gameData.get("currentArea") != null))) {
	                selectedCell = null;
	                ConfirmModel.instance().removeSuggestion();
	            }
	        }
	    }
	    
	    /**
	     * gameData must not be null, because keys are read from it directly.
	     */
	    public void postUpdateGameData( StormHashMap gameData )
	    {	    	        
	    	UserInfo userInfo = GameContext.instance().userInfo;
	        userInfo.setExperience(userInfo.experience);
	        
	        if(gameData.get("availableGameApps") != null)
	        {
	        	 CallCenter.getGameActivity().refreshTeamLavaButton();
	        }

	        // The sale flag is recomputed before delegates run, so they see the updated store
	        // state.
	        postUpdateGameDataForced(gameData);

	        // Notify delegates that new data is available
	        for(String dataName : postGameDataUpdateDelegates.keySet())
	        {	            
	            
	            // A delegate is notified only when its key is present with a non-null value, and
	            // it receives the key name.
	            if ( gameData.get( dataName ) != null ) {
	                Iterator<PostGameDataUpdateDelegate> delegateIterator = postGameDataUpdateDelegates.get(dataName).iterator();
	                while (delegateIterator.hasNext()) {
	                	PostGameDataUpdateDelegate delegate = delegateIterator.next();
	                    delegate.gameDataDidUpdate(dataName);
	                } 
	            }
	        }
	        
	        Board newCurrentBoard = Board.currentBoard();
	        // BoardManager is reset before the switch. AppBase.hasLoaded is passed as saveCamera.
	        if (displayedBoard != newCurrentBoard && newCurrentBoard != null) {
	            BoardManager.instance().reset();
	            
	            boolean loginAnimate = AppBase.hasLoaded;

	            switchToNewBoard( newCurrentBoard, loginAnimate );
	        }
	    }
	    
	    public void postUpdateGameDataForced(StormHashMap gd)
	    {
	    	 // Recomputed only when products are known and the update carries the products key.
	    	 // Example: discounts [0, 15] set the flag true. Otherwise the flag keeps its previous
	    	 // value.
	    	 if (GameContext.instance().androidMarketProductInfos != null && GameContext.instance().androidMarketProductInfos.size() > 0) {
	             if (gd.get("androidMarketProductInfos") != null) {
	                 StoreManager.instance().setHasProductsOnSale(false);
	                 Iterator<ProductInfo> it = GameContext.instance().androidMarketProductInfos.iterator();
	                 while (it.hasNext()) {
	                     ProductInfo info = it.next();
	                     // The first non-zero discount is enough to set the flag, so the loop
	                     // stops there.
	                     if (info.discount != 0) {
	                         StoreManager.instance().setHasProductsOnSale(true);
	                         break;
	                     }
	                 }
	             }
	         }
	    }
	    


	    static private final long REPORT_CYCLE = 60000;


	    protected void updateFarmSize() {


	        // Find out the extent of the properties on the farm
	        Rect currentBoundingBox = BoardManager.instance().expansionBoundingBox();
           
	        Vertex point = Vertex.make();
	        point.setWithServerPoint(currentBoundingBox.width, 0,  currentBoundingBox.height);
	        point.snapToGrid();
	        
	        if ( (DriveEngine.currentScene.getGridWidth() != point.x) || (DriveEngine.currentScene.getGridHeight() != point.z) )
	        {
				   DriveEngine.currentScene.resize((int)point.x, (int)point.z);
	        }

	        PromotionAdBillboardModel.instance().refreshView();
	    }

	    public void processLoginResponse(StormHashMap result)
	    {	
	        // Resets confirmations and resizes the farm before quests start and the quest view is
	        // shown.
	        ConfirmModel.instance().reset();

	        updateFarmSize();


	        // On devices that are not high-end, these activities are added to the
	        // drawable-clearing list.
	        if (GameContext.instance().isHighEndDevice() == 0) {
	            AppConfig.activitiesThatClearDrawables.add("QuestMenuActivity");
	            AppConfig.activitiesThatClearDrawables.add("QuestPartActivity");
	            AppConfig.activitiesThatClearDrawables.add("CatalogActivity");
	            AppConfig.activitiesThatClearDrawables.add("SubcatalogActivity");
	        }

	        synchronized (questManagerStarted)
	        {
	        	if (questManagerStarted == false)
	            {
	                QuestManager.instance().start();
	                questManagerStarted = true;
	            }
	        }
	        
	        boolean isFirstLogin = true;
	        if (isFirstLogin)
	        {
	            resetCurrentZoomMinRatio();
	        }

	       CallCenter.getGameActivity().showQuestView(true);

	        // The login dialog appears only if dialogPending was already true. The first call
	        // without it just sets the flag.
	        if (AppBase.dialogPending) {
	            AppBase.instance().showDialogOnLogin( );
	        } else {
	            AppBase.dialogPending = true;
	        }
	    }
	    
	    protected void applyNeighborVisitBonus(StormHashMap neighborVisitBonusHashMap) {
	        if (neighborVisitBonusHashMap != null) {
	            // The amounts are added to the user's totals as they are. Example: cash 50 and
	            // experience 0 adds 50 cash and shows the dialog with the foreign profile's name
	            // and avatar. Zero values show the dialog only if forceToShowDialog is set.
	            int rewardCash = neighborVisitBonusHashMap.getInt("rewardCash");
	            int rewardExperience = neighborVisitBonusHashMap.getInt("rewardExperience");
	            GameContext gc = GameContext.instance();
	            UserInfo userInfo = gc.userInfo;
	            userInfo.cash += rewardCash;
	            userInfo.setExperience(userInfo.experience+rewardExperience);
	            
	            if(rewardCash > 0 || rewardExperience > 0 || neighborVisitBonusHashMap.getBoolean("forceToShowDialog")) {
	                String avatar = gc.foreignProfileInfo.avatar;
	                new NeighborVisitBonusView(AppBase.instance().currentActivity(), gc.foreignProfileInfo.name, rewardCash, rewardExperience, avatar).show();
	            }
	        }
	    }
	    
	    /**
	     * Subscribes a delegate to be notified when the named game data is updated.
	     * @param gameDataName name of the game data entry
	     * @param delegate
	     */
	    public void registerPostGameDataUpdateDelegate(String gameDataName,PostGameDataUpdateDelegate delegate) {
	        // A delegate already in the key's list is skipped by identity, so registering twice
	        // still gives one notification per update.
	        List<PostGameDataUpdateDelegate> existingArray = postGameDataUpdateDelegates.get(gameDataName);
	        if (existingArray != null) {
	            for (PostGameDataUpdateDelegate updateDelegate : existingArray) {
	                if (updateDelegate == delegate) 
	                    return;
	            }
	            existingArray.add(delegate);
	        } else {
	        	postGameDataUpdateDelegates.put(gameDataName, new ArrayList<PostGameDataUpdateDelegate>());
	        	List<PostGameDataUpdateDelegate> array = postGameDataUpdateDelegates.get(gameDataName);
	            array.add(delegate);
	        }
	    }
	    
	    public void unregisterPostGameDataUpdateDelegate(String gameDataName, PostGameDataUpdateDelegate delegate) {
	        // Removal uses the list's own equality check. An emptied list stays in the map, and
	        // postUpdateGameData just iterates it with no effect.
	        List<PostGameDataUpdateDelegate> array = postGameDataUpdateDelegates.get(gameDataName);
	        if (array != null) {
	            array.remove(delegate);
	        }
	    }

	    public void resetAvatars()
	    {
	        // Returns early only when there are no known avatars and there is also no promoter to
	        // tear down, or farm and city stories are in use.
	        if ((knownAvatars == null || knownAvatars.size() == 0) &&
	        	(AppBase.FARM_STORY() || AppBase.CITY_STORY() || promoterAvatar == null)) {
	            return;
	        }

	        for(Avatar avatar : knownAvatars)
	        {
	               avatar.reset();
	        }
	 
	        
	        hostAvatarAdded = false;
	        
	        
	        // Outside farm and city stories the promoter is sent away, its view cleared and its
	        // resources released. Nulling it lets promotionAvatarsCanSpawn allow a new one.
	        if (!AppBase.FARM_STORY() && !AppBase.CITY_STORY() && promoterAvatar != null) {
	        		promoterAvatar.goAway();
	        		promoterAvatar.clearAssociatedView();
	        		promoterAvatar.dealloc();
	        		promoterAvatar = null;  
	        }
	    }

	    public void addAvatarToWorld()
	    {
	      // Called every second by a game-loop selector. The tutorial guard and the farm/city
	      // guard return before the ad data is read.
	      if (!TutorialParser.instance().avatarsAllowed()) {
	          return;
	      }

	      if (AppBase.FARM_STORY() || AppBase.CITY_STORY()) {
	          return;
	      }

	      try {
	          StormHashMap ads = GameContext.instance().ads;          
	          if (ads != null) {
	              StormHashMap adAvatar = ads.getDictionary("avatar");
	              if (adAvatar != null) {
	                  List hostAdArray = adAvatar.getArray("ads");
	                  if (hostAdArray != null && promotionAvatarsCanSpawn()) {
	                      // Add the avatar to the scene
	                      PromotionAdAvatar promotionAdAvatar = (PromotionAdAvatar)hostAdArray.get(0);
	                      promoterAvatar = new PromoterAvatar(promotionAdAvatar);
	                      promoterAvatar.setAssociatedBoard(  GameContext.instance().currentBoard());
	                     
	                      // The state is set to Fresh before enter, so the new avatar begins from
	                      // its initial state.
	                      promoterAvatar.state = Avatar.AvatarState.Fresh;
	                      promoterAvatar.enter();
	                  }
	              }
	          }
	      }catch(Exception e) {} // Malformed ad data is ignored
	     
	    }

	
	    public boolean avatarsCanSpawn()
	    {
	    	// Returns false here, which makes promotionAvatarsCanSpawn false unless a subclass
	    	// overrides this method.
	    	return false;
	    }
	    	
	    public boolean promotionAvatarsCanSpawn() 
	    {
	    	if(AppBase.FARM_STORY() || AppBase.CITY_STORY())
	   		   return false;
	    	
	    	boolean ret = false;
	    	try {
	    	    // The conditions short-circuit in order, so needsPromotionAd is evaluated only
	    	    // when every other check passes. A null anywhere in the ads chain or pathFinder
	    	    // lookup throws, is caught, and leaves ret false.
	    	    ret = promoterAvatar == null && // There is no promoter avatar
	    	        GameContext.instance().ads.getDictionary("avatar").getArray("ads").size() > 0 && // There is an ad to give
	    	        promotionAvatarsCanSpawnOnThisBoard() &&
	    	        avatarsCanSpawn() && 
	    	        GameContext.instance().currentBoard().pathFinder() != null &&  
	    	        needsPromotionAd();
	    	} catch (Exception e) { } // Allow null pointer to be caught
	    	return ret;

	    }

	    public boolean promotionAvatarsCanSpawnOnThisBoard()
	    {
	    	// Promoters spawn only on the user's home board.
	    	return (     GameContext.instance().isCurrentBoardHome()   );
	    
	    }

	    public AvatarBase avatarAtPoint( CGPoint point )
	    {        
	        // A copy is taken so that adding the promoter for the hit test leaves knownAvatars
	        // unchanged.
	        ArrayList<Avatar> avatarsToTest = new ArrayList<Avatar>(knownAvatars);
	        if (!AppBase.FARM_STORY() && !AppBase.CITY_STORY() && promoterAvatar != null ) {
	            avatarsToTest.add(promoterAvatar);
	        }
	        return (AvatarBase)driveModelAtPoint(point, avatarsToTest);
	    }
	    
	    /**
	     * The view point becomes a camera ray. Each tappable model adds the billboards the ray
	     * hits, the hits are sorted with the scene's comparator, and the last one's owner model is
	     * returned. Returns null when nothing is hit.
	     */
	    protected  DriveModel driveModelAtPoint(CGPoint viewPoint, ArrayList<? extends DriveModel> driveModelsToTest)
	    {       
	    	   Point touchPointAsPoint = new Point( );
		       touchPointAsPoint.x  =  (int) (viewPoint.x * 1.0f);
		       touchPointAsPoint.y = (int)(viewPoint.y * 1.0f);
	        
		       Line testRay = DriveEngine.currentScene.getCamera().getRay( touchPointAsPoint );
	        
		        List<BillboardPrimitive> containedBillboards = new ArrayList<BillboardPrimitive>(); 

		        for ( DriveModel model : driveModelsToTest ) {

			   		   Class<?> c = model.getClass();
				       
			   		   try
			   		   {
			   			   // getMethod finds only public methods. A model without a public
			   			   // isTappable throws, is caught, and is still tested.
			   			   Method getMethod = c.getMethod("isTappable");
			   		   
			   			   if(getMethod != null)
			   			   {
			   				   if(!(Boolean) getMethod.invoke(model))
			   					   continue;  	
			   			   }
			   		   }
			   		   catch(Exception e) {} //method does not exist we are ok

			   		   model.associatedView().intersectsWithRay( testRay, containedBillboards );
		        }
	        
		          if ( containedBillboards.size() == 0 ) {
		              return null; // Just a shortcut to return instead of finding the top
		          }

	           Collections.sort(containedBillboards,DriveScene.billBoardComparator());
	       
	        
	        // The last billboard in the comparator's order is the one treated as hit.
	        BillboardPrimitive hitBillboard = containedBillboards.get(containedBillboards.size() - 1);
	        return hitBillboard.owner.getModel();	       
	    }
	 
	    public void refreshAllAvatars()
	    {
	         
	         // Redraws every known avatar, plus the promoter outside farm and city stories.
	         for(Avatar avatar : knownAvatars)
	         {
	               avatar.refreshView();
	         }
	         	

	    	if (!AppBase.FARM_STORY() && !AppBase.CITY_STORY() && 
	    			promoterAvatar != null){
	    			promoterAvatar.refreshView();
	    			
	    	}
	         
	    }

        public void handleSaveFarmStateResponse(StormHashMap result) {

        }

	
	 public void expansionUpdated() {

	        // The scene is resized whenever expansions change, so it tracks the new bounds.
	        updateFarmSize();
	    }
	 
	 @Override
	 protected void gameDidStop() {
	        // Any running tutorial is forced to end before the base stop logic runs.
	        if (TutorialParser.instance().isUserInTutorial()) {
	            TutorialParser.instance().forceToEnd();
	        }
	        super.gameDidStop();
	    }
	 
	 
	 public void mainDialogButtonClicked()
	 {
	     super.mainDialogButtonClicked();
	     // The tutorial is told about the button press only after the base class has handled it.
	     if (TutorialParser.instance().isUserInTutorial()) {
	            TutorialParser.instance().messageDialogViewButtonClicked();
	        }
	 }
}
