/*
 * Runs the app's start-up under Robolectric against a local PbxServer and prints what ends up on
 * screen. launch points the server settings at that server, starts the launcher activity, then
 * keeps running the main looper and starting each in-app activity the app asks for, so the last
 * one started is the screen shown. show prints that screen's visible texts, plus a showing
 * dialog's, and renders the dialog or the screen to a PNG.
 */
package com.fenrivel.varta.adr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.pbx.PbxServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: `mvn -q test -Dtest=Launch`.
 * It starts the PBX stand-in on 127.0.0.1, saves its address as the server settings screen does,
 * starts the manifest's launcher activity, starts each activity that the app starts in turn (the
 * host's part), then prints the texts of the screen in front and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        PbxServer pbx = new PbxServer();
        // The settings get the port that start returns, not the requested one.
        int port = pbx.start(Integer.getInteger("pbx.port", 0));
        try {
            ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the settings are in place before the first activity
            // reads them.
            ApplicationController.sharedPreference.edit()
                    .putString("internal_server_address", "127.0.0.1")
                    .putString("internal_server_port", String.valueOf(port))
                    .putBoolean("https_secure_flag", false)
                    .commit();

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // Only this package is searched, and the first launcher activity found is the one
            // started.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            launcher.setClassName(app, found.get(0).activityInfo.name);
            Activity front = start(launcher);
            // Twenty rounds of 1.5 s; each round takes at most one started intent, so a chain of
            // up to twenty screens can be followed, and rounds with nothing queued just keep
            // idling.
            for (int i = 0; i < 20; i++) {
                idle(1500);
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next == null) {
                    continue;
                }
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                    System.out.println("[outside the app] " + next);
                    continue;
                }
                front = start(next);
            }
            show(front);
        } finally {
            pbx.stop();
        }
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible, as a real launch
        // would.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        System.out.println("[started] " + cls.getSimpleName());
        return controller.get();
    }

    /** Runs the main looper while background work (WorkManager, the HTTP requests) goes on. */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Alternates advancing the main looper by 100 ms with 50 ms of real sleep, so posted work
        // runs while background threads get wall time; 1500 ms gives about thirty rounds.
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static void show(Activity front) throws Exception {
        System.out.println("=== " + front.getClass().getSimpleName() + (front.isFinishing() ? " (finishing)" : ""));
        View root = front.getWindow().getDecorView();
        texts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog");
            // When a dialog is showing, its window rather than the activity's is the one drawn to
            // the picture.
            root = dialog.getWindow().getDecorView();
            texts(root);
        }
        // Width is fixed at 480 pixels and height capped at 800, so the content decides the height
        // up to that cap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target directory must already exist or the stream
        // fails to open.
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== picture: " + png.getAbsolutePath());
    }

    private static void texts(View view) {
        // A view that is not visible ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
