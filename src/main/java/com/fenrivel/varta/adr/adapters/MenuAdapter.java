package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.datawrapper.Feature;

import java.util.ArrayList;

/**
 * Feature tiles of the features menu. Each tile view carries its feature id as its view id,
 * which is how MenuActivity tells the tiles apart, and shows a marker while the feature is on.
 */
public class MenuAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Feature> features;

    public MenuAdapter(Context context, ArrayList<Feature> features) {
        this.context = context;
        this.features = features;
    }

    @Override
    public int getCount() {
        return features.size();
    }

    @Override
    public Object getItem(int position) {
        return features.get(position);
    }

    @Override
    public long getItemId(int position) {
        return features.get(position).featureId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tile = RowCursorAdapter.getRowView(context, convertView, parent, R.layout.item_feature_tile);
        Feature feature = features.get(position);
        tile.setId(feature.featureId);
        ((ImageView) tile.findViewById(R.id.tile_icon)).setImageResource(feature.featureImage);
        ((TextView) tile.findViewById(R.id.tile_label)).setText(feature.featureName);
        tile.findViewById(R.id.tile_status).setVisibility(feature.featureStatus ? View.VISIBLE : View.INVISIBLE);
        return tile;
    }
}
