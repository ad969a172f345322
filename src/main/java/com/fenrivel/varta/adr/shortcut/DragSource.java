package com.fenrivel.varta.adr.shortcut;

import android.view.View;
import android.widget.GridView;

/**
 * A view a shortcut can be dragged from.
 */
public interface DragSource {
    void setDragController(DragController dragger);

    /**
     * Called once the drag ends. target is the drop target the shortcut was let go on (null when
     * none), success whether it took the drop, and featurePosition the cell number the target
     * returned from onDrop (-1 when there is none).
     */
    void onDropCompleted(View target, boolean success, int featurePosition, GridView shortcutGrid);
}
