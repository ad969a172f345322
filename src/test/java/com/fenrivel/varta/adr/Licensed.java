package com.fenrivel.varta.adr;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.sip.SipEngine;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-only: puts the app in the state of a client whose licence the PBX granted. The PBX
 * stand-ins always refuse the licence, so tests start behind that check with this.
 */
public final class Licensed {

    /** The features a full licence lists in LicenseCnfg. */
    public static final int[] ALL_FEATURES = {
            AppConstants.FEATURE_WIFI_TO_CELLULAR_HANDOVER, AppConstants.FEATURE_CELLULAR_TO_WIFI_HANDOVER,
            AppConstants.FEATURE_ONE_TOUCH_TRANSFER, AppConstants.FEATURE_VIDEO_CALL, AppConstants.FEATURE_IM,
            AppConstants.FEATURE_SMS, AppConstants.FEATURE_MULTIPARTY_AUDIO_CONFERENCE,
            AppConstants.FEATURE_GLOBAL_DIRECTORY_ACCCESS, AppConstants.FEATURE_BLF_SUBSCRIPTION,
            AppConstants.FEATURE_SOFT_KEYS};

    private Licensed() {
    }

    /**
     * Writes what a granted licence and the SIP configuration leave behind: the licence flag, the
     * licensed feature rows (all of ALL_FEATURES when none are given), the SIP account and its
     * registrar.
     */
    public static void grant(ApplicationController app, int... features) {
        ApplicationController.sharedPreference.edit()
                .putBoolean(AppConstants.KEY_LICENSE_TYPE_ASSIGNED, true)
                .putString(AppConstants.SIP_ID, "201")
                .putString(AppConstants.INT_REG_SER_ADDR, "localhost")
                .putString(AppConstants.INT_REG_SER_PORT, "5060")
                .commit();
        SQLiteDatabase db = freshDatabase(app).open();
        db.delete(DatabaseManager.LICENSE_FEATURE_LIST_TABLE, null, null);
        for (int feature : features.length == 0 ? ALL_FEATURES : features) {
            ContentValues values = new ContentValues();
            values.put(DatabaseManager.FEATURE_ID, feature);
            db.insert(DatabaseManager.LICENSE_FEATURE_LIST_TABLE, null, values);
        }
    }

    /**
     * DatabaseManager keeps its instance and database in static fields, which outlive the
     * application of an earlier test in the same JVM; this test's application gets its own.
     */
    static DatabaseManager freshDatabase(ApplicationController app) {
        try {
            for (String name : new String[]{"mDatabaseManager", "db"}) {
                Field field = DatabaseManager.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        app.mDatabaseManager = DatabaseManager.getInstance(app);
        app.mDatabaseManager.open();
        return app.mDatabaseManager;
    }

    /**
     * Device state, not licence: the phone is on a Wi-Fi network with Internet access, which
     * calls and call features need.
     */
    public static void onWifi(ApplicationController app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * grant, then the engine's successful registration delivered to the app, as the PBX would
     * send it for a licensed client.
     */
    public static void register(ApplicationController app, int... features) {
        grant(app, features);
        SipEngine.getInstance().getListener().onRegistration(true, 200, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
