/*
 * Moves a snapshot of a pressed shortcut cell under the finger and routes the drag to drop
 * targets. startDrag must come first; after it each move event repositions the picture and sends
 * exit, enter and over calls as the finger crosses targets, and lifting the finger drops on the
 * target underneath and reports the outcome to the source. The location array is shared scratch
 * space that startDrag and findDropTarget both overwrite.
 */
package com.fenrivel.varta.adr.shortcut;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drags a shortcut cell of the home grid: once startDrag is called (on a long press), the
 * activity hands every touch event to onTouchEvent until the finger is lifted. The cells of the
 * grid and the added targets (the delete zone) are the drop targets.
 */
public class DragController {
    private final Activity activity;
    private final List<DropTarget> dropTargets = new ArrayList<>();
    private final int[] location = new int[2];

    private boolean dragging = false;
    private DragSource dragSource;
    private Object dragInfo;
    private DragView dragView;
    private GridView shortcutGrid;
    private DropTarget lastDropTarget;
    /**
     * Where the finger sits inside the dragged cell, so the picture keeps that spot under the
     * finger instead of jumping to its corner.
     */
    private int touchOffsetX;
    private int touchOffsetY;

    public DragController(Activity activity) {
        this.activity = activity;
    }

    public void addDropTarget(DropTarget target) {
        dropTargets.add(target);
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Starts dragging view v of shortcutGrid; (touchX, touchY) is the finger on the screen.
     */
    public void startDrag(View v, DragSource source, Object dragInfo, GridView shortcutGrid, int touchX, int touchY) {
        this.dragSource = source;
        this.dragInfo = dragInfo;
        this.shortcutGrid = shortcutGrid;
        source.setDragController(this);
        v.getLocationOnScreen(location);
        touchOffsetX = touchX - location[0];
        touchOffsetY = touchY - location[1];
        dragView = new DragView(activity, v);
        // Reads location before any findDropTarget call overwrites it, so the picture first
        // appears exactly over the pressed cell.
        dragView.show(activity.findViewById(android.R.id.content), location[0], location[1]);
        for (DropTarget target : dropTargets) {
            if (target instanceof DeleteZone) {
                ((DeleteZone) target).onDragStart();
            }
        }
        lastDropTarget = null;
        dragging = true;
    }

    /**
     * Returns false while no drag is going on, so that the event goes its normal way.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return false;
        }
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // Moving once more lets the targets see the release point; endDrag runs last
                // because drop still needs dragView, dragSource and dragInfo.
                dragTo(x, y);
                drop(x, y);
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture gives the source the same report as a release outside every
                // target: no target, no success, position -1.
                dragSource.onDropCompleted(null, false, -1, shortcutGrid);
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private void dragTo(int x, int y) {
        // Subtracting the offset keeps the finger on the same spot of the picture: touch (130,
        // 420) on a cell at (100, 400) gives offset (30, 20), so a finger at (200, 500) puts the
        // corner at (170, 480).
        dragView.move(x - touchOffsetX, y - touchOffsetY);
        DropTarget target = findDropTarget(x, y);
        // Exit goes to the old target only when the finger has left it; a null new target still
        // clears the old one's highlight.
        if (target != lastDropTarget && lastDropTarget != null) {
            lastDropTarget.onDragExit(dragSource, x, y, location[0], location[1], dragView, dragInfo);
        }
        if (target != null) {
            if (target != lastDropTarget) {
                target.onDragEnter(dragSource, x, y, location[0], location[1], dragView, dragInfo);
            }
            target.onDragOver(dragSource, x, y, location[0], location[1], dragView, dragInfo);
        }
        lastDropTarget = target;
    }

    private void drop(int x, int y) {
        DropTarget target = findDropTarget(x, y);
        if (target != null) {
            // Exit comes before the drop so a highlighted target, such as the delete zone, clears
            // its selection.
            target.onDragExit(dragSource, x, y, location[0], location[1], dragView, dragInfo);
            if (target.acceptDrop(dragSource, x, y, location[0], location[1], dragView, dragInfo)) {
                int featurePosition = target.onDrop(dragSource, x, y, location[0], location[1], dragView, dragInfo);
                dragSource.onDropCompleted((View) target, true, featurePosition, shortcutGrid);
                return;
            }
        }
        dragSource.onDropCompleted((View) target, false, -1, shortcutGrid);
    }

    private void endDrag() {
        dragging = false;
        for (DropTarget target : dropTargets) {
            if (target instanceof DeleteZone) {
                ((DeleteZone) target).onDragEnd();
            }
        }
        // remove also recycles the picture's bitmap, so the reference is dropped here and each
        // drag builds a new DragView.
        dragView.remove();
        dragView = null;
        dragSource = null;
        dragInfo = null;
        lastDropTarget = null;
    }

    /**
     * The visible target under (x, y), with location set to the point inside it; the added
     * targets come before the grid's cells.
     */
    private DropTarget findDropTarget(int x, int y) {
        // Rebuilt on each call so it holds the grid's current children; added targets go first and
        // so win wherever they overlap a cell.
        List<DropTarget> targets = new ArrayList<>(dropTargets);
        for (int i = 0; shortcutGrid != null && i < shortcutGrid.getChildCount(); i++) {
            if (shortcutGrid.getChildAt(i) instanceof DropTarget) {
                targets.add((DropTarget) shortcutGrid.getChildAt(i));
            }
        }
        for (DropTarget target : targets) {
            if (target.isShown()) {
                target.getLocationOnScreen(location);
                int left = location[0];
                int top = location[1];
                // Right and bottom edges are exclusive: a target at left 100 with width 50 is hit
                // at x 149 but not at 150, so adjacent targets never both claim a point.
                if (x >= left && x < left + target.getWidth() && y >= top && y < top + target.getHeight()) {
                    // On a hit, location becomes the point inside the target (x 130 on left 100
                    // gives 30), which dragTo and drop pass on as the offsets.
                    location[0] = x - left;
                    location[1] = y - top;
                    return target;
                }
            }
        }
        return null;
    }
}
