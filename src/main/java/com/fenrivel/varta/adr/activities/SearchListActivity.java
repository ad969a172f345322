/*
 * Base of the search-and-pick screens, whose subclasses supply the title, the two queries, the
 * adapter and the result key. onCreate fills the list with every row. Each edit of the search box
 * runs a query again and swaps the adapter's cursor, showing the empty-result text when nothing
 * matches. A tap returns the row's NUMBER column with RESULT_OK and finishes. While resumed, the
 * screen also closes on the application's MSG_FINISH.
 */
package com.fenrivel.varta.adr.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;

/**
 * Base of the pickers that list a configured table (name, number) with a search box and return
 * the picked row's number under one extra. Back returns RESULT_CANCELED, so the caller keeps what
 * it had.
 */
public abstract class SearchListActivity extends AppCompatActivity implements Handler.Callback,
        AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {

    ApplicationController applicationContext;
    DatabaseManager mDatabaseManager;
    CursorAdapter listAdapter;
    /**
     * Tracks the cursor the adapter currently holds. changeCursor closes the previous one, so an
     * old value must not be read after a swap.
     */
    Cursor cursor;
    ListView listView;
    EditText searchBox;
    ImageButton deleteButton;
    TextView noSearchResult;

    /** Title of the screen. */
    abstract int getTitleId();

    /** Every row, sorted by name. */
    abstract Cursor getAllRows();

    /** Rows whose name matches the escaped search text. */
    abstract Cursor getMatchingRows(String escapedText);

    /**
     * Called once, from onCreate, with the cursor holding every row.
     */
    abstract CursorAdapter createAdapter(Cursor cursor);

    /** The extra that carries the picked number back to the caller. */
    abstract String getResultKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_list_layout);
        setTitle(getTitleId());
        if (getResources().getBoolean(R.bool.isMobile)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        applicationContext = (ApplicationController) getApplicationContext();
        mDatabaseManager = DatabaseManager.getInstance(this);

        ((TextView) findViewById(R.id.title_text)).setText(getTitleId());
        listView = findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        searchBox = findViewById(R.id.search_box);
        searchBox.addTextChangedListener(this);
        deleteButton = findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        noSearchResult = findViewById(R.id.no_search_result);

        // The views and listeners are set up before the adapter is created and attached.
        cursor = getAllRows();
        listAdapter = createAdapter(cursor);
        listView.setAdapter(listAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applicationContext.setCallback(this);
        if (ApplicationController.shouldGoInStartUp) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        applicationContext.setCallback(null);
    }

    @Override
    protected void onDestroy() {
        // Passing null closes the last cursor the adapter held before the screen goes away.
        listAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == AppConstants.MSG_FINISH) {
            finish();
        }
        // Returns true for every message, whatever its code.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's own cursor is read, so after a search the position counts within the
        // filtered rows on screen.
        Cursor row = listAdapter.getCursor();
        row.moveToPosition(position);
        Intent result = new Intent();
        // getColumnIndexOrThrow throws if a subclass's query has no NUMBER column.
        result.putExtra(getResultKey(), row.getString(row.getColumnIndexOrThrow(DatabaseManager.NUMBER)));
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.delete_button) {
            // Clearing the text triggers afterTextChanged with empty text, which lists every row
            // again and hides this button.
            searchBox.setText("");
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        // @ is doubled before _ and % are escaped, so the marks added for them are not doubled
        // again: 50%_a@ becomes 50@%@_a@@.
        deleteButton.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        // Empty text lists every row again. @ is the LIKE escape mark of the sorted queries.
        Cursor result = text.length() == 0 ? getAllRows()
                : getMatchingRows(text.replace("@", "@@").replace("_", "@_").replace("%", "@%"));
        // Exactly one of the list and the no-result text is visible: the list when count > 0, the
        // text otherwise.
        if (result.getCount() > 0) {
            noSearchResult.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            noSearchResult.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        // changeCursor closes the previous cursor, then the field is pointed at the new one.
        listAdapter.changeCursor(result);
        cursor = result;
    }

    /**
     * Required by TextWatcher; only afterTextChanged reacts to edits.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Required by TextWatcher; nothing happens here.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
