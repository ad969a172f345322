/*
 * Shows the trunk names from the local database in a searchable list and returns the tapped trunk
 * to the caller. A database cursor feeds TrunkListAdapter; the cursor field is reloaded on resume,
 * on each search edit and when a trunk list configuration GET finishes, and it is closed in
 * onDestroy. While resumed the activity is the controller's message callback, receiving those HTTP
 * results and a finish request. A tap sends back port type, trunk name and port number with
 * RESULT_OK.
 */
package com.fenrivel.varta.adr.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrivel.varta.adr.adapters.TrunkListAdapter;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.OsCompatibility;

public class TrunkListActivity extends AppCompatActivity implements Handler.Callback, AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher
{

    ApplicationController applicationContext;
    DatabaseManager mDatabaseManager;
    TrunkListAdapter trunkListAdapter;
    /**
     * Cursor currently shown; the search code keeps it pointing at the adapter's cursor so
     * onItemClick reads the displayed row.
     */
    Cursor cursor;

    private ImageButton deleteSearch;
    private ListView trunkList;
    private TextView noSearchFound;
    private EditText searchBar;

    private String debugTag = "VARTA_ADR100_TrunkListActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_the_trunk);
        setContentView(R.layout.trunk_list_layout);

        // Phones, as flagged by the isMobile resource, are locked to portrait.
        if (this.getResources().getBoolean(R.bool.isMobile))
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        applicationContext = ((ApplicationController) getApplicationContext());
        mDatabaseManager = DatabaseManager.getInstance(this);

		/* Getting reference to listview */
        trunkList = findViewById(R.id.trunk_name_list);
        trunkList.setLongClickable(false);
        trunkList.setOnItemClickListener(this);
        // Touching the list hides the soft keyboard; returning false lets scrolling and item
        // clicks go on as usual.
        trunkList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) TrunkListActivity.this.getApplicationContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                if (null != inputMethodManager) {
                    inputMethodManager.hideSoftInputFromWindow(trunkList.getWindowToken(), 0);
                }
                return false;
            }
        });

        searchBar = findViewById(R.id.search_trunk_box);
        searchBar.addTextChangedListener(this);
        searchBar.setHint(R.string.hint_search);

        deleteSearch = findViewById(R.id.delete_button);
        deleteSearch.setOnClickListener(this);

        noSearchFound = findViewById(R.id.no_search_result);
        noSearchFound.setVisibility(View.GONE);

        /* Setting the adapter to the listView */
        cursor = mDatabaseManager.getTrunkNameList();
        trunkListAdapter = OsCompatibility.getTrunkListAdapter(this, cursor);
        trunkList.setAdapter(trunkListAdapter);

        TextView mTitle = findViewById(R.id.title_text);
        mTitle.setText(R.string.select_the_trunk);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered here and cleared in onPause, so controller messages reach handleMessage only
        // while this screen is in front.
        applicationContext.setCallback(this);
        // When the app must go back to start-up, the screen closes instead of refreshing.
        if (ApplicationController.shouldGoInStartUp)
        {
            finish();
        }
        else
        {
            /* Refresh the trunk list */
            cursor = mDatabaseManager.getTrunkNameList();
            trunkListAdapter.changeCursor(cursor);
            trunkList.setAdapter(trunkListAdapter);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        applicationContext.setCallback(null);
    }

    @Override
    public void onDestroy()
    {
        /* Closing cursor */
        try
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        catch (Exception e)
        {
            Log.e(debugTag, "Exception is thrown when destroying Trunk List code scrren");
            Log.e(debugTag, "Error : " + e);
        }
        finally
        {
            super.onDestroy();
        }
    }

    /**
     * Refreshes the list only for a GET of the trunk list configuration file, whether it succeeded
     * or failed; other HTTP results are ignored. Every message is reported as handled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case AppConstants.HTTP_RQ_DONE :
            case AppConstants.HTTP_RQ_FAIL :
                if (msg.arg2 == AppConstants.HTTP_REQ_TYPE_GET && msg.arg1 == AppConstants.CNFG_FILE_TRUNK_LIST)
                {
                    cursor = mDatabaseManager.getTrunkNameList();
                    trunkListAdapter.changeCursor(cursor);
                    trunkList.setAdapter(trunkListAdapter);
                }
                break;

            case AppConstants.MSG_FINISH :
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent resultIntent = new Intent();
        // The position indexes the adapter's cursor, which this field matches, so the extras come
        // from the tapped row.
        cursor.moveToPosition(position);
        resultIntent.putExtra("PortType"  , cursor.getInt(cursor.getColumnIndex("port_type")));
        resultIntent.putExtra("TrunkName" , cursor.getString(cursor.getColumnIndex("trunk_name")));
        resultIntent.putExtra("PortNumber", cursor.getInt(cursor.getColumnIndex("port_number")));
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // The clear button is shown only while the search box holds text.
        if (searchBar.getText().length() > 0)
        {
            deleteSearch.setVisibility(View.VISIBLE);
        }
        else
        {
            deleteSearch.setVisibility(View.GONE);
        }

        // Uses @ as the escape mark. @ is doubled first so the escapes added for _ and % are not
        // doubled again. The text is passed as a query argument, so quotes stay as typed. Example:
        // "a_b%'" becomes "a@_b@%'".
        final String searchText = editable.toString().replace("@", "@@").replace("_",
                "@_").replace("%", "@%");
        // The escaped text goes to getSortedTrunkNames as the search pattern; a new cursor is
        // opened for every edit.
        cursor = mDatabaseManager.getSortedTrunkNames(searchText);

        if (!editable.toString().equals(""))
        {
            // A search with no rows shows the "no result" text and hides the list. The adapter
            // keeps its previous cursor in that case, and the empty result is closed.
            if (cursor.getCount() > 0)
            {
                noSearchFound.setVisibility(View.GONE);
                trunkList.setVisibility(View.VISIBLE);
                trunkListAdapter.changeCursor(cursor);
                trunkList.setAdapter(trunkListAdapter);
            }
            else
            {
                noSearchFound.setVisibility(View.VISIBLE);
                noSearchFound.setText(R.string.no_search_result_found);
                trunkList.setVisibility(View.GONE);
                cursor.close();
                cursor = trunkListAdapter.getCursor();
            }
        }
        else
        {
            // Cleared text runs the same query with an empty pattern, and its result is shown the
            // same way as a search.
            if (cursor.getCount() > 0)
            {
                noSearchFound.setVisibility(View.GONE);
                trunkList.setVisibility(View.VISIBLE);
                trunkListAdapter.changeCursor(cursor);
                trunkList.setAdapter(trunkListAdapter);
            }
            else
            {
                noSearchFound.setVisibility(View.VISIBLE);
                noSearchFound.setText(R.string.no_search_result_found);
                trunkList.setVisibility(View.GONE);
                cursor.close();
                cursor = trunkListAdapter.getCursor();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.delete_button)
        {
            // Clearing the text fires afterTextChanged with empty text, which reloads the list and
            // hides this button.
            searchBar.getText().clear();
        }
    }
}
