package com.belratix.base.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;

/**
 * A full-screen overlay that dims the screen under it and holds the dialog's panel. It is shown
 * and hidden through ViewUtil's overlay stack; closing it tells the delegate.
 */
public class DialogView extends RelativeLayout {

    public interface Delegate {
        void dialogDidClose(View sender);
    }

    protected Delegate delegate;

    public DialogView(Context context) {
        super(owner(context));
        setBackgroundColor(0x99000000);
        // Touches stop here and do not reach the board under the overlay.
        setClickable(true);
    }

    /** An overlay is added to an activity's window, so an application context gives the game activity. */
    static Context owner(Context context) {
        return context instanceof Activity ? context : CallCenter.getGameActivity();
    }

    /** Sets the dialog up from a server dialog dictionary (see DialogManager.getView). */
    public void init(StormHashMap dict) {
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Shows the dialog unless dialogs are held back until ViewUtil.dontShowDialogsUntil. */
    public void show() {
        // A dialog held back here is dropped, not kept to show later.
        if (ViewUtil.dontShowDialogsUntil <= GameContext.instance().now()) {
            ViewUtil.showOverlay(this);
        }
    }

    public void show(Delegate delegate) {
        this.delegate = delegate;
        show();
    }

    public void dismiss() {
        ViewUtil.hideOverlay(this);
        // Cleared before the call: a second dismiss tells nobody, and a delegate that shows this
        // dialog again with a new delegate keeps that one.
        Delegate d = delegate;
        delegate = null;
        if (d != null) {
            d.dialogDidClose(this);
        }
    }

    /** Inflates a layout into this overlay. */
    protected void load(int layout) {
        // Must run before label or button, which look their ids up among the inflated views.
        View.inflate(getContext(), layout, this);
    }

    /** Sets the text of a label (hidden when the text is null or empty) and returns it. */
    protected TextView label(int id, CharSequence text) {
        // The id must name a TextView in the loaded layout; otherwise this throws.
        TextView label = (TextView) findViewById(id);
        label.setText(text);
        label.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
        return label;
    }

    /** Shows a button; a title or an action that is null leaves the current one. */
    protected TextView button(int id, CharSequence title, final Runnable action) {
        TextView button = (TextView) findViewById(id);
        button.setVisibility(VISIBLE);
        if (title != null) {
            button.setText(title);
        }
        if (action != null) {
            // A view holds one click listener, so a later action replaces the earlier one.
            button.setOnClickListener(v -> action.run());
        }
        return button;
    }
}
