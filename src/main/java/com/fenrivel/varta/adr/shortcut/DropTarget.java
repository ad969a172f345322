package com.fenrivel.varta.adr.shortcut;

import android.graphics.Rect;

/**
 * A view a dragged shortcut can be dropped on. x and y are the touch point in screen
 * coordinates, xOffset and yOffset the same point inside the target.
 */
public interface DropTarget {
    boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, Rect recycle);

    /**
     * Takes the dropped shortcut and returns the cell number it now has, or -1 if none.
     */
    int onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    // these are implemented by View
    void getLocationOnScreen(int[] location);

    int getWidth();

    int getHeight();

    boolean isShown();
}
