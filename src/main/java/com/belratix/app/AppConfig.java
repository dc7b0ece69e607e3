package com.belratix.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** This game's settings: the JSON type names of its model classes and the activity lists. */
public class AppConfig {
    /** The store the build is made for; an "amazon" build registers for ADM push. */
    public static final String MARKET_SOURCE = "google";

    /**
     * The game server's address. The system property "server.url" changes it; tests and the
     * start command point it at the server stand-in on this machine.
     */
    public static String serverUrl = System.getProperty("server.url", "http://127.0.0.1:8765");

    /** JSON "type" names to the model classes the parser builds. */
    public static final Map<String, Class> nameClassMap = new HashMap<String, Class>();

    /** Activities that show the dialogs of the current page instead of their own. */
    public static final Collection<String> activitiesThatGrabDialogs = new ArrayList<String>();

    /** Activities whose drawables are released when they close. */
    public static final Collection<String> activitiesThatClearDrawables = new ArrayList<String>();
}
