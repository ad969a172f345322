package com.fenrivel.varta.adr.lanvilio;

import android.content.Context;

import com.lanvilio.android.api.systemui.NotifyQuickKey;

/**
 * One quick key the app shows in the desk phone's control centre.
 */
public class LanvilioNotifyControlCenterKey {
    private int id;
    private String text;
    private int textColor;
    private String iconPackage;
    private int iconId;

    public void setId(int id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * The phone draws the icon from the drawable resources of the app's package.
     */
    public void setIconId(Context context, int iconId) {
        this.iconPackage = context.getPackageName();
        this.iconId = iconId;
    }

    NotifyQuickKey toQuickKey() {
        NotifyQuickKey key = new NotifyQuickKey(id);
        key.text = text;
        key.textColor = textColor;
        key.iconPackage = iconPackage;
        key.iconResId = iconId;
        return key;
    }
}
