/*
 * Each page builds itself once in onCreate from its public fields, so itemId and the page names
 * must be set before it runs. The server's answer to the ask button decides the outcome: on
 * success the message is shown and the page closes; on failure an alert shows and the page stays.
 * Closing and going back both jump through AppBase with the same animations but different sounds.
 */
package com.belratix.app.activity;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.activity.S8Activity;

/**
 * The page that asks the neighbours for a constructable's part (itemId): it shows the part and the
 * neighbours; asking sends the request through the server, then the page closes to onClosePageName.
 * Back goes to onBackPageName (or the close page).
 */
public class PartRequestActivity extends S8Activity {
    /**
     * Read twice: for the title via Item.loadById and as the item sent in the request.
     */
    public int itemId;
    public String onBackPageName;
    public String onClosePageName = "GameActivity";
    /**
     * These animation ids serve both close and onBackPressed.
     */
    public int onCloseEnterAnimation;
    public int onCloseExitAnimation;
    public Button askButton;

    @Override
    public void onCreate() {
        // Set before any findViewById, which looks in this layout.
        setContentView(R.layout.page_activity);
        ((TextView) findViewById(R.id.page_title)).setText(Item.loadById(itemId).name);
        findViewById(R.id.page_close_button).setOnClickListener(v -> close());
        ViewGroup content = (ViewGroup) findViewById(R.id.page_content);
        // One plain text row per group member's "name"; with no members only the button is added.
        for (StormHashMap member : GameContext.instance().groupMembers) {
            TextView name = new TextView(this);
            name.setText(member.getString("name"));
            content.addView(name);
        }
        askButton = new Button(this);
        askButton.setText(R.string.ask_friends_button);
        // On failure the whole result goes to ViewUtil.showAlert and the page stays open, so the
        // player can ask again.
        askButton.setOnClickListener(v -> StormApi.instance().requestItem(itemId, result -> {
            if (result.getBoolean("success")) {
                Toast.makeText(AppBase.instance(), result.getString("message"), Toast.LENGTH_LONG).show();
                close();
            } else {
                ViewUtil.showAlert(result);
            }
        }));
        content.addView(askButton);
    }

    protected void close() {
        AppBase.jumpToPage(onClosePageName, onCloseEnterAnimation, onCloseExitAnimation, AppBase.menuSlideInSound);
    }

    @Override
    public void onBackPressed() {
        // With onBackPageName null, back lands on the close page, but with the flip-over sound.
        AppBase.jumpToPage(onBackPageName != null ? onBackPageName : onClosePageName,
                onCloseEnterAnimation, onCloseExitAnimation, AppBase.menuFlipOverSound);
    }
}
