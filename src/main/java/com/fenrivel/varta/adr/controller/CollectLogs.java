/*
 * Builds a support mail as an ACTION_SEND intent shown through a chooser. The body holds the
 * user's text, the stored app version, the device make, model and Android release, and then this
 * process's own logcat output. That log is cut to its last MAX_LOG_CHARS characters to keep the
 * intent extra small.
 */
package com.fenrivel.varta.adr.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.fenrivel.varta.adr.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Builds the mail that sends the app's log to support.
 */
public class CollectLogs {
    private static final String TAG = CollectLogs.class.getSimpleName();
    /** An intent extra travels through a binder transaction of about 1 MB, so only the log's tail is sent. */
    private static final int MAX_LOG_CHARS = 200 * 1024;

    private CollectLogs() {
    }

    /**
     * A send intent addressed to AppConstants.SUPPORT_EMAIL_ID whose text is the given description,
     * the device details and this process's log.
     */
    public static Intent getLogReportIntent(String text, Context context) {
        String appName = context.getString(R.string.app_name);
        StringBuilder body = new StringBuilder();
        body.append(text).append("\n\n");
        // Falls back to APP_VERSION_FOR_BACKEND when no version name has been stored.
        body.append("App version: ").append(ApplicationController.sharedPreference.getString(AppConstants.APP_VERSION_NAME,
                AppConstants.APP_VERSION_FOR_BACKEND)).append('\n');
        body.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append("\n\n");
        body.append(readOwnLog());

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward mail apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppConstants.SUPPORT_EMAIL_ID});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.log_report_subject, appName));
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        // The chooser asks the user to pick an app each time, titled with the app name.
        return Intent.createChooser(intent, appName);
    }

    private static String readOwnLog() {
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps the current buffer and exits rather than following it. -v time stamps each
            // line, and --pid keeps only this process's lines.
            java.lang.Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time",
                    "--pid=" + Process.myPid()});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                    // Trimming waits until the text passes twice the limit and then keeps only the
                    // last MAX_LOG_CHARS characters. Memory stays bounded without a delete on
                    // every line: with the 204800 limit, reaching 409601 characters cuts back to
                    // the last 204800.
                    if (log.length() > 2 * MAX_LOG_CHARS) {
                        log.delete(0, log.length() - MAX_LOG_CHARS);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read the log: " + e.getMessage());
            // If logcat cannot be started or read, the mail carries a short note with the
            // exception message in place of the log.
            return "(log not available: " + e.getMessage() + ")";
        }
        // The loop can stop anywhere between one and two times the limit, so this last trim leaves
        // at most MAX_LOG_CHARS characters.
        if (log.length() > MAX_LOG_CHARS) {
            log.delete(0, log.length() - MAX_LOG_CHARS);
        }
        return log.toString();
    }
}
