/*
 * Static helpers for the Robolectric screen tests in this package. They advance the main looper,
 * insert database rows, build a tab's child activity under its TabActivity host, fake a
 * context-menu choice on a list row, return the latest dialog, click with a short idle, and save
 * the window as a PNG. The private constructor keeps the class from being instantiated.
 */
package com.fenrivel.varta.adr.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.fenrivel.varta.adr.controller.ApplicationController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Test support for the screens of issue 6: tab children, context menus, dialogs, screenshots. */
final class UiTests {

    private UiTests() {
    }

    static void idle(long ms) {
        // idleFor runs each task posted to the main looper that falls due within the given time
        // and moves the fake clock forward; callbacks due later stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static long insert(ApplicationController app, String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Arguments alternate between a column name and its value. For example, ("a", 1, "b", "x")
        // stores a="1" and b="x", because each value is stored as its String.valueOf text; an odd
        // count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        return app.mDatabaseManager.open().insert(table, null, values);
    }

    /** The tab host's part: the tab's activity, built from the tab's intent, with the host as parent. */
    static <T extends Activity> T tab(TabActivity host, String tag, Class<T> type) {
        Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // The parent and the current activity are set before setup, so the child's lifecycle
        // callbacks already see the host.
        shadowOf(controller.get()).setParent(host);
        shadowOf(host).setCurrentActivity(controller.get());
        return controller.setup().get();
    }

    /** A context-menu choice on row position of list, as the framework hands it to the screen. */
    static RoboMenuItem contextItem(int id, ListView list, int position) {
        // getChildAt counts only the rows that are laid out, so for a position outside them the
        // target view is null, while the position and the item id still come from the adapter.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getChildAt(position), position, list.getAdapter().getItemId(position));
        // The anonymous subclass returns the captured info from getMenuInfo, which is where a
        // context-menu handler reads the chosen row.
        RoboMenuItem item = new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        return item;
    }

    static AlertDialog dialog() {
        // The cast throws ClassCastException if the latest dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(View view) {
        view.performClick();
        // The 10 ms idle lets the handlers posted by the click run before the caller checks any
        // state.
        idle(10);
    }

    /** Draws the activity's window as the user sees it into target/screens/name.png. */
    static void png(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window that is not laid out yet has a width or height of 0, which Bitmap.createBitmap
        // rejects, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the test's working directory.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
