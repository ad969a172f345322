/*
 * Runs the messaging screens under Robolectric with native graphics: setUp stores one conversation
 * with number 201 and one message in it, and each test builds MessageActivity through messages()
 * and then works through its lists, its fragments or the engine's pbx. The pbx calls setTyping and
 * receiveMessage act as the other side of the chat, so tests can check how the open screen reacts
 * when the partner types or replies. messageCount reads the stored messages of the seeded
 * conversation from the database, so asserts on it don't depend on what the list shows.
 */
package com.fenrivel.varta.adr.activities;

import static com.fenrivel.varta.adr.activities.UiTests.click;
import static com.fenrivel.varta.adr.activities.UiTests.contextItem;
import static com.fenrivel.varta.adr.activities.UiTests.dialog;
import static com.fenrivel.varta.adr.activities.UiTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.sip.SipEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** Message jobs F1-F3: chat in a conversation, compose a new message, delete conversations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {

    private ApplicationController app;
    /**
     * Id returned by addContactInMsgList for the seeded conversation; addMsgInDetail and
     * messageCount both key on it.
     */
    private long conversation;

    @Before
    public void setUp() {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        Licensed.register(app);
        conversation = app.mDatabaseManager.addContactInMsgList("Alice", "201", "Hi there", "0", 1);
        // The conversation row is added first because addMsgInDetail takes its id.
        app.mDatabaseManager.addMsgInDetail(conversation, "201", "Hi there", 1, 2, 2);
    }

    private MessageActivity messages() {
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        idle(10);
        return screen;
    }

    /**
     * Counts the stored messages of the seeded conversation and closes the cursor before
     * returning, so repeated calls don't leave cursors open.
     */
    private int messageCount() {
        Cursor cursor = app.mDatabaseManager.getDetailMsg(conversation);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void conversationIsReadAndAnsweredWhileThePartnerTypes() throws Exception {
        MessageActivity screen = messages();
        ListView conversations = screen.findViewById(R.id.message_list);
        assertEquals(1, conversations.getAdapter().getCount());
        UiTests.png(screen, "messages");

        // Opening row 0 shows the detail list; sending Hello there must give two stored messages
        // and two rows in the detail list.
        conversations.performItemClick(null, 0, 0);
        idle(10);
        ((EditText) screen.findViewById(R.id.message_edit_box)).setText("Hello");
        click(screen.findViewById(R.id.send_im_icon));
        idle(500);
        assertEquals(2, messageCount());
        assertEquals(2, ((ListView) screen.findViewById(R.id.message_detail_list)).getAdapter().getCount());

        // While the partner is typing the composing image is shown; the incoming reply Fine brings
        // the stored count to three and hides the image again.
        SipEngine.getInstance().pbx.setTyping("201", true);
        idle(10);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.remote_is_composing_image).getVisibility());
        SipEngine.getInstance().pbx.receiveMessage("201", "Alice", "Fine", false);
        idle(10);
        assertEquals(3, messageCount());
        assertEquals(View.GONE, screen.findViewById(R.id.remote_is_composing_image).getVisibility());
        UiTests.png(screen, "message_detail");
    }

    @Test
    public void newMessageIsComposedAndSent() {
        MessageActivity screen = messages();
        click(screen.findViewById(R.id.new_message_button));
        Intent compose = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageComposeActivity.class.getName(), compose.getComponent().getClassName());
        // The compose intent from the new-message button carries an empty contact_number, so the
        // composer opens with no recipient filled in.
        assertEquals("", compose.getStringExtra("contact_number"));

        MessageComposeActivity composer = Robolectric.buildActivity(MessageComposeActivity.class, compose).setup().get();
        ((EditText) composer.findViewById(R.id.number_text_field)).setText("205");
        ((EditText) composer.findViewById(R.id.message_edit_box)).setText("New one");
        // Sending must finish the composer and add 205 as a new conversation in the message list
        // table.
        click(composer.findViewById(R.id.send_im_icon));
        assertTrue(composer.isFinishing());
        assertTrue(app.mDatabaseManager.isContactInMsgList("205"));
    }

    @Test
    public void conversationAndThenAllAreDeleted() {
        // A second conversation is added, so a single delete leaves one row and the delete-all
        // step still has a row to remove.
        app.mDatabaseManager.addContactInMsgList("Bob", "202", "Yo", "0", 1);
        MessageActivity screen = messages();
        ListView conversations = screen.findViewById(R.id.message_list);
        MessageListFragment list = (MessageListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container1);

        // Context item id 2 on row 1, confirmed with the positive button, must leave one
        // conversation in the adapter.
        list.onContextItemSelected(contextItem(2, conversations, 1));
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, conversations.getAdapter().getCount());

        list.onContextItemSelected(contextItem(MessageActivity.DLT_ALL_CONVERSATION, conversations, 0));
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, app.mDatabaseManager.getAllMsgContactList().getCount());
        // With every conversation deleted, the no-message text must be visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_message_text).getVisibility());
    }

    @Test
    public void failedSmsIsResentAsSmsWhenAMessageArrivesMeanwhile() {
        // The failed message is stored right after the seeded one and before a later message, and
        // the context menu is then opened on child 1 of the detail list.
        app.mDatabaseManager.addMsgInDetail(conversation, "201", "Failed text", 2, 1, 3);
        app.mDatabaseManager.addMsgInDetail(conversation, "201", "Later one", 1, 1, 2);
        MessageActivity screen = messages();
        ((ListView) screen.findViewById(R.id.message_list)).performItemClick(null, 0, 0);
        idle(10);
        ListView list = screen.findViewById(R.id.message_detail_list);
        list.showContextMenuForChild(list.getChildAt(1));
        // The resend item, id 3, is made before the reply arrives, so it still points at row 1 as
        // it was when the menu opened.
        RoboMenuItem resend = contextItem(3, list, 1);
        List<Integer> results = new ArrayList<>();
        // The callback records each message's what and then passes the message to the screen;
        // ArrayList.add returns true, so handleMessage runs for every message.
        app.setCallback(msg -> results.add(msg.what) && screen.handleMessage(msg));
        // A reply comes in while the menu is open, and the list binds its rows again.
        SipEngine.getInstance().pbx.receiveMessage("201", "Alice", "Still there?", false);
        idle(10);
        ((MessageDetailFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container1)).onContextItemSelected(resend);
        idle(500);
        // MSG_SMS_SUCCESSFUL must be among the recorded results even though the list bound its
        // rows again between opening the menu and picking resend.
        assertTrue("SMS result among " + results, results.contains(AppConstants.MSG_SMS_SUCCESSFUL));
    }
}
