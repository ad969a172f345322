package com.fenrivel.varta.adr.datawrapper;

import android.content.SharedPreferences;

import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.Utils;

/**
 * Phone parameters of PhoneCnfg.xml. The parser drops this object when IP_PHONE_CNFG ends, so
 * every value goes to the preferences as it is set. The global directory statuses come per time
 * zone (tz 0 WH, 1 BH, 2 NH); the one of the current time zone is also kept under the plain key
 * that the screens read.
 */
public class PhoneCnfgData {
    private static final String[] TZ_SUFFIX = {"wh", "bh", "nh"};

    public void clearPhoneCnfgData() {
        SharedPreferences.Editor editor = ApplicationController.sharedPreference.edit();
        for (String prefix : new String[]{"global_dir_status_", "global_dir_part1_", "global_dir_part2_", "global_dir_part3_"}) {
            for (String suffix : TZ_SUFFIX) {
                editor.remove(prefix + suffix);
            }
        }
        editor.remove("global_dir_status").remove("global_dir_part1_status").remove("global_dir_part2_status")
                .remove("global_dir_part3_status").remove("sms_cos_status").remove("cosec_door_cos_status");
        editor.apply();
    }

    public void setServerType(String serverType) {
        try {
            ApplicationController.sharedPreference.edit().putInt("server_type", Integer.parseInt(serverType)).apply();
        } catch (NumberFormatException e) {
            // An empty or invalid type keeps the one of the file list.
        }
    }

    private void putTimeZoneStatus(String tzKeyPrefix, String currentKey, boolean status, int tz) {
        if (tz < 0 || tz >= TZ_SUFFIX.length) {
            return;
        }
        SharedPreferences.Editor editor = ApplicationController.sharedPreference.edit();
        editor.putBoolean(tzKeyPrefix + TZ_SUFFIX[tz], status);
        if (tz == Utils.getCurrentTimeZone()) {
            editor.putBoolean(currentKey, status);
        }
        editor.apply();
    }

    public void setGlobalDirProgStatus(boolean status, int tz) {
        putTimeZoneStatus("global_dir_status_", "global_dir_status", status, tz);
    }

    public void setGlobalDirPart1Status(boolean status, int tz) {
        putTimeZoneStatus("global_dir_part1_", "global_dir_part1_status", status, tz);
    }

    public void setGlobalDirPart2Status(boolean status, int tz) {
        putTimeZoneStatus("global_dir_part2_", "global_dir_part2_status", status, tz);
    }

    public void setGlobalDirPart3Status(boolean status, int tz) {
        putTimeZoneStatus("global_dir_part3_", "global_dir_part3_status", status, tz);
    }

    public void setSMSCosStatus(boolean status) {
        ApplicationController.sharedPreference.edit().putBoolean("sms_cos_status", status).apply();
    }

    public void setCosecDoorCosStatus(boolean status) {
        ApplicationController.sharedPreference.edit().putBoolean("cosec_door_cos_status", status).apply();
    }

    public void setHandoverCosStatus(boolean status) {
        ApplicationController.sharedPreference.edit().putBoolean("handover_cos_status", status).apply();
    }
}
