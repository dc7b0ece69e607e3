package com.belratix.dolphin.model;

import com.belratix.base.StormHashMap;

/** What a login brings besides game data: the daily bonus and the daily gift suggestion. */
public class LoginInfo {
    public int bonusCash;
    public int baseBonusCash;
    /** Keys "dailyGiftSuggestionAccountIds" and "dailyGiftSuggestionItemIds" (lists of ids). */
    public StormHashMap dailyGiftSuggestion;

    public LoginInfo() {
    }
}
