package com.belratix.dolphin.controllers;

/** Told, after a server reply is merged, which part of the game data it changed. */
public interface PostGameDataUpdateDelegate {
    /**
     * dataName names the part of the game data the reply changed.
     */
    void gameDataDidUpdate(String dataName);
}
