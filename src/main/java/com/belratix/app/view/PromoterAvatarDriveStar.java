package com.belratix.app.view;

import com.belratix.dolphin.model.PromoterAvatar;

/** The view of the promotion avatar, drawn like any customer. */
public class PromoterAvatarDriveStar extends AvatarDriveStar {

    /**
     * PromoterAvatar must be an Avatar for this call; refresh and billboards are those of
     * AvatarDriveStar.
     */
    public PromoterAvatarDriveStar(PromoterAvatar avatar) {
        super(avatar);
    }
}
