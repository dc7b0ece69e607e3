package com.belratix.base.view.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;

/**
 * One game of an account in the game strip of S8AccountSelectionItemView: the game's icon with its
 * name under it.
 */
public class S8AccountGameItemView extends TextView {

    public S8AccountGameItemView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // Padding is in pixels; the text size is in scaled pixels.
        setPadding(6, 2, 6, 2);
        setTextSize(11);
        setTextColor(0xFF5A2E0C);
        // The icon sits in the top compound slot, above the name.
        setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.account_game_icon, 0, 0);
    }

    /** gameInfo is one entry of an account's "gamesPlayed" list; its "name" is shown. */
    public void setupWithGameInfo(StormHashMap gameInfo) {
        setText(gameInfo.getString("name"));
    }
}
