package com.fenrivel.varta.adr.lanvilio;

import android.content.Context;

import com.lanvilio.android.api.dsskey.ExtraDsskey;

/**
 * One key the app shows on the desk phone's DSS key panel.
 */
public class LanvilioExtraDssKey {
    private int id;
    private String label;
    private String secondLabel;
    private int iconType;
    private String iconPackage;
    private String iconPath;

    public LanvilioExtraDssKey() {
    }

    LanvilioExtraDssKey(ExtraDsskey key) {
        id = key.id;
        label = key.label;
        secondLabel = key.secondLabel;
        iconType = key.iconType;
        iconPackage = key.iconPackage;
        iconPath = key.iconPath;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSecondLabel(String secondLabel) {
        this.secondLabel = secondLabel;
    }

    /**
     * 100 ({@link ExtraDsskey#ICON_TYPE_ASSETS}): the icon is a file in the app's assets.
     */
    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    /**
     * The phone reads the icon from the assets of the app's package.
     */
    public void setIconAssetsPath(Context context, String assetPath) {
        iconPackage = context.getPackageName();
        iconPath = assetPath;
    }

    ExtraDsskey toDsskey() {
        ExtraDsskey key = new ExtraDsskey(id);
        key.label = label;
        key.secondLabel = secondLabel;
        key.iconType = iconType;
        key.iconPackage = iconPackage;
        key.iconPath = iconPath;
        return key;
    }
}
