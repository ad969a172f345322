package com.fenrivel.varta.adr.activities;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.BiMap;
import com.fenrivel.varta.adr.controller.CallData;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.Event.EventType;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.OsCompatibility;
import com.fenrivel.varta.adr.controller.RequestPermission;
import com.fenrivel.varta.adr.controller.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class CallActivity extends AppCompatActivity implements OnClickListener, Handler.Callback {

	private String debugTag = CallActivity.class.getSimpleName();

	/**
	 * Items of the video pop-up menu held in videoButtonCustomLayout: the show/hide-me toggle with
	 * its icon and label, switch camera and stop video. viewClicked handles their taps and
	 * showPreviewIconText keeps the toggle's icon and label in step with the call's showPreviewOn
	 * flag.
	 */
	private ImageView showPreviewIcon;
	private TextView showPreviewText;
	private LinearLayout showPreviewLayout;
	private LinearLayout switchCameraLayout;
	private LinearLayout stopVideoLayout;

	/**
	 * Request code used when the account code dialog's contact button starts AccountCodesActivity;
	 * onActivityResult checks it before copying the chosen code into the dialog's field.
	 */
	private final int ACCOUNT_CODE_ACTIVITY = 1;
	/**
	 * Public dial keypad panel; its isShown state decides which way the keypad button toggles and
	 * is also written to the saved instance state under "callKeypadOpened".
	 */
	public LinearLayout mCallKeypadLayout = null;
	/**
	 * The six facility buttons make up three bars holding one, two or three buttons.
	 * displayFeatureButton writes each button's icon and a tag holding a feature code string, and
	 * onClick reads that tag back to decide which event to send.
	 */
	private ImageView mCallFeatureOne = null;
	private ImageView mCallFeatureTwo1 = null;
	private ImageView mCallFeatureTwo2 = null;
	private ImageView mCallFeatureThree1 = null;
	private ImageView mCallFeatureThree2 = null;
	private ImageView mCallFeatureThree3 = null;
	private ImageView mAddCall = null;
	private ImageView mCallKeypad = null;
	/**
	 * The end button's tag is either endButtonTag ("end") or "90". setClickableAndAlpha resets it
	 * to "end" on every rebuild and displayCallFeatures sets "90" when the call offers that code,
	 * in which case onClick routes the tap through matchText, where "90" maps to RELEASE, instead
	 * of sending END_CALL.
	 */
	private ImageView mCallEnd = null;
	private ImageView mCallSpeaker = null;
	private ImageView mCallFeature = null;
	private ImageView mCallMute = null;
	private ImageView mCallAnswer1 = null;
	private ImageView mCallReject1 = null;
	private ImageView mCallVideoAnswer1 = null;
	private ImageView mCallAnswer3 = null;
	private ImageView mCallReject3 = null;
	private ImageView mVideoCameraIcon = null;
	private ImageView mOneTouchXfer = null;
	private RelativeLayout mCallLayout = null;
	private RelativeLayout mCallMoreLayout = null;
	private LinearLayout mCallConferenceLayout = null;
	private LinearLayout mCallOutgoingLayout = null;
	private LinearLayout mCallIncomingLayout = null;
	private LinearLayout mCallFacilityOneLayout = null;
	private LinearLayout mCallFacilityTwoLayout = null;
	private LinearLayout mCallFacilityThreeLayout = null;
	private LinearLayout mCallButtonLayout1 = null;
	private LinearLayout videoButtonCustomLayout = null;
	/**
	 * Maps positions in the Lanvilio audio-route list to route constants. It is rebuilt each time
	 * that dialog opens, and its reverse lookup (getKey) finds the list position of the current
	 * voice channel so the dialog opens with it selected.
	 */
	private BiMap<Integer, Integer> mapIndexToRoute = null;

	private LinearLayout mCallButtonLayout3 = null;
	private LinearLayout mCallButtonLayout2WithVideoButton = null;
	/**
	 * Labels shown in the overflow feature list dialog, filled by getfeaturesStringKey. The chosen
	 * label is passed back to matchText, so a label only triggers an action if matchText has a key
	 * equal to it.
	 */
	private ArrayList<String> mList = null;
	private EditText mEditText = null;
	private EditText mAccountCodeEditText = null;
	private TextView mCallTimerText = null;
	private TextView mPoorNwQualityText = null;
	private ApplicationController applicationContext = null;
	/**
	 * Feature codes to show as bar buttons, in button order. Its size picks the one-, two- or
	 * three-button bar in displayFeatureButton and lockGUI.
	 */
	private ArrayList<Integer> featuresKey = null;
	/**
	 * Working copy of the first call's facilityList. displayCallFeatures removes each code it
	 * moves into featuresKey or consumes for the mute button, and getfeaturesStringKey turns what
	 * is left into overflow labels.
	 */
	private ArrayList<Integer> CallfeatureList = null;
	/**
	 * Keypad button view id to KeyEvent key code. It is filled once in onCreate and set to null in
	 * checkCallState once no call is left.
	 */
	private HashMap<Integer, Integer> mappingObject = null;
	/**
	 * Set by displayCallFeatures: 80 when the call offers code 80 (a tap sends MUTE), 81 when it
	 * offers 81 (a tap sends UNMUTE), 0 when it offers neither, in which case the mute button is
	 * disabled.
	 */
	private int mCallMuteState = 0;
	/**
	 * Non-null once the account code dialog has been built. checkCallState opens the forced
	 * account code dialog only while this is null, so repeated status messages for the same state
	 * do not stack dialogs, and it is reset when the call leaves that state.
	 */
	private MaterialAlertDialogBuilder accountCodeDialogBuilder = null;
	private AlertDialog featureListAlertDialog = null;
	/**
	 * The account code dialog; checkCallState dismisses it on error or confirm states and
	 * receiveSensorChangedEvent ignores the sensor while it is showing.
	 */
	private AlertDialog mAlertDialog = null;
	private AlertDialog heldCallListAlertDialog = null;
	private AlertDialog speechPathAlertDialog = null;
	private AlertDialog videoReqAlertDialog = null;
	/**
	 * Choices for the transfer or conference target dialog, rebuilt by makeHeldCallList or
	 * makeHeldCallListWithConfHold with a "new number" placeholder at index 0. DataAdapter draws
	 * rows from it and the dialog's click listener reads the chosen entry from it by position.
	 */
	private ArrayList<CallData> heldCallList = null;
	private TelephonyManager telephonyManager = null;
	private String endButtonTag = "end";
	/**
	 * Main-thread handler, created in onCreate, used to post viewDisappearRunnable with a delay;
	 * onDestroy removes the pending runnable and drops both references.
	 */
	private Handler viewHandler = null;
	private Runnable viewDisappearRunnable = null;
	private AudioCallFragment audioCallFragment = null;
	private VideoCallFragment videoCallFragment = null;
	/**
	 * Reports device rotation to the controller while a video call is shown; startFragment enables
	 * it for video and disables and drops it for audio.
	 */
	private OrientationEventListener mOrientationHelper = null;
	/**
	 * Last quantized angle (0, 90, 180 or 270), or -1 before the first reading so the first real
	 * reading always counts as a change.
	 */
	private int mLastPhoneAngle = -1;
	/**
	 * Used as the Bundle key under which mLastPhoneAngle is saved and restored.
	 */
	private String phoneAngle = null;
	/**
	 * Media the user last chose: 0 for audio and 1 for video when answering, or the call's mode
	 * when the video button is tapped. MSG_UNLOCK_GUI uses it to tell whether a video request or
	 * an audio request was turned down.
	 */
	private int callMediaType = 0;
	/**
	 * Session SDP captured when the video button is tapped, so MSG_UNLOCK_GUI can compare the SDP
	 * after the switch with the one before it.
	 */
	private short callOldSDPType = AppConstants.SDP_NO_VIDEO;
	/**
	 * 2 until startFragment first runs, then 1 after the video fragment is shown and 0 after the
	 * audio fragment. Together with facilityBarHiddenOnTap it keeps re-drawn bars invisible while
	 * the video view has its bars hidden.
	 */
	private int previousView = 2;
	/**
	 * True when the current state allows one-touch transfer, so setOnTapView knows whether to
	 * bring that button back when it re-shows the bars.
	 */
	private boolean isOnetouchXferPossible = false;
	/**
	 * One-shot timer started when the proximity sensor is uncovered; when it fires, the controller
	 * is asked to release the proximity wake lock.
	 */
	private Timer viewVisibleTimer = null;
	/**
	 * Static, so the value is shared by every instance of this activity and kept when a new
	 * instance is created.
	 */
	private static boolean facilityBarHiddenOnTap = false;	// true indicates bar has been hidden and false means visible
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_screen_layout);
		Log.d(debugTag, "onCreate() method");
		// The application object is the ApplicationController that owns the call list, sends SIP
		// events and controls audio routing.
		applicationContext = (ApplicationController)this.getApplicationContext();
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Views must be bound before anything below uses them, and every later lifecycle method
		// relies on these fields being non-null.
		findImageViews();
		findLayoutViews();

		// Created once here; updateFeatureList clears and refills them on every rebuild instead of
		// replacing them.
		featuresKey = new ArrayList<>();
		CallfeatureList = new ArrayList<>();
		mList = new ArrayList<>();

		showPreviewIcon = findViewById(R.id.showPreviewIcon);
		showPreviewText = findViewById(R.id.showPreviewText);
		showPreviewLayout = findViewById(R.id.showPreview);
		switchCameraLayout = findViewById(R.id.switch_camera);
		stopVideoLayout = findViewById(R.id.stop_video);

		// In Lanvilio mode the switch camera row is hidden, so the stop video row gets the
		// background meant for the menu's first row.
		if(applicationContext.isLanvilioModeEnabled()){
			switchCameraLayout.setVisibility(View.GONE);
			stopVideoLayout.setBackgroundResource(R.drawable.bg_call_popup_menu_first_row);
		}

		// Registers this activity for the twelve keypad buttons; the default branch of onClick
		// looks their ids up in the same map to find the digit.
		mappingObject = setKeyToValue();
		for (int buttonId : mappingObject.keySet()) {
			((ImageView) findViewById(buttonId)).setOnClickListener(this);
		}

		// Created here but only enabled by startFragment when the video fragment is shown.
		if(mOrientationHelper == null){
			mOrientationHelper = new LocalOrientationEventListener(this);
		}
		// The runnable hides the control bars, the dial info and the pop-up menu for video. It
		// only acts while facilityBarHiddenOnTap is false, then sets the flag so setOnTapView
		// knows to bring the bars back, and switches the window to full screen.
		viewHandler = new Handler();
		viewDisappearRunnable = new Runnable() {

			@Override
			public void run() {
				if(!facilityBarHiddenOnTap) {
					mCallFacilityOneLayout.setVisibility(View.INVISIBLE);
					mCallFacilityTwoLayout.setVisibility(View.INVISIBLE);
					mCallFacilityThreeLayout.setVisibility(View.INVISIBLE);
					mCallMoreLayout.setVisibility(View.GONE);
					mCallButtonLayout1.setVisibility(View.INVISIBLE);
					mVideoCameraIcon.setVisibility(View.GONE);
					mCallOutgoingLayout.setVisibility(View.INVISIBLE);
					videoButtonCustomLayout.setVisibility(View.INVISIBLE);
					mOneTouchXfer.setVisibility(View.GONE);
					Log.d(debugTag, "viewDisappearRunnable2 executed");
					facilityBarHiddenOnTap = true;
					CallActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					CallActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
			}
		};

		// Restores the last angle so the orientation listener does not resend an unchanged
		// rotation after the activity is recreated.
		if (savedInstanceState != null) {
			mLastPhoneAngle = savedInstanceState.getInt(phoneAngle);
		}

		// In Lanvilio mode an intent carrying FromTransferKey=true starts the transfer flow
		// straight away through sendTransferEvents.
		if (applicationContext.isLanvilioModeEnabled()) {
			Intent intent = getIntent();
			if (intent != null && intent.hasExtra("FromTransferKey")) {
				if(getIntent().getBooleanExtra("FromTransferKey", false)){
					sendTransferEvents();
				}
			}
		}

		// Lets an incoming call show over the lock screen. API 27+ uses the activity methods, API
		// 26 combines requestDismissKeyguard with window flags, and older releases rely on window
		// flags including FLAG_DISMISS_KEYGUARD.
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if(keyguardManager != null && keyguardManager.isKeyguardLocked()){
			Log.d(debugTag, "onCreate() called keyguardManager");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
				setTurnScreenOn(true);
				setShowWhenLocked(true);
				keyguardManager.requestDismissKeyguard(this, null);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				keyguardManager.requestDismissKeyguard(this, null);
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			} else {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
								WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
								WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the last phone angle across recreation; onCreate reads it back under the same key.
		outState.putInt(phoneAngle, mLastPhoneAngle);
        outState.putBoolean("callKeypadOpened",mCallKeypadLayout.isShown());
    }

	@Override
	public void onResume() {
		super.onResume();
		Log.d(debugTag, "onResume() method");

		// Makes this activity the controller's message target; onPause sets it back to null, so
		// status messages only arrive here while the activity is in the foreground.
		applicationContext.setCallback(this);
		// When the controller's shouldGoInStartUp flag is set the screen closes right away and
		// nothing is rebuilt.
		if (ApplicationController.shouldGoInStartUp) {
			finish();
		} else {
			// Order matters: close the keypad, hide every bar, rebuild the view for the current
			// call state, then refresh the speaker icon. TYPE_NULL keeps the soft keyboard away
			// from the dial bar, which only receives digits from the on-screen keypad.
			closeKeypadView();
			setVisibilityOfLayout();
			checkCallState();
			setSpeakerImage();
			mEditText.setInputType(InputType.TYPE_NULL);

			// Drops a feature list dialog left open from before the pause, since its labels may no
			// longer match the call's facilities.
			if(featureListAlertDialog != null && featureListAlertDialog.isShowing()){
				featureListAlertDialog.dismiss();
				featureListAlertDialog = null;
			}
			// The second-call bar is only shown when there are two or more calls.
			if (applicationContext.callList.size() >= 2) {
				checkMoreCalls();
			}

			// If the sensor is covered when the screen returns, the proximity rules are applied
			// again at once instead of waiting for the next sensor change.
			if (applicationContext.getProximityStatus()) {
				receiveSensorChangedEvent();
			}
		}
	}

	/**
	 * Starts a transfer from the first call when a hardware transfer key is used or the activity
	 * was started for it. Nothing happens during an audio/video switch. Code 83 goes through
	 * matchText (TRANSFER, possibly via the held-call choice) and takes priority over 98
	 * (TRANSFER_COMPLETE).
	 */
	private void sendTransferEvents(){
		if(applicationContext.callList != null && applicationContext.callList.size() > 0 && !ApplicationController.audioVideoSwitch){
			CallData callData = applicationContext.callList.get(0);
			if(callData.facilityList != null && callData.facilityList.size() > 0){
				if(callData.facilityList.contains(83)){
					matchText(String.valueOf(83));
				}else if(callData.facilityList.contains(98)){
					matchText(String.valueOf(98));
				}
			}
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		Log.d(debugTag, "onPause() method");
		// Cancels a pending show timer so it cannot fire while the activity is paused.
		if (viewVisibleTimer != null) {
			viewVisibleTimer.cancel();
			viewVisibleTimer = null;
		}
		// Releases the proximity wake lock so the screen is not left off when another screen takes
		// over; errors are only logged.
		try {
			if(applicationContext != null) {
				applicationContext.releaseProximityWakeLock();
			}
		}
		catch (Exception e) {
			Log.e(debugTag, "" + e);
		}
		// Detaches this activity as the controller's callback; onResume sets it again.
		applicationContext.setCallback(null);
	}

	@Override
	public void onDestroy() {
		Log.d(debugTag, "onDestroy() method");
		// Teardown: release the wake lock, stop orientation reports, close the feature list and
		// remove the pending hide runnable before the references are dropped.
		if(applicationContext != null) {
			applicationContext.releaseProximityWakeLock();
		}

		if(mOrientationHelper != null){
			mOrientationHelper.disable();
			mOrientationHelper = null;
		}

		if(featureListAlertDialog != null && featureListAlertDialog.isShowing()){
			featureListAlertDialog.dismiss();
			featureListAlertDialog = null;
		}

		if(viewHandler != null && viewDisappearRunnable != null){
			viewHandler.removeCallbacks(viewDisappearRunnable);
		}
		viewDisappearRunnable = null;
		viewHandler = null;
		// applicationContext is null from here on; getApplicationController returns null after
		// this.
		applicationContext = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Outside Lanvilio mode a volume key press silences the ringtone; the event still goes to
		// super so the volume changes as usual.
		if (!applicationContext.isLanvilioModeEnabled() && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			applicationContext.mediaHandler.stopRing();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Dispatches the controller's message codes on the main thread. Unknown codes are ignored,
		// and true is returned for every message.
		switch (msg.what) {
			// Ending: clear the low bandwidth flag and any open video request dialog, finish, then
			// pass END_CALL to processCallEvent rather than sendSipEvent.
			case AppConstants.MSG_FINISH:
				ApplicationController.isLowBandwidth = false;

				if (videoReqAlertDialog != null) {
					videoReqAlertDialog.dismiss();
					videoReqAlertDialog = null;
				}

				finish();
				Event event = new Event(EventType.END_CALL);
				applicationContext.processCallEvent(event);
				break;
			// Full rebuild after a call status change. The held-call and permission dialogs are
			// closed because the choices they offer may no longer hold.
			case AppConstants.MSG_CALL_STATUS_ACTION:
				closeKeypadView();
				setVisibilityOfLayout();
				checkCallState();
				if (applicationContext.callList.size() >= 2) {
					checkMoreCalls();
				}
				if (heldCallListAlertDialog != null && heldCallListAlertDialog.isShowing()) {
					heldCallListAlertDialog.dismiss();
					heldCallListAlertDialog = null;
				}
				if (permissionDialog != null && permissionDialog.isShowing()) {
					permissionDialog.dismiss();
					permissionDialog = null;
				}
				break;
			// Facility changes only need the feature buttons rebuilt, not the whole layout.
			case AppConstants.MSG_UPDATE_CALL_FACILITY:
				updateFeatureList();
				break;
			// Sent when a media switch has settled. If the call was audio (callMediaType 0) and
			// the SDP still has no video, the video request was turned down. If it was video and
			// both the current SDP and the SDP captured at tap time carry video, the audio request
			// was turned down. lockGUI then applies the current switch flag and the view is
			// rebuilt.
			case AppConstants.MSG_UNLOCK_GUI:
				if (applicationContext.callList.size() != 0) {
					short sdpType = applicationContext.getSessionSdp();
					if(callMediaType == 0){
						if (sdpType == AppConstants.SDP_NO_VIDEO) {
							Toast.makeText(CallActivity.this, R.string.video_request_is_rejected, Toast.LENGTH_SHORT).show();
						}
					}else{
						if (sdpType != AppConstants.SDP_NO_VIDEO && callOldSDPType != AppConstants.SDP_NO_VIDEO) {
							Toast.makeText(CallActivity.this, R.string.audio_request_is_rejected, Toast.LENGTH_SHORT).show();
						}
					}
				}
				lockGUI();
				checkCallState();
				break;
			// The far end switched media: an audio call gets the audio fragment, a video call gets
			// the accept or reject dialog.
			case AppConstants.MSG_REMOTE_SWITCHED_CALL:
				if (applicationContext.callList.size() > 0) {
					CallData callData = applicationContext.callList.get(0);
					short sdptype = applicationContext.getSessionSdp();
					if (callData.callMode == 0) {
						startFragment(callData.callMode, sdptype);
					}else {
						showAVSwitchDialog();
					}
				}
				break;
			// The controller supplies the permission text in the "msg_string" extra; an empty
			// message shows nothing.
			case AppConstants.MSG_DISPLAY_PERMISSION_ALERT:
				Bundle bundle = msg.getData();
				String message = bundle.getString("msg_string");
				if (!TextUtils.isEmpty(message)) {
					Utils.askCustomPermissionDialog(CallActivity.this, message);
				}
				break;
			// Remote media stopping is expected during remote hold, so the toast is only shown in
			// other states.
			case AppConstants.MSG_REMOTE_RTP_STOPPED:
				if (applicationContext.callList.size() != 0) {
					CallData callData = applicationContext.callList.get(0);
					if (callData.callState != AppConstants.CALL_STATE_RHOLD) {
						Toast.makeText(CallActivity.this, R.string.remote_rtp_stopped, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case AppConstants.MSG_SDP_UPDATED:
				handleSDPUpdate();
				break;
			case AppConstants.MSG_LOCK_GUI:
				lockGUI();
				break;
			// The controller sends elapsed seconds under "call_time"; the value is stored and
			// shown only once the call's speechTimerFlag is set. For example 125 becomes "02 : 05"
			// and 3725 becomes 1 h, 2 min, 5 s, shown as "01 : 02 : 05". Under an hour only
			// minutes and seconds are shown, so 42 shows "00 : 42".
			case AppConstants.MSG_UPDATE_CALL_TIMER:
				if (applicationContext.callList.size() != 0) {
					CallData callData = applicationContext.callList.get(0);
					Bundle data = msg.getData();
					Long callTime = data.getLong("call_time");
					if (callData.speechTimerFlag != 0) {
						callData.speechTimerValue = callTime;
						long callSeconds = callData.speechTimerValue;
						long hours = callSeconds / 3600;
						long minutes = (callSeconds % 3600) / 60;
						long seconds = (callSeconds % 60);

						if (hours == 0 && minutes == 0)
							mCallTimerText.setText(String.format("%s : %s", String.format(Locale.ENGLISH, "%02d", minutes), String.format(Locale.ENGLISH, "%02d", seconds)));
						else if (hours == 0 && minutes > 0)
							mCallTimerText.setText(String.format("%s : %s", String.format(Locale.ENGLISH, "%02d", minutes), String.format(Locale.ENGLISH, "%02d", seconds)));
						else if (hours > 0)
							mCallTimerText.setText(String.format("%s : %s : %s", String.format(Locale.ENGLISH, "%02d", hours), String.format(Locale.ENGLISH, "%02d", minutes), String.format(Locale.ENGLISH, "%02d", seconds)));
					}
				}
				break;
			case AppConstants.MSG_SPEAKER_IMAGE_UPDATE:
				setSpeakerImage();
				break;
			case AppConstants.MSG_BANDWIDTH_REPORT:
				displayBandwidthNotification();
				break;
			// Sent by ViewVisibleTimerTask a second after the sensor is uncovered; releasing the
			// wake lock turns the screen back on.
			case AppConstants.MSG_VISIBLE_CALL_SCREEN_VIEW:
				try {
					if (applicationContext != null) {
						applicationContext.releaseProximityWakeLock();
					}
				} catch (Exception e) {
					Log.e(debugTag, "" + e);
				}
				break;
			case AppConstants.MSG_PROXIMITY_CHANGE_EVENT:
				this.receiveSensorChangedEvent();
				break;
			// The pending remote switch request went away, so its dialog is closed.
			case AppConstants.MSG_REMOVE_SWITCH_NOTIFICATION:
				if (videoReqAlertDialog != null){
					videoReqAlertDialog.dismiss();
					videoReqAlertDialog = null;
				}
				break;
			// The preview toggle is shown only when a camera exists and the first call is a video
			// call, and it is set to match that call's preview state; otherwise it is hidden. The
			// view is rebuilt either way.
			case AppConstants.MSG_CAMERA_DEVICES_CHANGED: // called when camera is initialized
				Log.d(debugTag,"handleMessage: MSG_CAMERA_DEVICES_CHANGED Lanvilio Mode");
				if (applicationContext.isCameraAvailable() && applicationContext.callList.size() > 0){
					CallData callData = applicationContext.callList.get(0);
					if (callData != null && callData.callMode == 1){
						showPreviewLayout.setVisibility(View.VISIBLE);
						showPreviewIconText(callData.showPreviewOn);
					}
				}else
					showPreviewLayout.setVisibility(View.GONE);
				checkCallState();
				break;
		}
		return true;
	}


	@Override
	public void onClick(View v) {
		// Handles the buttons registered in findImageViews and onCreate; the result of
		// sendSipEvent is only acted on for one-touch transfer.
		int id = v.getId();
		Boolean result;
		Event event;
		String strTag;
		switch (id) {
			// Rejects the first call. Feature 95 is attached only when that call is incoming;
			// otherwise REJECT_IC_CALL is sent with position 0 and no feature.
			case R.id.call_reject_image1:
			case R.id.call_reject_image3: {
				if (applicationContext.callList == null || applicationContext.callList.size() == 0)
					return;
				CallData callData = applicationContext.callList.get(0);
				EventData eventData = new EventData();
				eventData.callPosition = 0;
				if (callData.callState == AppConstants.CALL_STATE_IC)
					eventData.feature = 95;
				event = new Event(EventType.REJECT_IC_CALL);
				event.setEventData(eventData);
				result = applicationContext.sendSipEvent(event, true);
				break;
			}
			// Answering is refused while a cellular call is present. callMediaType is stored so a
			// later MSG_UNLOCK_GUI can tell what was requested; processTapEvent receives call
			// position 0 and mode 0 (audio).
			case R.id.call_audio_answer1:
			case R.id.call_answer_image3:
				if(applicationContext.isCellularCallPresent){
					Toast.makeText(CallActivity.this, R.string.alert_cellular_call_answer, Toast.LENGTH_SHORT).show();
					return;
				}
				callMediaType = 0;
				applicationContext.processTapEvent(0,0);
				break;
			// Same as audio answer, but with mode 1 so the call is answered with video.
			case R.id.call_video_answer1:
				if(applicationContext.isCellularCallPresent){
					Toast.makeText(CallActivity.this, R.string.alert_cellular_call_answer, Toast.LENGTH_SHORT).show();
					return;
				}
				callMediaType = 1;
				applicationContext.processTapEvent(0,1);
				break;
			// The keypad is closed first. A "90" tag sends RELEASE through matchText; any other
			// tag sends a plain END_CALL.
			case R.id.end_call_button:
				closeKeypadView();
				strTag = (String) mCallEnd.getTag();
				if (strTag.equals("90")) {
					matchText(strTag);
				} else {
					event = new Event(EventType.END_CALL);
					result = applicationContext.sendSipEvent(event, true);
				}
				break;
			// Opens PhoneActivity on its first tab so the user can start another call.
			case R.id.add_call_button: {
				Intent intent = new Intent(CallActivity.this, PhoneActivity.class);
				intent.putExtra("CurrentTab", 0);
				startActivity(intent);
				break;
			}
			// Toggles the dial keypad. Hiding it during an active video call re-arms the 5000 ms
			// bar-hide timer and hands taps back to the video fragment. Showing it clears the dial
			// bar, cancels the pending hide so the bars stay up, and stops the fragment's own tap
			// handling.
			case R.id.keypad_button:
				if (applicationContext.callList.size() != 0) {
					CallData callData1 = applicationContext.callList.get(0);
					int sdpType = applicationContext.getSessionSdp();
					if (mCallKeypadLayout.isShown()) {
						mCallKeypad.setImageResource(R.drawable.ic_call_keypad);
						mCallKeypadLayout.setVisibility(View.INVISIBLE);

						if (callData1.callMode == 1 && (sdpType == AppConstants.SDP_VIDEO_RECVONLY || sdpType == AppConstants.SDP_VIDEO_SENDONLY || sdpType == AppConstants.SDP_VIDEO_SENDRECV)) {
							viewHandler.postDelayed(viewDisappearRunnable, 5 * 1000);
							videoCallFragment.enableViewHandler(true);
						}
					} else {
						mCallKeypadLayout.setVisibility(View.VISIBLE);
						mEditText.setText("");
						mCallKeypad.setImageResource(R.drawable.ic_call_keypad_hide);

						viewHandler.removeCallbacks(viewDisappearRunnable);
						if (callData1.callMode == 1 && (sdpType == AppConstants.SDP_VIDEO_RECVONLY || sdpType == AppConstants.SDP_VIDEO_SENDONLY || sdpType == AppConstants.SDP_VIDEO_SENDRECV))
							videoCallFragment.enableViewHandler(false);
					}
				}
				break;
			case R.id.speaker_button:
				if(applicationContext.isLanvilioModeEnabled()){
					showSpeechPathDialogOptionsForLanvilio();
				}else {
					Boolean speakerState = applicationContext.isSpeakerphoneOn();
					Log.d(debugTag, "BLUETOOTH STATE = " + applicationContext.isBluetoothScoOn() + " SPEAKER STATE = " + speakerState);
					// With Bluetooth available the user picks a route from a dialog. Without it,
					// the button goes straight to route 3 when headphones are connected or the
					// speaker is on, and to route 1 otherwise.
					if (applicationContext.canBluetoothAvailable()) {
						// The dialog preselects the current route by position: 2 speaker, 0
						// Bluetooth, 1 handset, matching the order that
						// showSpeechPathDialogOptions handles.
						if (speakerState) {
							showSpeechPathDialogOptions(2);
						} else if (applicationContext.isBluetoothScoOn()) {
							showSpeechPathDialogOptions(0);
						} else {
							showSpeechPathDialogOptions(1);
						}
					} else {
						if (applicationContext.isHeadPhoneConnected() || speakerState) {
							applicationContext.setAudioRoute(AppConstants.ROUTE_HANDSET, true, true);
						} else {
							applicationContext.setAudioRoute(AppConstants.ROUTE_SPEAKER, true, true);
						}
					}
				}
				break;
			case R.id.mute_button:
				// State 80 sends MUTE and any other value sends UNMUTE; with state 0 the button is
				// disabled by displayCallFeatures, so that path is not reached from the screen.
				if (mCallMuteState == 80) {
					event = new Event(EventType.MUTE);
					result = applicationContext.sendSipEvent(event, true);
				} else {
					event = new Event(EventType.UNMUTE);
					result = applicationContext.sendSipEvent(event, true);
				}
				break;
			// The single-button bar. Codes 51, 53 and 86 send their events directly. Codes 67, 92
			// and 94, which checkCallState and displayFeatureButton put on this button for rejoin
			// and unhold, are sent as TAP_EVENT with the call's mode. All other codes go to
			// matchText. The tag always holds a numeric string, so parsing it succeeds before the
			// call list check.
			case R.id.first_button1: {
				strTag = (String) mCallFeatureOne.getTag();
				int feature = Integer.valueOf(strTag);
				if (applicationContext.callList.size() == 0)
					return;
				CallData callData = applicationContext.callList.get(0);
				switch (feature) {
					case 51:
						event = new Event(EventType.AUTO_CALL_BACK);
						result = applicationContext.sendSipEvent(event, true);
						break;
					case 53:
						event = new Event(EventType.AUTO_REDIAL);
						result = applicationContext.sendSipEvent(event, true);
						break;
					case 86:
						event = new Event(EventType.SNOOZE_ACKNOWLEDGE);
						result = applicationContext.sendSipEvent(event, true);
						break;
					case 67:
					case 92:
					case 94:
						EventData eventData1 = new EventData();
						eventData1.callPosition = 0;
						eventData1.feature = feature;
						eventData1.callMode = callData.callMode;
						event = new Event(EventType.TAP_EVENT);
						event.setEventData(eventData1);
						result = applicationContext.sendSipEvent(event, true);
						break;
					default:
						matchText(strTag);
						break;
				}
				break;
			}
			// The first button of the two-button bar sends call back and redial directly; every
			// other code goes through matchText.
			case R.id.first_button2: {
				strTag = (String) mCallFeatureTwo1.getTag();
				int facility = Integer.valueOf(strTag);
				switch (facility) {
					case 51:
						event = new Event(EventType.AUTO_CALL_BACK);
						result = applicationContext.sendSipEvent(event, true);
						break;
					case 53:
						event = new Event(EventType.AUTO_REDIAL);
						result = applicationContext.sendSipEvent(event, true);
						break;
					default:
						matchText(strTag);
						break;
				}
				break;
			}
			// The remaining bar buttons have no special cases and always go through matchText.
			case R.id.first_button3:
				strTag = (String) mCallFeatureThree1.getTag();
				matchText(strTag);
				break;
			case R.id.second_button2:
				strTag = (String) mCallFeatureTwo2.getTag();
				matchText(strTag);
				break;
			case R.id.second_button3:
				strTag = (String) mCallFeatureThree2.getTag();
				matchText(strTag);
				break;
			case R.id.third_button3:
				strTag = (String) mCallFeatureThree3.getTag();
				matchText(strTag);
				break;
			// The overflow list opens only when getfeaturesStringKey produced at least one label.
			case R.id.call_feature_button:
				if (mList.size() != 0) {
					showDialogOptions();
				}

				break;
			// Ignored during a switch or with no call. Mode and SDP are captured for
			// MSG_UNLOCK_GUI. A video call with video SDP opens the pop-up menu, unless the far
			// end's switch request is still pending. Any other call asks to upgrade with
			// AUDIO_TO_VIDEO_SWITCH.
			case R.id.video_on_off_button: {
				if (ApplicationController.audioVideoSwitch)
					return;
				if (applicationContext.callList.size() == 0)
					return;
				CallData callData = applicationContext.callList.get(0);
				short sdpType = applicationContext.getSessionSdp();
				Log.d(debugTag,"callmode == " + callData.callMode);
				Log.d(debugTag,"sdp type = " + sdpType);
				callMediaType = callData.callMode;
				callOldSDPType = sdpType;
				if (callData.callMode == 1 && (sdpType == AppConstants.SDP_VIDEO_RECVONLY || sdpType == AppConstants.SDP_VIDEO_SENDONLY || sdpType == AppConstants.SDP_VIDEO_SENDRECV)) {
					if (!ApplicationController.remoteSwitchPending) {
						showMenu();
					}
				} else {
					event = new Event(EventType.AUDIO_TO_VIDEO_SWITCH);
					result = applicationContext.sendSipEvent(event, true);
				}
				break;
			}
			// Sends feature 108 with the number stored under "fixed_transfer_number" (empty if
			// unset). If sendSipEvent reports failure the button's enabled state is set again from
			// isOneTouchTransferPresent, the opposite of that flag.
			case R.id.one_touch_xfer: {
				event = new Event(EventType.ONE_TOUCH_TRANSFER);
				EventData eventData = new EventData();
				eventData.feature = 108;
				eventData.calledPartyNumber = ApplicationController.sharedPreference.getString("fixed_transfer_number","");
				event.setEventData(eventData);
				result = applicationContext.sendSipEvent(event, true);
				if(!result){
					if(ApplicationController.isOneTouchTransferPresent){
						OsCompatibility.setImageEnabled(mOneTouchXfer,false);
					}else {
						OsCompatibility.setImageEnabled(mOneTouchXfer,true);
					}
				}
				break;
			}
			// Keypad digits: a KeyEvent built from the mapped key code yields its character
			// through getNumber (KEYCODE_POUND gives '#'). The character is shown in the dial bar
			// and sent to the controller as a DTMF digit.
			default:
				if (mappingObject.containsKey(id)) {
					int keyCode = mappingObject.get(id);
					KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
					char number = keyEvent.getNumber();
					mEditText.append(String.valueOf(number));
					applicationContext.sendDigit(String.valueOf(number));
				}
				break;
		}
	}

	/**
	 * Chooses what the proximity sensor does for the first call. For dialling, incoming and held
	 * states it does nothing at all. For a connected video call, an open dialog, Bluetooth SCO or
	 * speaker audio it releases the wake lock. Otherwise a covered sensor acquires the lock, and
	 * an uncovered one starts a one-second timer whose message releases it.
	 */
	private void receiveSensorChangedEvent() {
		if (applicationContext == null)
			return;
		Log.d(debugTag, "isProximitySensorBlocked = " + applicationContext.getProximityStatus());
		if (applicationContext.callList.size() == 0)
			return;
		CallData callData = applicationContext.callList.get(0);
		// In these states the lock is neither acquired nor released, so whatever state it is in
		// stays as it is.
		switch (callData.callState) {
			case AppConstants.CALL_STATE_DIAL:
			case AppConstants.CALL_STATE_IC:
			case AppConstants.CALL_STATE_HOLD:
			case AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD:
			case AppConstants.CALL_STATE_TRUNK_ACCESS:
			case AppConstants.CALL_STATE_DIAL_OFFLINE:
			case AppConstants.CALL_STATE_TRUNK_ACCESS_OFFLINE:
			case AppConstants.CALL_STATE_CONFERENCE_HOLD:
				Log.d(debugTag, "Ignore proximity event for call state = " + callData.callState);
				return;
			default:
				if (callData.callState == AppConstants.CALL_STATE_MATURE && callData.callMode == 1) {
					Log.d(debugTag, "Ignore proximity event for video call.");
					if (applicationContext != null) {
						applicationContext.releaseProximityWakeLock();
					}
					return;
				}
				if (featureListAlertDialog != null && featureListAlertDialog.isShowing()) {
					Log.d(debugTag, "Ignore proximity event,  featureListAlertDialog is opened.");
					if (applicationContext != null) {
						applicationContext.releaseProximityWakeLock();
					}
					return;
				}
				if (mAlertDialog != null && mAlertDialog.isShowing()) {
					Log.d(debugTag, "Ignore proximity event,  mAlertDialog is opened.");
					if (applicationContext != null) {
						applicationContext.releaseProximityWakeLock();
					}
					return;
				}
				if (heldCallListAlertDialog != null && heldCallListAlertDialog.isShowing()) {
					Log.d(debugTag, "Ignore proximity event,  heldCallListAlertDialog is opened.");
					if (applicationContext != null) {
						applicationContext.releaseProximityWakeLock();
					}
					return;
				}
				if (permissionDialog != null && permissionDialog.isShowing()) {
					Log.d(debugTag, "Ignore proximity event,  permissionDialog is opened.");
					if (applicationContext != null) {
						applicationContext.releaseProximityWakeLock();
					}
					return;
				}
				if (applicationContext.canBluetoothAvailable()) {
					if (applicationContext.isBluetoothScoOn()) {
						Log.d(debugTag, "Ignore proximity event,  Speech path on Bluetooth device.");
						if (applicationContext != null) {
							applicationContext.releaseProximityWakeLock();
						}
						return;
					}
				}

				boolean speakerState = applicationContext.isSpeakerphoneOn();
				Log.d(debugTag, "Before - receiveSensorChangedEvent. speakerState = " + speakerState);
				// A saved speaker route counts even if the speakerphone is not on yet, since
				// holding the phone to the ear is not expected then.
				if (speakerState || ApplicationController.USER_SAVED_ROUTE == AppConstants.ROUTE_SPEAKER) {
					if (applicationContext != null) {
						applicationContext.releaseProximityWakeLock();
					}
					return;
				}
				// Covered: the pending show timer is cancelled first so it cannot release the lock
				// just after it is acquired.
				if (applicationContext.getProximityStatus()) {
					Log.d(debugTag, "Hide notification bar and call screen.");
					if (viewVisibleTimer != null) {
						viewVisibleTimer.cancel();
						viewVisibleTimer = null;
					}
					if (applicationContext != null) {
						applicationContext.acquireProximityWakeLock();
					}
				} else {
					Log.d(debugTag, "Show notification bar and call screen.");
					// Uncovered: at most one timer runs at a time. ViewVisibleTimerTask cancels
					// its own timer after the first run, so the fixed-rate schedule fires only
					// once, 1000 ms after the sensor is uncovered. Timer(false) runs on a
					// non-daemon thread.
					if (viewVisibleTimer == null) {
						viewVisibleTimer = new Timer(false);
						viewVisibleTimer.scheduleAtFixedRate(new ViewVisibleTimerTask(), 1000, 1000);
					}
				}
		}
	}

	/**
	 * Handles taps on the second-call bar and the conference icon. During an audio/video switch
	 * only rejecting the second call is allowed; everything else shows a toast.
	 */
	public void launchActivity(View view) {
		int id = view.getId();
		Log.d(debugTag, "view id = " + id);
		if (ApplicationController.audioVideoSwitch && id != R.id.call_reject_image2) {
			Toast.makeText(CallActivity.this, R.string.cannot_serve_req, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent;
		switch (id) {
			// Rejects the call at position 1, attaching feature 95 only when that call is
			// incoming.
			case R.id.call_reject_image2:
				if (applicationContext.callList.size() > 1) {
					CallData callData = applicationContext.callList.get(1);
					EventData eventData = new EventData();
					eventData.callPosition = 1;
					if (callData.callState == AppConstants.CALL_STATE_IC)
						eventData.feature = 95;
					Event event = new Event(EventType.REJECT_IC_CALL);
					event.setEventData(eventData);
					applicationContext.sendSipEvent(event, true);
				}
				break;
			// With exactly two calls, the answer buttons pick audio or video, and tapping the bar
			// itself uses the second call's own mode; the tap goes to position 1. With more than
			// two calls the bar opens CallDetailActivity, reordered to the front instead of
			// stacked again.
			case R.id.call_audio_answer_image2:
			case R.id.call_video_answer_image2:
			case R.id.call_more_call_layout:
				if (applicationContext.callList.size() == 2) {
					if(applicationContext.isCellularCallPresent){
						Toast.makeText(CallActivity.this, R.string.alert_cellular_call_answer, Toast.LENGTH_SHORT).show();
						return;
					}
					if (id == R.id.call_audio_answer_image2) {
						callMediaType = 0;
					}else if (id == R.id.call_video_answer_image2) {
						callMediaType = 1;
					}else {
						callMediaType = applicationContext.callList.get(1).callMode;
					}
					applicationContext.processTapEvent(1, callMediaType);
				} else if (applicationContext.callList.size() > 2) {
					intent = new Intent(CallActivity.this, CallDetailActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
				break;
			// Conference details open only when a conference list exists and the first call is not
			// a held conference.
			case R.id.call_conference_image:
				if (applicationContext.confCallList.size() != 0 && applicationContext.callList.size() != 0 && applicationContext.callList.get(0).callState != AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD
						&& applicationContext.callList.get(0).callState != AppConstants.CALL_STATE_CONFERENCE_HOLD) {
					intent = new Intent(CallActivity.this, ConfDetailActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Binds the call control buttons and registers this activity as their click handler; the end
	 * button starts with the "end" tag.
	 */
	private void findImageViews() {
		mCallFeatureOne = (ImageView) findViewById(R.id.first_button1);
		mCallFeatureOne.setOnClickListener(this);
		mCallFeatureTwo1 = (ImageView) findViewById(R.id.first_button2);
		mCallFeatureTwo1.setOnClickListener(this);
		mCallFeatureTwo2 = (ImageView) findViewById(R.id.second_button2);
		mCallFeatureTwo2.setOnClickListener(this);
		mCallFeatureThree1 = (ImageView) findViewById(R.id.first_button3);
		mCallFeatureThree1.setOnClickListener(this);
		mCallFeatureThree2 = (ImageView) findViewById(R.id.second_button3);
		mCallFeatureThree2.setOnClickListener(this);
		mCallFeatureThree3 = (ImageView) findViewById(R.id.third_button3);
		mCallFeatureThree3.setOnClickListener(this);
		mAddCall = (ImageView) findViewById(R.id.add_call_button);
		mAddCall.setOnClickListener(this);
		mCallKeypad = (ImageView) findViewById(R.id.keypad_button);
		mCallKeypad.setOnClickListener(this);
		mCallEnd = (ImageView) findViewById(R.id.end_call_button);
		mCallEnd.setOnClickListener(this);
		mCallEnd.setTag(endButtonTag);
		mCallSpeaker = (ImageView) findViewById(R.id.speaker_button);
		mCallSpeaker.setOnClickListener(this);
		mCallMute = (ImageView) findViewById(R.id.mute_button);
		mCallMute.setOnClickListener(this);
		mCallFeature = (ImageView) findViewById(R.id.call_feature_button);
		mCallFeature.setOnClickListener(this);
		mCallAnswer1 = (ImageView) findViewById(R.id.call_audio_answer1);
		mCallAnswer1.setOnClickListener(this);
		mCallVideoAnswer1 = (ImageView) findViewById(R.id.call_video_answer1);
		mCallVideoAnswer1.setOnClickListener(this);
		mCallReject1 = (ImageView) findViewById(R.id.call_reject_image1);
		mCallReject1.setOnClickListener(this);
		mCallAnswer3 = (ImageView) findViewById(R.id.call_answer_image3);
		mCallAnswer3.setOnClickListener(this);

		mCallReject3 = (ImageView) findViewById(R.id.call_reject_image3);
		mCallReject3.setOnClickListener(this);
		mEditText = (EditText) findViewById(R.id.call_dial_bar);
		mCallTimerText = (TextView) findViewById(R.id.call_timer_text);
		mVideoCameraIcon = (ImageView) findViewById(R.id.video_on_off_button);
		mVideoCameraIcon.setOnClickListener(this);
		mOneTouchXfer = (ImageView) findViewById(R.id.one_touch_xfer);
		mOneTouchXfer.setOnClickListener(this);

	}

	/**
	 * Binds the bars and layouts that setVisibilityOfLayout resets and checkCallState shows again
	 * according to state.
	 */
	private void findLayoutViews() {
		mCallLayout = (RelativeLayout) findViewById(R.id.call_screen_layout);
		mCallMoreLayout = (RelativeLayout) findViewById(R.id.call_more_call_layout);
		mCallConferenceLayout = (LinearLayout) findViewById(R.id.call_conference_layout);
		mCallOutgoingLayout = (LinearLayout) findViewById(R.id.call_outgoing_layout);
		mCallIncomingLayout = (LinearLayout) findViewById(R.id.call_incoming_layout);
		mCallFacilityOneLayout = (LinearLayout) findViewById(R.id.call_facility_one_layout);
		mCallFacilityTwoLayout = (LinearLayout) findViewById(R.id.call_facility_two_layout);
		mCallFacilityThreeLayout = (LinearLayout) findViewById(R.id.call_facility_three_layout);
		mCallKeypadLayout = (LinearLayout) findViewById(R.id.call_keypad_layout);
		mCallButtonLayout1 = (LinearLayout) findViewById(R.id.call_button_layout1);
		mCallButtonLayout3 = (LinearLayout) findViewById(R.id.call_button_layout3);
		mCallButtonLayout2WithVideoButton = (LinearLayout) findViewById(R.id.call_button_layout2_with_video_button);
		videoButtonCustomLayout = (LinearLayout) findViewById(R.id.video_button_custom_layout);
		mPoorNwQualityText = (TextView) findViewById(R.id.network_quality);
	}

	/**
	 * Order matters: clear the three lists, let displayCallFeatures move bar codes into
	 * featuresKey, label what is left for the overflow list, draw the bar, then apply the switch
	 * lock. Labelling before the split would also list codes that end up on the bar.
	 */
	private void updateFeatureList() {
		featuresKey.clear();
		CallfeatureList.clear();
		mList.clear();
		Log.d(debugTag, "ApplicationController.isOneTouchTransferPresent in updateFeature: " + ApplicationController.isOneTouchTransferPresent);
		displayCallFeatures();
		getfeaturesStringKey();
		displayFeatureButton();
		lockGUI();
	}

	/**
	 * In Lanvilio mode the icon follows the current voice channel, and a channel missing from
	 * mapChannelToAudioRouteIcon leaves it unchanged. Otherwise it shows speaker, Bluetooth or
	 * phone when Bluetooth is available, and a pressed or normal speaker icon when it is not.
	 */
	private void setSpeakerImage() {
		if (applicationContext.isLanvilioModeEnabled()) {
			int currentChannel = applicationContext.getCurrentVoiceChannel();
			if (mapChannelToAudioRouteIcon.containsKey(currentChannel)) {
				mCallSpeaker.setImageResource(mapChannelToAudioRouteIcon.get(currentChannel));
			}
		} else {
			Boolean speakerState = applicationContext.isSpeakerphoneOn();
			if (applicationContext.canBluetoothAvailable()) {
				if (speakerState) {
					mCallSpeaker.setImageResource(R.drawable.ic_routing_speaker);
				} else if (applicationContext.isBluetoothScoOn()) {
					mCallSpeaker.setImageResource(R.drawable.ic_routing_bluetooth);
				} else {
					mCallSpeaker.setImageResource(R.drawable.ic_routing_phone);
				}
			} else {
				if (speakerState) {
					mCallSpeaker.setImageResource(R.drawable.ic_call_speaker_pressed);
				} else {
					mCallSpeaker.setImageResource(R.drawable.ic_call_speaker_normal);
				}
			}
		}
	}

	/**
	 * While ApplicationController.audioVideoSwitch is set, every call control and the visible
	 * feature bar are disabled. Once it is cleared only the video, overflow, one-touch and bar
	 * buttons are re-enabled here; add call, keypad and mute are restored by setClickableAndAlpha
	 * and displayCallFeatures when the view is rebuilt.
	 */
	public void lockGUI() {
		Log.d(debugTag, "applicationContext.audioVideoSwitch = in lockGUI method." + ApplicationController.audioVideoSwitch);
		if (ApplicationController.audioVideoSwitch) {
			OsCompatibility.setImageEnabled(mAddCall, false);
			OsCompatibility.setImageEnabled(mCallKeypad, false);
			OsCompatibility.setImageEnabled(mCallMute, false);
			OsCompatibility.setImageEnabled(mVideoCameraIcon, false);
			OsCompatibility.setImageEnabled(mCallFeature, false);
			OsCompatibility.setImageEnabled(mOneTouchXfer, false);

			if (featuresKey != null) {
				// Only the bar that matches the current featuresKey size is changed; three or more
				// codes share the three-button bar.
				switch (Math.min(featuresKey.size(), 3)) {
					case 1:
						OsCompatibility.setImageEnabled(mCallFeatureOne, false);
						break;
					case 2:
						OsCompatibility.setImageEnabled(mCallFeatureTwo1, false);
						OsCompatibility.setImageEnabled(mCallFeatureTwo2, false);
						break;
					case 3:
						OsCompatibility.setImageEnabled(mCallFeatureThree1, false);
						OsCompatibility.setImageEnabled(mCallFeatureThree2, false);
						OsCompatibility.setImageEnabled(mCallFeatureThree3, false);
						break;
				}
			}
		} else {
			OsCompatibility.setImageEnabled(mVideoCameraIcon, true);
			if(mList.size() != 0 && !ApplicationController.audioVideoSwitch)
				OsCompatibility.setImageEnabled(mCallFeature, true);
			else
				OsCompatibility.setImageEnabled(mCallFeature, false);
			// One-touch transfer is disabled while isOneTouchTransferPresent is set and enabled
			// otherwise.
			if(ApplicationController.isOneTouchTransferPresent){
				OsCompatibility.setImageEnabled(mOneTouchXfer,false);
			}else {
				OsCompatibility.setImageEnabled(mOneTouchXfer,true);
			}
			if (featuresKey != null) {
				switch (Math.min(featuresKey.size(), 3)) {
					case 1:
						OsCompatibility.setImageEnabled(mCallFeatureOne, true);
						break;
					case 2:
						OsCompatibility.setImageEnabled(mCallFeatureTwo1, true);
						OsCompatibility.setImageEnabled(mCallFeatureTwo2, true);
						break;
					case 3:
						OsCompatibility.setImageEnabled(mCallFeatureThree1, true);
						OsCompatibility.setImageEnabled(mCallFeatureThree2, true);
						OsCompatibility.setImageEnabled(mCallFeatureThree3, true);
						break;
				}
			}
		}
	}

	/**
	 * Runs on every checkCallState and on MSG_REMOTE_SWITCHED_CALL. While a remote switch is
	 * pending, an audio call gets the audio fragment and a video call gets a yes/no dialog, built
	 * only once while videoReqAlertDialog is null. When nothing is pending, any leftover dialog is
	 * closed.
	 */
	private void showAVSwitchDialog() {
		Log.d(debugTag, "ApplicationController.remoteSwitchPending = " + ApplicationController.remoteSwitchPending);
		CallData callData = applicationContext.callList.get(0);
		// Captured when the dialog is built and used again if the user accepts.
		final short sdpType = applicationContext.getSessionSdp();
		if (ApplicationController.remoteSwitchPending) {
			if (callData.callMode == 0) {
				startFragment(callData.callMode, sdpType);
			} else if (videoReqAlertDialog == null) {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
				builder.setMessage(R.string.remote_audio_to_video_switch_req);
				// Backing out of the dialog counts as a rejection, the same as the No button.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Event event = new Event(EventType.VIDEO_REQ_REJECTED);
						applicationContext.sendSipEvent(event, true);
					}
				});
				builder.setPositiveButton(R.string.yes_btn_text, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On accept, own video is sent only when the "key_on_video_answer"
						// preference is "0" and a camera exists, and the preview flag follows that
						// choice. The pending flag is cleared before startFragment, since
						// startFragment only shows video while nothing is pending.
						CallData callData = applicationContext.callList.get(0);
						if (ApplicationController.sharedPreference.getString("key_on_video_answer", "0").equals("0")
								&& applicationContext.isCameraAvailable()) {
							applicationContext.setTransmitVideoEnabled(true);
							callData.showPreviewOn = true;
						} else {
							applicationContext.setTransmitVideoEnabled(false);
							callData.showPreviewOn = false;
						}
						Event event = new Event(EventType.VIDEO_REQ_ACCEPTED);
						applicationContext.sendSipEvent(event, true);
						ApplicationController.remoteSwitchPending = false;
						if (applicationContext.callList.size() != 0) {
							CallData currentCallData = applicationContext.callList.get(0);
							startFragment(currentCallData.callMode, sdpType);
						}
					}
				});
				builder.setNegativeButton(R.string.no_btn_text, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Event event = new Event(EventType.VIDEO_REQ_REJECTED);
						applicationContext.sendSipEvent(event, true);
					}
				});
				videoReqAlertDialog = builder.create();
				videoReqAlertDialog.show();
			}
		} else {
			if (videoReqAlertDialog != null && !ApplicationController.remoteSwitchPending) {
				videoReqAlertDialog.dismiss();
				videoReqAlertDialog = null;
			}
		}
	}

	/**
	 * The poor-network banner is hidden when there is no call or when isUnitelApp is set. It is
	 * shown only while isLowBandwidth is set and the first call is in a connected, remote-held,
	 * parked or conference state, with a background for audio or for video.
	 */
	private void displayBandwidthNotification() {
		if (applicationContext.callList.size() == 0 || ApplicationController.isUnitelApp) {
			mPoorNwQualityText.setVisibility(View.GONE);
			return;
		}
		int state = applicationContext.callList.get(0).callState;
		if (ApplicationController.isLowBandwidth && (state == AppConstants.CALL_STATE_RINGING || state == AppConstants.CALL_STATE_MATURE || state == AppConstants.CALL_STATE_RHOLD
				|| state == AppConstants.CALL_STATE_RPARK || state == AppConstants.CALL_STATE_CONFERENCE_ACTIVE || state == AppConstants.CALL_STATE_MULTI_PARTY_CONF_ACTIVE || state == AppConstants.CALL_STATE_REMOTE_CONFERENCE)) {
			mPoorNwQualityText.setVisibility(View.VISIBLE);
			if (applicationContext.callList.get(0).callMode == 0)
				mPoorNwQualityText.setBackgroundResource(R.drawable.network_quality_audio);
			else
				mPoorNwQualityText.setBackgroundResource(R.drawable.network_quality_video);
		} else
			mPoorNwQualityText.setVisibility(View.GONE);
	}

	/**
	 * The end button's tag is reset first, so "90" only sticks if displayCallFeatures sets it
	 * again in the same rebuild. During a switch everything is locked. Otherwise add call starts
	 * disabled and each state group enables what it allows.
	 */
	private void setClickableAndAlpha(int state) {
		mCallEnd.setTag(endButtonTag);
		if (ApplicationController.audioVideoSwitch) {
			lockGUI();
			return;
		}
		OsCompatibility.setImageEnabled(mAddCall, false);
		switch (state) {
			case AppConstants.CALL_STATE_DISCONNECT:
			// Progress, error and remote states: no add call and no keypad, but the audio route
			// can still be changed.
			case AppConstants.CALL_STATE_RINGING:
			case AppConstants.CALL_STATE_ERROR:
			case AppConstants.CALL_STATE_CONFIRM:
			case AppConstants.CALL_STATE_RHOLD:
			case AppConstants.CALL_STATE_BUSY:
			case AppConstants.CALL_STATE_PROC:
			case AppConstants.CALL_STATE_RPARK:
			case AppConstants.CALL_STATE_REMOTE_CONFERENCE:
			case AppConstants.CALL_STATE_FORCE_ACCOUNT_CODE:
			case AppConstants.CALL_STATE_TEMP:
			case AppConstants.CALL_STATE_LOCAL:
				OsCompatibility.setImageEnabled(mAddCall, false);
				OsCompatibility.setImageEnabled(mCallKeypad, false);
				OsCompatibility.setImageEnabled(mCallSpeaker, true);
				setSpeakerImage();
				break;
			// Dialling states allow add call, but there is nothing to send digits to yet.
			case AppConstants.CALL_STATE_DIAL:
			case AppConstants.CALL_STATE_TRUNK_ACCESS:
			case AppConstants.CALL_STATE_DIAL_OFFLINE:
			case AppConstants.CALL_STATE_TRUNK_ACCESS_OFFLINE:
				Log.d(debugTag, "aplha changed.");
				OsCompatibility.setImageEnabled(mAddCall, true);
				OsCompatibility.setImageEnabled(mCallKeypad, false);
				break;
			// Held conference: add call only when new outgoing calls are enabled. Audio is moved
			// off the speaker (to ROUTE_NONE in Lanvilio mode) and the speaker button is disabled
			// while held.
			case AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD:
			case AppConstants.CALL_STATE_CONFERENCE_HOLD:
				if(applicationContext.isNewOGCallEnabled())
					OsCompatibility.setImageEnabled(mAddCall, true);
				OsCompatibility.setImageEnabled(mCallKeypad, false);
				if(applicationContext.isLanvilioModeEnabled()){
					applicationContext.setAudioRoute(AppConstants.ROUTE_NONE,false,false);
				}else if(applicationContext.isSpeakerphoneOn()){
					applicationContext.setAudioRoute(AppConstants.ROUTE_HANDSET,false,false);
				}
				setSpeakerImage();

				OsCompatibility.setImageEnabled(mCallSpeaker, false);
				break;
			// Active calls get the keypad and speaker, except a redundancy notification call,
			// which gets neither add call nor keypad.
			case AppConstants.CALL_STATE_MATURE:
			case AppConstants.CALL_STATE_CONFERENCE_ACTIVE:
			case AppConstants.CALL_STATE_MULTI_PARTY_CONF_ACTIVE:
				if (applicationContext.callList.get(0).callType == AppConstants.TYPE_REDUNDANCY_NOTIFICATION_CALL) {
					OsCompatibility.setImageEnabled(mAddCall, false);
					OsCompatibility.setImageEnabled(mCallKeypad, false);
				} else {
					if(applicationContext.isNewOGCallEnabled())
						OsCompatibility.setImageEnabled(mAddCall, true);
					OsCompatibility.setImageEnabled(mCallKeypad, true);
				}
				OsCompatibility.setImageEnabled(mCallSpeaker, true);
				break;
			// A held call always allows add call, unlike a held conference, and gets the same
			// audio route reset and disabled speaker button.
			case AppConstants.CALL_STATE_HOLD:
				OsCompatibility.setImageEnabled(mAddCall, true);
				OsCompatibility.setImageEnabled(mCallKeypad, false);
				if(applicationContext.isLanvilioModeEnabled()){
					applicationContext.setAudioRoute(AppConstants.ROUTE_NONE,false,false);
				}else if(applicationContext.isSpeakerphoneOn()){
					applicationContext.setAudioRoute(AppConstants.ROUTE_HANDSET,false,false);
				}
				setSpeakerImage();
				OsCompatibility.setImageEnabled(mCallSpeaker, false);
				break;
		}
	}

	/**
	 * Anonymous HashMap subclass filled by an instance initializer; the serialVersionUID is there
	 * because HashMap is Serializable.
	 */
	private HashMap<Integer, Integer> setKeyToValue() {
		return new HashMap<Integer, Integer>() {

			private static final long serialVersionUID = 1L;

			{
				put(R.id.button0, KeyEvent.KEYCODE_0);
				put(R.id.button1, KeyEvent.KEYCODE_1);
				put(R.id.button2, KeyEvent.KEYCODE_2);
				put(R.id.button3, KeyEvent.KEYCODE_3);
				put(R.id.button4, KeyEvent.KEYCODE_4);
				put(R.id.button5, KeyEvent.KEYCODE_5);
				put(R.id.button6, KeyEvent.KEYCODE_6);
				put(R.id.button7, KeyEvent.KEYCODE_7);
				put(R.id.button8, KeyEvent.KEYCODE_8);
				put(R.id.button9, KeyEvent.KEYCODE_9);
				put(R.id.buttonpound, KeyEvent.KEYCODE_POUND);
				put(R.id.buttonstar, KeyEvent.KEYCODE_STAR);
			}
		};
	}

	/**
	 * Does nothing without a call. Otherwise it resets the keypad icon, hides the panel, clears
	 * the dial bar and, during an active video call, hands taps back to the video fragment if one
	 * exists.
	 */
	private void closeKeypadView() {
		if (applicationContext.callList.size() != 0) {
			mCallKeypad.setImageResource(R.drawable.ic_call_keypad);
			mCallKeypadLayout.setVisibility(View.GONE);
			mEditText.setText("");

			CallData callData = applicationContext.callList.get(0);
			int sdpType = applicationContext.getSessionSdp();
			if (callData.callMode == 1 && (sdpType == AppConstants.SDP_VIDEO_RECVONLY || sdpType == AppConstants.SDP_VIDEO_SENDONLY || sdpType == AppConstants.SDP_VIDEO_SENDRECV)){
				if(videoCallFragment != null){
					videoCallFragment.enableViewHandler(true);
				}
			}
		}
	}

	/**
	 * Baseline before a rebuild: every bar is hidden and checkCallState shows again only what the
	 * current state needs. In Lanvilio mode the preview toggle is kept whenever a camera exists.
	 */
	private void setVisibilityOfLayout() {
		mCallMoreLayout.setVisibility(View.GONE);
		mCallConferenceLayout.setVisibility(View.INVISIBLE);
		mCallOutgoingLayout.setVisibility(View.INVISIBLE);
		mCallIncomingLayout.setVisibility(View.INVISIBLE);
		mCallFacilityOneLayout.setVisibility(View.INVISIBLE);
		mCallFacilityTwoLayout.setVisibility(View.INVISIBLE);
		mCallFacilityThreeLayout.setVisibility(View.INVISIBLE);
		mCallButtonLayout1.setVisibility(View.INVISIBLE);
		mCallButtonLayout2WithVideoButton.setVisibility(View.INVISIBLE);
		mCallButtonLayout3.setVisibility(View.INVISIBLE);
		mVideoCameraIcon.setVisibility(View.GONE);
		mOneTouchXfer.setVisibility(View.GONE);
		mPoorNwQualityText.setVisibility(View.INVISIBLE);
		videoButtonCustomLayout.setVisibility(View.INVISIBLE);
		mCallKeypadLayout.setVisibility(View.GONE);
		if(applicationContext.isLanvilioModeEnabled()){
			showPreviewLayout.setVisibility(applicationContext.isCameraAvailable() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Turns the codes left in CallfeatureList into overflow labels. Codes without a label are
	 * skipped, and a lookup error is only logged. Handover (106) is added when licensed and either
	 * the connected call has transfer (83) on the bar or a conference is active, with no handover
	 * already running; Wi-Fi strength monitoring is started or stopped to match.
	 */
	private void getfeaturesStringKey() {
		HashMap<Integer, Integer> featureLabels = new HashMap<Integer, Integer>() {

			private static final long serialVersionUID = 1L;

			{
				put(57, R.string.barge_in);
				put(75, R.string.recording);
				put(76, R.string.forced_answer);
				put(65, R.string.include_party);
				put(56, R.string.interrupt_request);
				put(85, R.string.open_a_door);
				put(58, R.string.raid);
				put(39, R.string.assign_account_code);
				put(106, R.string.wifi_to_cellular_handover);
			}
		};

		if(applicationContext.callList.size() != 0){
			if (CallfeatureList != null) {
				for (int i = 0; i < CallfeatureList.size(); i++) {
					try {
						int featureId = CallfeatureList.get(i);
						Log.d(debugTag, "featureId = " + featureId);
						if (featureLabels.containsKey(featureId)) {
							mList.add(getString(featureLabels.get(featureId)));
						}
					} catch (Exception e) {
						Log.e(debugTag, "Facility is wrong. " + e);
					}
				}
			}
			CallData callData = applicationContext.callList.get(0);
			Log.d(debugTag, "applicationContext.handover.isPresent = " + ApplicationController.isHandoverPresent);
			if (featuresKey != null && applicationContext.isFeatureLicenseAvailable(106)) {
				if (callData.callState == AppConstants.CALL_STATE_MATURE && featuresKey.contains(83) && !ApplicationController.isHandoverPresent) {
					mList.add(getString(featureLabels.get(106)));
					// Automatic monitoring runs only when the "automatic_handover" preference is
					// on and no automatic handover is already present; in every other case it is
					// stopped.
					if (ApplicationController.sharedPreference.getBoolean("automatic_handover", false) && !ApplicationController.isAutoHandoverPresent) {
						applicationContext.wifiHandler.startWifiStrengthMonitoring();
					} else {
						applicationContext.wifiHandler.stopWifiStrengthMonitoring();
					}
				} else if ((callData.callState == AppConstants.CALL_STATE_CONFERENCE_ACTIVE || callData.callState == AppConstants.CALL_STATE_MULTI_PARTY_CONF_ACTIVE)
						&& !ApplicationController.isHandoverPresent) {
					mList.add(getString(featureLabels.get(106)));
					if (ApplicationController.sharedPreference.getBoolean("automatic_handover", false) && !ApplicationController.isAutoHandoverPresent) {
						applicationContext.wifiHandler.startWifiStrengthMonitoring();
					} else {
						applicationContext.wifiHandler.stopWifiStrengthMonitoring();
					}
				} else {
					applicationContext.wifiHandler.stopWifiStrengthMonitoring();
				}
			}
			// The overflow button is enabled only when there is at least one label and no switch
			// is in progress.
			if(mList.size() != 0 && !ApplicationController.audioVideoSwitch)
				OsCompatibility.setImageEnabled(mCallFeature, true);
			else
				OsCompatibility.setImageEnabled(mCallFeature, false);
		}
	}

	/**
	 * Takes either a numeric code string from a button tag or a label from mList. Callers pass
	 * String values, so map lookup and equals match the String keys. Label keys are built with
	 * getString on each call, so they match the labels getfeaturesStringKey produced in the same
	 * locale.
	 */
	private void matchText(CharSequence text) {

		HashMap<String, EventType> eventsByKey = new HashMap<String, EventType>() {

			private static final long serialVersionUID = 1L;

			{

				put("78", EventType.HOLD_CALL);
				put("83", EventType.TRANSFER);
				put("90", EventType.RELEASE);
				put("61", EventType.CONFERENCE_CALL);
				put("51", EventType.AUTO_CALL_BACK);
				put("68", EventType.TERMINATE_CONFERENCE);
				put("69", EventType.TEMPORARY_LEAVE);
				put("65", EventType.INCLUDE_PARTY);
				put("55", EventType.DND_OVERRIDE);
				put("53", EventType.AUTO_REDIAL);
				put("98", EventType.TRANSFER_COMPLETE);
				put("100", EventType.CONFERENCE_COMPLETE);
				put(getString(R.string.recording), EventType.CONVERSATION_RECORDING);
				put(getString(R.string.forced_answer), EventType.FORCED_ANSWER);
				put(getString(R.string.open_a_door), EventType.OPEN_A_DOOR);
				put(getString(R.string.barge_in), EventType.BARGE_IN);
				put(getString(R.string.interrupt_request), EventType.INTERRUPT_REQUEST);
				put(getString(R.string.raid), EventType.RAID);
				put(getString(R.string.wifi_to_cellular_handover), EventType.WIFI_TO_CELLULAR);

			}
		};

		if (eventsByKey.containsKey(text)) {
			// Transfer and conference first look for held calls to offer as targets; with none,
			// the plain event is sent.
			if (text.equals("83")) {
				heldCallList = null;
				makeHeldCallList();
			} else if (text.equals("61")) {
				heldCallList = null;
				makeHeldCallListWithConfHold();
			} else if (text.equals(getString(R.string.wifi_to_cellular_handover))) {
				CallData callData = applicationContext.callList.get(0);
				if (callData.callState == AppConstants.CALL_STATE_MATURE && featuresKey.contains(83) && !ApplicationController.isHandoverPresent) {
					Event event = new Event(EventType.WIFI_TO_CELLULAR);
					EventData data = new EventData();
					data.feature = 106;
					data.transactionId = callData.transactionId;
					data.calledPartyNumber = ApplicationController.sharedPreference.getString("cellular_number","");
					event.setEventData(data);
					applicationContext.sendSipEvent(event, true);
				} else if ((callData.callState == AppConstants.CALL_STATE_CONFERENCE_ACTIVE || callData.callState == AppConstants.CALL_STATE_MULTI_PARTY_CONF_ACTIVE)
						&& !ApplicationController.isHandoverPresent) {
					Event event = new Event(EventType.WIFI_TO_CELLULAR);
					EventData data = new EventData();
					data.feature = 106;
					data.transactionId = callData.transactionId;
					data.calledPartyNumber = ApplicationController.sharedPreference.getString("cellular_number","");
					event.setEventData(data);
					applicationContext.sendSipEvent(event, true);
				} else {
					Toast.makeText(CallActivity.this, R.string.cannot_handover, Toast.LENGTH_SHORT).show();
				}
			} else {
				Event event = new Event(eventsByKey.get(text));
				applicationContext.sendSipEvent(event, true);
			}
		}

		// The account code label has no map entry and is handled here; the builder is reset so the
		// dialog is always built fresh.
		if (text.equals(getString(R.string.assign_account_code))) {
			accountCodeDialogBuilder = null;
			showAccountCodeDialog(CallActivity.this, R.string.assign_account_code);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The code chosen in AccountCodesActivity is copied only while the dialog's field still
		// exists.
		if (resultCode == RESULT_OK) {
			if (requestCode == ACCOUNT_CODE_ACTIVITY) {
				if (mAccountCodeEditText != null) {
					if (data == null) {
						Log.e(debugTag, "data intent is null");
						return;
					}
					String accountCode = data.getStringExtra("AccountCodeNumber");
					mAccountCodeEditText.setText(accountCode);
				}
			}
		}
	}

	/**
	 * Single-choice route dialog: 0 Bluetooth, 1 handset, 2 speaker, opening with speechPath
	 * selected. A dialog that still exists but is not showing is dropped and rebuilt so the
	 * selection follows the new argument; a dialog that is showing is left alone.
	 */
	private void showSpeechPathDialogOptions(final int speechPath) {
		if (speechPathAlertDialog == null) {
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
			builder.setTitle(R.string.audio);
			builder.setSingleChoiceItems(R.array.speech_path_list, speechPath, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							Log.d(debugTag, "Bluetooth selected");
							// Bluetooth is only requested when SCO is not already on, so choosing
							// it again does nothing.
							if (!applicationContext.isBluetoothScoOn()) {
								Log.d(debugTag, "Bluetooth not used ");
								mCallSpeaker.setImageResource(R.drawable.ic_routing_bluetooth);
								applicationContext.setAudioRoute(AppConstants.ROUTE_BLUETOOTH, true, false);
							}
							break;
						case 1:
							Log.d(debugTag, "Handset selected");
							if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE
									&& (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE || !Utils.isHeadSetConnected(applicationContext))) {
								mCallSpeaker.setImageResource(R.drawable.ic_routing_speaker);
								applicationContext.setAudioRoute(AppConstants.ROUTE_SPEAKER, true, false);
							} else {
								mCallSpeaker.setImageResource(R.drawable.ic_routing_phone);
								applicationContext.setAudioRoute(AppConstants.ROUTE_HANDSET, true, false);
							}
							break;
						case 2:
							Log.d(debugTag, "Speaker selected");
							mCallSpeaker.setImageResource(R.drawable.ic_routing_speaker);
							applicationContext.setAudioRoute(AppConstants.ROUTE_SPEAKER, true, false);
							break;
					}
					dialog.dismiss();
				}
			});
			speechPathAlertDialog = builder.create();
			speechPathAlertDialog.show();
		} else {
			if (!speechPathAlertDialog.isShowing()) {
				speechPathAlertDialog = null;
				showSpeechPathDialogOptions(speechPath);
			}
		}
	}

	/**
	 * Tracked so that a status change can dismiss it and the proximity logic can see whether it is
	 * open.
	 */
	private AlertDialog permissionDialog = null;

	/**
	 * Builds the account code dialog. The field takes at most three digits, and the contact button
	 * picks a code from AccountCodesActivity. When feature is 21 the dialog cannot be cancelled
	 * and its negative button, relabelled, ends the call. checkCallState passes the call state as
	 * feature, while matchText passes the label's string id.
	 */
	private void showAccountCodeDialog(final Context context, final int feature) {
		accountCodeDialogBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
		accountCodeDialogBuilder.setTitle(R.string.assign_account_code);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_edit_text_with_contact_btn_n_text, null);
		accountCodeDialogBuilder.setView(layout);
		mAccountCodeEditText = layout.findViewById(R.id.account_code);

		ImageButton btnContact = layout.findViewById(R.id.contact_button);
		btnContact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent accountCodeIntent = new Intent(context, AccountCodesActivity.class);
				accountCodeIntent.putExtra("editTextType", 1);
				startActivityForResult(accountCodeIntent, ACCOUNT_CODE_ACTIVITY);
			}
		});

		InputFilter filter = new InputFilter.LengthFilter(3);
		mAccountCodeEditText.setFilters(new InputFilter[] { filter });
		mAccountCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		accountCodeDialogBuilder.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text watcher keeps OK disabled for empty or zero input, so parseInt sees one
				// to three digits. The code is zero-padded, so "7" is sent as "007", and the
				// call's mode is attached when a call exists.
				String text = mAccountCodeEditText.getText().toString();

				EventData data = new EventData();
				boolean result = false;
				int accountCode = Integer.parseInt(text);
				if (accountCode >= 1 && accountCode <= 999) {
					data.accountCodeNumber = String.format(Locale.ENGLISH, "%03d", accountCode);
					data.featureType = 0x28;
					if (applicationContext.callList.size() > 0) {
						CallData callData = applicationContext.callList.get(0);
						data.callMode = callData.callMode;
					}
					Event event = new Event(EventType.ASSIGN_ACCOUNT_CODE);
					event.setEventData(data);
					applicationContext.sendSipEvent(event, true);
					result = true;
				}
				if (!result)
					showErrorMessage(R.string.invalid_account_code);
				// Both buttons drop the field and dialog references and hide the keyboard that was
				// forced visible while the dialog was open.
				mAccountCodeEditText = null;
				mAlertDialog = null;
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		});
		accountCodeDialogBuilder.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (feature == 21) {
					Event event = new Event(EventType.END_CALL);
					applicationContext.sendSipEvent(event, true);
				}
				mAccountCodeEditText = null;
				mAlertDialog = null;
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		});

		mAlertDialog = accountCodeDialogBuilder.create();

		// The keyboard is shown as soon as the dialog opens, and the window pans so the field
		// stays visible.
		mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		mAlertDialog.show();
		mAlertDialog.setCanceledOnTouchOutside(false);

		// Dialog buttons only exist after show(), which is why OK is fetched and disabled
		// afterwards and then driven by the text watcher.
		final Button okButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setEnabled(false);
		TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				if (TextUtils.isEmpty(str)) {
					okButton.setEnabled(false);
				} else if (Integer.valueOf(str) == 0) {
					okButton.setEnabled(false);
				} else {
					okButton.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		};
		mAccountCodeEditText.addTextChangedListener(fieldValidatorTextWatcher);

		if (feature == 21) {
			mAlertDialog.setCancelable(false);
			Button cancelButton = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			cancelButton.setText(R.string.end_call_btn_text);
		}
	}

	private void showErrorMessage(int messageToBeShown) {
		Toast.makeText(CallActivity.this, messageToBeShown, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Lists the overflow labels; a choice runs matchText and then rebuilds the features, since the
	 * call's offer may change. The same reuse rule as the route dialog applies: a dialog that is
	 * not showing is rebuilt, one that is showing is left alone.
	 */
	private void showDialogOptions() {
		if (featureListAlertDialog == null) {
			String facilityList[] = new String[mList.size()];
			facilityList = mList.toArray(facilityList);

			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);

			builder.setTitle(R.string.more);

			builder.setItems(facilityList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The 'which' argument contains the index position
					// of the selected item
					matchText(mList.get(which));
					updateFeatureList();
				}
			});
			featureListAlertDialog = builder.create();
			featureListAlertDialog.show();

		} else {
			if (!featureListAlertDialog.isShowing()) {
				featureListAlertDialog = null;
				showDialogOptions();
			}
		}
	}

	/**
	 * Target picker for transfer (id 83) or conference (id 61) over heldCallList. Row 0 is always
	 * the "new number" placeholder and sends the plain TRANSFER or CONFERENCE_CALL event.
	 */
	private void showHeldCallListOptions(final int id) {
		if (heldCallListAlertDialog == null) {

			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);

			switch (id) {
				case 83:
					builder.setTitle(R.string.transfer_to);
					break;
				case 61:
					builder.setTitle(R.string.conference_with);
					break;
			}

			ListAdapter dataAdapter = new DataAdapter(this);

			builder.setAdapter(dataAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The 'which' argument contains the index position
					// of the selected item
					CallData callData = heldCallList.get(which);
					Event event;
					switch (id) {
						case 83:
							if (which == 0) {
								event = new Event(EventType.TRANSFER);
								applicationContext.sendSipEvent(event, true);
							} else {
								// A held call is transferred to with feature 101 and its
								// transaction id, but only if it is still in the call list;
								// otherwise an error toast is shown.
								if (applicationContext.callList.contains(callData)) {
									EventData eventData = new EventData();
									eventData.transactionId = callData.transactionId;
									eventData.feature = 101;
									event = new Event(EventType.XFER_TO_HELD_CALL);
									event.setEventData(eventData);
									applicationContext.sendSipEvent(event, true);
								} else
									showErrorMessage(R.string.transfer_error);
							}
							break;
						case 61:
							if (which == 0) {
								event = new Event(EventType.CONFERENCE_CALL);
								applicationContext.sendSipEvent(event, true);
							} else if (which == 1) {
								// Row 1 may be the "current conference" placeholder, recognised by
								// its contact name, which adds the current party. Otherwise row 1
								// and later rows include that held call with feature 93.
								if (callData.contactName.equals(getString(R.string.current_conference))) {
									event = new Event(EventType.INCLUDE_CURRENT_PARTY);
									applicationContext.sendSipEvent(event, true);
								} else if (applicationContext.callList.contains(callData)) {
									EventData eventData = new EventData();
									eventData.transactionId = callData.transactionId;
									eventData.feature = 93;
									event = new Event(EventType.INCLUDE_HELD_PARTY);
									event.setEventData(eventData);
									applicationContext.sendSipEvent(event, true);
								}
							} else {
								if (applicationContext.callList.contains(callData)) {
									EventData eventData = new EventData();
									eventData.transactionId = callData.transactionId;
									eventData.feature = 93;
									event = new Event(EventType.INCLUDE_HELD_PARTY);
									event.setEventData(eventData);
									applicationContext.sendSipEvent(event, true);
								} else
									showErrorMessage(R.string.conference_error);
							}
							break;
					}
				}
			});
			heldCallListAlertDialog = builder.create();
			heldCallListAlertDialog.show();
		} else {
			if (!heldCallListAlertDialog.isShowing()) {
				heldCallListAlertDialog = null;
				showHeldCallListOptions(id);
			}
		}
	}

	/**
	 * Any open permission dialog is closed before a new one replaces it.
	 */
	private void askCustomPermissionDialog(String errorMessage) {
		if (permissionDialog != null) {
			permissionDialog.dismiss();
			permissionDialog = null;
		}
		permissionDialog = Utils.askCustomPermissionDialog(CallActivity.this, errorMessage);
	}

	/**
	 * Collects calls in HOLD state. If there are any, a "new number" entry goes first and the
	 * picker opens; otherwise TRANSFER is sent directly. For calls [connected A, held B] the
	 * picker shows [new number, B], and row 1 transfers to B.
	 */
	private void makeHeldCallList() {
		heldCallList = new ArrayList<>();
		for (int i = 0; i < applicationContext.callList.size(); i++) {
			int state = applicationContext.callList.get(i).callState;
			if (state == AppConstants.CALL_STATE_HOLD) {
				CallData callData = applicationContext.callList.get(i);
				heldCallList.add(callData);
			}
		}
		
		if (heldCallList.size() != 0) {
			CallData callData = new CallData();
			callData.contactName = getString(R.string.new_number);
			heldCallList.add(0, callData);
			showHeldCallListOptions(83);
		} else {
			Event event = new Event(EventType.TRANSFER);
			applicationContext.sendSipEvent(event, true);
		}
	}
	
	/**
	 * With licence 124, held calls are added in order and each held conference is put at the front
	 * as "current conference". Without it, held calls are offered only when no held conference
	 * exists. The "new number" entry then goes to index 0, so for [held conference, held B] the
	 * list is [new number, current conference, B], which matches the row 1 check in the picker.
	 */
	private void makeHeldCallListWithConfHold() {
		heldCallList = new ArrayList<>();
		if (applicationContext.callList != null && applicationContext.callList.size() > 0) {
			for (CallData data : applicationContext.callList){
			if(applicationContext.isFeatureLicenseAvailable(124)){
					if (data.callState == AppConstants.CALL_STATE_HOLD) {
						heldCallList.add(data);
					}else if(data.callState == AppConstants.CALL_STATE_CONFERENCE_HOLD || data.callState == AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD){
						CallData callData = new CallData();
						callData.contactName = getString(R.string.current_conference);
						heldCallList.add(0, callData);
					}
				}else {
					if (!isHeldConferenceCallPresent() && data.callState == AppConstants.CALL_STATE_HOLD ) {
						heldCallList.add(data);
					}
				}
			}
		}

		if (heldCallList.size() != 0) {
			CallData callData = new CallData();
			callData.contactName = getString(R.string.new_number);
			heldCallList.add(0, callData);
			showHeldCallListOptions(61);
		}else{
			Event event = new Event(EventType.CONFERENCE_CALL);
			applicationContext.sendSipEvent(event, true);
		}
	}

	/**
	 * True when any call in the list is a held conference of either kind.
	 */
	private boolean isHeldConferenceCallPresent(){
		if(applicationContext.callList != null && applicationContext.callList.size() > 0) {
			for (CallData data : applicationContext.callList) {
				if (data.callState == AppConstants.CALL_STATE_CONFERENCE_HOLD || data.callState == AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Splits the first call's facilityList into bar codes and overflow codes. In each state, codes
	 * are moved from CallfeatureList into featuresKey in a fixed order that sets button positions,
	 * and the mute codes 80/81 are used up to set mCallMuteState. For a connected call offering
	 * {78, 83, 80, 57}, featuresKey becomes [78, 83], mute state becomes 80 and 57 is left for the
	 * overflow list.
	 */
	private void displayCallFeatures() {
		if (applicationContext.callList.size() != 0) {
			CallData callData = applicationContext.callList.get(0);
			int state = callData.callState;
			applicationContext.getSessionSdp();
			if (callData.facilityList != null) {
				for (Integer facility : callData.facilityList)
					CallfeatureList.add(facility);

				// One-touch transfer starts hidden on every pass. It is shown only where a fixed
				// transfer number is stored and isUnitelApp is not set, and it stays invisible
				// while the video view has its bars hidden.
				mOneTouchXfer.setVisibility(View.GONE);
				isOnetouchXferPossible = false;
				switch (state) {
					// Falls through on purpose: multi-party active also gets the conference codes
					// and mute, conference active gets both of those, and remote conference only
					// gets mute.
					case AppConstants.CALL_STATE_MULTI_PARTY_CONF_ACTIVE:
						if (!TextUtils.isEmpty(ApplicationController.sharedPreference.getString("fixed_transfer_number", "")) && !ApplicationController.isUnitelApp) {
							if(previousView == 1 && facilityBarHiddenOnTap){
								mOneTouchXfer.setVisibility(View.INVISIBLE);
							}else {
								mOneTouchXfer.setVisibility(View.VISIBLE);
							}
							isOnetouchXferPossible = true;
							if(ApplicationController.isOneTouchTransferPresent) {
								OsCompatibility.setImageEnabled(mOneTouchXfer,false);
							}else {
								OsCompatibility.setImageEnabled(mOneTouchXfer,true);
							}
						}
						// fall through
					case AppConstants.CALL_STATE_CONFERENCE_ACTIVE:
						if (CallfeatureList.contains(69)) {
							featuresKey.add(69);
							CallfeatureList.remove(Integer.valueOf(69));
						}
						if (CallfeatureList.contains(68)) {
							featuresKey.add(68);
							CallfeatureList.remove(Integer.valueOf(68));
						}
						// fall through
					case AppConstants.CALL_STATE_REMOTE_CONFERENCE:
						if (CallfeatureList.contains(80)) {
							mCallMuteState = 80;
							mCallMute.setImageResource(R.drawable.ic_call_mute);
							CallfeatureList.remove(Integer.valueOf(80));
						} else if (CallfeatureList.contains(81)) {
							mCallMuteState = 81;
							mCallMute.setImageResource(R.drawable.ic_call_unmute);
							CallfeatureList.remove(Integer.valueOf(81));
						}else {
							mCallMuteState = 0;
							mCallMute.setImageResource(R.drawable.ic_call_mute);
						}
						break;
					case AppConstants.CALL_STATE_MATURE:
						if (CallfeatureList.contains(78)) {
							featuresKey.add(78);
							CallfeatureList.remove(Integer.valueOf(78));
						}

						if (CallfeatureList.contains(83)) {
							if (!TextUtils.isEmpty(ApplicationController.sharedPreference.getString("fixed_transfer_number", "")) && !ApplicationController.isUnitelApp) {
								if(previousView == 1 && facilityBarHiddenOnTap){
									mOneTouchXfer.setVisibility(View.INVISIBLE);
								}else {
									mOneTouchXfer.setVisibility(View.VISIBLE);
								}
								isOnetouchXferPossible = true;
								if(ApplicationController.isOneTouchTransferPresent) {
									OsCompatibility.setImageEnabled(mOneTouchXfer,false);
								}else {
									OsCompatibility.setImageEnabled(mOneTouchXfer,true);
								}
							}
							featuresKey.add(83);
							CallfeatureList.remove(Integer.valueOf(83));
						}

						if (CallfeatureList.contains(98)) {
							featuresKey.add(98);
							CallfeatureList.remove(Integer.valueOf(98));
						}

						if (CallfeatureList.contains(61)) {
							featuresKey.add(61);
							CallfeatureList.remove(Integer.valueOf(61));
						}
						if (CallfeatureList.contains(100)) {
							featuresKey.add(100);
							CallfeatureList.remove(Integer.valueOf(100));
						}
						if (CallfeatureList.contains(65)) {
							featuresKey.add(65);
							CallfeatureList.remove(Integer.valueOf(65));
						}

						if (CallfeatureList.contains(80)) {
							mCallMuteState = 80;
							mCallMute.setImageResource(R.drawable.ic_call_mute);
							CallfeatureList.remove(Integer.valueOf(80));
						} else if (CallfeatureList.contains(81)) {
							mCallMuteState = 81;
							mCallMute.setImageResource(R.drawable.ic_call_unmute);
							CallfeatureList.remove(Integer.valueOf(81));
						}else {
							mCallMuteState = 0;
							mCallMute.setImageResource(R.drawable.ic_call_mute);
						}

						if (CallfeatureList.contains(86)) {
							featuresKey.add(86);
							CallfeatureList.remove(Integer.valueOf(86));
						}
						break;
					case AppConstants.CALL_STATE_RINGING:
					case AppConstants.CALL_STATE_BUSY:
						if (CallfeatureList.contains(51)) {
							featuresKey.add(51);
							CallfeatureList.remove(Integer.valueOf(51));
						}
						if (CallfeatureList.contains(53)) {
							featuresKey.add(53);
							CallfeatureList.remove(Integer.valueOf(53));
						}
						if (CallfeatureList.contains(98)) {
							featuresKey.add(98);
							CallfeatureList.remove(Integer.valueOf(98));
						}
						break;
					case AppConstants.CALL_STATE_PROC:
						if (CallfeatureList.contains(55)) {
							featuresKey.add(55);
							CallfeatureList.remove(Integer.valueOf(55));
						}
						break;
				}
				// In any state, code 90 is not a bar button; it turns the end button into RELEASE
				// through its tag.
				if (CallfeatureList.contains(90)) {
					CallfeatureList.remove(Integer.valueOf(90));
					mCallEnd.setTag("90");
				}
				// Mute is enabled only when 80 or 81 was offered; during a switch lockGUI controls
				// the button instead.
				if (!ApplicationController.audioVideoSwitch) {
					if(mCallMuteState == 80 || mCallMuteState == 81){
						OsCompatibility.setImageEnabled(mCallMute, true);
					}else {
						OsCompatibility.setImageEnabled(mCallMute, false);
					}
				}
			} else {
				// Without a facility list, mute is disabled and shows the default icon.
				OsCompatibility.setImageEnabled(mCallMute, false);
				mCallMute.setImageResource(R.drawable.ic_call_mute);
			}
		}
	}

	/**
	 * Draws the bar that matches the size of featuresKey. Every code displayCallFeatures can add
	 * has an icon here. With more than three codes only the first three are shown. With no codes,
	 * a held call gets the unhold button tagged "92". A bar stays invisible while the video view
	 * has its bars hidden.
	 */
	private void displayFeatureButton() {
		HashMap<Integer, Integer> featureImageMap = new HashMap<Integer, Integer>() {
			private static final long serialVersionUID = 1L;

			{
				put(53, R.drawable.ic_call_facility_callback);
				put(78, R.drawable.ic_call_facility_hold);
				put(61, R.drawable.ic_call_facility_conference);
				put(68, R.drawable.ic_call_facility_terminate_conf);
				put(65, R.drawable.ic_call_facility_complete_conf);
				put(51, R.drawable.ic_call_facility_callback);
				put(83, R.drawable.ic_call_facility_transfer);
				put(69, R.drawable.ic_call_facility_temporary_leave_conf);
				put(55, R.drawable.ic_call_facility_dnd_override);
				put(98, R.drawable.ic_call_facility_complete_transfer);
				put(100, R.drawable.ic_call_facility_complete_conf);
				put(86, R.drawable.ic_snooze_ack);
			}
		};

		int size = featuresKey.size();
		if(size != 0){
			switch (size) {
				case 1:
					if (previousView == 1 && facilityBarHiddenOnTap) {
						mCallFacilityOneLayout.setVisibility(View.INVISIBLE);
					}else {
						mCallFacilityOneLayout.setVisibility(View.VISIBLE);
					}

					setTextNImageForOneFacility(0, featureImageMap);
					break;
				case 2:
					if (previousView == 1 && facilityBarHiddenOnTap) {
						mCallFacilityTwoLayout.setVisibility(View.INVISIBLE);
					}else {
						mCallFacilityTwoLayout.setVisibility(View.VISIBLE);
					}

					setTextNImageForTwoFacilityFirstButton(0, featureImageMap);
					setTextNImageForTwoFacilitySecondButton(1, featureImageMap);
					break;
				case 3:
				default:
					// three or more facilities share the three-button bar
					if (previousView == 1 && facilityBarHiddenOnTap) {
						mCallFacilityThreeLayout.setVisibility(View.INVISIBLE);
					}else {
						mCallFacilityThreeLayout.setVisibility(View.VISIBLE);
					}

					setTextNImageForThreeFacilityFirstButton(0, featureImageMap);
					setTextNImageForThreeFacilitySecondButton(1, featureImageMap);
					setTextNImageForThreeFacilityThirdButton(2, featureImageMap);
					break;
			}
		}else if (applicationContext.callList.size() > 0){
			int state = applicationContext.callList.get(0).callState;
			if(state == AppConstants.CALL_STATE_HOLD) {
				if (previousView == 1 && facilityBarHiddenOnTap) {
					mCallFacilityOneLayout.setVisibility(View.INVISIBLE);
				}else {
					mCallFacilityOneLayout.setVisibility(View.VISIBLE);
				}
				mCallFeatureOne.setImageResource(R.drawable.ic_call_facility_unhold);
				mCallFeatureOne.setTag("92");
			}
		}
	}

	/**
	 * Sets the single button's icon and tag from the code at pos; a code without an icon would
	 * leave the button's previous icon and tag in place. The other helpers below do the same for
	 * their own button.
	 */
	private void setTextNImageForOneFacility(int pos, HashMap<Integer, Integer> featureImageMap) {
		if (featureImageMap.containsKey(featuresKey.get(pos))) {
			int imageId = featureImageMap.get(featuresKey.get(pos));
			Log.d(debugTag, "imageId = " + imageId);
			mCallFeatureOne.setImageResource(imageId);
			mCallFeatureOne.setTag(String.valueOf(featuresKey.get(pos)));
		}
	}

	private void setTextNImageForTwoFacilityFirstButton(int pos, HashMap<Integer, Integer> featureImageMap) {
		if (featureImageMap.containsKey(featuresKey.get(pos))) {
			int imageId = featureImageMap.get(featuresKey.get(pos));
			mCallFeatureTwo1.setImageResource(imageId);
			mCallFeatureTwo1.setTag(String.valueOf(featuresKey.get(pos)));
		}
	}

	private void setTextNImageForTwoFacilitySecondButton(int pos, HashMap<Integer, Integer> featureImageMap) {
		if (featureImageMap.containsKey(featuresKey.get(pos))) {
			int imageId = featureImageMap.get(featuresKey.get(pos));
			mCallFeatureTwo2.setImageResource(imageId);
			mCallFeatureTwo2.setTag(String.valueOf(featuresKey.get(pos)));
		}
	}

	private void setTextNImageForThreeFacilityFirstButton(int pos, HashMap<Integer, Integer> featureImageMap) {
		if (featureImageMap.containsKey(featuresKey.get(pos))) {
			int imageId = featureImageMap.get(featuresKey.get(pos));
			mCallFeatureThree1.setImageResource(imageId);
			mCallFeatureThree1.setTag(String.valueOf(featuresKey.get(pos)));
		}
	}

	private void setTextNImageForThreeFacilitySecondButton(int pos, HashMap<Integer, Integer> featureImageMap) {
		if (featureImageMap.containsKey(featuresKey.get(pos))) {
			int imageId = featureImageMap.get(featuresKey.get(pos));
			mCallFeatureThree2.setImageResource(imageId);
			mCallFeatureThree2.setTag(String.valueOf(featuresKey.get(pos)));
		}
	}

	private void setTextNImageForThreeFacilityThirdButton(int pos, HashMap<Integer, Integer> featureImageMap) {
		if (featureImageMap.containsKey(featuresKey.get(pos))) {
			int imageId = featureImageMap.get(featuresKey.get(pos));
			mCallFeatureThree3.setImageResource(imageId);
			mCallFeatureThree3.setTag(String.valueOf(featuresKey.get(pos)));
		}
	}

	/**
	 * Fills the second-call bar. Everything is cleared first. More than two calls shows a "touch
	 * to see details" summary, and exactly two describes the call at position 1 by its state.
	 */
	private void checkMoreCalls() {
		mCallMoreLayout.setVisibility(View.VISIBLE);
		TextView stateMessageTxt = (TextView) findViewById(R.id.call_state_message1);
		ImageView rejectImage = (ImageView) findViewById(R.id.call_reject_image2);
		ImageView audioAnswerImage = (ImageView) findViewById(R.id.call_audio_answer_image2);
		ImageView videoAnswerImage = (ImageView) findViewById(R.id.call_video_answer_image2);
		TextView contactNameTxt = (TextView) findViewById(R.id.call_contact_name1);
		TextView phoneNumberTxt = (TextView) findViewById(R.id.call_contact_number1);

		contactNameTxt.setText("");
		phoneNumberTxt.setText("");
		stateMessageTxt.setText("");

		contactNameTxt.setVisibility(View.GONE);
		phoneNumberTxt.setVisibility(View.GONE);
		stateMessageTxt.setVisibility(View.GONE);
		audioAnswerImage.setVisibility(View.GONE);
		videoAnswerImage.setVisibility(View.GONE);
		rejectImage.setVisibility(View.GONE);

		if (applicationContext.callList.size() > 2) {
			contactNameTxt.setVisibility(View.VISIBLE);
			phoneNumberTxt.setVisibility(View.VISIBLE);
			contactNameTxt.setText(R.string.more_calls);
			phoneNumberTxt.setText(R.string.touch_to_see_details);
		} else if (applicationContext.callList.size() == 2) {
			CallData callData = applicationContext.callList.get(1);
			int callState = callData.callState;
			switch (callState) {
				// Incoming second call: answer and reject are shown, with video answer only for a
				// video call when video calling is available. A redundancy notification call shows
				// its call type text instead of a name.
				case AppConstants.CALL_STATE_IC:
					contactNameTxt.setVisibility(View.VISIBLE);
					phoneNumberTxt.setVisibility(View.VISIBLE);
					audioAnswerImage.setVisibility(View.VISIBLE);
					if(callData.callMode == 1 && applicationContext.isVideoCallAvailable()){
						videoAnswerImage.setVisibility(View.VISIBLE);
					}
					rejectImage.setVisibility(View.VISIBLE);

					if (callData.callType == AppConstants.TYPE_REDUNDANCY_NOTIFICATION_CALL) {
						contactNameTxt.setText(Utils.getCallTypeResourceId(callData.callType));
						phoneNumberTxt.setVisibility(View.GONE);
						break;
					}
					// Redirect details take priority over contact details. With both name and
					// number, both are shown; with neither, "unknown"; with only one, that one
					// alone on the name line. A CLIStatus of "0" then replaces it all with the
					// private number text.
					if (!TextUtils.isEmpty(callData.redirectReason)) {
						if (!TextUtils.isEmpty(callData.redirectName) && !TextUtils.isEmpty(callData.redirectNumber)) {
							contactNameTxt.setText(callData.redirectName.trim());
							phoneNumberTxt.setText(callData.redirectNumber.trim());
						} else if (TextUtils.isEmpty(callData.redirectName) && TextUtils.isEmpty(callData.redirectNumber)) {
							contactNameTxt.setText(R.string.unknown);
							phoneNumberTxt.setVisibility(View.GONE);
						} else if (TextUtils.isEmpty(callData.redirectName)) { // redirect name empty
							contactNameTxt.setText(callData.redirectNumber.trim());
							phoneNumberTxt.setVisibility(View.GONE);
						} else if (TextUtils.isEmpty(callData.redirectNumber)) { // redirect number empty
							contactNameTxt.setText(callData.redirectName.trim());
							phoneNumberTxt.setVisibility(View.GONE);
						}
					} else {
						if (!TextUtils.isEmpty(callData.contactName) && !TextUtils.isEmpty(callData.contactNumber)) {
							contactNameTxt.setText(callData.contactName.trim());
							phoneNumberTxt.setText(callData.contactNumber.trim());
						} else if (TextUtils.isEmpty(callData.contactName) && TextUtils.isEmpty(callData.contactNumber)) {
							contactNameTxt.setText(R.string.unknown);
							phoneNumberTxt.setVisibility(View.GONE);
						} else if (TextUtils.isEmpty(callData.contactName)) {
							contactNameTxt.setText(callData.contactNumber.trim());
							phoneNumberTxt.setVisibility(View.GONE);
						} else if (TextUtils.isEmpty(callData.contactNumber)) { // called party number null
							contactNameTxt.setText(callData.contactName.trim());
							phoneNumberTxt.setVisibility(View.GONE);
						}
					}
					if(!TextUtils.isEmpty(callData.CLIStatus) && callData.CLIStatus.equals("0")){
						contactNameTxt.setText(R.string.private_number);
						phoneNumberTxt.setVisibility(View.GONE);
					}
					break;
				case AppConstants.CALL_STATE_MATURE:
					mCallMoreLayout.setVisibility(View.VISIBLE);
					phoneNumberTxt.setVisibility(View.VISIBLE);
					contactNameTxt.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(callData.contactName) && !TextUtils.isEmpty(callData.contactNumber)) {
						contactNameTxt.setText(callData.contactName.trim());
						phoneNumberTxt.setText(callData.contactNumber.trim());
					} else if (TextUtils.isEmpty(callData.contactName) && TextUtils.isEmpty(callData.contactNumber)) {
						contactNameTxt.setText(R.string.unknown);
						phoneNumberTxt.setVisibility(View.GONE);
					} else if (TextUtils.isEmpty(callData.contactName)) {
						contactNameTxt.setText(callData.contactNumber.trim());
						phoneNumberTxt.setVisibility(View.GONE);
					} else if (TextUtils.isEmpty(callData.contactNumber)) {
						contactNameTxt.setText(callData.contactName.trim());
						phoneNumberTxt.setVisibility(View.GONE);
					}
					if(!TextUtils.isEmpty(callData.CLIStatus) && callData.CLIStatus.equals("0")){
						contactNameTxt.setText(R.string.private_number);
						phoneNumberTxt.setVisibility(View.GONE);
					}
					break;
				// A held second call is marked on hold, and its preview flag is reset to whether a
				// camera exists.
				case AppConstants.CALL_STATE_HOLD:
					stateMessageTxt.setVisibility(View.VISIBLE);
					phoneNumberTxt.setVisibility(View.VISIBLE);
					contactNameTxt.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(callData.contactName) && !TextUtils.isEmpty(callData.contactNumber)) {
						contactNameTxt.setText(callData.contactName.trim());
						phoneNumberTxt.setText(callData.contactNumber.trim());
					} else if (TextUtils.isEmpty(callData.contactName) && TextUtils.isEmpty(callData.contactNumber)) {
						contactNameTxt.setText(R.string.unknown);
						phoneNumberTxt.setVisibility(View.GONE);
					} else if (TextUtils.isEmpty(callData.contactName)) {
						contactNameTxt.setText(callData.contactNumber.trim());
						phoneNumberTxt.setVisibility(View.GONE);
					} else if (TextUtils.isEmpty(callData.contactNumber)) {
						contactNameTxt.setText(callData.contactName.trim());
						phoneNumberTxt.setVisibility(View.GONE);
					}
					if(!TextUtils.isEmpty(callData.CLIStatus) && callData.CLIStatus.equals("0")){
						contactNameTxt.setText(R.string.private_number);
						phoneNumberTxt.setVisibility(View.GONE);
					}
					stateMessageTxt.setText(R.string.on_hold);
					callData.showPreviewOn = applicationContext.isCameraAvailable();
					break;
				case AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD:
				case AppConstants.CALL_STATE_CONFERENCE_HOLD:
					contactNameTxt.setVisibility(View.VISIBLE);
					stateMessageTxt.setVisibility(View.VISIBLE);
					contactNameTxt.setText(R.string.conference);
					stateMessageTxt.setText(R.string.on_hold);
					break;
			}

		}
	}
	
	/**
	 * Central rebuild for the first call. With calls present, it resets the video and one-touch
	 * buttons, handles a pending switch request and the bandwidth banner, forces the audio view
	 * outside the connected state, and then builds the view for the state. With no calls left it
	 * resets shared flags and audio routing and finishes.
	 */
	private void checkCallState() {
		if (applicationContext.callList.size() != 0) {
			mVideoCameraIcon.setVisibility(View.GONE);
			mOneTouchXfer.setVisibility(View.GONE);
			isOnetouchXferPossible = false;
			CallData callData = applicationContext.callList.get(0);
			int state = callData.callState;
			Log.d(debugTag, "checkCallState() method started + state = " + state);

			showAVSwitchDialog();
			displayBandwidthNotification();
			// startFragment(0, 1) always takes the audio branch because the mode is 0. A pending
			// remote request keeps its dialog open. Outside Lanvilio mode the preview flag is
			// reset to whether a camera exists.
			if (state != AppConstants.CALL_STATE_MATURE) {
				startFragment(0, 1);
				if (videoReqAlertDialog != null && !ApplicationController.remoteSwitchPending) {
					videoReqAlertDialog.dismiss();
					videoReqAlertDialog = null;
				}
				if(!applicationContext.isLanvilioModeEnabled())
					callData.showPreviewOn = applicationContext.isCameraAvailable();
			}

			if (state != AppConstants.CALL_STATE_MULTI_PARTY_CONF_ACTIVE && state != AppConstants.CALL_STATE_CONFERENCE_ACTIVE && state != AppConstants.CALL_STATE_MATURE) {
				applicationContext.wifiHandler.stopWifiStrengthMonitoring();
			}
			// The feature list is closed outside connected and active conference states, since its
			// choices no longer apply.
			if (callData.callState != AppConstants.CALL_STATE_MATURE && callData.callState != AppConstants.CALL_STATE_CONFERENCE_ACTIVE && callData.callState != AppConstants.CALL_STATE_MULTI_PARTY_CONF_ACTIVE) {
				if (featureListAlertDialog != null && featureListAlertDialog.isShowing()) {
					featureListAlertDialog.dismiss();
					featureListAlertDialog = null;
				}
			}
			// Leaving the forced account code state resets the builder, so a later forced state
			// opens the dialog again.
			if(callData.previousCallState == AppConstants.CALL_STATE_FORCE_ACCOUNT_CODE && callData.callState != AppConstants.CALL_STATE_FORCE_ACCOUNT_CODE){
				Log.d(debugTag, "previousCallState = " + callData.previousCallState + " callState = " + callData.callState);
				accountCodeDialogBuilder = null;
			}


			// The screen is kept on for an incoming call or a connected video call, and the flag
			// is cleared in every other state.
			if (state == AppConstants.CALL_STATE_IC || (state == AppConstants.CALL_STATE_MATURE && callData.callMode == 1) ) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}else{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			switch (state) {
				// In the dialling states this activity finishes instead of showing a view.
				case AppConstants.CALL_STATE_DIAL:
				case AppConstants.CALL_STATE_TRUNK_ACCESS:
				case AppConstants.CALL_STATE_DIAL_OFFLINE:
				case AppConstants.CALL_STATE_TRUNK_ACCESS_OFFLINE:
					finish();
					break;
				// Incoming view: a redundancy notification call shows the alarm image without
				// names. Other calls follow the same redirect-first naming rules as the
				// second-call bar, but the number line is only made visible when both name and
				// number exist. The state line shows the call type.
				case AppConstants.CALL_STATE_IC:
					TextView contactName = (TextView) findViewById(R.id.call_contact_name3);
					TextView phoneNumber = (TextView) findViewById(R.id.call_contact_number3);
					TextView stateMsg = (TextView) findViewById(R.id.call_state_message3);

					ImageView callImage = (ImageView) findViewById(R.id.call_incoming_image);

					contactName.setText("");
					phoneNumber.setText("");

					contactName.setVisibility(View.GONE);
					phoneNumber.setVisibility(View.GONE);
					contactName.setVisibility(View.VISIBLE);
					
					if (callData.callType == AppConstants.TYPE_REDUNDANCY_NOTIFICATION_CALL) {
						contactName.setVisibility(View.GONE);
						phoneNumber.setVisibility(View.GONE);
						callImage.setImageResource(R.drawable.ic_alarm_call);
					}
					else {
						if (!TextUtils.isEmpty(callData.redirectReason)) {
							if (!TextUtils.isEmpty(callData.redirectName) && !TextUtils.isEmpty(callData.redirectNumber)) {
								phoneNumber.setVisibility(View.VISIBLE);
								contactName.setText(callData.redirectName.trim());
								phoneNumber.setText(callData.redirectNumber.trim());
							} else if (TextUtils.isEmpty(callData.redirectName) && TextUtils.isEmpty(callData.redirectNumber)) {
								contactName.setText(R.string.unknown);
							} else if (TextUtils.isEmpty(callData.redirectName)) { // redirect name empty
								contactName.setText(callData.redirectNumber.trim());
							} else if (TextUtils.isEmpty(callData.redirectNumber)) { // redirect number empty
								contactName.setText(callData.redirectName.trim());
							}
						} else {
							if (!TextUtils.isEmpty(callData.contactName) && !TextUtils.isEmpty(callData.contactNumber)) {
								phoneNumber.setVisibility(View.VISIBLE);
								contactName.setText(callData.contactName.trim());
								phoneNumber.setText(callData.contactNumber.trim());
							} else if (TextUtils.isEmpty(callData.contactName) && TextUtils.isEmpty(callData.contactNumber)) {
								contactName.setText(R.string.unknown);
							} else if (TextUtils.isEmpty(callData.contactName)) {
								contactName.setText(callData.contactNumber.trim());
							} else if (TextUtils.isEmpty(callData.contactNumber)) { // called party number null
								contactName.setText(callData.contactName.trim());
							}
						}
						if(!TextUtils.isEmpty(callData.CLIStatus) && callData.CLIStatus.equals("0")){
							contactName.setText(R.string.private_number);
							phoneNumber.setVisibility(View.GONE);
						}
						callImage.setImageResource(R.drawable.ic_call_incoming);
					}
					stateMsg.setText(Utils.getCallTypeResourceId(callData.callType));
					updateFeatureList();

					mCallButtonLayout1.setVisibility(View.INVISIBLE);
					mCallIncomingLayout.setVisibility(View.VISIBLE);
					// Video-capable incoming calls get the button row with a video answer; all
					// others get the plain answer and reject row.
					if (callData.callMode == 1 && applicationContext.isVideoCallAvailable())
						mCallButtonLayout2WithVideoButton.setVisibility(View.VISIBLE);
					else
					mCallButtonLayout3.setVisibility(View.VISIBLE);
					break;
				case AppConstants.CALL_STATE_CONFERENCE_ACTIVE:
				case AppConstants.CALL_STATE_MULTI_PARTY_CONF_ACTIVE:
				case AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD:
				case AppConstants.CALL_STATE_CONFERENCE_HOLD:
					// A held conference gets a single rejoin button tagged "67" or "94", which
					// onClick sends as TAP_EVENT. updateFeatureList runs next, and
					// displayFeatureButton overwrites this button if featuresKey holds exactly one
					// code.
					if (state == AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD) {
						mCallFacilityOneLayout.setVisibility(View.VISIBLE);
						mCallFeatureOne.setImageResource(R.drawable.ic_call_facility_rejoin);
						mCallFeatureOne.setTag("67");
					} else if (state == AppConstants.CALL_STATE_CONFERENCE_HOLD) {
						mCallFacilityOneLayout.setVisibility(View.VISIBLE);
						mCallFeatureOne.setImageResource(R.drawable.ic_call_facility_rejoin);
						mCallFeatureOne.setTag("94");
					}
					setClickableAndAlpha(state);
					updateFeatureList();
					mCallConferenceLayout.setVisibility(View.VISIBLE);
					mCallButtonLayout1.setVisibility(View.VISIBLE);
					break;
				case AppConstants.CALL_STATE_DISCONNECT:
				case AppConstants.CALL_STATE_RINGING:
				case AppConstants.CALL_STATE_MATURE:
				case AppConstants.CALL_STATE_ERROR:
				case AppConstants.CALL_STATE_CONFIRM:
				case AppConstants.CALL_STATE_HOLD:
				case AppConstants.CALL_STATE_RHOLD:
				case AppConstants.CALL_STATE_BUSY:
				case AppConstants.CALL_STATE_PROC:
				case AppConstants.CALL_STATE_RPARK:
				case AppConstants.CALL_STATE_REMOTE_CONFERENCE:
				case AppConstants.CALL_STATE_FORCE_ACCOUNT_CODE:
				case AppConstants.CALL_STATE_TEMP:
				case AppConstants.CALL_STATE_LOCAL:
					// Shared view for progress, connected and remote states: all labels are
					// cleared and hidden, the name line is shown, and the per-state switch below
					// fills the rest.
					TextView recipientName = (TextView) findViewById(R.id.call_contact_name2);
					TextView recipientPhoneNo = (TextView) findViewById(R.id.call_contact_number2);
					TextView callState = (TextView) findViewById(R.id.call_state_message2);
					TextView callProgressMessage = (TextView) findViewById(R.id.call_progress_message2);
					ImageView recordingIcon = (ImageView) findViewById(R.id.call_recording_image);

					recipientName.setText("");
					recipientPhoneNo.setText("");
					callState.setText("");
					callProgressMessage.setText("");
					mCallTimerText.setText("");
					recipientName.setVisibility(View.GONE);
					recipientPhoneNo.setVisibility(View.GONE);
					callState.setVisibility(View.GONE);
					callProgressMessage.setVisibility(View.INVISIBLE);
					recordingIcon.setVisibility(View.GONE);
					mCallTimerText.setVisibility(View.GONE);
					recipientName.setVisibility(View.VISIBLE);

					String progressText = "";
					if (!TextUtils.isEmpty(callData.callProgressMessage)) {
						progressText = callData.callProgressMessage.trim();
					}
					if (!TextUtils.isEmpty(callData.redirectReason)) {
						if (!TextUtils.isEmpty(callData.redirectName) && !TextUtils.isEmpty(callData.redirectNumber)) {
							recipientPhoneNo.setVisibility(View.VISIBLE);
							recipientName.setText(callData.redirectName.trim());
							recipientPhoneNo.setText(callData.redirectNumber.trim());
						} else if (TextUtils.isEmpty(callData.redirectName) && TextUtils.isEmpty(callData.redirectNumber)) {
							recipientName.setText(R.string.unknown);
						} else if (TextUtils.isEmpty(callData.redirectName)) { // redirect name empty
							recipientName.setText(callData.redirectNumber.trim());
						} else if (TextUtils.isEmpty(callData.redirectNumber)) { // redirect number empty
							recipientName.setText(callData.redirectName.trim());
						}
					} else {
						if (!TextUtils.isEmpty(callData.contactName) && !TextUtils.isEmpty(callData.contactNumber)) {
							recipientPhoneNo.setVisibility(View.VISIBLE);
							recipientName.setText(callData.contactName.trim());
							recipientPhoneNo.setText(callData.contactNumber.trim());
						} else if (TextUtils.isEmpty(callData.contactName) && TextUtils.isEmpty(callData.contactNumber)) {
							recipientName.setText(R.string.unknown);
						} else if (TextUtils.isEmpty(callData.contactName)) {
							recipientName.setText(callData.contactNumber.trim());
						} else if (TextUtils.isEmpty(callData.contactNumber)) { // called party number null
							recipientName.setText(callData.contactName.trim());
						}
					}
					if(!TextUtils.isEmpty(callData.CLIStatus) && callData.CLIStatus.equals("0")){
						recipientName.setText(R.string.private_number);
						recipientPhoneNo.setVisibility(View.GONE);
					}
					Log.d(debugTag, "called party name = " + recipientName.getText());
					Log.d(debugTag, "called party number = " + recipientPhoneNo.getText());
					Log.d(debugTag, "called party CallStateMessage = " + callState.getText());
					switch (state) {
						case AppConstants.CALL_STATE_DISCONNECT:
							ApplicationController.isLowBandwidth = false;
							callState.setVisibility(View.VISIBLE);
							callState.setText(R.string.disconnected);
							if (videoReqAlertDialog != null) {
								videoReqAlertDialog.dismiss();
								videoReqAlertDialog = null;
							}
							break;
						// The stored progress message is cleared for ringing, and the call's own
						// ringing text is preferred over the default string.
						case AppConstants.CALL_STATE_RINGING: {
							callData.callProgressMessage = "";
							String ringingMsg = callData.callStateMessage;
							callState.setVisibility(View.VISIBLE);
							mVideoCameraIcon.setVisibility(View.GONE);

							if (!TextUtils.isEmpty(ringingMsg)) {
								callState.setText(ringingMsg.trim());
							} else {
								callState.setText(R.string.call_ringing);
							}
							break;
						}
						// Shows the fragment that matches the call's mode and SDP. facilityInfo
						// holds a one-character flag followed by a numeric cause code, and the
						// recording icon appears when the flag is "1" and the code is not 0, as in
						// "1486". Then a progress message takes priority, a redundancy call hides
						// the timer and video button, and every other call shows the timer.
						case AppConstants.CALL_STATE_MATURE: {
							short sdpType = applicationContext.getSessionSdp();
							Log.d(debugTag, "callMode = " + callData.callMode);
							Log.d(debugTag, "sdpType = " + sdpType);
							startFragment(callData.callMode, sdpType);
							if (applicationContext.isVideoCallAvailable())
								mVideoCameraIcon.setVisibility(View.VISIBLE);

							if (callData.callMode == 0)
								callData.showPreviewOn = applicationContext.isCameraAvailable();

							if (callData.facilityInfo != null) {
								String infoFlag = callData.facilityInfo.substring(0, 1);
								int sipCauseCode = Integer.valueOf(callData.facilityInfo.substring(1, callData.facilityInfo.length()));
								if (sipCauseCode != 0 && infoFlag.equals("1"))
									recordingIcon.setVisibility(View.VISIBLE);
							}

								if (!TextUtils.isEmpty(progressText)) {
									callProgressMessage.setVisibility(View.VISIBLE);
									callProgressMessage.setText(progressText.trim());
								} else if (callData.callType == AppConstants.TYPE_REDUNDANCY_NOTIFICATION_CALL) {
									mVideoCameraIcon.setVisibility(View.GONE);
									mCallTimerText.setVisibility(View.GONE);
								} else {
									mCallTimerText.setVisibility(View.VISIBLE);
								}
							break;
						}
						case AppConstants.CALL_STATE_REMOTE_CONFERENCE:
							callState.setVisibility(View.VISIBLE);
							callState.setText(R.string.remote_conference);
							break;
						// The dialog opens once per stay in this state, because the builder is
						// non-null after the first open; the state is passed as the dialog's
						// feature value.
						case AppConstants.CALL_STATE_FORCE_ACCOUNT_CODE:
							if(accountCodeDialogBuilder == null)
								showAccountCodeDialog(CallActivity.this, state);
							break;
						case AppConstants.CALL_STATE_LOCAL: {
							recipientName.setVisibility(View.GONE);
							String stateMessage = callData.callStateMessage;
							callState.setVisibility(View.VISIBLE);
							if (!TextUtils.isEmpty(stateMessage)) {
								callState.setText(stateMessage.trim());
							}
							break;
						}
						// Error and confirm messages wrap onto several lines, are capped at 40
						// characters and replace the name; an open account code dialog is closed.
						case AppConstants.CALL_STATE_ERROR:
						case AppConstants.CALL_STATE_CONFIRM: {
							String stateMessage = callData.callStateMessage;
							recipientName.setVisibility(View.GONE);
							recipientPhoneNo.setVisibility(View.GONE);
							callState.setVisibility(View.VISIBLE);
							callState.setSingleLine(false);
							callState.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
							if (!TextUtils.isEmpty(stateMessage)) {
								callState.setText(stateMessage.trim());
							}
							if (mAlertDialog != null) {
								mAlertDialog.dismiss();
								mAlertDialog = null;
							}
							break;
						}
						// A held call clears the low bandwidth flag, hides the video button and
						// puts the unhold button tagged "92" on the single-button bar.
						case AppConstants.CALL_STATE_HOLD:
							ApplicationController.isLowBandwidth = false;
							mCallFacilityOneLayout.setVisibility(View.VISIBLE);
							mVideoCameraIcon.setVisibility(View.GONE);
							mCallFeatureOne.setImageResource(R.drawable.ic_call_facility_unhold);
							mCallFeatureOne.setTag("92");
							break;
						case AppConstants.CALL_STATE_RHOLD:
							callState.setVisibility(View.VISIBLE);
							callState.setText(R.string.remote_hold);
							break;
						// Busy shows the progress text (wrapped, capped at 40 characters) and the
						// call's state message, or the default busy text when there is none.
						case AppConstants.CALL_STATE_BUSY: {
							String stateMessage = callData.callStateMessage;
							callState.setVisibility(View.VISIBLE);
							callProgressMessage.setVisibility(View.VISIBLE);
							callProgressMessage.setSingleLine(false);
							callProgressMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
							if (!TextUtils.isEmpty(progressText)) {
								callProgressMessage.setText(progressText.trim());
							}
							if (!TextUtils.isEmpty(stateMessage)) {
								callState.setText(stateMessage.trim());
							} else {
								callState.setText(R.string.call_busy);
							}
							break;
						}
						case AppConstants.CALL_STATE_PROC:
						case AppConstants.CALL_STATE_TEMP: {
							String progressMessage = callData.callStateMessage;

							callState.setVisibility(View.VISIBLE);
							if (!TextUtils.isEmpty(progressText)) {
								callProgressMessage.setVisibility(View.VISIBLE);
								callProgressMessage.setText(progressText);
							}

							if (!TextUtils.isEmpty(progressMessage)) {

								callState.setText(progressMessage.trim());
							} else {
								callState.setText(R.string.call_proceeding);
							}
							break;
						}
						case AppConstants.CALL_STATE_RPARK:
							callState.setVisibility(View.VISIBLE);
							callState.setText(R.string.remote_park);
							break;
					}
					// setClickableAndAlpha must run before updateFeatureList, since it resets the
					// end button's tag that displayCallFeatures may set to "90".
					setClickableAndAlpha(state);
					updateFeatureList();
					mCallOutgoingLayout.setVisibility(View.VISIBLE);
					mCallButtonLayout1.setVisibility(View.VISIBLE);
					break;
				default:
					setClickableAndAlpha(state);
					updateFeatureList();
					mCallButtonLayout1.setVisibility(View.VISIBLE);
					break;
			}
		
		} else {
			// No calls left: per-call state and shared flags are reset, open dialogs and Wi-Fi
			// monitoring are stopped, and audio is moved off the speaker (to ROUTE_NONE in
			// Lanvilio mode) unless a native call is ringing.
			mCallMuteState = 0;
			accountCodeDialogBuilder = null;
			ApplicationController.remoteSwitchPending = false;
			ApplicationController.isLowBandwidth = false;
			mAlertDialog = null;
			mappingObject = null;
			applicationContext.wifiHandler.stopWifiStrengthMonitoring();
			if (videoReqAlertDialog != null) {
				videoReqAlertDialog.dismiss();
				videoReqAlertDialog = null;
			}
			if (!applicationContext.isNativeCallRinging()){
				mCallSpeaker.setImageResource(R.drawable.ic_call_speaker_normal);
				if(applicationContext.isLanvilioModeEnabled()){
					applicationContext.setAudioRoute(AppConstants.ROUTE_NONE,true,false);
				}else if(applicationContext.isSpeakerphoneOn()){
					applicationContext.setAudioRoute(AppConstants.ROUTE_HANDSET,false,false);
				}
			}
			Log.d(debugTag, "<<<<<<<<<<Finish CallActivity.>>>>>>>>>>>>>");
			finish();
		}

	}

	/**
	 * The video branch needs video mode, an SDP that carries video and no pending remote switch;
	 * every other case shows the audio fragment. The video branch enables orientation reports and
	 * sets previousView to 1, the audio branch disables them and sets 0.
	 */
	private void startFragment(int mode, int sdpType) {
		Log.d(debugTag, "startFragment() method called");
		Log.d(debugTag, "ApplicationController.remoteSwitchPending = " + ApplicationController.remoteSwitchPending);
		if (mode == 1 && (sdpType == AppConstants.SDP_VIDEO_RECVONLY || sdpType == AppConstants.SDP_VIDEO_SENDONLY || sdpType == AppConstants.SDP_VIDEO_SENDRECV) && !ApplicationController.remoteSwitchPending) {

			// With a second call ringing, the flag is set without hiding anything. Since the
			// runnable only acts while the flag is false, the bars stay up. Otherwise the runnable
			// is posted with no delay and hides them at once.
			if(applicationContext.callList.size() > 1 && applicationContext.callList.get(1).callState == AppConstants.CALL_STATE_IC){
				facilityBarHiddenOnTap = true;
			}else {
				facilityBarHiddenOnTap = false;
				viewHandler.postDelayed(viewDisappearRunnable,0L);
			}

			if (videoCallFragment == null) {
				videoCallFragment = new VideoCallFragment();
				videoCallFragment.setArguments(getIntent().getExtras());
			} else {
				Log.d(debugTag, "VideoFragment already created.");
			}
			try {
				if (findViewById(R.id.fragmentContainer) != null) {
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.fragmentContainer, videoCallFragment);
					// commitAllowingStateLoss lets the swap go through even after the activity
					// state has been saved, as happens when a message arrives while the activity
					// is in the background.
					ft.commitAllowingStateLoss();
				}
			} catch (Exception e) {
				Log.e(debugTag, "" + e);
				return;
			}
			videoCallFragment.handleSubViewVisibility();
			mCallLayout.setVisibility(View.VISIBLE);

			if(mOrientationHelper == null){
				mOrientationHelper = new LocalOrientationEventListener(this);
			}
			mOrientationHelper.enable();
			previousView = 1;
		} else {
			// Sets the bar backgrounds and icons for the given mode before the audio fragment
			// takes over.
			setBGAndVisibilityForVideo(mode, sdpType);

			if (audioCallFragment == null) {
				audioCallFragment = new AudioCallFragment();
				audioCallFragment.setArguments(getIntent().getExtras());

			} else {
				Log.d(debugTag, "AudioFragment already created.");
			}
			// Any pending hide is cancelled and the window leaves full screen, since the audio
			// view keeps its bars visible.
			viewHandler.removeCallbacks(viewDisappearRunnable);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			try {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.fragmentContainer, audioCallFragment);
				ft.commitAllowingStateLoss();
				videoButtonCustomLayout.setVisibility(View.INVISIBLE);
			}
			catch (Exception e) {
				Log.e(debugTag, "" + e);
				return;
			}
			if(mOrientationHelper != null){
				mOrientationHelper.disable();
				mOrientationHelper = null;
			}
			previousView = 0;
			mCallButtonLayout1.setVisibility(View.VISIBLE);
		}

		registerForContextMenu(mVideoCameraIcon);
	}

	/**
	 * Lets a fragment register itself, so later calls from this activity reach the instance that
	 * is actually attached.
	 */
	public void bindVideoFragment(VideoCallFragment fragment) {
		videoCallFragment = fragment;
	}

	public void bindAudioFragment(AudioCallFragment fragment) {
		audioCallFragment = fragment;
	}

	/**
	 * Toggles the control bars over video. If they are hidden, the button bar, call info,
	 * one-touch transfer (when possible) and video button are shown again, the feature bar is
	 * redrawn, the window leaves full screen, a hide is scheduled after 5 seconds (5000 ms) and
	 * the second-call bar is refreshed. If they are showing, they are hidden at once.
	 */
	public void setOnTapView() {
		Log.e(debugTag, "setOnTapView -> facilityBarHiddenOnTap : "+ facilityBarHiddenOnTap);
		if (facilityBarHiddenOnTap) {
			mCallButtonLayout1.setVisibility(View.VISIBLE);
			mCallOutgoingLayout.setVisibility(View.VISIBLE);
			if(isOnetouchXferPossible){
				mOneTouchXfer.setVisibility(View.VISIBLE);
				if(ApplicationController.isOneTouchTransferPresent) {
					OsCompatibility.setImageEnabled(mOneTouchXfer,false);
				}else {
					OsCompatibility.setImageEnabled(mOneTouchXfer,true);
				}
			}
			if (applicationContext.isVideoCallAvailable())
				mVideoCameraIcon.setVisibility(View.VISIBLE);
			facilityBarHiddenOnTap = false;
			displayFeatureButton();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			viewHandler.postDelayed(viewDisappearRunnable, TimeUnit.SECONDS.toMillis(5));
			if (applicationContext.callList.size() > 1){
				checkMoreCalls();
			}
		} else {
			viewHandler.removeCallbacks(viewDisappearRunnable);
			viewHandler.postDelayed(viewDisappearRunnable, 0L);
		}

	}

	/**
	 * Returns null once onDestroy has dropped the controller reference.
	 */
	public ApplicationController getApplicationController() {
		if (applicationContext != null) {
			return applicationContext;
		}
		return null;
	}

	/**
	 * Handles the video pop-up menu; the menu is hidden first and the first call must exist. Stop
	 * video asks for VIDEO_TO_AUDIO_SWITCH and clears the pending flag. Switch camera and the
	 * preview toggle need the CAMERA permission, otherwise a permission dialog naming the app is
	 * shown. The toggle flips showPreviewOn and sends HIDE_ME or SHOW_ME. The return value is
	 * always null.
	 */
	public View viewClicked(View view) {
		int id = view.getId();
		videoButtonCustomLayout.setVisibility(View.INVISIBLE);
		CallData callData = applicationContext.callList.get(0);
		Event event;
		switch (id) {
			case R.id.stop_video:
				event = new Event(EventType.VIDEO_TO_AUDIO_SWITCH);
				applicationContext.sendSipEvent(event, true);
				ApplicationController.remoteSwitchPending = false;
				break;
			case R.id.switch_camera:
				if(RequestPermission.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)){
					videoCallFragment.switchCamera();
				}else {
					askCustomPermissionDialog(String.format(Locale.ENGLISH, getString(R.string.camera_permission_msg), getString(R.string.app_name)));
				}
				break;
			case R.id.showPreview:
				if(!RequestPermission.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)){
					askCustomPermissionDialog(String.format(Locale.ENGLISH, getString(R.string.camera_permission_msg), getString(R.string.app_name)));
					break;
				}
				if (callData.showPreviewOn) {
					videoCallFragment.hideOrShowPreview(false);
					callData.showPreviewOn = false;
					event = new Event(EventType.HIDE_ME);
				} else {
					videoCallFragment.hideOrShowPreview(true);
					callData.showPreviewOn = true;
					event = new Event(EventType.SHOW_ME);
				}
				applicationContext.sendSipEvent(event, true);
				break;
		}
		return null;
	}

	/**
	 * Shows the pop-up menu above the other views, with the preview toggle labelled from the first
	 * call's preview flag.
	 */
	public void showMenu() {
		videoButtonCustomLayout.setVisibility(View.VISIBLE);
		videoButtonCustomLayout.bringToFront();
		showPreviewIconText(applicationContext.callList.get(0).showPreviewOn);
	}

	/**
	 * When the preview is visible the toggle offers "hide me", otherwise "show me".
	 */
	private void showPreviewIconText(boolean isPreviewVisible){
		if (isPreviewVisible){
			showPreviewIcon.setImageResource(R.drawable.hide_me);
			showPreviewText.setText(R.string.hide_me);
		} else {
			showPreviewIcon.setImageResource(R.drawable.show_me);
			showPreviewText.setText(R.string.show_me);
		}
	}

	/**
	 * Over active video the bars get a black background at alpha 150 of 255, so controls stay
	 * readable on top of the picture, plus the video variants of the icons. In every other case
	 * the backgrounds become fully transparent (alpha 0) and the audio icons are used.
	 */
	public void setBGAndVisibilityForVideo(int mode, int sdpType) {

		if (mode == 1 && (sdpType == AppConstants.SDP_VIDEO_RECVONLY || sdpType == AppConstants.SDP_VIDEO_SENDONLY || sdpType == AppConstants.SDP_VIDEO_SENDRECV)
				&& !ApplicationController.remoteSwitchPending && !ApplicationController.audioVideoSwitch) {
			mCallFacilityOneLayout.setBackgroundColor(Color.argb(150, 0, 0, 0));
			mCallFacilityTwoLayout.setBackgroundColor(Color.argb(150, 0, 0, 0));
			mCallFacilityThreeLayout.setBackgroundColor(Color.argb(150, 0, 0, 0));
			mCallButtonLayout1.setBackgroundColor(Color.argb(150, 0, 0, 0));
			mCallMoreLayout.setBackgroundColor(Color.argb(150, 0, 0, 0));
			mOneTouchXfer.setImageResource(R.drawable.one_touch_transfer_video);
			mVideoCameraIcon.setImageResource(R.drawable.video_on);
		} else {
			mCallButtonLayout1.setBackgroundColor(Color.argb(0, 255, 255, 255));
			mCallFacilityOneLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));
			mCallFacilityTwoLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));
			mCallFacilityThreeLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));
			mCallMoreLayout.setBackgroundResource(R.drawable.bg_more_callbar);
			mOneTouchXfer.setImageResource(R.drawable.one_touch_transfer_audio);
			mVideoCameraIcon.setImageResource(R.drawable.video_off);
		}
	}

	/**
	 * Reacts to a new session SDP for the first call. No video or two-way video triggers a full
	 * rebuild. Send-only means own video is not being sent, so the preview is hidden if video is
	 * already shown. Receive-only means remote media stopped, and the preview is restored only if
	 * the user had it on. Outside the video view, both of these switch fragments instead.
	 */
	private void handleSDPUpdate() {

		if (applicationContext.callList.size() == 0)
			return;

		CallData callData = applicationContext.callList.get(0);
		int sessionSdp = applicationContext.getSessionSdp();
		switch (sessionSdp) {
			case AppConstants.SDP_NO_VIDEO:
			case AppConstants.SDP_VIDEO_SENDRECV:
				checkCallState();
				break;
			case AppConstants.SDP_VIDEO_SENDONLY:
				Toast.makeText(CallActivity.this, R.string.your_video_is_not_sent, Toast.LENGTH_SHORT).show();
				if (previousView == 1) {
					videoCallFragment.setPreviewVisibility(false);
				} else {
					startFragment(callData.callMode, sessionSdp);
				}
				break;
			case AppConstants.SDP_VIDEO_RECVONLY:
				Toast.makeText(CallActivity.this, R.string.remote_rtp_stopped, Toast.LENGTH_SHORT).show();
				if (previousView == 1) {
					if (callData.showPreviewOn)
						videoCallFragment.setPreviewVisibility(true);
				} else {
					startFragment(callData.callMode, sessionSdp);
				}
				break;
		}
	}

	/**
	 * Only in Lanvilio mode: hardware digit, star and pound presses are shown in the dial bar,
	 * passed to processHardKeypadEvent and consumed. On key release, mute and the device key
	 * constants go to handleHardKeyEvent and the transfer key starts sendTransferEvents. Every
	 * other key falls through to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (applicationContext.isLanvilioModeEnabled()) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_0:
					case KeyEvent.KEYCODE_1:
					case KeyEvent.KEYCODE_2:
					case KeyEvent.KEYCODE_3:
					case KeyEvent.KEYCODE_4:
					case KeyEvent.KEYCODE_5:
					case KeyEvent.KEYCODE_6:
					case KeyEvent.KEYCODE_7:
					case KeyEvent.KEYCODE_8:
					case KeyEvent.KEYCODE_9:
					case KeyEvent.KEYCODE_STAR:
					case KeyEvent.KEYCODE_POUND:
						KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, event.getKeyCode());
						char number = keyEvent.getNumber();
						mEditText.append(String.valueOf(number));
						applicationContext.processHardKeypadEvent(event.getKeyCode(), String.valueOf(number));
						return true;
					default:
						return super.dispatchKeyEvent(event);
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				// 300-304 are device-specific hard key codes
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_MUTE:
					case AppConstants.KEYCODE_VOICEMAIL:
					case AppConstants.KEYCODE_HOLD:
					case AppConstants.KEYCODE_CALL_LOG:
						applicationContext.handleHardKeyEvent(event.getKeyCode());
						return true;
					case AppConstants.KEYCODE_TRANSFER:
						sendTransferEvents();
						return true;
					default:
						return super.dispatchKeyEvent(event);
				}
			} else {
				return super.dispatchKeyEvent(event);
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Initialised when the activity object is constructed, before onCreate, so setSpeakerImage can
	 * use it from the first resume. Channels that are not listed leave the icon unchanged.
	 */
	private HashMap<Integer, Integer> mapChannelToAudioRouteIcon = new HashMap<Integer, Integer>() {
		{
			put(AppConstants.ROUTE_HEADSET_RJ9, R.drawable.headset_green);
			put(AppConstants.ROUTE_HANDSET, R.drawable.handset_green);
			put(AppConstants.ROUTE_SPEAKER, R.drawable.ic_call_speaker_pressed);
			put(AppConstants.ROUTE_HEADSET_USB, R.drawable.headset_usb);
			put(AppConstants.ROUTE_HEADSET_BT, R.drawable.headset_bluetooth);
		}
	};

	/**
	 * The route list is rebuilt from the currently connected devices each time. The current voice
	 * channel is selected by its reverse-mapped position, or position 2 when the channel is not in
	 * the list. A selection is mapped back to its route, and handset is applied only while the
	 * handset is off hook.
	 */
	private void showSpeechPathDialogOptionsForLanvilio() {

		String[] audioRoute = getStringArrayBasedOnAvailableResourcesAndMapIndexToRoute();
		Log.d(debugTag, "showSpeechPathDialogOptionsForLanvilio() called and current speech path is " + applicationContext.getCurrentVoiceChannel());
		int speechPath = 2;
		if (mapIndexToRoute != null) {
			speechPath = applicationContext.getCurrentVoiceChannel();
			speechPath = mapIndexToRoute.containsValue(speechPath) ? mapIndexToRoute.getKey(speechPath) : 2;
		}
		if (speechPathAlertDialog == null) {
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
			builder.setTitle(R.string.audio_route);
			builder.setSingleChoiceItems(audioRoute, speechPath, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int selectedRoute = 2;
					if (mapIndexToRoute.containsKey(which)) {
						selectedRoute = mapIndexToRoute.get(which);
					}
					switch (selectedRoute) {
						case AppConstants.ROUTE_HEADSET_RJ9:
							applicationContext.setAudioRoute(AppConstants.ROUTE_HEADSET_RJ9, true, true);
							break;
						case AppConstants.ROUTE_SPEAKER:
							applicationContext.setAudioRoute(AppConstants.ROUTE_SPEAKER, true, true);
							break;
						case AppConstants.ROUTE_HEADSET_BT:
							applicationContext.setAudioRoute(AppConstants.ROUTE_HEADSET_BT, true, true);
							break;
						case AppConstants.ROUTE_HEADSET_USB:
							applicationContext.setAudioRoute(AppConstants.ROUTE_HEADSET_USB, true, true);
							break;
						case AppConstants.ROUTE_HANDSET:
							if (applicationContext.isHandsetOffHook())
								applicationContext.setAudioRoute(AppConstants.ROUTE_HANDSET, true, true);
							break;
					}
					dialog.dismiss();
				}
			});
			speechPathAlertDialog = builder.create();
			speechPathAlertDialog.show();
		} else {
			if (!speechPathAlertDialog.isShowing()) {
				speechPathAlertDialog = null;
				showSpeechPathDialogOptionsForLanvilio();
			}
		}
	}

	/**
	 * Handset is always at 0 and speaker at 1, then USB and Bluetooth take the next free positions
	 * when connected, and RJ9 is always last. With both connected, USB is 2, Bluetooth 3 and RJ9
	 * 4; with neither, RJ9 is 2.
	 */
	private String[] getStringArrayBasedOnAvailableResourcesAndMapIndexToRoute() {
		List<String> audioList = new ArrayList<>();
		mapIndexToRoute = new BiMap<>();
		audioList.add(getString(R.string.route_handset_lanvilio));
		mapIndexToRoute.put(0, AppConstants.ROUTE_HANDSET);
		audioList.add(getString(R.string.route_speaker_lanvilio));
		mapIndexToRoute.put(1, AppConstants.ROUTE_SPEAKER);
		int nextAvailableSlot = 2;
		if (applicationContext.isUSBHeadsetConnected()) {
			Log.d(debugTag, "getStringArrayBasedOnAvailableResourcesAndMapIndexToRoute() called. USB headset is added in list");
			audioList.add(getString(R.string.route_headset_usb_lanvilio));
			mapIndexToRoute.put(nextAvailableSlot++, AppConstants.ROUTE_HEADSET_USB);
		}
		if (applicationContext.isBluetoothConnected()) {
			Log.d(debugTag, "getStringArrayBasedOnAvailableResourcesAndMapIndexToRoute() called. Bluetooth headset is added in list");
			audioList.add(getString(R.string.route_headset_bt_lanvilio));
			mapIndexToRoute.put(nextAvailableSlot++, AppConstants.ROUTE_HEADSET_BT);
		}
		audioList.add(getString(R.string.route_headset_RJ9_lanvilio));
		mapIndexToRoute.put(nextAvailableSlot, AppConstants.ROUTE_HEADSET_RJ9);
		return audioList.toArray(new String[audioList.size()]);
	}

	/**
	 * Draws the rows of the transfer or conference picker straight from heldCallList. getItem and
	 * getItemId are not used, because the click listener reads heldCallList by position itself.
	 */
	private class DataAdapter extends BaseAdapter {
		Context mContext;

		public DataAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return heldCallList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, and each row follows the same name rules as
			// the call screen, without trimming, with the private number text winning.
			View vi = OsCompatibility.getInflatedViewForAdapter(mContext, android.R.layout.select_dialog_item, parent);

			TextView textView = (TextView) vi.findViewById(android.R.id.text1);

			CallData callData = heldCallList.get(position);
			if (!TextUtils.isEmpty(callData.contactName) && !TextUtils.isEmpty(callData.contactNumber)) {
				textView.setText(callData.contactName);
			} else if(TextUtils.isEmpty(callData.contactName) && TextUtils.isEmpty(callData.contactNumber)) {
				textView.setText(R.string.unknown);
			} else if (TextUtils.isEmpty(callData.contactName)) {
				textView.setText(callData.contactNumber);
			} else if (TextUtils.isEmpty(callData.contactNumber)) { // called party number null
				textView.setText(callData.contactName);
			}

			if(!TextUtils.isEmpty(callData.CLIStatus) && callData.CLIStatus.equals("0")){
				textView.setText(R.string.private_number);
			}

			return vi;
		}

		@Override
		public int getItemViewType(int position) {
			// Returning IGNORE_ITEM_VIEW_TYPE keeps the list from recycling row views.
			return IGNORE_ITEM_VIEW_TYPE;
		}
	}

	/**
	 * Runs on the timer's own thread, so it posts MSG_VISIBLE_CALL_SCREEN_VIEW through the
	 * controller's handler instead of touching views. It then cancels its own timer, so it fires
	 * only once.
	 */
	private class ViewVisibleTimerTask extends TimerTask {
		String tag = "VARTA_ADR100_ViewVisibleTimerTask";
		@Override
		public void run() {
			Log.d(debugTag, "<<<<<<<<<<<ViewVisibleTimerTask");
			applicationContext.msgHandler.sendMessage(Message.obtain(applicationContext.msgHandler, AppConstants.MSG_VISIBLE_CALL_SCREEN_VIEW, 0, 0));
			if (viewVisibleTimer != null) {
				viewVisibleTimer.cancel();
				viewVisibleTimer = null;
			}
		}
	}

	private class LocalOrientationEventListener extends OrientationEventListener {
		public LocalOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// Readings are rounded to the nearest quarter turn: 45–134 gives 90, 135–224 gives
			// 180, 225–315 gives 270, and anything else gives 0. For example 100 gives 90, 230
			// gives 270 and 350 gives 0.
			if (orientation == ORIENTATION_UNKNOWN) {
				return;
			}

			int newPhoneAngle = 0;
			if (orientation >= 45 && orientation <= 315) {
				if (orientation < 135) {
					newPhoneAngle = 90;
				} else if (orientation < 225) {
					newPhoneAngle = 180;
				} else {
					newPhoneAngle = 270;
				}
			}
			// Only a change of quarter is reported, so small movements within the same range send
			// nothing.
			if (mLastPhoneAngle == newPhoneAngle) {
				return;
			}
			mLastPhoneAngle = newPhoneAngle;
			Log.d(debugTag, "Phone orientation changed to " + mLastPhoneAngle);
			// The rotation sent is the opposite direction of the phone's angle: 90 becomes 270,
			// 270 becomes 90, and 0 and 180 stay the same.
			int rotation = (360 - mLastPhoneAngle) % 360;
			if(applicationContext != null) {
				Event event = new Event(EventType.ORIENTATION_CHANGE);
				EventData eventData = new EventData();
				eventData.rotation = rotation;
				event.setEventData(eventData);
				applicationContext.sendSipEvent(event, true);
			}
		}
	}
}
