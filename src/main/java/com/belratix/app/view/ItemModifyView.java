package com.belratix.app.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.belratix.base.activity.CallCenter;

/** The edit panel of a selected item; the game controller only hides it when the selection ends. */
public class ItemModifyView extends FrameLayout {

    private static ItemModifyView instance;

    public ItemModifyView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    /** The panel of the current game activity. */
    public static ItemModifyView instance() {
        if (instance == null || instance.getContext() != CallCenter.getGameActivity()) {
            instance = new ItemModifyView(CallCenter.getGameActivity());
        }
        return instance;
    }

    public void hide() {
        setVisibility(GONE);
    }
}
