/*
 * Shows one type of call log (all, missed, dialed or received, chosen by the host's "CurrentTab"
 * extra) in a list and acts on its rows. One shared database cursor backs the adapter. It is
 * queried again and swapped by the reload methods, by the missed-call receiver and by the delete
 * action, and each row handler first moves it to the row it works on. The fragment must sit inside
 * CallLogDetailActivity, which shows row details and holds the selected position. That activity's
 * parent, CallLogsActivity, adds phone contacts. Long-press builds a context menu from the row's
 * number type; the chosen action updates the database, sends presence events, places calls or
 * opens dialogs, then refreshes the list.
 */
package com.fenrivel.varta.adr.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.adapters.CallLogAdapter;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.OsCompatibility;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.ContactData;

import java.util.ArrayList;
import java.util.Objects;

public class CallLogListFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Context menu item ids. Each is also passed as the order argument to menu.add, so the menu
	 * lists presence items first and the two delete items last. EDIT_BEFORE_CALL is also passed to
	 * makeCall as its third argument.
	 */
	private static final int ENABLE_PRESENCE = 0;
	private static final int DISABLE_PRESENCE = 1;
	private static final int ADD_TO_FAVORITES = 2;
	private static final int REMOVE_FROM_FAVORITES = 3;
	private static final int CREATE_NEW_PHONE_CONTACT = 4;
	private static final int CREATE_NEW_CONTACT = 5;
	private static final int ADD_TO_EXISTING_CONTACT = 6;
	private static final int EDIT_BEFORE_CALL = 7;
	private static final int DELETE_FROM_CALL_LOGS = 8;
	private static final int DELETE_ALL_FROM_CALL_LOGS = 9;

	public ListView callLogList = null;
	public CallLogAdapter callLogAdapter = null;
	/**
	 * Static, so it is shared by every instance. onResume sets it to true whenever a list that
	 * includes missed calls becomes visible.
	 */
	public static boolean isMissedCallSeen;
	/**
	 * Replaced in onResume by the intent's "CurrentTab" extra. Every database query, delete and
	 * empty-list message uses it.
	 */
	public int callLogType = AppConstants.CALL_LOG_TYPE_ALL;
	private final String debugTag = CallLogListFragment.class.getSimpleName();
	private ApplicationController applicationContext = null;
	private DatabaseManager mDatabaseManager = null;
	private CallLogDetailActivity callLogDetailActivity = null;
	private View view = null;
	/**
	 * The cursor behind the adapter, read by every row handler. updateCallLogView,
	 * updateCallLogList, the delete action and MissedCountReceiver each replace it.
	 */
	private Cursor cursor = null;
	private TextView noCallLogs = null;
	/**
	 * The most recent dialog this fragment opened, kept so onPause can dismiss it.
	 */
	private AlertDialog alertDialog = null;
	MissedCountReceiver receiver;
	private CommonActivityMethods commonActivityMethods;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Caches the list and the empty-state text, which every later reload updates.
		View view = inflater.inflate(R.layout.call_logs_list_fragment, container, false);
		callLogList = view.findViewById(R.id.call_log_list);
		noCallLogs = view.findViewById(R.id.no_call_logs_text);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a CallLogDetailActivity, or this cast throws. The receiver is created
		// here but only registered while the fragment is resumed.
		callLogDetailActivity = (CallLogDetailActivity) getActivity();
		callLogList.setOnItemClickListener(this);
		callLogList.setLongClickable(true);
		registerForContextMenu(callLogList);
		receiver = new MissedCountReceiver();
		applicationContext = (ApplicationController) callLogDetailActivity.getApplicationContext();
		commonActivityMethods = CommonActivityMethods.getSharedInstance(applicationContext);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must be set before updateCallLogView below, which queries through it.
		mDatabaseManager = DatabaseManager.getInstance(callLogDetailActivity);
		if (receiver != null) {
			OsCompatibility.registerReceiver(callLogDetailActivity, receiver, new IntentFilter("com.fenrivel.varta.adr.activities.MISSED_CALL"));
		}

		// Reads the tab from the host's intent on each resume, so the list follows the tab the
		// activity was started for.
		callLogType = callLogDetailActivity.getIntent().getIntExtra("CurrentTab", AppConstants.CALL_LOG_TYPE_ALL);
		Log.d(debugTag, "Call log type : " + callLogType);
		updateCallLogView();

		// Installs a fresh adapter over the cursor that updateCallLogView just loaded. The list is
		// then scrolled to the row that the activity records as selected.
		callLogAdapter = OsCompatibility.getCallLogAdapter(callLogDetailActivity, cursor, callLogType);
		callLogList.setAdapter(callLogAdapter);

		callLogList.setSelectionFromTop(callLogDetailActivity.cursorPosition, 0);
		Log.d(debugTag, "CallLogActivity cursor position = " + callLogDetailActivity.cursorPosition);

		callLogList.setFocusable(false);

		// During start-up the host is finished instead of marking missed calls as seen.
		if (ApplicationController.shouldGoInStartUp)
			requireActivity().finish();
		else if (callLogType == AppConstants.CALL_LOG_TYPE_MISS || callLogType == AppConstants.CALL_LOG_TYPE_ALL) {
			// List shows missed calls (missed or all calls list)
			isMissedCallSeen = true;
		}
		callLogDetailActivity.updateTopbarLayoutVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		Log.d(debugTag, "onPause() method");
		// Closes any open menu and dialog, so none of them outlives the pause and acts on a cursor
		// that may be replaced on resume.
		requireActivity().closeContextMenu();
		unregisterForContextMenu(callLogList);

		if (alertDialog != null && alertDialog.isShowing())
			alertDialog.dismiss();

		// Unregistering pairs with the registration in onResume. Any exception it throws is only
		// logged, so the pause still finishes.
		try {
			if (receiver != null) {

				callLogDetailActivity.unregisterReceiver(receiver);
			}
		} catch (Exception exception) {
			Log.e(debugTag, "Exception is thrown when destroying main scrren");
			Log.e(debugTag, "Error : " + exception);
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.d(debugTag, "onDestroy() method");
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The two delete items are added before any early return, so every row offers them.
		menu.add(0, DELETE_FROM_CALL_LOGS, DELETE_FROM_CALL_LOGS, R.string.delete_call_log);
		menu.add(0, DELETE_ALL_FROM_CALL_LOGS, DELETE_ALL_FROM_CALL_LOGS, R.string.delete_all_message);

		// These values come from the long-pressed row, to which the shared cursor is moved first.
		cursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		String number = cursor.getString(cursor.getColumnIndex("number"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String numberType = cursor.getString(cursor.getColumnIndex("number_type"));

		// Rows without a number end here with only the delete items. The header is the
		// private-number string when the name is "PRI_CLI_REST", otherwise the name, or "unknown"
		// when both are empty.
		if (TextUtils.isEmpty(number)) {
			if (!TextUtils.isEmpty(name)) {
				if (name.equals("PRI_CLI_REST")) {
					menu.setHeaderTitle(requireActivity().getResources().getString(R.string.private_number));
				} else {
					menu.setHeaderTitle(name);
				}
			} else {
				menu.setHeaderTitle(requireActivity().getResources().getString(R.string.unknown));
			}
			return;
		}

		// An unnamed row of number type "2" gets its header from a matching device contact. Only
		// the last ten digits are matched: "001234567890" is cut to "1234567890".
		if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(numberType) && numberType.equals("2")) {
			String lastCheckNumber = number;
			if (lastCheckNumber.length() > 10)
				lastCheckNumber = lastCheckNumber.substring(lastCheckNumber.length() - 10, lastCheckNumber.length());
			if (applicationContext != null) {
				Cursor filterCursor = DatabaseManager.getNativeContactFilterCursorForNumber(applicationContext, lastCheckNumber);
				if (filterCursor != null) {
					// Moves to the first match before reading it. With no match, name stays empty
					// and the number becomes the header.
					filterCursor.moveToNext();
					if (filterCursor.getCount() > 0) {
						// Found contact name for number
						name = filterCursor.getString(filterCursor.getColumnIndex("display_name"));
					}
					filterCursor.close();
				}
			}
			if (!TextUtils.isEmpty(name)) {
				menu.setHeaderTitle(name);
			} else {
				menu.setHeaderTitle(!TextUtils.isEmpty(number) ? number : requireActivity().getResources().getString(R.string.unknown));
			}
		} else {
			if ("PRI_CLI_REST".equals(name)) {
				menu.setHeaderTitle(requireActivity().getResources().getString(R.string.private_number));
			} else if (!TextUtils.isEmpty(name)) {
				menu.setHeaderTitle(name);
			} else if (!TextUtils.isEmpty(number)) {
				menu.setHeaderTitle(number);
			}
		}

		// The extra menu items depend on the row's number type. Favorite and presence toggles show
		// the opposite of the current state, and only for numbers found among the contacts. Type
		// "3" adds nothing beyond delete.
		switch (numberType) {
			case "0":
				if (mDatabaseManager.isContactAvailableInContacts("4", number)) {

					// getFavoriteId returns -1 when the number is not a favorite, so "add" is
					// offered. Any other id means "remove" is offered.
					long itemId = mDatabaseManager.getFavoriteId(number, numberType, 0);
					if (itemId == -1) {
						menu.add(0, ADD_TO_FAVORITES, ADD_TO_FAVORITES, R.string.add_to_fav_btn_text);

					} else {
						menu.add(0, REMOVE_FROM_FAVORITES, REMOVE_FROM_FAVORITES, R.string.remove_from_fav_btn_text);
					}
					if (!mDatabaseManager.isPresenceEnabled(number)) {
						menu.add(0, ENABLE_PRESENCE, ENABLE_PRESENCE, R.string.enable_presence_btn_text);
					} else {
						menu.add(0, DISABLE_PRESENCE, DISABLE_PRESENCE, R.string.disable_presence_btn_text);
					}
				}
				break;

			case "1":
				// Type "1" uses the host's contact query string and the row's index_value, and
				// offers favorites but not presence.
				if (mDatabaseManager.isContactAvailableInContacts(callLogDetailActivity.getStringForContactQuery(), number)) {
					long itemId = mDatabaseManager.getFavoriteId(number, numberType, cursor.getInt(cursor.getColumnIndex("index_value")));
					if (itemId == -1) {

						menu.add(0, ADD_TO_FAVORITES, ADD_TO_FAVORITES, R.string.add_to_fav_btn_text);

					} else {
						menu.add(0, REMOVE_FROM_FAVORITES, REMOVE_FROM_FAVORITES, R.string.remove_from_fav_btn_text);
					}
				}
				break;

			case "2":
				// Edit-before-call is offered when there is no current call. It is also offered
				// when the first call's state is anything other than trunk-access-offline.
				if (this.applicationContext.callList.size() != 0) {
					if (this.applicationContext.callList.get(0).callState != AppConstants.CALL_STATE_TRUNK_ACCESS_OFFLINE) {
						menu.add(0, EDIT_BEFORE_CALL, EDIT_BEFORE_CALL, R.string.edit_before_call).setIcon(R.drawable.ic_menu_edit_before_call);
					}
				} else {
					menu.add(0, EDIT_BEFORE_CALL, EDIT_BEFORE_CALL, R.string.edit_before_call).setIcon(R.drawable.ic_menu_edit_before_call);
				}

				// Contact creation is only offered when no name was found, including the
				// device-contact lookup above. The app's own contact creation is used when global
				// directory access is allowed; otherwise phone-contact creation is used if native
				// contacts are enabled.
				if (TextUtils.isEmpty(name)) {
					if (commonActivityMethods.isGlobalDirectoryContactsAccessAllowed()) {
						menu.add(0, CREATE_NEW_CONTACT, CREATE_NEW_CONTACT, R.string.create_new_contact);
					} else {
						if (applicationContext.isNativeContactEnable()) {
							menu.add(0, CREATE_NEW_PHONE_CONTACT, CREATE_NEW_PHONE_CONTACT, R.string.create_new_phone_contact);
						}
					}
					if (applicationContext.isNativeContactEnable()) {
						menu.add(0, ADD_TO_EXISTING_CONTACT, ADD_TO_EXISTING_CONTACT, R.string.add_to_existing_contact);
					}
				}
				break;

			case "3":
				break;
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every path through this method returns false.
		int menuItemIndex = item.getItemId();
		String name, number, numberType;
		Cursor tempCursor;
		// The list may have been reloaded or redrawn while the menu was open, so the cursor is moved
		// back to the long-pressed row. Its position is captured before any action, because deleting
		// replaces the cursor. It is compared afterwards with the row the detail pane is showing.
		cursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		int dataPosition = cursor.getPosition();

		if (cursor != null && cursor.getCount() > 0) {
			number = cursor.getString(cursor.getColumnIndex("number"));
			numberType = cursor.getString(cursor.getColumnIndex("number_type"));
			// The favorite id is looked up for every action but only used by
			// REMOVE_FROM_FAVORITES.
			long itemId = mDatabaseManager.getFavoriteId(number, numberType, cursor.getInt(cursor.getColumnIndex("index_value")));
			name = cursor.getString(cursor.getColumnIndex("name"));
			number = cursor.getString(cursor.getColumnIndex("number"));

			switch (menuItemIndex) {
				case ENABLE_PRESENCE:
					// The ADD_BUDDY SIP event is sent only when the database accepted the change;
					// otherwise a toast reports the failure.
					if (mDatabaseManager.enableContactPresence(number)) {
						ArrayList<String> presEnableList = new ArrayList<>();
						presEnableList.add(number);
						Event evnt = new Event(Event.EventType.ADD_BUDDY);
						EventData eventData = new EventData();
						eventData.buddyBlfList = presEnableList;
						evnt.setEventData(eventData);
						applicationContext.sendSipEvent(evnt, false);
					} else {
						Toast.makeText(applicationContext, R.string.can_not_enable_presence_text, Toast.LENGTH_SHORT).show();
					}
					break;

				case DISABLE_PRESENCE:
					// Disabling always sends REMOVE_BUDDY, whatever the database call did.
					mDatabaseManager.disablePresence(number);
					ArrayList<String> presDisableList = new ArrayList<>();
					presDisableList.add(number);
					Event event = new Event(Event.EventType.REMOVE_BUDDY);
					EventData data = new EventData();
					data.buddyBlfList = presDisableList;
					event.setEventData(data);
					applicationContext.sendSipEvent(event, false);
					break;
				case ADD_TO_FAVORITES:
					ContactData dataContact = new ContactData();
					dataContact.name = name;
					dataContact.number = number;
					dataContact.numberType = cursor.getString(cursor.getColumnIndex("number_type"));
					dataContact.indexNumber = cursor.getInt(cursor.getColumnIndex("index_value"));
					// The favorite entry needs the contact's own _id, so the contact row matching
					// number, type and index is fetched first. If none is found, the method
					// returns early and skips the detail and list refresh below.
					tempCursor = mDatabaseManager.getContact(number, dataContact.numberType, dataContact.indexNumber);
					if (tempCursor != null) {
						if (tempCursor.getCount() > 0) {
							tempCursor.moveToNext();
							dataContact.contactId = tempCursor.getLong(tempCursor.getColumnIndex("_id"));
							tempCursor.close();
							long isInserted = mDatabaseManager.addContactInFavorites(dataContact);
							if (isInserted == -1)
								Log.e(debugTag, "Error occured during inserting Contact in Favorite List");
						} else {
							Log.e(debugTag, "Unable to get contact id from contact to add to favorites");
							tempCursor.close();
							return false;
						}
					} else {
						return false;
					}
					break;

				case REMOVE_FROM_FAVORITES:
					if (itemId != -1) {
						// It was favorite Contact
						Log.d(debugTag, "it was favorite contact.");
						// The favorite row is deleted by the number, type and index stored in the
						// favorites table, not by the call log row's values.
						tempCursor = mDatabaseManager.getFavoriteContact(itemId);
						if (tempCursor.getCount() > 0) {
							tempCursor.moveToNext();
							String contactNumber = tempCursor.getString(tempCursor.getColumnIndex("number"));
							String contactNumberType = tempCursor.getString(tempCursor.getColumnIndex("number_type"));
							long contactIndex = tempCursor.getLong(tempCursor.getColumnIndex("index_value"));
							tempCursor.close();
							mDatabaseManager.deleteFavoriteContact(contactNumber, contactIndex, contactNumberType);
						} else {
							Log.e(debugTag, "Unable to get contact id from favorites to remove from favorites");
							tempCursor.close();
							return false;
						}
					}
					break;

				case CREATE_NEW_PHONE_CONTACT:
					((CallLogsActivity) requireActivity().getParent()).addContact(number,
							cursor.getLong(cursor.getColumnIndex("_id")));
					break;

				case CREATE_NEW_CONTACT:
					// With native contacts enabled, the user chooses between the app's contact
					// dialog and a phone contact. Otherwise the app's dialog opens directly.
					if (applicationContext.isNativeContactEnable()) {
						showAddNewContactOptions(number, cursor.getLong(cursor.getColumnIndex("_id")));
					} else
						callLogDetailActivity.showAddContactDialog(number, cursor.getLong(cursor.getColumnIndex("_id")));
					break;

				case ADD_TO_EXISTING_CONTACT:
					((CallLogsActivity) requireActivity().getParent()).pickContact(number);
					break;

				case EDIT_BEFORE_CALL:
					showEditBeforeCallDialog();
					break;

				case DELETE_FROM_CALL_LOGS:
					// Deletes by the row's _id within the current log type. updateCallLogView then
					// replaces the cursor, so the lines after it read the new list. The broadcast
					// lets missed-call counters, this fragment's receiver included, refresh. On a
					// two-pane layout the first remaining row is shown in the detail pane.
					mDatabaseManager.deleteCallLog(cursor.getLong(cursor.getColumnIndex("_id")), callLogType);
					updateCallLogView();
					if (callLogType == AppConstants.CALL_LOG_TYPE_MISS || callLogType == AppConstants.CALL_LOG_TYPE_ALL) {
						Log.d(debugTag, "Sending broadcast");
						Intent missedCallCount = new Intent("com.fenrivel.varta.adr.activities.MISSED_CALL");
						callLogDetailActivity.sendBroadcast(missedCallCount);
					}
					if (!callLogDetailActivity.isMobileDevice && cursor.getCount() > 0)
						callLogDetailActivity.displayCallLogDetail(0);
					break;

				case DELETE_ALL_FROM_CALL_LOGS:
					// Deleting everything is confirmed and carried out by the host activity.
					callLogDetailActivity.showConfirmationDialog();
					break;

				default:
					break;
			}

			// The detail pane is redrawn only on two-pane layouts, only when it shows the
			// long-pressed row, and only after a presence or favorite change, since those change
			// what it displays.
			if (dataPosition == callLogDetailActivity.cursorPosition) {
				if (!callLogDetailActivity.isMobileDevice && (menuItemIndex == ENABLE_PRESENCE
						|| menuItemIndex == DISABLE_PRESENCE
						|| menuItemIndex == ADD_TO_FAVORITES
						|| menuItemIndex == REMOVE_FROM_FAVORITES))
					callLogDetailActivity.displayCallLogDetail(cursor.getPosition());
			}
			// Re-queries so the rows reflect the action. For deletes this runs after
			// updateCallLogView has already reloaded.
			updateCallLogList();
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View dataView, int position, long id) {
		// Opening a row of a list that shows missed calls clears the missed-call count. The
		// broadcast lets the counters update.
		if (callLogType == AppConstants.CALL_LOG_TYPE_ALL || callLogType == AppConstants.CALL_LOG_TYPE_MISS) {
			// List shows missed calls (missed or all calls list)
			DatabaseManager.getInstance(applicationContext).clearMissedCallCount();
			Intent missedCalls = new Intent("com.fenrivel.varta.adr.activities.MISSED_CALL");
			callLogDetailActivity.sendBroadcast(missedCalls);
		}
		Log.e(debugTag, "cursor.getString(cursor.getColumnIndex(DatabaseManager.TRUNK_ID)); = " + cursor.getString(cursor.getColumnIndex("trunk_id")));
		// The detail pane takes the tapped position and shows that row.
		callLogDetailActivity.displayCallLogDetail(position);
	}

	//=============================
	//Loads the call logs into the list
	//=============================
	public void updateCallLogView() {
		// Returns before onActivityCreated has set the host. Otherwise it needs mDatabaseManager,
		// which onResume sets.
		if (callLogDetailActivity == null) {
			Log.e(debugTag, "returning from updateCallLogView() method. callLogDetailActivity object is null");
			return;
		}

		Cursor oldCursor = cursor;
		cursor = mDatabaseManager.getCallLogs(callLogType);

		// The bottom bar is shown on mobile layouts whether or not the list is empty.
		if (callLogDetailActivity.isMobileDevice)
			callLogDetailActivity.updateBottombarLayoutVisibility(View.VISIBLE);

		if (cursor.getCount() > 0) {
			noCallLogs.setVisibility(View.GONE);
			// On two-pane layouts the detail container is shown only when there are rows, and
			// hidden when the list is empty.
			if (!callLogDetailActivity.isMobileDevice)
				callLogDetailActivity.findViewById(R.id.fragment_container2).setVisibility(View.VISIBLE);

			cursor.moveToFirst();
			// Walks every row only to log names, leaving the cursor after the last row. Row
			// handlers move it again before reading.
			while (!cursor.isAfterLast()) {
				Log.d(debugTag, "name = " + cursor.getString(cursor.getColumnIndex("name")));
				cursor.moveToNext();
			}
		} else {
			noCallLogs.setVisibility(View.VISIBLE);
			if (!callLogDetailActivity.isMobileDevice)
				callLogDetailActivity.findViewById(R.id.fragment_container2).setVisibility(View.GONE);

			// Picks the empty-list message for the current type. Any other type leaves the text
			// unchanged.
			switch (callLogType) {
				case AppConstants.CALL_LOG_TYPE_MISS:
					noCallLogs.setText(R.string.no_missed_calls);
					break;

				case AppConstants.CALL_LOG_TYPE_DIAL:
					noCallLogs.setText(R.string.no_dialed_calls);
					break;

				case AppConstants.CALL_LOG_TYPE_RECEIVE:
					noCallLogs.setText(R.string.no_received_calls);
					break;

				case AppConstants.CALL_LOG_TYPE_ALL:
					noCallLogs.setText(R.string.no_calls);
					break;
			}
		}

		// The old cursor is closed only after the new adapter is installed, so the list is never
		// bound to a closed cursor.
		callLogAdapter = OsCompatibility.getCallLogAdapter(callLogDetailActivity, cursor, callLogType);
		callLogList.setAdapter(callLogAdapter);
		if (oldCursor != null)
			oldCursor.close();
		// Restores the selection to the row that the host records as selected.
		callLogList.setSelection(callLogDetailActivity.cursorPosition);
	}

	private void showAddNewContactOptions(String number, long callLogId) {
		// The dialog is built on the host's parent activity. Item 0 opens the app's add-contact
		// dialog and item 1 creates a phone contact through CallLogsActivity.
		MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(callLogDetailActivity.getParent(), R.style.MaterialAlertDialogStyle);
		alertDialogBuilder.setTitle(R.string.create_new_contact);
		alertDialogBuilder.setItems(R.array.add_contact_options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						callLogDetailActivity.showAddContactDialog(number, callLogId);
						break;

					case 1:
						((CallLogsActivity) requireActivity().getParent()).addContact(number, callLogId);
						break;

					default:
						break;
				}
			}
		});
		// Stored in the field so onPause can dismiss it.
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void showEditBeforeCallDialog() {
		// Reads the row the shared cursor points at, which is the long-pressed row because
		// onContextItemSelected moved it there.
		String number = cursor.getString(cursor.getColumnIndex("number"));
		MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(callLogDetailActivity.getParent(), R.style.MaterialAlertDialogStyle);
		EditText numberEditText, tacEditText;
		View dialogView = LayoutInflater.from(callLogDetailActivity).inflate(R.layout.dialog_two_edit_text, null);
		alertDialog.setView(dialogView);
		// Reuses a two-field layout. The first field holds the number (at most 16 characters) and
		// the second holds the trunk access code (at most 6), both with the phone keypad.
		numberEditText = dialogView.findViewById(R.id.add_contact_name);
		tacEditText = dialogView.findViewById(R.id.add_contact_number);
		numberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
		numberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		tacEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		tacEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		((TextView) dialogView.findViewById(R.id.name_text)).setText(R.string.number);
		((TextView) dialogView.findViewById(R.id.number_text)).setText(R.string.enter_trunk_access_code);
		alertDialog.setTitle(R.string.edit_before_call);
		numberEditText.setText(number);
		// The row's values are copied into ContactData now, because the shared cursor may move or
		// be replaced before the Call button is pressed.
		ContactData contactData = new ContactData();
		contactData.name = cursor.getString(cursor.getColumnIndex("name"));
		contactData.number = number;
		contactData.numberType = cursor.getString(cursor.getColumnIndex("number_type"));
		contactData.indexNumber = cursor.getInt(cursor.getColumnIndex("index_value"));
		contactData.cugCode = cursor.getString(cursor.getColumnIndex("cug_code"));
		contactData.trunkId = cursor.getString(cursor.getColumnIndex("trunk_id"));
		alertDialog.setPositiveButton(R.string.call_btn_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String number = numberEditText.getText().toString();
				String tacCode = tacEditText.getText().toString();
				// The number must be non-empty and pass Utils validation. If it was edited, the
				// old name is cleared so the call is not shown under the previous contact's name.
				if (!TextUtils.isEmpty(number) && Utils.validateInputContactNumber(number)) {
					if (!contactData.number.equals(number))
						contactData.name = "";

					contactData.number = number;
					// When video calling is available, the user chooses the call mode. Otherwise
					// an audio call is placed at once. A non-empty code must pass validateInput
					// and is stored in contactData before calling.
					if (TextUtils.isEmpty(tacCode)) {
						if (!applicationContext.isVideoCallAvailable())
							applicationContext.makeCall(AppConstants.CALLMODE_AUDIO, contactData, EDIT_BEFORE_CALL);
						else
							showEditBeforeCallOptions(contactData, false, tacCode);
					} else if (CommonActivityMethods.validateInput(tacCode)) {
						contactData.tacCode = tacCode;
						if (!applicationContext.isVideoCallAvailable())
							applicationContext.makeCall(AppConstants.CALLMODE_AUDIO, contactData, EDIT_BEFORE_CALL);
						else
							showEditBeforeCallOptions(contactData, true, tacCode);
					} else {
						showErrorMessage(R.string.invalid_trunk_access_code);
					}
				} else {
					showErrorMessage(R.string.invalid_number);
				}
			}
		});
		alertDialog.setNegativeButton(R.string.cancel_btn_text, null);

		// The local builder shares the field's name, so "this." is needed to store the created
		// dialog. The keyboard is forced open with pan adjustment. requireNonNull throws if the
		// dialog has no window.
		this.alertDialog = alertDialog.create();
		Objects.requireNonNull(this.alertDialog.getWindow()).setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		this.alertDialog.show();
	}

	private void showEditBeforeCallOptions(ContactData contactData, boolean isTacValid, String tacCode) {
		MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(callLogDetailActivity.getParent(), R.style.MaterialAlertDialogStyle);
		alertDialogBuilder.setTitle(R.string.edit_before_call);
		// The chosen item's index, 0 or 1, is passed straight to makeCall as the call mode.
		alertDialogBuilder.setItems(R.array.call_options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						applicationContext.makeCall(0, contactData, EDIT_BEFORE_CALL);
						break;
					case 1:
						applicationContext.makeCall(1, contactData, EDIT_BEFORE_CALL);
						break;
					default:
						break;
				}
			}
		});
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public void updateViewAfterAddContact(String number, int position) {
		// Returns before the host is attached.
		if (callLogDetailActivity == null) {
			Log.e(debugTag, "returning from updateViewAfterAddContact() method. callLogDetailActivity object is null");
			return;
		}

		Log.e(debugTag, "UPDATE VIEW AFTER ADD CONTACT");
		Log.d(debugTag, "callLogDetailActivity.cursorPosition = " + callLogDetailActivity.cursorPosition);
		// Moves the shared cursor to the row that the detail pane shows. The list is re-queried
		// only when the added number is that row's number.
		cursor.moveToPosition(callLogDetailActivity.cursorPosition);
		if (number.equals(cursor.getString(cursor.getColumnIndex("number")))) {
			updateCallLogList();
		}
	}

	//====================================
	//For updating the cursor
	//====================================
	public void updateCallLogList() {

		// Both are null until onResume runs, so calls made before then do nothing.
		if (callLogAdapter == null || mDatabaseManager == null) {
			Log.e(debugTag, "returning from updateCallLogList() method. callLogAdapter or mDatabaseManager object is null");
			return;
		}

		cursor = mDatabaseManager.getCallLogs(callLogType);
		// Swaps the cursor in place rather than creating a new adapter, so the scroll position is
		// kept. The old cursor is closed.
		callLogAdapter.changeCursor(cursor);
		callLogAdapter.notifyDataSetChanged();
	}

	private void showErrorMessage(int messageId) {
		// Shown on the host's parent activity, as the dialogs are.
		Toast.makeText(callLogDetailActivity.getParent(), messageId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Registered in onResume and unregistered in onPause, so it refreshes the list only while the
	 * fragment is resumed, including after this fragment's own MISSED_CALL broadcasts.
	 */
	class MissedCountReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts are ignored while the application is exiting.
			if (ApplicationController.isExiting) {
				Log.d(debugTag, "Don't process any event of Missed call count when exiting from Appplication");
				return;
			}
			// An intent without an action makes requireNonNull throw. On MISSED_CALL the list is
			// re-queried and swapped in as in updateCallLogList, but without its null checks.
			if (Objects.requireNonNull(intent.getAction()).equals("com.fenrivel.varta.adr.activities.MISSED_CALL")) {
				Log.d(debugTag, "Missed call count changed");
				cursor = mDatabaseManager.getCallLogs(callLogType);
				callLogAdapter.changeCursor(cursor);
				callLogAdapter.notifyDataSetChanged();
			}
		}
	}

}
