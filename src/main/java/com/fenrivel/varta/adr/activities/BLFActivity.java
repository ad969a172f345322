/*
 * Shows a grid of BLF keys read from DatabaseManager as a map keyed by grid position, and lets the
 * user place, use or remove a key in each slot. A tap on a filled slot hands the position to
 * ApplicationController to call or pick up; a tap on an empty slot, or a long press, opens a chain
 * of dialogs that add an extension key or a trunk key. Adding saves the key in the database,
 * registers it with the application controller and sends an ADD_BLF SIP event carrying a
 * subscription string. Removal rebuilds that same string, sends REMOVE_BLF, then deletes the key.
 * While resumed, the activity is the application controller's message callback, and BLF messages
 * reload the map. The contact and trunk pickers write their result back into dialog fields that
 * were stored just before each picker was launched.
 */
package com.fenrivel.varta.adr.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.adapters.BLFAdapter;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.ClientServerProtocol;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.BLFData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements the grid click, grid long-click and Handler.Callback interfaces itself, so the grid
 * and the application controller both call back into this instance.
 */
public class BLFActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, Handler.Callback {
    private final String debugTag = BLFActivity.class.getSimpleName();
    /**
     * Position-to-key map, reloaded from the database on every refresh. The remove dialog looks up
     * the key it unsubscribes here, so the map must be reloaded after every database change.
     */
    HashMap<Integer, BLFData> blfList;
    /**
     * Most recently built adapter; it is rebuilt each time blfList is reloaded.
     */
    BLFAdapter blfAdapter;
    ApplicationController applicationContext;
    DatabaseManager databaseManager;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
     * picker returned.
     */
    private final int NUMBER_PICKER_ACTIVITY = 1;
    private final int TRUNK_PICKER_ACTIVITY = 2;
    /**
     * Number of slots the adapter draws: 27 in Lanvilio mode, 20 otherwise. It is fixed in
     * onCreate and reused by every later adapter.
     */
    private int blfCount;
    /**
     * Field that receives the contact picker's number. It is set just before the picker starts and
     * cleared once the result is written, so a result with no pending field is ignored.
     */
    EditText blfNumberPickerEditText;
    /**
     * Port-number field that receives the trunk picker's result. It is set together with
     * trunkListSpinner, and the spinner is then moved to the returned port type.
     */
    EditText blfPortNumberPickerEditText;
    /**
     * Latest dialog shown by this activity; onResume and the MSG_FINISH handler dismiss it before
     * finishing.
     */
    AlertDialog currentDialog;
    Spinner trunkListSpinner;
    GridView blfGrid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blf_layout);
        // A resource boolean separates phone layouts from larger screens; only phones are held in
        // portrait.
        boolean isMobile = getResources().getBoolean(R.bool.isMobile);
        if (isMobile) { //lock it on portrait for mobile devices in BLF screen
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The application object must be an ApplicationController; otherwise this cast throws
        // ClassCastException.
        applicationContext = ((ApplicationController) getApplicationContext());
        databaseManager = DatabaseManager.getInstance(applicationContext);

        blfGrid = findViewById(R.id.blf_grid);
        blfGrid.setOnItemClickListener(this);
        blfGrid.setOnItemLongClickListener(this);

        // Lanvilio mode shows 27 slots instead of 20. Positions at or above the count are not
        // drawn by the adapter.
        if (applicationContext.isLanvilioModeEnabled()) {
            blfCount = 27;
        } else {
            blfCount = 20;
        }

        // Initial load of the keys. onResume, handleMessage and updateBLFView reload it later.
        blfList = databaseManager.getBLFListMap();

        blfAdapter = new BLFAdapter(applicationContext, blfList, blfCount);

        blfGrid.setAdapter(blfAdapter);

        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.blf_keys);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(debugTag, "On Resume.....");
        // Registers this activity so the controller's messages reach handleMessage while it is in
        // the foreground; onPause clears it again.
        applicationContext.setCallback(this);

        // The static start-up flag makes this screen close: the open dialog is dismissed first so
        // it is not left attached to a finishing window.
        if (ApplicationController.shouldGoInStartUp) {
            if (currentDialog != null) {
                currentDialog.dismiss();
                currentDialog = null;
            }
            finish();
        }

        // Reloads keys that may have changed while the activity was paused, for example after
        // returning from a picker.
        blfList = databaseManager.getBLFListMap();
        blfAdapter = new BLFAdapter(BLFActivity.this,
                blfList, blfCount);

        // Forces every visible cell to be redrawn from the adapter.
        blfGrid.invalidateViews();
    }

    @Override
    public void onPause() {
        // Unregisters before pausing so no BLF message is delivered to an activity that is no
        // longer in the foreground.
        applicationContext.setCallback(null);
        Log.d(debugTag, "On Pause.....");
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
        boolean isBLFPositionFilled;

        // The grid position doubles as the BLF key position in the database.
        isBLFPositionFilled = databaseManager.isBLFAddedForPosition(position);

        if (isBLFPositionFilled) {
            // A filled slot starts a call or pickup for that key; an empty slot offers the add
            // options instead.
            applicationContext.makeCallOrPickUpFromBlfKeyClick(position);
        } else {
            showAddBLFOptions(position);
        }
    }

    /**
     * setContentView replaces the whole view tree, so the grid reference, both listeners and a
     * fresh adapter must be set again. Both orientation branches do the same work; any other
     * orientation value leaves the current views untouched.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(debugTag, "ORIENTATION_LANDSCAPE");

            setContentView(R.layout.blf_layout);
            blfGrid = findViewById(R.id.blf_grid);
            blfGrid.setOnItemClickListener(this);
            blfGrid.setOnItemLongClickListener(this);

            blfList = databaseManager.getBLFListMap();
            blfGrid.setAdapter(new BLFAdapter(BLFActivity.this,
                    blfList, blfCount));
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(debugTag, "ORIENTATION_PORTRAIT");

            setContentView(R.layout.blf_layout);
            blfGrid = findViewById(R.id.blf_grid);
            blfGrid.setOnItemClickListener(this);
            blfGrid.setOnItemLongClickListener(this);

            blfList = databaseManager.getBLFListMap();
            blfGrid.setAdapter(new BLFAdapter(BLFActivity.this,
                    blfList, blfCount));
        }
    }

    /**
     * Returns true to consume the long press, so the grid does not also deliver an item click for
     * the same touch.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
        boolean isBLFPositionFilled;

        // A filled slot offers removal; an empty one offers the same add options as a short tap.
        isBLFPositionFilled = databaseManager.isBLFAddedForPosition(position);

        if (isBLFPositionFilled) {
            showBLFRemoveDialog(position);
        } else {
            showAddBLFOptions(position);
        }

        return true;
    }

    /**
     * Always returns false, so the message still goes on to the Handler's own handling after this
     * callback.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Log.e(debugTag, "Message received : " + msg.what);
        switch (msg.what) {
            case AppConstants.MSG_BLF_SUBSCRIPTION_NOT_ALLOWED: // all BLF key action messages are used to update the UI view
            case AppConstants.MSG_BLF_SUBSCRIPTION_REJECTED:
            case AppConstants.MSG_BLF_NOTIFY:
            case AppConstants.MSG_BLF_CLOSE:
                blfList = databaseManager.getBLFListMap();
                blfAdapter = new BLFAdapter(BLFActivity.this,
                        blfList, blfCount);
                blfGrid.invalidateViews();
                break;
            case AppConstants.MSG_DISPLAY_PERMISSION_ALERT:
                // The permission text arrives in the message bundle under msg_string; a missing or
                // empty string shows no dialog.
                String msg_str = msg.getData().getString("msg_string");
                if (!TextUtils.isEmpty(msg_str)) {
                    Utils.askCustomPermissionDialog(this, msg_str);
                }
                break;
            // Closes the screen on request, dismissing the open dialog first in the same way as
            // onResume does.
            case AppConstants.MSG_FINISH:
                if (currentDialog != null) {
                    currentDialog.dismiss();
                    currentDialog = null;
                }
                finish();
                break;
            default:
        }
        return false;
    }

    /**
     * Results are matched on RESULT_OK, the request code and a non-null pending field; a cancelled
     * picker or an unexpected result changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK && requestCode == NUMBER_PICKER_ACTIVITY && blfNumberPickerEditText != null) {

            String number = data.getStringExtra("Number");
            blfNumberPickerEditText.setText(number);
            // Clearing the pending field makes sure a later result cannot overwrite a field from a
            // dialog that is already gone.
            blfNumberPickerEditText = null;

        } else if (resultCode == Activity.RESULT_OK && requestCode == TRUNK_PICKER_ACTIVITY && blfPortNumberPickerEditText != null) {

            // Missing extras fall back to a CO port and port 1.
            int portType = data.getIntExtra("PortType", AppConstants.TRUNK_CO_PORT);
            int portNumber = data.getIntExtra("PortNumber", 1);

            // Locale.ENGLISH keeps the digits ASCII, whatever the device locale is.
            blfPortNumberPickerEditText.setText(String.format(Locale.ENGLISH, "%d", portNumber));
            // Selecting the spinner entry fires its selection listener, which updates the dialog's
            // port type and shows or hides the channel fields.
            trunkListSpinner.setSelection(getPositionOfPortType(portType));
            blfPortNumberPickerEditText = null;
        }
    }

    // position of the port type in the port type spinner of the configured server
    private int getPositionOfPortType(int portType) {
        // serverIndex is the same server_type preference index that showDialogForTrunkTypeBLF uses
        // to choose the port-type array, so each position returned here follows that array's
        // order. Example: a Mobile port gives 4 for index 0, 3 for index 2, 1 for index 3 and 2
        // for index 11. Index 9, or any index not listed, falls through to 0.
        int serverIndex = ApplicationController.sharedPreference.getInt("server_type", 0);
        int pos = 0;

        // On a SARVAM UCE server the first spinner entry is always chosen, whatever the port type
        // is.
        if (ApplicationController.getServerType() == AppConstants.SERVER_SARVAM_UCE) {
            pos = 0;
        } else {
            switch (portType) {
                case AppConstants.TRUNK_CO_PORT:
                    pos = 0;
                    break;
                // E&M maps to a position only for indexes 0, 1 and 5–8; every other index keeps
                // the default 0.
                case AppConstants.TRUNK_ENM_PORT:
                    pos = 0;
                    switch (serverIndex) {
                        case 0:
                        case 1:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            pos = 3;
                            break;
                    }
                    break;
                // BRI is entry 1 for indexes 0–2 and 5–8, and 0 elsewhere.
                case AppConstants.TRUNK_BRI_PORT:
                    pos = 0;
                    switch (serverIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            pos = 1;
                            break;
                    }
                    break;
                case AppConstants.TRUNK_MOBILE_PORT:
                    pos = 0;
                    switch (serverIndex) {
                        case 0:
                        case 1:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            pos = 4;
                            break;
                        case 2:
                            pos = 3;
                            break;
                        case 3:
                        case 4:
                        case 10:
                            pos = 1;
                            break;
                        case 11:
                            pos = 2;
                            break;
                    }
                    break;
                // T1E1 is entry 2 for indexes 0–2 and 5–8, entry 1 for index 11, and 0 elsewhere.
                case AppConstants.TRUNK_T1E1_PORT:
                    pos = 0;
                    switch (serverIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            pos = 2;
                            break;
                        case 11:
                            pos = 1;
                            break;
                    }
                    break;
                // SIP trunk positions differ by index: 5 for indexes 0, 1 and 5–8, 4 for index 2,
                // 2 for indexes 3, 4 and 10, and 3 for index 11.
                case AppConstants.TRUNK_SIP_PORT:
                    pos = 0;
                    switch (serverIndex) {
                        case 0:
                        case 1:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            pos = 5;
                            break;
                        case 2:
                            pos = 4;
                            break;
                        case 3:
                        case 4:
                        case 10:
                            pos = 2;
                            break;
                        case 11:
                            pos = 3;
                            break;
                    }
                    break;
                // LD appears only for indexes 0, 1 and 5–8, at entry 6.
                case AppConstants.TRUNK_LD_PORT:
                    pos = 0;
                    switch (serverIndex) {
                        case 0:
                        case 1:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            pos = 6;
                            break;
                    }
                    break;
                // An unknown port type selects the first entry.
                default:
                    pos = 0;
                    break;
            }
        }
        return pos;
    }

    /**
     * Unlike the refresh in onResume, this attaches the new adapter to the grid, so the grid reads
     * the reloaded map directly.
     */
    private void updateBLFView() {
        blfList = databaseManager.getBLFListMap();
        blfAdapter = new BLFAdapter(this,
                blfList, blfCount);
        blfGrid.setAdapter(blfAdapter);
    }

    /**
     * Item 0 of blf_options leads to the extension dialog and item 1 to the trunk dialog; any
     * other index does nothing.
     */
    private void showAddBLFOptions(final int position) {
        MaterialAlertDialogBuilder myDialog = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        myDialog.setTitle(R.string.select_option);
        myDialog.setItems(R.array.blf_options,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {

                        switch (which) {
                            case 0:
                                showDialogForExtensionTypeBLF(position);
                                break;
                            case 1:
                                showDialogForTrunkTypeBLF(position);
                                break;

                            default:
                        }
                    }
                });
        // currentDialog always holds the most recently created dialog, so finishing the activity can
        // dismiss whichever one is showing.
        currentDialog = myDialog.create();
        currentDialog.show();
    }

    /**
     * Asks for a station number, optionally filled in from the contact picker, then saves the key
     * and subscribes to it.
     */
    private void showDialogForExtensionTypeBLF(final int position) {

        MaterialAlertDialogBuilder enterExtensionDialog = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View view = inflater.inflate(R.layout.dialog_edit_text_with_contact_btn, null);
        enterExtensionDialog.setTitle(R.string.enter_station_number);
        enterExtensionDialog.setView(view);

        final EditText editText = view.findViewById(R.id.edit_number);
        // Entry is capped at 6 characters.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(6);
        editText.setFilters(fArray);

        // Keeps a reference to the activity, because inside the anonymous listeners this refers to
        // the listener object.
        final BLFActivity context = this;

        ImageButton contactsButton = view.findViewById(R.id.contacts_button);
        contactsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stores the field before launching, so onActivityResult knows where to write the
                // picked number.
                blfNumberPickerEditText = editText;

                Intent i = new Intent(context, ContactPickerActivity.class);
                // Passes the flag and editTextType extras to ContactPickerActivity.
                i.putExtra("flag", "EditTextPref");
                i.putExtra("editTextType", 1);
                startActivityForResult(i, NUMBER_PICKER_ACTIVITY);

                // Hides the keyboard while the picker is in front.
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getSystemService(INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
            }
        });
        enterExtensionDialog.setPositiveButton(R.string.ok_btn_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String extension = editText.getText().toString();
                        // An empty number, or one that CommonActivityMethods.validateInput
                        // rejects, only shows the invalid-station toast.
                        if (!TextUtils.isEmpty(extension) && CommonActivityMethods.validateInput(extension)) {
                            BLFData blfData = new BLFData();
                            blfData.blfType = AppConstants.BLF_TYPE_EXTENSION;
                            blfData.blfPosition = position;
                            blfData.extensionNumber = extension;
                            // The display name is the matching contact name when one is found,
                            // otherwise the number itself.
                            String contactName = databaseManager.getContactName(extension, "0");
                            if (TextUtils.isEmpty(contactName))
                                blfData.name = blfData.extensionNumber;
                            else
                                blfData.name = contactName;
                            // addBLF returning false means the slot or key is already configured.
                            // Only on success is the key registered with the controller and an
                            // ADD_BLF event sent, carrying a one-element list with the extension.
                            if (!databaseManager.addBLF(blfData)) {
                                showErrorMessage(R.string.blf_already_configured);
                            } else {
                                applicationContext.addBLFKey(blfData);
                                ArrayList<String> blfList = new ArrayList<String>();
                                blfList.add(extension);
                                Event event = new Event(Event.EventType.ADD_BLF);
                                EventData eventData = new EventData();
                                eventData.buddyBlfList = blfList;
                                event.setEventData(eventData);
                                applicationContext.sendSipEvent(event, false);
                            }
                            // The grid is refreshed after both success and a duplicate.
                            updateBLFView();
                        } else {
                            showErrorMessage(R.string.invalid_station_number);
                        }
                        // The dialog closes whatever the outcome.
                        dialog.dismiss();
                    }
                });
        enterExtensionDialog.setNegativeButton(R.string.cancel_btn_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        currentDialog = enterExtensionDialog.create();
        // Keeps the soft keyboard shown and pans the dialog above it. requireNonNull throws if the
        // dialog has no window rather than failing later.
        Objects.requireNonNull(currentDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        currentDialog.show();
    }

    /**
     * Builds the trunk dialog: a port type spinner, a port number, plus a channel number for BRI
     * and T1E1 or a call appearance for SIP trunks, depending on the server.
     */
    private void showDialogForTrunkTypeBLF(final int position) {
        MaterialAlertDialogBuilder enterTrunkDialog = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View view = inflater.inflate(R.layout.blf_trunk_layout, null);
        enterTrunkDialog.setView(view);
        enterTrunkDialog.setTitle(R.string.enter_trunk);

        final Spinner spinner = view.findViewById(R.id.spinner);
        final EditText editPortNumber = view.findViewById(R.id.port_number);
        ImageButton portNumberPickerButton = view.findViewById(R.id.trunk_list_button);
        final TextView channelNoText = view.findViewById(R.id.channel_number_text);
        final EditText editChannelNumber = view.findViewById(R.id.channel_number);
        final TextView callAppearanceText = view.findViewById(R.id.call_appearance_text);
        final Spinner callAppearanceSpinner = view.findViewById(R.id.call_appearance_spinner);


        ArrayAdapter<CharSequence> callAppearanceadapter = ArrayAdapter.createFromResource(this,
                R.array.call_appearance_array, android.R.layout.simple_spinner_item);
        callAppearanceadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        callAppearanceSpinner.setAdapter(callAppearanceadapter);

        final BLFActivity context = this;

        // The cursor is used only to test whether any trunk names exist, which decides whether the
        // picker button is shown. It is closed at once.
        Cursor cursor = databaseManager.getTrunkNameList();
        if (cursor.getCount() > 0) {
            portNumberPickerButton.setVisibility(View.VISIBLE);
        } else {
            portNumberPickerButton.setVisibility(View.GONE);
        }
        cursor.close();

        ArrayAdapter<CharSequence> adapter = null;

        // The server_type index picks the port-type array. Index 9 also hides the channel fields,
        // and an unlisted index leaves the spinner with no adapter.
        int serverType = ApplicationController.sharedPreference.getInt("server_type", 0);

        // A final holder lets the anonymous listeners below share the selected port type. It
        // starts as CO until the spinner reports a selection.
        final EventData eventData = new EventData();
        eventData.portType = AppConstants.TRUNK_CO_PORT;
        switch (serverType) {
            case 2:
                adapter = ArrayAdapter.createFromResource(
                        this, R.array.port_type_pe, android.R.layout.simple_spinner_item);
                break;
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
                adapter = ArrayAdapter.createFromResource(
                        this, R.array.port_type_me_ge, android.R.layout.simple_spinner_item);
                break;
            case 3:
            case 4:
            case 10:
                adapter = ArrayAdapter.createFromResource(
                        this, R.array.port_type_ne_navan, android.R.layout.simple_spinner_item);
                break;
            case 11:
                adapter = ArrayAdapter.createFromResource(
                        this, R.array.port_type_penx, android.R.layout.simple_spinner_item);
                break;

            case 9:
                channelNoText.setVisibility(View.GONE);
                editChannelNumber.setVisibility(View.GONE);
                adapter = ArrayAdapter.createFromResource(
                        this, R.array.port_type_uce, android.R.layout.simple_spinner_item);
                break;
            default:
                break;
        }
        if (adapter != null) {
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                CharSequence item = (CharSequence) spinner.getSelectedItem();

                Log.d(debugTag, "Selected item is : " + item);
                // The spinner's display text is mapped back to a port type constant through
                // getPortTypeFromString.
                eventData.portType = getPortTypeFromString(item.toString());

                // On UCE only the UCE SIP port shows call appearance. On other servers BRI and
                // T1E1 show the channel field and SIP shows call appearance; other types hide
                // both.
                if (ApplicationController.getServerType() == AppConstants.SERVER_SARVAM_UCE) {
                    if (eventData.portType == AppConstants.UCE_TRUNK_SIP_PORT) {
                        callAppearanceText.setVisibility(View.VISIBLE);
                        callAppearanceSpinner.setVisibility(View.VISIBLE);
                    } else {
                        callAppearanceText.setVisibility(View.GONE);
                        callAppearanceSpinner.setVisibility(View.GONE);
                    }
                } else {
                    if (eventData.portType == AppConstants.TRUNK_BRI_PORT ||
                            eventData.portType == AppConstants.TRUNK_T1E1_PORT) {
                        channelNoText.setVisibility(View.VISIBLE);
                        editChannelNumber.setVisibility(View.VISIBLE);
                    } else {
                        channelNoText.setVisibility(View.GONE);
                        editChannelNumber.setVisibility(View.GONE);
                    }

                    if (eventData.portType == AppConstants.TRUNK_SIP_PORT) {
                        callAppearanceText.setVisibility(View.VISIBLE);
                        callAppearanceSpinner.setVisibility(View.VISIBLE);
                    } else {
                        callAppearanceText.setVisibility(View.GONE);
                        callAppearanceSpinner.setVisibility(View.GONE);
                    }
                }

            }


            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        portNumberPickerButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Stores the spinner and port field so onActivityResult can fill them from the
                // trunk picker.
                trunkListSpinner = spinner;
                blfPortNumberPickerEditText = editPortNumber;

                Intent i = new Intent(context, TrunkListActivity.class);
                startActivityForResult(i, TRUNK_PICKER_ACTIVITY);
            }
        });

        enterTrunkDialog.setPositiveButton(R.string.ok_btn_text,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        String portNumber = editPortNumber.getText().toString();

                        // Port validation depends on the selected port type; failure shows the
                        // invalid-port toast and saves nothing.
                        if (validatePortNumberFromPortType(portNumber, eventData.portType)) {
                            BLFData blfData = new BLFData();
                            blfData.blfType = AppConstants.BLF_TYPE_TRUNK;
                            blfData.blfPosition = position;
                            blfData.trunkType = eventData.portType;
                            int port_number = 0;
                            if (!TextUtils.isEmpty(portNumber)) {
                                port_number = Integer.parseInt(portNumber);
                            }
                            // The subscription string is the trunk name for the type followed by
                            // the port string. Below, "CH" plus the channel number or "CA" plus
                            // the call appearance may be appended. The remove dialog rebuilds the
                            // same string.
                            String trunkNumber = applicationContext.
                                    getTrunkNameFromType(eventData.portType)
                                    + applicationContext.
                                    getStringForPortNumber(eventData.portType, port_number);

                            if (ApplicationController.getServerType() == AppConstants.SERVER_SARVAM_UCE) {
                                if (eventData.portType == AppConstants.UCE_TRUNK_SIP_PORT) {
                                    // Call appearance position 0 means none: nothing is stored or
                                    // appended. Position 2, for example, stores channelNumber 2
                                    // and appends "CA" plus the channel string for 2.
                                    int channelNumber = callAppearanceSpinner.getSelectedItemPosition();
                                    if (callAppearanceSpinner.getSelectedItemPosition() != 0) {
                                        blfData.channelNumber = channelNumber;
                                        trunkNumber += "CA" + applicationContext.getStringForChannelNumber(
                                                eventData.portType, channelNumber);
                                    }
                                }
                            } else {
                                if (eventData.portType == AppConstants.TRUNK_BRI_PORT
                                        || eventData.portType == AppConstants.TRUNK_T1E1_PORT) {
                                    // BRI and T1E1 need a valid channel. An invalid or empty one
                                    // shows a toast, cancels the dialog and returns before
                                    // anything is saved.
                                    String channelNumberStr = editChannelNumber.getText().toString();

                                    Log.e(debugTag, "Channel number : " + channelNumberStr);
                                    int channel_number = 0;
                                    if (!validateChannelNumberFromPortType
                                            (channelNumberStr, eventData.portType)) {
                                        showErrorMessage(R.string.invalid_channel_number);
                                        dialog.cancel();
                                        return;
                                    } else if (!TextUtils.isEmpty(channelNumberStr)) {
                                        channel_number = Integer.parseInt(channelNumberStr);
                                        blfData.channelNumber = channel_number;
                                    }
                                    Log.e(debugTag, "Channel number 1: " + channel_number);
                                    trunkNumber += "CH" + applicationContext.
                                            getStringForChannelNumber
                                                    (eventData.portType, channel_number);
                                } else if (eventData.portType == AppConstants.TRUNK_SIP_PORT) {
                                    int channelNumber = callAppearanceSpinner.getSelectedItemPosition();
                                    if (callAppearanceSpinner.getSelectedItemPosition() != 0) {
                                        blfData.channelNumber = channelNumber;
                                        trunkNumber += "CA" + applicationContext.getStringForChannelNumber(
                                                eventData.portType, channelNumber);
                                    }
                                }
                            }

                            Log.d(debugTag, "TrunkNumber = " + trunkNumber);
                            // A name stored in the database for this port type and number is
                            // preferred; otherwise Utils builds a display name from the key.
                            blfData.portNumber = port_number;
                            String trunkName = "";
                            if (!TextUtils.isEmpty(portNumber))
                                trunkName = databaseManager.getTrunkNameForPortTypeAndPortNumber(eventData.portType,
                                        Integer.parseInt(portNumber));
                            blfData.name = trunkName;
                            if (TextUtils.isEmpty(blfData.name))
                                blfData.name = Utils.getBLFTrunkDisplayName(blfData, applicationContext);
                            // Same save path as for extensions. A duplicate only shows the toast;
                            // success registers the key and subscribes with the trunk string.
                            if (!databaseManager.addBLF(blfData)) {
                                showErrorMessage(R.string.blf_already_configured);
                            } else {
                                applicationContext.addBLFKey(blfData);
                                ArrayList<String> blfList = new ArrayList<String>();
                                blfList.add(trunkNumber);
                                Event event = new Event(Event.EventType.ADD_BLF);
                                // This local EventData shadows the outer port-type holder inside
                                // this block and carries only the subscription list.
                                EventData eventData = new EventData();
                                eventData.buddyBlfList = blfList;
                                event.setEventData(eventData);
                                applicationContext.sendSipEvent(event, false);
                            }
                            updateBLFView();
                        } else {
                            showErrorMessage(R.string.invalid_port_number);
                        }
                        dialog.dismiss();
                    }
                });
        enterTrunkDialog.setNegativeButton(R.string.cancel_btn_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        currentDialog = enterTrunkDialog.create();
        // Same keyboard behaviour as the extension dialog.
        Objects.requireNonNull(currentDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        currentDialog.show();
    }

    /**
     * An empty string is rejected. Integer.parseInt throws NumberFormatException for text that is
     * not a decimal int. Ranges: SIP 1–99; CO, Mobile and E&M 1–128; BRI and LD 1–32; T1E1 1–24.
     * On UCE only the UCE SIP port is accepted, at 1–99. Example: "128" passes for CO but fails
     * for BRI, and "0" fails for every type.
     */
    private boolean validatePortNumberFromPortType(String portNumber, int portType) {
        if (!TextUtils.isEmpty(portNumber)) {
            int port_number = Integer.parseInt(portNumber);
            if (ApplicationController.getServerType() == AppConstants.SERVER_SARVAM_UCE) {
                if (portType == AppConstants.UCE_TRUNK_SIP_PORT) {
                    return (port_number >= 1 && port_number <= 99);
                } else {
                    Log.e(debugTag, "Invalid trunk port type to validate port nubmer. Port type is : " + portType);
                }
            } else {
                switch (portType) {
                    case AppConstants.TRUNK_SIP_PORT:
                        return (port_number >= 1 && port_number <= 99);
                    case AppConstants.TRUNK_CO_PORT:
                    case AppConstants.TRUNK_MOBILE_PORT:
                    case AppConstants.TRUNK_ENM_PORT:
                        return (port_number >= 1 && port_number <= 128);
                    case AppConstants.TRUNK_BRI_PORT:
                    case AppConstants.TRUNK_LD_PORT:
                        return (port_number >= 1 && port_number <= 32);
                    case AppConstants.TRUNK_T1E1_PORT:
                        return (port_number >= 1 && port_number <= 24);
                    default:
                        Log.e(debugTag, "Invalid trunk port type to validate port nubmer. Port type is : " + portType);
                }
            }
        }

        return false;
    }

    /**
     * On UCE this always returns false. Otherwise BRI accepts channel 1 or 2, T1E1 accepts 1–30,
     * and an empty string or any other type returns false.
     */
    private boolean validateChannelNumberFromPortType(String channelNumber, int portType) {
        if (ApplicationController.getServerType() == AppConstants.SERVER_SARVAM_UCE) {
            return false;
        } else {
            if (!TextUtils.isEmpty(channelNumber)) {
                int channel_number = Integer.parseInt(channelNumber);
                switch (portType) {
                    case AppConstants.TRUNK_BRI_PORT:
                        return (channel_number == 1 || channel_number == 2);
                    case AppConstants.TRUNK_T1E1_PORT:
                        return (channel_number >= 1 && channel_number <= 30);
                    default:
                        Log.e(debugTag, "Invalid trunk port type to validate channel nubmer. Port type is : " + portType);
                }
            }
        }
        return false;
    }

    /**
     * gets the port Type value from spinner string
     *
     * @param value spinner string to be checked
     * @return integer value of the string passed
     */
    private int getPortTypeFromString(String value) {
        // Defaults to the protocol's no-trunk value for labels it does not recognise.
        int returnValue = ClientServerProtocol.getValueOfTrunkNone();
        boolean isPBXServer = ApplicationController.getServerType() == AppConstants.SERVER_SARVAM_UCE;

        // Matching is case-insensitive against fixed English labels, so the spinner arrays must
        // use these spellings. On UCE only "SIP Trunk" is recognised.
        if (isPBXServer) {
            if (value.equalsIgnoreCase("SIP Trunk")) {
                returnValue = AppConstants.UCE_TRUNK_SIP_PORT;
            }
        } else {
            if (value.equalsIgnoreCase("CO")) {
                returnValue = AppConstants.TRUNK_CO_PORT;
            } else if (value.equalsIgnoreCase("BRI")) {
                returnValue = AppConstants.TRUNK_BRI_PORT;
            } else if (value.equalsIgnoreCase("T1E1")) {
                returnValue = AppConstants.TRUNK_T1E1_PORT;
            } else if (value.equalsIgnoreCase("E&M")) {
                returnValue = AppConstants.TRUNK_ENM_PORT;
            } else if (value.equalsIgnoreCase("Mobile")) {
                returnValue = AppConstants.TRUNK_MOBILE_PORT;
            } else if (value.equalsIgnoreCase("SIP Trunk")) {
                returnValue = AppConstants.TRUNK_SIP_PORT;
            } else if (value.equalsIgnoreCase("LD")) {
                returnValue = AppConstants.TRUNK_LD_PORT;
            }
        }

        return returnValue;
    }

    /**
     * Asks for confirmation, then unsubscribes the key and deletes it from the database and from
     * the controller.
     */
    private void showBLFRemoveDialog(final int position) {
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        alertDialog.setCancelable(true);
        alertDialog.setIcon(R.drawable.ic_aleart);
        alertDialog.setTitle(R.string.alert_dialog_title);
        alertDialog.setMessage(R.string.alert_blf_remove);
        alertDialog.setPositiveButton(R.string.yes_btn_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ArrayList<String> blfSubscribeList = new ArrayList<String>();
                        BLFData blfKey;

                        // Reads the key from the last loaded map. If no key is there, no
                        // unsubscribe event is sent, but the delete steps below still run.
                        blfKey = blfList.get(position);
                        if (blfKey != null) {
                            if (blfKey.blfType == AppConstants.BLF_TYPE_EXTENSION) {
                                blfSubscribeList.add(blfKey.extensionNumber);
                            } else if (blfKey.blfType == AppConstants.BLF_TYPE_TRUNK) {
                                // Rebuilds the same subscription string that the add dialog sent,
                                // so REMOVE_BLF names what ADD_BLF subscribed. BRI and T1E1 always
                                // get a "CH" suffix; SIP types get "CA" only when channelNumber is
                                // non-zero.
                                String trunkNumber = applicationContext.getTrunkNameFromType(blfKey.trunkType) +
                                        applicationContext.getStringForPortNumber(blfKey.trunkType, blfKey.portNumber);

                                if (ApplicationController.getServerType() == AppConstants.SERVER_SARVAM_UCE) {
                                    if (blfKey.trunkType == AppConstants.UCE_TRUNK_SIP_PORT) {
                                        if (blfKey.channelNumber != 0)
                                            trunkNumber += "CA" + applicationContext.
                                                    getStringForChannelNumber(
                                                            blfKey.trunkType,
                                                            blfKey.channelNumber);
                                    }
                                } else {
                                    if (blfKey.trunkType == AppConstants.TRUNK_BRI_PORT ||
                                            blfKey.trunkType == AppConstants.TRUNK_T1E1_PORT) {
                                        trunkNumber += "CH" + applicationContext.
                                                getStringForChannelNumber(blfKey.trunkType,
                                                        blfKey.channelNumber);
                                    } else if (blfKey.trunkType == AppConstants.TRUNK_SIP_PORT) {
                                        if (blfKey.channelNumber != 0)
                                            trunkNumber += "CA" + applicationContext.
                                                    getStringForChannelNumber(blfKey.trunkType,
                                                            blfKey.channelNumber);
                                    }
                                }

                                blfSubscribeList.add(trunkNumber);
                            } else {
                                // An unknown key type returns before anything is deleted.
                                Log.e(debugTag, "Invalid BLF type");
                                return;
                            }
                        }

                        // REMOVE_BLF is sent only when a subscription string was built.
                        if (!blfSubscribeList.isEmpty()) {
                            Event event = new Event(Event.EventType.REMOVE_BLF);
                            EventData eventData = new EventData();
                            eventData.buddyBlfList = blfSubscribeList;
                            event.setEventData(eventData);
                            applicationContext.sendSipEvent(event, false);
                        }
                        // The database, the controller's key list and the grid are all updated for
                        // the same position.
                        databaseManager.deleteBLF(position);
                        applicationContext.deleteBlfKey(position);
                        updateBLFView();
                    }
                });

        alertDialog.setNegativeButton(R.string.no_btn_text,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        currentDialog = alertDialog.create();
        currentDialog.show();
    }

    /**
     * Shows the given string resource as a short toast.
     */
    private void showErrorMessage(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }
}
