package com.belratix.base.util;

import com.belratix.base.RootAppBase;

/** Resource ids looked up by name in the app's package; 0 when there is no such resource. */
public class ResourceHelper {

    public static int getId(String name) {
        return lookUp(name, "id");
    }

    public static int getLayout(String name) {
        return lookUp(name, "layout");
    }

    public static int getDrawable(String name) {
        return lookUp(name, "drawable");
    }

    public static int getString(String name) {
        return lookUp(name, "string");
    }

    /**
     * Looks in the fixed package "com.belratix.app", not the running one; getIdentifier gives 0
     * when the name or type has no match.
     */
    private static int lookUp(String name, String type) {
        return RootAppBase.instance().getResources().getIdentifier(name, type, "com.belratix.app");
    }
}
