package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.datawrapper.BLFData;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The grid of BLF keys: count cells, cell i showing the key stored at grid position i (its name,
 * else its extension) with the icon of its BLF state as the PBX last reported it, or an empty
 * "add" cell. The key map is shared by every instance, because
 * BLFActivity builds a new adapter with fresh data and then only invalidates the grid that holds
 * the first one.
 */
public class BLFAdapter extends BaseAdapter {

    private static HashMap<Integer, BLFData> blfKeys = new HashMap<>();
    private static int keyCount;
    private final Context context;

    public BLFAdapter(Context context, HashMap<Integer, BLFData> keys, int count) {
        this.context = context;
        blfKeys = keys;
        keyCount = count;
    }

    @Override
    public int getCount() {
        return keyCount;
    }

    @Override
    public Object getItem(int position) {
        return blfKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = RowCursorAdapter.getRowView(context, convertView, parent, R.layout.item_blf_key);
        BLFData key = blfKeys.get(position);
        TextView name = cell.findViewById(R.id.blf_key_name);
        TextView number = cell.findViewById(R.id.blf_key_number);
        ImageView status = cell.findViewById(R.id.blf_key_status);
        if (key == null) {
            name.setText(R.string.blf_add_key);
            number.setText("");
            status.setVisibility(View.GONE);
            cell.setBackgroundResource(R.color.ui_empty_key);
        } else {
            name.setText(TextUtils.isEmpty(key.name) ? key.extensionNumber : key.name);
            number.setText(key.blfType == 0 ? key.extensionNumber : context.getString(R.string.blf_trunk_key));
            status.setImageDrawable(getStatusIcon(((ApplicationController) context.getApplicationContext()).getBlfStatus(key)));
            status.setVisibility(View.VISIBLE);
            cell.setBackgroundResource(R.color.ui_configured_key);
        }
        return cell;
    }

    /** The state's icon among the assets in blfStatusIcons (AppConstants IMG_*); idle for an unknown state. */
    private Drawable getStatusIcon(int blfStatus) {
        String fileName;
        switch (blfStatus) {
            case AppConstants.BLF_STATUS_BUSY:
                fileName = AppConstants.IMG_BLF_STATUS_BUSY;
                break;
            case AppConstants.BLF_STATUS_HOLD_NOT_PICKUP:
                fileName = AppConstants.IMG_STATUS_HOLD_NOT_PICKUP;
                break;
            case AppConstants.BLF_STATUS_HOLD_PICKUP:
                fileName = AppConstants.IMG_STATUS_HOLD_PICKUP;
                break;
            case AppConstants.BLF_STATUS_RINGING:
                fileName = AppConstants.IMG_STATUS_RINGING;
                break;
            default:
                fileName = AppConstants.IMG_BLF_STATUS_IDLE;
                break;
        }
        try (InputStream in = context.getAssets().open("blfStatusIcons/" + fileName)) {
            return Drawable.createFromStream(in, fileName);
        } catch (IOException e) {
            return null;
        }
    }
}
