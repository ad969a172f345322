/*
 * A shortcut-grid cell that is both drag source and drop target. The constructor builds a label, a
 * spinner and a status badge, sized by the isMobile resource and, on tablets, by screen
 * orientation. acceptDrop admits drops only into empty cells with an index, and onDrop copies the
 * source cell's label and top icon. After a successful drop, onDropCompleted clears this cell and,
 * using its mCellNumber as the old position, either stores the new position or deletes the
 * shortcut. It keeps the DatabaseManager rows and the static MainActivity.shortcutList in step.
 */
package com.fenrivel.varta.adr.shortcut;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenrivel.varta.adr.activities.MainActivity;
import com.fenrivel.varta.adr.activities.R;
import com.fenrivel.varta.adr.adapters.ShortcutAdapter;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.datawrapper.Feature;

public class GridCell  extends RelativeLayout implements DragSource, DropTarget {

    private static final String TAG = GridCell.class.getSimpleName();
    public TextView shortcutText;
    public ProgressBar shortcutProgressBar;
    public ImageView shortcutStatusImage;
    /**
     * mEmpty and mCellNumber together decide acceptDrop; the default -1 means no grid index, so
     * the cell refuses drops until an index is assigned.
     */
    public boolean mEmpty = false;
    public int mCellNumber = -1;

    private Context mContext = null;
    /**
     * Static, so the value read by the most recently constructed cell is shared by every instance,
     * including when onDrop picks the badge drawable.
     */
    private static boolean isMobileDevice=true;
    /**
     * These shortcut fields are filled only in the move branch of onDropCompleted, from the
     * Feature whose old position matched this cell.
     */
    public int shortcutId;
    public String shortcutName;
    public Drawable shortcutImage;
    public boolean shortcutStatus;
    public int shortcutPosition;

    RelativeLayout.LayoutParams rlParams;
    RelativeLayout.LayoutParams textparams;
    RelativeLayout.LayoutParams progressParams;
    RelativeLayout.LayoutParams imageParams;
    RelativeLayout.LayoutParams textbadgeParams;

    public GridCell(Context context)
    {
        super(context);
        mContext = context;
        isMobileDevice= context.getResources().getBoolean(R.bool.isMobile);

        // The context must be an AppCompatActivity or this cast throws ClassCastException; it is
        // needed only to read the orientation.
        AppCompatActivity home=(AppCompatActivity)context;
        int screenOrientation=MainActivity.getScreenOrientationFromRotation(home);

        rlParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        shortcutText=new TextView(context);
        shortcutText.setId(R.id.feature_item);
        shortcutText.setTextScaleX(1.0f);

        // setTextSize without a unit uses scaled pixels, so these sizes follow the user's font
        // scale.
        if(isMobileDevice)
            shortcutText.setTextSize(13);
        else
            shortcutText.setTextSize(18);
        shortcutText.setMaxLines(2);
        shortcutText.setTextColor(ContextCompat.getColorStateList(context, android.R.color.white ));
        shortcutText.setGravity(Gravity.CENTER_HORIZONTAL);
        shortcutText.setPadding(0, dipToPx(3),0,dipToPx(2));
        shortcutText.setShadowLayer(1,0,1, Color.BLACK);

        shortcutProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        shortcutProgressBar.setId(R.id.process_request);
        shortcutProgressBar.setVisibility(View.GONE);

        shortcutStatusImage = new ImageView(context);
        shortcutStatusImage.setId(R.id.status_indication);
        shortcutStatusImage.setVisibility(View.GONE);
        if(isMobileDevice)
            shortcutStatusImage.setImageResource(R.drawable.feature_set_indication);
        else
            shortcutStatusImage.setImageResource(R.drawable.feature_set_indication_tablet);

        // Label height is 110dp on phones. On tablets it defaults to 180dp, stays 180dp in
        // portrait and drops to 110dp in landscape; any other orientation value keeps 180dp.
        if(isMobileDevice)
            textparams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dipToPx(110));
        else {
            textparams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,dipToPx(180));
            switch (screenOrientation) {
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    textparams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dipToPx(180));
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    textparams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dipToPx(110));
                    break;
            }
        }

        if(isMobileDevice)
            progressParams=new RelativeLayout.LayoutParams(dipToPx(45), dipToPx(45));
        else
            progressParams=new RelativeLayout.LayoutParams(dipToPx(54), dipToPx(54));

        progressParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if(isMobileDevice)
            progressParams.setMargins(0, dipToPx(3), 0, 0);
        else
            progressParams.setMargins(0, dipToPx(13), 0, 0);


        imageParams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Badge right margin is 30dp on phones. On tablets it is 56dp by default and in portrait,
        // and 84dp in either landscape.
        if(isMobileDevice)
            imageParams.setMargins(0,dipToPx(4),dipToPx(30),0);
        else {
            imageParams.setMargins(0,dipToPx(4),dipToPx(56),0);
            switch (screenOrientation) {
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    imageParams.setMargins(0,dipToPx(4),dipToPx(56),0);
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    imageParams.setMargins(0,dipToPx(4),dipToPx(84),0);
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    imageParams.setMargins(0,dipToPx(4),dipToPx(84),0);
                    break;
            }
        }
        // Params are attached before addView so each child is laid out with its rules on first
        // measure.
        shortcutText.setLayoutParams(textparams);
        shortcutProgressBar.setLayoutParams(progressParams);
        shortcutStatusImage.setLayoutParams(imageParams);

        this.setLayoutParams(rlParams);
        this.setGravity(Gravity.CENTER);
        this.addView(shortcutText);
        this.addView(shortcutProgressBar);
        this.addView(shortcutStatusImage);
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {

        // True only for a cell that is both empty and indexed; an occupied cell or one at -1
        // rejects every drop.
        if((mEmpty) && (mCellNumber >= 0))
            return  true;
        else
            return  false;
    }

    @Override
    public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, Rect recycle) {
        return null;
    }


    @Override
    public int onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        // Marks the cell occupied, then reads the source's label view. The source must be a
        // RelativeLayout holding R.id.feature_item, or the cast or lookup fails.
        mEmpty = false;
        TextView txt=((RelativeLayout) source).findViewById(R.id.feature_item);
        // getCompoundDrawables returns left, top, right and bottom, so index 1 is the top icon
        // copied onto this cell.
        Drawable drawable[]=txt.getCompoundDrawables();
        shortcutText.setText(txt.getText());
        shortcutText.setCompoundDrawablesWithIntrinsicBounds(null,drawable[1],null,null);
        // Only the badge drawable is reset here; its visibility is left as it was.
        if(isMobileDevice)
            shortcutStatusImage.setImageResource(R.drawable.feature_set_indication);
        else
            shortcutStatusImage.setImageResource(R.drawable.feature_set_indication_tablet);
        // The drop result is this cell's grid index.
        return mCellNumber;
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {

    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {

    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {

    }

    @Override
    public void onDropCompleted(View target, boolean success, int featurePosition,GridView shortcutGrid) {

        // The cursor is opened before the success check and closed at the end on every path that
        // does not throw.
        DatabaseManager manager = DatabaseManager.getInstance(this.getContext());
        Cursor cursor = manager.getShortcut();

        DeleteZone mDeleteZone =MainActivity.mDeleteZone;

        if (success) {
            // Both branches clear text, icon, spinner and badge and set mEmpty, so the vacated
            // cell can accept a later drop.
            if (mCellNumber >= 0) {
                shortcutText.setText("");
                shortcutText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                shortcutProgressBar.setVisibility(View.GONE);
                shortcutStatusImage.setVisibility(View.GONE);
                mEmpty = true;
            }
            else {
                shortcutText.setText("");
                shortcutText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                shortcutProgressBar.setVisibility(View.GONE);
                shortcutStatusImage.setVisibility(View.GONE);
                mEmpty = true;
            }

            // Reference comparison with the static delete zone picks move versus delete.
            if (mDeleteZone != target) {
                // Moved to another cell: store the new position and refresh the grid
                while (cursor.moveToNext()) {
                    // Only the first row whose shortcut_position equals this cell's index is
                    // changed. Example: dragging from cell 2 to cell 5 moves that row to 5, and
                    // the matching Feature goes from featurePosition 2 to 5.
                    if (cursor.getInt(cursor.getColumnIndex("shortcut_position")) == mCellNumber) {
                        manager.changeShortcutPosition(cursor.getInt(cursor.getColumnIndex("_id")),
                                cursor.getInt(cursor.getColumnIndex("feature")), featurePosition);
                        Log.d(TAG, "position changed from " + mCellNumber + " to " + featurePosition);
                        // The in-memory list must match the database because the adapter below is
                        // rebuilt from it.
                        for (Feature feature : MainActivity.shortcutList){
                            if(feature.featurePosition==mCellNumber){
                                feature.featurePosition = featurePosition;
                                shortcutId = feature.featureId;
                                shortcutName = getContext().getString(feature.featureName);
                                shortcutImage = ContextCompat.getDrawable(mContext,feature.featureImage);
                                shortcutStatus = feature.featureStatus;
                                shortcutPosition = feature.featurePosition;

                                Log.d(TAG,"Shortcut id : "+shortcutId+" Name : "+shortcutName+" Status : "+shortcutStatus+" Position : "+shortcutPosition);

                                break;
                            }
                        }
                        break;
                    }
                }
                // A fresh adapter over the updated list is set on the grid so that every cell
                // redraws with the new positions; target is passed as the convertView for the new
                // position.
                final ShortcutAdapter sAdapter=new ShortcutAdapter(getContext(),MainActivity.shortcutList);
                sAdapter.getView(featurePosition, target, null);
                shortcutGrid.setAdapter(sAdapter);
            }
            else {
                // Dropped on the delete zone: remove the shortcut from the database and the list
                while(cursor.moveToNext()) {
                    // The int id is widened to long for deleteShortcut.
                    long id = cursor.getInt(cursor.getColumnIndex("_id"));
                    if(cursor.getInt(cursor.getColumnIndex("shortcut_position")) == mCellNumber) {
                        manager.deleteShortcut(id);
                        for (Feature feature : MainActivity.shortcutList){
                            if(feature.featureId == cursor.getInt(cursor.getColumnIndex("feature")) && feature.featurePosition == mCellNumber) {
                                // Breaking right after remove keeps the for-each from touching the
                                // iterator again, which would throw
                                // ConcurrentModificationException.
                                MainActivity.shortcutList.remove(feature);
                                break;
                            }
                        }
                    }
                }
            }
        }
        cursor.close();
    }

    @Override
    public void setDragController(DragController dragger) {

    }

    /**
     * Converts dp to pixels with the display density and truncates. At density 2.0, 110dp gives
     * 220px; at 1.5, 3dp gives 4.5, which becomes 4.
     */
    private int dipToPx(int value)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
