/*
 * Shows the stored conversations in a list and hands every user action to the hosting
 * MessageActivity. onCreateView must run before onActivityCreated, which fills the list from a
 * database cursor and registers the click and long-press handlers. A tap refreshes the activity's
 * shared cursor and opens that row. A long press offers deletion, and the choice goes to the
 * activity's confirmation dialog. updateMessageList swaps in a fresh cursor after the data
 * changes.
 */
package com.fenrivel.varta.adr.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fenrivel.varta.adr.adapters.MessageListAdapter;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.OsCompatibility;

/**
 * The conversations of MessageActivity, latest first. A tap opens a conversation; a long press
 * deletes it or every conversation after MessageActivity's confirmation.
 */
public class MessageListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Serves as both the context-menu item id and the dialog code passed to
     * showConfirmationDialog, so it must differ from MessageActivity.DLT_ALL_CONVERSATION for
     * onContextItemSelected to tell the two apart.
     */
    private static final int DELETE_CONVERSATION = 2;
    /**
     * Set in onActivityCreated and cleared in onDestroyView; the click, menu and update methods
     * use it in between.
     */
    public MessageActivity msgActivity = null;
    public MessageListAdapter msgListAdapter = null;
    private ListView messageList = null;
    private DatabaseManager mDatabaseManager = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.message_list_fragment, container, false);
        // Kept in a field because the adapter and listeners are attached later, in
        // onActivityCreated.
        messageList = view.findViewById(R.id.message_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        msgActivity = (MessageActivity) getActivity();
        mDatabaseManager = DatabaseManager.getInstance(msgActivity);
        // The list's cursor covers every conversation; onItemClick and updateMessageList run the
        // same query again.
        msgListAdapter = OsCompatibility.getMessageListAdapter(msgActivity, mDatabaseManager.getAllMsgContactList());
        messageList.setAdapter(msgListAdapter);
        messageList.setOnItemClickListener(this);
        // Lets a long press on a row reach onCreateContextMenu and onContextItemSelected below.
        registerForContextMenu(messageList);
        // On a phone the list takes the whole screen again, with the title bar the detail hid.
        if (msgActivity.isMobileDevice) {
            MessageActivity.detailModeON = false;
            msgActivity.titleLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the activity reference once the view is gone.
        msgActivity = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Gives the activity a fresh cursor from the query that fills the list, so position picks
        // the same row the user tapped.
        msgActivity.cursor = mDatabaseManager.getAllMsgContactList();
        msgActivity.displayDetailConversation(position);
    }

    /**
     * Reloads the conversations; with none left the activity shows its empty text.
     */
    public void updateMessageList() {
        Cursor cursor = mDatabaseManager.getAllMsgContactList();
        // The adapter takes the new cursor first, then redraws the rows.
        msgListAdapter.setNewCursor(cursor);
        msgListAdapter.notifyDataSetChanged();
        // A non-empty result just leaves the refreshed list on screen.
        if (cursor.getCount() == 0)
            msgActivity.displayNoMessage();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Orders 0 and 1 place the single delete above delete-all.
        menu.add(0, DELETE_CONVERSATION, 0, R.string.delete_conversation);
        menu.add(0, MessageActivity.DLT_ALL_CONVERSATION, 1, R.string.delete_all_conversations);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == DELETE_CONVERSATION) {
            // The tapped row is stored in MessageActivity's static field before the dialog opens,
            // because only the dialog code travels with the dialog.
            MessageActivity.selectedContactPosition = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            msgActivity.showConfirmationDialog(DELETE_CONVERSATION);
            return true;
        }
        if (item.getItemId() == MessageActivity.DLT_ALL_CONVERSATION) {
            msgActivity.showConfirmationDialog(MessageActivity.DLT_ALL_CONVERSATION);
            return true;
        }
        // Any other id falls through to the default handling.
        return super.onContextItemSelected(item);
    }
}
