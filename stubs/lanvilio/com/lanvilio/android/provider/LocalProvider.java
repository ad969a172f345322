// Stand-in for the desk phone's own contacts provider (content://com.lanvilio.android.provider.LocalProvider),
// which lives in the phone's system image, not in the app. Selections are JSON objects, not SQL.
// Tests register it under its authority.
package com.lanvilio.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class LocalProvider extends ContentProvider {
    public static final String AUTHORITY = "com.lanvilio.android.provider.LocalProvider";
    public static final Uri ITEM_URI = Uri.parse("content://" + AUTHORITY + "/item");
    public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/search");

    private static final String[] ITEM_COLUMNS = {"id", "display_name", "group_id", "group_name", "office_number",
            "mobile_number", "other_number", "ring", "line_id", "photo"};
    private static final String[] SEARCH_COLUMNS = {"contactId", "strDisplayName", "strGroupId", "strGroupName",
            "strOfficePhoneNumber", "strMobilePhoneNumber", "strOtherPhoneNumber", "strRing", "nLine", "strDefaultPhoto"};
    private static final int ITEM = 1;
    private static final int ITEM_ID = 2;
    private static final int SEARCH = 3;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final TreeMap<Integer, ContentValues> contacts = new TreeMap<>();
    private int nextId = 1;
    private Handler searchHandler;

    @Override
    public boolean onCreate() {
        matcher.addURI(AUTHORITY, "item", ITEM);
        matcher.addURI(AUTHORITY, "item/#", ITEM_ID);
        matcher.addURI(AUTHORITY, "search", SEARCH);
        searchHandler = new Handler(Looper.getMainLooper());
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != ITEM || values == null) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        int id = nextId++;
        row.put("id", id);
        contacts.put(id, row);
        notifyChange(ITEM_URI);
        return ContentUris.withAppendedId(ITEM_URI, id);
    }

    /** On item the row is named by the "id" in values; on search the values start a search. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        if (match == SEARCH) {
            // The search runs in the background; its end is announced by a change of the search URI.
            searchHandler.post(() -> notifyChange(SEARCH_URI));
            return 1;
        }
        if (match != ITEM || values == null || !values.containsKey("id")) {
            return 0;
        }
        ContentValues row = contacts.get(values.getAsInteger("id"));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        notifyChange(ITEM_URI);
        return 1;
    }

    /** The selection is {"id":[ids],"group_id":g}. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != ITEM) {
            return 0;
        }
        int count = 0;
        try {
            JSONObject json = new JSONObject(selection);
            JSONArray ids = json.getJSONArray("id");
            int group = json.optInt("group_id", 0);
            for (int i = 0; i < ids.length(); i++) {
                ContentValues row = contacts.get(ids.getInt(i));
                if (row != null && intOf(row, "group_id") == group) {
                    contacts.remove(ids.getInt(i));
                    count++;
                }
            }
        } catch (JSONException | NullPointerException e) {
            throw new IllegalArgumentException("bad selection: " + selection, e);
        }
        if (count > 0) {
            notifyChange(ITEM_URI);
        }
        return count;
    }

    /**
     * The selection is {"group_id":g,"start_pos":s,"end_pos":e,...} and for search also
     * "search_key". Rows come sorted by name; end_pos 0 means up to the last row.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        List<ContentValues> rows = new ArrayList<>();
        JSONObject json;
        try {
            json = selection == null ? new JSONObject() : new JSONObject(selection);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad selection: " + selection, e);
        }
        if (match == ITEM_ID) {
            ContentValues row = contacts.get((int) ContentUris.parseId(uri));
            if (row != null) rows.add(row);
        } else if (match == ITEM || match == SEARCH) {
            int group = json.optInt("group_id", 0);
            String key = json.optString("search_key", "").toLowerCase(Locale.ROOT);
            for (ContentValues row : contacts.values()) {
                if (intOf(row, "group_id") == group && (match == ITEM || matches(row, key))) {
                    rows.add(row);
                }
            }
            rows.sort((a, b) -> String.valueOf(a.getAsString("display_name")).compareToIgnoreCase(String.valueOf(b.getAsString("display_name"))));
            int start = Math.max(0, json.optInt("start_pos", 0));
            int end = json.optInt("end_pos", 0);
            end = (end <= 0 || end > rows.size()) ? rows.size() : end;
            rows = start < end ? new ArrayList<>(rows.subList(start, end)) : new ArrayList<ContentValues>();
        } else {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(match == SEARCH ? SEARCH_COLUMNS : ITEM_COLUMNS);
        for (ContentValues row : rows) {
            Object[] values = new Object[ITEM_COLUMNS.length];
            for (int i = 0; i < ITEM_COLUMNS.length; i++) {
                values[i] = row.get(ITEM_COLUMNS[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static boolean matches(ContentValues row, String key) {
        for (String column : new String[]{"display_name", "office_number", "mobile_number", "other_number"}) {
            String value = row.getAsString(column);
            if (value != null && value.toLowerCase(Locale.ROOT).contains(key)) {
                return true;
            }
        }
        return false;
    }

    private static int intOf(ContentValues row, String column) {
        Integer value = row.getAsInteger(column);
        return value == null ? 0 : value;
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
