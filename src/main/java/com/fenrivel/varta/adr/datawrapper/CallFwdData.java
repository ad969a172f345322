package com.fenrivel.varta.adr.datawrapper;

import android.content.SharedPreferences;

import com.fenrivel.varta.adr.controller.ApplicationController;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Call-forward settings. The public fields carry a pending request and the PBX's reply. The
 * setters are used while parsing CallFwdCnfg.xml, CallFwdScheduledCnfg.xml and
 * CallFwdNotRegCnfg.xml: the parser drops the object at the end of each record, so each value goes
 * to the preferences as it is set, under the keys of the record's kind (plain, schedule WH/BH/NH,
 * not registered ALWAYS/WH/BH/NH). A record's SCH_TYPE may come after other fields, so the values
 * are kept and written again once it is known.
 */
public class CallFwdData {
    private static final String FILE_TYPE_SCHEDULE = "CALL_FWD_SCHEDULE";
    private static final String FILE_TYPE_NOT_REGISTERED = "CALL_FORWARD_NOT_REGISTERED";
    private static final String STATUS = "status";
    private static final String TYPE = "type";
    private static final String DEST_TYPE = "dest_type";
    private static final String DEST_NUM = "dest_num";
    private static final String TAC = "tac";
    private static final String DUAL_RING = "dual_ring";

    public int callFwdType;
    public int destType;
    public String destinationNum = "";
    public boolean dualRing;
    public String trunkAccCode = "";

    private String fileType;
    private String schType;
    private final Map<String, Object> received = new LinkedHashMap<>();

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setSchType(String schType) {
        this.schType = schType;
        save();
    }

    public void setStatus(boolean status) {
        received.put(STATUS, status);
        save();
    }

    public void setCallFwdType(int callFwdType) {
        this.callFwdType = callFwdType;
        received.put(TYPE, callFwdType);
        save();
    }

    public void setDestinationType(int destType) {
        this.destType = destType;
        received.put(DEST_TYPE, destType);
        save();
    }

    public void setTrunkAccessCode(String trunkAccCode) {
        this.trunkAccCode = trunkAccCode;
        received.put(TAC, trunkAccCode);
        save();
    }

    public void setDestinationNum(String destinationNum) {
        this.destinationNum = destinationNum;
        received.put(DEST_NUM, destinationNum);
        save();
    }

    public void setDualRing(boolean dualRing) {
        this.dualRing = dualRing;
        received.put(DUAL_RING, dualRing);
        save();
    }

    /** The preference key of one field for this record, or null if the record kind has none. */
    private String keyOf(String field) {
        if (fileType == null) {
            switch (field) {
                case STATUS: return "call_fwd_status";
                case TYPE: return "call_fwd_type";
                case DEST_TYPE: return "call_fwd_dest_type";
                case DEST_NUM: return "destination_number";
                case TAC: return "trunk_access_code";
                default: return "dual_ring";
            }
        }
        if (schType == null) {
            return null;
        }
        String sch = schType.toLowerCase();
        if (fileType.equals(FILE_TYPE_SCHEDULE)) {
            if (!sch.equals("wh") && !sch.equals("bh") && !sch.equals("nh")) {
                return null;
            }
            switch (field) {
                case STATUS: return "call_fwd_sh_" + sch + "_status";
                case TYPE: return sch + "_call_fwd_type_of_call_fwd_sch";
                default: return sch + "_" + field + "_of_call_fwd_sch";
            }
        }
        if (fileType.equals(FILE_TYPE_NOT_REGISTERED)) {
            if (!sch.equals("always") && !sch.equals("wh") && !sch.equals("bh") && !sch.equals("nh")) {
                return null;
            }
            switch (field) {
                case STATUS: return "call_fwd_not_reg_" + sch + "_status";
                case DEST_TYPE:
                case DEST_NUM:
                case TAC:
                    return sch.equals("always") ? field + "_of_always_call_fwd_not_reg"
                            : sch + "_" + field + "_of_call_fwd_not_reg";
                default: return null;
            }
        }
        return null;
    }

    private void save() {
        SharedPreferences.Editor editor = ApplicationController.sharedPreference.edit();
        for (Map.Entry<String, Object> entry : received.entrySet()) {
            String key = keyOf(entry.getKey());
            Object value = entry.getValue();
            if (key == null) {
                continue;
            }
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else {
                editor.putString(key, (String) value);
            }
        }
        editor.apply();
    }
}
