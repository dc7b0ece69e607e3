package com.belratix.base;

import java.util.ArrayList;

/** An announcement of items (ids as text) with an action, such as "StormApi:buyPack:<id>". */
public class AnnouncementNoticeBase extends MandatoryNotice {
    /**
     * Starts empty, never null.
     */
    public ArrayList<String> items = new ArrayList<String>();

    public AnnouncementNoticeBase() {
    }

    /**
     * Always ready to show.
     */
    public boolean readyToShow() {
        return true;
    }
}
