/*
 * Unzips an app package off the main thread and reports the outcome to the ApplicationController's
 * message handler. doInBackground runs Utils.unzip and stores its result. onPostExecute then runs
 * on the main thread and sends MSG_UNZIP_FILE_COMPLETED on success or MSG_INVALID_PACKAGE on
 * failure.
 */
package com.fenrivel.varta.adr.controller;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import java.io.File;

class UnzipAppPackage extends AsyncTask<Void, Void, Void> {
    private static final String TAG = UnzipAppPackage.class.getSimpleName();
    private File zipFile, targetDirectory;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
     */
    private boolean isUnZip = false;
    private ApplicationController.MsgHandler msgHandler;

    UnzipAppPackage(File zipFile, File targetDirectory, ApplicationController.MsgHandler msgHandler) {
        this.zipFile = zipFile;
        this.targetDirectory = targetDirectory;
        this.msgHandler = msgHandler;
    }

    @Override
    protected Void doInBackground(Void... params) {
        isUnZip = Utils.unzip(zipFile, targetDirectory);
        Log.d(TAG, "UnzipAppPackage: " + isUnZip);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (isUnZip) {
            // unzip succeeded
            msgHandler.sendMessage(Message.obtain(msgHandler, AppConstants.MSG_UNZIP_FILE_COMPLETED, 0, 0));
        } else {
            // unzip failed
            msgHandler.sendMessage(Message.obtain(msgHandler, AppConstants.MSG_INVALID_PACKAGE, 0, 0));
        }
    }
}
