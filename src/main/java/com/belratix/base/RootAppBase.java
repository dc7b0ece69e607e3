package com.belratix.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belratix.base.activity.CallCenter;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.controllers.RootGameController;
import com.belratix.base.service.AuthenticationManager;
import com.belratix.base.util.GameContextOfflineCacheManager;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ConnectionErrorDialogView;
import com.belratix.base.view.MandatoryDialogView;
import com.belratix.base.view.ProcessingView;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: the build's variant flags, the UI thread, the page in front, page jumps,
 * sounds and the overlays the application owns. The game's own application class overrides the
 * hooks (login, sounds, cached data, login dialogs); this class calls them.
 */
public class RootAppBase extends Application implements Application.ActivityLifecycleCallbacks {

    // Variant flags, set by the subclass from the package name; none is set for this package.
    public static boolean FARM_STORY, CITY_STORY, RESTAURANT_STORY, BAKERY_STORY, TREASURE_STORY,
            FASHION_STORY, ZOO_STORY, ANIMAL_STORY, ZOO_STORY2, PETSHOP_STORY, NEW_ITEM_MOVE_MODE,
            USE_BLOCK_EXPANSION, NIGHTCLUB_STORY, EMPIRE_STORY, CRIME_STORY, RPG_STORY;

    public static boolean FARM_STORY() { return FARM_STORY; }
    public static boolean CITY_STORY() { return CITY_STORY; }
    public static boolean RESTAURANT_STORY() { return RESTAURANT_STORY; }
    public static boolean BAKERY_STORY() { return BAKERY_STORY; }
    public static boolean TREASURE_STORY() { return TREASURE_STORY; }
    public static boolean FASHION_STORY() { return FASHION_STORY; }
    public static boolean ZOO_STORY() { return ZOO_STORY; }
    public static boolean ZOO2_STORY() { return ZOO_STORY2; }
    public static boolean ANIMAL_STORY() { return ANIMAL_STORY; }
    public static boolean NIGHTCLUB_STORY() { return NIGHTCLUB_STORY; }
    public static boolean RPG_STORY() { return RPG_STORY; }

    // Features of this build: walled boards with ground tiles, the expansion arrow on the board;
    // no unlocking of items with premium currency, no downloaded sounds.
    public static boolean HAS_WALLS_AND_GROUND() { return true; }
    public static boolean HAS_ON_BOARD_EXPANSION() { return true; }
    public static boolean HAS_UNLOCK_FOR_GEMS() { return false; }
    public static boolean SLOT() { return false; }

    /** True once the first login has loaded the game. */
    public static boolean hasLoaded;
    public static boolean isNetworkAlive;
    /** Set by the first login; from then on each login shows the login dialogs. */
    public static boolean dialogPending;
    /**
     * At most one processing view; null while none is shown.
     */
    protected static ProcessingView processingView;

    public boolean offlineCachePopulated;
    public boolean apiCallCompleted;
    public StormHashMap loginCallResult;
    public long syncTime;
    public SharedPreferences preferences;
    public SoundPool soundPool;
    public Map<String, Integer> loadedSounds;

    private static RootAppBase rootInstance;
    /**
     * Made on first use, from any thread, on the main looper.
     */
    private static Handler uiHandler;
    private S8ActivityBase currentActivity;
    /**
     * Activities started and not yet stopped.
     */
    private int startedActivities;
    /**
     * Keeps login to one call per process.
     */
    private boolean firstLoginStarted;

    public static RootAppBase instance() {
        return rootInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance() returns null until this line.
        rootInstance = this;
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // Life cycle callbacks keep the current activity and the started count up to date.
        registerActivityLifecycleCallbacks(this);
        loadSound();
        populateCachedData(GameContextOfflineCacheManager.instance().readJsonFromDisk());
    }

    /** Called by the game activity once it is registered with CallCenter: the first login. */
    public void startFirstLogin() {
        // Later calls, such as from a game activity made again, do not log in again.
        if (!firstLoginStarted) {
            firstLoginStarted = true;
            login();
        }
    }

    // Hooks for the game's application class.

    public void login() {
    }

    /** Told of every finished server call (StormApi calls it). */
    public void completed(Object data) {
    }

    /** Takes the system data read from the offline cache (null when there is none). */
    protected void populateCachedData(StormHashMap json) {
        // Overrides that do not call super must set this flag themselves.
        offlineCachePopulated = true;
    }

    public void loadSound() {
        // At most four sounds play at once.
        soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        loadedSounds = new HashMap<String, Integer>();
    }

    public void showDialogOnLogin() {
    }

    public void trimMemory() {
        System.gc();
    }

    public boolean canPlaySound() {
        return soundPool != null;
    }

    /** The activity that stays under the pages; jumping away from any other page closes it. */
    public boolean isBackgroundActivity(S8ActivityBase activity) {
        return false;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        trimMemory();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        trimMemory();
    }

    // Threads: the UI thread is the main looper, and there is no GL thread.

    public static void runOnUiThread(Runnable r) {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        uiHandler.post(r);
    }

    /** With now true, r runs at once when called on the UI thread; otherwise it is posted. */
    public static void runOnUiThread(Runnable r, boolean now) {
        // Off the UI thread, r is always posted, even when now is true.
        if (now && Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            runOnUiThread(r);
        }
    }

    public static void runOnGLThread(Runnable r) {
        // With no GL thread, GL work runs on the UI thread, at once if already there.
        runOnUiThread(r, true);
    }

    // The page in front, from the activity life cycle.

    public S8ActivityBase currentActivity() {
        return currentActivity;
    }

    private void setCurrentActivity(Activity activity) {
        if (activity instanceof S8ActivityBase) {
            // Activities of other types never become the current one.
            currentActivity = (S8ActivityBase) activity;
            // The overlays move to the activity now in front.
            ViewUtil.changeOverlaysOwnerIfNeeded(activity);
        }
    }

    @Override public void onActivityCreated(Activity a, Bundle b) { setCurrentActivity(a); }
    @Override public void onActivityResumed(Activity a) { setCurrentActivity(a); }
    /**
     * Pausing keeps the current activity; only destroying it clears it.
     */
    @Override public void onActivityPaused(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (currentActivity == a) {
            currentActivity = null;
        }
    }

    /** The game resumes when the first page of the app starts and stops when the last one stops. */
    @Override
    public void onActivityStarted(Activity a) {
        // Only the step from none started to one resumes the game; the count goes up even when no
        // game is running.
        if (startedActivities++ == 0 && RootGameController.running != null) {
            RootGameController.running.gameResumed();
            AuthenticationManager.instance(); // it observes the notice below from its creation on
            NSNotificationCenter.defaultCenter().postNotificationNameObject("applicationDidBecomeActive", null);
        }
    }

    @Override
    public void onActivityStopped(Activity a) {
        // Only the step from one started to none stops the game; starts and stops must stay
        // paired.
        if (--startedActivities == 0 && RootGameController.running != null) {
            RootGameController.running.gameStopped();
        }
    }

    /**
     * Opens the activity of a page (see CallCenter) with the given animations and sound. The page
     * in front closes unless it is the background activity (the game screen); the game screen is
     * never started again: jumping to it closes the page above it.
     */
    public static void jumpToPage(String page, int enterAnim, int exitAnim, int sound) {
        RootAppBase app = instance();
        Activity from = app.currentActivity();
        // With no activity the intent is built on the application, which needs a new task to
        // start.
        Intent intent = CallCenter.getActivityIntent(from != null ? from : app, page);
        if (intent == null) {
            Log.d("Storm8", "no activity for page " + page);
            return;
        }
        Activity background = CallCenter.getGameActivity();
        // The page is the game screen when the intent targets the game activity's class.
        boolean toBackground = background != null && background.getClass().getName().equals(intent.getComponent().getClassName());
        // No current page of this app counts as being on the game screen.
        boolean fromBackground = !(from instanceof S8ActivityBase) || app.isBackgroundActivity((S8ActivityBase) from);
        // From the game screen to the game screen nothing happens, and no sound plays.
        if (toBackground && fromBackground) {
            return;
        }
        // The sound is a sound pool id; 0 plays nothing.
        app.play(sound);
        if (from == null) {
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        // The game screen is never started again; finishing the page above it shows it.
        if (!toBackground) {
            from.startActivity(intent);
        }
        if (!fromBackground) {
            from.finish();
        }
        // The animations apply also when the page only closes.
        from.overridePendingTransition(enterAnim, exitAnim);
    }

    // Overlays owned by the application.

    public static void showProcessing() {
        // Nothing shows when there is no activity, and a second call adds no second view.
        runOnUiThread(() -> {
            Activity activity = instance().currentActivity();
            if (processingView == null && activity != null) {
                processingView = new ProcessingView(activity);
                ViewUtil.showOverlay(processingView, activity);
            }
        }, true);
    }

    public static void hideProcessing() {
        runOnUiThread(() -> {
            if (processingView != null) {
                ViewUtil.hideOverlay(processingView);
                processingView = null;
            }
        }, true);
    }

    public void showConnectionError(String message) {
        // The spinner goes before the error dialog shows.
        hideProcessing();
        // At most one connection error dialog shows at a time.
        if (!ViewUtil.isConnectionErrorShowing()) {
            new ConnectionErrorDialogView(currentActivity(), message).show();
        }
    }

    public void showMandatoryDialog(MandatoryNotice notice) {
        new MandatoryDialogView(currentActivity(), notice).show();
    }

    // Sounds: the sound pool keeps the loaded sounds by name.

    /** Plays the sound of that name, loading it from res/raw on first use; a missing one plays nothing. */
    public void playSound(String name) {
        Integer id = loadedSounds.get(name);
        if (id == null) {
            int res = getResources().getIdentifier(name, "raw", getPackageName());
            // A name with no raw resource is stored as 0, so it is looked up only once and then
            // plays nothing.
            id = res == 0 ? 0 : soundPool.load(this, res, 1);
            loadedSounds.put(name, id);
        }
        play(id);
    }

    public void playTapSound() {
        playSound("tap");
    }

    private void play(int soundId) {
        if (soundId != 0 && canPlaySound()) {
            // Full volume on both sides, priority 0, no loop, normal speed.
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    // Memory, in bytes.

    public static long getAvailableMemory() {
        // Free space in the native heap only.
        return Debug.getNativeHeapFreeSize();
    }

    public static long getVMAllocatedMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Java heap in use: what the VM took minus what is free in it.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static long getTotalAllocatedMemory() {
        return Debug.getNativeHeapAllocatedSize() + getVMAllocatedMemory();
    }

    public static long getSysAvailMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) instance().getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(info);
        // Memory the whole system has free, not this process alone.
        return info.availMem;
    }
}
