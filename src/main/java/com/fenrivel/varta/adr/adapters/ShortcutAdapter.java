/*
 * Fills a grid whose cell count comes from MainActivity.numberOfRows and the current orientation.
 * Each cell's shortcut is looked up by featurePosition, not by list index, so gaps in the
 * positions stay as empty cells. getView reuses GridCell views and resets every cell field on each
 * bind. The static helpers build the shortcut list: readShortcuts maps stored feature ids to
 * labeled Features through createShortcut, and updateShortcutStatus refreshes the on/off flag of
 * the features that have one.
 */
package com.fenrivel.varta.adr.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;

import com.fenrivel.varta.adr.activities.MainActivity;
import com.fenrivel.varta.adr.activities.R;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.Feature;
import com.fenrivel.varta.adr.shortcut.GridCell;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of the home screen's shortcut grid: MainActivity.numberOfRows rows of three cells in
 * portrait or four in landscape, at most 12. Cell n shows the shortcut whose featurePosition is n,
 * or is empty.
 */
public class ShortcutAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Indexes in this list need not match grid positions; getItem scans it for a matching
     * featurePosition instead.
     */
    private final List<Feature> shortcuts;

    public ShortcutAdapter(Context context, List<Feature> shortcuts) {
        this.context = context;
        this.shortcuts = shortcuts;
    }

    /**
     * Reverse landscape counts as landscape too; every other orientation value gives three
     * columns.
     */
    public static int getNumberOfColumns(Activity activity) {
        int orientation = MainActivity.getScreenOrientationFromRotation(activity);
        return (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) ? 4 : 3;
    }

    @Override
    public int getCount() {
        // Four rows in landscape would make 16 cells, which the cap cuts to 12; four rows in
        // portrait give exactly 12. The context must be an Activity, or the cast throws.
        return Math.min(MainActivity.numberOfRows * getNumberOfColumns((Activity) context), 12);
    }

    @Override
    public Feature getItem(int position) {
        // A linear scan on each call. When two shortcuts share a position the first in the list
        // wins, and a position with no shortcut returns null, which getView draws as an empty
        // cell.
        for (Feature feature : shortcuts) {
            if (feature.featurePosition == position) {
                return feature;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridCell cell;
        // A recycled view that is not a GridCell is ignored and a new cell is built, with
        // match-parent width and wrap-content height so it fills its column.
        if (convertView instanceof GridCell) {
            cell = (GridCell) convertView;
        } else {
            cell = new GridCell(context);
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        cell.mCellNumber = position;
        // Hidden on every bind so a progress state left on a recycled cell does not carry over.
        cell.shortcutProgressBar.setVisibility(View.GONE);
        Feature feature = getItem(position);
        if (feature == null) {
            // Every field is cleared, because a recycled cell may still hold another shortcut's
            // id, name, icon and status.
            cell.mEmpty = true;
            cell.shortcutId = 0;
            cell.shortcutName = null;
            cell.shortcutImage = null;
            cell.shortcutStatus = false;
            cell.shortcutPosition = position;
            cell.shortcutText.setText("");
            cell.shortcutText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            cell.shortcutStatusImage.setVisibility(View.GONE);
        } else {
            cell.mEmpty = false;
            cell.shortcutId = feature.featureId;
            cell.shortcutName = context.getString(feature.featureName);
            cell.shortcutImage = ContextCompat.getDrawable(context, feature.featureImage);
            cell.shortcutStatus = feature.featureStatus;
            // Equal to position here, since getItem matched the feature on exactly that value.
            cell.shortcutPosition = feature.featurePosition;
            cell.shortcutText.setText(cell.shortcutName);
            // The icon sits above the label as the top compound drawable, and the one set in the
            // empty branch clears it again.
            cell.shortcutText.setCompoundDrawablesWithIntrinsicBounds(null, cell.shortcutImage, null, null);
            cell.shortcutStatusImage.setVisibility(feature.featureStatus ? View.VISIBLE : View.GONE);
        }
        return cell;
    }

    /**
     * The shortcuts stored in the database, each with its label, icon and current status.
     */
    public static ArrayList<Feature> readShortcuts(DatabaseManager databaseManager) {
        ArrayList<Feature> list = new ArrayList<>();
        Cursor cursor = databaseManager.getShortcut();
        // Each row's feature and shortcut_position values go through createShortcut. Ids it does
        // not know give null and are skipped, so the list can be shorter than the table.
        while (cursor.moveToNext()) {
            Feature feature = createShortcut(cursor.getInt(cursor.getColumnIndex("feature")),
                    cursor.getInt(cursor.getColumnIndex("shortcut_position")));
            if (feature != null) {
                list.add(feature);
            }
        }
        // The cursor is read to its end inside this method, so it is closed before the list is
        // returned.
        cursor.close();
        return list;
    }

    /**
     * Call forward and DND show whether they are on; the other features have no status.
     */
    public static void updateShortcutStatus(List<Feature> shortcuts) {
        for (Feature feature : shortcuts) {
            // Only ids 12 and 21 get a live status; every other feature keeps its current flag,
            // which createShortcut starts at false.
            if (feature.featureId == 12) {
                feature.featureStatus = Utils.getCallForwardFeatureStatus();
            } else if (feature.featureId == 21) {
                feature.featureStatus = Utils.isDndEnable();
            }
        }
    }

    private static Feature createShortcut(int featureId, int position) {
        int name;
        int image;
        // Any id not listed here gives null rather than a Feature, and readShortcuts drops it.
        switch (featureId) {
            case 12:
                name = R.string.call_forward;
                image = R.drawable.ic_feature_call_fwd;
                break;
            case 21:
                name = R.string.dnd;
                image = R.drawable.ic_feature_dnd;
                break;
            case 22:
                name = R.string.conference_dial_in;
                image = R.drawable.ic_feature_conference_dial_in;
                break;
            case 9:
                name = R.string.pickup;
                image = R.drawable.ic_feature_pickup;
                break;
            case 48:
                name = R.string.intercom;
                image = R.drawable.ic_feature_intercom;
                break;
            case 34:
                name = R.string.paging;
                image = R.drawable.ic_feature_paging;
                break;
            case 30:
                name = R.string.live_call_supervision;
                image = R.drawable.ic_feature_live_call_supervision;
                break;
            case 28:
                name = R.string.room_monitoring;
                image = R.drawable.ic_feature_room_monitoring;
                break;
            case 986:
                name = R.string.open_cosec_door;
                image = R.drawable.ic_feature_open_cosec_door;
                break;
            case 985:
                name = R.string.settings;
                image = R.drawable.settings_menu_icon;
                break;
            case 987:
                name = R.string.blf_keys;
                image = R.drawable.ic_feature_blf;
                break;
            default:
                return null;
        }
        // Every shortcut starts with status false; for ids 12 and 21 the real value comes only
        // after updateShortcutStatus runs on the list.
        return new Feature(featureId, name, image, false, position, true);
    }
}
