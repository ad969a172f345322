/*
 * Reads and writes contact rows held by a content provider under the LocalProvider authority,
 * converting between Contact objects and the provider's columns. Inserts and updates send
 * ContentValues, while delete, list and search-result queries send a JSON object string in the
 * selection argument, which the provider is left to parse. Search runs in two steps: a
 * ContentObserver is registered on the search URI, then an update on that URI sends the search
 * request, and the observer queries the results and hands them to a listener when notified. Column
 * names, URIs and cursor column positions all come from the nested LocalMetadata holder. The
 * manager keeps no state besides its lazily created singleton.
 */
package com.lanvilio.android.api.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the singleton; every method takes the Context it needs, so one instance can
 * serve any caller.
 */
public class ContactManager {
    /**
     * Log tag "ContactManager", used by the row count message in getLocalContacts.
     */
    private static final String TAG = ContactManager.class.getSimpleName();

    private static ContactManager mInstance;

    /**
     * Lazily creates the single instance; synchronized on the class so two threads calling first
     * at once cannot both construct one.
     */
    public synchronized static ContactManager getInstance() {
        if (mInstance == null) {
            mInstance = new ContactManager();
        }
        return mInstance;
    }

    /**
     * 增加本地联系人
     *
     * @param contact
     */
    public void addLocalContact(Context context, Contact contact) {
        // Group id is written as 0 and no contact id is put in, so the provider assigns one; the
        // new id returned by the private overload is dropped here.
        ContentValues values = new ContentValues();
        values.put(LocalMetadata.GROUP_ID, 0);
        values.put(LocalMetadata.DISPLAY_NAME, contact.getName());
        values.put(LocalMetadata.OFFICE_NUMBER, contact.getOffice());
        values.put(LocalMetadata.MOBILE_NUMBER, contact.getMobile());
        values.put(LocalMetadata.OTHER_NUMBER, contact.getOther());
        values.put(LocalMetadata.LINE_ID, contact.getLineId());
        values.put(LocalMetadata.RING, contact.getRing());
        values.put(LocalMetadata.PHOTO, contact.getPhotoPath());
        addLocalContact(context, values);
    }

    private int addLocalContact(Context context, ContentValues values) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = LocalMetadata.Item.CONTENT_URI;
        uri = resolver.insert(uri, values);
        return (int) ContentUris.parseId(uri);
    }

    /**
     * Builds a JSON selection such as {"id":[42],"group_id":0} and passes it as the delete
     * selection string; the id goes inside an array, so the provider receives a list of ids even
     * for one contact. Returns the provider's deleted-row count, or -1 if the JSON could not be
     * built.
     */
    public int deleteContactById(Context context, int contactId) {
        // Id 0 is refused before any provider call is made.
        if (contactId == 0) throw new IllegalArgumentException("contact.mId == 0");

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            JSONArray idArray = new JSONArray();
            idArray.put(contactId);
            jsonObject.put(LocalMetadata.CONTACT_ID, idArray);
            jsonObject.put(LocalMetadata.GROUP_ID, 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = LocalMetadata.Item.CONTENT_URI;
        return resolver.delete(uri, jsonObject.toString(), null);
    }

    /**
     * 修改本地通讯录
     *
     * @param contact Contact
     */
    public void updateLocalContact(Context context, Contact contact) {
        // The contact id travels inside the values because the update call below passes no where
        // clause, so the provider must find the row from the id column. Unlike the insert, the
        // group name is also written.
        ContentValues values = new ContentValues();
        values.put(LocalMetadata.CONTACT_ID, contact.getId());
        values.put(LocalMetadata.GROUP_ID, 0);
        values.put(LocalMetadata.GROUP_NAME, contact.getGroupName());
        values.put(LocalMetadata.DISPLAY_NAME, contact.getName());
        values.put(LocalMetadata.OFFICE_NUMBER, contact.getOffice());
        values.put(LocalMetadata.MOBILE_NUMBER, contact.getMobile());
        values.put(LocalMetadata.OTHER_NUMBER, contact.getOther());
        values.put(LocalMetadata.LINE_ID, contact.getLineId());
        values.put(LocalMetadata.RING, contact.getRing());
        values.put(LocalMetadata.PHOTO, contact.getPhotoPath());
        updateLocalContact(context, values);
    }

    private int updateLocalContact(Context context, ContentValues values) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = LocalMetadata.Item.CONTENT_URI;
        // Returns the provider's updated-row count, which the public overload discards.
        return resolver.update(uri, values, null, null);
    }

    /**
     * Passes start and end positions of 0; how that range is read is left to the provider.
     */
    public List<Contact> getLocalContacts(Context context) {
        return getLocalContacts(context, 0, 0);
    }

    /**
     * Returns an empty list without touching the provider when context is null or the JSON cannot
     * be built. For startPos 0 and endPos 20 the selection carries dirType 1, group_id 0,
     * task_group 0, task_id 0, start_pos 0 and end_pos 20; the key constants name the start
     * inclusive and the end exclusive.
     */
    public List<Contact> getLocalContacts(Context context, int startPos, int endPos) {
        List<Contact> contacts = new ArrayList<Contact>();
        if (context == null) return contacts;

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(LocalMetadata.DIR_TYPE, 1);
            jsonObject.put(LocalMetadata.GROUP_ID, 0);
            jsonObject.put(LocalMetadata.QUERY_TASK_GROUP, 0);
            jsonObject.put(LocalMetadata.QUERY_TASK_ID, 0);
            jsonObject.put(LocalMetadata.START_POS_INCLUSIVE, startPos);
            jsonObject.put(LocalMetadata.END_POS_EXCLUSIVE, endPos);

            return getLocalContacts(context, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contacts;
    }

    /**
     * Maps each cursor row to a Contact using fixed Item column positions while passing a null
     * projection, so the cursor must return columns in Item.COLUMN_NAMES order. Any exception,
     * including a null cursor or an id that is not an integer, ends the loop and returns the
     * contacts read so far.
     */
    private List<Contact> getLocalContacts(Context context, String selection) {
        Cursor cursor = null;
        List<Contact> contacts = new ArrayList<Contact>();
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(LocalMetadata.Item.CONTENT_URI, null, selection, null, null);

            while (cursor.moveToNext()) {
                Contact contact = new Contact();
                String id = cursor.getString(LocalMetadata.Item.INDEX_CONTACT_ID);
                String photo = cursor.getString(LocalMetadata.Item.INDEX_PHOTO);
                int line = cursor.getInt(LocalMetadata.Item.INDEX_LINE_ID);
                int groupID = cursor.getInt(LocalMetadata.Item.INDEX_GROUP_ID);
                String ring = cursor.getString(LocalMetadata.Item.INDEX_RING);

                String name = cursor.getString(LocalMetadata.Item.INDEX_DISPLAY_NAME);
                String groupName = cursor.getString(LocalMetadata.Item.INDEX_GROUP_NAME);
                String office = cursor.getString(LocalMetadata.Item.INDEX_OFFICE_NUMBER);
                String mobile = cursor.getString(LocalMetadata.Item.INDEX_MOBILE_NUMBER);
                String other = cursor.getString(LocalMetadata.Item.INDEX_OTHER_NUMBER);

                // Integer.parseInt throws on a null or non-numeric id; the catch below then stops
                // reading, so rows after such a row are not read either.
                contact.setId(Integer.parseInt(id));
                contact.setDirType(1);
                // Null strings become empty and others are trimmed, so the text fields set here
                // never reach the caller as null.
                contact.setName(name == null ? "" : name.trim());
                contact.setPhotoPath(photo == null ? "" : photo.trim());
                contact.setLineId(line);
                contact.setGroupId(groupID);
                contact.setGroupName(groupName == null ? "" : groupName.trim());
                contact.setOffice(office == null ? "" : office.trim());
                contact.setMobile(mobile == null ? "" : mobile.trim());
                contact.setOther(other == null ? "" : other.trim());
                contact.setRing(ring == null ? "" : ring.trim());
                contacts.add(contact);
            }
            Log.i(TAG, "getLocalContacts  and count:" + contacts.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing is wrapped in its own try so a failure there cannot replace the list being
            // returned.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }

        return contacts;
    }

    /**
     * 获取搜索结果
     *
     * @param context
     * @param searchKey
     */
    public void searchLocalContacts(Context context, String searchKey, SearchListener listener) {
        // Delegates with start and end positions of 0.
        searchLocalContacts(context, searchKey, 0, 0, listener);
    }

    /**
     * Registers for the provider's notification of the search URI, then sends the search request;
     * results are read once the notification arrives. The listener is called on the calling
     * thread, which must have a Looper, because new Handler() binds to it.
     */
    public void searchLocalContacts(Context context, String searchKey, int startPos, final int endPos, final SearchListener listener) {
        // Returns silently, registering nothing, when there is no context or application context.
        // The observer holds the application context rather than the caller's context.
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        if (appContext == null) return;

        // 发送搜索请求
        ContentValues values = new ContentValues();
        // Request values: the search key, dir_type 1, search group 0 and a false remote-search
        // flag.
        values.put(LocalMetadata.SEARCH_KEY, searchKey);
        // Uses SearchResult.DIR_TYPE ("dir_type"), not the outer "dirType" key that the result
        // query below puts in its JSON.
        values.put(LocalMetadata.SearchResult.DIR_TYPE, 1);
        values.put(LocalMetadata.SearchResult.SEARCH_GROUP_ID, 0);
        values.put(LocalMetadata.SearchResult.IS_REMOTE_SERVER_SEARCH, false);

        // 监控结果
        // notifyForDescendants is true, but only a change on the exact search URI triggers the
        // read. Other URIs fall through to super.
        appContext.getContentResolver().registerContentObserver(LocalMetadata.SearchResult.CONTENT_URI,
                true, new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        // Matches the search URI exactly, so a notification with a null uri or a
                        // child path goes only to super.
                        if (LocalMetadata.SearchResult.CONTENT_URI.equals(uri)) {
                            JSONObject jsonObject;
                            try {
                                if (appContext == null || listener == null) return;
                                jsonObject = new JSONObject();
                                jsonObject.put(LocalMetadata.DIR_TYPE, 1);
                                jsonObject.put(LocalMetadata.GROUP_ID, 0);
                                jsonObject.put(LocalMetadata.QUERY_TASK_GROUP, 0);
                                jsonObject.put(LocalMetadata.QUERY_TASK_ID, 0);
                                jsonObject.put(LocalMetadata.START_POS_INCLUSIVE, startPos);
                                jsonObject.put(LocalMetadata.END_POS_EXCLUSIVE, endPos);
                                jsonObject.put(LocalMetadata.SEARCH_KEY, searchKey);

                                // The result selection carries the same keys as the list query
                                // plus search_key; e.g. searchKey "ann" with positions 0 and 0
                                // adds search_key "ann", start_pos 0 and end_pos 0.
                                List<Contact> searchList = searchLocal(appContext, jsonObject.toString());
                                listener.onSearchFinish(searchList);

                                // Unregisters once the first matching notification has been
                                // handled, so the listener is called once per search; each call to
                                // searchLocalContacts registers its own observer. If building the
                                // JSON throws, this line is skipped and the observer stays
                                // registered for a later notification.
                                appContext.getContentResolver().unregisterContentObserver(this);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // super.onChange runs for every notification, matched or not.
                        super.onChange(selfChange, uri);
                    }
                });
        // Sent only now, so a search that ends before update returns is not missed.
        context.getContentResolver().update(LocalMetadata.SearchResult.CONTENT_URI, values, null, null);
    }

    /**
     * Reads the search-results URI, mapping columns with the Item positions;
     * SearchResult.COLUMN_NAMES lists its columns in the same order, so each Item index equals the
     * matching SearchResult index, 0 for the id through 9 for the photo. Failures are caught as in
     * getLocalContacts, returning the rows read so far.
     */
    private List<Contact> searchLocal(Context context, String selection) {
        List<Contact> contacts = new ArrayList<Contact>();
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(LocalMetadata.SearchResult.CONTENT_URI, null, selection, null, null);

            while (cursor.moveToNext()) {
                Contact contact = new Contact();
                String id = cursor.getString(LocalMetadata.Item.INDEX_CONTACT_ID);
                String photo = cursor.getString(LocalMetadata.Item.INDEX_PHOTO);
                int line = cursor.getInt(LocalMetadata.Item.INDEX_LINE_ID);
                int groupID = cursor.getInt(LocalMetadata.Item.INDEX_GROUP_ID);
                String ring = cursor.getString(LocalMetadata.Item.INDEX_RING);

                String name = cursor.getString(LocalMetadata.Item.INDEX_DISPLAY_NAME);
                String groupName = cursor.getString(LocalMetadata.Item.INDEX_GROUP_NAME);
                String office = cursor.getString(LocalMetadata.Item.INDEX_OFFICE_NUMBER);
                String mobile = cursor.getString(LocalMetadata.Item.INDEX_MOBILE_NUMBER);
                String other = cursor.getString(LocalMetadata.Item.INDEX_OTHER_NUMBER);

                contact.setDirType(1);
                contact.setId(Integer.parseInt(id));
                // Unlike getLocalContacts, strings are stored as returned, so search results can
                // carry null or untrimmed fields.
                contact.setName(name);
                contact.setPhotoPath(photo);
                contact.setLineId(line);
                contact.setGroupId(groupID);
                contact.setGroupName(groupName);
                contact.setOffice(office);
                contact.setMobile(mobile);
                contact.setOther(other);
                contact.setRing(ring);
                contacts.add(contact);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }

        return contacts;
    }

    /**
     * Holds the provider's URIs, column names, JSON selection keys and column positions; being
     * private, only this class reads them.
     */
    private static class LocalMetadata {
        public static final String AUTHORITY = "com.lanvilio.android.provider.LocalProvider";
        public static final String URI_FORMAT = "content://" + AUTHORITY + "/";
        // Item
        public static final String ITEM_LIST = "item_list";

        // 本地联系人
        public static final String ENTRY_TYPE = "entry_type";
        public static final String CONTACT_NAME = "contact_name";

        // 历史
        public static final String DATE_TIME = "date_time";
        public static final String CALL_TYPE = "callType";
        public static final String ICON_TYPE = "iconType";

        // 通用
        public static final String ACCOUNT = "account";
        public static final String SIP_NAME = "sip_name";
        public static final String EXTENSION_NUMBER = "extension_number";
        public static final String NUMBER = "number";
        public static final String COMPANY = "company";
        public static final String DEPARTMENT = "department";
        public static final String EMAIL = "email";
        public static final String AUTOGRAPH = "autograph";

        public static final String QUERY_TASK_GROUP = "task_group";
        public static final String QUERY_TASK_ID = "task_id";

        public static final String DATE = "date";
        public static final String BAND_WIDTH = "bandWidth";
        public static final String DURATION = "duration";
        public static final String START_POS_INCLUSIVE = "start_pos";
        public static final String END_POS_EXCLUSIVE = "end_pos";
        public static final String USER_STATUS = "user_status";
        public static final String PHOTO = "photo";

        public static final String LINE_ID = "line_id";
        public static final String RING = "ring";
        public static final String SEARCH_KEY = "search_key";
        public static final String DISPLAY_NAME = "display_name";
        public static final String GROUP_ID = "group_id";
        public static final String GROUP_NAME = "group_name";
        public static final String OFFICE_NUMBER = "office_number";
        public static final String MOBILE_NUMBER = "mobile_number";
        public static final String OTHER_NUMBER = "other_number";
        public static final String PARENT_ID = "parent_id";
        /**
         * The contact id column is named "id", and the same string is the JSON key under which
         * deleteContactById sends its id array.
         */
        public static final String CONTACT_ID = "id";

        public static final String OPERATION_TYPE = "operation_type";
        public static final String OPERATION_RESULT = "operation_result";

        /**
         * JSON key for the directory type in query selections; each query in this class sets it to
         * 1.
         */
        public static final String DIR_TYPE = "dirType";

        public static final class SearchResult {
            /**
             * Same string as the outer SEARCH_KEY, so the request values and the result selection
             * use one key.
             */
            public static final String SEARCH_KEY = "search_key";
            public static final String IS_REMOTE_SERVER_SEARCH = "is_Remote_Server_Search";

            public static final String TABLE_NAME = "search";

            public static final String CONTENT_URI_STRING = URI_FORMAT + TABLE_NAME;

            public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

            public static final String DIR_TYPE = "dir_type";

            public static final String SEARCH_TASK_ID = "search_task_id";
            public static final String SEARCH_GROUP_ID = "search_group_id";

            public static final String I_ID = "contactId";
            public static final String STR_DISPLAY_NAME = "strDisplayName";
            public static final String I_GROUP_ID = "strGroupId";
            public static final String STR_GROUP_NAME = "strGroupName";
            public static final String STR_OFFICE_PHONE_NUMBER = "strOfficePhoneNumber";
            public static final String STR_MOBILE_PHONE_NUMBER = "strMobilePhoneNumber";
            public static final String STR_OTHER_PHONE_NUMBER = "strOtherPhoneNumber";
            public static final String STR_RING = "strRing";
            public static final String N_LINE = "nLine";
            public static final String N_SELECTED_PHOTO = "nSelectedPhoto";
            public static final String STR_DEFAULT_PHOTO = "strDefaultPhoto";

            /**
             * Lists ten columns; N_SELECTED_PHOTO is declared but left out, so no index constant
             * is derived for it.
             */
            public static final String[] COLUMN_NAMES = {
                    I_ID,
                    STR_DISPLAY_NAME,
                    I_GROUP_ID,
                    STR_GROUP_NAME,
                    STR_OFFICE_PHONE_NUMBER,
                    STR_MOBILE_PHONE_NUMBER,
                    STR_OTHER_PHONE_NUMBER,
                    STR_RING,
                    N_LINE,
                    STR_DEFAULT_PHOTO,
            };

            /**
             * Each index is the name's position in COLUMN_NAMES, from 0 for I_ID to 9 for
             * STR_DEFAULT_PHOTO; a name missing from the array would give -1, and reordering the
             * array shifts every index.
             */
            public static final int INDEX_I_ID = java.util.Arrays.asList(COLUMN_NAMES).indexOf(I_ID);
            public static final int INDEX_STR_DISPLAY_NAME = java.util.Arrays.asList(COLUMN_NAMES).indexOf(STR_DISPLAY_NAME);
            public static final int INDEX_I_GROUP_ID = java.util.Arrays.asList(COLUMN_NAMES).indexOf(I_GROUP_ID);
            public static final int INDEX_STR_GROUP_NAME = java.util.Arrays.asList(COLUMN_NAMES).indexOf(STR_GROUP_NAME);
            public static final int INDEX_STR_OFFICE_PHONE_NUMBER = java.util.Arrays.asList(COLUMN_NAMES).indexOf(STR_OFFICE_PHONE_NUMBER);
            public static final int INDEX_STR_MOBILE_PHONE_NUMBER = java.util.Arrays.asList(COLUMN_NAMES).indexOf(STR_MOBILE_PHONE_NUMBER);
            public static final int INDEX_STR_OTHER_PHONE_NUMBER = java.util.Arrays.asList(COLUMN_NAMES).indexOf(STR_OTHER_PHONE_NUMBER);
            public static final int INDEX_STR_RING = java.util.Arrays.asList(COLUMN_NAMES).indexOf(STR_RING);
            public static final int INDEX_N_LINE = java.util.Arrays.asList(COLUMN_NAMES).indexOf(N_LINE);
            public static final int INDEX_STR_DEFAULT_PHOTO = java.util.Arrays.asList(COLUMN_NAMES).indexOf(STR_DEFAULT_PHOTO);
        }

        public static final class Item {
            public static final String ITEM_ALL = "item";
            public static final String ITEM_ID = "item/#";
            public static final String ITEM_DETAIL_NAME = "item/";

            /**
             * Reads CONTENT_URI_STRING, declared further down; this works because it is a
             * compile-time constant the compiler inlines. If it stopped being a constant
             * expression, it would still be null here during static initialization and Uri.parse
             * would receive null.
             */
            public static final Uri CONTENT_URI = Uri.parse(Item.CONTENT_URI_STRING);
            private static final int URI_ITEM_ID = 4;
            public static final Uri CONTENT_URI_BY_ITEM_ID =
                    CONTENT_URI.buildUpon().appendPath(String.valueOf(Item.URI_ITEM_ID)).build();

            public static final String CONTENT_URI_STRING = URI_FORMAT + Item.ITEM_ALL;

            public static final String ITEM_CONTENT_URI_STRING = URI_FORMAT + Item.ITEM_ID;

            public static final String CONTENT_URI_DETAIL_STRING = URI_FORMAT + Item.ITEM_DETAIL_NAME;

            /**
             * These positions drive every cursor read in ContactManager, the search reads
             * included.
             */
            public static final String[] COLUMN_NAMES = {
                    CONTACT_ID,
                    DISPLAY_NAME,
                    GROUP_ID,
                    GROUP_NAME,
                    OFFICE_NUMBER,
                    MOBILE_NUMBER,
                    OTHER_NUMBER,
                    RING,
                    LINE_ID,
                    PHOTO,
            };

            /**
             * Derived as in SearchResult: CONTACT_ID is 0, DISPLAY_NAME 1, and so on to PHOTO at
             * 9.
             */
            public static final int INDEX_CONTACT_ID = java.util.Arrays.asList(COLUMN_NAMES).indexOf(CONTACT_ID);
            public static final int INDEX_DISPLAY_NAME = java.util.Arrays.asList(COLUMN_NAMES).indexOf(DISPLAY_NAME);
            public static final int INDEX_GROUP_ID = java.util.Arrays.asList(COLUMN_NAMES).indexOf(GROUP_ID);
            public static final int INDEX_GROUP_NAME = java.util.Arrays.asList(COLUMN_NAMES).indexOf(GROUP_NAME);
            public static final int INDEX_OFFICE_NUMBER = java.util.Arrays.asList(COLUMN_NAMES).indexOf(OFFICE_NUMBER);
            public static final int INDEX_MOBILE_NUMBER = java.util.Arrays.asList(COLUMN_NAMES).indexOf(MOBILE_NUMBER);
            public static final int INDEX_OTHER_NUMBER = java.util.Arrays.asList(COLUMN_NAMES).indexOf(OTHER_NUMBER);
            public static final int INDEX_RING = java.util.Arrays.asList(COLUMN_NAMES).indexOf(RING);
            public static final int INDEX_LINE_ID = java.util.Arrays.asList(COLUMN_NAMES).indexOf(LINE_ID);
            public static final int INDEX_PHOTO = java.util.Arrays.asList(COLUMN_NAMES).indexOf(PHOTO);

        }
    }
}
