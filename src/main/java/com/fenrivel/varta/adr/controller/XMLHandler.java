/*
 * Parses one server-supplied XML configuration or response file with SAX and pushes its contents
 * into shared preferences, the local database, the application controller and the HTTP handler.
 * startDocument sets up the preferences editor and creates only the lists needed for the file name
 * given to the constructor. startElement switches the section mode and opens per-record objects.
 * characters gathers element text into one buffer. endElement routes that text to whichever record
 * or mode is active. endDocument commits preferences, saves the collected lists for that file
 * name, then reports completion with the file id.
 */
package com.fenrivel.varta.adr.controller;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fenrivel.varta.adr.datawrapper.CallFwdData;
import com.fenrivel.varta.adr.datawrapper.ContactData;
import com.fenrivel.varta.adr.datawrapper.CosFeature;
import com.fenrivel.varta.adr.datawrapper.DataHolder;
import com.fenrivel.varta.adr.datawrapper.FeatureResponseData;
import com.fenrivel.varta.adr.datawrapper.GeneralCnfgData;
import com.fenrivel.varta.adr.datawrapper.GroupCallPickupData;
import com.fenrivel.varta.adr.datawrapper.LanguageStrings;
import com.fenrivel.varta.adr.datawrapper.PhoneCnfgData;
import com.fenrivel.varta.adr.datawrapper.SIPCnfgData;
import com.fenrivel.varta.adr.datawrapper.ServerData;
import com.fenrivel.varta.adr.datawrapper.TrunkData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A new instance is needed per file, because every mode flag, record object and list lives in
 * instance fields that are only set up in startDocument and never reset between documents.
 */
public class XMLHandler extends DefaultHandler {

    /**
     * Element and attribute names; each is compared with equalsIgnoreCase, so the case of a tag in
     * the XML does not matter.
     */
    private final String RESPONSE = "RESPONSE";
    private final String UPDATE_FILE = "UPDATE_FILE";
    private final String MSG_STRING = "MSG_STRING";
    private final String MSG_INDEX = "MSG_INDEX";
    private final String STATUS = "STATUS";
    private final String DND_TYPE = "DND_TYPE";
    private final String ID = "ID";
    private final String ATTR_ID = "id";
    private final String ATTR_TYPE = "type";

    /**
     * Tags of the file list reply, which carries server identity, the ids of files to fetch, an
     * optional nested server list, package and logo details.
     */
    private final String FILE_LIST_FILE = "FILELIST";
    private final String SER_MAC_ADDR = "SERVER_MAC";
    private final String SERVER_VERSION = "SERVER_VERSION";
    private final String PROTOCOL_VERSION = "PROTOCOL_VERSION";
    private final String COMPATIBLE_CLIENT_VERSION = "COMPATIBLE_CLIENT_VERSION";
    private final String RESPONSE_CODE = "RESPONSE_CODE";
    private final String CUSTOM_LOGO = "CUSTOM_LOGO";
    private final String LOGO_FILE_NAME = "FILE_NAME";
    private final String LOGO_MODIFIED_DATE = "MODIFIED_DATE";
    private final String APPLICATION_PACKAGE = "APPL";
    private final String MD5_CHKSUM = "CHKSUM";
    private final String SERVER_LIST = "SERVER_LIST";
    private final String PRIVATE_ADDRESS = "PRIVATE_ADDRESS";
    private final String PRIVATE_PORT = "PRIVATE_PORT";
    private final String PUBLIC_ADDRESS = "PUBLIC_ADDRESS";
    private final String PUBLIC_PORT = "PUBLIC_PORT";
    private final String LANG_CNFG_FILE = "IP_PHONE_LANG_STR";
    private final String MSTR_VER = "MSTR_VER";
    private final String MSTR_REV = "MSTR_REV";
    private final String L0 = "L0";
    private final String L1 = "L1";
    private final String L2 = "L2";
    private final String L3 = "L3";
    private final String L4 = "L4";
    private final String L5 = "L5";
    private final String PHONE_CNFG = "IP_PHONE_CNFG";
    private final String COS = "COS";
    private final String WH = "WH";
    private final String BH = "BH";
    private final String NH = "NH";
    private final String SERVER_TYPE = "SERVER_TYPE";
    private final String GLOBAL_DIR_STATUS_TAG = "GLOBAL_DIR_STATUS";
    private final String GLOBAL_DIR_PART_1_TAG = "GLOBAL_DIR_PART_1";
    private final String GLOBAL_DIR_PART_2_TAG = "GLOBAL_DIR_PART_2";
    private final String GLOBAL_DIR_PART_3_TAG = "GLOBAL_DIR_PART_3";
    private final String TAC_1 = "TAC_1";
    private final String TAC_2 = "TAC_2";
    private final String TAC_3 = "TAC_3";
    private final String TAC_4 = "TAC_4";
    private final String TAC_5 = "TAC_5";
    private final String TAC_6 = "TAC_6";
    private final String SMS_COS = "SMS_COS";
    private final String HANDOVER_COS = "HANDOVER_COS";
    private final String EMERGENCY_NUMBER = "EMERGENCY_NUMBER";
    private final String LICENSE_CNFG_FILE = "LICENSE_CNFG";
    private final String COSEC_DOOR_COS = "COSEC_DOOR_COS";
    private final String SIP_CNFG_FILE = "SIP_CNFG";
    private final String NAME = "NAME";
    private final String SIP_ID = "SIP_ID";
    private final String AUTH_ID = "AUTH_ID";
    private final String AUTH_PSWD = "AUTH_PSWD";
    private final String REG_SER_ADDR = "REG_SER_ADDR";
    private final String REG_SER_PORT = "REG_SER_PORT";
    private final String INT_REG_SER_ADDR = "INT_REG_SER_ADDR";
    private final String INT_REG_SER_PORT = "INT_REG_SER_PORT";
    private final String EXT_REG_SER_ADDR = "EXT_REG_SER_ADDR";
    private final String EXT_REG_SER_PORT = "EXT_REG_SER_PORT";
    private final String TRANSPORT = "TRANSPORT";
    private final String SRTP_ENABLE = "SRTP_ENABLE";
    private final String SIP_TOS = "SIP_TOS";
    private final String SIP_LISTEN_PORT = "LISTEN_PORT";
    private final String INVITE_TMR = "INVITE_TMR";
    private final String GEN_REQ_TMR = "GEN_REQ_TMR";
    private final String KEEP_ALIVE_EN = "KEEP_ALIVE_EN";
    private final String KEEP_ALIVE_TMR = "KEEP_ALIVE_TMR";
    private final String RTP_PORT = "RTP_PORT";
    private final String RTP_TOS = "RTP_TOS";
    private final String VOICE_TOS = "VOICE_TOS";
    private final String VIDEO_TOS = "VIDEO_TOS";
    private final String ACCOUNT_CODE_CNFG_FILE = "ACCOUNT_CODE_CNFG";
    private final String AUTO_REDIAL_CNFG_FILE = "AUTO_REDIAL_STATUS";
    private final String GLOBAL_CONTACT_CNFG_FILE = "GLOBAL_CONTACT_CNFG";
    private final String STATION_CONTACT_CNFG_FILE = "STATION_CONTACT_CNFG";
    private final String NUMBER = "NUMBER";
    private final String INDEX_NUMBER = "INDEX_NUMBER";
    private final String PART_1_TAG = "PART_1";
    private final String PART_2_TAG = "PART_2";
    private final String PART_3_TAG = "PART_3";
    private final String PORT_TYPE = "PORT_TYPE";

    private final String CALL_FWD_CNFG_FILE = "CALL_FWD";
    private final String CALL_FWD_SCH_CNFG_FILE = "CALL_FWD_SCHEDULE";
    private final String CALL_FWD_NOT_REG_CNFG_FILE = "CALL_FORWARD_NOT_REGISTERED";
    private final String SCH_TYPE = "SCH_TYPE";
    private final String TYPE = "TYPE"; // Call forward type
    private final String DESTINATION_TYPE = "DESTINATION_TYPE";
    private final String TRUNK_ACC_CODE = "TRUNK_ACC_CODE";
    private final String DEST_NUM = "DEST_NUM";
    private final String DUAL_RING = "DUAL_RING";

    private final String DND_CNFG_FILE = "DND";
    private final String PRESENCE_CNFG_FILE = "PRESENCE";
    private final String MSG_ID = "MSG_ID";

    private final String GEN_PARA = "GEN_PARA";
    private final String SYS_USER_PSWD = "SYS_USER_PSWD";

    private final String MWI = "MWI";
    private final String VMS = "VMS";
    private final String COUNT = "COUNT";

    private final String TRUNK_NAME_CNFG_FILE = "TRUNK_NAME";

    private final String GROUP_CALL_PICKUP_CNFG_FILE = "GROUP_CALL_PICKUP";
    private final String CALLED_PARTY_NAME = "CALLED_PARTY_NAME";
    private final String CALLED_PARTY_NUMBER = "CALLED_PARTY_NUMBER";
    private final String CALLING_PARTY_NAME = "CALLING_PARTY_NAME";
    private final String CALLING_PARTY_NUMBER = "CALLING_PARTY_NUMBER";
    private final String REFERENCE_ID = "REFERENCE_ID";

    private final String PAGE_ZONE_CNFG_FILE = "PAGE_ZONE_NAME";

    /**
     * The editor is created once per document and shared by every branch; plain putX calls only
     * land in preferences when commit runs later, either inline or in endDocument.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Non-null only between the start and end of a RESPONSE element; while set, endElement sends
     * every closing tag to the response branch first.
     */
    private FeatureResponseData responseData;

    private PhoneCnfgData phoneCnfgData;

    /**
     * Text of the element being parsed; cleared when any element starts and again when any element
     * ends, so it holds only text seen since the last tag boundary.
     */
    private String data;
    private DatabaseManager db;
    private ApplicationController applicationContext;

    /**
     * Current section of the document. It picks which record type an ID element creates and how
     * ambiguous closing tags such as ID, WH, STATUS or MSG_INDEX are read.
     */
    private FileType fileType;
    private CountType cntType;
    /**
     * Holds the current DND or presence message entry from its MSG_ID start until that MSG_ID
     * ends.
     */
    private DataHolder dataHolder = null;

    /**
     * These lists are created only for the file names that use them and stay null otherwise, so
     * records parsed for another file type are dropped by the null checks in endElement.
     */
    private ArrayList<DataHolder> dndList;
    private ArrayList<DataHolder> presenceList;
    private ArrayList<DataHolder> trunkAccessCodeList;
    private ArrayList<CosFeature> featureList;

    private ArrayList<ContactData> contactList;
    private ContactData contactData = null;

    private ArrayList<TrunkData> trunkList;
    private TrunkData trunkData = null;

    private ArrayList<ServerData> serverList;
    private ServerData serverData = null;

    private CallFwdData callFwdData = null;

    private ArrayList<LanguageStrings> languageStringsList;
    private LanguageStrings langStrings;

    /**
     * Ids of files the server reports, built from either a FILELIST body or a packed UPDATE_FILE
     * string. It is also non-null throughout FILELIST, which turns on the file list branch of
     * endElement.
     */
    private ArrayList<Integer> fileList;

    /**
     * Set while inside RESPONSE, so DND and PRESENCE tags nested in a response do not switch the
     * section mode.
     */
    private boolean inResponse = false;
    /**
     * Last STATUS value of the current response; the call forward fields later in the same
     * response are applied only when it is true, so STATUS has to come before them.
     */
    private boolean responseStatus = false;
    private int fileId;
    /**
     * Records whether PHONE_CNFG carried HANDOVER_COS, so the end of PHONE_CNFG can store a
     * default when it did not.
     */
    private boolean isHandoverCosReceived = false;
    /**
     * Taken from the type attribute of the latest PORT_TYPE element and stamped onto every station
     * contact and trunk closed after it.
     */
    private int portType;

    private GeneralCnfgData genCnfgData;

    private GroupCallPickupData callPickupData;

    /**
     * True between the start and end of a SERVER_LIST nested inside FILELIST; in that span ID
     * elements describe servers rather than file ids.
     */
    private boolean isInServerList = false;
    private String fileName;

    /**
     * Track which global directory parts appeared in the first global contact file; all three
     * together trigger clearing of the ranges held by the second and third files.
     */
    private boolean isPart1Received = false;
    private boolean isPart2Received = false;
    private boolean isPart3Received = false;

    /**
     * Directory part that new contacts are tagged with; set by PART_n tags and by the station
     * contact section.
     */
    private enum GlobalDirPart {
        PART_1, PART_2, PART_3, PART_STATION
    }

    private GlobalDirPart globalDirPart;

    private SIPCnfgData sipCnfgData;
    /**
     * Time band chosen by the latest WH, BH or NH start tag, used to tag COS feature ids.
     */
    private enum TimeZone {
        WH, BH, NH
    }
    private TimeZone timeZone;

    /**
     * Counter that a COUNT element refers to, chosen by the latest MWI or VMS start tag.
     */
    private enum CountType {
        MSG_WAIT, VOICEMAIL
    }

    private enum FileType {
        NONE,
        FILE_LIST,
        LANGUAGE_CNFG,
        FEATURE_LIST,
        GLOBAL_DIR_STATUS,
        GLOBAL_DIR_PART_1,
        GLOBAL_DIR_PART_2,
        GLOBAL_DIR_PART_3,
        ACCOUNT_CODE_CNFG,
        AUTO_REDIAL_STATUS,
        GLOBAL_CONTACT_CNFG,
        STATION_CONTACT_CNFG,
        CALL_FWD_SH_CNFG,
        CALL_FWD_NOT_REG_CNFG,
        DND,
        PRESENCE,
        GROUP_CALL_PICKUP_CNFG,
        TRUNK_NAME_CNFG,
        PAGE_ZONE_CNFG,
        LICENSE_CNFG,
        SERVER_LIST_FILE,
        EMERGENCY_NUMBER
    }

    /**
     * Emergency entries are gathered only when the emergency feature is enabled and the file is
     * PhoneCnfg.xml.
     */
    private ArrayList<ContactData> emergencyNumberList = null;
    private ContactData emergencyNumberData = null;
    private ArrayList<Integer> licenseFeatureList = null;

    /**
     * Copied from the controller at each startDocument; it chooses between the single registrar
     * tags and the separate internal and external registrar tags in SIP configuration.
     */
    private boolean isLanvilioMode = true;
    private boolean isEmergencyFeatureEnable = false;

    /**
     * fileId is passed back to HTTPHandler when parsing ends; fileName decides which lists are
     * created, how global contact ranges are cleared and which database update runs.
     */
    XMLHandler(ApplicationController applicationController, int fileId, String fileName) {
        applicationContext = applicationController;
        this.fileId = fileId;
        this.fileName = fileName;
    }

    private String debugTag = "VARTA_ADR100_XMLHandler";

    /**
     * The parser calls this before any element, so everything set up here is ready for the element
     * callbacks that follow.
     */
    @Override
    public void startDocument() {

        Log.d(debugTag, "Parsing is started of : " + fileName);
        // Assumes the controller's static preferences have already been set; the editor is derived
        // from them straight away.
        sharedPreferences =  ApplicationController.sharedPreference;
        editor = sharedPreferences.edit();
        // Has to run before any element arrives, because the list fields are only non-null for the
        // matching file name.
        initializeArrayListBasedOnFile();
        db = DatabaseManager.getInstance(applicationContext);
        fileType = FileType.NONE;
        cntType = CountType.MSG_WAIT;
        timeZone = TimeZone.WH;
        // Default modes used when the document never sends the tags that choose them, for example
        // a COS ID read before any WH, BH or NH tag is tagged WH.
        globalDirPart = GlobalDirPart.PART_1;

        // Both feature flags are read once here, so changes made while a file is being parsed do
        // not affect it.
        isLanvilioMode = applicationContext.isLanvilioModeEnabled();
        isEmergencyFeatureEnable = applicationContext.isEmergencyFeatureEnable();
    }

    /**
     * Commits pending preference writes before the database update and the completion notice, so
     * code acting on that notice sees the new values.
     */
    @Override
    public void endDocument() {
        Log.d(debugTag, "Parsing is completed of : " + fileName);
        editor.commit();
        updateValuesInDatabase();
        // Inform main controller that parsing of this file is completed.
        HTTPHandler.getInstance().xmlParsingCompleted(fileId);
    }

    /**
     * Sets modes and creates record objects; the branches are tested in order, so the first
     * matching tag name wins and a later branch for the same name never runs.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        data = "";

        // A RESPONSE element opens a feature response whose child tags are handled by the response
        // branch of endElement until RESPONSE closes.
        if (localName.equalsIgnoreCase(RESPONSE)) {
            responseData = new FeatureResponseData();
            inResponse = true;
        } else if (localName.equalsIgnoreCase(UPDATE_FILE)) {
            // A fresh list for the packed UPDATE_FILE string; endElement splits the string into
            // ids and adds them here.
            fileList = new ArrayList<>();
        } else if (localName.equalsIgnoreCase(FILE_LIST_FILE)) {
            // Before a new file list is read in isLanvilioMode, the package and checksum stored
            // from the previous list are cleared and their downloaded files removed, if they
            // resolve inside the download folder.
            if(isLanvilioMode) {
                String apkName = sharedPreferences.getString("SparshVP710Package.zip", "");
                String downloadFolder = "/sdcard/download/";
                if (isInsideFolder(downloadFolder, apkName)) {
                    Utils.deleteFile(downloadFolder + apkName);
                }
                // String.replace swaps every occurrence of zip, so a stored name like pkg.zip also
                // yields pkg.apk for the second deletion.
                String apkFileName = apkName.replace("zip","apk");
                if (isInsideFolder(downloadFolder, apkFileName)) {
                    Utils.deleteFile(downloadFolder + apkFileName);
                }
                editor.putString("SparshVP710Package.zip", "");
                editor.putString("CHECK_SUM", "");
            }
            // The logo flag and response code are reset before the list is read; CUSTOM_LOGO and
            // RESPONSE_CODE in this list set them again, so a list without those tags leaves false
            // and 0.
            editor.putBoolean("logo_image_recevied",false);
            editor.commit();
            fileType = FileType.FILE_LIST;
            fileList = new ArrayList<>();
            editor.putString("response_code", "0");
            editor.commit();
        } else if (fileType == FileType.NONE && localName.equalsIgnoreCase(SERVER_LIST)) {
            fileType = FileType.SERVER_LIST_FILE;
        } else if (localName.equalsIgnoreCase(LANG_CNFG_FILE)) {
            fileType = FileType.LANGUAGE_CNFG;
        } else if (localName.equalsIgnoreCase(PHONE_CNFG)) {
            // Its non-null value sends later closing tags to the phone configuration branch until
            // PHONE_CNFG ends and clears it.
            phoneCnfgData = new PhoneCnfgData();
            phoneCnfgData.clearPhoneCnfgData();
        } else if (localName.equalsIgnoreCase(LICENSE_CNFG_FILE)) {
            fileType = FileType.LICENSE_CNFG;
        } else if (localName.equalsIgnoreCase(COS)) {
            fileType = FileType.FEATURE_LIST;
        } else if (localName.equalsIgnoreCase(GLOBAL_DIR_STATUS_TAG)) {
            fileType = FileType.GLOBAL_DIR_STATUS;
        } else if (localName.equalsIgnoreCase(GLOBAL_DIR_PART_1_TAG)) {
            fileType = FileType.GLOBAL_DIR_PART_1;
        } else if (localName.equalsIgnoreCase(GLOBAL_DIR_PART_2_TAG)) {
            fileType = FileType.GLOBAL_DIR_PART_2;
        } else if (localName.equalsIgnoreCase(GLOBAL_DIR_PART_3_TAG)) {
            fileType = FileType.GLOBAL_DIR_PART_3;
        } else if (isEmergencyFeatureEnable && localName.equalsIgnoreCase(EMERGENCY_NUMBER)) {
            fileType = FileType.EMERGENCY_NUMBER;
        } else if (localName.equalsIgnoreCase(WH)) {
            timeZone = TimeZone.WH;
        } else if (localName.equalsIgnoreCase(BH)) {
            timeZone = TimeZone.BH;
        } else if (localName.equalsIgnoreCase(NH)) {
            timeZone = TimeZone.NH;
        } else if (localName.equalsIgnoreCase(SIP_CNFG_FILE)) {
            sipCnfgData = new SIPCnfgData();
            sipCnfgData.clearSipCnfgData();  // Clear previously stored SIP configuration data.
        } else if (localName.equalsIgnoreCase(ACCOUNT_CODE_CNFG_FILE)) {
            fileType = FileType.ACCOUNT_CODE_CNFG;
        } else if (localName.equalsIgnoreCase(AUTO_REDIAL_CNFG_FILE)) {
            fileType = FileType.AUTO_REDIAL_STATUS;
        } else if (localName.equalsIgnoreCase(GLOBAL_CONTACT_CNFG_FILE)) {
            fileType = FileType.GLOBAL_CONTACT_CNFG;
            // Each global contact file owns one index range, which is cleared before its contacts
            // are re-added: GlobalContactCnfg.xml clears 100 to 999, GlobalContactCnfg2.xml 1000
            // to 1999, any other name 2000 to 2999.
            switch (fileName) {
                case "GlobalContactCnfg.xml":
                    db.deleteContactsOfRange(100, 999);
                    break;
                case "GlobalContactCnfg2.xml":
                    db.deleteContactsOfRange(1000, 1999);
                    break;
                default:
                    db.deleteContactsOfRange(2000, 2999);
            }
        } else if (localName.equalsIgnoreCase(PART_1_TAG)) {
            globalDirPart = GlobalDirPart.PART_1;
            isPart1Received = true;
        } else if (localName.equalsIgnoreCase(PART_2_TAG)) {
            globalDirPart = GlobalDirPart.PART_2;
            isPart2Received = true;
        } else if (localName.equalsIgnoreCase(PART_3_TAG)) {
            globalDirPart = GlobalDirPart.PART_3;
            isPart3Received = true;
        } else if (localName.equalsIgnoreCase(STATION_CONTACT_CNFG_FILE)) {
            fileType = FileType.STATION_CONTACT_CNFG;
            globalDirPart = GlobalDirPart.PART_STATION;
        } else if (localName.equalsIgnoreCase(PORT_TYPE)) {
            // Integer.valueOf throws NumberFormatException when the type attribute is missing or
            // not a number, which aborts the parse.
            portType = Integer.valueOf(attributes.getValue(ATTR_TYPE));
        } else if (localName.equalsIgnoreCase(CALL_FWD_CNFG_FILE)) {
            callFwdData = new CallFwdData();
        } else if (localName.equalsIgnoreCase(CALL_FWD_SCH_CNFG_FILE)) {
            fileType = FileType.CALL_FWD_SH_CNFG;
        } else if (localName.equalsIgnoreCase(CALL_FWD_NOT_REG_CNFG_FILE)) {
            fileType = FileType.CALL_FWD_NOT_REG_CNFG;
        } else if (localName.equalsIgnoreCase(DND_CNFG_FILE)) {
            // The replace turns FeatureCnfg.aes into FeatureCnfg.xml, so the received flag is
            // cleared only for that file; a DND_TYPE tag later sets it true again.
            if (fileName.equalsIgnoreCase("FeatureCnfg.aes".replace(".aes", ".xml"))) {
                editor.putBoolean("dndTypeReceived", false);
                editor.commit();
            }
            // Inside a RESPONSE the section stays as it was, so response children are not read as
            // DND or presence configuration.
            if (!inResponse) {
                fileType = FileType.DND;
            }
        } else if (localName.equalsIgnoreCase(PRESENCE_CNFG_FILE)) {
            if (!inResponse) {
                fileType = FileType.PRESENCE;
            }
        } else if (localName.equalsIgnoreCase(GROUP_CALL_PICKUP_CNFG_FILE)) {
            fileType = FileType.GROUP_CALL_PICKUP_CNFG;
            // The shared pickup list is emptied at the section start, so entries closed later in
            // this file replace rather than add to the earlier set.
            applicationContext.groupCallPickupList.clear();
        } else if (localName.equalsIgnoreCase(GEN_PARA)) {
            genCnfgData = new GeneralCnfgData();
            // The user password preference is reset to a fixed default whenever GEN_PARA starts;
            // SYS_USER_PSWD text goes into genCnfgData, not into this key.
            editor.putString("sys_user_pswd", "1111");
            editor.commit();
        } else if (localName.equalsIgnoreCase(MWI)) {
            cntType = CountType.MSG_WAIT;
        } else if (localName.equalsIgnoreCase(VMS)) {
            cntType = CountType.VOICEMAIL;
        } else if (localName.equalsIgnoreCase(TRUNK_NAME_CNFG_FILE)) {
            fileType = FileType.TRUNK_NAME_CNFG;
        } else if (localName.equalsIgnoreCase(PAGE_ZONE_CNFG_FILE)) {
            fileType = FileType.PAGE_ZONE_CNFG;
        } else if (localName.equalsIgnoreCase(ID)) {
            switch (fileType) {
                case LANGUAGE_CNFG:
                    langStrings = new LanguageStrings();
                    String index = attributes.getValue(ATTR_ID);
                    // Non-numeric or missing id attributes leave the record's index unset instead
                    // of throwing; for example id 7 gives index 7, while id x7 is skipped.
                    if (!TextUtils.isEmpty(index) & TextUtils.isDigitsOnly(index)) {
                        langStrings.index = Integer.valueOf(index);
                    }
                    break;

                case ACCOUNT_CODE_CNFG:
                case AUTO_REDIAL_STATUS:
                case GLOBAL_CONTACT_CNFG:
                case STATION_CONTACT_CNFG:
                case PAGE_ZONE_CNFG:
                    contactData = new ContactData();
                    // The new contact takes the part of the latest PART tag, or PART_STATION in
                    // the station section, with PART_1 as the default set in startDocument.
                    switch (globalDirPart) {
                        case PART_1:
                            contactData.part = AppConstants.PART_1;
                            break;
                        case PART_2:
                            contactData.part = AppConstants.PART_2;
                            break;
                        case PART_3:
                            contactData.part = AppConstants.PART_3;
                            break;
                        case PART_STATION:
                            contactData.part = AppConstants.PART_STATION;
                            break;
                    }
                    break;

                // Each ID in the two schedule sections starts its own call forward record, tagged
                // with that section's tag name.
                case CALL_FWD_SH_CNFG:
                    callFwdData = new CallFwdData();
                    callFwdData.setFileType(CALL_FWD_SCH_CNFG_FILE);
                    break;
                case CALL_FWD_NOT_REG_CNFG:
                    callFwdData = new CallFwdData();
                    callFwdData.setFileType(CALL_FWD_NOT_REG_CNFG_FILE);
                    break;

                case GROUP_CALL_PICKUP_CNFG:
                    callPickupData = new GroupCallPickupData();
                    break;
                case TRUNK_NAME_CNFG:
                    trunkData = new TrunkData();
                    break;
                case SERVER_LIST_FILE:
                    serverData = new ServerData();
                    break;
                case EMERGENCY_NUMBER:
                    emergencyNumberData = new ContactData();
                    String emergencyIndex = attributes.getValue(ATTR_ID);
                    if (!TextUtils.isEmpty(emergencyIndex) & TextUtils.isDigitsOnly(emergencyIndex)) {
                        emergencyNumberData.indexNumber = Integer.valueOf(emergencyIndex);
                    }
                    break;
                // In a file list, an ID creates a server record only inside the nested
                // SERVER_LIST; other IDs are file ids read at their end tag.
                case FILE_LIST:
                    if (isInServerList) {
                        serverData = new ServerData();
                    }
                    break;
            }

        } else if (localName.equalsIgnoreCase(MSG_ID) && (fileType == FileType.DND || fileType == FileType.PRESENCE)) {
            // MSG_ID starts a DND or presence entry only in those sections; its id comes from the
            // attribute, while its text becomes the value when the element ends.
            int id = Integer.valueOf(attributes.getValue(ATTR_ID));
            dataHolder = new DataHolder();
            dataHolder.setId(id);
        } else if (localName.equalsIgnoreCase(SERVER_LIST) && fileType == FileType.FILE_LIST) {
            isInServerList = true;
        } else if (localName.equalsIgnoreCase(CUSTOM_LOGO)) {
            // Flag set as true when logo_image key tag is received.
            editor.putBoolean("logo_image_recevied", true);
            // Committed at once, so the flag holds even before endDocument runs.
            editor.commit();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {

        String val = new String(ch, start, length);
        if (!val.equals("")) {
            data = data + val;
        }
    }

    /**
     * Routes the gathered text through a fixed priority chain: open response, language version
     * tags, language strings, license, phone configuration, SIP, contacts, global contact end,
     * group pickup, call forward, trunk, DND and presence, message entries, general configuration,
     * server list, then the file list. Only the first matching branch runs, so a tag name shared
     * by several sections reaches only the one whose state is set first.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {

        // While a response is open every closing tag is handled here, so configuration branches
        // further down never see response children.
        if (responseData != null) {
            if (localName.equalsIgnoreCase(UPDATE_FILE)) {
                // An odd length is ignored completely, because the string must split into whole
                // two-character ids.
                if (data != null && !data.equals("") && (data.length() % 2 == 0)) {
                    Log.d(debugTag, "UPDATE_FILE received in http response is : " + data);
                    // Each two-digit pair becomes one id; for example 030712 gives pairs 03, 07
                    // and 12, so ids 3, 7 and 12 are added in that order.
                    String[] splitData = new String[(data.length() / 2)];
                    int index = 0, i = 0;

                    while (i < data.length()) {
                        splitData[index] = data.substring(i, (i + 2));
                        if (splitData[index] != null && !splitData[index].equals("")) {
                            // Integer.valueOf drops leading zeros, so 03 becomes 3; a pair that is
                            // not digits throws NumberFormatException.
                            int position = Integer.valueOf(splitData[index]);
                            fileList.add(position);
                        }
                        i = i + 2;
                        index++;
                    }

                    // The ids go to the HTTP handler at once, and the list is cleared so this text
                    // is not treated as an open file list later.
                    Bundle bundle = new Bundle();
                    bundle.putIntegerArrayList("file_list", fileList);

                    HTTPHandler.getInstance().fileListUpdated(bundle);
                    fileList = null;
                }


            } else if (localName.equalsIgnoreCase(MSG_INDEX)) {
                responseData.setMsgIndex(data);
            } else if (localName.equalsIgnoreCase(MSG_STRING)) {
                responseData.setMsgString(data);
            } else if (localName.equalsIgnoreCase(STATUS)) {
                // The parsed status is kept for the call forward tags that follow in this response
                // and is also stored on the response itself.
                responseStatus = getStatus(data);
                responseData.setRequestStatus(getStatus(data));
            } else if (localName.equalsIgnoreCase(INDEX_NUMBER)) {    // Contact index number
                responseData.setIndexNumber(data);
            } else if (localName.equalsIgnoreCase(TYPE)) { // Call forward type
                // These response tags update the controller's call forward state only after a
                // successful STATUS and only when that state object exists.
                if (responseStatus && applicationContext.callFwdData != null) {
                    if (!TextUtils.isEmpty(data)) {
                        applicationContext.callFwdData.callFwdType = Integer.valueOf(data);
                    }
                }
            } else if (localName.equalsIgnoreCase(DESTINATION_TYPE)) {
                if (responseStatus && applicationContext.callFwdData != null) {
                    if (!TextUtils.isEmpty(data)) {
                        Log.d(debugTag, "Destination type : " + data);
                        int destinationType = Integer.valueOf(data);
                        applicationContext.callFwdData.destType = destinationType;
                        // For destination type 2 the trunk access code is set to 1 by default; a
                        // TRUNK_ACC_CODE tag after it overwrites that value.
                        if (destinationType == 2) {     // If destination type is set as trunk
                            applicationContext.callFwdData.trunkAccCode = "1";
                        }
                    }
                }
            } else if (localName.equalsIgnoreCase(TRUNK_ACC_CODE)) {
                if (responseStatus && applicationContext.callFwdData != null) {
                    applicationContext.callFwdData.trunkAccCode = data;
                }
            } else if (localName.equalsIgnoreCase(DEST_NUM)) {
                if (responseStatus && applicationContext.callFwdData != null) {
                    applicationContext.callFwdData.destinationNum = data;
                }
            } else if (localName.equalsIgnoreCase(DUAL_RING)) {
                if (responseStatus && applicationContext.callFwdData != null) {
                    applicationContext.callFwdData.dualRing = getStatus(data);
                }
            } else if (localName.equalsIgnoreCase(RESPONSE)) {

                // The whole response goes to the HTTP handler when RESPONSE closes.
                Bundle bundle = responseData.getData();
                HTTPHandler.getInstance().httpFeatureResponse(bundle);

                // Assign Response data object as null, as we have to receive the other response data.
                responseData = null;
                // Clearing both lets DND and PRESENCE tags switch sections again and sends later
                // closing tags to the non-response branches.
                inResponse = false;
            }
        } else if (localName.equalsIgnoreCase(MSTR_VER)) {
            // The master version and revision go to temporary keys, which are written with the
            // other preferences in endDocument.
            editor.putString("temp_language_version", data);
        } else if (localName.equalsIgnoreCase(MSTR_REV)) {
            editor.putString("temp_language_revision", data);
        } else if (langStrings != null) {
            // L0 to L5 fill the language slots of the current string record in that fixed order.
            if (localName.equalsIgnoreCase(L0)) {
                langStrings.englishStr = data;
            } else if (localName.equalsIgnoreCase(L1)) {
                langStrings.frenchStr = data;
            } else if (localName.equalsIgnoreCase(L2)) {
                langStrings.germanStr = data;
            } else if (localName.equalsIgnoreCase(L3)) {
                langStrings.spanishStr = data;
            } else if (localName.equalsIgnoreCase(L4)) {
                langStrings.portugueseStr = data;
            } else if (localName.equalsIgnoreCase(L5)) {
                langStrings.italianStr = data;
            } else if (localName.equalsIgnoreCase(ID)) {
                // The finished record is stored only for LanguageStr.xml, the only file that
                // creates the list; the reference is cleared either way.
                if (languageStringsList != null) {
                    languageStringsList.add(langStrings);
                }
                langStrings = null;
            }
        } else if (fileType == FileType.LICENSE_CNFG) {
            // Each non-empty license ID is parsed as a feature number; text that is not a number
            // throws NumberFormatException.
            if (localName.equalsIgnoreCase(ID) && !TextUtils.isEmpty(data)) {
                int id = Integer.valueOf(data);
                if (licenseFeatureList != null) {
                    licenseFeatureList.add(id);
                }
            }
        } else if (phoneCnfgData != null) {

            // A COS ID becomes a feature tagged with the current time band; for example an ID of
            // 12 inside a BH block gives CosFeature(TZ_TYPE_BH, 12).
            if (localName.equalsIgnoreCase(ID) && fileType == FileType.FEATURE_LIST) {
                if (data != null && !data.equals("")) {
                    int id = Integer.valueOf(data);
                    int nTimeZone;
                    // Any band other than BH or NH maps to the WH type.
                    switch (timeZone) {
                        case BH:
                            nTimeZone = AppConstants.TZ_TYPE_BH;
                            break;
                        case NH:
                            nTimeZone = AppConstants.TZ_TYPE_NH;
                            break;
                        default:
                            nTimeZone = AppConstants.TZ_TYPE_WH;
                    }
                    if (featureList != null) {
                        featureList.add(new CosFeature(nTimeZone, id));
                    }
                }
            } else if (isEmergencyFeatureEnable && localName.equalsIgnoreCase(ID) && fileType == FileType.EMERGENCY_NUMBER) {
                // The number is filled into the record opened at the ID start, and it is stored
                // only when the ID text is not empty.
                if(!TextUtils.isEmpty(data)) {
                    emergencyNumberData.number = data;
                    if (emergencyNumberList != null) {
                        emergencyNumberList.add(emergencyNumberData);
                    }
                }
            } else if (localName.equalsIgnoreCase(SERVER_TYPE)) {
                // Only reached while PHONE_CNFG is open, because the file list has its own
                // SERVER_TYPE branch lower in the chain.
                phoneCnfgData.setServerType(data);
            } else if (localName.equalsIgnoreCase(WH)) {
                // Closing time band tags carry the status of the global directory section they sit
                // in; in other sections, such as COS, the switch matches nothing and the tag is
                // ignored.
                switch (fileType) {
                    case GLOBAL_DIR_STATUS:
                        phoneCnfgData.setGlobalDirProgStatus(getStatus(data), AppConstants.TZ_TYPE_WH);
                        break;
                    case GLOBAL_DIR_PART_1:
                        phoneCnfgData.setGlobalDirPart1Status(getStatus(data), AppConstants.TZ_TYPE_WH);
                        break;
                    case GLOBAL_DIR_PART_2:
                        phoneCnfgData.setGlobalDirPart2Status(getStatus(data), AppConstants.TZ_TYPE_WH);
                        break;
                    case GLOBAL_DIR_PART_3:
                        phoneCnfgData.setGlobalDirPart3Status(getStatus(data), AppConstants.TZ_TYPE_WH);
                        break;
                }
            } else if (localName.equalsIgnoreCase(BH)) {
                switch (fileType) {
                    case GLOBAL_DIR_STATUS:
                        phoneCnfgData.setGlobalDirProgStatus(getStatus(data), AppConstants.TZ_TYPE_BH);
                        break;
                    case GLOBAL_DIR_PART_1:
                        phoneCnfgData.setGlobalDirPart1Status(getStatus(data), AppConstants.TZ_TYPE_BH);
                        break;
                    case GLOBAL_DIR_PART_2:
                        phoneCnfgData.setGlobalDirPart2Status(getStatus(data), AppConstants.TZ_TYPE_BH);
                        break;
                    case GLOBAL_DIR_PART_3:
                        phoneCnfgData.setGlobalDirPart3Status(getStatus(data), AppConstants.TZ_TYPE_BH);
                        break;
                }
            } else if (localName.equalsIgnoreCase(NH)) {
                switch (fileType) {
                    case GLOBAL_DIR_STATUS:
                        phoneCnfgData.setGlobalDirProgStatus(getStatus(data), AppConstants.TZ_TYPE_NH);
                        break;
                    case GLOBAL_DIR_PART_1:
                        phoneCnfgData.setGlobalDirPart1Status(getStatus(data), AppConstants.TZ_TYPE_NH);
                        break;
                    case GLOBAL_DIR_PART_2:
                        phoneCnfgData.setGlobalDirPart2Status(getStatus(data), AppConstants.TZ_TYPE_NH);
                        break;
                    case GLOBAL_DIR_PART_3:
                        phoneCnfgData.setGlobalDirPart3Status(getStatus(data), AppConstants.TZ_TYPE_NH);
                        break;
                }
            } else if (localName.equalsIgnoreCase(TAC_1)) {
                // TAC_1 to TAC_6 are stored as entries with id 1 to 6 and the element text as
                // their value.
                if (trunkAccessCodeList != null) {
                    trunkAccessCodeList.add(new DataHolder(1, data));
                }
            } else if (localName.equalsIgnoreCase(TAC_2)) {
                if (trunkAccessCodeList != null) {
                    trunkAccessCodeList.add(new DataHolder(2, data));
                }
            } else if (localName.equalsIgnoreCase(TAC_3)) {
                if (trunkAccessCodeList != null) {
                    trunkAccessCodeList.add(new DataHolder(3, data));
                }
            } else if (localName.equalsIgnoreCase(TAC_4)) {
                if (trunkAccessCodeList != null) {
                    trunkAccessCodeList.add(new DataHolder(4, data));
                }
            } else if (localName.equalsIgnoreCase(TAC_5)) {
                if (trunkAccessCodeList != null) {
                    trunkAccessCodeList.add(new DataHolder(5, data));
                }
            } else if (localName.equalsIgnoreCase(TAC_6)) {
                if (trunkAccessCodeList != null) {
                    trunkAccessCodeList.add(new DataHolder(6, data));
                }
            } else if (localName.equalsIgnoreCase(SMS_COS)) {
                phoneCnfgData.setSMSCosStatus(getStatus(data));
            } else if (localName.equalsIgnoreCase(COSEC_DOOR_COS)) {
                phoneCnfgData.setCosecDoorCosStatus(getStatus(data));
            } else if (localName.equalsIgnoreCase(HANDOVER_COS)) {
                // getStatus treats both 1 and 2 as enabled, so either value enables this COS.
                isHandoverCosReceived = true;
                phoneCnfgData.setHandoverCosStatus(getStatus(data));
            } else if (localName.equalsIgnoreCase(PHONE_CNFG)) {
                // When PHONE_CNFG ends without a HANDOVER_COS tag, handover COS is stored as
                // enabled by default.
                if (!isHandoverCosReceived) { // If handover_cos is not received from server
                    editor.putBoolean("handover_cos_status", true);
                    editor.commit();
                }
                // Clearing the object stops later tags from being read as phone configuration.
                phoneCnfgData = null;
            }
        } else if (sipCnfgData != null) {
            // Each known SIP tag sets one field of the SIP configuration object; its end tag
            // clears the object.
            if (localName.equalsIgnoreCase(NAME)) {
                sipCnfgData.setName(data);
            } else if (localName.equalsIgnoreCase(SIP_ID)) {
                sipCnfgData.setSipId(data);
            } else if (localName.equalsIgnoreCase(AUTH_ID)) {
                sipCnfgData.setAuthId(data);
            } else if (localName.equalsIgnoreCase(AUTH_PSWD)) {
                sipCnfgData.setAuthPswd(data);
            } else if (isLanvilioMode && localName.equalsIgnoreCase(REG_SER_ADDR)) {
                Log.d(debugTag, "Registrar server address : " + data);
                sipCnfgData.setInternalRegSerAddr(data);
            } else if (isLanvilioMode && localName.equalsIgnoreCase(REG_SER_PORT)) {
                sipCnfgData.setInternalRegSerPort(data);
            } else if (!isLanvilioMode && localName.equalsIgnoreCase(INT_REG_SER_ADDR)) {
                Log.d(debugTag, "Internal Registrar server address : " + data);
                sipCnfgData.setInternalRegSerAddr(data);
            } else if (!isLanvilioMode && localName.equalsIgnoreCase(INT_REG_SER_PORT)) {
                sipCnfgData.setInternalRegSerPort(data);
            } else if (!isLanvilioMode && localName.equalsIgnoreCase(EXT_REG_SER_ADDR)) {
                Log.d(debugTag, "External Registrar server address : " + data);
                sipCnfgData.setExternalRegSerAddr(data);
            } else if (!isLanvilioMode && localName.equalsIgnoreCase(EXT_REG_SER_PORT)) {
                sipCnfgData.setExternalRegSerPort(data);
            } else if (localName.equalsIgnoreCase(TRANSPORT)) {
                sipCnfgData.setTransportMode(data);
            } else if (localName.equalsIgnoreCase(SRTP_ENABLE)) {
                sipCnfgData.setSRTPStatus(data);
            } else if (localName.equalsIgnoreCase(SIP_TOS)) {
                sipCnfgData.setSipTos(data);
            } else if (localName.equalsIgnoreCase(SIP_LISTEN_PORT)) {
                sipCnfgData.setSipListeningPort(data);
            } else if (localName.equalsIgnoreCase(INVITE_TMR)) {
                sipCnfgData.setInviteTmr(data);
            } else if (localName.equalsIgnoreCase(GEN_REQ_TMR)) {
                sipCnfgData.setGenReqTmr(data);
            } else if (localName.equalsIgnoreCase(KEEP_ALIVE_EN)) {
                sipCnfgData.setKeepAliveEn(data);
            } else if (localName.equalsIgnoreCase(KEEP_ALIVE_TMR)) {
                sipCnfgData.setKeepAliveTmr(data);
            } else if (localName.equalsIgnoreCase(RTP_PORT)) {
                sipCnfgData.setRtpPort(data);
            } else if (localName.equalsIgnoreCase(RTP_TOS)) {
                sipCnfgData.setRtpTos(data);
            } else if (localName.equalsIgnoreCase(SIP_CNFG_FILE)) {
                sipCnfgData = null;
            } else if (localName.equalsIgnoreCase(VOICE_TOS)) {
                sipCnfgData.setVoiceTos(data);
            } else if (localName.equalsIgnoreCase(VIDEO_TOS)) {
                sipCnfgData.setVideoTos(data);

            }
        } else if (contactData != null) {
            // NAME, NUMBER and INDEX_NUMBER fill the open contact; an empty INDEX_NUMBER leaves
            // the index unchanged instead of throwing.
            if (localName.equalsIgnoreCase(NAME)) {
                contactData.name = data;
            } else if (localName.equalsIgnoreCase(NUMBER)) {
                contactData.number = data;
            } else if (localName.equalsIgnoreCase(INDEX_NUMBER)) {
                if (data != null && !data.equals("")) {
                    contactData.indexNumber = Integer.valueOf(data);
                }
            } else if (localName.equalsIgnoreCase(ID)) {
                // The closing ID stores the contact in the list and clears the reference, so the
                // next ID start creates a new one.
                switch (fileType) {
                    case ACCOUNT_CODE_CNFG:
                    case AUTO_REDIAL_STATUS:
                    case PAGE_ZONE_CNFG:
                        if (contactList != null) {
                            contactList.add(contactData);
                        }
                        contactData = null;
                        break;

                    case GLOBAL_CONTACT_CNFG:
                        // Global contacts get number type 1 and station contacts type 0; station
                        // contacts also take the port type of the latest PORT_TYPE tag.
                        contactData.numberType = "1";
                        if (contactList != null) {
                            contactList.add(contactData);
                        }
                        contactData = null;
                        break;

                    case STATION_CONTACT_CNFG:
                        contactData.numberType = "0";
                        contactData.portType = portType;
                        if (contactList != null) {
                            contactList.add(contactData);
                        }
                        contactData = null;
                        break;
                }
            }
        } else if (localName.equalsIgnoreCase(GLOBAL_CONTACT_CNFG_FILE)) {
            // Only the first global contact file, and only after all three parts arrived, also
            // clears the 1000 to 2999 range used by the second and third files.
            if (fileName.equals("GlobalContactCnfg.xml") && isPart1Received && isPart2Received && isPart3Received) {
                db.deleteContactsOfRange(1000, 2999);
            }
            // The flags are reset when the section closes, so parts from one file do not count
            // toward a later one.
            isPart1Received = false;
            isPart2Received = false;
            isPart3Received = false;
        } else if (callPickupData != null) {
            // The called and calling fields are tested in two separate chains; a tag can only
            // match one name, so only one field is set.
            if (localName.equalsIgnoreCase(CALLED_PARTY_NAME)) {
                callPickupData.calledPartyName = data;
            } else if (localName.equalsIgnoreCase(CALLED_PARTY_NUMBER)) {
                callPickupData.calledPartyNumber = data;
            }
            if (localName.equalsIgnoreCase(CALLING_PARTY_NAME)) {
                callPickupData.callingPartyName = data;
            } else if (localName.equalsIgnoreCase(CALLING_PARTY_NUMBER)) {
                callPickupData.callingPartyNumber = data;
            } else if (localName.equalsIgnoreCase(REFERENCE_ID)) {
                if (!TextUtils.isEmpty(data)) {
                    callPickupData.referenceId = data;
                }
            } else if (localName.equalsIgnoreCase(ID)) {
                // Finished pickup entries go straight into the controller's list, which was
                // cleared when the section started.
                switch (fileType) {
                    case GROUP_CALL_PICKUP_CNFG:
                        applicationContext.groupCallPickupList.add(callPickupData);
                        callPickupData = null;
                        break;

                }
            }
        } else if (callFwdData != null) {
            // Fills the open call forward record from both the standalone CALL_FWD block and the
            // two schedule sections; empty TYPE or DESTINATION_TYPE text is skipped instead of
            // parsed.
            if (localName.equalsIgnoreCase(SCH_TYPE)) {
                callFwdData.setSchType(data);
            } else if (localName.equalsIgnoreCase(STATUS)) {
                callFwdData.setStatus(getStatus(data));
            } else if (localName.equalsIgnoreCase(TYPE)) {
                if (data != null && !data.equals("")) {
                    callFwdData.setCallFwdType(Integer.valueOf(data));
                }
            } else if (localName.equalsIgnoreCase(DESTINATION_TYPE)) {
                if (data != null && !data.equals("")) {
                    callFwdData.setDestinationType(Integer.valueOf(data));
                }
            } else if (localName.equalsIgnoreCase(TRUNK_ACC_CODE)) {
                callFwdData.setTrunkAccessCode(data);
            } else if (localName.equalsIgnoreCase(DEST_NUM)) {
                callFwdData.setDestinationNum(data);
            } else if (localName.equalsIgnoreCase(DUAL_RING)) {
                callFwdData.setDualRing(getStatus(data));
            } else if (localName.equalsIgnoreCase(CALL_FWD_CNFG_FILE) ||
                    (localName.equalsIgnoreCase(ID) && fileType == FileType.CALL_FWD_SH_CNFG) ||
                    (localName.equalsIgnoreCase(ID) && fileType == FileType.CALL_FWD_NOT_REG_CNFG)) {
                // The record ends at CALL_FWD, or at each ID in the schedule sections, and the
                // next one is created by a new start tag.
                callFwdData = null;
            } else if (localName.equalsIgnoreCase(CALL_FWD_SCH_CNFG_FILE) ||
                    localName.equalsIgnoreCase(CALL_FWD_NOT_REG_CNFG_FILE)) {
                // Closing a schedule section returns to no section, so later ID elements are not
                // read as call forward records.
                fileType = FileType.NONE;
            }
        } else if (trunkData != null) {
            // NAME and NUMBER fill the open trunk, and its closing ID stores it with the latest
            // port type.
            if (localName.equalsIgnoreCase(NAME)) {
                trunkData.trunkName = data;
            } else if (localName.equalsIgnoreCase(NUMBER)) {
                // The port number is reset to 0 first and stays 0 when the text is empty or not a
                // number; for example T3 is logged and kept as 0.
                trunkData.portNumber = 0;
                if (!TextUtils.isEmpty(data)) {
                    try {
                        trunkData.portNumber = Integer.valueOf(data);
                    } catch (Exception e) {
                        Log.e(debugTag, "Can't convert port number in to integer. Port number : " + data);
                        e.printStackTrace();
                    }
                }
            } else if (localName.equalsIgnoreCase(ID)) {
                trunkData.portType = portType;
                if (trunkList != null) {
                    trunkList.add(trunkData);
                }
                trunkData = null;
            }
        } else if (localName.equalsIgnoreCase(STATUS) && fileType == FileType.DND) {
            // DND status, type and selected index are written straight to preferences rather than
            // collected.
            editor.putBoolean("dnd_status", getStatus(data));
        } else if (localName.equalsIgnoreCase(DND_TYPE) && fileType == FileType.DND) {
            // The type text has to be numeric; empty text throws NumberFormatException since there
            // is no empty check here.
            editor.putInt("dnd_type", Integer.valueOf(data));
            editor.putBoolean("dndTypeReceived", true);
            editor.commit();
        } else if (localName.equalsIgnoreCase(MSG_INDEX) && (fileType == FileType.DND || fileType == FileType.PRESENCE)) {
            // Each section has its own key, so the selected index of DND and presence is kept
            // apart.
            if (data != null && !data.equals("")) {
                int value = Integer.valueOf(data);
                switch (fileType) {
                    case DND:
                        editor.putInt("dnd_value", value);
                        break;
                    case PRESENCE:
                        editor.putInt("presence_value", value);
                        break;
                }
            }
        } else if (localName.equalsIgnoreCase(DND_CNFG_FILE) || localName.equalsIgnoreCase(PRESENCE_CNFG_FILE) || localName.equalsIgnoreCase(COS)) {
            // These section end tags return to no section; they come after the DND status branches
            // in the chain, so those branches are checked first.
            fileType = FileType.NONE;
        } else if (dataHolder != null) {
            // The closing MSG_ID sets the text as the entry's value and files it under the
            // section; an entry with empty text is dropped.
            if (localName.equalsIgnoreCase(MSG_ID)) {
                if (!data.equals("")) {
                    dataHolder.setValue(data);
                    switch (fileType) {
                        case DND:
                            if (dndList != null) {
                                dndList.add(dataHolder);
                            }
                            break;

                        case PRESENCE:
                            if (presenceList != null) {
                                presenceList.add(dataHolder);
                            }
                            break;
                    }
                }
                // The entry is cleared in every case, so the next MSG_ID start creates a new one.
                dataHolder = null;
            }
        } else if (genCnfgData != null) {
            // General configuration stores the password text and callback name and number on
            // genCnfgData for the database update in endDocument.
            if (localName.equalsIgnoreCase(SYS_USER_PSWD)) {
                genCnfgData.setSysUserPswd(data);
            } else if (localName.equalsIgnoreCase(COUNT)) {
                if (data != null && !data.equals("")) {
                    int value = Integer.valueOf(data);
                    // COUNT is stored as the message waiting count or the temporary voicemail
                    // count, based on the latest MWI or VMS start tag.
                    switch (cntType) {
                        case MSG_WAIT:
                            editor.putInt("mwi_count", value);
                            break;
                        case VOICEMAIL:
                            editor.putInt("temp_vms_count", value);
                            Log.d(debugTag, "vms count : " + value);
                            break;
                    }
                }
            } else if (localName.equalsIgnoreCase(NAME)) {
                genCnfgData.acbName = data;
            } else if (localName.equalsIgnoreCase(NUMBER)) {
                genCnfgData.acbNumber = data;
            }
        } else if (fileType == FileType.SERVER_LIST_FILE) {
            // In a standalone server list empty ports are replaced with the default server port;
            // for example an empty PUBLIC_PORT becomes Utils.getDefaultServerPort().
            if (localName.equalsIgnoreCase(PRIVATE_ADDRESS)) {
                serverData.InternalAddress = data;
            } else if (localName.equalsIgnoreCase(PRIVATE_PORT)) {
                if (TextUtils.isEmpty(data)) {
                    data = Utils.getDefaultServerPort();
                }
                serverData.InternalPort = data;
            } else if (localName.equalsIgnoreCase(PUBLIC_ADDRESS)) {
                serverData.ExternalAddress = data;
            } else if (localName.equalsIgnoreCase(PUBLIC_PORT)) {
                if (TextUtils.isEmpty(data)) {
                    data = Utils.getDefaultServerPort();
                }
                serverData.ExternalPort = data;
            } else if (localName.equalsIgnoreCase(ID)) {
                // A server with neither an internal nor an external address is not stored; one
                // address is enough.
                if (TextUtils.isEmpty(serverData.InternalAddress) && TextUtils.isEmpty(serverData.ExternalAddress)) {
                    // Not adding to array list
                } else {
                    if (serverList != null) {
                        serverList.add(serverData);
                    }
                }
            }
        } else if (fileList != null) {
            // Server identity and protocol fields of the file list are written to preferences and
            // committed in endDocument.
            if (localName.equalsIgnoreCase(SERVER_VERSION)) {
                editor.putString("received_server_ver", data);
                Log.d(debugTag, "Server version : " + data);

            } else if (localName.equalsIgnoreCase(COMPATIBLE_CLIENT_VERSION)) {
                editor.putString("compatible_client_version", data);
                Log.d(debugTag, "Compatible client version : " + data);
            } else if (localName.equalsIgnoreCase(RESPONSE_CODE)) {
                editor.putString("response_code", data);
            } else if (localName.equalsIgnoreCase(PROTOCOL_VERSION)) {
                editor.putString("protocol_version", data);
                Log.d(debugTag, "protocolVersion : " + data);
            } else if (localName.equalsIgnoreCase(SERVER_TYPE)) {
                if (data != null && !data.equals("")) {
                    int serverType = Integer.valueOf(data);
                    editor.putInt("server_type", serverType);
                }
                Log.d(debugTag, "SERVER_TYPE: " + data);
            } else if (localName.equalsIgnoreCase(SER_MAC_ADDR)) {
                editor.putString("temp_server_mac_addr", data);
                Log.d(debugTag, "Received Server mac address : " + data);
                // When the reported server MAC differs from the stored one, the stored address is
                // set to 0; the received value is kept in the temporary key.
                if (!applicationContext.getServerMacAddress().equals(data)) {
                    applicationContext.setServerMacAddress("0");
                }
            } else if (localName.equalsIgnoreCase(PRIVATE_ADDRESS) && isInServerList) {
                // Servers nested inside FILELIST take their ports as given, with no default port
                // substituted.
                serverData.InternalAddress = data;
            } else if (localName.equalsIgnoreCase(PRIVATE_PORT) && isInServerList) {
                serverData.InternalPort = data;
            } else if (localName.equalsIgnoreCase(PUBLIC_ADDRESS) && isInServerList) {
                serverData.ExternalAddress = data;
            } else if (localName.equalsIgnoreCase(PUBLIC_PORT) && isInServerList) {
                serverData.ExternalPort = data;
            } else if (localName.equalsIgnoreCase(APPLICATION_PACKAGE)) {
                editor.putString("SparshVP710Package.zip", data);
                editor.commit();
            } else if (localName.equalsIgnoreCase(MD5_CHKSUM)) {
                editor.putString("CHECK_SUM", data);
                editor.commit();
            } else if (localName.equalsIgnoreCase(ID) && fileType == FileType.FILE_LIST) {
                // Inside the nested server list an ID closes a server, stored only if it has at
                // least one address; outside it, the ID text is a file id added to the list.
                if (isInServerList) {
                    if (TextUtils.isEmpty(serverData.InternalAddress) && TextUtils.isEmpty(serverData.ExternalAddress)) {
                        // Not adding to array list
                    } else {
                        if (serverList != null) {
                            serverList.add(serverData);
                        }
                    }
                    // Clearing the reference means only a new ID start creates the next server
                    // inside the list.
                    serverData = null;
                } else {
                    if (data != null && !data.equals("")) {
                        int position = Integer.valueOf(data);
                        fileList.add(position);
                    }
                }
            } else if (localName.equalsIgnoreCase(LOGO_FILE_NAME) && fileType == FileType.FILE_LIST) {
                editor.putString("logo_image_temp", data);
                editor.commit();
            } else if (localName.equalsIgnoreCase(LOGO_MODIFIED_DATE) && fileType == FileType.FILE_LIST) {
                editor.putString("logo_modified_date_temp", data);
                editor.commit();
            } else if (localName.equalsIgnoreCase(SERVER_LIST)) {
                isInServerList = false;
            } else if (localName.equalsIgnoreCase(FILE_LIST_FILE)) {
                // The collected file ids go to the HTTP handler when FILELIST closes, and the
                // section, list and settings-changed flag are reset.
                Bundle bundle = new Bundle();
                bundle.putIntegerArrayList("file_list", fileList);

                HTTPHandler.getInstance().fileListUpdated(bundle);
                fileType = FileType.NONE;
                fileList = null;
                applicationContext.setSettingsChanged(false);
                Log.d(debugTag, "File list is ended.................");
            }
        }

        // Clearing here keeps text after a child's end tag from being joined to text that came
        // before that child.
        data = "";
    }

    /**
     * Returns true only when the name, after resolving links and dot segments, lies inside the
     * folder; the base gets a trailing separator so a sibling folder whose name begins with the
     * same prefix does not match.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            // For example folder /sdcard/download/ and name pkg.zip resolve under the base and
            // return true, while a name like ../x.zip resolves outside it and returns false.
            return new File(folder, name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps a numeric status to a flag: 1 and 2 give true, 2 also being logged as an update, any
     * other number gives false, null or empty text is logged and gives false, and text that is not
     * a number throws NumberFormatException.
     */
    private boolean getStatus(String statusVal) {
        if (statusVal != null && !statusVal.equals("")) {
            int status = Integer.valueOf(statusVal);
            if (1 == status) {
                return true;
            } else if (2 == status) {
                Log.d(debugTag, "Status : " + statusVal + " (Status update received)");
                return true;
            } else {
                return false;
            }
        } else {
            Log.e(debugTag, statusVal + " is invalid status");
            return false;
        }
    }

    /**
     * Creates only the lists that updateValuesInDatabase will save for this file name; any other
     * file name leaves every list null.
     */
    private void initializeArrayListBasedOnFile() {

        switch (fileName) {
            case "ServerList.xml":
            case "FileList.xml":
                serverList = new ArrayList<>();
                break;
            case "LanguageStr.xml":
                languageStringsList = new ArrayList<>();
                break;
            case "PhoneCnfg.xml":
                trunkAccessCodeList = new ArrayList<>();
                featureList = new ArrayList<>();
                emergencyNumberList = new ArrayList<>();
                break;
            case "AutoRedialCnfg.xml":
            case "AccountCodeCnfg.xml":
            case "PageZoneNames.xml":
            case "StationContactCnfg.xml":
            case "GlobalContactCnfg.xml":
            case "GlobalContactCnfg2.xml":
            case "GlobalContactCnfg3.xml":
                contactList = new ArrayList<>();
                break;
            case "TrunkNames.xml":
                trunkList = new ArrayList<>();
                break;
            case "DndCnfg.xml":
                dndList = new ArrayList<>();
                break;
            case "PresenceCnfg.xml":
                presenceList = new ArrayList<>();
                break;
            case "FeatureCnfg.xml":
                dndList = new ArrayList<>();
                presenceList = new ArrayList<>();
                break;
            case "LicenseCnfg.xml":
                licenseFeatureList = new ArrayList<>();
                break;
        }
    }

    private void updateValuesInDatabase() {
        // Saves each file's collected data under its file name; GeneralCnfg.xml and
        // FeatureCnfg.xml pass genCnfgData, which stays null unless GEN_PARA appeared.
        switch (fileName) {
            case "ServerList.xml":
            case "FileList.xml":
                db.updateServerList(serverList);
                break;
            case "LanguageStr.xml":
                db.updateLanguageStringsList(languageStringsList);
                break;
            case "PhoneCnfg.xml":
                db.updatePhoneConfigFile(trunkAccessCodeList, featureList, emergencyNumberList);
                break;
            case "AutoRedialCnfg.xml":
                db.updateAutoRedialList(contactList);
                break;
            case "AccountCodeCnfg.xml":
                db.updateAccountCodeList(contactList);
                break;
            case "PageZoneNames.xml":
                db.updatePageZoneNameList(contactList);
                break;
            case "TrunkNames.xml":
                db.updateTrunkNameList(trunkList);
                break;
            case "DndCnfg.xml":
                db.updateDndList(dndList);
                break;
            case "PresenceCnfg.xml":
                db.updatePresenceList(presenceList);
                break;
            case "FeatureCnfg.xml":
                db.updateDndPresenceAndAutoCallback(dndList, presenceList, genCnfgData);
                break;
            case "StationContactCnfg.xml":
                db.updateStationContacts(contactList);
                break;
            case "GeneralCnfg.xml":
                db.updateAutoCallback(genCnfgData);
                break;
            case "GlobalContactCnfg.xml":
            case "GlobalContactCnfg2.xml":
            case "GlobalContactCnfg3.xml":
                // The three global contact files are added rather than replacing a table, since
                // startElement already cleared each file's index range.
                db.addContactList(contactList);
                break;
            case "LicenseCnfg.xml":
                db.updateLicenseFeatureList(licenseFeatureList);
                break;
        }
    }
}
