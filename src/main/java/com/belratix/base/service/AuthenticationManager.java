/*
 * Runs the account flows against StormApi: each request shows the processing indicator and sends
 * through a StormApiRequestDelegate whose callback hands the result to a response method. The
 * response methods hide the indicator and post the result under a named NSNotificationCenter
 * notification. Authentication state is kept in alreadyAuthenticated, originalAccountInfo and
 * isLoggingIn. On construction the manager observes "applicationDidBecomeActive"; with
 * multi-device login on, that triggers a poll, and a poll reporting an update logs into the
 * returned profile.
 */
package com.belratix.base.service;

import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;

import java.util.List;

public class AuthenticationManager {

    /**
     * Value of "originalAccount" from the latest authentication response, or null.
     */
    protected StormHashMap originalAccountInfo;
    protected boolean alreadyAuthenticated;
    protected boolean isLoggingIn;

    private static AuthenticationManager instance;
    private static boolean instanceInitialized = false;
    /**
     * The instance is created lazily on first use and the same object is returned afterwards.
     */
    public static AuthenticationManager instance() {
        if (!instanceInitialized) {
                instanceInitialized = true;
                instance = null;
        }
        if (instance == null) {
                instance = new AuthenticationManager();
        }
        return instance;
    }

    public AuthenticationManager() {
        init();
    }
    public AuthenticationManager init() {
        isLoggingIn = false;
        // Names applicationDidBecomeActive as the selector, matching the method of that name
        // defined below.
        NSNotificationCenter.defaultCenter().addObserverSelectorNameObject(this, "applicationDidBecomeActive", "applicationDidBecomeActive", null);
        return(this);
    }

    public void autoDetectPlatforms() {
    }

    public void GCAuthenticationComplete() {
    }

    public void authenticateWithPlatforms() {
        authenticateWithPlatforms(false);
    }

    public void authenticateWithPlatforms(boolean force) {
        // Runs only with multi-device login configured and the app loaded, and, unless forced,
        // only once; the flag is set first so repeated calls skip.
        if(ConfigManager.instance().boolValue("MULTI_DEVICE_LOGIN") && (AppBase.hasLoaded && (!alreadyAuthenticated() || force))) {
            setAlreadyAuthenticated(true);

            // The processing indicator is only shown for users above level 1.
            if(GameContext.instance().userInfo.getLevel() > 1) {
                ViewUtil.setProcessing(true);
            }
        }
    }

    public void authenticateResponse(StormHashMap response) {
        if(ViewUtil.isProcessingShowing()) {
                ViewUtil.setProcessing(false);
        }

        // Either failure check clears the flag, so a later authenticateWithPlatforms call can run
        // again.
        if( ! StormApi.callSucceeded(response)) {
                alreadyAuthenticated = false;
        }

        // Something failed.
        if(response == null || ! response.getBoolean("success")) {
                alreadyAuthenticated = false;
        }

            // Stored even for failed responses, and null when there is no response.
            StormHashMap originalAcctInfo = (response != null) ? (StormHashMap) response.get("originalAccount") : null;
        setOriginalAccountInfo(originalAcctInfo);

        // Posted before the success-specific handling, so observers receive failed responses as
        // well.
        NSNotificationCenter.defaultCenter().postNotificationNameObjectUserInfo("AMReceivedLoginResponseNotification", this, response);
        if(response != null && response.getBoolean("success")) {

            String authType = (response != null) ? response.getString("authType") : null;

            // Auto-detection is switched off and an account refresh requested only for "platforms"
            // authentication with at least one linked account.
            if(authType != null && authType.equals("platforms")) {
                List<?> linkedAccounts = (response != null) ? response.getArray("linkedAccounts") : null;
                int numLinkedAccounts = (linkedAccounts != null) ? linkedAccounts.size() : 0;
                if(numLinkedAccounts > 0) {

                    GameContext.instance().userInfo.shouldAutoDetectPlatforms = false;
                    NSNotificationCenter.defaultCenter().postNotificationNameObject("S8RefreshAccountInfo", null);
                }
            }
        }
    }

    public StormHashMap getOriginalInfo() {
        return originalAccountInfo();
    }

    public void authenticateWithUsernamePassword(final String user, final String password) {
        // The password goes through StringUtil.encrypt before sending; the username is sent as
        // given.
        StormApi.instance().authenticateWithUsernamePasswordDelegate(user, StringUtil.encrypt(password), new StormApiRequestDelegate() {
                @Override
                public void apiCalledWithResult(StormHashMap result) {
                    authenticateResponse(result);
                }
        });
    }

    public void setPassword(String password) {
        setAccountNameEmailPassword(null, null, password);
    }

    public void setEmail(String email) {
        setAccountNameEmailPassword(null, email, null);
    }

    public void setAccountNameEmailPassword(final String accountName, final String email, final String password) {
        ViewUtil.setProcessing(true);
        StormApi.instance().setAccountNameEmailPasswordDelegate(accountName, email, StringUtil.encrypt(password), new StormApiRequestDelegate() {
            @Override
            public void apiCalledWithResult(StormHashMap result) {
                setCredentialsResponse(result);
            }
        });
    }


    /**
     * The cast requires a StormHashMap or null.
     */
    public void setCredentialsResponse(Object innerResponse) {
        ViewUtil.setProcessing(false);

        NSNotificationCenter.defaultCenter().postNotificationNameObjectUserInfo("AMReceivedSetCredentialsResponseNotification", this, (StormHashMap) innerResponse);
    }

    public void authenticationCompleted() {
        // Only level 1 users start platform authentication here, and at that level no processing
        // indicator is shown.
        if(GameContext.instance().userInfo.getLevel() == 1)  {
            authenticateWithPlatforms();
        }
    }

    public void loginToAccount(final String profileId) {
        ViewUtil.setProcessing(true);
        setIsLoggingIn(true);

        StormApi.instance().login(AppBase.instance().getApplicationContext(), new StormApiRequestDelegate() {
            @Override
            public void apiCalledWithResult(StormHashMap resp) {
                AppBase.instance().completedLoginApiCall(resp);
                NSNotificationCenter.defaultCenter().postNotificationNameObject("S8AccountInfoChangedNotification", this);
            }
        }, null, profileId);
    }

    public void authenticationChanged() {

    }

    public void logout() {

        // Closes every overlay and drops the session before the login call with a fixed profile
        // id.
        ViewUtil.hideAllOverlays();


        ViewUtil.setProcessing(true);

        GameContext.instance().session = null;

        StormApi.instance().login(AppBase.instance().getApplicationContext(), new StormApiRequestDelegate() {
            @Override
            public void apiCalledWithResult(StormHashMap resp) {
                AppBase.instance().completedLoginApiCall(resp);
            }
        }, null, "__is8r__");
    }

    public void askForPasswordReset(final String email) {
        ViewUtil.setProcessing(true);

        StormApi.instance().askForPasswordResetDelegate(email, new StormApiRequestDelegate() {
            @Override
            public void apiCalledWithResult(StormHashMap result) {
                resetPasswordResponse(result);
            }
        });
    }

    public void resetPasswordResponse(Object resetResponse) {
        ViewUtil.setProcessing(false);

        NSNotificationCenter.defaultCenter().postNotificationNameObjectUserInfo("AMReceivedResetPasswordResponseNotification", this, (StormHashMap) resetResponse);
    }

    public void applicationDidBecomeActive() {
        // Polling happens only after the app has loaded and with multi-device login configured.
        if(AppBase.hasLoaded && ConfigManager.instance().boolValue("MULTI_DEVICE_LOGIN")) {
            pollForUpdates();
        }
    }

    public void pollForUpdates() {
        // Also requires the user's multi-device flag, since pollForUpdates can be called directly.
        if(GameContext.instance().userInfo.isMultiDeviceEnabled && ConfigManager.instance().boolValue("MULTI_DEVICE_LOGIN")) {
            StormApi.instance().pollForUpdatesWithDelegate(new StormApiRequestDelegate() {
                @Override
                public void apiCalledWithResult(StormHashMap result) {
                    pollForUpdatesResponse(result);
                }
            });
        }
    }

    public void pollForUpdatesResponse(Object resp) {
        // Only a response with "hasUpdate" true triggers a login, using the "accountProfileId" it
        // carries.
        if(resp != null && ((StormHashMap) resp).getBoolean("hasUpdate")) {
            final String accountProfileId = (resp != null) ? ((StormHashMap) resp).getString("accountProfileId") : null;
            loginToAccount(accountProfileId);
        }
    }

    public void linkToGameCenter() {


    }

    public void linkToPlatformResponse(Object response) {
        ViewUtil.setProcessing(false);
        ViewUtil.showAlert((StormHashMap) response);
    }

    public final String toString() { return description(); }
    public String description() { return super.toString(); }
    public boolean alreadyAuthenticated() { return alreadyAuthenticated; }
    public void setAlreadyAuthenticated(boolean value) { alreadyAuthenticated = value; }
    public StormHashMap originalAccountInfo() { return originalAccountInfo; }
    public void setOriginalAccountInfo(StormHashMap value) { if (originalAccountInfo != value) { originalAccountInfo = value; } }
    public boolean isLoggingIn() { return isLoggingIn; }
    public void setIsLoggingIn(boolean value) { isLoggingIn = value; }
}
