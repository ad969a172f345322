// Stand-in for the desk phone SDK's control-centre quick key description
// (com.lanvilio.android.api.systemui): text, colour and icon of one key in the pull-down panel.
package com.lanvilio.android.api.systemui;

public class NotifyQuickKey {
    public int id;
    public String text;
    public int textColor;
    /** The icon is the drawable iconResId of the package iconPackage. */
    public String iconPackage;
    public int iconResId;

    public NotifyQuickKey(int id) {
        this.id = id;
    }
}
