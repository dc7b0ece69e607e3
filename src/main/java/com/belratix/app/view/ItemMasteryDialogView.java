/*
 * Builds the dialog for a new mastery rank: a title from the user's rank, a description naming the
 * item, and an income line from the rank's definition.
 */
package com.belratix.app.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.model.ItemMastery;
import com.belratix.dolphin.model.UserItemMastery;

import java.util.Locale;

/** A new mastery rank of an item and the income it brings from now on. */
public class ItemMasteryDialogView extends MessageDialogView {

    public ItemMasteryDialogView(Context context, UserItemMastery userItemMastery, ItemMastery itemMastery) {
        super(context);
        Item item = Item.loadById(userItemMastery.itemId);
        setHeaderImage(R.drawable.mastery_icon);
        label(R.id.title_label, "Mastery Rank " + userItemMastery.masteryLevel);
        // Item.loadById can give null, and the text then reads "an item".
        label(R.id.description_label, "You mastered " + (item == null ? "an item" : item.name) + "!");
        // A multiplier of 0 or less passes null to label; otherwise two decimals show, e.g. 1.5 as
        // "Income x1.50". Locale.ENGLISH keeps the decimal point a dot on any device locale.
        label(R.id.offer_description_label, itemMastery.incomeMultiplier > 0
                ? String.format(Locale.ENGLISH, "Income x%.2f", itemMastery.incomeMultiplier) : null);
    }
}
