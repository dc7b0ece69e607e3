/*
 * A bound service whose binder hands clients this very instance; show lays a view over the whole
 * content area of RootAppBase's current activity, and hide detaches the view from whatever parent
 * it has.
 */
package com.belratix.base.util;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.base.RootAppBase;

/** Shows views above the game's pages: each is added to the window of the page in front. */
public class OnTopService extends Service {
    public class LocalBinder extends Binder {
        public OnTopService getService() {
            return OnTopService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void show(View view) {
        // With no current activity the view is not shown, and nothing retries later.
        Activity activity = RootAppBase.instance().currentActivity();
        if (activity != null) {
            activity.getWindow().addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void hide(View view) {
        // A view never added, or already removed, has no ViewGroup parent, so hiding it does
        // nothing.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
