package com.belratix.dolphin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.JsonParserJackson;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.UserStateSyncManagerBase;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client of the game server. Each call is a form POST to AppConfig.serverUrl + "/" + callName,
 * sent on one background thread. The JSON reply is parsed on the UI thread; its "gameData" map is
 * merged into GameContext between GameController.preUpdateGameData and postUpdateGameData, and then
 * the call's delegate gets the reply. A reply that cannot be had reads
 * {success:false, connectionError:true}.
 */
public class StormApi {
    private static StormApi instance;

    /**
     * Synchronized, so threads that ask at the same moment still share one instance.
     */
    public static synchronized StormApi instance() {
        if (instance == null) {
            instance = new StormApi();
        }
        return instance;
    }

    /** Told of every finished call, after the call's own delegate. */
    public RootAppBase delegate;

    /** The raw text and system data version of the last login reply that carried system data. */
    public String cachedJsonString;
    public String cachedSystemDataVersion;

    /**
     * One thread: calls reach the server one at a time, in the order they were made. A daemon
     * thread, so it never keeps the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StormApi");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Replies are handled on the main thread, so merging into GameContext and the delegates run
     * where views can be touched.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final HttpClient httpClient = new DefaultHttpClient();

    /** True when a reply arrived; its "success" tells whether the server did the call. */
    public static boolean callSucceeded(StormHashMap callResult) {
        // handleReply never passes null, even on a connection error; "connectionError" and
        // "success" tell replies apart.
        return callResult != null;
    }

    public void login(Context context, StormApiRequestDelegate requestDelegate) {
        login(context, requestDelegate, null, null);
    }

    /**
     * Logs in as profileId (null: this device's player). The system data version stored with the
     * offline cache is sent, so that the server leaves out system data the client already has.
     * extraParams, when given, are sent as further parameters.
     */
    public void login(Context context, StormApiRequestDelegate requestDelegate, StormHashMap extraParams, String profileId) {
        // changes not yet on the server go first, so that the board the login brings holds them
        if (GameContext.instance().hasChangeEvents()) {
            // On the single executor this is sent before the login call below.
            applyChanges(null);
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Empty when no version has been stored yet.
        add(params, "systemDataVersion", AppBase.preferences().getString("systemDataVersion", ""));
        add(params, "profileId", profileId);
        if (extraParams != null) {
            for (Map.Entry<String, Object> e : extraParams.entrySet()) {
                // Values are sent as their toString() text; null values are left out.
                add(params, e.getKey(), e.getValue());
            }
        }
        call("login", params, requestDelegate, true);
    }

    /**
     * Sends every queued change event, one csv() line each, and empties the queue; events that do
     * not reach the server go back to the front of the queue before the delegate is told.
     */
    public void applyChanges(StormApiRequestDelegate requestDelegate) {
        // Taken out of the queue at once, so events added while this call runs go with the next
        // call.
        List<ChangeEvent> events = GameContext.instance().takeChangeEvents();
        StringBuilder changes = new StringBuilder();
        for (ChangeEvent event : events) {
            // Example: two events give their two csv() lines, each ended by '\n'.
            changes.append(event.csv()).append('\n');
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        add(params, "changes", changes.toString());
        call("applyChanges", params, result -> {
            // Only a connection error puts the events back; a reply with success false counts as
            // delivered.
            if (result.getBoolean("connectionError")) {
                // Index 0 keeps them ahead of events queued since, in their original order.
                GameContext.instance().changeEvents.addAll(0, events);
            }
            if (requestDelegate != null) {
                requestDelegate.apiCalledWithResult(result);
            }
        }, false);
    }

    public void setDeviceToken(String deviceToken, StormApiRequestDelegate requestDelegate) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        add(params, "deviceToken", deviceToken);
        call("setDeviceToken", params, requestDelegate, false);
    }

    public void getInstalledBinaryList(StormApiRequestDelegate requestDelegate) {
        call("getInstalledBinaryList", new ArrayList<NameValuePair>(), requestDelegate, false);
    }

    public void getNewsFeed(StormApiRequestDelegate requestDelegate) {
        call("getNewsFeed", new ArrayList<NameValuePair>(), requestDelegate, false);
    }

    public void getGroupData(StormApiRequestDelegate requestDelegate) {
        call("getGroupData", new ArrayList<NameValuePair>(), requestDelegate, false);
    }

    /** Asks again for the promotions (gameData "ads"); the game loop calls it every adRefreshSeconds. */
    public void getAds(StormApiRequestDelegate requestDelegate) {
        call("getAds", new ArrayList<NameValuePair>(), requestDelegate, false);
    }

    /** The board of another player (profileId), shown while visiting; the reply also brings foreignProfileInfo. */
    public void getBoard(String profileId, StormApiRequestDelegate requestDelegate) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        add(params, "profileId", profileId);
        call("getBoard", params, requestDelegate, false);
    }

    public void sendGift(int accountId, int itemId, StormApiRequestDelegate requestDelegate) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        add(params, "accountId", accountId);
        add(params, "itemId", itemId);
        call("sendGift", params, requestDelegate, false);
    }

    /** Asks every neighbour for a part (itemId) of a constructable. */
    public void requestItem(int itemId, StormApiRequestDelegate requestDelegate) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        add(params, "itemId", itemId);
        call("requestItem", params, requestDelegate, false);
    }

    /** Hands a product the store was paid for to the server, which grants what it sells. */
    public void buyProduct(String productId, int quantity, StormApiRequestDelegate requestDelegate) {
        // The quantity is sent as decimal text, 3 becoming "3".
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        add(params, "productId", productId);
        add(params, "quantity", quantity);
        call("buyProduct", params, requestDelegate, false);
    }

    public void deleteComment(String storyId, StormApiRequestDelegate requestDelegate) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        add(params, "storyId", storyId);
        call("deleteComment", params, requestDelegate, false);
    }

    /** Invites the player with this account name to be a neighbour. */
    public void inviteFriend(String friendId, StormApiRequestDelegate requestDelegate) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        add(params, "friendId", friendId);
        call("inviteFriend", params, requestDelegate, false);
    }

    public void removeNeighbor(int accountId, StormApiRequestDelegate requestDelegate) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        add(params, "accountId", accountId);
        call("removeNeighbor", params, requestDelegate, false);
    }

    public void pollForUpdatesWithDelegate(StormApiRequestDelegate requestDelegate) {
        call("pollForUpdates", new ArrayList<NameValuePair>(), requestDelegate, false);
    }

    public void askForPasswordResetDelegate(String email, StormApiRequestDelegate requestDelegate) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        add(params, "email", email);
        call("askForPasswordReset", params, requestDelegate, false);
    }

    /** Null arguments are left out and leave that setting as it is. */
    public void setAccountNameEmailPasswordDelegate(String accountName, String email, String password, StormApiRequestDelegate requestDelegate) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        add(params, "accountName", accountName);
        add(params, "email", email);
        add(params, "password", password);
        call("setAccountNameEmailPassword", params, requestDelegate, false);
    }

    public void authenticateWithUsernamePasswordDelegate(String accountName, String password, StormApiRequestDelegate requestDelegate) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        add(params, "accountName", accountName);
        add(params, "password", password);
        call("authenticateWithUsernamePassword", params, requestDelegate, false);
    }

    private static void add(List<NameValuePair> params, String name, Object value) {
        // Null values are left out; others are sent as text, 5 becoming "5".
        if (value != null) {
            params.add(new BasicNameValuePair(name, value.toString()));
        }
    }

    private void call(final String callName, final List<NameValuePair> params, final StormApiRequestDelegate requestDelegate, final boolean isLogin) {
        executor.execute(new Runnable() {
            public void run() {
                String text = null;
                try {
                    // Runs on the executor thread; the body is form-encoded in UTF-8.
                    HttpPost post = new HttpPost(AppConfig.serverUrl + "/" + callName);
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    HttpResponse response = httpClient.execute(post);
                    String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                    // Any status other than 200 discards the body, and the call is answered as a
                    // connection error.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        text = body;
                    }
                } catch (Exception e) {
                    // no reply: answered below as a connection error
                }
                // Copied to a final local for the runnable posted to the UI thread.
                final String replyText = text;
                uiHandler.post(new Runnable() {
                    public void run() {
                        handleReply(replyText, requestDelegate, isLogin);
                    }
                });
            }
        });
    }

    private void handleReply(String text, StormApiRequestDelegate requestDelegate, boolean isLogin) {
        // Reply text that does not parse to a map is treated like no reply.
        StormHashMap result = text == null ? null : JsonParserJackson.instance().parse(text);
        if (result == null) {
            result = new StormHashMap();
            result.put("success", false);
            result.put("connectionError", true);
        }

        StormHashMap gameData = result.getDictionary("gameData");
        if (gameData != null) {
            // Only a login that carries "items" replaces the cache, so a reply without system data
            // never overwrites it.
            if (isLogin && gameData.containsKey("items")) {
                cachedJsonString = text;
                cachedSystemDataVersion = gameData.getString("systemDataVersion");
            }
            // a login that brings the promotions counts as the last ad refresh
            if (isLogin && gameData.containsKey("ads")) {
                GameContext.instance().updateAdsTime();
            }
            // The controller sees the data both before and after GameContext merges it; this order
            // must hold.
            GameController.instance().preUpdateGameData(gameData);
            GameContext.instance().mergeChanges(gameData);
            GameController.instance().postUpdateGameData(gameData);
        }
        StormHashMap checkpoint = result.getDictionary("userStateCheckpoint");
        if (checkpoint != null) {
            // Runs after gameData has been merged.
            new UserStateSyncManagerBase().processUserStateCheckpoint(checkpoint);
        }

        // The call's own delegate goes first, then the application-wide one, both after every
        // state update above.
        if (requestDelegate != null) {
            requestDelegate.apiCalledWithResult(result);
        }
        if (delegate != null) {
            delegate.completed(result);
        }
    }
}
