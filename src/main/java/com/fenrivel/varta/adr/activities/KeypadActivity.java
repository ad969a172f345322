/*
 * Runs a dial pad screen that collects a number in a text field and turns it into an audio or
 * video call, a message compose screen or a voicemail feature call, or sends the digits into a
 * call that is already dialing. onCreate builds two maps, view id to Android key code and key code
 * to tone id, and both on-screen taps (onClick) and hardware keys (dispatchKeyEvent) go through
 * them. The first entry of the application's call list decides whether taps only edit the field or
 * are also sent as DIGIT events, and whether the return-call bar or the end-call bar shows.
 * onResume registers the activity as the application callback so handleMessage receives call and
 * keypad messages, and onPause clears it again. When isLanvilioModeEnabled() is true, the dial
 * tone plays while the field is empty and no call is active, and it stops once text appears or the
 * screen pauses.
 */
package com.fenrivel.varta.adr.activities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.CallData;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.OsCompatibility;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.ContactData;

import java.util.HashMap;
import java.util.Objects;

/* "KeypadActivity" class implementation */
public class KeypadActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, Handler.Callback, TextWatcher {
    private static final String TAG = KeypadActivity.class.getSimpleName(); // Log TAG of KeypadActivity
    /**
     * Tone length passed to every playDtmfTone call here; onPause also uses it as the 150 ms
     * postDelayed delay before it resets the audio route.
     */
    private final int DTMF_PLAY_TIME = 150; // Defines the sound play time of Dtmf
    /**
     * Milliseconds a hardware 0 or star key must be held before startLongPressAction may append
     * "+" or "." instead of the digit.
     */
    private final int KEY_LONG_PRESS_TIME = 500; // Defines the time of key long press
    private final String STRING_DOT = "."; // Defines the dot character
    private final String STRING_PLUS = "+"; // Defines the Plus character
    /**
     * Read from a bool resource in onCreate; true locks the screen to portrait, false makes
     * updateKeypadView show the IM button.
     */
    private static boolean isMobileDevice = true; // Defines to check the device is mobile or tab
    /**
     * Set only by longPressTask once KEY_LONG_PRESS_TIME has passed, and cleared on key up in
     * stopLongPressAction.
     */
    private boolean isLongPressed = false; // Flag of long press of key
    /**
     * Ensures one hardware key hold appends exactly one character, either "+" or "." from the long
     * press or the plain digit on release.
     */
    private boolean isDigitAppended = false; // Flag to the key tapped or long pressed
    private ApplicationController applicationContext; // Object of global context of the application
    private EditText mEditText = null; // Object of entered number in the textView
    private ImageView imButton = null; // Object of Im button of KeypadActivity
    private ImageView voiceMailButton = null; // Object of voice message button of KeypadActivity
    private ImageView videoCallButton = null; // Object of video button of KeypadActivity
    /**
     * Stays offline unless onCreate finds the first call in one of the four dial or trunk states.
     * It decides whether back and call buttons work and whether taps are sent as DIGIT events.
     */
    private int callState = AppConstants.CALL_STATE_DIAL_OFFLINE; // Initial flag of call state
    private AppCompatButton returnCallBarButton; // Return call bar button in dialPad
    private AppCompatButton endCallBarButton; // End call bar button in dialPad
    /**
     * View id to key code; its keys are also the set of views that get this activity as click
     * listener in onCreate.
     */
    private HashMap<Integer, Integer> mappingObject = null; // HashMap list of Pressed keyCode
    /**
     * Key code to tone id; star maps to 10 and pound to 11, and KEYCODE_DEL has no entry, so
     * backspace plays no tone.
     */
    private HashMap<Integer, Integer> mapKeycodeToneId = null; // Hash map to get the tone id of key code
    /**
     * Only assigned in onResume when both mode flags are on; left null otherwise, which skips the
     * locked-screen check in onClick.
     */
    private KeyguardManager keyguardManager = null; // Key guard manager object of KeypadActivity
    /**
     * Kept so onDestroy can dismiss a dialog that is still showing.
     */
    private AlertDialog alertDialog = null; // object of the alert dialog
    /**
     * Non-null from the first key-down of a held hardware 0 or star until its key-up; that null
     * check stops auto-repeat events from posting the task again.
     */
    private Runnable longPressTask;

    // Checks that every character of the input is a dial character
    private static boolean validateInput(String str) {
        int length = str.length();
        for (int i = 0; i < length; i++) {
            // Each character is turned into a one-character string and looked up in the allowed
            // set; "12+3" passes, while "12a" fails at index 2. An empty string skips the loop and
            // counts as valid.
            if ("0123456789*#.+".contains("" + str.charAt(i))) continue;
            return false;
        }
        return true;
    }

    /**
     * Builds the views and listeners once; the call state read here is not read again, so a later
     * call state change only affects the bars, not which buttons work.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() method.");
        setContentView(R.layout.keypad_layout);
        // Tablets keep free rotation; only devices whose resource says mobile are locked to
        // portrait.
        isMobileDevice = getResources().getBoolean(R.bool.isMobile);
        if (isMobileDevice)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        applicationContext = (ApplicationController) getApplicationContext();// to access application level resources
        mEditText = findViewById(R.id.digits);
        // Only the first call is looked at; any other state, or an empty list, keeps the offline
        // default so the keypad behaves as a plain dialer.
        if (applicationContext.callList.size() != 0) {
            CallData callData = applicationContext.callList.get(0);
            if (callData.callState == AppConstants.CALL_STATE_DIAL || callData.callState == AppConstants.CALL_STATE_DIAL_OFFLINE | callData.callState == AppConstants.CALL_STATE_TRUNK_ACCESS | callData.callState == AppConstants.CALL_STATE_TRUNK_ACCESS_OFFLINE)
                callState = callData.callState;
        }

        mappingObject = setKeyToValue();// set the key value to field
        mapKeycodeToneId = setKeycodeToDtmfToneId();
        // Every mapped view, backspace included, routes taps to onClick's default branch.
        for (Integer key : mappingObject.keySet()) {
            findViewById(key).setOnClickListener(this);
        }

        // Only 0, star and backspace accept long clicks; onLongClick adds "+", adds "." or clears
        // the field for them.
        findViewById(R.id.button0).setOnLongClickListener(this);
        findViewById(R.id.buttonstar).setOnLongClickListener(this);

        ImageView keypadBackButton = findViewById(R.id.keypad_back_button);
        keypadBackButton.setOnLongClickListener(this);

        videoCallButton = findViewById(R.id.video_call_button);
        videoCallButton.setOnClickListener(this);
        ImageView audioCallButton = findViewById(R.id.audio_call_button);
        audioCallButton.setOnClickListener(this);
        voiceMailButton = findViewById(R.id.voicemail_button);
        voiceMailButton.setOnClickListener(this);
        imButton = findViewById(R.id.im_button);
        imButton.setOnClickListener(this);

        // All three start hidden; updateKeypadView later shows video or voicemail, plus IM on
        // non-mobile devices.
        imButton.setVisibility(View.GONE);
        voiceMailButton.setVisibility(View.GONE);
        videoCallButton.setVisibility(View.GONE);

        // With no input type the field takes no soft keyboard text; digits arrive through
        // onKeyDown, append and setText from the handlers here.
        mEditText.setInputType(InputType.TYPE_NULL);
        // The watcher drives dial tone start and stop and wipes the field when any character
        // outside the dial set appears.
        mEditText.addTextChangedListener(this);

        // initial setup for keypad screen
        if (callState == AppConstants.CALL_STATE_DIAL_OFFLINE | callState == AppConstants.CALL_STATE_TRUNK_ACCESS_OFFLINE) {
            // In the offline dial and trunk states the field takes long clicks and backspace,
            // audio and video keep this activity as listener; in other states those three are
            // passed to setImageEnabled with false.
            mEditText.setLongClickable(true);
            videoCallButton.setOnClickListener(this);
            audioCallButton.setOnClickListener(this);
            // Show backspace button as enabled and handle click for that
            keypadBackButton.setOnClickListener(this);
        } else {
            OsCompatibility.setImageEnabled(keypadBackButton, false);
            OsCompatibility.setImageEnabled(audioCallButton, false);
            OsCompatibility.setImageEnabled(videoCallButton, false);
        }

        // Both bars get listeners here, but displayReturnAndEndCallBar alone decides which one is
        // visible.
        returnCallBarButton = findViewById(R.id.return_call_bar_button);
        returnCallBarButton.setOnClickListener(this);

        endCallBarButton = findViewById(R.id.end_call_red_bar_button);
        endCallBarButton.setOnClickListener(this);
    }

    /**
     * On resume of the activity
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() method.");

        // Enable dial tone autoplay when the keypad is shown
        if (applicationContext.isLanvilioModeEnabled()) {
            // Paired with setLocalDialState(false) in onPause, so the flag is true only while the
            // keypad is in the foreground.
            applicationContext.setLocalDialState(true);

            // play tone only when no call in progress
            if (!applicationContext.isActiveCallPresent()) {
                // The route reset and the dial tone are both skipped during an active call so the
                // call audio is left alone. The tone also needs an empty field and a tone not
                // already playing, and audio focus is requested first.
                applicationContext.autoSetAudioRoute(AppConstants.ROUTE_NONE);
            }
            if (!applicationContext.isActiveCallPresent()) {
                if (!applicationContext.mediaHandler.isDialTonePlaying()) {
                    applicationContext.mediaHandler.setRequestAudioFocus();
                    if (TextUtils.isEmpty(mEditText.getText().toString()))
                        applicationContext.mediaHandler.playDialTone();
                }
            }
        }

        // From here until onPause, messages for the keypad reach handleMessage; it is set before
        // updateKeypadView so nothing sent during the refresh is lost.
        applicationContext.setCallback(this);// to set callback to call logic
        // The start-up flag closes the keypad right away; otherwise buttons, bars and dial tone
        // are refreshed from current state.
        if (ApplicationController.shouldGoInStartUp)
            finish();
        else
            updateKeypadView();

        // While the device is locked, IM and voicemail are disabled and dimmed to 0.6 alpha; the
        // kept keyguardManager also lets onClick allow only emergency numbers then.
        if (applicationContext.isLanvilioModeEnabled() && applicationContext.isEmergencyFeatureEnable()) {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
                Log.d(TAG, "onResume: override keyguard");
                imButton.setEnabled(false);
                imButton.setAlpha(0.6f);
                voiceMailButton.setEnabled(false);
                voiceMailButton.setAlpha(0.6f);
            } else {
                imButton.setEnabled(true);
                imButton.setAlpha(1.0f);
                voiceMailButton.setEnabled(true);
                voiceMailButton.setAlpha(1.0f);
            }
        }
    }

    /**
     * On pause of the activity
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause() method.");
        if (applicationContext.isLanvilioModeEnabled()) {
            // The tone always stops on pause; focus is released and the route reset only when no
            // active or incoming call still needs audio.
            applicationContext.setLocalDialState(false);
            applicationContext.mediaHandler.stopDialTone();

            // if no incoming or active calls on exit, release audioFocus
            if (!applicationContext.isActiveCallPresent() && !applicationContext.isIncomingCallPresent()) {
                applicationContext.mediaHandler.abandonAudioFocus();
                // The route reset runs DTMF_PLAY_TIME (150 ms) after focus is abandoned instead of
                // at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applicationContext.setAudioRoute(AppConstants.ROUTE_NONE, true, true);
                    }
                }, DTMF_PLAY_TIME);
            }
        }
        // Clears the callback set in onResume.
        applicationContext.setCallback(null);// remove the callback to call logic
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity ends would outlive its window, so it is
        // dismissed and dropped first.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onDestroy();
        Log.d(TAG, "onDestroy() method.");
    }

    /**
     * On Activity message Handler
     *
     * @param message -- message of the activity passed that needs to be handled
     * @return -- processing the message, all is well
     */
    @Override
    public boolean handleMessage(Message message) {
        // Every message is reported as handled by returning true, including ones no case matches.
        switch (message.what) {
            case AppConstants.MSG_FINISH:
                finish();
                break;
            case AppConstants.HTTP_RQ_DONE:
                // Refreshes only for the one request result with arg1 27 and arg2 1; any other
                // HTTP result is ignored.
                if (message.arg2 == 1 && message.arg1 == 27)
                    updateKeypadView();
                break;
            case AppConstants.MSG_CALL_STATUS_ACTION:
            // Both messages only recompute which bar shows and may restart the dial tone.
            case AppConstants.MSG_KEYPAD_FINISH_ACTION:
                displayReturnAndEndCallBar();
                break;
            case AppConstants.MSG_CLOSE_KEYPAD:
                // The keypad stays open while the handset is off hook.
                if (!applicationContext.isHandsetOffHook())
                    finish();
                break;
            case AppConstants.MSG_DISPLAY_PERMISSION_ALERT:
                // The text comes from the "msg_string" extra; a missing or empty string shows no
                // dialog.
                String permissionText = message.getData().getString("msg_string");
                if (!TextUtils.isEmpty(permissionText))
                    Utils.askCustomPermissionDialog(this, permissionText);
                break;
            case AppConstants.MSG_KEYPAD_DELETE_DIGIT_ACTION:
                // The "37" extra holds a count of characters removed from the front; "12345" with
                // 2 gives "345", and a count above the length empties the field. A missing or
                // non-numeric extra throws, and the cursor then moves to the end.
                int inputCnt = Integer.parseInt(Objects.requireNonNull(message.getData().getString("37")));
                String newNumber = mEditText.getText().toString();
                newNumber = (inputCnt <= newNumber.length()) ? newNumber.substring(inputCnt) : "";
                mEditText.setText(newNumber);
                mEditText.setSelection(mEditText.getText().length());
                break;
            case AppConstants.MSG_KEYPAD_UPDATE_DIGIT_STRING_ACTION:
                String replacedData = message.getData().getString("37");
                // The "37" extra starts with a three-digit index, then the new tail: "002789" on
                // "12345" keeps "12" and gives "12789". The index must not exceed the current
                // length, or substring throws.
                String inNumber = Objects.requireNonNull(replacedData).substring(3, replacedData.length());
                int replaceIndex = Integer.parseInt(replacedData.substring(0, 3));
                String str = mEditText.getText().toString();
                str = str.substring(0, replaceIndex) + inNumber;
                mEditText.setText(str);
                break;
            case AppConstants.MSG_SPEAKER_IMAGE_UPDATE:
                // Restarts the dial tone after a speaker change, only with the mode on, an empty
                // field, no active call and no tone already playing; the route is reset before
                // focus is requested.
                if (applicationContext.isLanvilioModeEnabled() && TextUtils.isEmpty(mEditText.getText().toString()) &&
                        !applicationContext.isActiveCallPresent()) {
                    if (!applicationContext.mediaHandler.isDialTonePlaying()) {
                        applicationContext.autoSetAudioRoute(AppConstants.ROUTE_NONE);
                        applicationContext.mediaHandler.setRequestAudioFocus();
                        applicationContext.mediaHandler.playDialTone();
                    }
                }
                break;
        }
        return true;
    }

    /**
     * On click of the keypad button
     *
     * @param button -- Id of the clicked button
     */
    @Override
    public void onClick(View button) {
        // Keypad keys fall to the default branch; the named cases handle bars, call buttons, IM
        // and voicemail.
        int buttonId = button.getId();// get the id of clicked button
        switch (buttonId) {
            default:
                if (mappingObject.containsKey(buttonId)) {
                    int keyCode = mappingObject.get(buttonId);
                    // Play the tone on screen selection
                    if (applicationContext.isLanvilioModeEnabled()) {
                        // Keys without a tone id, which here means backspace, make no sound.
                        if (mapKeycodeToneId.containsKey(keyCode))
                            applicationContext.playDtmfTone(mapKeycodeToneId.get(keyCode), DTMF_PLAY_TIME);
                    }
                    // A synthetic key-down is fed to the field so its own handling inserts the
                    // digit or, for KEYCODE_DEL, removes a character.
                    KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                    // Backspace acts only when there is text, so a tap on an empty field does
                    // nothing.
                    if (buttonId == R.id.keypad_back_button) {
                        if (mEditText.getText().length() != 0) {
                            Event event = new Event(Event.EventType.DELETE_DIGIT);
                            setTextBasedOnKeypadType(keyCode, ev);
                        }
                    } else {
                        setTextBasedOnKeypadType(keyCode, ev);
                        // In the two online dial states each typed key is also sent as a DIGIT
                        // event; KEYCODE_5 gives getNumber() '5', so the message is "5". The state
                        // used is the one fixed in onCreate.
                        if (callState == AppConstants.CALL_STATE_DIAL | callState == AppConstants.CALL_STATE_TRUNK_ACCESS) {
                            Event event = new Event(Event.EventType.DIGIT);
                            event.eventMessage = String.valueOf(ev.getNumber());
                            applicationContext.sendSipEvent(event, true);
                        }
                    }
                }
                break;
            case R.id.end_call_red_bar_button:
                // Ends the call being dialed through processCallEvent and then closes the keypad.
                Event event = new Event(Event.EventType.REJECT_DIAL);
                applicationContext.processCallEvent(event);
                finish();
                break;
            case R.id.return_call_bar_button:
                // When sendSipEvent reports true the keypad stays open. Otherwise the call screen
                // is brought forward, reusing an existing instance because of REORDER_TO_FRONT and
                // SINGLE_TOP, and the keypad closes.
                Event returnCallEvent = new Event(Event.EventType.REJECT_DIAL);
                if (applicationContext.sendSipEvent(returnCallEvent, true))
                    return; // handled by general function
                Intent callIntent = new Intent(KeypadActivity.this, CallActivity.class);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(callIntent); // Start call screen from keypad
                finish();
                break;
            case R.id.video_call_button:
            case R.id.audio_call_button:
                // Both call buttons do nothing on an empty field.
                String number = mEditText.getText().toString();
                if (TextUtils.isEmpty(number))
                    return;
                if (applicationContext.isLanvilioModeEnabled() && applicationContext.isEmergencyFeatureEnable()) {
                    // While locked, with both flags on, only numbers that isEmergencyNumber
                    // accepts can be dialed; any other number shows the alert and no call starts.
                    if (keyguardManager != null && keyguardManager.isKeyguardLocked() && !applicationContext.isEmergencyNumber(number)) {
                        showAlertForEmergencyNumber();
                        return;
                    }
                }
                ContactData dialContact = new ContactData();
                dialContact.number = number;
                // Audio is the default and only the video button switches it. The keypad closes
                // only when makeCall returns true, so a refused call leaves the number on screen.
                int callType = AppConstants.CALLMODE_AUDIO;
                if (buttonId == R.id.video_call_button)
                    callType = AppConstants.CALLMODE_VIDEO;
                if (applicationContext.makeCall(callType, dialContact, 97))
                    finish();
                break;
            case R.id.im_button:
                String contactNumber = mEditText.getText().toString();
                // Needs typed text plus either feature license 122 or the SMS option; otherwise a
                // toast explains that no license is assigned.
                if (contactNumber.length() != 0) {
                    /* If user has license for sending and receiving message, who will open message screen */
                    if (applicationContext.isFeatureLicenseAvailable(122) || applicationContext.isSmsOptionAvailable()) {
                        contactNumber = mEditText.getText().toString();
                        Intent imIntent = new Intent(this, MessageComposeActivity.class);
                        imIntent.putExtra("contact_number", contactNumber);
                        // The compose screen receives the number under "contact_number" and the
                        // flag "isKeypadCall".
                        imIntent.putExtra("isKeypadCall", true);
                        imIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(imIntent); // Start chat screen from keypad
                    } else {
                        Toast.makeText(this, R.string.msg_cant_serve_license_not_assigned, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.voicemail_button:
                // Voicemail is a feature call with no contact data; the keypad stays open
                // afterwards.
                applicationContext.makeFeatureCall(AppConstants.FEATURE_VOICEMAIL, null);
                break;
        }
    }

    /**
     * On long click of the pressed button
     *
     * @param button -- view of the pressed button
     * @return -- handle of the button is done
     */
    @Override
    public boolean onLongClick(View button) {
        // Returning true for the three handled buttons consumes the long click, so Android does
        // not also deliver a normal click for the same press.
        boolean longClick = false;
        switch (button.getId()) {
            default:
                break;
            case R.id.keypad_back_button:
                // Emptying the field fires onTextChanged, which may restart the dial tone.
                mEditText.setText("");
                mEditText.setCursorVisible(false);
                longClick = true;
                break;
            case R.id.button0:
                if (applicationContext.isLanvilioModeEnabled())
                    applicationContext.playDtmfTone(0, DTMF_PLAY_TIME);
                mEditText.append(STRING_PLUS);
                longClick = true;
                break;
            case R.id.buttonstar:
                if (applicationContext.isLanvilioModeEnabled())
                    applicationContext.playDtmfTone(10, DTMF_PLAY_TIME);
                mEditText.append(STRING_DOT);
                longClick = true;
                break;
        }
        return longClick;
    }

    /**
     * On Window Focus Changed for disable the keyboard
     *
     * @param hasFocus -- Condition of the focus change
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Each time the window gains focus the soft keyboard is hidden again, backing up the
        // TYPE_NULL input set in onCreate.
        if (hasFocus) {
            InputMethodManager keyboardManager = ((InputMethodManager) Objects.requireNonNull(getSystemService(Context.INPUT_METHOD_SERVICE)));
            keyboardManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    /**
     * Shows the alert dialog when presented in keyguard locked state
     */
    private void showAlertForEmergencyNumber() {
        // A new dialog is built on every call and replaces the stored reference that onDestroy
        // dismisses.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        builder.setTitle(R.string.alert_dialog_title);
        builder.setIcon(R.drawable.ic_aleart);
        builder.setMessage(R.string.emergency_num_error_text);
        builder.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * update the status of call
     */
    private void updateKeypadView() {
        // show im button on non-mobile devices
        if (!isMobileDevice)
            imButton.setVisibility(View.VISIBLE);
        // show video button if video call is available
        if (applicationContext.isVideoCallAvailable())
            videoCallButton.setVisibility(View.VISIBLE);
        else
            voiceMailButton.setVisibility(View.VISIBLE);
        // The steps above only ever show buttons, so a button hidden in onCreate stays hidden
        // unless its condition holds; the bars and dial tone are then refreshed from the call
        // list.
        displayReturnAndEndCallBar();
    }

    /**
     * With no calls both bars hide. With exactly one call, the four dial or trunk states show the
     * end bar and every other state shows the return bar; with two or more calls the return bar
     * shows.
     */
    private void displayReturnAndEndCallBar() {
        if (applicationContext.callList.size() != 0) {
            if (applicationContext.callList.size() == 1) {
                CallData callData = applicationContext.callList.get(0);
                switch (callData.callState) {
                    default:
                        returnCallBarButton.setVisibility(View.VISIBLE);
                        endCallBarButton.setVisibility(View.GONE);
                        break;

                    case AppConstants.CALL_STATE_TRUNK_ACCESS:
                    case AppConstants.CALL_STATE_DIAL_OFFLINE:
                    case AppConstants.CALL_STATE_TRUNK_ACCESS_OFFLINE:
                        returnCallBarButton.setVisibility(View.GONE);
                        endCallBarButton.setVisibility(View.VISIBLE);
                        break;

                    case AppConstants.CALL_STATE_DIAL:
                        returnCallBarButton.setVisibility(View.GONE);
                        endCallBarButton.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                returnCallBarButton.setVisibility(View.VISIBLE);
                endCallBarButton.setVisibility(View.GONE);
            }
        } else {
            returnCallBarButton.setVisibility(View.GONE);
            endCallBarButton.setVisibility(View.GONE);
        }

        // Enable dial tone autoplay when the keypad is empty and no call is active
        if (applicationContext.isLanvilioModeEnabled() && TextUtils.isEmpty(mEditText.getText().toString()) && !applicationContext.isActiveCallPresent()) {
            // Starts the dial tone only if it is not already playing, requesting audio focus
            // first.
            if (!applicationContext.mediaHandler.isDialTonePlaying()) {
                applicationContext.mediaHandler.setRequestAudioFocus();
                applicationContext.mediaHandler.playDialTone();
            }
        }
    }

    /**
     * Set details of the pressed and long pressed button
     *
     * @param keyCode -- Key code of the pressed button
     * @param event   -- Key event of the pressed button
     */
    private void setTextBasedOnKeypadType(int keyCode, KeyEvent event) {
        // Set text based on the type of the call
        if (applicationContext.callList.size() != 0) {
            // Only the first call is consulted, as in onCreate.
            CallData callData = applicationContext.callList.get(0);
            // In the four dial states editMode decides: password mode masks the text and then
            // types the key, numeric and none type it, and any other mode drops the key. With no
            // calls or another state the key is always typed.
            if (callData.callState == AppConstants.CALL_STATE_DIAL_OFFLINE | callData.callState == AppConstants.CALL_STATE_TRUNK_ACCESS_OFFLINE | callData.callState == AppConstants.CALL_STATE_DIAL | callData.callState == AppConstants.CALL_STATE_TRUNK_ACCESS) {
                if (callData.editMode == AppConstants.KEYPAD_TYPE_NUMERIC_PASSWORD) {
                    mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mEditText.onKeyDown(keyCode, event);
                } else if (callData.editMode == AppConstants.KEYPAD_TYPE_NUMERIC || callData.editMode == AppConstants.KEYPAD_TYPE_NONE)
                    mEditText.onKeyDown(keyCode, event);
            } else
                mEditText.onKeyDown(keyCode, event);
        } else
            mEditText.onKeyDown(keyCode, event);
        // The cursor shows only while there is text, matching the backspace long-press that hides
        // it after clearing.
        if (mEditText.getText().toString().length() != 0)
            mEditText.setCursorVisible(true);
        else
            mEditText.setCursorVisible(false);
    }

    /**
     * Method to make map of Element with its value
     *
     * @return HashMap object
     */
    private HashMap<Integer, Integer> setKeyToValue() {
        // Double-brace init makes an anonymous HashMap subclass, hence the serialVersionUID. The
        // backspace entry maps to KEYCODE_DEL, which makes the field delete.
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
                put(R.id.keypad_back_button, KeyEvent.KEYCODE_DEL);
            }
        };
    }

    /* map keycode with dtmf tone id */
    private HashMap<Integer, Integer> setKeycodeToDtmfToneId() {
        // Digits map to their own value, star to 10 and pound to 11. dispatchKeyEvent falls back
        // to 12 for any key code not listed.
        return new HashMap<Integer, Integer>() {
            {
                put(KeyEvent.KEYCODE_0, 0);
                put(KeyEvent.KEYCODE_1, 1);
                put(KeyEvent.KEYCODE_2, 2);
                put(KeyEvent.KEYCODE_3, 3);
                put(KeyEvent.KEYCODE_4, 4);
                put(KeyEvent.KEYCODE_5, 5);
                put(KeyEvent.KEYCODE_6, 6);
                put(KeyEvent.KEYCODE_7, 7);
                put(KeyEvent.KEYCODE_8, 8);
                put(KeyEvent.KEYCODE_9, 9);
                put(KeyEvent.KEYCODE_POUND, 11);
                put(KeyEvent.KEYCODE_STAR, 10);
            }
        };
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence inputNumber, int start, int before, int count) {
        // The whole current text is checked, not just the characters just inserted.
        boolean isValidInput = validateInput(inputNumber.toString());

        if (applicationContext.isLanvilioModeEnabled()) {
            // The tone plays only when the field is empty, no call is active and it is not already
            // playing, after a route reset and focus request; every other change stops it,
            // including an empty field during a call.
            if (TextUtils.isEmpty(inputNumber) && !applicationContext.isActiveCallPresent()
                    && !applicationContext.mediaHandler.isDialTonePlaying()) {
                applicationContext.autoSetAudioRoute(AppConstants.ROUTE_NONE);
                applicationContext.mediaHandler.setRequestAudioFocus();
                applicationContext.mediaHandler.playDialTone();
            } else
                applicationContext.mediaHandler.stopDialTone();
        }

        // One bad character wipes the whole field: "12a" becomes "". The setText call fires this
        // method again with empty text, which passes validation and may restart the dial tone.
        if (!isValidInput) {
            mEditText.setText("");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Do nothing .
    }

    // Play tones for hardware keys and handle long press of 0 and star
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Hardware keys get custom handling only with the mode flag on; otherwise every event goes
        // straight to default dispatch.
        if (applicationContext.isLanvilioModeEnabled()) {
            // 12 is the tone id used for keys not in the tone map.
            int calculatedId = 12;
            if (mapKeycodeToneId.containsKey(event.getKeyCode()))
                calculatedId = mapKeycodeToneId.get(event.getKeyCode());

            // Digits 1 to 9 and pound are appended with their tone on key up, then still passed to
            // super; 0 and star go through stopLongPressAction, which tells a tap from a hold.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                String digit = String.valueOf(event.getNumber());
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_1:
                    case KeyEvent.KEYCODE_2:
                    case KeyEvent.KEYCODE_3:
                    case KeyEvent.KEYCODE_4:
                    case KeyEvent.KEYCODE_5:
                    case KeyEvent.KEYCODE_6:
                    case KeyEvent.KEYCODE_7:
                    case KeyEvent.KEYCODE_8:
                    case KeyEvent.KEYCODE_9:
                    case KeyEvent.KEYCODE_POUND:
                        mEditText.append(digit);
                        applicationContext.playDtmfTone(calculatedId, DTMF_PLAY_TIME);
                        break;
                    case KeyEvent.KEYCODE_0:
                    case KeyEvent.KEYCODE_STAR:
                        stopLongPressAction(event, calculatedId);
                        break;
                }
            }

            // Key-downs for digits and pound are consumed so the field does not also receive them;
            // 0 and star down events, repeats included, feed the long-press tracking. Other keys
            // fall through.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_1:
                    case KeyEvent.KEYCODE_2:
                    case KeyEvent.KEYCODE_3:
                    case KeyEvent.KEYCODE_4:
                    case KeyEvent.KEYCODE_5:
                    case KeyEvent.KEYCODE_6:
                    case KeyEvent.KEYCODE_7:
                    case KeyEvent.KEYCODE_8:
                    case KeyEvent.KEYCODE_9:
                    case KeyEvent.KEYCODE_POUND:
                        return true;
                    case KeyEvent.KEYCODE_0:
                    case KeyEvent.KEYCODE_STAR:
                        startLongPressAction(event, calculatedId);
                        return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The first key-down posts a task that sets isLongPressed after 500 ms. A later repeated
     * key-down then appends "+" for 0 or "." for star once. Example: hold 0 for 700 ms; at 500 ms
     * the flag sets, the next repeat appends "+", and release adds no "0".
     */
    private void startLongPressAction(KeyEvent event, int calculatedId) {
        if (longPressTask == null) {
            longPressTask = new Runnable() {
                @Override
                public void run() {
                    isLongPressed = true;
                }
            };
            applicationContext.msgHandler.postDelayed(longPressTask, KEY_LONG_PRESS_TIME);
        }

        if (!isDigitAppended && isLongPressed) {
            applicationContext.playDtmfTone(calculatedId, DTMF_PLAY_TIME);
            isDigitAppended = true;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_0:
                    mEditText.append(STRING_PLUS);
                    break;
                case KeyEvent.KEYCODE_STAR:
                    mEditText.append(STRING_DOT);
                    break;
            }
        }
    }

    /**
     * Cancels the pending task. When no long-press character was added this was a tap, so the
     * digit ('0' or '*') is appended with its tone. All three fields are then reset for the next
     * press.
     */
    private void stopLongPressAction(KeyEvent event, int calculatedId) {
        if (longPressTask != null)
            applicationContext.msgHandler.removeCallbacks(longPressTask);
        if (!isDigitAppended) {
            applicationContext.playDtmfTone(calculatedId, DTMF_PLAY_TIME);
            mEditText.append(String.valueOf(event.getNumber()));
        }
        isDigitAppended = false;
        isLongPressed = false;
        longPressTask = null;
    }

}
