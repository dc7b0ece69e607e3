package com.belratix.dolphin.model;

/** The owner of the board being visited. */
public class ProfileInfo {
    /** May carry a "/suffix"; the part before the first '/' names the player. */
    public String profileId;
    public String name;
    /** The avatar as JSON text. */
    public String avatar;
    public int rating;
    /** Waterings left for the visitor. */
    public int water;

    public ProfileInfo() {
    }
}
