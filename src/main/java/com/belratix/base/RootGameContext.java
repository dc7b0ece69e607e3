package com.belratix.base;

import com.belratix.app.model.GameContext;

/** The part of the game context that the shared code reads: the ads and the content version. */
public class RootGameContext {
    /** Ad configurations by placement: "dialog", "avatar", "billboard", "menu", each with "ads". */
    public StormHashMap ads;
    public String contentCdnVersion;

    /** The one game context, the same object as GameContext.instance(). */
    public static RootGameContext instance() {
        // GameContext.instance() is assignable to RootGameContext, so both names hand out the same
        // object and see the same ads.
        return GameContext.instance();
    }
}
