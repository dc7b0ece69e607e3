package com.belratix.dolphin.promotion.model;

import android.content.Context;

import com.belratix.base.promotion.model.PromotionAdDialog;
import com.belratix.base.promotion.view.PromotionAdDialogView;

/** A promotion on a sign beside the board (sizes and offsets in tiles); tapping it shows the dialog. */
public class PromotionAdBillboard {
    public float width;
    public float height;
    public float offsetX;
    public float offsetZ;
    public String billboardFrameTexture;
    public String billboardAdTexture;
    public PromotionAdDialog dialog;

    public PromotionAdBillboard() {
    }

    public PromotionAdDialogView adDialogView(Context context) {
        // Makes a new view on each call, built on the dialog, which dealloc sets to null.
        return new PromotionAdDialogView(context, dialog);
    }

    public void dealloc() {
        dialog = null;
    }
}
