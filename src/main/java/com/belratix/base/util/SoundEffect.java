package com.belratix.base.util;

import com.belratix.base.RootAppBase;

/** Plays a sound effect by name through the application's sound pool. */
public class SoundEffect {
    public static void play(String name) {
        // The application looks the name up; nothing is checked here.
        RootAppBase.instance().playSound(name);
    }
}
