/*
 * Wraps the phone's account view service in a singleton built on first getInstance. Callers
 * register or clear the click listener and push the account name with an asset icon path, all
 * forwarded to AccountViewManager. destroyAccountViewManager drops the instance, so the next
 * getInstance builds a new one.
 */
package com.fenrivel.varta.adr.lanvilio;

import android.content.Context;

import com.lanvilio.android.api.systemui.AccountViewManager;

/**
 * The account view of the desk phone's status bar: the app's account name with its presence icon.
 */
public class LanvilioAccountManager {
    private static LanvilioAccountManager instance = null;
    private Context context = null;

    private LanvilioAccountManager() {
    }

    public static synchronized LanvilioAccountManager getInstance() {
        if (instance == null) {
            instance = new LanvilioAccountManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the one passed in, so the long-lived singleton
        // does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    public void registerAccountViewClickListener(AccountViewManager.OnAccountViewClickListener listener) {
        AccountViewManager.getInstance().setOnAccountViewClickListener(listener);
    }

    public void unregisterAccountViewClickListener() {
        AccountViewManager.getInstance().setOnAccountViewClickListener(null);
    }

    /**
     * The icon is an asset file of the app's package, e.g. "blfStatusIcons/not_registered.png".
     */
    public void updateAccountViewUsingAssetIcon(Context context, String assetPath, String accountName) {
        AccountViewManager.getInstance().updateAccountView(context.getPackageName(), assetPath, accountName);
    }

    public void removeAccountView() {
        AccountViewManager.getInstance().removeAccountView();
    }

    public void destroyAccountViewManager() {
        // Locks the same class monitor as the static synchronized getInstance, so clearing cannot
        // interleave with a creation; code still holding the old object can go on calling it.
        synchronized (LanvilioAccountManager.class) {
            context = null;
            instance = null;
        }
    }
}
