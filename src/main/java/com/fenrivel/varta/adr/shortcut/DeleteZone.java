package com.fenrivel.varta.adr.shortcut;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The area of the home screen a shortcut is dropped on to remove it. It shows only while a
 * shortcut is dragged and is highlighted while the shortcut is over it.
 */
public class DeleteZone extends AppCompatTextView implements DropTarget {

    public DeleteZone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void onDragStart() {
        setSelected(false);
        setVisibility(View.VISIBLE);
    }

    void onDragEnd() {
        setSelected(false);
        setVisibility(View.GONE);
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        return true;
    }

    @Override
    public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, Rect recycle) {
        return null;
    }

    /**
     * The shortcut gets no cell here; its source removes it in onDropCompleted.
     */
    @Override
    public int onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        return -1;
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        setSelected(true);
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        setSelected(false);
    }
}
