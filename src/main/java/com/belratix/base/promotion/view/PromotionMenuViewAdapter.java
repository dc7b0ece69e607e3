/*
 * Feeds the promotion menu table with one section of rows: one row per ad item, plus a leading
 * account-settings row when multi-device login is configured and enabled for the user. setupData
 * must supply the list before rows are requested. getView reuses a convert view only when it is
 * the matching item type, and makes the menu view the action delegate of every item row.
 */
package com.belratix.base.promotion.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.promotion.model.PromotionAdMenuItem;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.base.view.components.S8AccountSettingItemView;

import java.util.List;

/**
 * The Table Adapter used by the PromotionMenuView.
 */
class PromotionMenuViewAdapter extends TableViewAdapter {
    private Context context;
    private PromotionMenuView promotionMenuView;
    private List<PromotionAdMenuItem> _menuData;

    PromotionMenuViewAdapter(Context context, PromotionMenuView promotionMenuView) {
        this.context = context;
        this.promotionMenuView = promotionMenuView;
    }

    public void setupData(List<PromotionAdMenuItem> menuData) {
        _menuData = menuData;
    }

    @Override
    protected int getSections() {
        return 1;
    }

    @Override
    protected int getRows(int section) {
        int numRows = 0;
        if (ConfigManager.instance().boolValue("MULTI_DEVICE_LOGIN") && GameContext.instance().userInfo.isMultiDeviceEnabled) {
            // For example, 4 items give 5 rows with the account row and 4 without; null data gives
            // 0 rows either way.
            numRows = (_menuData != null) ? _menuData.size() + 1 : 0;
        } else {
            numRows = (_menuData != null) ? _menuData.size() : 0;
        }
        return numRows;
    }

    @Override
    protected View getHeader(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Headers are empty views, so the single section shows no visible title.
            convertView = new View(context);
        }
        return convertView;
    }

    @Override
    protected View getView(int section, int row, View convertView, ViewGroup parent) {
        PromotionMenuItemView pmiv;
        S8AccountSettingItemView acci;
        int dataRow = row;

        if (ConfigManager.instance().boolValue("MULTI_DEVICE_LOGIN") && GameContext.instance().userInfo.isMultiDeviceEnabled) {
            // Row 0 is the account row, and its account info is refreshed every time it is bound.
            if (row == 0) {
                if (convertView != null && convertView instanceof S8AccountSettingItemView) {
                    acci = (S8AccountSettingItemView) convertView;
                } else {
                    acci = new S8AccountSettingItemView(context);
                }
                acci.refreshAccountInfo();
                return acci;
            } else {
                // Shifts past the account row, so row 1 shows item 0.
                dataRow = row - 1;
                dataRow = Math.min(dataRow, _menuData.size());
            }
        }

        if (convertView != null && convertView instanceof PromotionMenuItemView) {
            pmiv = (PromotionMenuItemView) convertView;
        } else {
            pmiv = new PromotionMenuItemView(context);
        }
        convertView = pmiv;

        pmiv.setup(_menuData.get(dataRow));
        // Item actions are routed to the owning menu view.
        pmiv.actionDelegate = promotionMenuView;

        return convertView;
    }
}
