/*
 * Drives the app's HTTP provisioning path against a local PbxServer and checks where each answer
 * ends up. setUp drops and reopens the database, starts the server on a free port and writes that
 * port, the loopback address and the device uuid into shared preferences. It also routes every
 * message the controller posts into a list. Each test hands HttpEvent requests to
 * processHttpRequest, then calls await, which runs the main looper until a matching what/arg1/arg2
 * triple appears. Results are then read from preferences, the database or the server's own files.
 * The last two tests call HttpDigestAuth and AESCrypt directly, without the controller.
 */
package com.fenrivel.varta.adr.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import android.widget.TextView;

import com.fenrivel.varta.adr.activities.R;
import com.fenrivel.varta.adr.activities.ServerSettingsActivity;
import com.fenrivel.varta.adr.activities.SplashScreen;
import com.fenrivel.varta.adr.datawrapper.ContactData;
import com.fenrivel.varta.adr.pbx.PbxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Provisioning against the PBX stand-in: downloads, .aes files, digest auth, POSTs, failures. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private ApplicationController app;
    private PbxServer pbx;
    /**
     * Each entry holds the what, arg1 and arg2 of one message delivered to the callback, in
     * arrival order. await scans it and describe prints it, and it is never cleared within a test.
     */
    private final List<int[]> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        // Dropping and reopening the database keeps rows from earlier tests out of counts such as
        // the three contacts checked below.
        DatabaseManagerTest.dropDatabase(app);
        app.mDatabaseManager = DatabaseManagerTest.open(app);
        pbx = new PbxServer();
        // Port 0 lets the server pick any free port; the port start returns is written into
        // preferences so the controller's requests reach this server.
        int port = pbx.start(0);
        ApplicationController.sharedPreference.edit().putString("device_uuid", "A1B2C3")
                .putString("internal_server_address", "127.0.0.1")
                .putString("internal_server_port", String.valueOf(port)).commit();
        // Only the three ints are kept, which is all await compares.
        app.setCallback((Message m) -> messages.add(new int[]{m.what, m.arg1, m.arg2}));
    }

    @After
    public void tearDown() {
        pbx.stop();
    }

    /** Runs the main looper until a message what/arg1/arg2 has reached the screen. */
    private void await(int what, int arg1, int arg2) throws InterruptedException {
        // The loop runs up to 600 rounds with a 50 ms sleep each, so a message has roughly 30
        // seconds to arrive. Idling first delivers anything already posted, and the sleep gives
        // the request thread time to finish.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int[] m : messages) {
                if (m[0] == what && m[1] == arg1 && m[2] == arg2) return;
            }
            Thread.sleep(50);
        }
        // The failure text lists every message seen so far as space-separated what/arg1/arg2
        // triples, which shows what arrived instead.
        fail("message " + what + "/" + arg1 + "/" + arg2 + " not received; got " + describe());
    }

    private String describe() {
        StringBuilder s = new StringBuilder();
        for (int[] m : messages) s.append(m[0]).append('/').append(m[1]).append('/').append(m[2]).append(' ');
        return s.toString();
    }

    @Test
    public void savedServerSettingsShowConnectingThenLicenceRefusal() throws Exception {
        // The saved internal address is removed, and the two first-run flags are set to true,
        // before the settings screen is built.
        ApplicationController.sharedPreference.edit().remove("internal_server_address").putBoolean("DisclaimerAccepted", true)
                .putBoolean("InternetConnectivityDialogDisplayed", true).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        ServerSettingsActivity settings = Robolectric.buildActivity(ServerSettingsActivity.class).setup().get();
        // The temp_ keys are written after setup, so the OK click acts on these values; the
        // assertion shows the address was copied into current_server_address.
        ApplicationController.sharedPreference.edit().putString("temp_internal_server_addr", "127.0.0.1")
                .putString("temp_internal_server_port", String.valueOf(pbx.getPort())).commit();
        settings.findViewById(R.id.okbutton).performClick();
        assertEquals("127.0.0.1", ApplicationController.sharedPreference.getString("current_server_address", ""));

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        TextView status = splash.findViewById(R.id.start_up_text);
        // The splash status line ends with the address it is connecting to.
        assertTrue(status.getText().toString().endsWith("127.0.0.1"));
        // This polls up to 600 times for the licence-failure flag without asserting it. The checks
        // that follow confirm that no licence type was assigned and that the latest dialog shows
        // the refusal text.
        for (int i = 0; i < 600 && !app.isAppFailedDueToLicense; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(app.isLicenseTypeAssigned());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(splash.getString(R.string.msg_license_not_assigned_contact_admin), message.getText().toString());
    }

    @Test
    public void encryptedAndPlainFilesDownloadIntoPreferencesAndDatabase() throws Exception {
        // While request 4 is in progress a second request is refused, so processHttpRequest
        // returns false. The same event is accepted once DONE for id 4 has arrived. The .aes file
        // ends with sip_id 2001 in preferences.
        assertTrue(app.processHttpRequest(new HttpEvent(4, "SipCnfg.aes", "", true)));
        assertFalse(app.processHttpRequest(new HttpEvent(5, "StationContactCnfg.xml", "", true)));
        await(AppConstants.HTTP_RQ_DONE, 4, AppConstants.HTTP_REQ_TYPE_GET);
        assertEquals("2001", ApplicationController.sharedPreference.getString("sip_id", ""));
        assertTrue(app.processHttpRequest(new HttpEvent(5, "StationContactCnfg.xml", "", true)));
        await(AppConstants.HTTP_RQ_DONE, 5, AppConstants.HTTP_REQ_TYPE_GET);
        // After request 5 completes, getContacts("4") holds three rows, which is possible only
        // because setUp emptied the database.
        assertEquals(3, app.mDatabaseManager.getContacts("4").getCount());
    }

    @Test
    public void feature_requests_reachThePbxAndTheirAnswerTheScreen() throws Exception {
        // Password change: sent encrypted; the PBX names GeneralCnfg (.aes) as changed.
        ApplicationController.userPassword = "4321";
        // userPassword already holds the new value when the change request is sent.
        assertTrue(app.processHttpRequest(new HttpEvent(33, "", "<CHANGE_PASSWD><OLD>1234</OLD><NEW>4321</NEW></CHANGE_PASSWD>", false)));
        await(AppConstants.HTTP_RQ_DONE, 33, AppConstants.HTTP_REQ_TYPE_POST);
        // No second request is made here. The PBX answer names GeneralCnfg as changed, and the
        // controller then fetches file id 10 by itself, which is why a GET done for id 10 is
        // awaited.
        await(AppConstants.HTTP_RQ_DONE, 10, AppConstants.HTTP_REQ_TYPE_GET);
        assertTrue(pbx.getFile("GeneralCnfg.xml").contains("<SYS_USER_PSWD>4321</SYS_USER_PSWD>"));
        assertEquals("4321", ApplicationController.sharedPreference.getString("sys_user_pswd", ""));

        // A directory contact added on the PBX gets its index there and is stored with it.
        ContactData contact = new ContactData();
        contact.name = "Dana";
        contact.number = "0555";
        contact.numberType = "1";
        app.contactData = contact;
        // Id 999 carries the directory add with method 1 and empty old fields. The database check
        // waits for the later call-log update message, not just the POST completion.
        assertTrue(app.processHttpRequest(new HttpEvent(999, "", "<GLOBAL_CONTACT><METHOD>1</METHOD><OLD_NAME></OLD_NAME><OLD_NUMBER></OLD_NUMBER>"
                + "<INDEX_NUMBER></INDEX_NUMBER><NEW_NAME>Dana</NEW_NAME><NEW_NUMBER>0555</NEW_NUMBER></GLOBAL_CONTACT>", false)));
        await(AppConstants.HTTP_RQ_DONE, 999, AppConstants.HTTP_REQ_TYPE_POST);
        await(AppConstants.MSG_UPDATE_CALL_LOG_ENTRY, 0, 0);
        assertTrue(pbx.getFile("GlobalContactCnfg.xml").contains("<NAME>Dana</NAME>"));
        assertEquals("Dana", app.mDatabaseManager.getContactName("0555", "1"));

        // A refused request (wrong old password) ends in the failure message.
        assertTrue(app.processHttpRequest(new HttpEvent(33, "", "<CHANGE_PASSWD><OLD>0000</OLD><NEW>1</NEW></CHANGE_PASSWD>", false)));
        // Id 33 was already seen with DONE earlier in this test, and messages is never cleared.
        // Awaiting DONE again would pass at once, so only the FAIL triple proves this second
        // request's outcome.
        await(AppConstants.HTTP_RQ_FAIL, 33, AppConstants.HTTP_REQ_TYPE_POST);
    }

    @Test
    public void fileIdsAfterTheServerListOfAFileListAreFetched() throws Exception {
        // A file list whose server list comes before its file ids, parsed as the worker parses it.
        try (java.io.OutputStream out = app.openFileOutput("FileList.xml", android.content.Context.MODE_PRIVATE)) {
            // The server list holds its own nested ID element before the top-level ID 16. The test
            // shows that the parser still queues file 16 and does not take the nested one.
            out.write(("<FILELIST><SERVER_LIST><ID><PRIVATE_ADDRESS>127.0.0.1</PRIVATE_ADDRESS></ID></SERVER_LIST>"
                    + "<ID>16</ID></FILELIST>").getBytes(StandardCharsets.ISO_8859_1));
        }
        new XMLParser(app).parseXmlFile(AppConstants.CNFG_FILE_LIST, "FileList.xml");
        // The listed file is fetched once the request in progress ends.
        assertTrue(app.processHttpRequest(new HttpEvent(13, "DndCnfg.xml", "", true)));
        await(AppConstants.HTTP_RQ_DONE, 16, AppConstants.HTTP_REQ_TYPE_GET);
    }

    @Test
    public void wrongPasswordAndStoppedServerEndInFailureMessages() throws Exception {
        // With a different password prefix on the server the digest answer no longer matches, so
        // request 13 ends in HTTP_RQ_FAIL.
        pbx.setPasswordPrefix("OTHER");
        assertTrue(app.processHttpRequest(new HttpEvent(13, "DndCnfg.xml", "", true)));
        await(AppConstants.HTTP_RQ_FAIL, 13, AppConstants.HTTP_REQ_TYPE_GET);
        // With the server stopped, the POST gets no answer and ends in the timeout message.
        // Afterwards getHttpReqId reports -1, meaning no request is in progress.
        pbx.stop();
        assertTrue(app.processHttpRequest(new HttpEvent(21, "", "<DND><STATUS>0</STATUS></DND>", false)));
        await(AppConstants.MSG_HTTP_RQ_TIMEOUT_FOR_APPCONTROLLER, 21, AppConstants.HTTP_REQ_TYPE_POST);
        assertEquals(-1, app.getHttpReqId());
    }

    @Test
    public void autoSignInFileSetsTheServerAndStartsConfiguration() throws Exception {
        java.io.File file = new java.io.File(app.getFilesDir(), "signin.xml");
        // The sign-in file names localhost and the running server's port, with HTTPS 0.
        java.nio.file.Files.write(file.toPath(), ("<SERVER_PARA><INT_SERVER_ADDR>localhost</INT_SERVER_ADDR><INT_SERVER_PORT>"
                + pbx.getPort() + "</INT_SERVER_PORT><HTTPS>0</HTTPS></SERVER_PARA>").getBytes(StandardCharsets.ISO_8859_1));
        app.startAutoSignIn(android.net.Uri.fromFile(file));
        // The address is stored during startAutoSignIn itself, before any looper idling.
        assertEquals("localhost", ApplicationController.sharedPreference.getString("current_server_address", ""));
        // After the override message, configuration goes on to the server, whose answer ends in
        // the licence-not-assigned message.
        await(AppConstants.MSG_OVERRIDE_SERVER_PARA, 0, 0);
        await(AppConstants.MSG_LICENSE_TYPE_NOT_ASSIGNED, 0, 0);

        // A file that does not exist yields MSG_CONFIG_PARA_READ_ERROR, not an exception.
        app.startAutoSignIn(android.net.Uri.fromFile(new java.io.File(app.getFilesDir(), "missing.xml")));
        await(AppConstants.MSG_CONFIG_PARA_READ_ERROR, 0, 0);
    }

    @Test
    public void digestAuthAnswersTheChallenge() throws Exception {
        // The mac parameter matches the device uuid written in setUp, and the password below is
        // built from the same uuid.
        URL url = new URL("http://127.0.0.1:" + pbx.getPort() + "/XmlGetReq.html?mac=A1B2C3&fileName=DndCnfg.xml");
        HttpURLConnection first = (HttpURLConnection) url.openConnection();
        assertEquals(401, first.getResponseCode());
        // The header is computed from the 401 challenge on the first connection, using user SE and
        // the default prefix joined to the uuid. A fresh connection carrying that header then gets
        // 200.
        String header = new HttpDigestAuth().getDigestAuthHeader(first, "SE", PbxServer.DEFAULT_PASSWORD_PREFIX + "A1B2C3");
        assertNotNull(header);
        HttpURLConnection second = (HttpURLConnection) url.openConnection();
        second.addRequestProperty("Authorization", header);
        assertEquals(200, second.getResponseCode());
    }

    @Test
    public void aesCryptRoundTripAndWrongPassword() throws Exception {
        byte[] plain = "<SIP_CNFG><NAME>Zoë</NAME></SIP_CNFG>".getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        // The 2 passed here becomes the fourth header byte checked below.
        new AESCrypt("pw").encrypt(2, new ByteArrayInputStream(plain), enc);
        byte[] data = enc.toByteArray();
        assertArrayEquals(new byte[]{'A', 'E', 'S', 2, 0}, java.util.Arrays.copyOf(data, 5));
        // header 5 + creator ext 2+16 + container 2+128 + end 2, IV 16, key block 48, HMAC 32, 3 blocks, size byte, HMAC 32
        assertEquals(5 + 18 + 130 + 2 + 16 + 48 + 32 + 48 + 1 + 32, data.length);
        // The byte just before the final 32-byte HMAC holds the length of the last block. The
        // plain text is 37 bytes, one byte for ë in ISO-8859-1, which pads to 3 blocks of 16, and
        // 37 % 16 = 5.
        assertEquals(plain.length % 16, data[data.length - 33]);
        ByteArrayOutputStream dec = new ByteArrayOutputStream();
        new AESCrypt("pw").decrypt(data.length, new ByteArrayInputStream(data), dec);
        assertArrayEquals(plain, dec.toByteArray());
        try {
            // Decrypting with another password must throw a GeneralSecurityException; the empty
            // catch is the passing path.
            new AESCrypt("other").decrypt(data.length, new ByteArrayInputStream(data), new ByteArrayOutputStream());
            fail("wrong password accepted");
        } catch (java.security.GeneralSecurityException expected) {
        }
    }
}
