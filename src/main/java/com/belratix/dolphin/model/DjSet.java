package com.belratix.dolphin.model;

/** The music set playing on a board (BoardManagerBase.getCurrentDjSet); the restaurant has none. */
public class DjSet {
}
