package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.activity.S8ActivityBase;

/** The base of the game's pages. */
public class S8Activity extends S8ActivityBase {

    /** Opens another application's activity (mail, messages) from this page. */
    public void startExternalActivity(Intent intent) {
        startActivity(intent);
    }

    /**
     * Shows the plain page: a title, a close button that acts as back, and a scrolling column;
     * returns the column for the page's rows.
     */
    protected ViewGroup showPage(int title) {
        // This replaces the whole content view, so the page's own views must be looked up only
        // after this call.
        setContentView(R.layout.page_activity);
        ((TextView) findViewById(R.id.page_title)).setText(title);
        // Close goes through onBackPressed, so a page that changes its back behaviour gets the
        // same behaviour from its close button.
        findViewById(R.id.page_close_button).setOnClickListener(v -> onBackPressed());
        return (ViewGroup) findViewById(R.id.page_content);
    }
}
