// Stand-in for the desk phone SDK's control-centre quick key listener (com.lanvilio.android.api.systemui).
package com.lanvilio.android.api.systemui;

public interface OnNotifyQuickKeyClickListener {
    boolean onClick(int id);
}
