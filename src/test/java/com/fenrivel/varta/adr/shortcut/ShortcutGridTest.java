/*
 * Robolectric tests of the home screen's shortcut grid: adding a shortcut by long-pressing a tile
 * in the menu, dragging it to another cell, onto the delete zone or onto something that does not
 * accept it, and tapping it. Each test writes or reads shortcut rows through the application's
 * database manager and drives MainActivity with synthetic touch events dispatched to the activity.
 * Shortcuts are stored before the home screen is opened, so the activity builds its grid from them
 * when it is created, and the test runner's main looper is idled after each step so that posted UI
 * work runs before the checks.
 */
package com.fenrivel.varta.adr.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.activities.MainActivity;
import com.fenrivel.varta.adr.activities.MenuActivity;
import com.fenrivel.varta.adr.activities.R;
import com.fenrivel.varta.adr.activities.SettingsActivity;
import com.fenrivel.varta.adr.controller.ApplicationController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ShortcutGridTest {
    /**
     * Feature ids. The menu test also matches them against tile view ids and passes them as item
     * ids.
     */
    private static final int SETTINGS = 985;
    private static final int BLF_KEYS = 987;

    private ApplicationController app;
    private MainActivity home;
    private GridView grid;

    @Before
    public void setUp() {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        Licensed.register(app);
    }

    /**
     * Runs the main-looper tasks that fall due within 50 ms of simulated time, so posted layout
     * and adapter updates land before assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void openHome() {
        // visible() attaches the window, so cells are laid out and have screen positions for
        // centre() and getGlobalVisibleRect().
        home = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        grid = home.findViewById(R.id.shortcut_grid);
        idle();
    }

    private GridCell cell(int position) {
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one: with position 4 first, position 6 is child 2.
        return (GridCell) grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** Stored shortcut positions by feature id. */
    private Map<Integer, Integer> stored() {
        // Keyed by feature id; if a feature had two rows, the last one read would win.
        Map<Integer, Integer> shortcuts = new TreeMap<>();
        Cursor cursor = app.mDatabaseManager.getShortcut();
        while (cursor.moveToNext()) {
            shortcuts.put(cursor.getInt(cursor.getColumnIndex("feature")), cursor.getInt(cursor.getColumnIndex("shortcut_position")));
        }
        cursor.close();
        return shortcuts;
    }

    private static int[] centre(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Integer halves of the size give the midpoint on screen: a 80x60 view at (100, 200)
        // yields (140, 230).
        return new int[]{location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2};
    }

    private void touch(int action, int[] point) {
        long now = SystemClock.uptimeMillis();
        // Dispatched through the activity rather than a single view, so whichever view lies under
        // the point receives it, as with a real touch.
        MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
        home.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Long-presses the shortcut at position and lets it go on the view `onto` (null: at point). */
    private void drag(int position, View onto, int[] point) {
        GridCell source = cell(position);
        touch(MotionEvent.ACTION_DOWN, centre(source));
        // The grid's long-click listener is called directly after the down event instead of
        // waiting for a long press, passing the position as the item id too.
        grid.getOnItemLongClickListener().onItemLongClick(grid, source, position, position);
        idle();
        // The move and the up land on the same point, so that point decides the drop target.
        int[] target = onto != null ? centre(onto) : point;
        touch(MotionEvent.ACTION_MOVE, target);
        touch(MotionEvent.ACTION_UP, target);
        idle();
    }

    private void addShortcuts() {
        // Rows are written before openHome so the new activity shows them: Settings in cell 0 and
        // the other feature in cell 1.
        app.mDatabaseManager.addFeatureShortcut(SETTINGS, 0);
        app.mDatabaseManager.addFeatureShortcut(BLF_KEYS, 1);
        openHome();
    }

    @Test
    public void longPressingAFeatureTileInTheMenuAddsItsShortcutToHome() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        GridView tiles = menu.findViewById(R.id.gridview);
        idle();
        // Finds the tile whose view id is the feature id and long-presses it with its child index
        // as position.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (tiles.getChildAt(i).getId() == SETTINGS) {
                tiles.getOnItemLongClickListener().onItemLongClick(tiles, tiles.getChildAt(i), i, SETTINGS);
            }
        }
        assertTrue(menu.isFinishing());
        assertEquals(Integer.valueOf(0), stored().get(SETTINGS));

        openHome();
        assertFalse(cell(0).mEmpty);
        assertEquals(app.getString(R.string.settings), cell(0).shortcutText.getText().toString());
        assertTrue(cell(1).mEmpty);
    }

    @Test
    public void draggingAShortcutToAnEmptyCellMovesItAndStoresItsPlace() {
        addShortcuts();
        drag(0, cell(2), null);
        assertEquals(Integer.valueOf(2), stored().get(SETTINGS));
        assertTrue(cell(0).mEmpty);
        assertEquals(app.getString(R.string.settings), cell(2).shortcutText.getText().toString());
        assertEquals(View.GONE, MainActivity.mDeleteZone.getVisibility());

        // The bottom row the user sees, dropped on where it shows.
        int bottom = grid.getLastVisiblePosition();
        Rect shown = new Rect();
        // The last visible cell may be cut off by the grid's edge, so the drop aims at the middle
        // of its visible part, not of the whole view.
        cell(bottom).getGlobalVisibleRect(shown);
        drag(2, null, new int[]{shown.centerX(), shown.centerY()});
        assertEquals(Integer.valueOf(bottom), stored().get(SETTINGS));
    }

    @Test
    public void droppingAShortcutOnTheDeleteZoneRemovesIt() {
        addShortcuts();
        // After the drop, only the Settings shortcut should remain in the static list.
        drag(1, MainActivity.mDeleteZone, null);
        assertFalse(stored().containsKey(BLF_KEYS));
        assertEquals(1, MainActivity.shortcutList.size());
        assertTrue(cell(1).mEmpty);
    }

    @Test
    public void aDropOnAnOccupiedCellOrOutsideTheGridLeavesTheGridAsItWas() {
        addShortcuts();
        Map<Integer, Integer> before = stored();
        // One drop on an occupied cell and one on the presence bar outside the grid; neither may
        // change stored positions or labels.
        drag(0, cell(1), null);
        drag(0, home.findViewById(R.id.own_presence_bar), null);
        assertEquals(before, stored());
        assertEquals(app.getString(R.string.settings), cell(0).shortcutText.getText().toString());
        assertEquals(app.getString(R.string.blf_keys), cell(1).shortcutText.getText().toString());
    }

    @Test
    public void tappingAShortcutOpensItsFeature() {
        addShortcuts();
        grid.performItemClick(cell(0), 0, 0);
        // Reads the intent the activity started when the cell was clicked.
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
