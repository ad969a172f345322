/*
 * Shows the details of one favorite contact, picked by the static
 * FavoriteContactsActivity.cursorPosition, and lets the user call, follow or unfavorite it.
 * onResume gets the DatabaseManager and calls updateDetailView. That method queries the favorites
 * again, reads the selected row, builds the list of numbers for ContactNumberListAdapter and sets
 * the presence views. onClick changes presence or deletes the favorite, tells the host activity to
 * refresh its list and then redraws the detail. Tapping a number turns its label back into a type
 * code and calls it through ApplicationController. The fields cursor, contactNumber, conNum,
 * contactType and isBuddyContact are set by updateDetailView and read by the click handlers, so
 * onResume must run before any click.
 */
package com.fenrivel.varta.adr.activities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.adapters.ContactNumberListAdapter;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.ContactData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FavoriteContactDetail extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	public int cursorPosition = 0;
	private String debugTag = FavoriteContactDetail.class.getSimpleName();
	private ApplicationController applicationContext = null;
	private FavoriteContactsActivity mFavoriteContactsActivity = null;
	private ListView phoneNumberListView = null;
	private List<ContactData> phoneNumberList = null;
	private View view = null;
	private DatabaseManager mDatabaseManager = null;
	/**
	 * buddyContact and favoriteContact are looked up only when the host is not a mobile device, so
	 * they stay null on mobiles and are used only behind that check.
	 */
	private ImageView contactImage = null,
			presenceStatusIcon = null,
			buddyContact = null,
			favoriteContact = null;
	private TextView contactName = null, presenceStatus = null;
	/**
	 * Favorites cursor placed on the selected row. updateDetailView replaces it on every refresh,
	 * onDestroy closes it, and onClick and updatePresentStatus read from its current row.
	 */
	private Cursor cursor = null;
	/**
	 * contactType holds the display label of the last number added to the list. For a type 5
	 * contact with several numbers, it ends as the label of the last phone row.
	 */
	private String contactNumber = "", contactType = "";
	/**
	 * Value of the number_type column: 0 is shown as an extension, 1 as a corporate directory
	 * entry, and 5 as a native contact whose numbers are read from the phone's contacts.
	 */
	private int numType = 0;
	/**
	 * Number that onClick puts in the buddy list. For type 5 it ends as the last phone number read
	 * from the native cursor.
	 */
	private String conNum = "";
	/**
	 * Set again only for type 0 rows in updateDetailView and by onClick, so for other types it
	 * keeps its earlier value.
	 */
	private boolean isBuddyContact = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(debugTag, "onCreateView() method");
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.contact_detail_fragment_layout, container, false);
		contactImage = (ImageView) view.findViewById(R.id.contact_detail_image);
		contactName = (TextView) view.findViewById(R.id.contact_name);
		presenceStatusIcon = (ImageView) view.findViewById(R.id.detail_view_presence_status_icon);
		presenceStatus = (TextView) view.findViewById(R.id.detail_view_presence_status_msg);
		phoneNumberListView = (ListView) view.findViewById(R.id.phone_number_list);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(debugTag, "onActivityCreated() method");
		// The cast throws ClassCastException if the fragment is hosted by any other activity. The
		// application context is cast the same way.
		mFavoriteContactsActivity = (FavoriteContactsActivity) getActivity();
		applicationContext = (ApplicationController) mFavoriteContactsActivity.getApplicationContext();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(debugTag, "onResume() method");
		// The DatabaseManager is fetched here, so onClick and updateDetailView need onResume to
		// have run first.
		mDatabaseManager = DatabaseManager.getInstance(mFavoriteContactsActivity);
		// Only the non-mobile layout has the favorite and buddy icons. They get defaults here, and
		// updateDetailView then adjusts the buddy icon for the selected contact.
		if (!(mFavoriteContactsActivity.isMobileDevice)) {
			favoriteContact = (ImageView) view.findViewById(R.id.favourite_contact);
			buddyContact = (ImageView) view.findViewById(R.id.buddy_contact);

			//setting default icons
			favoriteContact.setImageResource(R.drawable.favorites_active);
			buddyContact.setImageResource(R.drawable.buddies_normal);
		} else {
			//hiding FavoriteContactsActivity's header view on mobiles
			mFavoriteContactsActivity.screenTitle.setVisibility(View.GONE);
		}
		// The detail is filled before the item listener is attached, so phoneNumberList exists
		// when the first tap arrives.
		updateDetailView();
		phoneNumberListView.setOnItemClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(debugTag, "onDestroy() method");
		if(null != cursor) {
			if(!(cursor.isClosed())) {
				cursor.close();
			}
			// Set to null after closing, so a later updateDetailView does not close the cursor a
			// second time.
			cursor = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(debugTag, "onPause() method");
	}

	@Override
	public void onClick(View v) {
		Event event = null;
		int id = v.getId();
		EventData eventData = new EventData();
		ArrayList<String> buddyList = new ArrayList<String>();
		// Taken before updateDetailView at the end queries again, so the list refresh uses the row
		// that was clicked.
		int position = cursor.getPosition();
		switch (id) {
			case R.id.buddy_contact:
				if(mDatabaseManager.isPresenceEnabled(contactNumber)) {
					Log.d(debugTag, "presence was enabled.");
					// Only a return value of exactly 1 counts as success. If either database call
					// fails, event stays null, isBuddyContact keeps its value and no SIP event is
					// sent.
					if(mDatabaseManager.disablePresence(contactNumber) == 1) {
						event = new Event(Event.EventType.REMOVE_BUDDY);
						isBuddyContact = false;
					}
				} else {
					Log.d(debugTag, "presence was not enabled.");
					if(mDatabaseManager.enableContactPresence(contactNumber)) {
						event = new Event(Event.EventType.ADD_BUDDY);
						isBuddyContact = true;
					}
				}
				updatePresentStatus(isBuddyContact);
				if(null != event) {
					// conNum comes from the last updateDetailView, so it is the number shown for
					// the current contact.
					buddyList.add(conNum);
					eventData.buddyBlfList = buddyList;
					event.setEventData(eventData);
					applicationContext.sendSipEvent(event, false);
				}
				if(!mFavoriteContactsActivity.isMobileDevice) {
					mFavoriteContactsActivity.updateListView(position);
				}
				break;

			case R.id.favourite_contact:
				Log.d(debugTag, "it was favorite contact.");
				// The row is removed by number, its index_value and numType turned into a string,
				// all read from the current cursor row before the refresh.
				mDatabaseManager.deleteFavoriteContact(
						contactNumber,
						cursor.getInt(cursor.getColumnIndex("index_value")),
						"" + numType);

				// If the deleted row was the last one on a tablet, the list is given the index
				// before it. With 4 rows and position 3, it gets 2, the last index left once the
				// row is gone.
				if((position == cursor.getCount() - 1) && !mFavoriteContactsActivity.isMobileDevice ) {
					position = position - 1;
					mFavoriteContactsActivity.updateListView(position);
				} else {
					mFavoriteContactsActivity.updateListView(position);
				}
				break;
		}
		// Runs after either branch, so the detail view is rebuilt from a new query after every
		// click.
		updateDetailView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes phoneNumberList directly, because the adapter was built from that same
		// list.
		ContactData data = phoneNumberList.get(position);
		// The display label is turned back into a code: extension gives "0", corporate directory
		// gives "1", and each listed native phone label gives "5". The pager and callback labels,
		// custom labels and the unknown label match none of these and keep their text. The
		// ContactData is changed in place, so a second tap on the same row finds a code and leaves
		// it as it is.
		if (data.getContactNumberType().equals(getResources().getString(R.string.contact_type_extension))) {
			data.setContactNumberType("0");
		} else if (data.getContactNumberType().equals(getResources().getString(R.string.contact_type_corp_directory))) {
			data.setContactNumberType("1");
		} else if (data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_home)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_mobile)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_other)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_work)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_assistant)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_car)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_company_main)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_fax_home)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_fax_work)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_isdn)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_mms)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_other_fax)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_main)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_radio)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_telex)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_tty_tdd)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_work_mobile)) ||
				data.getContactNumberType().equals(getResources().getString(R.string.phone_number_type_work_pager))) {
			data.setContactNumberType("5");
		}
		// The call is video when the application says video is available, otherwise audio. The 6
		// is passed on unchanged.
		if(applicationContext.isVideoCallAvailable()) {
			applicationContext.makeCall(AppConstants.CALLMODE_VIDEO, data, 6);
		} else {
			applicationContext.makeCall(AppConstants.CALLMODE_AUDIO, data, 6);
		}
	}

	public void updatePresentStatus(boolean isPresenceEnabled) {
		if (null == mFavoriteContactsActivity) {
			Log.e(debugTag, "returning from updatePresentStatus() method. mFavoriteContactsActivity object is null");
			return;
		}
		// This local contactType hides the field. It holds the raw number_type text, so "0" marks
		// an extension row.
		String contactType = cursor.getString(cursor.getColumnIndex("number_type"));
		if((isPresenceEnabled) && ("0".equals(contactType))) {
			if(!(mFavoriteContactsActivity.isMobileDevice)) {
				buddyContact.setImageResource(R.drawable.buddies_active);
			}
			// This local cursor hides the field. It holds the presence rows for this number and is
			// closed on both paths below.
			Cursor cursor = mDatabaseManager.getPresenceStatusInfo(contactNumber);
			Log.d(debugTag, "...count = " + cursor.getCount());
			// With no presence row, the method returns early and leaves the status icon and
			// message as they were.
			if(cursor.getCount() < 1) {
				cursor.close();
				return;
			}
			cursor.moveToFirst();
			String presenceMsg = cursor.getString(cursor.getColumnIndex("presence_status_msg"));
			// Utils picks the status icon from the message text, so the icon and the text shown
			// always match.
			int iconId = Utils.getPresenceIconFromPresenceMessage(presenceMsg);
			presenceStatusIcon.setImageResource(iconId);
			presenceStatus.setText(presenceMsg);
			presenceStatusIcon.setVisibility(View.VISIBLE);
			presenceStatus.setVisibility(View.VISIBLE);
			cursor.close();
		} else {
			// The buddy icon is reset only on tablets and only for extension rows. The status
			// views are hidden in every other case.
			if(!(mFavoriteContactsActivity.isMobileDevice) && "0".equals(contactType)) {
				buddyContact.setImageResource(R.drawable.buddies_normal);
			}
			presenceStatusIcon.setVisibility(View.GONE);
			presenceStatus.setVisibility(View.GONE);
		}
	}

	public void updateDetailView() {

		if (null == mFavoriteContactsActivity) {
			Log.e(debugTag, "returning from updateDetailView() method. mFavoriteContactsActivity object is null");
			return;
		}
		// Queried anew on every call so deletions and presence changes are reflected. The previous
		// cursor is closed first.
		if (cursor != null)
			cursor.close();
		// getFavoritesContacts returns the favorites rows, and the field now owns this cursor
		// until the next refresh or onDestroy.
		cursor = mDatabaseManager.getFavoritesContacts();
		phoneNumberList = new ArrayList<ContactData>();
		// With no favorites, the activity shows its empty state and the method returns before the
		// adapter and presence views are touched. phoneNumberList is already reset to empty by
		// then.
		if (cursor.getCount() == 0) {
			mFavoriteContactsActivity.displayNoFavorites();
			return;
		} else {
			// Expects cursorPosition to be between 0 and count - 1, or the getString calls below
			// fail.
			cursor.moveToPosition(FavoriteContactsActivity.cursorPosition);

			Log.i(debugTag, "mFavoriteContactsActivity.cursorPosition = " + FavoriteContactsActivity.cursorPosition);
			contactNumber =	cursor.getString(cursor.getColumnIndexOrThrow("number"));
			// The host activity keeps its own copy of the selected number.
			mFavoriteContactsActivity.contactNumber = contactNumber;
			numType = cursor.getInt(cursor.getColumnIndex("number_type"));

			// A favorite with an empty name is shown by its number instead.
			String name = cursor.getString(cursor.getColumnIndex("name"));
			if(TextUtils.isEmpty(name)) {
				name = contactNumber;
			}

			int index = cursor.getInt(cursor.getColumnIndex("index_value"));
			int portType = mDatabaseManager.getPortType(contactNumber);
			ContactData data;
			// For a numType other than 0, 1 or 5, no row is added, so the list stays empty and the
			// image is left unchanged.
			switch (numType) {
				case 0:
					// Presence is looked up only for extensions, because updatePresentStatus shows
					// it only for type "0".
					isBuddyContact = mDatabaseManager.isPresenceEnabled(contactNumber);
					contactType = getResources().getString(R.string.contact_type_extension);
					conNum = cursor.getString(cursor.getColumnIndex("number"));
					data = new ContactData(name, contactType, conNum, index, portType);
					phoneNumberList.add(data);
					contactImage.setImageResource(R.drawable.contact_detail_image_tablet);
					break;

				case 1:
					contactType = getResources().getString(R.string.contact_type_corp_directory);
					conNum = cursor.getString(cursor.getColumnIndex("number"));
					data = new ContactData(name, contactType, conNum, index, portType);
					phoneNumberList.add(data);
					contactImage.setImageResource(R.drawable.contact_detail_image_tablet);
					break;

				case 5:
					conNum = cursor.getString(cursor.getColumnIndex("number"));
					// For type 5, the number column is read as a long and used as the native
					// contact id, both for the photo URI and for the phone lookup below.
					Long contactId = cursor.getLong(cursor.getColumnIndex("number"));
					Uri contactUri = DatabaseManager.getPhotoUri(contactId);
					// Picasso loads the photo in the background and shows the default image while
					// loading and on error.
					Picasso.with(mFavoriteContactsActivity)
							.load(contactUri)
							.placeholder(R.drawable.contact_detail_image_tablet)
							.error(R.drawable.contact_detail_image_tablet)
							.into(contactImage);
					String id = String.valueOf(contactId);
					// The native cursor has one row per phone number of the contact, and each row
					// becomes its own list entry.
					Cursor phoneCursor = mDatabaseManager.getNativeContactCursorForContactId(applicationContext, id);
					if (null != phoneCursor) {
						while (phoneCursor.moveToNext()) {
							conNum = phoneCursor.getString(phoneCursor.getColumnIndex(
										ContactsContract.CommonDataKinds.Phone.NUMBER));
							String num_type = phoneCursor.getString(phoneCursor.getColumnIndex(
										ContactsContract.CommonDataKinds.Phone.TYPE));

							// Phone.TYPE is an integer kept as text, so it is parsed here. An
							// empty value gets the unknown label.
							if (!TextUtils.isEmpty(num_type)) {
								switch (Integer.parseInt(num_type)) {
									case CommonDataKinds.Phone.TYPE_CUSTOM:
										// Custom types keep the label the user typed, taken from
										// the LABEL column.
										contactType = phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.LABEL));
										break;

									case Phone.TYPE_HOME:
										contactType = getResources().getString(R.string.phone_number_type_home);
										break;

									case Phone.TYPE_MOBILE:
										contactType = getResources().getString(R.string.phone_number_type_mobile);
										break;

									case Phone.TYPE_WORK:
										contactType = getResources().getString(R.string.phone_number_type_work);
										break;

									case Phone.TYPE_FAX_WORK:
										contactType = getResources().getString(R.string.phone_number_type_fax_work);
										break;

									case Phone.TYPE_FAX_HOME:
										contactType = getResources().getString(R.string.phone_number_type_fax_home);
										break;

									case Phone.TYPE_PAGER:
										contactType = getResources().getString(R.string.phone_number_type_pager);
										break;

									case Phone.TYPE_CALLBACK:
										contactType = getResources().getString(R.string.phone_number_type_callback);
										break;

									case Phone.TYPE_CAR:
										contactType = getResources().getString(R.string.phone_number_type_car);
										break;

									case Phone.TYPE_COMPANY_MAIN:
										contactType = getResources().getString(R.string.phone_number_type_company_main);
										break;

									case Phone.TYPE_ISDN:
										contactType = getResources().getString(R.string.phone_number_type_isdn);
										break;

									case Phone.TYPE_MAIN:
										contactType = getResources().getString(R.string.phone_number_type_main);
										break;

									case Phone.TYPE_OTHER_FAX:
										contactType = getResources().getString(R.string.phone_number_type_other_fax);
										break;

									case Phone.TYPE_RADIO:
										contactType = getResources().getString(R.string.phone_number_type_radio);
										break;

									case Phone.TYPE_TELEX:
										contactType = getResources().getString(R.string.phone_number_type_telex);
										break;

									case Phone.TYPE_TTY_TDD:
										contactType = getResources().getString(R.string.phone_number_type_tty_tdd);
										break;

									case Phone.TYPE_WORK_MOBILE:
										contactType = getResources().getString(R.string.phone_number_type_work_mobile);
										break;

									case Phone.TYPE_WORK_PAGER:
										contactType = getResources().getString(R.string.phone_number_type_work_pager);
										break;

									case Phone.TYPE_ASSISTANT:
										contactType = getResources().getString(R.string.phone_number_type_assistant);
										break;

									case Phone.TYPE_MMS:
										contactType = getResources().getString(R.string.phone_number_type_mms);
										break;

									case Phone.TYPE_OTHER:
									// Phone.TYPE_OTHER and any code not listed above get the
									// "other" label.
									default:
										contactType = getResources().getString(R.string.phone_number_type_other);
										break;
								}
							} else {
								contactType = getResources().getString(R.string.unknown);
							}

							// add contacts detail in list
							data = new ContactData(name, contactType, conNum, index, portType);
							phoneNumberList.add(data);
						}
						phoneCursor.close();
					}
					break;
			}

		}
		ContactNumberListAdapter numberListAdapter = new ContactNumberListAdapter(mFavoriteContactsActivity, phoneNumberList, false);
		// A new adapter is built on every refresh, so changes from deletes and presence updates
		// show up.
		phoneNumberListView.setAdapter(numberListAdapter);
		updatePresentStatus(isBuddyContact);
		if (!(mFavoriteContactsActivity.isMobileDevice)) {
			Log.d(debugTag, "ContactActivity cursor position = " + FavoriteContactsActivity.cursorPosition);
			contactName = (TextView) view.findViewById(R.id.contact_name);
			// The header name is read again from the cursor and falls back to the number, as it
			// does above.
			String name = cursor.getString(cursor.getColumnIndex("name"));
			if(TextUtils.isEmpty(name)) {
				name = cursor.getString(cursor.getColumnIndexOrThrow("number"));
			}
			contactName.setText(name);

			buddyContact = (ImageView) view.findViewById(R.id.buddy_contact);
			// Listeners are attached again on each refresh. favoriteContact was found in onResume,
			// which runs before this on tablets.
			buddyContact.setOnClickListener(this);
			favoriteContact.setOnClickListener(this);

			updatePresentStatus(isBuddyContact);
			// The buddy icon is shown only when the field contactType is the extension label. For
			// other types, including type 5 with a phone label, the presence views and the buddy
			// icon are hidden.
			if (isBuddyContact &&
					getResources().getString(R.string.contact_type_extension).equals(contactType)) {
				buddyContact.setImageResource(R.drawable.buddies_active);
				buddyContact.setVisibility(View.VISIBLE);
			} else if (getResources().getString(R.string.contact_type_extension).equals(contactType)) {
				buddyContact.setImageResource(R.drawable.buddies_normal);
				buddyContact.setVisibility(View.VISIBLE);
			} else {
				presenceStatusIcon.setVisibility(View.GONE);
				presenceStatus.setVisibility(View.GONE);
				buddyContact.setVisibility(View.GONE);
			}
		}
	}
}
