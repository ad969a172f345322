/*
 * Shows one conversation in a message screen: the message list, a typing indicator, audio and
 * video call buttons and a footer with IM and SMS send icons. Lifecycle callbacks bind the views,
 * then load the conversation and decide which send options and call buttons are shown. Sending a
 * message inserts a row through DatabaseManager, hands a SEND_IM or SEND_SMS event to
 * ApplicationController and reloads both this list and the host activity's conversation list.
 * Typing notifications run as a small state machine: the static flags isComposingReqSent and
 * isNotIsComposingReqSent and the static idleTimer countdown are shared by onTextChanged, the
 * timer task, onTouch, sendMessage and onPause.
 */
package com.fenrivel.varta.adr.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenrivel.varta.adr.adapters.MessageDetailAdapter;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.CallData;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.OsCompatibility;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.ContactData;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for its own button clicks, edit-box text changes and touches on the edit box and message
 * list.
 */
public class MessageDetailFragment extends Fragment implements View.OnClickListener, TextWatcher, View.OnTouchListener
{

	public MessageActivity	msgActivity = null;
	public MessageDetailAdapter msgDetailAdapter = null;
	public EditText messageEditTextBox = null;
	/**
	 * Database id of the message whose context menu was opened last; the menu actions use it to
	 * copy, resend or delete that row.
	 */
	public long	messageId = 0;
		
	boolean isPresenceEnabled = false;

	private String debugTag = MessageDetailFragment.class.getSimpleName();
	private ApplicationController applicationContext = null;
	private DatabaseManager mDatabaseManager = null;

	/**
	 * Item ids for the context menu; DLT_SINGLE_MESSAGE is public because it is passed to the
	 * activity's confirmation dialog.
	 */
	private static final int RESEND_MESSAGE = 3, COPY_MESSAGE = 4, PASTE = 6;
	public static final int DLT_SINGLE_MESSAGE = 5;

	/**
	 * Cursor row of the message last long-pressed, kept so a resend can move back to that row to
	 * read its message type.
	 */
	public static int msgPosition =0;

	/**
	 * Seconds left before the not-composing notice is sent; each text change resets it to 15 and
	 * the timer task takes one off each second.
	 */
	private static int idleTimer = 15;
	private Timer isComposingRefreshTimer = null;
	/**
	 * True once a "typing" notice has gone out, false again after "not typing" is sent or the
	 * timer is cancelled.
	 */
	private static boolean isComposingReqSent = false;
	/**
	 * True when the peer was last told "not typing"; the other not-composing sends check it so the
	 * notice is not repeated.
	 */
	public static boolean isNotIsComposingReqSent = false;

	private View view = null;
	private ListView msgDetailListView	= null;
	private ImageView presenceStatusIcon = null;
	
	private TextView contactNameText = null;
	private ImageView audioCallButton = null;
	private ImageView videoCallButton = null;

	private ImageView sendImIcon = null;
	private ImageView sendSMSIcon = null;
	private ImageView isComposingImage = null;
	private View messagebar	= null;
	private TextView cannotSendMessageText = null;

	private Cursor cursor = null;

	private String contactNumber = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.message_detail_fragment, container, false);
		presenceStatusIcon = (ImageView) view.findViewById(R.id.presence_status);

		contactNameText = (TextView)view.findViewById(R.id.contact_name);
		isComposingImage = (ImageView)view.findViewById(R.id.remote_is_composing_image);
		audioCallButton = (ImageView)view.findViewById(R.id.audio_call_button);
		videoCallButton = (ImageView)view.findViewById(R.id.video_call_button);
		messageEditTextBox = (EditText)view.findViewById(R.id.message_edit_box);								
		sendImIcon = (ImageView)view.findViewById(R.id.send_im_icon);
		sendSMSIcon = (ImageView)view.findViewById(R.id.send_sms_icon);
		msgDetailListView = (ListView)view.findViewById(R.id.message_detail_list);
		cannotSendMessageText = (TextView)view.findViewById(R.id.cannot_send_message_bar);
		messagebar = view.findViewById(R.id.footer_layout);
		setHasOptionsMenu(false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The host must be a MessageActivity, since the cast fails otherwise; the application
		// context must be the ApplicationController.
		msgActivity = (MessageActivity) getActivity();
		applicationContext = (ApplicationController) msgActivity.getApplicationContext();
		mDatabaseManager = DatabaseManager.getInstance(applicationContext);

		// Normal transcript mode keeps the list pinned to the newest row only while the user is
		// already at the bottom.
		msgDetailListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		msgDetailListView.setStackFromBottom(false);
		registerForContextMenu(msgDetailListView);

		// On phones the detail view fills the screen, so the activity's title bar is hidden,
		// detail mode is flagged and the orientation is locked to portrait.
		if (msgActivity.isMobileDevice)
		{
			MessageActivity.detailModeON = true;
			msgActivity.titleLayout.setVisibility(View.GONE);

			msgActivity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		isComposingImage.setVisibility(View.GONE);
		audioCallButton.setOnClickListener(this);
		videoCallButton.setOnClickListener(this);
		sendImIcon.setOnClickListener(this);
		sendSMSIcon.setOnClickListener(this);
		messageEditTextBox.addTextChangedListener(this);
		messageEditTextBox.setOnTouchListener(this);
		msgDetailListView.setOnTouchListener(this);
		msgDetailListView.setDivider(null);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Tells the peer typing stopped only if a "typing" notice went out and no "not typing"
		// notice has followed it.
		if(!TextUtils.isEmpty(msgActivity.contactNumber) && !isNotIsComposingReqSent)
		{
			Event event = new Event(Event.EventType.SEND_IS_COMPOSING);
			EventData eventData = new EventData();
			eventData.contactNumber = contactNumber;
			eventData.is_typing = false;
			event.setEventData(eventData);
			applicationContext.sendSipEvent(event, false);	
			isComposingReqSent = true;
			isNotIsComposingReqSent = true;
		}
		if(isComposingRefreshTimer != null)
		{
			isComposingRefreshTimer.cancel();
			isComposingRefreshTimer = null;
		}
		// The keyboard is hidden on leaving so it does not stay over the next screen.
		InputMethodManager imm = (InputMethodManager) msgActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageEditTextBox.getApplicationWindowToken(), 0);
	}

	@Override
	public void onDestroy()
	{
		// On phones, conversations left empty are purged when this detail view is destroyed.
		if (msgActivity.isMobileDevice)
		{
			/* Delete all records from table where conversation string is empty */
			mDatabaseManager.deleteEmptyConversation();
		}
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(debugTag, "onResume() method");

		// Resetting to "not typing already sent" means onPause and onTouch send nothing until new
		// typing starts a "typing" notice.
		isComposingReqSent = false;
		isNotIsComposingReqSent = true;
				
		contactNumber = msgActivity.contactNumber;
		// Opening the conversation clears its unread count, and the unread notification is removed
		// once no unread messages are left anywhere.
		mDatabaseManager.removeMessageUnreadCount(msgActivity.contactNumber);
		
	    if(mDatabaseManager.getMsgUnreadCount(null) == 0)
	    {
	       applicationContext.cancelUnreadMsgNotification();
	    }
	    updateDetailMsgs();

		Log.d(debugTag, "msgActivity.contactName = " + MessageActivity.contactName);
		Log.d(debugTag, "msgActivity.contactNumberType = " + msgActivity.contactNumberType);
		
		// With no contact number only the message list is loaded; the typing indicator, presence,
		// footer and name header are left as they were.
		if(TextUtils.isEmpty(msgActivity.contactNumber))
		{
			return;
		}
		displayIsComposingStatus(applicationContext.isIsComposingActive(msgActivity.contactNumber));
		// The static number records which conversation is open in the detail view.
		ApplicationController.DETAIL_MSG_NUMBER = msgActivity.contactNumber;
		
		// The presence icon is shown only for contacts stored with presence enabled;
		// updatePresence narrows this further to number type "0".
		isPresenceEnabled = mDatabaseManager.isPresenceEnabled(msgActivity.contactNumber);
		if(isPresenceEnabled)
		{
			updatePresence();
		}
		else
		{
			presenceStatusIcon.setVisibility(View.GONE);
		}
		updateDetailView();	
		if(TextUtils.isEmpty(MessageActivity.contactName))
		{
			contactNameText.setText(msgActivity.contactNumber);
		}
		else
		{
			contactNameText.setText(MessageActivity.contactName);
		}
		Log.d(debugTag, "msgActivity.contactNumberType = " + msgActivity.contactNumberType);
		Log.d(debugTag, "msgActivity.contactNumber = " + msgActivity.contactNumber);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(debugTag, "configuration changed.");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v)
	{
		int viewId = v.getId();
		ContactData contactData = null;
		// Every click forces the soft keyboard to stay visible; the call branch then hides it
		// again.
		msgActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		switch (viewId)
		{
		case R.id.audio_call_button:
		case R.id.video_call_button:
			InputMethodManager imm = (InputMethodManager) msgActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(messageEditTextBox.getApplicationWindowToken(), 0);
            // A stored contact is looked up only for number types "0" and "1"; any other type, or
            // a failed lookup, places the call with a bare ContactData that holds just the number.
            if("0".equals(msgActivity.contactNumberType) || "1".equals(msgActivity.contactNumberType))
            {
            	contactData = mDatabaseManager.getContactDataFromNumber(msgActivity.contactNumber, msgActivity.contactNumberType);
            }
			boolean videoCall = false;
			if(viewId == R.id.video_call_button)
			{
				videoCall = true;
			}
			if(contactData != null)
			{
				applicationContext.makeCall(videoCall? AppConstants.CALLMODE_VIDEO : AppConstants.CALLMODE_AUDIO, contactData, 6);
			}
			else
			{
				contactData = new ContactData();
				contactData.number = msgActivity.contactNumber;
				applicationContext.makeCall(videoCall? AppConstants.CALLMODE_VIDEO : AppConstants.CALLMODE_AUDIO, contactData, 97);
			}
			break;

		case R.id.send_im_icon:
		case R.id.send_sms_icon:
			String message = messageEditTextBox.getText().toString();
			long rowId = -1;
			// An empty edit box sends nothing, and the license check runs before anything is
			// written to the database.
			if(message.length()> 0)
			{
				if (!applicationContext.isLicenseTypeAssigned())
				{
					Toast.makeText(msgActivity, R.string.msg_cant_serve_license_not_assigned, Toast.LENGTH_SHORT).show();
					return;
				}
				// 1 = IM, 2 = SMS
				int messageTypeNeeded;
				if (viewId == R.id.send_im_icon)
				{
					messageTypeNeeded = AppConstants.MSG_TYPE_IM;
				}
				else
				{
					messageTypeNeeded = AppConstants.MSG_TYPE_SMS;
				}
				// The row is always stored first: as "sending" when the app is ready, otherwise as
				// "not sent" so the context menu later offers a resend.
				if (ApplicationController.isAppReady)
				{	
					rowId = mDatabaseManager.addMsgInDetail(msgActivity.referenceId, msgActivity.contactNumber, message, messageTypeNeeded, AppConstants.MSG_SENDER_ME, AppConstants.MSG_SENT_STATUS_SENDING);			
				}
				else
				{
					rowId = mDatabaseManager.addMsgInDetail(msgActivity.referenceId, msgActivity.contactNumber, message, messageTypeNeeded, AppConstants.MSG_SENDER_ME, AppConstants.MSG_SENT_STATUS_NOT_SENT);
				}
			
				// A row id of -1 means the insert failed, and then no event is sent.
				if (rowId != -1)
				{
					sendMessage(rowId, messageTypeNeeded, message);
				}
			}
			break;

		default:
			break;
	}
}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Reads the message id from whatever row the shared cursor is on at this moment and keeps
		// that position for a resend.
		msgPosition = cursor.getPosition();

		if (!TextUtils.isEmpty(MessageActivity.contactName))
		{
			menu.setHeaderTitle(MessageActivity.contactName);
		}
		else if (!TextUtils.isEmpty(msgActivity.contactNumber))
		{
			menu.setHeaderTitle(msgActivity.contactNumber);
		}
		
		messageId = cursor.getLong(cursor.getColumnIndex("_id"));
		// Only messages stored as "not sent" get a Resend entry, listed first, ahead of Copy and
		// Delete.
		int sentStatus = mDatabaseManager.getMsgSentStatus(messageId);
		// Status 3: sending failed, offer resend
		if (sentStatus == AppConstants.MSG_SENT_STATUS_NOT_SENT)
		{
			menu.add(Menu.NONE, RESEND_MESSAGE, 1, R.string.resend_message);
			menu.add(0, COPY_MESSAGE, 2, R.string.copy_message);
			menu.add(0, DLT_SINGLE_MESSAGE, 3, R.string.delete_message);
		}
		else
		{
			menu.add(Menu.NONE, COPY_MESSAGE, 1, R.string.copy_message);
			menu.add(0, DLT_SINGLE_MESSAGE, 2, R.string.delete_message);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case DLT_SINGLE_MESSAGE:
			// Deletion is not done here; the activity shows a confirmation dialog and acts on
			// messageId.
			msgActivity.showConfirmationDialog(DLT_SINGLE_MESSAGE);
			break;

		case RESEND_MESSAGE:
			
			if (!applicationContext.isLicenseTypeAssigned())
			{
				Toast.makeText(msgActivity, R.string.msg_cant_serve_license_not_assigned, Toast.LENGTH_SHORT).show();
				return false;
			}

			// The cursor is moved back to the long-pressed row because the message type is read
			// from it, while the text is fetched by id from the database.
			cursor.moveToPosition(msgPosition);
			int messageType = cursor.getInt(cursor.getColumnIndex("message_type"));
			String message = mDatabaseManager.getMsgContent(messageId);
			if (ApplicationController.isAppReady)
			{
				// The row is restamped with a new time and status before sending; as with new
				// messages, it becomes "not sent" when the app is not ready.
				mDatabaseManager.updateMsgDateTime(messageId, AppConstants.MSG_SENT_STATUS_SENDING);
			}
			else
			{
				mDatabaseManager.updateMsgDateTime(messageId, AppConstants.MSG_SENT_STATUS_NOT_SENT);
			}
			updateDetailMsgs();
			sendMessage(messageId, messageType, message);
			break;
			
		case COPY_MESSAGE:
			String msgToCopy = mDatabaseManager.getMsgContent(messageId);
			OsCompatibility.ExtendedClipboardManager.setTextToClipboard(msgActivity, msgToCopy);
			break;

		case PASTE:
			CharSequence pasteContent = OsCompatibility.ExtendedClipboardManager.getTextFromClipboard(msgActivity);
			messageEditTextBox.setText(pasteContent);
			break;

		default:
			break;
		}
		// Always returns false, so the host activity also receives the menu selection.
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Any edit, deletions included, pushes the idle deadline back to a full 15 seconds.
		idleTimer = 15;
		// Only text being added starts the cycle, and only when no timer is running, the network
		// is reachable and the app is ready; the timer ticks every second after a one-second
		// delay.
		if( isComposingRefreshTimer == null && count > 0 && applicationContext.isNetworkReachable() && ApplicationController.isAppReady)
		{
			Log.d(debugTag, "onTextChanged method called : isComposingTimer is null");
			isComposingRefreshTimer = new Timer();
			isComposingRefreshTimer.schedule(new IsComposingTimeTask(), 1000L, 1000L);
			sendIsComposingReq();
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	/* Ticks every second; sends the not-composing request once the idle countdown reaches zero */
	private class IsComposingTimeTask extends TimerTask
	{
		@Override
		public void run()
		{
			idleTimer--;
			// After sendIsComposingReq, isComposingReqSent is true, so the outer test holds on
			// every tick and the send is decided by idleTimer reaching exactly 0. Example: a key
			// pressed at second 0 gives 14, 13 and so on, reaching 0 on the 15th tick; another key
			// pressed at second 10 resets the count, so the notice goes out near second 25.
			if(idleTimer <= 0 || isComposingReqSent || sendImIcon.getVisibility() != View.VISIBLE)
			{
				if(idleTimer == 0)
				{
					// Timer ticks run on a background thread, so the send and the timer cancel are
					// posted to the UI thread.
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							sendIsNotComposingReq();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Touching the message list counts as the end of typing: a pending "typing" notice is
		// answered with "not typing" and the countdown stops.
		if(v.getId() == R.id.message_detail_list)
		{
			if(!TextUtils.isEmpty(msgActivity.contactNumber) && !isNotIsComposingReqSent)
			{
				sendIsNotComposingReq();
			}
			if(isComposingRefreshTimer != null)
			{
				isComposingRefreshTimer.cancel();
				isComposingRefreshTimer = null;
				isComposingReqSent = false;
			}
		}
		// Returns false so the list and edit box still scroll, focus and type as usual.
		return false;
	}

	public void updateDetailMsgs()
	{
		if (msgActivity == null)
		{
			Log.e(debugTag, "Returning from updateDetailMsgs() method. msgActivity object is null.");
			return;
		}
		
		// A fresh cursor is queried on each refresh; the adapter is built once and later only
		// swapped to the new cursor.
		cursor = mDatabaseManager.getDetailMsg(msgActivity.referenceId);
		if(msgDetailAdapter == null)
		{
			msgDetailAdapter = OsCompatibility.getMessageDetailAdapter(msgActivity, cursor);
			msgDetailListView.setAdapter(msgDetailAdapter);
		}
		else
		{
			msgDetailAdapter.setNewCursor(cursor);
		}
		Log.d(debugTag, "Total message count = "+cursor.getCount());
		msgDetailAdapter.notifyDataSetChanged();
		// Selecting the position equal to the row count scrolls to the newest message at the
		// bottom.
		msgDetailListView.setSelection(cursor.getCount());
	}

	public void displayIsComposingStatus(boolean status)
	{
		if(isComposingImage != null)
		{
			Log.d(debugTag,"displayIsComposingStatus : " + status);
			if(status)
			{
				isComposingImage.setVisibility(View.VISIBLE);
			}
			else
			{
				isComposingImage.setVisibility(View.GONE);
			}
		}
	}

	public void updateDetailView()
	{
		setMessageBar();
		updateVideoCallOption();
	}

	public void updatePresence()
	{
		// The presence icon is shown only for number type "0" with presence enabled, with the
		// image chosen from the stored presence message.
		if(msgActivity != null && "0".equals(msgActivity.contactNumberType) && isPresenceEnabled)
		{
			String message = mDatabaseManager.getPresenceStatusMessage(msgActivity.contactNumber);
			int imageId = Utils.getPresenceIconFromPresenceMessage(message);
			presenceStatusIcon.setImageResource(imageId);
			presenceStatusIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			presenceStatusIcon.setVisibility(View.GONE);
		}
	}

	private void setMessageBar()
	{
		if (msgActivity == null)
		{
			Log.e(debugTag, "Returning from setMessageBar(). msgActivity object is null.");
			return;
		}

		int portType = mDatabaseManager.getPortType(msgActivity.contactNumber);
		// Both send icons start hidden and are revealed one by one, so the "cannot send" check
		// below reads the result of this pass.
		sendImIcon.setVisibility(View.GONE);
		sendSMSIcon.setVisibility(View.GONE);
		messagebar.setVisibility(View.VISIBLE);
		cannotSendMessageText.setVisibility(View.GONE);

		if (!TextUtils.isEmpty(msgActivity.contactNumber))
		{
			if (TextUtils.isEmpty(MessageActivity.contactName))
			{
				// Contacts without a name get IM only for number types "0" or "10" and only when
				// feature license 122 is present; named contacts ask ApplicationController using
				// the number type and port type.
				if(("0".equals(msgActivity.contactNumberType) || "10".equals(msgActivity.contactNumberType)) && applicationContext.isFeatureLicenseAvailable(122))
				{
					sendImIcon.setVisibility(View.VISIBLE);	
				}
			}
			else
			{
				if(applicationContext.isIMOptionAvailable(msgActivity.contactNumberType, portType))
				{
					sendImIcon.setVisibility(View.VISIBLE);
				}
			}
			if(applicationContext.isSmsOptionAvailable())
			{
				sendSMSIcon.setVisibility(View.VISIBLE);
			}
		}
		// With neither icon visible the footer is replaced by a notice whose text depends on
		// whether feature license 122 or 123 is present, and the keyboard is dismissed.
		if(sendImIcon.getVisibility() != View.VISIBLE	&& sendSMSIcon.getVisibility() != View.VISIBLE)
		{
			messagebar.setVisibility(View.GONE);
			cannotSendMessageText.setVisibility(View.VISIBLE);
			if(applicationContext.isFeatureLicenseAvailable(122) || applicationContext.isFeatureLicenseAvailable(123))
			{
				cannotSendMessageText.setText(R.string.msg_cant_send_message);
			}
			else
			{
				cannotSendMessageText.setText(R.string.msg_cant_send_message_license_not_assigned);
			}
			InputMethodManager imm = (InputMethodManager) msgActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(messageEditTextBox.getApplicationWindowToken(), 0);
		}
		else
		{
			// When a number was passed in to open this screen, the edit box takes focus and the
			// keyboard is kept open so the user can type at once.
			if(!TextUtils.isEmpty(MessageActivity.passedNumber))
			{
				messageEditTextBox.requestFocus();
				msgActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
	}

	private void updateVideoCallOption()
	{
		if (applicationContext.isVideoCallAvailable())
		{
			videoCallButton.setVisibility(View.VISIBLE);
		}
		else
		{
			videoCallButton.setVisibility(View.GONE);
		}
	}

	public void sendMessage(long rowId, int messageType, String message)
	{
		Event event ;
		if(messageType == AppConstants.MSG_TYPE_IM)
		{
			event = new Event(Event.EventType.SEND_IM);
		}
		else
		{
			event = new Event(Event.EventType.SEND_SMS);
		}
		
		EventData eventData = new EventData();	
	
		event.eventMessage = message;
		eventData.contactName = MessageActivity.contactName;
		eventData.contactNumber = msgActivity.contactNumber;
		// The database row id is the event's unique id, narrowed to int, so the send result can be
		// matched back to its row.
		eventData.uniqueId = (int) rowId;

		event.setEventData(eventData);

		applicationContext.sendSipEvent(event, false);
		
		// Reloads the list so the row just written appears, then clears the edit box; clearing
		// reports a change of zero added characters, so it does not start a new typing cycle.
		cursor = mDatabaseManager.getDetailMsg(msgActivity.referenceId);
		msgDetailAdapter.setNewCursor(cursor);

		messageEditTextBox.setText("");
		msgDetailAdapter.notifyDataSetChanged();
		msgDetailListView.setSelection(cursor.getCount());

		// Moves the sent text into the conversation list row and requeries the activity's list
		// cursor.
		mDatabaseManager.updateMsgList(msgActivity.contactNumber, message, 0L);
		msgActivity.cursor = mDatabaseManager.getAllMsgContactList();

		// Only in the two-pane (non-mobile) layout is the conversation list visible next to this
		// fragment, so only then is its adapter refreshed.
		if (!msgActivity.isMobileDevice)
		{
			/* Update contact message list with the sent message */			
			msgActivity.msgListFragment.msgListAdapter.setNewCursor( msgActivity.cursor);
			msgActivity.msgListFragment.msgListAdapter.notifyDataSetChanged();
		}
		
		// An explicit "not typing" notice follows only SMS sends that had a pending "typing"
		// notice; IM sends only cancel the countdown below.
		if(!TextUtils.isEmpty(msgActivity.contactNumber) && !isNotIsComposingReqSent && messageType == AppConstants.MSG_TYPE_SMS)
		{
			sendIsNotComposingReq();
		}
		if(isComposingRefreshTimer != null)
		{
			isComposingRefreshTimer.cancel();
			isComposingRefreshTimer = null;
			isComposingReqSent = false;
		}
	}

	private void displayLocalCallInfo()
	{
		applicationContext.tempCallData = new CallData();
		// Keeps only digits, '+', '*' and '#', so "(555) 12-34" becomes "5551234".
		applicationContext.tempCallData.contactNumber = msgActivity.contactNumber.replaceAll("[^0-9+*#]", "");
		// A placeholder call entry is registered in the CALL_STATE_TEMP state before the call
		// screen opens, so CallActivity has an entry to show.
		applicationContext.tempCallData.transactionId = "0000";
		applicationContext.tempCallData.callState = AppConstants.CALL_STATE_TEMP;
		applicationContext.addTempCallData(applicationContext.tempCallData);

		Intent callIntent = new Intent(msgActivity, CallActivity.class);
		callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(callIntent);
	}

	public void sendIsNotComposingReq()
	{
		// Sent through sendSipEvent and clears the flags, so later checks see "not typing" as
		// already sent, and any running countdown is stopped.
		Event event = new Event(Event.EventType.SEND_IS_COMPOSING);
		EventData eventData = new EventData();
		eventData.contactNumber = msgActivity.contactNumber;
		eventData.is_typing = false;
		event.setEventData(eventData);
		applicationContext.sendSipEvent(event, false);	
		isComposingReqSent = false;
		isNotIsComposingReqSent = true;
		if(isComposingRefreshTimer != null)
		{
			isComposingRefreshTimer.cancel();
			isComposingRefreshTimer = null;
		}
	}

	public void sendIsComposingReq()
	{
		// Without a contact number no notice is sent and the flags stay unchanged.
		if(TextUtils.isEmpty(msgActivity.contactNumber))
		{
			Log.e(debugTag,"sendIsComposingReq: contactNumber is null");
			return;
		}
		Event event = new Event(Event.EventType.SEND_IS_COMPOSING);
		EventData eventData = new EventData();
		eventData.contactNumber = msgActivity.contactNumber;
		eventData.is_typing = true;
		event.setEventData(eventData);
		// Unlike the other typing notices, this one is handed to processEvent rather than
		// sendSipEvent.
		applicationContext.processEvent(event);
		isComposingReqSent = true;
		isNotIsComposingReqSent = false;
	}
	
}
