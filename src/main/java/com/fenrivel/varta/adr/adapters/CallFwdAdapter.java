/*
 * Backs a list that mixes section items with Feature rules. It uses two view types, so a recycled
 * header is never handed to a rule row or the other way round. Section items are disabled and
 * always show the same not-registered header text, while rules bind into row_two_line. A rule's
 * destination line, its status text and its set-indication icon appear only while featureStatus is
 * on.
 */
package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.datawrapper.Feature;
import com.fenrivel.varta.adr.datawrapper.Item;

import java.util.ArrayList;

/**
 * Call-forward rules of one tab. A rule row carries its forward type (the Feature id) as its
 * view id, which CallFwdDetailActivity switches on, and shows where the active rule forwards to.
 * A section item is a header before the not-registered rule.
 */
public class CallFwdAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Item> items;

    public CallFwdAdapter(Context context, ArrayList<Item> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 for sections and 0 for rules must stay below getViewTypeCount's 2, because the
        // list uses the type as an index into its recycled views.
        return items.get(position).isSection() ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are disabled, so they take no taps and the click handler only ever sees Feature
        // rows.
        return !items.get(position).isSection();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = items.get(position);
        if (item.isSection()) {
            View header = RowCursorAdapter.getRowView(context, convertView, parent, R.layout.row_section_header);
            ((TextView) header).setText(R.string.cf_section_not_registered);
            return header;
        }
        View row = RowCursorAdapter.getRowView(context, convertView, parent, R.layout.row_two_line);
        Feature feature = (Feature) item;
        // The view id is overwritten on every bind, so a recycled row always carries the id of the
        // rule it currently shows.
        row.setId(feature.featureId);
        // Forwarding that is on but has no target gives an empty second line, which setTexts then
        // hides; forwarding that is off hides both the destination and the status text.
        String destination = feature.featureStatus && !TextUtils.isEmpty(feature.callFwdTo)
                ? context.getString(R.string.cf_forwarded_to, feature.callFwdTo) : "";
        RowCursorAdapter.setTexts(row, context.getString(feature.featureName), destination,
                feature.featureStatus ? context.getString(R.string.cf_status_on) : "");
        RowCursorAdapter.setIcon(row, feature.featureStatus ? R.drawable.feature_set_indication : 0);
        return row;
    }
}
