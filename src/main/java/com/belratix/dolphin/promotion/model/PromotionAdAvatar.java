package com.belratix.dolphin.promotion.model;

import com.belratix.base.promotion.model.PromotionAdDialog;

/** A promotion carried by a walking avatar; tapping it shows the dialog. */
public class PromotionAdAvatar {
    /** The avatar's item id. */
    public int avatarId;
    public PromotionAdDialog dialog;

    public PromotionAdAvatar() {
    }
}
