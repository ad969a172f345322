// Stand-in for the desk phone SDK's listener of the DSS panel's "add key" button
// (com.lanvilio.android.api.dsskey).
package com.lanvilio.android.api.dsskey;

public interface OnDsskeyAddClickListener {
    boolean onDsskeyAddClick();
}
