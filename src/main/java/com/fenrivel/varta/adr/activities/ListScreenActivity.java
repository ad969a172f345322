/*
 * Subclasses implement refresh, which builds pairs of strings and passes them to showRows. The
 * base class inflates the layout and wires the list and the empty text. It is the controller's
 * message callback between onResume and onPause. handleMessage here acts only on MSG_FINISH, so
 * subclasses handle their own codes and pass the rest up.
 */
package com.fenrivel.varta.adr.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the screens that show a plain two-line list (list_screen_layout) and rebuild it from the
 * controller's state on resume and on the messages a subclass cares about.
 */
public abstract class ListScreenActivity extends AppCompatActivity implements Handler.Callback,
        AdapterView.OnItemClickListener {

    /**
     * Package-private, so subclasses use them; set in onCreate, and valid only after
     * super.onCreate has run.
     */
    ApplicationController applicationContext;
    ListView listView;
    TextView emptyText;

    /** Rebuilds the rows from the current state. */
    abstract void refresh();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen_layout);
        // Phones are locked to portrait.
        if (getResources().getBoolean(R.bool.isMobile)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        applicationContext = (ApplicationController) getApplicationContext();
        listView = findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        emptyText = findViewById(R.id.empty_text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is registered before the start-up check, so messages reach this screen
        // while it is in front.
        applicationContext.setCallback(this);
        // When the app must go back to start-up, the screen closes without building its rows.
        if (ApplicationController.shouldGoInStartUp) {
            finish();
        } else {
            refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        applicationContext.setCallback(null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == AppConstants.MSG_FINISH) {
            finish();
        }
        // Every message is reported as handled.
        return true;
    }

    /**
     * By default a tap does nothing; subclasses override this to act on a row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    void setScreenTitle(int titleId) {
        setTitle(titleId);
        ((TextView) findViewById(R.id.title_text)).setText(titleId);
    }

    /** The non-empty parts, joined by a space. */
    static String join(String first, String second) {
        // For example: ("Ann", "201") gives "Ann 201", (null, "201") gives "201", ("Ann", null)
        // gives "Ann", and (null, null) gives "".
        if (first == null || first.isEmpty())
            return second == null ? "" : second;
        return second == null || second.isEmpty() ? first : first + " " + second;
    }

    /** Shows rows of {first line, second line}; with no rows, the text emptyId instead. */
    void showRows(List<String[]> rows, int emptyId) {
        List<Map<String, String>> data = new ArrayList<>();
        // Each row needs at least two entries: row[0] is the first line and row[1] the second.
        for (String[] row : rows) {
            Map<String, String> item = new HashMap<>();
            item.put("line1", row[0]);
            item.put("line2", row[1]);
            data.add(item);
        }
        // A new adapter is set on each call, so the whole list is replaced rather than updated.
        listView.setAdapter(new SimpleAdapter(this, data, android.R.layout.simple_list_item_2,
                new String[]{"line1", "line2"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // An emptyId of 0 means no empty text: it stays hidden even with no rows, and its text is
        // not changed.
        emptyText.setVisibility(rows.isEmpty() && emptyId != 0 ? View.VISIBLE : View.GONE);
        if (emptyId != 0) {
            emptyText.setText(emptyId);
        }
    }
}
