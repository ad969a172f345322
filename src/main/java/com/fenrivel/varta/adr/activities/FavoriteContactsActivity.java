/*
 * Keeps one cursor of favourites from DatabaseManager. The list adapter draws from it, and the top
 * bar and context menu move it to cursorPosition or to the pressed row. onResume reloads through
 * updateListView, which swaps in a new cursor, closes the old one and clamps the position.
 * showDetail and showList switch between the list and the detail; on a phone, wasDetailViewOpened
 * records that the detail has replaced the list. While resumed, the activity is the controller's
 * message callback, so presence messages redraw the rows and the visible detail, and finish
 * messages close the screen.
 */
package com.fenrivel.varta.adr.activities;

import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrivel.varta.adr.adapters.FavoriteContactsAdapter;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.OsCompatibility;
import com.fenrivel.varta.adr.controller.Utils;

/**
 * Favourite contacts (tab 2 of PhoneActivity). A tap opens the favourite's numbers in
 * FavoriteContactDetail, where one is called; on a phone the detail replaces the list and a top
 * bar shows the name with the presence and favourite toggles, on a tablet it sits beside the
 * list. A long press, or the favourite toggle, removes the favourite.
 */
public class FavoriteContactsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, Handler.Callback {

    /**
     * Id of the only context menu item.
     */
    private static final int REMOVE_FAVORITE = 1;
    /**
     * Static, so the selected row outlives this instance; on a tablet, onResume reopens the detail
     * at this row.
     */
    public static int cursorPosition = 0;
    /**
     * Read from the isMobile resource; true means the detail replaces the list, false means it
     * sits beside it.
     */
    public boolean isMobileDevice = true;
    public TextView screenTitle = null;
    /**
     * After a reload it is compared with the number at cursorPosition, and on a phone a mismatch
     * closes the open detail. This class only reads it.
     */
    public String contactNumber = "";

    private ApplicationController applicationContext = null;
    private DatabaseManager mDatabaseManager = null;
    private FavoriteContactsAdapter favoritesAdapter = null;
    private Cursor cursor = null;
    private ListView favoriteList = null;
    private View detailTopBar = null, detailContainer = null, noFavorites = null, holderView = null;
    private TextView contactName = null;
    private ImageView buddyContact = null, favoriteContact = null;
    private FavoriteContactDetail favoriteContactDetail = null;
    /**
     * True only on a phone while the detail replaces the list; the back key, reloads, the toggles
     * and presence messages check it.
     */
    private boolean wasDetailViewOpened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_contacts_layout);
        isMobileDevice = getResources().getBoolean(R.bool.isMobile);
        // Phones are locked to portrait; tablets may rotate.
        if (isMobileDevice)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        applicationContext = (ApplicationController) getApplicationContext();
        mDatabaseManager = DatabaseManager.getInstance(applicationContext);

        screenTitle = findViewById(R.id.title_text);
        noFavorites = findViewById(R.id.no_favorites_text);
        holderView = findViewById(R.id.fragment_holder_view);
        detailContainer = findViewById(R.id.fragment_container1);
        detailTopBar = findViewById(R.id.favorite_detail_top_bar);
        contactName = findViewById(R.id.contact_name);
        buddyContact = findViewById(R.id.buddy_contact);
        favoriteContact = findViewById(R.id.favourite_contact);
        buddyContact.setOnClickListener(this);
        favoriteContact.setOnClickListener(this);

        // First load of the favourites; onResume loads them again through updateListView.
        cursor = mDatabaseManager.getFavoritesContacts();
        favoritesAdapter = OsCompatibility.getFavoriteContactsAdapter(this, cursor);
        favoriteList = findViewById(R.id.favorite_list);
        favoriteList.setAdapter(favoritesAdapter);
        favoriteList.setOnItemClickListener(this);
        registerForContextMenu(favoriteList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity receives controller messages only while it is in front; onPause clears the
        // callback again.
        applicationContext.setCallback(this);
        // When the app must go back to start-up, this screen closes instead of loading.
        if (ApplicationController.shouldGoInStartUp) {
            finish();
            return;
        }
        updateListView(cursorPosition);
        // A tablet always shows a detail beside a non-empty list, starting with the remembered
        // row; a phone waits for a tap.
        if (!isMobileDevice && cursor.getCount() > 0)
            showDetail(cursorPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
        applicationContext.setCallback(null);
    }

    @Override
    public void onDestroy() {
        // Closes the last cursor; earlier ones are closed by updateListView when it replaces them.
        if (cursor != null)
            cursor.close();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showDetail(position);
    }

    private void showDetail(int position) {
        // Stored first, so the top bar and anything else that reads cursorPosition refer to the
        // tapped row.
        cursorPosition = position;
        // A new fragment is created each time, and replace drops the previous one from the
        // container. commitAllowingStateLoss avoids the exception a plain commit throws once the
        // activity's state has been saved.
        favoriteContactDetail = new FavoriteContactDetail();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container1, favoriteContactDetail)
                .commitAllowingStateLoss();
        detailContainer.setVisibility(View.VISIBLE);
        // On a phone the list is hidden, the top bar shows this favourite, and the host's bottom
        // bar is hidden.
        if (isMobileDevice) {
            wasDetailViewOpened = true;
            favoriteList.setVisibility(View.GONE);
            detailTopBar.setVisibility(View.VISIBLE);
            updateTopBar();
            updateBottombarLayoutVisibility(View.GONE);
        }
    }

    private void showList() {
        wasDetailViewOpened = false;
        // There is nothing to remove if no detail was ever created.
        if (favoriteContactDetail != null)
            getSupportFragmentManager().beginTransaction().remove(favoriteContactDetail).commitAllowingStateLoss();
        detailContainer.setVisibility(View.GONE);
        detailTopBar.setVisibility(View.GONE);
        favoriteList.setVisibility(View.VISIBLE);
        screenTitle.setVisibility(View.VISIBLE);
        updateBottombarLayoutVisibility(View.VISIBLE);
    }

    /**
     * Phone top bar of the open favourite: its name, the favourite mark and, for extensions,
     * whether its presence is watched.
     */
    private void updateTopBar() {
        // Reads the row at cursorPosition, so the cursor must have that row.
        cursor.moveToPosition(cursorPosition);
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        // A favourite without a name shows its number instead.
        contactName.setText(TextUtils.isEmpty(name) ? number : name);
        // Always the active mark, because every row here is a favourite.
        favoriteContact.setImageResource(R.drawable.favorites_active);
        // Only rows whose number_type is "0" get the presence toggle, whose icon shows whether
        // presence is enabled for the number; the toggle is hidden for other rows.
        if ("0".equals(cursor.getString(cursor.getColumnIndex("number_type")))) {
            buddyContact.setImageResource(mDatabaseManager.isPresenceEnabled(number) ? R.drawable.buddies_active : R.drawable.buddies_normal);
            buddyContact.setVisibility(View.VISIBLE);
        } else {
            buddyContact.setVisibility(View.GONE);
        }
    }

    /**
     * The phone top bar's toggles act like the detail pane's own ones on a tablet.
     */
    @Override
    public void onClick(View v) {
        // Until a detail has been created there is nothing to forward to, so the toggles do
        // nothing.
        if (favoriteContactDetail != null) {
            favoriteContactDetail.onClick(v);
            // On a phone the bar is redrawn afterwards, because the toggle may have changed what
            // it shows.
            if (wasDetailViewOpened)
                updateTopBar();
        }
    }

    /**
     * Reloads the favourites and keeps row pos selected (the last row when fewer remain). On a
     * phone an open detail closes, since its favourite may be gone.
     */
    public void updateListView(int pos) {
        // The adapter gets the new cursor before the old one is closed. The old one is skipped if
        // it is the same object or is already closed.
        Cursor oldCursor = cursor;
        cursor = mDatabaseManager.getFavoritesContacts();
        favoritesAdapter.changeCursor(cursor);
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed())
            oldCursor.close();
        // With no favourites, the empty text replaces the list and cursorPosition keeps its old
        // value.
        if (cursor.getCount() == 0) {
            displayNoFavorites();
            return;
        }
        // Clamps into 0..count-1. For example, after the last of 5 rows (position 4) is removed, 4
        // rows remain and the position becomes 3; a negative pos becomes 0.
        cursorPosition = Math.max(0, Math.min(pos, cursor.getCount() - 1));
        noFavorites.setVisibility(View.GONE);
        holderView.setVisibility(View.VISIBLE);
        // On a phone, the open detail closes when the favourite now at the position has a
        // different number than contactNumber.
        if (isMobileDevice && wasDetailViewOpened && !contactNumber.equals(numberAt(cursorPosition)))
            showList();
    }

    private String numberAt(int position) {
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndex("number"));
    }

    public void displayNoFavorites() {
        noFavorites.setVisibility(View.VISIBLE);
        holderView.setVisibility(View.GONE);
        // An open phone detail cannot stay when no favourite is left.
        if (isMobileDevice && wasDetailViewOpened)
            showList();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every row gets the same single item.
        menu.add(0, REMOVE_FAVORITE, 0, R.string.remove_from_fav_btn_text);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items that this activity did not add go to the default handling.
        if (item.getItemId() != REMOVE_FAVORITE)
            return super.onContextItemSelected(item);
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        cursor.moveToPosition(position);
        // The favourite is deleted by the number, index_value and number_type of the pressed row.
        mDatabaseManager.deleteFavoriteContact(cursor.getString(cursor.getColumnIndex("number")),
                cursor.getLong(cursor.getColumnIndex("index_value")), cursor.getString(cursor.getColumnIndex("number_type")));
        // Reloads with the removed row's position; the clamp in updateListView moves it to the row
        // that took its place, or to the new last row.
        updateListView(position);
        // On a tablet the detail stays beside the list, so it is refreshed in case it showed the
        // removed favourite.
        if (!isMobileDevice && favoriteContactDetail != null)
            favoriteContactDetail.updateDetailView();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On a phone with the detail open, back returns to the list instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && isMobileDevice && wasDetailViewOpened) {
            showList();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case AppConstants.MSG_PRESENCE_NOTIFY:
            case AppConstants.MSG_PRESENCE_CLOSE:
                // Presence changes redraw the rows. The detail is refreshed only while visible:
                // opened on a phone, or always present on a tablet once created.
                favoritesAdapter.notifyDataSetChanged();
                if (favoriteContactDetail != null && (wasDetailViewOpened || !isMobileDevice))
                    favoriteContactDetail.updateDetailView();
                break;
            case AppConstants.MSG_FINISH:
            // These two codes close the screen in the same way as MSG_FINISH.
            case 76:
            case 77:
                finish();
                break;
            case AppConstants.MSG_DISPLAY_PERMISSION_ALERT:
                String msgStr = msg.getData().getString("msg_string");
                // A message without text shows no dialog.
                if (!TextUtils.isEmpty(msgStr))
                    Utils.askCustomPermissionDialog(this, msgStr);
                break;
        }
        // Every message is reported as handled, including codes with no case.
        return true;
    }

    /**
     * Passes the bottom bar's visibility on to the phone screen when that is the host.
     */
    public void updateBottombarLayoutVisibility(int visibility) {
        // Acts only when this activity is embedded in a parent whose class is exactly
        // PhoneActivity; a subclass of PhoneActivity does not match, and without a parent nothing
        // happens.
        if (getParent() != null && getParent().getClass() == PhoneActivity.class) {
            ((PhoneActivity) getParent()).updateBottombarLayoutVisibility(visibility);
        }
    }
}
