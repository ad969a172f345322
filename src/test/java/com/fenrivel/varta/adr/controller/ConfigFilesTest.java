/*
 * Tests that XMLParser turns configuration XML into database rows and shared preference values.
 * Each test starts from an emptied database opened through the DatabaseManagerTest helpers. Every
 * parse first writes the XML bytes into the app's private files under the given name, then runs
 * the parser on that id and name. The first test feeds the sample files from stubs/pbx/data in a
 * fixed order, parsing GlobalContactCnfg.xml again after GlobalContactCnfg2.xml, and checks values
 * from each file. The second feeds an inline schedule document.
 */
package com.fenrivel.varta.adr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The PBX stand-in's sample files, parsed as DownloadWorker parses a downloaded file. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFilesTest {
    private ApplicationController app;
    private DatabaseManager dm;
    /**
     * The application's static preferences, which the parser writes and the assertions read back.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        // The database singleton outlives each test's application, so it is dropped first;
        // otherwise rows from an earlier test would change the counts asserted below.
        DatabaseManagerTest.dropDatabase(app);
        dm = DatabaseManagerTest.open(app);
        prefs = ApplicationController.sharedPreference;
    }

    /**
     * Writes the bytes under fileName in MODE_PRIVATE, replacing any earlier file of that name,
     * and then parses it. The file is closed before parseXmlFile runs, so the parser reads the
     * complete content.
     */
    private void parse(int fileId, String fileName, byte[] content) throws Exception {
        try (OutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(content);
        }
        new XMLParser(app).parseXmlFile(fileId, fileName);
    }

    private void parse(int fileId, String fileName) throws Exception {
        // The path is relative to the working directory the tests run in, and the sample keeps the
        // same file name in app storage.
        parse(fileId, fileName, Files.readAllBytes(Paths.get("stubs/pbx/data", fileName)));
    }

    @Test
    public void sampleConfigurationFillsTablesAndPreferences() throws Exception {
        parse(5, "StationContactCnfg.xml");
        parse(6, "GlobalContactCnfg.xml");
        parse(23, "GlobalContactCnfg2.xml");
        // Parsed again under id 6 after id 23's file, so the count at the second getContacts check
        // shows whether rows from GlobalContactCnfg2.xml survive a re-parse of the first file.
        parse(6, "GlobalContactCnfg.xml");
        parse(0, "PhoneCnfg.xml");
        parse(9, "FeatureCnfg.xml");
        parse(20, "TrunkNames.xml");
        parse(1, "LanguageStr.xml");
        parse(27, "LicenseCnfg.xml");
        parse(4, "SipCnfg.xml");
        parse(11, "CallFwdCnfg.xml");
        parse(12, "CallFwdScheduledCnfg.xml");
        parse(18, "CallFwdNotRegCnfg.xml");

        // Three contacts come back for "4".
        assertEquals(3, dm.getContacts("4").getCount());
        assertEquals(19, dm.getPortType("2002"));
        // A second GlobalContactCnfg.xml replaces its own index range only.
        assertEquals(4, dm.getContacts("1','2','3").getCount());
        assertEquals("Branch North", dm.getContactName("0222333444", "1"));

        // The same feature is checked under two CoS values to show the parser keeps them apart:
        // true for 1, false for 2.
        assertTrue(dm.isFeatureAvailableInCoS(1, 13));
        assertFalse(dm.isFeatureAvailableInCoS(2, 13));
        assertTrue(prefs.getBoolean("global_dir_part3_status", false));
        // The default is true, so this passes only if the parser actually stored false.
        assertFalse(prefs.getBoolean("global_dir_part3_bh", true));
        assertTrue(prefs.getBoolean("sms_cos_status", false));

        assertEquals(3, dm.getDndList().getCount());
        assertEquals("Away", dm.getPresenceString(2));
        assertEquals(1, dm.getAutoCallBackList().getCount());
        assertEquals("1234", prefs.getString("sys_user_pswd", ""));
        assertEquals(1, prefs.getInt("temp_vms_count", 0));
        assertEquals("SIP Trunk 2", dm.getTrunkNameForPortTypeAndPortNumber(15, 2));
        assertEquals("Request failed", DatabaseManager.getStringAtIndex(1));
        assertFalse(dm.isFeatureIdAvailableInLicense(120));

        assertEquals("2001", prefs.getString("sip_id", ""));
        assertEquals("127.0.0.1", prefs.getString("int_reg_ser_addr", ""));
        assertEquals("34", prefs.getString("video_tos", ""));

        // These values come from the three call-forward files parsed last: the plain, scheduled
        // and not-registered settings.
        assertTrue(prefs.getBoolean("call_fwd_status", false));
        assertEquals(2, prefs.getInt("call_fwd_type", 0));
        assertEquals("2002", prefs.getString("destination_number", ""));
        assertEquals("2003", prefs.getString("nh_dest_num_of_call_fwd_sch", ""));
        assertTrue(prefs.getBoolean("nh_dual_ring_of_call_fwd_sch", false));
        assertTrue(prefs.getBoolean("call_fwd_not_reg_always_status", false));
        assertEquals("0", prefs.getString("nh_tac_of_call_fwd_not_reg", ""));
    }

    @Test
    public void scheduleFieldsBeforeTheirScheduleTypeLandUnderItsKeys() throws Exception {
        // STATUS and DEST_NUM appear before SCH_TYPE BH, and TYPE after it. All three are expected
        // under the bh_ keys, so the parser must apply the schedule type to fields read before it.
        String xml = "<CALL_FWD_SCHEDULE><ID><STATUS>1</STATUS><DEST_NUM>2005</DEST_NUM>"
                + "<SCH_TYPE>BH</SCH_TYPE><TYPE>3</TYPE></ID></CALL_FWD_SCHEDULE>";
        // Uses the same id, 12, that the sample run gives CallFwdScheduledCnfg.xml.
        parse(12, "CallFwdScheduledCnfg.xml", xml.getBytes(StandardCharsets.ISO_8859_1));

        assertTrue(prefs.getBoolean("call_fwd_sh_bh_status", false));
        assertEquals("2005", prefs.getString("bh_dest_num_of_call_fwd_sch", ""));
        assertEquals(3, prefs.getInt("bh_call_fwd_type_of_call_fwd_sch", 0));
        // The schedule file must not write the plain call-forward status key.
        assertFalse(prefs.contains("call_fwd_status"));
    }
}
