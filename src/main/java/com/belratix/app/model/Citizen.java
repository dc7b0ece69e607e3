package com.belratix.app.model;

/** A citizen living on a board (BoardBase.citizens); the restaurant board has none. */
public class Citizen {
}
