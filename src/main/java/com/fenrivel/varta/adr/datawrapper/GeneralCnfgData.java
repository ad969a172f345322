package com.fenrivel.varta.adr.datawrapper;

import com.fenrivel.varta.adr.controller.ApplicationController;

/**
 * General parameters (GEN_PARA). The system user password is kept in the preferences at once;
 * the auto call-back name and number are written to the database by DatabaseManager.
 */
public class GeneralCnfgData {
    public String acbName = "";
    public String acbNumber = "";

    public void setSysUserPswd(String sysUserPswd) {
        ApplicationController.sharedPreference.edit().putString("sys_user_pswd", sysUserPswd).apply();
    }
}
