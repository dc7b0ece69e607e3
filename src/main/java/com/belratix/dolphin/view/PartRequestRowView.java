/*
 * Builds one row for a neighbour's request for a part: a label naming the sender and the part, and
 * a send button that gifts the part to the sender through GiftActivity.sendGift.
 * setWithRequestItem must be called before the row is used, because the constructor leaves the
 * label empty and the button unwired.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GiftActivity;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;

/**
 * A neighbour's request for a part (keys senderName, senderAccountId, itemId) with a button that
 * sends the part to that neighbour as a gift.
 */
public class PartRequestRowView extends LinearLayout {
    private final TextView label;
    private final Button sendButton;

    public PartRequestRowView(Context context) {
        super(context);
        label = new TextView(context);
        sendButton = new Button(context);
        sendButton.setText(R.string.send_button);
        // A zero width with weight 1 lets the label take all the space the button leaves.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(sendButton);
    }

    /**
     * The button is enabled again on every call, so a reused row starts out sendable.
     */
    public void setWithRequestItem(final StormHashMap request) {
        final Item item = Item.loadById(request.getInt("itemId"));
        label.setText(getContext().getString(R.string.part_request, request.getString("senderName"), item.name));
        sendButton.setEnabled(true);
        // The callback passed to sendGift disables the button, so the same request is not sent
        // twice from this row.
        sendButton.setOnClickListener(v -> GiftActivity.sendGift(request.getInt("senderAccountId"), item.id,
                () -> sendButton.setEnabled(false)));
    }
}
