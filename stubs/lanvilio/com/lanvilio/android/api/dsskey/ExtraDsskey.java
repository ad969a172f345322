// Stand-in for the desk phone SDK's DSS key description (com.lanvilio.android.api.dsskey): what
// an app puts on one key of the phone's DSS key panel.
package com.lanvilio.android.api.dsskey;

public class ExtraDsskey {
    /** The icon is a file in the assets of the package named by iconPackage. */
    public static final int ICON_TYPE_ASSETS = 100;

    public int id;
    public String label;
    public String secondLabel;
    public int iconType;
    public String iconPackage;
    public String iconPath;

    public ExtraDsskey(int id) {
        this.id = id;
    }
}
