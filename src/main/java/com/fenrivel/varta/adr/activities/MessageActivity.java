/*
 * Shows the message conversations as fragments. On phones the list and one conversation's detail
 * swap in a single portrait container. On larger screens the list and the detail sit side by side.
 * One shared cursor over the contact message list from DatabaseManager drives both views:
 * displayDetailConversation moves it to a row and copies that row's id, name, number and type into
 * fields that the handler and dialog code read. Between onResume and onPause the activity is the
 * application controller's Handler callback, so handleMessage refreshes the fragments on send
 * results, incoming messages, presence and typing notices. A self-reposting runnable refreshes
 * message times while the screen is active, and a confirmation dialog deletes all conversations,
 * one conversation or one message.
 */
package com.fenrivel.varta.adr.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.Utils;

public class MessageActivity extends AppCompatActivity implements Callback, OnClickListener {

	/**
	 * Request code for the compose screen; onActivityResult matches it on a successful result to
	 * reset the selection to row 0.
	 */
	private static final int MESSAGE_COMPOSE_ACTIVITY = 10;
	/**
	 * Dialog id for deleting every conversation; showConfirmationDialog also handles 2 (one
	 * conversation) and 5 (one message).
	 */
	public static final int DLT_ALL_CONVERSATION = 1;
	public Cursor cursor = null;
	public MessageListFragment msgListFragment = null;
	/**
	 * Row index in the cursor of the conversation chosen for single delete; -1, or an index past
	 * the end, leaves the cursor on its current row instead.
	 */
	public static int selectedContactPosition = -1;
	public static String contactName;
	/**
	 * Number taken from the launching intent; empty or null means the screen was opened without a
	 * target contact.
	 */
	public static String passedNumber = "";
	/**
	 * True while a conversation detail is shown; two-pane sets it in onCreate,
	 * displayDetailConversation sets it, and back on phones clears it.
	 */
	public static boolean detailModeON = false;
	/**
	 * Row of the cursor whose conversation is shown or is to be shown next.
	 */
	public int cursorPosition = 0;
	public boolean isMobileDevice = true;
	public RelativeLayout titleLayout = null;
	/**
	 * Set after compose returns OK so the next onResume reopens the detail at cursorPosition;
	 * onPause and the compose click clear it.
	 */
	public boolean isCursorPositionChanged = false;
	/**
	 * The _id of the selected row, used as the key for getDetailMsg when a single message is
	 * deleted; -1 after deleting conversations empties the list.
	 */
	public long referenceId = 0;
	private static final String cursorLocation = "cursor_location";
	private String debugTag = MessageActivity.class.getSimpleName();
	private ApplicationController applicationContext = null;
	private int previousOrientation;
	private MessageDetailFragment msgDetailFragment = null;
	private DatabaseManager mDatabaseManager = null;
	private TextView noMessage = null;
	private ImageView newMessageImage = null;
	/**
	 * False when a number was passed in; phone detail transactions are then not put on the back
	 * stack, so back does not return to a list under the detail.
	 */
	private boolean callFromHomeScreen = true;
	/**
	 * Last list transaction; detachFragments acts only when this is non-null, i.e. after
	 * displayMessageList has run at least once.
	 */
	private FragmentTransaction fragmentTransaction = null;
	/**
	 * Created lazily; pause, the empty screen and delete-all remove its callbacks and null it, so
	 * the next onResume or incoming message starts a fresh refresh loop.
	 */
	private Handler msgTimeUpdateTimer = null;
	private Runnable msgTimeUpdater = null;
	public String contactNumber = null;
	public String contactNumberType = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The isMobile resource chooses between the single-container portrait layout and the
		// two-pane layout.
		isMobileDevice = getResources().getBoolean(R.bool.isMobile);
		setContentView(R.layout.message_screen);
		Log.d(debugTag,"onCrete() method.");
		
		titleLayout = findViewById(R.id.message_view_title_bar);
		noMessage = findViewById(R.id.no_message_text);
		newMessageImage = findViewById(R.id.new_message_button);
		newMessageImage.setOnClickListener(this);

		applicationContext = (ApplicationController) getApplicationContext();

		if (isMobileDevice) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// Two-pane shows list and detail together, so it is treated as being in detail mode
			// from the start.
			detailModeON = true;
			titleLayout.setVisibility(View.VISIBLE);
		}
		mDatabaseManager = DatabaseManager.getInstance(this);
		// Empty conversations are purged before the cursor is read, so the list never starts with
		// them.
		mDatabaseManager.deleteEmptyConversation();
		cursor = mDatabaseManager.getAllMsgContactList();
		// The cursor sits on row 0; the number search further down starts reading from this row.
		cursor.moveToFirst();
		// Every 30 seconds it refreshes the attached fragments: on phones only the visible one,
		// the detail in detail mode and the list otherwise. A detached fragment (msgActivity null)
		// is rebuilt instead. Two-pane refreshes both.
		msgTimeUpdater = new Runnable() {
			@Override
			public void run() {
				Log.d(debugTag,"msgTimerUpdater runnable executed");
				// Returning here skips the repost, so an empty list stops the loop until onResume
				// or an incoming message starts it again.
				if (cursor == null || cursor.getCount() <= 0)
					return;
				
				if (isMobileDevice) {
					if (detailModeON && msgDetailFragment != null) {
						if (msgDetailFragment.msgActivity != null) {
							msgDetailFragment.updateDetailMsgs();
						} else {
							displayDetailConversation(cursorPosition);
						}
					} else if (msgListFragment != null) {
						if (msgListFragment.msgActivity != null) {
							msgListFragment.updateMessageList();
						} else {
							displayMessageList();
						}
					}
				} else {
					if (msgDetailFragment != null) {
						if (msgDetailFragment.msgActivity != null)
							msgDetailFragment.updateDetailMsgs();
					}
					
					if (msgListFragment != null) {
						if (msgListFragment.msgActivity != null)
							msgListFragment.updateMessageList();
					}
				}
				
				msgTimeUpdateTimer.postDelayed(msgTimeUpdater, 30000L);
			}
		};
		
		Intent msgIntent = getIntent();
		String name = msgIntent.getStringExtra("contact_name");
		passedNumber = msgIntent.getStringExtra("contact_number");
		String numberType = msgIntent.getStringExtra("contactNumType");
		// Default number type used when the intent supplies none.
		if(TextUtils.isEmpty(numberType))
			numberType = "10";
		// The list is built first, so msgListFragment is non-null for the branches below.
		displayMessageList();
		// Three paths: no conversations and no number shows the empty text; a passed number opens
		// that conversation, adding it if new; otherwise the list is shown, with the first row's
		// detail beside it on two-pane.
		if(cursor.getCount() == 0 && TextUtils.isEmpty(passedNumber)){
			noMessage.setVisibility(View.VISIBLE);
		}else if(!TextUtils.isEmpty(passedNumber)){
			callFromHomeScreen = false;
			// For a new contact the row is inserted and the cursor reloaded; the detail then opens
			// at whatever row comes first in the reloaded cursor.
			if(!mDatabaseManager.isContactInMsgList(passedNumber)){
				long row_id = mDatabaseManager.addContactInMsgList(name,passedNumber,null,numberType,1);
				Log.d(debugTag,"inserted row id = "+row_id);
				cursor = mDatabaseManager.getAllMsgContactList();
				cursor.moveToFirst();
				cursorPosition = cursor.getPosition();
				displayDetailConversation(cursorPosition);
				if (!isMobileDevice) {
					displayMessageList();
				}
			}else{
				// Fresh start: a linear search compares truncated numbers. Each miss advances the
				// cursor and records its position, so with no match in three rows cursorPosition
				// ends at 2; a match on row 1 breaks with cursorPosition 1.
				if(savedInstanceState == null){
					String number = cursor.getString(cursor.getColumnIndex("number"));
					for(int index = 0; index < cursor.getCount(); index ++){
						String truncatedNumber = CommonActivityMethods.getTruncatedNumber(number);
						String truncatedMsgNumber = CommonActivityMethods.getTruncatedNumber(passedNumber);
						if (!TextUtils.isEmpty(truncatedNumber) && truncatedNumber.equals(truncatedMsgNumber)){
							break;
						} else if(cursor.moveToNext()){
							number = cursor.getString(cursor.getColumnIndex("number"));
							cursorPosition = cursor.getPosition();
						}
					}
				}else{
					// Restore path: position and fragment references come back from the bundle
					// written by onSaveInstanceState.
					cursorPosition = savedInstanceState.getInt(cursorLocation);
					msgDetailFragment = (MessageDetailFragment) getSupportFragmentManager().getFragment(savedInstanceState,MessageDetailFragment.class.getName());
					msgListFragment = (MessageListFragment) getSupportFragmentManager().getFragment(savedInstanceState,MessageListFragment.class.getName());
					contactName = savedInstanceState.getString("contact_name");				
					Log.d(debugTag,"contactName = "+contactName);
					if(!mDatabaseManager.isContactInMsgList(passedNumber)){
						// If the contact is gone, it is re-added with the number used as its name
						// and type "10", and the selection resets to the first row.
						referenceId = mDatabaseManager.addContactInMsgList(passedNumber,passedNumber,null,"10",1);
						cursor = mDatabaseManager.getAllMsgContactList();
						cursor.moveToFirst();
						cursorPosition = cursor.getPosition();
					}
					if (!isMobileDevice) {
						displayMessageList();
						displayDetailConversation(cursorPosition);
					} else {
						displayDetailConversation(cursorPosition);
					}
				}
				// After either the search or the restore, two-pane rebuilds the list and the
				// detail opens at cursorPosition.
				if (!isMobileDevice) {
					displayMessageList();
				}
				displayDetailConversation(cursorPosition);
			}
		} else {
			// Two-pane opens the first row's detail beside the list.
			if (!isMobileDevice) {
				displayDetailConversation(cursorPosition);
			}
			displayMessageList();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(debugTag,"onSaveInstance() method called");
		// Nothing is saved until the list fragment exists; onCreate's restore branch reads back
		// cursor_location and contact_name.
		if(msgListFragment == null){
			return ;
		}
		previousOrientation = getRequestedOrientation();
		outState.putInt("previousOrientation", previousOrientation);
		outState.putInt(cursorLocation,cursorPosition);
		outState.putBoolean("detailModeON",detailModeON);	
		outState.putString("contact_name", contactName);
		outState.putString("contact_number", contactNumber);
	}

	@Override
	protected void onResume() {
		// Row count of the cursor from before the reload below; zero marks a screen that had no
		// conversations last time.
		int count = 0;
		Log.d(debugTag,"onResume() method.");
		// finish() does not return, so the rest of onResume still runs in this call.
		if(ApplicationController.shouldGoInStartUp) {
			finish();
		}
		// Registers this activity to receive controller messages in handleMessage; onPause
		// unregisters it.
		applicationContext.setCallback(this); 
		if(cursor != null)
			count = cursor.getCount();
		// The cursor is reloaded on every resume to pick up rows changed elsewhere, such as on the
		// compose screen.
		cursor = mDatabaseManager.getAllMsgContactList();
		if (cursor.getCount() > 0) {
			noMessage.setVisibility(View.GONE);
			if (isMobileDevice) {
				findViewById(R.id.fragment_container1).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.fragment_holder_view).setVisibility(View.VISIBLE);
			}

			// Only when the screen had no rows and no number was passed: with one row now, phones
			// show the list (unless in detail mode) and two-pane opens its detail.
			if (TextUtils.isEmpty(passedNumber) && count == 0) {
				if (cursor.getCount() == 1) {
					if (detailModeON || !isMobileDevice) {
						displayDetailConversation(cursorPosition);
					} else {
						displayMessageList();
					}
				} else if (detailModeON || !isMobileDevice) {
					displayDetailConversation(cursorPosition);
				} else {
					msgListFragment.updateMessageList();
				}
				if (!isMobileDevice) {
					displayMessageList();
				}
			}
			// Set by a successful compose result, which reset cursorPosition to 0, so row 0 opens.
			if(isCursorPositionChanged)
				displayDetailConversation(cursorPosition);
			// Starts the refresh loop only if none is pending.
			if (msgTimeUpdateTimer == null && cursor.getCount() > 0) {
				msgTimeUpdateTimer = new Handler();
				msgTimeUpdateTimer.postDelayed(msgTimeUpdater,30000L);
			}
		}
		displayNewMessageComposeIcon();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Controller messages that arrive while paused are no longer delivered to this screen.
		applicationContext.setCallback(null);
		isCursorPositionChanged = false;
		if(msgTimeUpdateTimer != null) {
			msgTimeUpdateTimer.removeCallbacks(msgTimeUpdater);
			msgTimeUpdateTimer = null;
		}
		// displayDetailConversation sets this shared number; clearing it here limits it to the
		// time the screen is in front.
		ApplicationController.DETAIL_MSG_NUMBER = null;
		Log.d(debugTag,"onPause() method");
	}

	@Override
	public void onDestroy() {
		Log.d(debugTag,"onDestroy() method");
		// The cursor is closed, exceptions are only logged, and the finally block makes sure
		// super.onDestroy always runs.
		try{
			if(cursor != null)
				cursor.close();
		}catch(Exception ex){
			Log.e(debugTag,"Exception is thrown when destroying Contact scrren",ex);
		}finally{
			super.onDestroy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		 // Only a successful compose result changes the selection, and only for the compose
		 // request code.
		 if (resultCode == RESULT_OK){
			 if(requestCode == MESSAGE_COMPOSE_ACTIVITY){
				 cursorPosition = 0;
				 isCursorPositionChanged = true;
			 }
		 }
	}
	
    @Override
    public boolean handleMessage(Message msg) {
		Log.d(debugTag, "msg is = "+msg.what);
		switch (msg.what) {
		
		case AppConstants.HTTP_RQ_DONE: {
			// Only arg2 == 1 with arg1 0 or 27 refreshes the detail. The first inner break leaves the
			// inner switch, so the non-mobile path skips the detailModeON check.
			if(msg.arg2 == 1) {
				switch(msg.arg1){
				case 0:
				case 27:
					if(!isMobileDevice) {
						if(msgDetailFragment != null) {
							msgDetailFragment.updateDetailView();
							displayNewMessageComposeIcon();
							break;
						}
					}
					if(detailModeON) {
						if(msgDetailFragment != null)
							msgDetailFragment.updateDetailView();
					}
					break;
				}
			}
			break;
		}
		
		case 76:
		case 77:{
			finish();
			break;
		}
		
		// Fragments are detached before the activity finishes.
		case AppConstants.MSG_FINISH:{
			detachFragments();
			finish();
			break;
		}
		
		// Refreshes only fragments still attached, checked through their msgActivity.
		case AppConstants.MSG_UPDATE_MESSAGE_SCREEN:{
			if(msgDetailFragment != null && msgDetailFragment.msgActivity != null)
				msgDetailFragment.updateDetailMsgs();
			if(msgListFragment != null && msgListFragment.msgActivity != null)
				msgListFragment.updateMessageList();
			break;
		}
		
		case AppConstants.MSG_PRESENCE_NOTIFY:
		case AppConstants.MSG_PRESENCE_CLOSE:{
			// Presence is refreshed only while a conversation is open in detail mode.
			if(contactNumber != null && detailModeON) {
				if(msgDetailFragment != null)
					msgDetailFragment.updatePresence();
			}
			break;
		}
		
		case AppConstants.MSG_IM_SUCCESSFUL:
		case AppConstants.MSG_IM_FAILED:
		case AppConstants.MSG_SMS_SUCCESSFUL:
		case AppConstants.MSG_SMS_FAILED:{
			if(detailModeON){
				// This break ends the case, so the list refresh below runs only when no detail
				// fragment is shown. In mobile detail mode only the detail is refreshed.
				if(msgDetailFragment != null){
					msgDetailFragment.updateDetailMsgs();
					if(!isMobileDevice)
						msgListFragment.updateMessageList();
					break;
				}
			}
			// Reached on two-pane without a detail fragment, or on phones outside detail mode.
			msgListFragment.updateMessageList();
			break;
		}
		
		case AppConstants.MSG_IM_RECV:
		case AppConstants.MSG_SMS_RECV:{
			// A message arrived, so the empty-list text is hidden.
			noMessage.setVisibility(View.GONE);
			Bundle bundle = msg.getData();
			String number = bundle.getString("3");
			// Three cases: the open conversation's number matches and its unread count is cleared;
			// another contact's number matches and the list is refreshed on two-pane, rebuilt when
			// it is the only row; or no conversation is open.
			if(!TextUtils.isEmpty(contactNumber)){
				if(contactNumber.equals(number) && detailModeON){
					mDatabaseManager.removeMessageUnreadCount(number);
					if(!isMobileDevice && msgDetailFragment != null){
						cursor = mDatabaseManager.getAllMsgContactList();
						msgListFragment.updateMessageList();
						msgDetailFragment.updateDetailMsgs();
					}else if(msgDetailFragment != null){
						msgDetailFragment.updateDetailMsgs();
					}
				}else if(!contactNumber.equals(number)){
					cursor = mDatabaseManager.getAllMsgContactList();
					if(!isMobileDevice && cursor.getCount() == 1)
						updateMsgListView();
					else if(!isMobileDevice && cursor.getCount() >= 1)
						msgListFragment.updateMessageList();
				}
			} else {
				// With no conversation open and exactly one row, that row is shown. After
				// moveToFirst, msgCursor.getPosition() is 0, so two-pane opens the only
				// conversation.
				Cursor msgCursor = mDatabaseManager.getAllMsgContactList();
				msgCursor.moveToFirst();
				if(msgCursor.getCount() == 1){
					Cursor newCursor = mDatabaseManager.getAllMsgContactList();
					if(!isMobileDevice){
						newCursor.moveToFirst();
						String contNumber = newCursor.getString(newCursor.getColumnIndex("number"));
						mDatabaseManager.removeMessageUnreadCount(contNumber);
					}
					newCursor.close();
					cursor = mDatabaseManager.getAllMsgContactList();
					if(!isMobileDevice) {
						findViewById(R.id.fragment_holder_view).setVisibility(View.VISIBLE);
						msgListFragment.updateMessageList();
						mDatabaseManager.removeMessageUnreadCount(number);
						displayDetailConversation(msgCursor.getPosition());
					}else if(detailModeON && msgDetailFragment != null){
						mDatabaseManager.removeMessageUnreadCount(number);
						msgDetailFragment.updateDetailMsgs();
					} else {
						findViewById(R.id.fragment_container1).setVisibility(View.VISIBLE);
						if(msgListFragment == null)
							displayMessageList();
						else {
							cursor = mDatabaseManager.getAllMsgContactList();
	                        msgListFragment.updateMessageList();
	                    }
					}
					msgCursor.close();
				}else {
					// Zero or several rows: an empty result shows the empty text through
					// updateMsgListView, otherwise the list is refreshed.
					msgCursor.close();
					cursor = mDatabaseManager.getAllMsgContactList();
					if(cursor.getCount() == 0)
						updateMsgListView();
					else
						msgListFragment.updateMessageList();
				}
			}
			
			// Restarts the refresh loop after 60 seconds if none is pending; the runnable then
			// reposts itself every 30 seconds.
			if(msgTimeUpdateTimer == null) {
				msgTimeUpdateTimer = new Handler();
				msgTimeUpdateTimer.postDelayed(msgTimeUpdater,60000L);
			}

			// The unread notification is cancelled once the unread count for null reaches zero.
			if(mDatabaseManager.getMsgUnreadCount(null) == 0){
				applicationContext.cancelUnreadMsgNotification();
			}
			break;
		}	
		
		case AppConstants.MSG_DISPLAY_PERMISSION_ALERT: {
			String customText = msg.getData().getString("msg_string");
			// The permission dialog is shown only when the message carries non-empty text.
			if (!TextUtils.isEmpty(customText)) {
				Utils.askCustomPermissionDialog(this, customText);
			}
			break;
		}
		
		case AppConstants.MSG_IS_COMPOSING_RECV:{
			Bundle bundle = msg.getData();
			String number = bundle.getString("5");
			String calledNumber = bundle.getString("6");
			// The typing indicator changes only for the conversation currently open in detail
			// mode.
			if(calledNumber.equals(contactNumber) && detailModeON){
				if(msgDetailFragment != null)
					msgDetailFragment.displayIsComposingStatus(applicationContext.isIsComposingActive(contactNumber));
			}		
			break;
		}	
		
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.new_message_button){
			// Cleared so onResume does not reopen a detail unless compose returns a successful
			// result.
			isCursorPositionChanged = false;
			Intent intent = new Intent(this,MessageComposeActivity.class);
			intent.putExtra("contact_number","");
			// These flags bring an existing compose activity forward rather than stacking a new
			// copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("isKeypadCall",false);
			startActivityForResult(intent, MESSAGE_COMPOSE_ACTIVITY);
		}
		Log.d(debugTag,"new message compose button clicked");
	}
	
	@Override
	public void onBackPressed(){
		// On phones, back leaves detail mode, hides the keyboard, clears the draft text and purges
		// empty conversations before the default back handling runs.
		ApplicationController.DETAIL_MSG_NUMBER = null;
		if(isMobileDevice){
			detailModeON = false;
			if(msgDetailFragment != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(msgDetailFragment.messageEditTextBox
						.getApplicationWindowToken(), 0);
				msgDetailFragment.messageEditTextBox.setText("");
				mDatabaseManager.deleteEmptyConversation();
			}
			// With no rows left, the empty screen is shown before super pops the back stack or
			// finishes.
			if(cursor.getCount() == 0)
				displayNoMessage();
		}
		super.onBackPressed();
	}

	/**
	 * Always replaces container 1 with a new list fragment. commitAllowingStateLoss lets this run
	 * even after state is saved, such as from handler callbacks, and failures are only logged. The
	 * transaction is kept in the field for detachFragments.
	 */
	public void displayMessageList() {
		noMessage.setVisibility(View.GONE);
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		msgListFragment = null;
		msgListFragment = new MessageListFragment();
		fragmentTransaction.replace(R.id.fragment_container1, msgListFragment);
		try{
			fragmentTransaction.commitAllowingStateLoss();
		}catch(Exception ex){
			Log.e(debugTag,"can not start msg List Fragment",ex.getCause());
		}
	}

	/**
	 * Builds a detach transaction for both fragments, but only once a list transaction exists.
	 */
	private void detachFragments(){
		if(fragmentTransaction != null) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			if(msgListFragment != null)
				fragmentTransaction.detach(msgListFragment);
			if(msgDetailFragment != null)
				fragmentTransaction.detach(msgDetailFragment);
		}
	}

	/**
	 * The position must be a valid row of the cursor. The row's fields are copied before the
	 * empty-number check, so a row with no number still changes the selection and the shared
	 * number but opens no fragment and leaves detailModeON unchanged.
	 */
	public void displayDetailConversation(int position) {
		Log.d(debugTag,"displayDetailConversation() method");
		cursor.moveToPosition(position);
		cursorPosition = position;
		referenceId = cursor.getLong(cursor.getColumnIndex("_id"));
		Log.d(debugTag,"set reference Id = "+referenceId);
		contactName = cursor.getString(cursor.getColumnIndex("name"));
		contactNumber = cursor.getString(cursor.getColumnIndex("number"));
		contactNumberType = cursor.getString(cursor.getColumnIndex("number_type"));
		ApplicationController.DETAIL_MSG_NUMBER = contactNumber;
		if(TextUtils.isEmpty(contactNumber)){
			Log.e(debugTag, "displayDetailConversation: contactNumber is null for Name: "+contactName +
					"And ReferenceId: "+referenceId);
			return;
		}
		if(contactNumberType == null)
			contactNumberType = "10";

		// Opening a conversation cancels the unread notification once nothing is left unread.
		if(mDatabaseManager.getMsgUnreadCount(null) == 0){
			applicationContext.cancelUnreadMsgNotification();
		}
		msgDetailFragment = null;
		msgDetailFragment = new MessageDetailFragment();
		FragmentTransaction newFragmentTransaction = getSupportFragmentManager().beginTransaction();
		detailModeON = true;
		// On phones the detail replaces the list in container 1, and goes on the back stack only
		// when the screen was opened without a number; two-pane uses container 2.
		if (isMobileDevice) {
			newFragmentTransaction.replace(R.id.fragment_container1,msgDetailFragment);
			if (callFromHomeScreen)
				newFragmentTransaction.addToBackStack(null);
		} else
			newFragmentTransaction.replace(R.id.fragment_container2, msgDetailFragment);
		try {
			newFragmentTransaction.commitAllowingStateLoss();
		} catch(Exception ex) {
			Log.e(debugTag,"can not replace contact detail fragment",ex.getCause());
		}
	}

	/**
	 * Hides the fragment container for the layout, detaches the fragments and stops the refresh
	 * loop.
	 */
	public void displayNoMessage(){
		noMessage.setVisibility(View.VISIBLE);
		if(isMobileDevice)
			findViewById(R.id.fragment_container1).setVisibility(View.GONE);
		else
			findViewById(R.id.fragment_holder_view).setVisibility(View.GONE);
		detachFragments();
		if(msgTimeUpdateTimer != null) {
			msgTimeUpdateTimer.removeCallbacks(msgTimeUpdater);
			msgTimeUpdateTimer = null;
		}
	}

	/**
	 * Reloads the cursor, then shows either the empty text or a new list fragment.
	 */
	public void updateMsgListView() {
		cursor = mDatabaseManager.getAllMsgContactList();
		if (cursor.getCount() == 0)
			noMessage.setVisibility(View.VISIBLE);
		else
			displayMessageList();
	}

	private void displayNewMessageComposeIcon(){
		// The compose icon is hidden only when both the licensed feature 122 and the SMS option
		// are unavailable.
		if(!applicationContext.isFeatureLicenseAvailable(122) && !applicationContext.isSmsOptionAvailable()){
			newMessageImage.setVisibility(View.GONE);
		}else{
			newMessageImage.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * Ids 1, 2 and 5 set the prompt and the action on Yes; any other id shows a dialog with no
     * message whose Yes does nothing.
     */
    public void showConfirmationDialog(final int id){
		Log.d(debugTag,"showConformationDialog : "+id);
		MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this,R.style.MaterialAlertDialogStyle);
		alertDialogBuilder.setCancelable(true);
		if(id == DLT_ALL_CONVERSATION)
			alertDialogBuilder.setMessage(R.string.all_conversation_delete_confirmation_dialog);
		else if(id == 2)
			alertDialogBuilder.setMessage(R.string.conversation_delete_confirmation_dialog);
		else if(id == 5)
			alertDialogBuilder.setMessage(R.string.message_delete_confirmation_dialog);

		// set positive button: Yes message
		alertDialogBuilder.setPositiveButton(R.string.yes_btn_text, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){	
				if(id == DLT_ALL_CONVERSATION){
					// delete all conversation from database
					mDatabaseManager.deleteAllConversations();
					if(isMobileDevice)
						findViewById(R.id.fragment_container1).setVisibility(View.GONE);
					else
						findViewById(R.id.fragment_holder_view).setVisibility(View.GONE);
					// On two-pane, a SEND_IS_COMPOSING event with is_typing false goes out for the
					// open contact unless MessageDetailFragment.isNotIsComposingReqSent is set.
					if (!isMobileDevice && !MessageDetailFragment.isNotIsComposingReqSent
							&& !TextUtils.isEmpty(contactNumber)) {
						Event new_event = new Event(Event.EventType.SEND_IS_COMPOSING);
						EventData eventData = new EventData();
						eventData.contactNumber = contactNumber;
						eventData.is_typing = false;
						new_event.setEventData(eventData);
						applicationContext.sendSipEvent(new_event, false);
					}
					// The selection is cleared, and referenceId -1 marks that no conversation is
					// chosen.
					noMessage.setVisibility(View.VISIBLE);
					referenceId = -1;
					contactNumber = null;
					contactNumberType = null;
					contactName = null;
					detachFragments();
					applicationContext.cancelUnreadMsgNotification();
					if(msgTimeUpdateTimer != null) {
						msgTimeUpdateTimer.removeCallbacks(msgTimeUpdater);
						msgTimeUpdateTimer = null;
					}
					if (msgDetailFragment != null) {
						if (msgDetailFragment.messageEditTextBox != null) {
							InputMethodManager imm = (InputMethodManager) getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(msgDetailFragment.messageEditTextBox
									.getApplicationWindowToken(), 0);
						}
					}
					
					// The list adapter is given the reloaded cursor so it redraws from the
					// database state after deletion.
					cursor = mDatabaseManager.getAllMsgContactList();
					msgListFragment.msgListAdapter.setNewCursor(cursor);
					msgListFragment.msgListAdapter.notifyDataSetChanged();
					ApplicationController.DETAIL_MSG_NUMBER = null;
				} else if(id == 2){
					// delete single contact message from list
					if(selectedContactPosition != -1 && (selectedContactPosition+1) <= cursor.getCount())
						cursor.moveToPosition(selectedContactPosition);
					String number = cursor.getString(cursor.getColumnIndex("number"));
					mDatabaseManager.deleteConversation(number);
					mDatabaseManager.removeMessageUnreadCount(number);// delete unread msg count
					cursor = mDatabaseManager.getAllMsgContactList();
					if(mDatabaseManager.getMsgUnreadCount(null) == 0){
						applicationContext.cancelUnreadMsgNotification();
					}
					// An empty list shows the empty screen and clears the selection; otherwise the
					// list is refreshed and two-pane opens row 0.
					if(cursor.getCount() == 0){
						displayNoMessage();
						referenceId = -1;
						contactNumber = null;
						contactNumberType = null;
						contactName = null;
						if (msgDetailFragment != null) {
							if (msgDetailFragment.messageEditTextBox != null) {
								InputMethodManager imm = (InputMethodManager) getSystemService(
										Context.INPUT_METHOD_SERVICE);
								if (imm != null) {
									imm.hideSoftInputFromWindow(msgDetailFragment
											.messageEditTextBox
											.getApplicationWindowToken(), 0);
								}
							}
						}
						ApplicationController.DETAIL_MSG_NUMBER = null;
					} else{
						msgListFragment.msgListAdapter.setNewCursor(cursor);
						msgListFragment.msgListAdapter.notifyDataSetChanged();
						if(!isMobileDevice)
							displayDetailConversation(0);
					}

				} else if(id == 5){
					Log.d(debugTag,"msgPosition in detail view = "+MessageDetailFragment.msgPosition);
					// A delete that removes no rows ends here, with no view updates.
					if(mDatabaseManager.deleteSingleMsg(msgDetailFragment.messageId) == 0)
						return;
					if(msgDetailFragment != null)
						msgDetailFragment.updateDetailMsgs();
					Cursor msgCursor = mDatabaseManager.getDetailMsg(referenceId);
					msgCursor.moveToLast();
					// When MessageDetailFragment.msgPosition equals the remaining count (for
					// example 4 with four messages left), the list row takes the last remaining
					// message's text and time. When no messages remain, it is cleared with null
					// and 0.
					if(MessageDetailFragment.msgPosition == msgCursor.getCount() && msgCursor.getCount() > 0){
						String msg = msgCursor.getString(msgCursor.getColumnIndex("text_message"));
						long timeStamp = msgCursor.getLong(msgCursor.getColumnIndex("date_time"));
						long row = mDatabaseManager.updateMsgList(contactNumber, msg, timeStamp);
						Log.d(debugTag,"updated list = "+row);
						cursor = mDatabaseManager.getAllMsgContactList();
						// Only two-pane refreshes the list adapter here.
						if(!isMobileDevice){
							msgListFragment.msgListAdapter.setNewCursor(cursor);
							msgListFragment.msgListAdapter.notifyDataSetChanged();
						}
					} else if(MessageDetailFragment.msgPosition == 0 && msgCursor.getCount() == 0) {
						mDatabaseManager.updateMsgList(contactNumber, null, 0);
						cursor = mDatabaseManager.getAllMsgContactList();
						if(!isMobileDevice){
							msgListFragment.msgListAdapter.setNewCursor(cursor);
							msgListFragment.msgListAdapter.notifyDataSetChanged();
						}
					}
					msgCursor.close();
				}
			}	
        });
		// set negative button: no message
		alertDialogBuilder.setNegativeButton(R.string.no_btn_text, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int id){
				// No closes the dialog without deleting anything.
				dialog.cancel();
			}
		});
		AlertDialog alertdialog = alertDialogBuilder.create();
		alertdialog.show();
	}
}
