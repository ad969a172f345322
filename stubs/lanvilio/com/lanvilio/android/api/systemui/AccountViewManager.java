// Stand-in for the desk phone SDK's account view (com.lanvilio.android.api.systemui): the status
// bar widget that shows the app's account name and presence icon.
package com.lanvilio.android.api.systemui;

import com.lanvilio.android.api.LanvilioDevice;

public class AccountViewManager {
    private static AccountViewManager instance;

    private final int generation;
    private String accountName;
    private String iconPackage;
    private String iconAssetPath;
    private OnAccountViewClickListener listener;

    private AccountViewManager(int generation) {
        this.generation = generation;
    }

    public static synchronized AccountViewManager getInstance() {
        if (instance == null || instance.generation != LanvilioDevice.generation()) {
            instance = new AccountViewManager(LanvilioDevice.generation());
        }
        return instance;
    }

    /** Shows the account view with an icon taken from the assets of iconPackage. */
    public synchronized void updateAccountView(String iconPackage, String iconAssetPath, String accountName) {
        this.iconPackage = iconPackage;
        this.iconAssetPath = iconAssetPath;
        this.accountName = accountName;
    }

    public synchronized void removeAccountView() {
        iconPackage = null;
        iconAssetPath = null;
        accountName = null;
    }

    public synchronized boolean isAccountViewShown() {
        return accountName != null;
    }

    /** One app owns the account view, so there is one listener; null removes it. */
    public synchronized void setOnAccountViewClickListener(OnAccountViewClickListener listener) {
        this.listener = listener;
    }

    /** The user taps the account view; nothing happens while it is not shown. */
    public void clickAccountView() {
        OnAccountViewClickListener target;
        synchronized (this) {
            target = isAccountViewShown() ? listener : null;
        }
        if (target != null) {
            target.onAccountViewClicked();
        }
    }

    public interface OnAccountViewClickListener {
        void onAccountViewClicked();
    }
}
