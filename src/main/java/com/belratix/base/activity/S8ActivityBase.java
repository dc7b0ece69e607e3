package com.belratix.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.belratix.base.RootAppBase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The base of the game's activities. On creation a page takes the values that CallCenter.set
 * handed to it (under its simple class name, or the page name its intent carries as "page") into
 * its public fields of the same names, then runs the no-argument onCreate() of its subclass.
 */
public class S8ActivityBase extends Activity {
    /** True from the moment one of the game's pages pauses until the next one resumes. */
    private static boolean internalTransition;

    public static boolean isInternalActivityTransition() {
        return internalTransition;
    }

    /** An instance of an activity class to call a method on; it is not started. */
    public static <T> T instance(Class<T> activityClass) {
        try {
            // This needs an accessible no-argument constructor. Any failure surfaces as
            // IllegalArgumentException naming the class.
            return activityClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(activityClass.getName(), e);
        }
    }

    /** Gives back an instance from instance(Class); it holds nothing to free. */
    public static void releaseInstance(Object instance) {
    }

    /** Drops the drawables and children of a view tree that is no longer shown. */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            // Clearing the callback stops the drawable from referring back to this view.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are emptied depth-first before their parent drops them.
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            // AdapterView throws on removeAllViews, so its rows are left to its adapter.
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CallCenter.getActivityIntent sets this extra when one activity serves several page
        // names.
        String page = getIntent().hasExtra("page") ? getIntent().getStringExtra("page") : getClass().getSimpleName();
        // getFields lists public fields only, inherited ones included. Static fields are skipped.
        for (Field field : getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                Object value = CallCenter.get(page, field.getName());
                // Values are taken once, so when the activity is recreated, its fields keep their
                // declared initial values.
                if (value != null) {
                    try {
                        // A value of the wrong type for the field throws IllegalArgumentException
                        // here.
                        field.set(this, value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        // Runs after the fields are filled, so subclass set-up can rely on them.
        onCreate();
    }

    /** The page's own set-up, after the handed values are in its fields. */
    protected void onCreate() {
    }

    /** Shows the page's data again. */
    public void refresh() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared by whichever game page resumes next, which may be this same page.
        internalTransition = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        internalTransition = true;
    }

    /** Opens another of the game's pages in place of this one (the game screen stays), with the given animations and menu sound. */
    public void transitToActivity(Intent intent, int enterAnim, int exitAnim, int sound) {
        playSound(sound);
        startActivity(intent);
        // A background activity stays alive under the new page. Any other page finishes.
        if (!RootAppBase.instance().isBackgroundActivity(this)) {
            finish();
        }
        // Must come right after startActivity and finish to apply to this transition.
        overridePendingTransition(enterAnim, exitAnim);
    }

    /** Plays a sound loaded into the application's sound pool (0 plays nothing). */
    protected static void playSound(int soundId) {
        RootAppBase app = RootAppBase.instance();
        // Full volume on both sides, priority 0, no loop, normal rate.
        if (soundId != 0 && app.canPlaySound()) {
            app.soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }
}
