// Stand-in for the desk phone SDK's DSS key click listener (com.lanvilio.android.api.dsskey).
package com.lanvilio.android.api.dsskey;

public interface OnDsskeyClickListener {
    boolean onClick(int dsskeyId);

    boolean onLongClick(int dsskeyId);
}
