package com.belratix.base.controllers;

// Stand-in: the game ships no music; the controller is ticked every frame and plays nothing.
public class MusicController {
    private static MusicController instance;

    /**
     * Created on the first call; every later call returns that same object.
     */
    public static MusicController instance() {
        if (instance == null) {
            instance = new MusicController();
        }
        return instance;
    }

    public void handleFrame(double dt) {
    }
}
