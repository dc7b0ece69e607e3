package com.belratix.dolphin;

import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.AnnouncementNotice;
import com.belratix.base.ConfigManager;
import com.belratix.base.DisplayNotice;
import com.belratix.base.MandatoryNotice;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.promotion.model.PromotionAdDialog;
import com.belratix.base.promotion.view.PromotionAdDialogView;
import com.belratix.base.util.GameContextOfflineCacheManager;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.AnnouncementDialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.GLView;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GiftSaleNotice;
import com.belratix.dolphin.model.LimitedTimeItemNotice;
import com.belratix.dolphin.model.LoginInfo;
import com.belratix.dolphin.model.QuestCompletionNotice;
import com.belratix.dolphin.model.QuestIntroNotice;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.SaleNotice;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.DailyBonusView;
import com.belratix.dolphin.view.GiftSaleDialogView;
import com.belratix.dolphin.view.LimitedTimeItemDialogView;
import com.belratix.dolphin.view.QuestAlertDialogView;
import com.belratix.dolphin.view.QuestCompleteDialogView;
import com.belratix.dolphin.view.RewardBillboardPrimitive;
import com.belratix.dolphin.view.SaleDialogView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AppBase extends RootAppBase {

  public static String TIME_TAG = "S8Time";
  public static String MEMORY_TAG = "S8Memory";

  // Sound IDs
  public static int toolsSlideSound;
  public static int menuFlipOverSound;
  public static int menuSlideOutSound;
  public static int menuSlideInSound;

  protected static AppBase instance; 
  public static AppBase instance() { return instance; }  
  public static boolean hasNotifiedTapjoy = false;

  public GLView eaglView;

  /*** Tasks loader **/
  private boolean taskLoaded = false; 
  private List<Runnable> taskQueue = new ArrayList<Runnable>();

  /**
  * Timer and instance to control general dialog runs
  */
  public Timer dialogTimer;
  private volatile Boolean showingDialog = false;

  @Override
  public boolean isBackgroundActivity(S8ActivityBase activity) {
    return (activity instanceof GameActivity);
  }

  private static long timerStart = System.nanoTime();
  private static long timerLast = System.nanoTime();

  @Override
  protected void populateCachedData(StormHashMap json) {
    if(json == null) {
      // lookup of js failed, so start from defaults in code
      offlineCachePopulated = true;
      // with no cache its version is not claimed: the next login brings the system data again
      preferences.edit().remove("systemDataVersion").commit();

    } else {
      // make a copy of the GameContext so that changes to the static one won't clobber our intensions
      final GameContext gcTmp = new GameContext();
      gcTmp.mergeChanges(json);

      // populate the cached data members from the data
      runOnUiThread(new Runnable() {
        // The temporary context is built off the UI thread, and only its fields are copied into
        // the shared GameContext on the UI thread, so readers of the shared context never see a
        // half-merged state.
        GameContext cachedContext = gcTmp;

        public void run() {
          GameContext gc = GameContext.instance();
          gc.cachedSystemDataVersion = cachedContext.systemDataVersion;
          gc.cachedItems = cachedContext.items;
          gc.cachedCategorySlots = cachedContext.categorySlots;
          gc.cachedQuests = cachedContext.quests;

          offlineCachePopulated = true;
        }
      }, true);
    }
  }

  public void processLoginResponseIfReady() {
    // Both the login call and the offline cache load must be finished; whichever finishes last
    // triggers processing. The stored result is then cleared so it is processed only once.
    if(!apiCallCompleted) return;
    if(!offlineCachePopulated) return;

    processLoginResponse(loginCallResult);
    loginCallResult = null;
  }

  @Override
  public void onCreate() {
    instance = this;
    super.onCreate();

    String packageName = this.getApplicationInfo().packageName;
    // The first matching package name wins, so the order of these checks matters; zoostory2 is
    // excluded from the zoostory branch because it contains "zoostory".
    if(packageName.contains("farmstory")){
      FARM_STORY = true;  
    }else if(packageName.contains("citystory")){
      CITY_STORY = true;
    }else if(packageName.contains("restaurantstory")){
      RESTAURANT_STORY = true;
    }else if(packageName.contains("bakerystory")){
      BAKERY_STORY = true;
      RESTAURANT_STORY = true;
    }else if(packageName.contains("treasurestory")) {
      TREASURE_STORY = true;
    } else if(packageName.contains("fashionstory")) {
      FASHION_STORY = true;
    } else if(packageName.contains("zoostory") && !packageName.contains("zoostory2")) {
      ZOO_STORY = true;
      ANIMAL_STORY = true;
    } else if(packageName.contains("zoostory2")) {
      ZOO_STORY2 = true;
      ANIMAL_STORY = true;
    } else if (packageName.contains("petshop")) {
      PETSHOP_STORY = true;
      ANIMAL_STORY = true;
      NEW_ITEM_MOVE_MODE = true;
      USE_BLOCK_EXPANSION = true;
    } else if (packageName.contains("nightclubstory")) {
      NIGHTCLUB_STORY = true;
    } else if (packageName.contains("empirestory")) {
      EMPIRE_STORY = true;
    } else if (packageName.contains("mobsterwars")) {
      CRIME_STORY = true;
      RPG_STORY = true;
    }

    StormApi.instance().delegate = this;

    processingView = null;
    hasNotifiedTapjoy = false;

    TextureManager.instance.setTextureGPUCacheTimeout(15);

    // run the main thread at the highest priority
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
  }

  @Override
  public void onTerminate() {
    super.onTerminate(); 
    
    // Pending state changes are flushed first so the final sync includes them.
    GameController.instance().flushPendingStateChanges();

    // last chance to do a final offline sync
    if(GameContext.instance().hasChangeEvents()){
      StormApi.instance().applyChanges(null);
    }
  }
  
  @Override
  public void loadSound() {
    super.loadSound();
    
    toolsSlideSound = soundPool.load(this, R.raw.action_menu_slide_in, 1);
    loadedSounds.put("action_menu_slide_in", toolsSlideSound);

    menuSlideOutSound = soundPool.load(this, R.raw.main_menu_slide_out, 1);
    loadedSounds.put("main_menu_slide_out", menuSlideOutSound);

    menuSlideInSound = soundPool.load(this, R.raw.main_menu_slide_in, 1);
    loadedSounds.put("main_menu_slide_in", menuSlideInSound);

    menuFlipOverSound = soundPool.load(this, R.raw.main_menu_flip, 1);
    loadedSounds.put("main_menu_flip", menuFlipOverSound);

    // Set sounds loaded flag
    ConfigManager.instance().turnOn("SOUNDS_LOADED"); 
  }

  @Override
  public void completed(Object data){
    // You can add additional code here that needs to run
    // after something inside of the StormApi completes.
  }

  @Override
  public void login() {
    // Ask the StormApi to login to the server. The completedLoginApiCall method will be called
    // when the server responds.
    StormApi.instance().login(this, new StormApiRequestDelegate() {
        public void apiCalledWithResult(StormHashMap callResult){
          completedLoginApiCall(callResult);
        }
      });
  }

  // This is called with the login response data
  public void completedLoginApiCall(StormHashMap callResult) {
    ViewUtil.setProcessing(false);

    // Track when last login call was made
    GameContext.instance().updateLoginTime();

    // remember the call result 
    apiCallCompleted = true;
    loginCallResult = callResult;

    // login response is processed immediately after the API call
    processLoginResponse(callResult);
  }

  public void processLoginResponse(StormHashMap callResult) {
    // Determine if success or fail
    if(StormApi.callSucceeded(callResult) == false) return;

    if (callResult.getBoolean("success") == false) {
      showConnectionError("Login Failed");
      return;
    }

    // Determine if login data has a newer version of system data
    boolean usedCachedData = false;
    GameContext context = GameContext.instance();
    // A system data version that differs from the stored one means the login brought fresh system
    // data, which becomes the new offline cache.
    if(!context.systemDataVersion.equals(preferences.getString("systemDataVersion", ""))) {
      // newer system data: keep it as the cached data and write it to the offline cache
      markTime("start writing offline JSON cache");
      context.cachedSystemDataVersion = context.systemDataVersion;
      context.cachedItems = context.items;
      context.cachedCategorySlots = context.categorySlots;
      context.cachedQuests = context.quests;

      boolean isWriteSuccessful = false;
      try {
        isWriteSuccessful = GameContextOfflineCacheManager.instance().writeJsonToDisk(StormApi.instance().cachedJsonString);
        StormApi.instance().cachedJsonString = null;

        SharedPreferences.Editor editor = preferences.edit();
        synchronized (preferences) {
          // If the disk write failed, "0" is stored so the next login sees a version mismatch and
          // tries to write the cache again.
          editor.putString("systemDataVersion", isWriteSuccessful ? StormApi.instance().cachedSystemDataVersion : "0");
          StormApi.instance().cachedSystemDataVersion = null;
          //Force update
          editor.commit();
        }
      } catch (Exception e) {
        Log.d("Storm8", e.toString(), e.getCause());
      }

      markTime("finish writing offline JSON cache");

    } else {
      // if any of the top level dictionaries are nil, then re-load from cache
      markTime("start reading offline JSON cache");
      // Prefetch the json content, this could take some time.
      StormHashMap json = GameContextOfflineCacheManager.instance().readJsonFromDisk();
      populateCachedData(json);
      // Clear memory
      System.gc();
      markTime("end reading offline JSON cache");

      // if any top-level fields in GameContext are null, reload from cache 
      if(context.items == null) {
        usedCachedData = true;
        context.items = context.cachedItems;
      }

      if(context.categorySlots == null) {
        usedCachedData = true;
        context.categorySlots = context.cachedCategorySlots;
      }

      // quests are optional; a missing quest cache is not an error
      if(context.quests == null) {
        usedCachedData = true;
        context.quests = context.cachedQuests;
      }

      // if there is still a problem (eg. no cached data) we have nothing else we can do
      if(context.items == null || context.categorySlots == null) {
        showConnectionError("Prefetch Failed");
        return;
      }
    }

    // Queued tasks are posted only after system data is known to be available.
    processTaskQueue();
    isNetworkAlive = true;

    AppConstants appConstants = context.appConstants;
    if (appConstants.googleAnalyticsAccountId.length() > 0) {
    }

    // Assume the slope will never change, although it could
    DriveEngine.currentScene.camera.cameraSlope = appConstants.cameraSlope();

    GameController gameController = GameController.instance();

    //Don't need C2DM for Amazon version.
    if (!AppConfig.MARKET_SOURCE.startsWith("amazon") || !callResult.getBoolean("useADM")) { 	
      // Register Android device for C2DM Push Notifications. Store device token.
      String senderId = callResult.getString("c2dmSenderId");
      if (senderId.length() == 0) {
        senderId = "c2dm@sender.example";
      }
      String deviceToken = C2DMBaseReceiver.registerC2DM(this, senderId);
      if ((deviceToken != null) && (deviceToken.length() > 0)) {
        // Send Device Token to Storm8 Server
        StormApi.instance().setDeviceToken(deviceToken, null);
      }
    }

    if (!hasNotifiedTapjoy) {
    }

    // Reload GameView
    if (hasLoaded == false) {
      hasLoaded = true;

      CallCenter.getGameActivity().initialize();
      GameController.instance().loadGame();

      // Hack --- app is already active by this point, so notify gameController that app has gone active.  That way screen time trackers will start.
      if (CallCenter.getGameActivity().isActive()) {
        GameController.instance().gameResumed();
      }
    }

    // Now process game logic data
    gameController.processLoginResponse(callResult);

    // turn on posting of notifications
    QuestManager.instance().setBlockNotifications(false);
  }

  public void saveFarmStateToServer() {
    // Never apply server changes if network is down!
    if (isNetworkAlive == false) {
      return;
    }

    // Both syncTime and syncInterval are in seconds.
    long now = System.currentTimeMillis() / 1000;  // millisecond -> second
    int syncInterval = GameContext.instance().appConstants.changeEventSyncInterval;

    // With no change events, syncTime is still moved forward, so the interval is counted from the
    // last check rather than from the last request.
    if (!GameContext.instance().hasChangeEvents()) {
      // if there are no changes, there is no point sending the request but we still reset the timer
      syncTime = now;
    } else if (syncTime + syncInterval < now) {
      // Reset next sync time
      syncTime = now;

      // Mark drive background as sent
      InteractiveReward.instance().interactiveRewardDriveStar().markAsSentToServer();
      
      // Ask the StormApi to send data to the server. The receiveSaveFarmStateResponse method
      // will be called when the server responds.
      StormApi.instance().applyChanges(new StormApiRequestDelegate() {
          public void apiCalledWithResult(StormHashMap callResult){
          receiveSaveFarmStateResponse(callResult);
          }
          });
    }
  }

  public void receiveSaveFarmStateResponse(StormHashMap callResult) {
    // Determine if success or fail
    if (StormApi.callSucceeded(callResult) == false) {
      return;
    }

    if (callResult.getBoolean("success") == false) {
      // if there is no connection, we don't want to overwrite the Network is Down dialog
      if(callResult.getBoolean("connectionError")) {
        showConnectionError("Call Error");
      } else {
        // A failed save that is not a connection error means client and server state differ.
        DialogManager.instance().showDialog(currentActivity(), "dialogOutOfSync");
      }

      TutorialParser.instance().complete();
      return;
    }

    // If new change events were queued while this request was in flight, the server values would
    // be out of date, so they are not applied.
    if(GameContext.instance().hasChangeEvents()) return;

    // update values that have been adjusted server-side
    UserInfo userInfo = GameContext.instance().userInfo;
    userInfo.favorAmount = (int)callResult.getFloat("favorAmount");
    userInfo.cash = callResult.getInt("cash");

    // Subtract cash of reward billboards already sent to the server
    if(ANIMAL_STORY() || RESTAURANT_STORY() || BAKERY_STORY || FASHION_STORY()){
      StormHashMap updatedBillboards = InteractiveReward.instance().interactiveRewardDriveStar().rewardBillboards;
      for (String key : updatedBillboards.keySet()) {
        List<RewardBillboardPrimitive> billboards = (List<RewardBillboardPrimitive>) updatedBillboards.getArray(key);
        for (RewardBillboardPrimitive billboard : billboards) {
          if (billboard.sentToServer && (billboard.rewardType == InteractiveReward.RewardType.Cash)) {
            userInfo.cash -= (long)billboard.value;
          }        
        }
      }    
    }
    userInfo.groupSize = callResult.getInt("groupSize");
    if(RPG_STORY()){
      userInfo.experience = callResult.getInt("experience");
    }

    // GameController may want to do something more with updated data.
    GameController.instance().handleSaveFarmStateResponse(callResult);

    // optimization - update board positions that are covered by water
    String serializedCells = callResult.getString("waterMask");
    // waterMask is a list of "x,z" server points separated by ";"; entries with fewer than two
    // parts are skipped, and a non-numeric part throws NumberFormatException.
    String cellStrings[] = serializedCells.split(";");

    Board board = GameContext.instance().board;
    for(String cellString : cellStrings) {
      String point[] = cellString.split(",");
      if(point.length < 2) continue;

      int x = Integer.parseInt(point[0]);
      int z = Integer.parseInt(point[1]);

      Vertex vertex = Vertex.make();
      // Server coordinates are converted to board coordinates before the ground flags and the cell
      // are updated.
      vertex.setWithServerPoint(x, 0, z);

      board.setGroundFlags((int)vertex.x, (int)vertex.z);

      Cell cell = board.getCell(vertex);
      if(cell != null) {
        // Bit 1 of the cell flags marks the cell as covered by water; the cell view is refreshed
        // so the change shows.
        cell.flags |= 1;
        cell.refreshView();
      }
    }
  }

  private void startTimer() {
    // Calling this again while a timer exists does nothing, so there is at most one dialog timer.
    if(dialogTimer == null) {
      dialogTimer = new Timer("dialogTimerOnLogin");
      // Fixed-rate ticks every 2000 ms after a 2000 ms delay; the work is posted to the UI thread
      // because dialogs must be created there.
      dialogTimer.scheduleAtFixedRate(new TimerTask() {
          @Override
          public void run() {
          runOnUiThread(new Runnable() {
              public void run() {
              showDialogOnLogin();
              }
              });
          }
      }, 2000, 2000);
    }
  }

  private void cancelTimer() {
    if(dialogTimer != null) {
      dialogTimer.cancel();
      dialogTimer = null;
    }
  }

  private boolean firstCall = true;
  ArrayList<Object> pendingMandatoryNotices = new ArrayList<Object>();
  private double firstCallTime=0.0f;
  @Override
  public void showDialogOnLogin() {
    // Notices are moved out of GameContext into a local list under a lock, so each notice is
    // queued once even if the timer fires again before the list is drained, and GameContext is
    // left null until the server sends more.
    synchronized (pendingMandatoryNotices) {
      if (GameContext.instance().mandatoryNotices != null) {
        pendingMandatoryNotices.addAll(GameContext.instance().mandatoryNotices);
        GameContext.instance().mandatoryNotices = null;
      }
    }
    ;

    synchronized (showingDialog) {
      if (showingDialog) {
        return;
      }
      // The first call only records the time and starts the repeating timer; nothing is shown
      // until at least 2000 ms later, which gives the game view time to settle after login.
      if (0.0 == firstCallTime) {
        firstCallTime = System.currentTimeMillis();
        startTimer();
        return;
      } else {
        double currentTime = System.currentTimeMillis();
        // Example: first call at 10000 ms and a timer tick at 11500 ms gives 1500 < 2000, so that
        // tick returns without showing anything.
        if (currentTime - firstCallTime < 2000) {
          return;
        } 
        showingDialog = true;
      }
    };

    LoginInfo loginInfo = GameContext.instance().loginInfo;
    // Stop the timer only when there is no pending bonus (either bonus amount is zero or less,
    // with loginInfo present), no dialog ad and no queued notice; otherwise keep polling.
    if ((loginInfo != null && (loginInfo.bonusCash <= 0 || loginInfo.baseBonusCash <= 0)) &&
        (GameContext.instance().ads == null ||
         GameContext.instance().ads.getDictionary("dialog") == null ||
         GameContext.instance().ads.getDictionary("dialog").getArray("ads") == null ||
         GameContext.instance().ads.getDictionary("dialog").getArray("ads").isEmpty()) &&
        pendingMandatoryNotices.isEmpty()){
      synchronized (showingDialog) {
        showingDialog = false;
        cancelTimer();
      }
      return;
    }

    // Reschedule showing animation if user pressed a play button quickly
    if (S8ActivityBase.isInternalActivityTransition())
    {
      startTimer();
      synchronized (showingDialog) {
        showingDialog = false;
      };
      return;
    };

    if (ViewUtil.showingOverlay()) {
      startTimer();
      synchronized (showingDialog) {
        showingDialog = false;
      };
      return;
    }

    if (currentActivity() != CallCenter.getGameActivity() ||
        CallCenter.getGameActivity().mode != 0) {
      startTimer();
      synchronized (showingDialog) {
        showingDialog = false;
      };
      return;
    }

    // The daily bonus takes priority over ads and notices; bonusCash is zeroed so the next tick
    // does not show it a second time.
    if (loginInfo != null && (loginInfo.bonusCash > 0 && loginInfo.baseBonusCash > 0)) {
      firstCall = false;

      DailyBonusView dailyBonusView = new DailyBonusView(instance().currentActivity(), loginInfo);
      dailyBonusView.show();
      loginInfo.bonusCash = 0;

      QuestManager.instance().updateDailyBonusCount();
      synchronized (showingDialog) {
        showingDialog = false;
      }
      return;
    }

    if (GameContext.instance().ads != null) {
      StormHashMap dialogMap = (StormHashMap)GameContext.instance().ads.get("dialog");
      if (dialogMap != null) {
        ArrayList<PromotionAdDialog> ads = (ArrayList<PromotionAdDialog>) dialogMap.get("ads");
        if (ads != null && !ads.isEmpty()) {
          boolean adShown = false;
          // Only the first ready ad is shown; the whole list is then cleared, so the remaining ads
          // are dropped for this session.
          for (PromotionAdDialog ad : ads) {
            if (ad == null || !ad.isReady()) {
              continue;
            }
            
            PromotionAdDialogView dialogView = new PromotionAdDialogView(CallCenter.getGameActivity(), ad);
            dialogView.refresh();
            dialogView.show();
            adShown = true;
            break;
          }

          if (adShown) {
            ads.clear();
            if(!pendingMandatoryNotices.isEmpty()){
              startTimer();
            }
            synchronized (showingDialog) {
              showingDialog = false;
            }   
            return;
          }
        }
      }
    }

    // Exactly one notice is shown per tick, the first in server order that is ready to show, so
    // dialogs do not stack on top of each other; a notice not ready yet stays queued.
    Object object = null;
    for (Object notice : pendingMandatoryNotices) {
      if (readyToShow(notice)) {
        object = notice;
        break;
      }
    }
    if(object != null) {
      pendingMandatoryNotices.remove(object);
      if(object instanceof LimitedTimeItemNotice) {
        LimitedTimeItemNotice limitedTimeItemNotice = (LimitedTimeItemNotice)object;
        LimitedTimeItemDialogView limitedTimeItemDialogView = new LimitedTimeItemDialogView(currentActivity(), limitedTimeItemNotice);
        limitedTimeItemDialogView.show();
      }else if (object instanceof AnnouncementNotice){
        AnnouncementNotice announcementNotice = (AnnouncementNotice) object;
        AnnouncementDialogView announcementDialogView = new AnnouncementDialogView(currentActivity(),announcementNotice);
        announcementDialogView.show();
      }else if (object instanceof MandatoryNotice){
        MandatoryNotice mandatoryNoticeTmp = (MandatoryNotice)object;
        if(mandatoryNoticeTmp.text !=null && mandatoryNoticeTmp.text.length() >0){
          if(mandatoryNoticeTmp.hasButton){
	        MessageDialogView.getView(currentActivity(), "header_success.png", mandatoryNoticeTmp.text, 
	            mandatoryNoticeTmp.buttonText, mandatoryNoticeTmp.buttonImage,mandatoryNoticeTmp.action).show();
          }else
            showMandatoryDialog(mandatoryNoticeTmp);
        }else
          showMandatoryDialog(mandatoryNoticeTmp);
      }else if ((object instanceof SaleNotice || object instanceof GiftSaleNotice) && (GameContext.instance().androidMarketProductInfos != null) && !GameContext.instance().androidMarketProductInfos.isEmpty()) {
        if (object instanceof SaleNotice) {
          SaleNotice saleNotice = (SaleNotice)object;
          SaleDialogView saleDialogView = new SaleDialogView(currentActivity(), saleNotice);
          saleDialogView.show();
        } else if (object instanceof GiftSaleNotice) {
          GiftSaleNotice giftSaleNotice = (GiftSaleNotice)object;
          GiftSaleDialogView giftSaleDialogView = new GiftSaleDialogView(currentActivity(), giftSaleNotice);
          giftSaleDialogView.show();
        }
      } else if (object instanceof QuestIntroNotice) {
        QuestIntroNotice questIntroNotice = (QuestIntroNotice)object;
        if (questIntroNotice.quest.isNew()) {
          QuestAlertDialogView questAlertDialogView = new QuestAlertDialogView(this, questIntroNotice.quest);
          questAlertDialogView.show();
        }

      } else if (object instanceof QuestCompletionNotice) {
        QuestCompletionNotice questCompletionNotice = (QuestCompletionNotice)object;
        QuestCompleteDialogView view = new QuestCompleteDialogView(this, questCompletionNotice.quest);
        view.show();
      }
    } 

    // Keep the timer running while notices remain so the next one appears on a later tick; cancel
    // it once the queue is empty.
    if(pendingMandatoryNotices.isEmpty())
      cancelTimer();
    else
      startTimer();

    synchronized (showingDialog) {
      showingDialog = false;
    }   
  }

  /** Notices that have readyToShow() say whether they may show now; the others always may. */
  private static boolean readyToShow(Object notice) {
    if (notice instanceof DisplayNotice) {
      return ((DisplayNotice) notice).readyToShow();
    }
    return !(notice instanceof AnnouncementNotice) || ((AnnouncementNotice) notice).readyToShow();
  }

  /**
   * Return application preference file.
   */
  public static SharedPreferences preferences() {
    return instance().preferences;
  }
  
  /**
   * Get timestamp
   */
  public static String getTime() {
    // Drops the first 7 digits of the millisecond time, leaving a short value that wraps around
    // about every 2.8 hours.
    return String.valueOf(System.currentTimeMillis()).substring(7);
  }
  

  @Override
  public void trimMemory() {
    super.trimMemory();
  }

  public static String memUsageInfo() {
  	// Each value is converted from bytes to MB by dividing by 1048576.
  	final double nativeAvailableMem = getAvailableMemory()/1048576.0f;
    final double virtualAllocatedMem = getVMAllocatedMemory()/1048576.0f;
    final double openGLAllocatedMem = TextureManager.instance.memoryUsed()/1048576.0f;
    final double bitmapAllocatedMem = S8Bitmap.memUsage()/1048576.0f;
    final double totalAllocatedMem =  getTotalAllocatedMemory()/1048576.0f;
    final double systemAvailableMem = getSysAvailMemory()/1048576.0F;
    return String.format(Locale.ENGLISH, "AM:%6.2fMB VM:%6.2fMB TX:%6.2fMB BM:%6.2fMB TA:%6.2fMB SA:%7.2fMB",
  		  nativeAvailableMem,virtualAllocatedMem, openGLAllocatedMem, bitmapAllocatedMem,  totalAllocatedMem, systemAvailableMem);
  }

  public static void printInfo(String string) {
  }

  public static float getMem() {
    return Debug.getNativeHeapAllocatedSize()/1048576.0f;
  }  

  public static void printMemUsage( String tag) {
    Log.d(MEMORY_TAG, tag + ": " + memUsageInfo());
  }

  public static void markTime(String operation) {
    markTime(operation, false);
  }

  public static void markTime(String operation, boolean resetStart) {
  }

  @Override	
  public boolean canPlaySound() {
    boolean playSound = false;

    if (ConfigManager.instance().boolValue("SOUNDS_LOADED")) {
      UserInfo userInfo = GameContext.instance().userInfo;
      if ( (userInfo != null) && userInfo.isEffectsSoundEnabled() ){
        playSound = true;
      }
    }

    return playSound;
  }

  // load runnable tasks into queue
  public void enqueueTask(Runnable task) {
    // Once the queue has been processed, new tasks are dropped instead of queued.
    if(taskLoaded == false) {
      if(taskQueue == null) {
        taskQueue = new ArrayList<Runnable>(); 
      } 
      taskQueue.add(task);
    }
  }

  // post all queued tasks once
  public void processTaskQueue() {
    if(taskLoaded == false) {
      if(taskQueue != null) {
        // The Handler is bound to the calling thread's looper, so tasks run later on that thread
        // in the order they were added.
        Handler taskHandler = new Handler();
        for(Runnable task : taskQueue) {
          taskHandler.post(task); 
        }
      }

      taskLoaded = true;
    }
  }
}
