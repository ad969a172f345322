/*
 * Drives the SIP side of ApplicationController through SipEngine's listener and its SipPbx. setUp
 * grants RECORD_AUDIO and calls Licensed.onWifi, and individual tests then call Licensed.grant or
 * Licensed.register as they need. After each SIP event, CallControlTest.idle lets posted work run
 * before the call list, database rows, BLF status or screen contents are checked. The cases are
 * licence refusal at registration, a call queued before registration, an instant message sent and
 * received, buddy presence and a BLF key that picks up a ringing call.
 */
package com.fenrivel.varta.adr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.activities.BLFActivity;
import com.fenrivel.varta.adr.activities.MessageActivity;
import com.fenrivel.varta.adr.activities.R;
import com.fenrivel.varta.adr.datawrapper.BLFData;
import com.fenrivel.varta.adr.sip.SipEngine;
import com.fenrivel.varta.adr.sip.SipPbx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SipPresenceMessagingTest {

    private ApplicationController app;

    @Before
    public void setUp() {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Licensed.onWifi(app);
    }

    @Test
    public void registrationIsRefusedForTheLicence() {
        ArrayList<Integer> seen = new ArrayList<>();
        // Only msg.what is recorded, so the checks below test which messages arrived, not their
        // order or arguments.
        app.setCallback((Message msg) -> seen.add(msg.what));
        ApplicationController.sharedPreference.edit().putString(AppConstants.INT_REG_SER_ADDR, "localhost").commit();
        // No Licensed.grant or register is called here, so registering against localhost ends in
        // the licence refusal; the app stays not ready and the failure flag is set.
        app.startSipRegistration();
        CallControlTest.idle(100);
        assertTrue(seen.contains(AppConstants.MSG_REGISTERING));
        assertTrue(seen.contains(AppConstants.MSG_LICENSE_TYPE_NOT_ASSIGNED_SIP));
        assertFalse(ApplicationController.isAppReady);
        assertTrue(app.isAppFailedDueToLicense);
    }

    @Test
    public void callMadeBeforeRegistrationIsPlacedOnRegistration() {
        Licensed.grant(app);
        EventData call = new EventData();
        call.contactNumber = "202";
        // The call is held back while unregistered, so callList stays empty until onRegistration
        // reports success with 200; the queued call then becomes the first entry.
        app.addOGCallOrMessageToQueue(call);
        assertTrue(app.callList.isEmpty());
        SipEngine.getInstance().getListener().onRegistration(true, 200, 0);
        CallControlTest.idle(10);
        assertEquals("202", app.callList.get(0).contactNumber);
    }

    @Test
    public void imIsSentAndReceivedInTheConversation() {
        Licensed.register(app);
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("contact_number", "202")).setup().get();
        ((EditText) screen.findViewById(R.id.message_edit_box)).setText("hi");
        screen.findViewById(R.id.send_im_icon).performClick();
        // The longer idle gives the sent message time to reach SENT status before the reply
        // arrives.
        CallControlTest.idle(1000);
        // The reply comes from the same number 202, so it lands in the conversation that
        // screen.referenceId selects.
        SipEngine.getInstance().pbx.receiveMessage("202", null, "hello", false);
        CallControlTest.idle(10);

        Cursor c = app.mDatabaseManager.getDetailMsg(screen.referenceId);
        // The cursor returns the two rows oldest first: the local "hi" marked sent, then the
        // remote "hello".
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("hi", c.getString(c.getColumnIndex(DatabaseManager.TEXT_MESSAGE)));
        assertEquals(AppConstants.MSG_SENT_STATUS_SENT, c.getInt(c.getColumnIndex(DatabaseManager.MESSAGE_SENT_STATUS)));
        c.moveToNext();
        assertEquals("hello", c.getString(c.getColumnIndex(DatabaseManager.TEXT_MESSAGE)));
        assertEquals(AppConstants.MSG_SENDER_REMOTE, c.getInt(c.getColumnIndex(DatabaseManager.MESSAGE_SENDER)));
        c.close();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void buddyPresenceAndBlfKeyFollowThePbx() throws Exception {
        Licensed.register(app);
        SipPbx pbx = SipEngine.getInstance().pbx;
        // Presence is enabled for 202 in the database before the ADD_BUDDY event is sent. The DND
        // presence from the PBX then shows up as the stored status.
        app.mDatabaseManager.enableContactPresence("202");
        Event buddy = new Event(Event.EventType.ADD_BUDDY);
        EventData data = new EventData();
        data.buddyBlfList = new ArrayList<>(Collections.singletonList("202"));
        buddy.setEventData(data);
        app.sendSipEvent(buddy, false);
        pbx.setPresence("202", AppConstants.PRESENCE_STATUS_DO_NOT_DISTURB);
        CallControlTest.idle(10);
        assertEquals(AppConstants.PRESENCE_STATUS_DO_NOT_DISTURB, app.mDatabaseManager.getPresenceStatusIconId("202"));

        BLFData key = new BLFData();
        key.extensionNumber = "203";
        // The BLF row for 203 is stored before ADD_BLF is sent, so the ringing state has a key to
        // update.
        app.mDatabaseManager.addBLF(key);
        Event blf = new Event(Event.EventType.ADD_BLF);
        EventData blfData = new EventData();
        blfData.buddyBlfList = new ArrayList<>(Collections.singletonList("203"));
        blf.setEventData(blfData);
        app.sendSipEvent(blf, false);
        pbx.setBlfState("203", AppConstants.BLF_STATUS_RINGING);
        CallControlTest.idle(10);
        assertEquals(AppConstants.BLF_STATUS_RINGING, app.getBlfStatus(key));

        // a tap on the ringing key picks the call up
        BLFActivity screen = Robolectric.buildActivity(BLFActivity.class).setup().get();
        // Position 0 is the only key, 203, which is ringing. The tap picks that call up: the new
        // call is MATURE and the key turns BUSY.
        screen.onItemClick(null, null, 0, 0);
        CallControlTest.idle(10);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
        assertEquals(AppConstants.BLF_STATUS_BUSY, app.getBlfStatus(key));
        ImageView shown = ((GridView) screen.findViewById(R.id.blf_grid)).getChildAt(0).findViewById(R.id.blf_key_status);
        // The grid's first cell must show exactly the busy icon from assets, compared as decoded
        // bitmaps.
        assertTrue("the key shows busy", ((BitmapDrawable) shown.getDrawable()).getBitmap().sameAs(
                BitmapFactory.decodeStream(app.getAssets().open("blfStatusIcons/" + AppConstants.IMG_BLF_STATUS_BUSY))));
    }
}
