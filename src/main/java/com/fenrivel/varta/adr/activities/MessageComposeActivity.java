/*
 * Lets the user compose a new instant message or SMS to a number that is typed in or picked from
 * contacts. onCreate wires the views and fills in the number from the launching intent. onResume
 * registers the activity as the application's message callback and shows only the send icons whose
 * options are available, closing the screen if neither is. While the message field has focus and
 * text, a one-second timer sends a typing-started event, and a typing-stopped event follows after
 * 15 idle ticks, on pause, or when the number field is touched. A send click checks the number and
 * licence, resolves the contact, stores the message, hands a send event to the application and
 * then opens or returns to the conversation screen.
 */
package com.fenrivel.varta.adr.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.ClientServerProtocol;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.ContactData;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click, touch, handler and text-change listener, so both edit fields
 * share one onTextChanged and one onTouch.
 */
public class MessageComposeActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, Handler.Callback, TextWatcher {

	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int CONTACT_PICKER_ACTIVITY = 1;
	public EditText numberTextField = null;

	private final String TAG = MessageComposeActivity.class.getSimpleName();

	private ApplicationController applicationContext = null;
	private DatabaseManager mDatabaseManager = null;
	/**
	 * When false, sendMessage only sets the activity result and finishes instead of starting the
	 * conversation screen.
	 */
	private boolean isKeypadCall = true;
	private String contactName = "";
	/**
	 * Countdown in one-second timer ticks, reset to 15 on every text change. It is static, so it
	 * is shared by all instances of this activity.
	 */
	private static int idleTimer = 15;
	private Timer isComposingRefreshTimer = null;
	/**
	 * Static flag that keeps the typing-started event to one per timer run; sendIsNotComposingReq
	 * clears it.
	 */
	private static boolean isComposingReqSent;
	private ImageButton contactPickerImage = null;
	private ImageView sendImIcon = null;
	private ImageView sendSMSIcon = null;
	private EditText messageTextField = null;
	/**
	 * Number type passed to the contact lookup and to the conversation screen. The picker result
	 * and the resolved contact overwrite it.
	 */
	private String contactNumberType = "10";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_compose_layout);

		contactPickerImage = (ImageButton) findViewById(R.id.contacts_picker_button);

		sendImIcon = (ImageView) findViewById(R.id.send_im_icon);

		sendSMSIcon = (ImageView) findViewById(R.id.send_sms_icon);

		numberTextField = (EditText) findViewById(R.id.number_text_field);

		messageTextField = (EditText) findViewById(R.id.message_edit_box);

		TextView titleBar = (TextView)findViewById(R.id.title_text);

		titleBar.setText(R.string.new_message);

		applicationContext = (ApplicationController) getApplicationContext();

		mDatabaseManager = DatabaseManager.getInstance(applicationContext);

		contactPickerImage.setOnClickListener(this);

		sendImIcon.setOnClickListener(this);

		sendSMSIcon.setOnClickListener(this);

		numberTextField.addTextChangedListener(this);

		messageTextField.addTextChangedListener(this);

		numberTextField.setOnTouchListener(this);

		messageTextField.setOnTouchListener(this);

		if(getResources().getBoolean(R.bool.isMobile)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		String contactNumber = "";
		Intent callingIntent = getIntent();
		if(callingIntent != null) {
			// A missing extra defaults to true, so launches that do not say otherwise open the
			// conversation screen after sending.
			isKeypadCall = callingIntent.getBooleanExtra("isKeypadCall", true);
			contactNumber = callingIntent.getStringExtra("contact_number");
			if(!TextUtils.isEmpty(contactNumber)) {
				numberTextField.setText(contactNumber);
				messageTextField.requestFocus();
			}
		}

		// This covers both a null intent and a missing or empty number extra.
		if(TextUtils.isEmpty(contactNumber)) {
			numberTextField.setText("");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d (TAG, "onResume() method called.");

		// finish() does not return early, so the callback registration and icon refresh below
		// still run.
		if(ApplicationController.shouldGoInStartUp)
		{
			finish();
		}
		// Registering here routes HTTP completion and finish messages to handleMessage while this
		// screen is in front.
		applicationContext.setCallback(this);
		updateMessageOption();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends any running typing indication when the screen leaves the foreground.
		sendIsNotComposingReq();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d (TAG, "message compose activity destroyed.");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// The picker's extras are read only on RESULT_OK, so the result intent is used only in
		// that case.
		switch (resultCode) {
		case RESULT_OK:
			switch(requestCode) {
			case CONTACT_PICKER_ACTIVITY:
				String contactNumber = result.getStringExtra("Number");
				Log.d(TAG, "selected contact = "+contactNumber);
				// The number type is stored even when the picked number is empty.
				contactNumberType = result.getStringExtra("NumberType");
				if(!TextUtils.isEmpty(contactNumber)) {
				    messageTextField.requestFocus();
					numberTextField.setText(contactNumber);
	 			    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
				break;
			default:
				break;
			}
		case RESULT_CANCELED:
			break;
		default:
			break;
		}
	}
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d (TAG, "onConfig changes");
		super.onConfigurationChanged(newConfig);
	}
    @Override
	public void afterTextChanged(Editable s) {
	}
    
    @Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
    
	@Override
	public void onTextChanged(CharSequence text, int start, int before,
			int count) {
		// An edit in either field resets the countdown, including edits to the number field.
		idleTimer = 15;

		// A timer starts only if none is running, the message is non-empty and focused, and the
		// app is ready. Its first tick comes after one second.
		if(isComposingRefreshTimer == null && messageTextField.getText().length() > 0
				&& messageTextField.isFocused() && ApplicationController.isAppReady) {
			isComposingRefreshTimer = new Timer();
			isComposingRefreshTimer.schedule(new IsComposingTimeTask(), 1000, 1000);
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		switch(message.what) {
		case AppConstants.HTTP_RQ_DONE:
		{
			// refresh the send options once a matching task has succeeded
			if(message.arg2 == AppConstants.HTTP_REQ_TYPE_GET) {
				// Only the listed configuration types trigger a refresh of the send icons.
				switch(message.arg1) {
				case AppConstants.CNFG_FILE_PHONE:
				case 27:
					updateMessageOption();
					break;
				default:
					break;
				}
			}
			break;
		}
		case 76:
		case 77:
		    finish();
		    break;
        case AppConstants.MSG_FINISH:
            finish();
            break;
		default:
			break;
			
		}
		// Returning false reports the message as not consumed.
		return false;
	}
	
	/**
	 * Runs on the Timer's background thread, not on the UI thread.
	 */
	private class IsComposingTimeTask extends TimerTask {
		
		@Override
		public void run() {
			// The count decrements before it is tested. From 15, the first tick gives 14 and sends
			// typing-started; the fifteenth idle tick reaches 0 and sends typing-stopped.
			--idleTimer;
			if(idleTimer > 0 && !isComposingReqSent) {
				Event newEvent = new Event(Event.EventType.SEND_IS_COMPOSING);
				EventData eventData = new EventData();
				eventData.contactNumber = numberTextField.getText().toString();
				eventData.is_typing = true;
				newEvent.setEventData(eventData);
				applicationContext.processEvent(newEvent);
				isComposingReqSent = true;
			}
			else if(idleTimer == 0) {
				sendIsNotComposingReq();
			}
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int touchId = v.getId();
		// Touching the number field, whose value is the typing event's recipient, stops the
		// current typing indication.
		if (touchId == R.id.number_text_field) {
			sendIsNotComposingReq();
		}
		// Returning false lets the field still handle the touch, so focus and the cursor behave
		// normally.
		return false;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.contacts_picker_button: {
			Log.d(TAG, "contact picker button clicked.");
			Intent startContactPickerActivity = new Intent(this, ContactPickerActivity.class);
			startContactPickerActivity.putExtra("flag", "EditTextPref");
			startContactPickerActivity.putExtra("editTextType", 2);
			startActivityForResult(startContactPickerActivity, CONTACT_PICKER_ACTIVITY);
			break;
		}

			case R.id.send_im_icon:
            case R.id.send_sms_icon:
				// Sending is silently ignored while either field is empty.
				if(numberTextField.getText().length() == 0 || messageTextField.getText().length() == 0)
					break;
				if (!applicationContext.isLicenseTypeAssigned()) {
					Toast.makeText(this, R.string.msg_cant_serve_license_not_assigned, Toast.LENGTH_SHORT).show();
					break;
				}

				String contactNumber = numberTextField.getText().toString();
				if (!Utils.validateInputContactNumber(contactNumber)) {
					Toast.makeText(this, R.string.invalid_number, Toast.LENGTH_SHORT).show();
					break;
				}
				// 1 = IM, 2 = SMS
				int messageType;
				if(v.getId() == R.id.send_im_icon)
					messageType = AppConstants.MSG_TYPE_IM;
				else
					messageType = AppConstants.MSG_TYPE_SMS;
					
				ContactData newContact = null;
				// Types other than "10" use the lookup overload with an extra "0" argument; "10"
				// uses the single-argument lookup.
				if(!contactNumberType.equals("10"))
					newContact = mDatabaseManager.getContactDataFromNumber(numberTextField.getText().toString(), "0");
				else
					newContact = mDatabaseManager.getContactDataFromNumber(numberTextField.getText().toString());
				
				if(newContact != null) {
					// The listed types adopt the contact's type and send. For "0", IM is refused
					// unless the port type equals the trunk SIP extension port value, while SMS
					// always goes out. Any other type is only logged and nothing is sent.
					switch(newContact.numberType) {
					case "3":
					case "2":
					case "1":
					case "5":
					case "10":
						contactNumberType = newContact.numberType;
						sendMessage(newContact, messageType);
						break;
					case "0":
						contactName = newContact.name;
						contactNumberType = newContact.numberType;
						if(newContact.portType != ClientServerProtocol.getValueOfTrunkSipExtnPort() && messageType == AppConstants.MSG_TYPE_IM)
							Toast.makeText(this, R.string.cannot_send_im_on_this_number_error, Toast.LENGTH_SHORT).show();
						else
							sendMessage(newContact, messageType);
						break;
					default:
						Log.e(TAG, "onClick: contactType: " + newContact.numberType + " not handled.");
						break;
					}
				}
				else {
				    // With no matching contact, sendMessage receives null and looks up a display
				    // name by itself.
				    sendMessage(newContact, messageType);
                }
                break;
		}
	}
	
	/**
	 * Shows each send icon only when its licence or option is available, then lets
	 * closeComposeView exit if neither is.
	 */
	private void updateMessageOption() {
		if(applicationContext.isFeatureLicenseAvailable(122))
			sendImIcon.setVisibility(View.VISIBLE);
		else
			sendImIcon.setVisibility(View.GONE);
			
		if(applicationContext.isSmsOptionAvailable())
			sendSMSIcon.setVisibility(View.VISIBLE);
		else
			sendSMSIcon.setVisibility(View.GONE);
        closeComposeView();
	}

    private void closeComposeView() {
        if (!applicationContext.isFeatureLicenseAvailable(122) &&  !applicationContext.isSmsOptionAvailable())
        {
            finish();
        }
    }
	
	/**
	 * Synchronized because both the UI thread and the timer thread call it. It does nothing when
	 * no timer is running, and it clears the timer so that the next text change can start a new
	 * one.
	 */
	public synchronized void sendIsNotComposingReq() {
		if(isComposingRefreshTimer != null) {
			Event newEvent = new Event(Event.EventType.SEND_IS_COMPOSING);
			EventData eventData = new EventData();
			eventData.contactNumber = numberTextField.getText().toString();
			eventData.is_typing = false;
			newEvent.setEventData(eventData);
			applicationContext.sendSipEvent(newEvent, false);
			isComposingReqSent = false;
			isComposingRefreshTimer.cancel();
			isComposingRefreshTimer = null;
		}
	}
	/**
	 * An existing conversation is updated and gets its detail row with -1L. Otherwise a new list
	 * row is added and its id is used. The detail status is sending when the app is ready and
	 * not-sent otherwise.
	 */
	private void sendMessage(ContactData contactFromNum , int messageType){
		Log.d(TAG, "sendMessage()");
		long uniqueID = 0;
		if (mDatabaseManager.isContactInMsgList(numberTextField.getText().toString())) {
			Log.d(TAG, "contact is in message list");
			mDatabaseManager.updateMsgList(numberTextField.getText().toString(),messageTextField.getText().toString(), 0L);
			if(ApplicationController.isAppReady)
			uniqueID = mDatabaseManager.addMsgInDetail(-1L,numberTextField.getText().toString(),messageTextField.getText().toString(), messageType, AppConstants.MSG_SENDER_ME, AppConstants.MSG_SENT_STATUS_SENDING);
			else
			uniqueID = mDatabaseManager.addMsgInDetail(-1L,numberTextField.getText().toString(),messageTextField.getText().toString(), messageType, AppConstants.MSG_SENDER_ME, AppConstants.MSG_SENT_STATUS_NOT_SENT);
		} else {
			Log.d(TAG, "contact is not in message list");
			if(contactFromNum != null) {
				contactName = contactFromNum.name;
				contactNumberType = contactFromNum.numberType;
			}
			else {
				// Only a number with no known contact reaches this lookup, which supplies the name
				// stored in the new list row.
				contactName = mDatabaseManager.getContactNameForMsg(numberTextField.getText().toString(), messageType);
			}

			long rowId = mDatabaseManager.addContactInMsgList(contactName, numberTextField.getText().toString(),messageTextField.getText().toString(), contactNumberType, messageType);

			Log.d (TAG, "inserted row id = "+rowId);
			if (ApplicationController.isAppReady)
				uniqueID = mDatabaseManager.addMsgInDetail(rowId, numberTextField.getText().toString(),messageTextField.getText().toString(), messageType, AppConstants.MSG_SENDER_ME, AppConstants.MSG_SENT_STATUS_SENDING);
			else
				uniqueID = mDatabaseManager.addMsgInDetail(rowId, numberTextField.getText().toString(),messageTextField.getText().toString(), messageType, AppConstants.MSG_SENDER_ME, AppConstants.MSG_SENT_STATUS_NOT_SENT);
		}

		Event sentMessageEvent;
		if(messageType == AppConstants.MSG_TYPE_IM)
			sentMessageEvent = new Event(Event.EventType.SEND_IM);
		else
			sentMessageEvent = new Event(Event.EventType.SEND_SMS);
		EventData sendImEventData = new EventData();
		sentMessageEvent.eventMessage = messageTextField.getText().toString();
		sendImEventData.contactName = contactName;
		sendImEventData.contactNumber = numberTextField.getText().toString();
		// The detail row id from addMsgInDetail is narrowed to int for the event.
		sendImEventData.uniqueId = (int)uniqueID;
		sentMessageEvent.setEventData(sendImEventData);
		applicationContext.sendSipEvent(sentMessageEvent, false);
		// Hides the keyboard from whichever field holds focus; if neither does, it stays as it is.
		InputMethodManager closeSoftKeyPad = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (numberTextField.isFocused()) {
			closeSoftKeyPad.hideSoftInputFromWindow(numberTextField.getApplicationWindowToken(), 0);
		} else if (messageTextField.isFocused()) {
			closeSoftKeyPad.hideSoftInputFromWindow(messageTextField.getApplicationWindowToken(), 0);
		}
		
		Intent messageIntent = new Intent(MessageComposeActivity.this, MessageActivity.class);
		messageIntent.putExtra("contact_name", contactName);
		messageIntent.putExtra("contactNumType", contactNumberType);
		messageIntent.putExtra("contact_number", numberTextField.getText().toString());
		// CLEAR_TOP with SINGLE_TOP reuses an existing conversation activity in the task and
		// removes the activities above it.
		messageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The result is always set for the caller. The conversation screen is started only for
		// keypad launches.
		this.setResult(RESULT_OK, messageIntent);
		if(isKeypadCall)
			startActivity(messageIntent);
		finish();
	}
}
