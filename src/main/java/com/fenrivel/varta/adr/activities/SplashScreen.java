/*
 * Startup screen that stays up until the app is configured, driving the first-run steps
 * (disclaimer, connectivity notice, phone-state and other permissions) and reacting to progress
 * and failure messages the ApplicationController posts through handleMessage. Status text goes to
 * the currentProcess view, while blocking problems appear as non-cancelable dialogs; several of
 * them share the alertDialog field, and each builder dismisses the previous dialog before showing
 * its own. onResume sets this activity as the controller's callback and onPause clears it, so the
 * callback points here only between resume and pause. Once the app is already configured, or a
 * MSG_REGISTERED message arrives, control passes to MainActivity and this screen finishes. Launch
 * intents with a tel, sms or smsto scheme become an outgoing call event or a MessageActivity
 * launch, and an auto sign-in URI is passed to the controller only after the disclaimer and
 * permissions are in place.
 */
package com.fenrivel.varta.adr.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.HttpEvent;
import com.fenrivel.varta.adr.controller.RequestPermission;
import com.fenrivel.varta.adr.controller.StatusNotifications;
import com.fenrivel.varta.adr.controller.Utils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class SplashScreen extends AppCompatActivity implements Handler.Callback, View.OnClickListener
{
    /**
     * The Application object cast to ApplicationController. It holds the state flags that
     * updateView reads and receives every Event this screen sends.
     */
    private ApplicationController applicationContext;
    private StatusNotifications statusNotifications;
    private static final String TAG = SplashScreen.class.getSimpleName();
    /**
     * Global preference store holding the DisclaimerAccepted and
     * InternetConnectivityDialogDisplayed flags, which decide which first-run step runs next, plus
     * the server address keys read for status text.
     */
    private SharedPreferences sharedPreferences;
    /**
     * True for 2000 ms after the first back press. A second press inside that window exits the
     * app.
     */
    private boolean backPressedOnce = false;
    /**
     * Dialog slot shared by showAlertForNoServerAddr, showAlertForNoRegServerAddr,
     * appInitErrorForLanvilio, showAlertDialog, showAppUpdateDialog, showLicenseNotAssignedDialog
     * and showDeviceIdAlertMsgForLanvilio. Each of them dismisses and nulls the old dialog first,
     * and onPause, onDestroy, setCurrentProcess and MSG_IP_CHANGED also clear it.
     */
    private AlertDialog alertDialog;
    /**
     * Builder kept beside alertDialog. It is nulled whenever the dialog slot is cleared and again
     * in onDestroy.
     */
    private MaterialAlertDialogBuilder dialogBuilder;
    /**
     * Single status line for progress and inline error text. updateView hides it first, and each
     * branch that needs text makes it visible again.
     */
    private TextView currentProcess;
    /**
     * Held apart from alertDialog so that error dialogs, which only clear alertDialog, do not
     * close the disclaimer.
     */
    private AlertDialog disclaimerDialog;
    /**
     * Latest dialog opened for an auto sign-in message. closeAutoSignInDialog dismisses it before
     * a replacement is shown, so at most one is open at a time.
     */
    private AlertDialog autoSignInDialog;
    /**
     * Hidden in the layout until a failure or configuration message makes it visible, so the user
     * can reach the server settings.
     */
    private AppCompatButton settingsButton;
    /**
     * Connectivity notice dialog, kept in its own field so dismissInternetConnectivityDialog can
     * close it on re-show and in onDestroy.
     */
    private AlertDialog connectivityIntimationDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "Test_onCreate---------------");
        setContentView(R.layout.splash);
        // The isMobile resource boolean locks phones to portrait. On other devices the orientation
        // is left free and the status text is enlarged to 22 below.
        if (getResources().getBoolean(R.bool.isMobile))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        applicationContext = (ApplicationController) getApplicationContext();
        statusNotifications = StatusNotifications.getInstance(applicationContext);
        sharedPreferences = ApplicationController.sharedPreference;
        currentProcess = findViewById(R.id.start_up_text);
        settingsButton = findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(this);
        if (!getResources().getBoolean(R.bool.isMobile))
        {
            currentProcess.setTextSize(22);
        }

        // When isUnitelApp is false, a launch intent with a tel, smsto or sms scheme is acted on
        // at creation, before the first-run checks run.
        if (!ApplicationController.isUnitelApp)
        {
            String data = getIntent().getScheme();
            if (data != null && isSchemeForCallOrMessage(data))
            {
                makeCallOrSendMessage();
            }
        }
        // Passing false means a missing phone-state permission is always requested directly here;
        // the rationale alert is used only on the onNewIntent path.
        showPermissionPopupOnStartUp(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
		Log.d(TAG, "onResume() called");
        // Registers this activity so controller messages arrive in handleMessage. It pairs with
        // setCallback(null) in onPause.
        applicationContext.setCallback(this);
        ApplicationController.shouldGoInStartUp = false;
        // The auto sign-in URI is read from the current intent. Parsing starts only when
        // isStartAutoSignInParsing confirms the disclaimer, both permissions and an unconfigured
        // app. startAutoSignInParsing then clears the intent, so a later resume finds no URI and
        // does not repeat the sign-in.
        Uri autoSignInUri = CommonActivityMethods.getSharedInstance(applicationContext).getAutoSignInUri(getIntent());
        if (autoSignInUri != null && isStartAutoSignInParsing())
        {
            Log.w(TAG, "Test_onResume_startAutoSignIn---------------");
            startAutoSignInParsing(autoSignInUri);
        }

        // An already configured app skips the splash entirely. The URI, which may be null, travels
        // on as MainActivity's data, and finish() keeps back navigation from returning here.
        if (applicationContext.isAppAlreadyConfigured())
        {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setData(autoSignInUri);
            startActivity(intent);
            finish();
        }
        else if (sharedPreferences.getBoolean("DisclaimerAccepted", false))
        {
            if (RequestPermission.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE))
            {
                updateView();
            }
        }
    }

    /*
     * Picks up the new intent when the activity is already running
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Runs the first-run sequence again with isFromOnNewIntent true, so a phone permission the
        // user has already refused shows the explanatory exit alert instead of a fresh request. If
        // auto sign-in can start, it consumes the URI and the intent is cleared. Otherwise
        // setIntent stores the new intent so that getIntent in onResume and in the permission
        // handlers sees it.
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        showPermissionPopupOnStartUp(true);
        Uri autoSignInUri = CommonActivityMethods.getSharedInstance(applicationContext).getAutoSignInUri(intent);
        if (autoSignInUri != null && isStartAutoSignInParsing())
        {
            Log.w(TAG, "Test_onNewIntent_startAutoSignIn---------------");
            startAutoSignInParsing(autoSignInUri);
        }
        else
        {
            setIntent(intent);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.w(TAG, "Test_onPause---------------");

        // Detaching the callback keeps controller messages away from a paused screen. The shared
        // alert is dropped because onResume rebuilds the right dialog or text through updateView.
        applicationContext.setCallback(null);
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public void onDestroy()
    {
        Log.w(TAG, "Test_onDestroy---------------");
        // Every dialog tied to this activity is dismissed before destruction so no dialog window
        // outlives its activity.
        closeAutoSignInDialog();
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (dialogBuilder != null)
        {
            dialogBuilder = null;
        }

        if (disclaimerDialog != null)
        {
            disclaimerDialog.dismiss();
            disclaimerDialog = null;
        }

        dismissInternetConnectivityDialog();

        super.onDestroy();
    }

    /**
     * Returns true only for the schemes tel, smsto and sms, the same set makeCallOrSendMessage
     * switches on. Empty or other schemes return false; for example "mailto" gives false.
     */
    private boolean isSchemeForCallOrMessage(String scheme)
    {
        if (!TextUtils.isEmpty(scheme))
        {
            switch (scheme)
            {
                case "tel":
                case "smsto":
                case "sms":
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.btn_settings)
        {
            // With both internal_server_address and external_server_address empty, there is
            // nothing configured yet, so the user goes straight to ServerSettingsActivity. If
            // either one is set, the general SettingsActivity opens instead.
            if (TextUtils.isEmpty(ApplicationController.sharedPreference.getString("internal_server_address", "")) &&  TextUtils.isEmpty(ApplicationController.sharedPreference.getString("external_server_address", "")))
            {
                startActivity(new Intent(this, ServerSettingsActivity.class));
            }
            else
            {
                startActivity(new Intent(this, SettingsActivity.class));
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // In Lanvilio mode back simply runs the default behaviour. Otherwise a double press is
        // required, and the second one sends an EXIT event to the controller before the default
        // handling.
        if (!applicationContext.isLanvilioModeEnabled())
        {
            if (backPressedOnce)
            {
                Event event = new Event(Event.EventType.EXIT);
                applicationContext.processEvent(event);
                super.onBackPressed();
            }
            else
            {
                backPressedOnce = true;
                Toast.makeText(applicationContext, R.string.press_back_exit_msg, Toast.LENGTH_SHORT).show();
                // Resets the flag after 2000 ms. Presses at 0 s and 1.5 s exit the app, while
                // presses at 0 s and 2.5 s just show the toast again.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean handleMessage(Message message)
    {
        // Every message resets shouldGoInStartUp. The method returns true for every what value,
        // and codes without a case are ignored.
        ApplicationController.shouldGoInStartUp = false;
        switch (message.what)
        {
            case AppConstants.MSG_REGISTERED:
            {
                // Registration finished, so the main screen takes over and this activity finishes.
                startActivity(new Intent(this, MainActivity.class));
                finish();

                break;
            }

            case AppConstants.HTTP_RQ_FAIL:
            {
                // Failure text appears only while the app is not ready and isUnitelApp is false.
                // updateView then rederives the whole view from controller state and may hide or
                // replace that text.
                if (!ApplicationController.isAppReady && !ApplicationController.isUnitelApp)
                {
                    currentProcess.setVisibility(View.VISIBLE);
                    currentProcess.setText(R.string.register_request_failed);
                }

                if (applicationContext.isLanvilioModeEnabled())
                {
                    settingsButton.setVisibility(View.VISIBLE);
                }

                updateView();
                break;
            }

            case AppConstants.HTTP_RQ_TIMEOUT:
            {
                if (!ApplicationController.isAppReady && !ApplicationController.isUnitelApp)
                {
                    currentProcess.setVisibility(View.VISIBLE);
                    currentProcess.setText(R.string.request_timed_out);
                }

                if (applicationContext.isLanvilioModeEnabled())
                {
                    settingsButton.setVisibility(View.VISIBLE);
                }

                updateView();
                break;
            }

            case AppConstants.HTTP_RQ_RES_ERROR:
            {
                // Server response error: Lanvilio mode offers a resync dialog, and other modes
                // show an alert whose only button exits the app.
                currentProcess.setVisibility(View.GONE);
                if (applicationContext.isLanvilioModeEnabled())
                {
                    appInitErrorForLanvilio(getString(R.string.alert_app_init_error_lanvilio));
                }
                else
                {
                    alertMsg(getString(R.string.alert_app_init_error));
                }
                settingsButton.setVisibility(View.VISIBLE);
                break;
            }

            case AppConstants.MSG_NO_SERVER_ADDR:
            {
                currentProcess.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                currentProcess.setText(R.string.msg_no_configuration);
                break;
            }

            // Plain progress messages carry no data of their own; updateView reads the current
            // state from the controller.
            case AppConstants.MSG_DOWNLOADING_STARTED:
            case AppConstants.MSG_REGISTERING:
            case AppConstants.MSG_CONNECTING_SERVER:
            {
                updateView();
                break;
            }

            case AppConstants.MSG_REGISTRATION_FAIL:
            {
                currentProcess.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                currentProcess.setText(R.string.registration_request_failed);
                // msg_index holds a string resource id to toast. The default of 0 means no extra
                // message, so nothing is shown.
                int messageIndex = message.getData().getInt("msg_index", 0);
                if (messageIndex != 0)
                {
                    showMessage(messageIndex);
                }
                break;
            }

            case AppConstants.MSG_SEND_CONFIG_FILE_REQ:
            {
                // Before the app is ready, the status shows "connecting to" plus
                // current_server_address, or the download text when isUnitelApp is true. An empty
                // address leaves only the prefix.
                if (!ApplicationController.isAppReady)
                {
                    currentProcess.setVisibility(View.VISIBLE);
                    if (!ApplicationController.isUnitelApp)
                    {
                        String value = ApplicationController.sharedPreference.getString("current_server_address", "");
                        currentProcess.setText(String.format("%s %s", getString(R.string.msg_connecting_to), value));
                    }
                    else
                    {
                        currentProcess.setText(R.string.download_configurations);
                    }
                }

                if (applicationContext.isLanvilioModeEnabled())
                {
                    settingsButton.setVisibility(View.VISIBLE);
                }

                break;
            }

            case AppConstants.MSG_REGISTERING_TIMEOUT:
            {
                currentProcess.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                currentProcess.setText(R.string.registration_request_timed_out);
                break;
            }

            case AppConstants.MSG_APP_FAILED:
            {
                currentProcess.setVisibility(View.GONE);
                settingsButton.setVisibility(View.VISIBLE);
                // msg_index selects the dialog. Ids outside the listed cases show no dialog,
                // although the status line is still hidden and the settings button shown.
                int messageIndex = message.getData().getInt("msg_index", 0);
                switch (messageIndex)
                {
                    case R.string.alert_app_init_error:
                    case R.string.device_id_error_msg:
                    {
                        alertMsg(getString(messageIndex));
                        break;
                    }

                    case R.string.alert_app_init_error_lanvilio:
                    {
                        appInitErrorForLanvilio(getString(messageIndex));
                        break;
                    }

                    case R.string.device_id_error_msg_lanvilio:
                    {
                        showDeviceIdAlertMsgForLanvilio(getString(messageIndex));
                        break;
                    }

                    // The literal 102 is matched by value rather than as a resource id. Lanvilio
                    // mode answers it with the update dialog, and other modes pass it to
                    // showAlertDialog, which replaces the message with one from Utils.
                    case 102:
                    {
                        if (applicationContext.isLanvilioModeEnabled())
                        {
                            showAppUpdateDialog();
                        }
                        else
                        {
                            showAlertDialog(messageIndex);
                        }
                        break;
                    }

                    // The literal 101 likewise goes to showAlertDialog, which builds its message
                    // from Utils.getServerNotCompatibleMessage.
                    case 101:
                    {
                        showAlertDialog(messageIndex);
                        break;
                    }
                }
                break;
            }

            case AppConstants.MSG_NO_NETWORK:
            {
                currentProcess.setVisibility(View.GONE);
                settingsButton.setVisibility(View.VISIBLE);
                // The same id from getNetworkOffErrorId drives both the dialog and the status-bar
                // notification, so the dialog's OK button and MSG_IP_CHANGED can cancel the
                // matching notification.
                showAlertDialog(applicationContext.getNetworkOffErrorId());
                statusNotifications.showNotificationForError(applicationContext.getNetworkOffErrorId());
                break;
            }

            case AppConstants.MSG_IP_CHANGED:
            {
                // An IP change clears whatever shared alert is open and cancels the no-network
                // notification, but only when a dialog is present; with no dialog, nothing
                // happens.
                if (alertDialog != null)
                {
                    alertDialog.dismiss();
                    alertDialog = null;
                    statusNotifications.cancelNoNetworkNotification();
                }
                break;
            }

            case AppConstants.MSG_UPDATE_REGISTRATION_TIMER:
            {
                // Timer ticks only refresh the retry countdown text while SIP registration is
                // timing out or failing.
                updateCurrentProcess();
                break;
            }

            case AppConstants.MSG_NO_REG_SERVER_ADDR:
            {
                displayNoRegistrarServerAddrError();
                break;
            }

            // The literal what values 76 and 77 both lead to the license dialog.
            case 76:
            case 77:
            {
                currentProcess.setVisibility(View.GONE);
                settingsButton.setVisibility(View.VISIBLE);
                showLicenseNotAssignedDialog();
                break;
            }

            case AppConstants.MSG_PACKAGE_DOWNLOADED:
            {
                settingsButton.setVisibility(View.VISIBLE);
                Log.d(TAG, "MSG_PACKAGE_DOWNLOADED");
                // The downloading flag is cleared before updateView, so updateView's Lanvilio
                // branch stops showing the "Downloading firmware" text.
                ApplicationController.isfirmwareDownloading = false;
                updateView();
                break;
            }

            case AppConstants.MSG_INVALID_PACKAGE:
            {
                currentProcess.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                currentProcess.setText(R.string.invalid_firmware);
                break;
            }

            case AppConstants.MSG_DOWNLOADING_FIRMWARE:
            {
                currentProcess.setVisibility(View.VISIBLE);
                // Settings stay hidden while firmware downloads.
                settingsButton.setVisibility(View.GONE);
                updateView();
                break;
            }

            case AppConstants.MSG_CONFIG_PARA_READ_ERROR:
            {
                // Each of the three auto sign-in cases first closes the previous sign-in dialog,
                // then opens a new one only when msg_string is non-empty; an empty or absent
                // string just closes the old one.
                closeAutoSignInDialog();
                String msg = message.getData().getString("msg_string");
                if (!TextUtils.isEmpty(msg))
                {
                    autoSignInDialog = CommonActivityMethods.getSharedInstance(applicationContext).showConfigParaReadErrorDialog(this, msg);
                }
                break;
            }

            case AppConstants.MSG_DISPLAY_PERMISSION_ALERT:
            {
                closeAutoSignInDialog();
                String msg = message.getData().getString("msg_string");
                if (!TextUtils.isEmpty(msg))
                {
                    autoSignInDialog = Utils.askCustomPermissionDialog(this, msg);
                }
                break;
            }

            case AppConstants.MSG_OVERRIDE_SERVER_PARA:
            {
                closeAutoSignInDialog();
                String msg = message.getData().getString("msg_string");
                if (!TextUtils.isEmpty(msg))
                {
                    autoSignInDialog = CommonActivityMethods.getSharedInstance(applicationContext).showOverrideServerParaDialog(this, msg);
                }
                break;
            }
        }
        return true;
    }

    /**
     * Used by updateView only when isUnitelApp is true and server parameters are missing. Yes
     * opens ServerSettingsActivity. No, when isUnitelApp is false, leaves a hint in the status
     * line, and the Exit button, when it is true, sends EXIT.
     */
    private void showAlertForNoServerAddr()
    {
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
            dialogBuilder = null;
        }
        // Captured because inside the anonymous listener `this` refers to the listener, not the
        // activity.
        final SplashScreen context = this;
        dialogBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        dialogBuilder = dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(R.string.alert_dialog_title);
        dialogBuilder.setIcon(R.drawable.ic_aleart);
        dialogBuilder.setMessage(R.string.alert_no_server_addr);
        dialogBuilder.setPositiveButton(R.string.yes_btn_text, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                statusNotifications.cancelNoServAddrNotification();
                Intent intent = new Intent(context, ServerSettingsActivity.class);
                startActivity(intent);
                alertDialog.dismiss();
                statusNotifications.cancelNoServAddrNotification();
            }
        });
        if (!ApplicationController.isUnitelApp)
        {
            dialogBuilder.setNegativeButton(R.string.no_btn_text, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    statusNotifications.cancelNoServAddrNotification();
                    alertDialog.dismiss();
                    currentProcess.setVisibility(View.VISIBLE);
                    currentProcess.setText(R.string.alert_prog_server_addr);
                }
            });
        }
        else
        {
            dialogBuilder.setNegativeButton(R.string.menu_exit, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Event event = new Event(Event.EventType.EXIT);
                    applicationContext.processEvent(event);
                }
            });
        }
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Dialog for a missing registrar address. Retry asks for the SIP configuration file again and
     * shows progress. Cancel records the choice in isDialogCancelled, so
     * displayNoRegistrarServerAddrError later shows inline text instead of reopening this dialog.
     */
    private void showAlertForNoRegServerAddr(int stringId)
    {
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
            dialogBuilder = null;
        }
        dialogBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        dialogBuilder = dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(R.string.alert_dialog_title);
        dialogBuilder.setIcon(R.drawable.ic_aleart);
        dialogBuilder.setMessage(stringId);
        dialogBuilder.setPositiveButton(R.string.retry_btn_text, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Moving the status off INT_REG_SER_ADDR_EMPTY and EXT_REG_SER_ADDR_EMPTY before
                // the request means updateView no longer takes its missing-registrar branch while
                // the new file is being fetched.
                applicationContext.sipValidationStatus = ApplicationController.SipParaValidationStatus.INVALID_PARA;
                statusNotifications.cancelNoRegServAddrNotification();
                applicationContext.processHttpRequest(new HttpEvent(AppConstants.CNFG_FILE_SIP, "SipCnfg.aes", "", true));
                alertDialog.dismiss();
                setCurrentProcess();
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                applicationContext.isDialogCancelled = true;
                alertDialog.dismiss();
                currentProcess.setVisibility(View.VISIBLE);
                // The status value still says which address was empty, so the inline text names
                // the internal or the external registrar.
                if (applicationContext.sipValidationStatus == ApplicationController.SipParaValidationStatus.INT_REG_SER_ADDR_EMPTY)
                {
                    currentProcess.setText(R.string.int_reg_ser_addr_not_available_err);
                }
                else
                {
                    currentProcess.setText(R.string.ext_reg_ser_addr_not_available_err);
                }
            }
        });

        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Non-cancelable alert whose only button sends EXIT to the controller. The builder's show()
     * creates and displays its own dialog, and that dialog is not stored in alertDialog.
     */
    private void alertMsg(String message)
    {
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
            dialogBuilder = null;
        }
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        alertBuilder.setCancelable(false);
        alertBuilder.setTitle(R.string.alert_dialog_title);
        alertBuilder.setIcon(R.drawable.ic_aleart);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(R.string.menu_exit, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Event event = new Event(Event.EventType.EXIT);
                applicationContext.processEvent(event);
            }
        });
        alertBuilder.create();
        alertBuilder.show();
    }

    /**
     * Lanvilio init-error dialog. The message is final because the Cancel listener writes it into
     * the status line after the dialog closes.
     */
    private void appInitErrorForLanvilio(final String message)
    {
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
            dialogBuilder = null;
        }
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        alertBuilder.setCancelable(false);
        alertBuilder.setTitle(R.string.alert_dialog_title);
        alertBuilder.setIcon(R.drawable.ic_aleart);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(R.string.resync_now_txt, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Event event;
                // Resync needs a running SIP stack; without one the SIP service is restarted
                // instead.
                if (applicationContext.isSipStackInitialized)
                    event = new Event(Event.EventType.RESYNC);
                else
                    event = new Event(Event.EventType.RESTART_SIP_SERVICE);
                applicationContext.processEvent(event);
            }
        });
        alertBuilder.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                currentProcess.setVisibility(View.VISIBLE);
                currentProcess.setText(message);
            }
        });

        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Generic OK alert. stringId is final because the button listener switches on it after the
     * dialog is built.
     */
    private void showAlertDialog(final int stringId)
    {
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
            dialogBuilder = null;
        }
        dialogBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        dialogBuilder = dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(R.string.alert_dialog_title);
        dialogBuilder.setIcon(R.drawable.ic_aleart);
        // The literals 102 and 101 are replaced by texts built by Utils; any other value is used
        // directly as a string resource id.
        if (stringId == 102)
        {
            dialogBuilder.setMessage(Utils.getClientNotCompatibleMessage(applicationContext));
        }
        else if (stringId == 101)
        {
            dialogBuilder.setMessage(Utils.getServerNotCompatibleMessage(applicationContext));
        }
        else
        {
            dialogBuilder.setMessage(stringId);
        }

        dialogBuilder.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // On OK, the network-off ids and the two literal codes leave their text in the
                // status line. The network ids also cancel the no-network notification, and every
                // other id just closes the dialog.
                switch (stringId)
                {
                    case R.string.alert_no_cellular_network:
                    case R.string.alert_no_network_lanvilio:
                    case R.string.alert_no_network:
                    {
                        currentProcess.setVisibility(View.VISIBLE);
                        currentProcess.setText(stringId);
                        statusNotifications.cancelNoNetworkNotification();
                        break;
                    }

                    case 102:
                    {
                        currentProcess.setVisibility(View.VISIBLE);
                        currentProcess.setText(Utils.getClientNotCompatibleMessage(applicationContext));
                        break;
                    }

                    case 101:
                    {
                        currentProcess.setVisibility(View.VISIBLE);
                        currentProcess.setText(Utils.getServerNotCompatibleMessage(applicationContext));
                        break;
                    }
                }
                dialog.dismiss();
            }
        });
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Both buttons set isShownAppUpdatedDialog, which updateView checks so the update prompt is
     * offered only once. Only the Update button also sends FIRMWARE_UPDATE through
     * downloadFirmware. Either way the update message remains as status text.
     */
    private void showAppUpdateDialog()
    {
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
            dialogBuilder = null;
        }

        dialogBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        dialogBuilder = dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(R.string.alert_dialog_title);
        dialogBuilder.setIcon(R.drawable.ic_aleart);
        dialogBuilder.setMessage(Utils.getErrorMessageForClientUpdate(applicationContext));
        dialogBuilder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                currentProcess.setVisibility(View.VISIBLE);
                currentProcess.setText(Utils.getErrorMessageForClientUpdate(applicationContext));
                downloadFirmware();
                ApplicationController.isShownAppUpdatedDialog = true;

            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                currentProcess.setVisibility(View.VISIBLE);
                currentProcess.setText(Utils.getErrorMessageForClientUpdate(applicationContext));
                ApplicationController.isShownAppUpdatedDialog = true;
            }
        });

        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Hands the firmware update request to the controller as an event; this screen does no
     * download work itself.
     */
    private void downloadFirmware()
    {
        Event event = new Event(Event.EventType.FIRMWARE_UPDATE);
        applicationContext.processEvent(event);
    }

    /**
     * License dialog. On OK the same text stays in the status line and the matching notification
     * is cancelled.
     */
    private void showLicenseNotAssignedDialog()
    {
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
            dialogBuilder = null;
        }
        dialogBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        dialogBuilder = dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(R.string.alert_dialog_title);
        dialogBuilder.setIcon(R.drawable.ic_aleart);
        dialogBuilder.setMessage(R.string.msg_license_not_assigned_contact_admin);
        dialogBuilder.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                currentProcess.setVisibility(View.VISIBLE);
                currentProcess.setText(R.string.msg_license_not_assigned_contact_admin);
                statusNotifications.cancelLicenseNotAssignedNotification();
            }
        });
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds the disclaimer; its button text and message depend on Lanvilio mode. A decline button
     * is added only outside Lanvilio mode, so in Lanvilio mode agreeing is the only way forward.
     */
    private void showDisclaimerDialog()
    {
        if (disclaimerDialog != null)
        {
            disclaimerDialog.dismiss();
            disclaimerDialog = null;
        }
        int dialogButton = applicationContext.isLanvilioModeEnabled() ? R.string.agree_btn_text : R.string.accept_btn_text;
        dialogBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        dialogBuilder.setTitle(R.string.disclaimer_title);
        int message = applicationContext.isLanvilioModeEnabled() ? R.string.disclaimer_msg_lanvilio : R.string.disclaimer_msg;
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(dialogButton, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // apply() writes to disk in the background but updates the in-memory preferences
                // at once, so the isStartAutoSignInParsing check below already sees the disclaimer
                // as accepted.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("DisclaimerAccepted", true);
                editor.apply();

                if (applicationContext.isLanvilioModeEnabled())
                {
                    applicationContext.updateAutoAnswerView();
                }

                applicationContext.initializeAppParameters();

                // The branches below follow the same order as showPermissionPopupOnStartUp: the
                // connectivity notice first outside Lanvilio mode, then the phone-state request,
                // then any other denied permissions. Only one step is started per tap.
                boolean gotAllDevicePermissions = RequestPermission.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE);
                if (!applicationContext.isLanvilioModeEnabled() && !sharedPreferences.getBoolean("InternetConnectivityDialogDisplayed", false))
                {
                    showInternetConnectivityDialog();
                }
                else if (!gotAllDevicePermissions)
                {
                    RequestPermission.askForPermission(SplashScreen.this, Manifest.permission.READ_PHONE_STATE, AppConstants.REQUEST_CODE_FOR_PERMISSION);
                }
                else
                {
                    applicationContext.initPermissionBasedFeature();
                    ArrayList<String> permissions_list = RequestPermission.getDeniedPermissionsList(applicationContext);
                    if (permissions_list != null && permissions_list.size() > 0)
                    {
                        RequestPermission.askForPermission(SplashScreen.this, permissions_list, AppConstants.REQUEST_CODE_FOR_PERMISSION);
                    }
                }
                Event event = new Event(Event.EventType.EULA_ACCEPTED);
                applicationContext.processEvent(event);
                // Auto sign-in is tried right after acceptance. While permission requests are
                // still pending, isStartAutoSignInParsing fails and the attempt is repeated from
                // PERM_STORAGE_ACCEPTED in onRequestPermissionsResult.
                Uri autoSignInUri = CommonActivityMethods.getSharedInstance(applicationContext).getAutoSignInUri(getIntent());
                if (autoSignInUri != null && isStartAutoSignInParsing())
                {
                    Log.w(TAG, "Test_onResume_startAutoSignIn---------------");
                    startAutoSignInParsing(autoSignInUri);
                }
            }
        });

        if (!applicationContext.isLanvilioModeEnabled())
        {
            dialogBuilder.setNegativeButton(R.string.decline_btn_text, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Event event = new Event(Event.EventType.EXIT);
                    applicationContext.processEvent(event);
                }
            });
        }
        disclaimerDialog = dialogBuilder.create();
        disclaimerDialog.show();
    }

    /**
     * Does nothing once the app is configured. Otherwise it starts exactly one step in the order
     * disclaimer, connectivity notice, phone-state permission, other denied permissions, and the
     * button of each dialog starts the following step.
     */
    public void showPermissionPopupOnStartUp(Boolean isFromOnNewIntent)
    {
        ArrayList<String> permissions_list;

        if (!applicationContext.isAppAlreadyConfigured())
        {
            boolean isDisclaimerAccepted = sharedPreferences.getBoolean("DisclaimerAccepted", false);
            boolean gotAllDevicePermissions = RequestPermission.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

            if (!isDisclaimerAccepted)
            {
                currentProcess.setVisibility(View.GONE);
                showDisclaimerDialog();
            }
            else if (!applicationContext.isLanvilioModeEnabled() && !sharedPreferences.getBoolean("InternetConnectivityDialogDisplayed", false))
            {
                showInternetConnectivityDialog();
            }
            else if (!gotAllDevicePermissions)
            {
                // Only on the onNewIntent path, and only when the platform reports that a
                // rationale should be shown, the user gets the exit alert with the app name
                // formatted into the message instead of another request.
                if (isFromOnNewIntent && RequestPermission.checkForRationalePermission(this, Manifest.permission.READ_PHONE_STATE))
                {
                    alertMsg(String.format(Locale.ENGLISH, getString(R.string.phone_permission_deviceid_msg), getString(R.string.app_name)));
                }
                else
                {
                    RequestPermission.askForPermission(this, Manifest.permission.READ_PHONE_STATE, AppConstants.REQUEST_CODE_FOR_PERMISSION);
                }
            }
            else
            {
                permissions_list = RequestPermission.getDeniedPermissionsList(applicationContext);
                if (permissions_list != null && permissions_list.size() > 0)
                {
                    RequestPermission.askForPermission(this, permissions_list, AppConstants.REQUEST_CODE_FOR_PERMISSION);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The controller turns raw grant results into PermissionResponse values, and each one is
        // handled in list order. Responses without a case are ignored.
        ArrayList<AppConstants.PermissionResponse> permResponses = applicationContext.processPermissionResponse(this, permissions, grantResults);

        for (AppConstants.PermissionResponse response : permResponses)
        {
            switch (response)
            {
                case PERM_PHONE_DENIED:
                {
                    alertMsg(String.format(Locale.ENGLISH, getString(R.string.phone_permission_deviceid_msg), getString(R.string.app_name)));
                    break;
                }
                case PERM_STORAGE_DENIED:
                {
                    // A storage denial matters here only when an auto sign-in URI is waiting; in
                    // that case the controller is told so it can report it.
                    Uri autoSignInUri = CommonActivityMethods.getSharedInstance(applicationContext).getAutoSignInUri(getIntent());
                    if (autoSignInUri != null)
                    {
                        Log.w(TAG, "Test_onRequestPermissionsResult_PERM_STORAGE_DENIED---------------");
                        applicationContext.sendAutoSignInStoragePermMsg();
                    }
                    break;
                }
                case PERM_STORAGE_ACCEPTED:
                {
                    Uri autoSignInUri = CommonActivityMethods.getSharedInstance(applicationContext).getAutoSignInUri(getIntent());
                    if (autoSignInUri != null && isStartAutoSignInParsing())
                    {
                        Log.w(TAG, "Test_onResume_startAutoSignIn---------------");
                        startAutoSignInParsing(autoSignInUri);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Decides what the screen shows from controller state, checked in order: failure state (blank
     * device id, failed update, license, otherwise a general init error), network unreachable,
     * server parameters missing, registrar address empty, and finally normal progress text. The
     * first matching condition wins.
     */
    private void updateView()
    {
        currentProcess.setVisibility(View.GONE);
        if (applicationContext.isAppInFailState)
        {
            if (applicationContext.isDeviceIdBlank)
            {
                if (applicationContext.isLanvilioModeEnabled())
                {
                    showDeviceIdAlertMsgForLanvilio(getString(R.string.device_id_error_msg_lanvilio));
                }
                else
                {
                    alertMsg(getString(R.string.device_id_error_msg));
                }
            }
            else if (applicationContext.isAppUpdateFailed)
            {
                // Lanvilio mode explains a failed update in detail. Timeout and failure substates
                // get fixed texts, and the default branch walks through compatibility, the
                // one-time update offer, downloading, installing and the plain update-needed
                // message.
                if (applicationContext.isLanvilioModeEnabled())
                {
                    currentProcess.setVisibility(View.VISIBLE);

                    switch (applicationContext.configSubState)
                    {
                        case AppConstants.HTTP_REQUEST_TIME_OUT:
                        {
                            currentProcess.setText(R.string.request_timed_out);
                            break;
                        }

                        case AppConstants.HTTP_REQUEST_FAILED:
                        {
                            currentProcess.setText(R.string.register_request_failed_firmware);
                            break;
                        }

                        default:
                        {
                            if (!applicationContext.isServerCompatible())
                            {
                                currentProcess.setText(Utils.getServerNotCompatibleMessage(applicationContext));
                            }
                            else if (!ApplicationController.isShownAppUpdatedDialog && !ApplicationController.isfirmwareDownloading)
                            {
                                showAppUpdateDialog();
                            }
                            else if (ApplicationController.isfirmwareDownloading)
                            {
                                // Shows the internal server address and int_reg_ser_port. When no
                                // port is stored, "80" is used, giving text like "Downloading
                                // firmware from <address>:80...".
                                currentProcess.setText(String.format("Downloading firmware from %s:%s...", sharedPreferences.getString("internal_server_address", ""), sharedPreferences.getString("int_reg_ser_port", "80")));
                            }
                            else if (applicationContext.isfirmwareInstalling)
                            {
                                currentProcess.setText(R.string.install_firmware);
                            }
                            else
                            {
                                currentProcess.setText(Utils.getErrorMessageForClientUpdate(applicationContext));
                            }
                            break;
                        }
                    }
                }
                else
                {
                    if (!applicationContext.isServerCompatible())
                    {
                        currentProcess.setText(Utils.getServerNotCompatibleMessage(applicationContext));
                    }
                    else
                    {
                        currentProcess.setText(Utils.getErrorMessageForClientUpdate(applicationContext));
                    }
                }
            }
            else if (applicationContext.isAppFailedDueToLicense)
            {
                showLicenseNotAssignedDialog();
            }
            else
            {
                if (applicationContext.isLanvilioModeEnabled())
                {
                    appInitErrorForLanvilio(getString(R.string.alert_app_init_error_lanvilio));
                }
                else
                {
                    alertMsg(getString(R.string.alert_app_init_error));
                }
            }
        }
        else if (!applicationContext.isNetworkReachable())
        {
            /*
             * Text for Cellular Data off is displayed on the Current Process text view and not as an alert dialog,
             * so if it is already shown just make it visible
             */
            if (applicationContext.isCellularDataOff())
            {
                // If the cellular-data-off text is already in the status line, it is simply shown
                // again and the method returns without adding a dialog or a notification.
                String msgStr = (String) currentProcess.getText();
                if (!TextUtils.isEmpty(msgStr) && msgStr.equals(getString(R.string.alert_no_cellular_network)))
                {
                    currentProcess.setVisibility(View.VISIBLE);
                    return;
                }
            }

            showAlertDialog(applicationContext.getNetworkOffErrorId());
            statusNotifications.showNotificationForError(applicationContext.getNetworkOffErrorId());
        }
        else if (!applicationContext.isServerParaConfigured())
        {
            // When isUnitelApp is true, missing server parameters get a dialog that leads to the
            // server settings; otherwise an inline message is shown and the settings button serves
            // instead.
            if (ApplicationController.isUnitelApp)
            {
                showAlertForNoServerAddr();
            }
            else
            {
                currentProcess.setVisibility(View.VISIBLE);
                currentProcess.setText(R.string.msg_no_configuration);
            }
        }
        else if (applicationContext.sipValidationStatus == ApplicationController.SipParaValidationStatus.INT_REG_SER_ADDR_EMPTY ||
                applicationContext.sipValidationStatus == ApplicationController.SipParaValidationStatus.EXT_REG_SER_ADDR_EMPTY)
        {
            displayNoRegistrarServerAddrError();
        }
        else
        {
            setCurrentProcess();
        }
    }

    /**
     * Lanvilio device-id alert. On OK the message stays as status text and the settings button is
     * hidden.
     */
    private void showDeviceIdAlertMsgForLanvilio(String message)
    {
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
            dialogBuilder = null;
        }
        dialogBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        dialogBuilder = dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(R.string.alert_dialog_title);
        dialogBuilder.setIcon(R.drawable.ic_aleart);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                currentProcess.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.GONE);
                currentProcess.setText(message);
            }
        });
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    private void displayNoRegistrarServerAddrError()
    {
        // isDialogCancelled is set by Cancel in showAlertForNoRegServerAddr. Once it is set, the
        // error is shown inline instead of reopening the dialog; for example,
        // INT_REG_SER_ADDR_EMPTY shows int_reg_ser_addr_not_available_err. Any other status only
        // changes visibility.
        if (applicationContext.isDialogCancelled)
        {
            currentProcess.setVisibility(View.VISIBLE);
            switch (applicationContext.sipValidationStatus)
            {
                case INT_REG_SER_ADDR_EMPTY:
                {
                    currentProcess.setText(R.string.int_reg_ser_addr_not_available_err);
                    break;
                }
                case EXT_REG_SER_ADDR_EMPTY:
                {
                    currentProcess.setText(R.string.ext_reg_ser_addr_not_available_err);
                    break;
                }
            }
        }
        else
        {
            currentProcess.setVisibility(View.GONE);
            switch (applicationContext.sipValidationStatus)
            {
                case INT_REG_SER_ADDR_EMPTY:
                {
                    showAlertForNoRegServerAddr(R.string.int_reg_ser_addr_not_available);
                    break;
                }
                case EXT_REG_SER_ADDR_EMPTY:
                {
                    showAlertForNoRegServerAddr(R.string.ext_reg_ser_addr_not_available);
                    break;
                }

            }
        }
    }

    /**
     * Progress means any earlier error no longer applies, so the shared alert is cleared first.
     * The text comes from configSubState while configuring, or from regSubState during SIP
     * registration. Other states or substates leave the previous text visible and unchanged.
     */
    private void setCurrentProcess()
    {
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
            dialogBuilder = null;
        }

        currentProcess.setVisibility(View.VISIBLE);

        if (applicationContext.configStatus == ApplicationController.ConfigStatus.CONFIGURING)
        {
            // An empty current_server_address still yields the prefix followed by a trailing
            // space.
            String serverName = ApplicationController.sharedPreference.getString("current_server_address", "");
            switch (applicationContext.configSubState)
            {
                case AppConstants.CONNECTING:
                {
                    currentProcess.setText(String.format("%s %s", getString(R.string.msg_connecting_to), serverName));
                    break;
                }

                case AppConstants.CONFIGURING:
                {
                    currentProcess.setText(String.format("%s %s", getString(R.string.msg_configuring_from), serverName));
                    break;
                }

                case AppConstants.HTTP_REQUEST_TIME_OUT:
                {
                    currentProcess.setText(R.string.request_timed_out);
                    break;
                }

                case AppConstants.HTTP_REQUEST_FAILED:
                {
                    currentProcess.setText(R.string.register_request_failed);
                    break;
                }
            }
        }
        else if (applicationContext.getCurrentState() == ApplicationController.States.SIP_REGISTRATION)
        {
            switch (applicationContext.regSubState)
            {
                case AppConstants.REGISTERING:
                {
                    currentProcess.setText(String.format("%s %s", getString(R.string.msg_registering_with), applicationContext.getRegServerAddr()));
                    break;
                }

                case AppConstants.REG_REQUEST_TIME_OUT:
                {
                    currentProcess.setText(R.string.registration_request_timed_out);
                    break;
                }

                case AppConstants.REG_REQUEST_FAILED:
                {
                    currentProcess.setText(R.string.registration_request_failed);
                    break;
                }
            }
        }
    }

    /**
     * Builds two-line text during registration retries: the timed-out or failed header, then the
     * retry line with regRequestTime formatted in. For example, a regRequestTime of 5 puts 5 into
     * the retrying_request_text placeholder. Locale.ENGLISH keeps the digits ASCII whatever the
     * device locale. Other states leave the text untouched.
     */
    private void updateCurrentProcess()
    {
        if (applicationContext.getCurrentState() == ApplicationController.States.SIP_REGISTRATION)
        {
            if (applicationContext.regSubState == AppConstants.REG_REQUEST_TIME_OUT)
            {
                String msgText = String.format(Locale.ENGLISH, getResources().getString(R.string.retrying_request_text), applicationContext.regRequestTime);
                currentProcess.setText(String.format("%s\n%s",getString(R.string.registration_request_timed_out),msgText));
            }
            else if (applicationContext.regSubState == AppConstants.REG_REQUEST_FAILED)
            {
                String msgText = String.format(Locale.ENGLISH, getString(R.string.retrying_request_text), applicationContext.regRequestTime);
                currentProcess.setText(String.format("%s\n%s",getString(R.string.registration_request_failed),msgText));
            }
        }
    }

    /**
     * Takes a string resource id, not text.
     */
    private void showMessage(int message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void makeCallOrSendMessage()
    {
        // This gate covers both calls and messages; without the call feature neither scheme is
        // handled.
        if (!applicationContext.isCallFeatureAllowed())
        {
            return;
        }

        String contactName;
        Intent intent = getIntent();
        String scheme = intent.getScheme();
        if (scheme != null)
        {
            switch (scheme)
            {
                case "tel":
                {
                    // tel needs call permission and no active cellular call; with a cellular call
                    // present the user is told to disconnect it first.
                    if (!applicationContext.isCallPermissionAllowed())
                    {
                        return;
                    }

                    if (applicationContext.isCellularCallPresent)
                    {
                        showMessage(R.string.disconnect_cellular_call);
                        return;
                    }

                    // When PhoneNumberUtils cannot read a number from the intent, the number falls
                    // back to the URI's scheme-specific part with separators stripped, so
                    // "tel:555-0100" gives "5550100". requireNonNull throws if the intent has no
                    // data.
                    String number = PhoneNumberUtils.getNumberFromIntent(intent, SplashScreen.this);
                    if (number == null)
                    {
                        number = PhoneNumberUtils.stripSeparators(Objects.requireNonNull(intent.getData()).getSchemeSpecificPart());
                    }
                    Log.d("", "schemeType = " + scheme + " number = " + number);
                    // Only the first matching contact's DISPLAY_NAME is used, and the cursor is
                    // closed in every non-null case. With no match, the name stays empty.
                    Cursor reader = DatabaseManager.getNativeContactCursorForNumber(applicationContext, number);
                    contactName = "";
                    if (reader != null)
                    {
                        Log.e(TAG, "Cursor count : " + reader.getCount());
                        if (reader.getCount() > 0)
                        {
                            reader.moveToNext();
                            contactName = reader.getString(reader.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        }
                        reader.close();
                    }

                    Event event = new Event(Event.EventType.MAKE_CALL);
                    EventData eventData = new EventData();
                    eventData.featureType = AppConstants.FEATURE_OFFLINE_DIALING;
                    event.eventMessage = number;
                    eventData.callMode = AppConstants.CALLMODE_VIDEO;
                    eventData.schemeType = "tel";
                    eventData.contactName = contactName;
                    eventData.contactNumber = number;
                    event.setEventData(eventData);
                    // A ready app that is not mid-registration sends the call immediately and
                    // falls back to displayScreenForOGCall when sendSipEvent returns false.
                    // Otherwise the call is queued until the controller can place it.
                    if (ApplicationController.isAppReady && applicationContext.getCurrentState() != ApplicationController.States.SIP_REGISTRATION)
                    {
                        if (!applicationContext.sendSipEvent(event, true))
                        {
                            applicationContext.displayScreenForOGCall(eventData);
                        }
                    }
                    else
                    {
                        applicationContext.addOGCallOrMessageToQueue(eventData);
                    }
                    break;
                }
                case "smsto":
                case "sms":
                {
                    // Messages are not queued: until the app is ready and out of registration, the
                    // user only gets a toast.
                    if (!ApplicationController.isAppReady || applicationContext.getCurrentState() == ApplicationController.States.SIP_REGISTRATION)
                    {
                        Toast.makeText(this, R.string.registration_error_text_for_message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String number = PhoneNumberUtils.getNumberFromIntent(intent, SplashScreen.this);
                    if (number == null)
                    {
                        Uri uri = intent.getData();
                        number = PhoneNumberUtils.stripSeparators(Objects.requireNonNull(uri).getSchemeSpecificPart());
                        Log.d("", "schemeSpecificPart" + uri.getSchemeSpecificPart());
                    }
                    Log.d("", "schemeType = " + scheme + " number = " + number);

                    Cursor cur = DatabaseManager.getNativeContactCursorForNumber(applicationContext, number);
                    contactName = "";
                    if (cur != null)
                    {
                        Log.e(TAG, "Cursor count : " + cur.getCount());
                        if (cur.getCount() > 0)
                        {
                            cur.moveToNext();
                            contactName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        }
                        cur.close();
                    }
                    // Without a contact match, the number doubles as the display name for
                    // MessageActivity.
                    if (TextUtils.isEmpty(contactName))
                    {
                        contactName = number;
                    }

                    Intent intentMessage = new Intent(this, MessageActivity.class);
                    intentMessage.putExtra("contact_name", contactName);
                    intentMessage.putExtra("contactNumType", "5");
                    intentMessage.putExtra("contact_number", number);
                    // NEW_TASK together with SINGLE_TOP and REORDER_TO_FRONT brings an existing
                    // MessageActivity forward instead of stacking a second one.
                    intentMessage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    startActivity(intentMessage);
                    break;
                }
            }
        }
    }

    /**
     * A null URI is ignored. Otherwise the controller takes over parsing, and clearing the intent
     * afterwards stops onResume or the permission handlers from starting the same sign-in twice.
     */
    private void startAutoSignInParsing(Uri data)
    {
        Log.w(TAG, "Test_startAutoSignIn---------------1");

        if (data != null)
        {
            applicationContext.startAutoSignIn(data);
            /*
             * Clear the intent once its sign-in data has been handed over, so it is not processed again.
             */
            setIntent(null);
        }
    }

    /**
     * All four conditions must hold: disclaimer accepted, phone-state and external-storage read
     * permissions granted, and the app not yet configured. This is the gate checked before every
     * call to startAutoSignInParsing.
     */
    private boolean isStartAutoSignInParsing()
    {
        boolean isDisclaimerAccepted, isPhonePermDenied, isStoragePermDenied;
        isDisclaimerAccepted = sharedPreferences.getBoolean("DisclaimerAccepted", false);
        isPhonePermDenied = !RequestPermission.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        isStoragePermDenied = !RequestPermission.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        return (isDisclaimerAccepted && !isPhonePermDenied && !isStoragePermDenied && !applicationContext.isAppAlreadyConfigured());
    }

    /**
     * Clears the field only when the dialog is still showing; a dialog that has already closed
     * stays referenced until the next assignment replaces it.
     */
    private void closeAutoSignInDialog()
    {
        if (autoSignInDialog != null && autoSignInDialog.isShowing())
        {
            autoSignInDialog.dismiss();
            autoSignInDialog = null;
        }
    }

    /**
     * Public with a single View parameter so it can serve as a layout onClick handler. The About
     * screen opens only in Lanvilio mode.
     */
    public void OnClickLogo(View view)
    {
        if (applicationContext.isLanvilioModeEnabled())
        {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }
    }

    /**
     * One-time notice. OK stores InternetConnectivityDialogDisplayed so
     * showPermissionPopupOnStartUp and the disclaimer skip it later, then starts the phone-state
     * request or, if that permission is already held, the remaining permission requests.
     */
    private void showInternetConnectivityDialog()
    {
        dismissInternetConnectivityDialog();
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(getString(R.string.internet_connectivity_intimation));

        alertBuilder.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                sharedPreferences.edit().putBoolean("InternetConnectivityDialogDisplayed", true).apply();
                if (!RequestPermission.checkSelfPermission(applicationContext,Manifest.permission.READ_PHONE_STATE))
                {
                    RequestPermission.askForPermission(SplashScreen.this, Manifest.permission.READ_PHONE_STATE, AppConstants.REQUEST_CODE_FOR_PERMISSION);
                }
                else
                {
                    applicationContext.initPermissionBasedFeature();
                    ArrayList<String> permissions_list = RequestPermission.getDeniedPermissionsList(applicationContext);
                    if (permissions_list != null && permissions_list.size() > 0)
                    {
                        RequestPermission.askForPermission(SplashScreen.this, permissions_list, AppConstants.REQUEST_CODE_FOR_PERMISSION);
                    }
                }
            }
        });
        connectivityIntimationDialog = alertBuilder.create();
        connectivityIntimationDialog.show();
    }

    /**
     * Safe to call when no notice exists; the field is nulled so the next show starts fresh.
     */
    private void dismissInternetConnectivityDialog()
    {
        if (connectivityIntimationDialog != null)
        {
            connectivityIntimationDialog.dismiss();
            connectivityIntimationDialog = null;
        }
    }
}
