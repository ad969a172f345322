/*
 * Builds a partly transparent copy of a view and places it over a FrameLayout at screen
 * coordinates: show adds it, move turns screen positions into translations relative to the parent,
 * and remove detaches it and frees the bitmap.
 */
package com.fenrivel.varta.adr.shortcut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The picture of the dragged shortcut that follows the finger, drawn over the screen's content.
 */
public class DragView extends View {
    private final Bitmap bitmap;
    private final Paint paint = new Paint();
    private final int[] parentLocation = new int[2];
    private FrameLayout parent;

    public DragView(Context context, View source) {
        super(context);
        // At least 1 pixel each way, since createBitmap rejects a zero size, which a view not yet
        // laid out would give.
        int width = Math.max(1, source.getWidth());
        int height = Math.max(1, source.getHeight());
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        source.draw(new Canvas(bitmap));
        paint.setAlpha(180);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    /**
     * Shows the picture in parent with its top left corner at (left, top) on the screen.
     */
    public void show(FrameLayout parent, int left, int top) {
        this.parent = parent;
        parent.addView(this, new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        move(left, top);
    }

    public void move(int left, int top) {
        if (parent != null) {
            parent.getLocationOnScreen(parentLocation);
            // Translation is relative to the parent: a parent at screen (0, 75) and a wanted
            // corner at (100, 400) give (100, 325).
            setTranslationX(left - parentLocation[0]);
            setTranslationY(top - parentLocation[1]);
        }
    }

    public void remove() {
        if (parent != null) {
            parent.removeView(this);
            parent = null;
        }
        // Recycled even if the view was never shown; it cannot be drawn after this.
        bitmap.recycle();
    }
}
