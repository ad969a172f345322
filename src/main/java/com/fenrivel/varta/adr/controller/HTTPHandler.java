/*
 * Keeps every exchange with the provisioning server to one pending HttpEvent at a time. Queued
 * files, a waiting configuration and the next request all go on through next() once the pending
 * one ends. Each request runs as a WorkManager DownloadWorker job, and the worker's and parser's
 * reports are posted to the application's msgHandler, so the state here changes on that handler's
 * thread. A configuration run fetches the file list, checks its response code and server
 * compatibility, and queues the listed files and the logo. When the queue drains it commits the
 * waiting values and starts SIP registration.
 */
package com.fenrivel.varta.adr.controller;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.fenrivel.varta.adr.activities.R;
import com.fenrivel.varta.adr.datawrapper.ContactData;

import java.util.ArrayList;

/**
 * Runs the requests to the provisioning server, one at a time, each as a DownloadWorker. The
 * worker and the XML parser report here from their thread; every report is handed to the main
 * thread, where the next request is chosen and the result reaches the screens: 3 (done), 4
 * (failed) or 69 (timed out), with arg1 = request id and arg2 = GET (1) or POST (0). During the
 * start-up configuration (the file list, then each listed file) SplashScreen follows the progress
 * through 57, 58, 9, then 76, 17, 4, 5 or 8, or the start of registration.
 */
public class HTTPHandler {

    private static final String TAG = "VARTA_ADR100_HTTPHandler";
    /**
     * A request may be redirected at most this many times in a row; each new request gets a fresh
     * count.
     */
    private static final int MAX_REDIRECTS = 3;
    /**
     * Single instance, created lazily, that the worker and parser callbacks report to.
     */
    private static HTTPHandler instance;

    private ApplicationController applicationContext;
    /** The request in flight, or null. */
    private HttpEvent pendingRequest;
    /** Files still to download in the current run. */
    private final ArrayList<HttpEvent> fileQueue = new ArrayList<>();
    /**
     * True from the file-list request until the file queue drains or a failure ends the run.
     */
    private boolean isConfiguring;
    /**
     * Records a configuration asked for while busy; next() starts it once the current request is
     * over.
     */
    private boolean isConfigurationWaiting;
    /**
     * Which server the last selectServer chose. It also decides which registrar address must be
     * present before registration.
     */
    private boolean isInternalServerUsed;
    /**
     * Set when automatic location has already retried the file list on the other server during
     * this run.
     */
    private boolean isAlternateServerTried;
    /**
     * Counts redirects of the pending request against MAX_REDIRECTS.
     */
    private int redirectCount;
    /** Ids from a file list or an UPDATE_FILE, taken up when parsing of that file ends. */
    private ArrayList<Integer> receivedFileIds;
    /**
     * Bundle the parser delivered for the last feature POST. finishFeatureRequest reads and clears
     * it.
     */
    private Bundle featureResponse;
    /**
     * Status the screen set before a feature POST. It is written to the matching STATUS_*
     * preference only when the server accepts.
     */
    private boolean featureStatus;

    private HTTPHandler() {
    }

    /**
     * Synchronized so that calls from worker threads and the main thread cannot create two
     * instances.
     */
    public static synchronized HTTPHandler getInstance() {
        if (instance == null) {
            instance = new HTTPHandler();
        }
        return instance;
    }

    /**
     * Joins the handler to the running application; a new application starts from a clean state.
     */
    void attach(ApplicationController applicationController) {
        // The reference comparison lets the same application attach again without losing a request
        // in flight.
        if (applicationContext != applicationController) {
            applicationContext = applicationController;
            pendingRequest = null;
            fileQueue.clear();
            isConfiguring = false;
            isConfigurationWaiting = false;
            receivedFileIds = null;
            featureResponse = null;
        }
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Requests from the application                                                              */
    /* ------------------------------------------------------------------------------------------ */

    /**
     * Sends one request. False while another request or the configuration is running.
     */
    boolean processHttpRequest(HttpEvent httpEvent) {
        // Only one exchange at a time, so the caller has to try again after the result message
        // arrives.
        if (pendingRequest != null || isConfiguring) {
            Log.d(TAG, "Request " + httpEvent.id + " refused, a request is pending");
            return false;
        }
        // A request before any configuration goes to the server the settings name.
        if (TextUtils.isEmpty(ApplicationController.sharedPreference.getString(AppConstants.CURRENT_SERVER_ADDR, ""))) {
            // With no current server yet, the settings' server is chosen first, preferring
            // internal in automatic location.
            selectServer(true);
        }
        // Each request starts with a fresh redirect budget.
        redirectCount = 0;
        send(httpEvent);
        return true;
    }

    int getHttpReqId() {
        // -1 when no request is pending.
        return pendingRequest == null ? -1 : pendingRequest.id;
    }

    boolean isGetReq() {
        return pendingRequest != null && pendingRequest.isGetRequest;
    }

    void setFeatureStatus(boolean status) {
        featureStatus = status;
    }

    /**
     * Starts the configuration: the file list from the server the settings name, then each file
     * it lists. A configuration asked for while a request runs starts when that one ends.
     */
    void startConfiguration() {
        // The request in flight ends first; next() then sees the waiting flag and restarts the
        // configuration from the file list.
        if (isConfiguring || pendingRequest != null) {
            isConfigurationWaiting = true;
            return;
        }
        ApplicationController app = applicationContext;
        // Fail flags from an earlier run are cleared so that only this run's outcome sets them.
        app.isAppInFailState = false;
        app.isAppFailedDueToLicense = false;
        app.isAppUpdateFailed = false;
        // Without a device id no request is sent at all.
        if (TextUtils.isEmpty(ApplicationController.sharedPreference.getString(AppConstants.SYS_UUID, ""))) {
            app.isAppInFailState = true;
            app.isDeviceIdBlank = true;
            // The error text depends on whether Lanvilio mode is on.
            sendAppFailed(app.isLanvilioModeEnabled() ? R.string.device_id_error_msg_lanvilio : R.string.device_id_error_msg);
            return;
        }
        // Fails when the server picked for the user's location has no address; screens are then
        // told that no server address is set.
        if (!selectServer(true)) {
            app.configStatus = ApplicationController.ConfigStatus.NOT_CONFIGURED;
            app.sendMessageToUi(AppConstants.MSG_NO_SERVER_ADDR, 0, 0, null);
            return;
        }
        // The configuration flag is raised before the first send, so other requests are refused
        // until the run ends.
        isConfiguring = true;
        isAlternateServerTried = false;
        redirectCount = 0;
        fileQueue.clear();
        app.configStatus = ApplicationController.ConfigStatus.CONFIGURING;
        app.configSubState = AppConstants.CONNECTING;
        app.sipValidationStatus = ApplicationController.SipParaValidationStatus.VALID_PARA;
        app.sendMessageToUi(AppConstants.MSG_CONNECTING_SERVER, 0, 0, null);
        app.sendMessageToUi(AppConstants.MSG_SEND_CONFIG_FILE_REQ, 0, 0, null);
        // The file list goes first, and its completion is handled by onFileListReceived.
        send(new HttpEvent(AppConstants.CNFG_FILE_LIST, AppConstants.CNFG_FILE_NAME_LIST, "", true));
    }

    /**
     * Chooses the server of the user's location: internal, external, or (automatic) the internal
     * one first. Writes current_server_address and current_server_port; false when the location
     * has no address.
     */
    private boolean selectServer(boolean preferInternal) {
        android.content.SharedPreferences preferences = ApplicationController.sharedPreference;
        String internal = preferences.getString(AppConstants.INT_SERVER_ADDR, "");
        String external = preferences.getString(AppConstants.EXT_SERVER_ADDR, "");
        boolean useInternal;
        // In automatic location, for example, with both addresses set preferInternal true picks
        // internal and false picks external. With only an internal address set, internal is picked
        // either way; with only an external one, external is picked.
        switch (applicationContext.getUserLocation()) {
            case AppConstants.LOCATION_IN_OFFICE:
                useInternal = true;
                break;
            case AppConstants.LOCATION_OUT_OF_OFFICE:
                useInternal = applicationContext.isLanvilioModeEnabled();
                break;
            default:
                useInternal = TextUtils.isEmpty(external) || (preferInternal && !TextUtils.isEmpty(internal));
                break;
        }
        // Lanvilio mode overrides every location and always uses the internal server.
        if (applicationContext.isLanvilioModeEnabled()) {
            useInternal = true;
        }
        String address = useInternal ? internal : external;
        // Nothing is written when the chosen address is empty, so the current server stays as it
        // was.
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        isInternalServerUsed = useInternal;
        // commit writes before returning, so the address and port are stored before send enqueues
        // the worker.
        preferences.edit()
                .putString(AppConstants.CURRENT_SERVER_ADDR, address)
                .putString(AppConstants.CURRENT_SERVER_PORT, useInternal ? Utils.getInternalServerPort() : Utils.getExternalServerPort())
                .commit();
        return true;
    }

    private void send(HttpEvent httpEvent) {
        // pendingRequest is set before enqueuing. The worker's reports for this id then match it,
        // and other requests are refused meanwhile.
        pendingRequest = httpEvent;
        // The worker gets the id, file name, method and body through its input Data.
        Data inputData = new Data.Builder()
                .putInt(AppConstants.FILE_ID, httpEvent.id)
                .putString(AppConstants.FILE_NAME, httpEvent.fileName)
                .putBoolean(AppConstants.IS_GET_REQUEST, httpEvent.isGetRequest)
                .putString(AppConstants.DATA, httpEvent.data)
                .build();
        Log.d(TAG, "Sending request " + httpEvent.id + " " + httpEvent.fileName);
        WorkManager.getInstance(applicationContext).enqueue(
                new OneTimeWorkRequest.Builder(DownloadWorker.class).setInputData(inputData).build());
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Reports from DownloadWorker and XMLHandler (their thread)                                  */
    /* ------------------------------------------------------------------------------------------ */

    public void httpRequestTimeOut(int fileId) {
        // A timeout and a stream read error both report as a timeout; a plain failure keeps the
        // server's bundle.
        post(() -> onRequestFailed(fileId, true, null));
    }

    public void httpRequestFail(int fileId, Bundle bundle) {
        post(() -> onRequestFailed(fileId, false, bundle));
    }

    public void httpInputStreamIOException(int fileId) {
        post(() -> onRequestFailed(fileId, true, null));
    }

    public void httpRequestRedirect(int fileId, Bundle bundle) {
        post(() -> onRedirect(fileId, bundle));
    }

    public void downloadCompleted(int fileId) {
        post(() -> onRequestDone(fileId));
    }

    public void xmlParsingCompleted(int fileId) {
        post(() -> onRequestDone(fileId));
    }

    public void fileListUpdated(Bundle bundle) {
        ArrayList<Integer> fileIds = bundle.getIntegerArrayList(AppConstants.KEY_FILE_LIST);
        // The ids go through the same handler as the completion report. Ids reported before the
        // completion are therefore stored before it is handled.
        post(() -> receivedFileIds = fileIds);
    }

    public void httpFeatureResponse(Bundle bundle) {
        // Stored on the main thread ahead of the completion report that finishFeatureRequest
        // handles.
        post(() -> featureResponse = bundle);
    }

    private void post(Runnable runnable) {
        ApplicationController app = applicationContext;
        // Reports that arrive before any attach are dropped.
        if (app != null) {
            app.msgHandler.post(runnable);
        }
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Results (main thread)                                                                      */
    /* ------------------------------------------------------------------------------------------ */

    private void onRequestDone(int fileId) {
        HttpEvent done = pendingRequest;
        // A report for another id, or one arriving when nothing is pending, is ignored, so a late
        // report cannot end the current request.
        if (done == null || done.id != fileId) {
            return;
        }
        pendingRequest = null;
        ApplicationController app = applicationContext;
        // POSTs are feature requests; GETs are the file list or configuration files.
        if (!done.isGetRequest) {
            finishFeatureRequest(done);
        } else if (fileId == AppConstants.CNFG_FILE_LIST) {
            // False means the run has already ended with a failure reported to the screens, so
            // next() is skipped.
            if (!onFileListReceived()) {
                return;
            }
        } else {
            // A downloaded contact directory clears its pending-update flag.
            clearContactUpdateFlag(fileId);
            app.sendMessageToUi(AppConstants.HTTP_RQ_DONE, fileId, AppConstants.HTTP_REQ_TYPE_GET, null);
            if (fileId == AppConstants.CNFG_FILE_APP_PACKAGE) {
                onAppPackageDownloaded();
            }
        }
        // Outside a configuration, ids reported along with a finished file queue their files now.
        // During one, onFileListReceived has already taken the list.
        if (!isConfiguring && receivedFileIds != null) {
            queueUpdatedFiles(receivedFileIds, false);
        }
        receivedFileIds = null;
        // A SIP file fetched after a failed registrar check runs the check and registration again.
        if (!isConfiguring && done.id == AppConstants.CNFG_FILE_SIP
                && app.sipValidationStatus != ApplicationController.SipParaValidationStatus.VALID_PARA) {
            validateSipParaAndRegister();
        }
        next();
    }

    private void onRequestFailed(int fileId, boolean isTimeout, Bundle bundle) {
        HttpEvent failed = pendingRequest;
        if (failed == null || failed.id != fileId) {
            return;
        }
        pendingRequest = null;
        // Data reported for the failed request is dropped, so it cannot apply to the next one.
        featureResponse = null;
        receivedFileIds = null;
        ApplicationController app = applicationContext;
        Log.d(TAG, "Request " + fileId + (isTimeout ? " timed out" : " failed"));
        if (isConfiguring) {
            // In automatic location the other server is tried once before giving up.
            boolean wasInternal = isInternalServerUsed;
            // Retrying needs all of these: the request is the file list, no earlier retry,
            // automatic location, an address on the other server, and a server that really changed
            // (Lanvilio mode keeps it internal). For example, internal fails and external is set,
            // so the list is resent to external; if that fails too, the run ends.
            if (fileId == AppConstants.CNFG_FILE_LIST && !isAlternateServerTried
                    && AppConstants.LOCATION_AUTOMATIC.equals(app.getUserLocation())
                    && selectServer(!wasInternal) && isInternalServerUsed != wasInternal) {
                isAlternateServerTried = true;
                send(failed);
                return;
            }
            // A failure of any file during configuration ends the whole run and drops the files
            // still queued.
            isConfiguring = false;
            fileQueue.clear();
            app.configSubState = isTimeout ? AppConstants.HTTP_REQUEST_TIME_OUT : AppConstants.HTTP_REQUEST_FAILED;
            app.sendMessageToUi(isTimeout ? AppConstants.HTTP_RQ_TIMEOUT : AppConstants.HTTP_RQ_FAIL, fileId, AppConstants.HTTP_REQ_TYPE_GET, bundle);
        } else {
            // Outside configuration, arg2 carries the failed request's own method.
            app.sendMessageToUi(isTimeout ? AppConstants.MSG_HTTP_RQ_TIMEOUT_FOR_APPCONTROLLER : AppConstants.HTTP_RQ_FAIL,
                    fileId, failed.isGetRequest ? AppConstants.HTTP_REQ_TYPE_GET : AppConstants.HTTP_REQ_TYPE_POST, bundle);
        }
        // next() still runs, so a waiting configuration or a queued file goes on after the
        // failure.
        next();
    }

    private void onRedirect(int fileId, Bundle bundle) {
        HttpEvent redirected = pendingRequest;
        if (redirected == null || redirected.id != fileId) {
            return;
        }
        String address = bundle.getString(AppConstants.KEY_SERVER_ADDRESS, "");
        // An empty address, or a fourth redirect (the count passing 3), is treated as a plain
        // failure.
        if (TextUtils.isEmpty(address) || ++redirectCount > MAX_REDIRECTS) {
            pendingRequest = redirected;
            onRequestFailed(fileId, false, null);
            return;
        }
        // The redirect target becomes the current server, with the default port when the bundle
        // names none.
        ApplicationController.sharedPreference.edit()
                .putString(AppConstants.CURRENT_SERVER_ADDR, address)
                .putString(AppConstants.CURRENT_SERVER_PORT, bundle.getString(AppConstants.KEY_SERVER_PORT, Utils.getDefaultServerPort()))
                .commit();
        // The same HttpEvent is resent, so later reports still match its id.
        send(redirected);
    }

    /**
     * The file list has been parsed. Its response code decides: 2 licence not assigned, 1 client
     * not compatible; otherwise the server version is checked and the listed files are queued.
     * False when the configuration ends here.
     */
    private boolean onFileListReceived() {
        ApplicationController app = applicationContext;
        String responseCode = ApplicationController.sharedPreference.getString(AppConstants.RESPONSE_CODE, AppConstants.DEFAULT_RESPONSE_CODE);
        ArrayList<Integer> fileIds = receivedFileIds;
        // The ids are taken here so that onRequestDone does not queue them a second time.
        receivedFileIds = null;
        // The response code is stored as a string, so the constants are compared in string form.
        if (String.valueOf(AppConstants.CNFG_LICENSE_NOT_ASSIGNED).equals(responseCode)) {
            ApplicationController.sharedPreference.edit().putBoolean(AppConstants.KEY_LICENSE_TYPE_ASSIGNED, false).commit();
            endConfigurationWithFailure();
            app.isAppFailedDueToLicense = true;
            StatusNotifications.getInstance(app).showNotificationForError(R.string.msg_license_not_assigned_contact_admin);
            app.sendMessageToUi(AppConstants.MSG_LICENSE_TYPE_NOT_ASSIGNED, 0, 0, null);
            return false;
        }
        if (String.valueOf(AppConstants.CNFG_CLIENT_NOT_COMPATIBLE).equals(responseCode)) {
            endConfigurationWithFailure();
            app.isAppUpdateFailed = true;
            sendAppFailed(AppConstants.CLIENT_NOT_COMPATIBLE);
            return false;
        }
        // The file list has been parsed by now, so the server's compatibility is checked against
        // it.
        if (!app.isServerCompatible()) {
            endConfigurationWithFailure();
            app.isAppUpdateFailed = true;
            sendAppFailed(AppConstants.SERVER_NOT_COMPATIBLE);
            return false;
        }
        ApplicationController.sharedPreference.edit().putBoolean(AppConstants.KEY_LICENSE_TYPE_ASSIGNED, true).commit();
        if (fileIds != null) {
            // During configuration every listed file is queued at once, contact directories
            // included.
            queueUpdatedFiles(fileIds, true);
        }
        // The logo is queued after the listed files.
        queueLogo();
        app.configSubState = AppConstants.CONFIGURING;
        app.sendMessageToUi(AppConstants.MSG_DOWNLOADING_STARTED, 0, 0, null);
        return true;
    }

    private void endConfigurationWithFailure() {
        isConfiguring = false;
        fileQueue.clear();
        applicationContext.configStatus = ApplicationController.ConfigStatus.NOT_CONFIGURED;
        applicationContext.isAppInFailState = true;
    }

    private void sendAppFailed(int msgIndex) {
        Bundle bundle = new Bundle();
        // The index tells the screen which failure to show, either a string resource or an
        // AppConstants code.
        bundle.putInt(AppConstants.KEY_MSG_INDEX, msgIndex);
        applicationContext.sendMessageToUi(AppConstants.MSG_APP_FAILED, 0, 0, bundle);
    }

    /**
     * Queues the listed files. Outside the configuration, contact directories are not fetched at
     * once: they are marked for the user's next synchronisation, and screens hear of it (13).
     */
    private void queueUpdatedFiles(ArrayList<Integer> fileIds, boolean isConfiguration) {
        boolean contactUpdate = false;
        for (Integer id : fileIds) {
            // Null entries, unknown ids and ids already queued are skipped, so each file is in the
            // queue at most once.
            if (id == null) continue;
            String fileName = getFileName(id);
            if (fileName == null || isQueued(id)) continue;
            // setContactUpdateFlag both tests and marks the id, returning true only for the four
            // contact directories.
            if (!isConfiguration && setContactUpdateFlag(id)) {
                contactUpdate = true;
                continue;
            }
            fileQueue.add(new HttpEvent(id, fileName, "", true));
        }
        if (contactUpdate) {
            applicationContext.sendMessageToUi(AppConstants.MSG_UPDATE_RECEIVED, 0, 0, null);
        }
    }

    private boolean isQueued(int id) {
        for (HttpEvent event : fileQueue) {
            if (event.id == id) return true;
        }
        return false;
    }

    /**
     * The custom logo is fetched when the file list names one that is not the stored one.
     */
    private void queueLogo() {
        android.content.SharedPreferences preferences = ApplicationController.sharedPreference;
        String logo = preferences.getString(AppConstants.KEY_LOGO_IMAGE_TEMP, "");
        // Fetched only when a logo was reported received and has a name, and either that name or
        // its modified date differs from the stored one.
        if (preferences.getBoolean(AppConstants.KEY_LOGO_IMAGE_RECEIVED, false) && !TextUtils.isEmpty(logo)
                && (!logo.equals(preferences.getString(AppConstants.KEY_LOGO_IMAGE, ""))
                || !preferences.getString(AppConstants.KEY_LOGO_MODIFIED_DATE_TEMP, "").equals(preferences.getString(AppConstants.KEY_LOGO_MODIFIED_DATE, "")))) {
            fileQueue.add(new HttpEvent(AppConstants.CNFG_FILE_CUSTOM_LOGO, logo, "", true));
        }
    }

    private boolean setContactUpdateFlag(int id) {
        ApplicationController app = applicationContext;
        switch (id) {
            case AppConstants.CNFG_FILE_STATION_CONTACT:
                app.isStationContactUpdate = true;
                return true;
            case AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_1:
                app.isGlobalContactPart1Update = true;
                return true;
            case AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_2:
                app.isGlobalContactPart2Update = true;
                return true;
            case AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_3:
                app.isGlobalContactPart3Update = true;
                return true;
            default:
                return false;
        }
    }

    private void clearContactUpdateFlag(int id) {
        ApplicationController app = applicationContext;
        switch (id) {
            case AppConstants.CNFG_FILE_STATION_CONTACT:
                app.isStationContactUpdate = false;
                break;
            case AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_1:
                app.isGlobalContactPart1Update = false;
                break;
            case AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_2:
                app.isGlobalContactPart2Update = false;
                break;
            case AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_3:
                app.isGlobalContactPart3Update = false;
                break;
        }
    }

    /**
     * Applies an accepted feature request to the local state and tells the screens (3, or 4 when
     * the server refused it, with the server's message).
     */
    private void finishFeatureRequest(HttpEvent request) {
        ApplicationController app = applicationContext;
        Bundle response = featureResponse;
        featureResponse = null;
        // A missing bundle and a false status both count as refused.
        boolean accepted = response != null && response.getBoolean(AppConstants.KEY_REQ_STATUS, false);
        if (accepted) {
            applyFeatureResult(request.id, response);
        }
        app.sendMessageToUi(accepted ? AppConstants.HTTP_RQ_DONE : AppConstants.HTTP_RQ_FAIL,
                request.id, AppConstants.HTTP_REQ_TYPE_POST, response);
        // After a contact is added, screens get its new index and number so that a matching
        // call-log entry can show it.
        if (accepted && request.id == AppConstants.FEATURE_ADD_CONTACT && app.contactData != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(AppConstants.KEY_INDEX_NUMBER, app.contactData.indexNumber);
            bundle.putString(AppConstants.KEY_CONTACT_NUMBER, app.contactData.number);
            app.sendMessageToUi(AppConstants.MSG_UPDATE_CALL_LOG_ENTRY, 0, 0, bundle);
        }
    }

    private void applyFeatureResult(int requestId, Bundle response) {
        ApplicationController app = applicationContext;
        // One editor collects the change and is committed once after the switch, even when nothing
        // was put.
        android.content.SharedPreferences.Editor editor = ApplicationController.sharedPreference.edit();
        ContactData contact = app.contactData;
        switch (requestId) {
            case AppConstants.FEATURE_ADD_CONTACT:
                if (contact != null) {
                    // The server assigns the index, and the directory part is derived from it.
                    contact.indexNumber = response.getInt(AppConstants.KEY_INDEX_NUMBER, 0);
                    contact.numberType = AppConstants.CONTACT_TYPE_GLOBAL;
                    contact.part = getGlobalDirectoryPart(contact.indexNumber);
                    app.mDatabaseManager.addContact(contact);
                    // Saved from a call-log entry (CallLogDetailActivity keeps its number and id):
                    // the entry takes the contact's name.
                    if (contact.number.equals(ApplicationController.callLogNumber))
                        app.mDatabaseManager.updateCallLogEntry(ApplicationController.callLogId, contact.name, contact.indexNumber, contact.numberType);
                }
                break;
            case AppConstants.FEATURE_EDIT_CONTACT:
                if (contact != null) {
                    contact.part = getGlobalDirectoryPart(contact.indexNumber);
                    app.mDatabaseManager.editContact(contact.id, contact);
                }
                break;
            case AppConstants.FEATURE_DELETE_CONTACT:
                if (contact != null) {
                    app.mDatabaseManager.deleteContact(contact.indexNumber);
                }
                break;
            case AppConstants.FEATURE_USER_PASSWORD:
                if (ApplicationController.userPassword != null) {
                    editor.putString(AppConstants.SYS_USER_PSWD, ApplicationController.userPassword);
                }
                break;
            case AppConstants.FEATURE_DO_NOT_DISTURB:
                // Each status feature stores the status the screen set before sending; the
                // server's reply is not read for it.
                editor.putBoolean(AppConstants.STATUS_DND, featureStatus);
                break;
            case AppConstants.FEATURE_CALL_FORWARD:
                editor.putBoolean(AppConstants.STATUS_CALL_FWD, featureStatus);
                break;
            case AppConstants.FEATURE_CALL_FWD_SCH_WH:
                editor.putBoolean(AppConstants.STATUS_CALL_FWD_SCH_WH, featureStatus);
                break;
            case AppConstants.FEATURE_CALL_FWD_SCH_BH:
                editor.putBoolean(AppConstants.STATUS_CALL_FWD_SCH_BH, featureStatus);
                break;
            case AppConstants.FEATURE_CALL_FWD_SCH_NH:
                editor.putBoolean(AppConstants.STATUS_CALL_FWD_SCH_NH, featureStatus);
                break;
            case AppConstants.FEATURE_CALL_FWD_NOT_REG_ALWAYS:
                editor.putBoolean(AppConstants.STATUS_CALL_FWD_NOT_REG_ALWAYS, featureStatus);
                break;
            case AppConstants.FEATURE_CALL_FWD_NOT_REG_WH:
                editor.putBoolean(AppConstants.STATUS_CALL_FWD_NOT_REG_WH, featureStatus);
                break;
            case AppConstants.FEATURE_CALL_FWD_NOT_REG_BH:
                editor.putBoolean(AppConstants.STATUS_CALL_FWD_NOT_REG_BH, featureStatus);
                break;
            case AppConstants.FEATURE_CALL_FWD_NOT_REG_NH:
                editor.putBoolean(AppConstants.STATUS_CALL_FWD_NOT_REG_NH, featureStatus);
                break;
        }
        editor.commit();
    }

    /**
     * Directory index ranges: 100-999 part 1, 1000-1999 part 2, 2000-2999 part 3.
     */
    private static int getGlobalDirectoryPart(int indexNumber) {
        // For example, 1500 gives part 2 and 2999 gives part 3. Any index below 1000, 0 included,
        // gives part 1.
        if (indexNumber >= 2000) return AppConstants.PART_3;
        if (indexNumber >= 1000) return AppConstants.PART_2;
        return AppConstants.PART_1;
    }

    private void onAppPackageDownloaded() {
        // Cleared before the unzip starts, since the download itself is over.
        ApplicationController.isfirmwareDownloading = false;
        applicationContext.sendMessageToUi(AppConstants.MSG_PACKAGE_DOWNLOADED, 0, 0, null);
        String packageName = ApplicationController.sharedPreference.getString(AppConstants.CNFG_FILE_APP_PACKAGE_NAME, "");
        java.io.File folder = new java.io.File(AppConstants.FIRMWARE_PACKAGE_DIRECTORY_PATH);
        // The package is unpacked in the folder it was downloaded to, and UnzipAppPackage reports
        // through msgHandler.
        new UnzipAppPackage(new java.io.File(folder, packageName), folder, applicationContext.msgHandler).execute();
    }

    /**
     * Downloads the app package the file list named (desk phone only).
     */
    boolean downloadAppPackage() {
        String packageName = ApplicationController.sharedPreference.getString(AppConstants.CNFG_FILE_APP_PACKAGE_NAME, "");
        // With no package name or a busy handler, nothing is downloaded and false is returned.
        if (TextUtils.isEmpty(packageName) || !processHttpRequest(new HttpEvent(AppConstants.CNFG_FILE_APP_PACKAGE, packageName, "", true))) {
            return false;
        }
        ApplicationController.isfirmwareDownloading = true;
        applicationContext.sendMessageToUi(AppConstants.MSG_DOWNLOADING_FIRMWARE, 0, 0, null);
        return true;
    }

    /**
     * Sends the next queued file, or ends the run.
     */
    private void next() {
        if (pendingRequest != null) {
            return;
        }
        // A waiting configuration takes priority over queued files: the queue is dropped and the
        // run restarts from the file list.
        if (isConfigurationWaiting) {
            isConfigurationWaiting = false;
            isConfiguring = false;
            fileQueue.clear();
            startConfiguration();
            return;
        }
        if (!fileQueue.isEmpty()) {
            // Each queued file gets a fresh redirect budget.
            redirectCount = 0;
            send(fileQueue.remove(0));
            return;
        }
        // An empty queue during a run means every listed file is in.
        if (isConfiguring) {
            isConfiguring = false;
            onConfigurationCompleted();
        }
    }

    /**
     * Every listed file is in: the values that wait for a complete configuration are kept, the
     * registrar address is checked and registration starts.
     */
    private void onConfigurationCompleted() {
        android.content.SharedPreferences preferences = ApplicationController.sharedPreference;
        // Temporary values from the downloaded files become current. Language version and revision
        // keep their earlier values, defaulting to 00, when no new ones came.
        preferences.edit()
                .putString(AppConstants.SERVER_MAC_ADDR, preferences.getString(AppConstants.TEMP_SERVER_MAC_ADDR, AppConstants.DEFAULT_SERVER_MAC_ADDRESS))
                .putString(AppConstants.LANG_VER, preferences.getString(AppConstants.TEMP_LANG_VER, preferences.getString(AppConstants.LANG_VER, "00")))
                .putString(AppConstants.LANG_REV, preferences.getString(AppConstants.TEMP_LANG_REV, preferences.getString(AppConstants.LANG_REV, "00")))
                .commit();
        validateSipParaAndRegister();
    }

    /**
     * The registrar of the server in use (internal or external) must be known; otherwise screens
     * are told (8) and the user may fetch the SIP file again.
     */
    private void validateSipParaAndRegister() {
        ApplicationController app = applicationContext;
        // The registrar address that must be present follows the server the configuration used.
        String key = isInternalServerUsed ? "int_reg_ser_addr" : "ext_reg_ser_addr";
        if (TextUtils.isEmpty(ApplicationController.sharedPreference.getString(key, ""))) {
            app.sipValidationStatus = isInternalServerUsed
                    ? ApplicationController.SipParaValidationStatus.INT_REG_SER_ADDR_EMPTY
                    : ApplicationController.SipParaValidationStatus.EXT_REG_SER_ADDR_EMPTY;
            app.configStatus = ApplicationController.ConfigStatus.NOT_CONFIGURED;
            StatusNotifications.getInstance(app).showNotificationForError(isInternalServerUsed
                    ? R.string.int_reg_ser_addr_is_required : R.string.ext_reg_ser_addr_is_required);
            app.sendMessageToUi(AppConstants.MSG_NO_REG_SERVER_ADDR, 0, 0, null);
            return;
        }
        // Reaching this point marks the configuration complete before registration starts.
        app.sipValidationStatus = ApplicationController.SipParaValidationStatus.VALID_PARA;
        app.configStatus = ApplicationController.ConfigStatus.CONFIGURED;
        app.configSubState = AppConstants.NOT_SET;
        app.startSipRegistration();
    }

    /**
     * Name under which the server serves a configuration file id, or null for an unknown id.
     */
    static String getFileName(int fileId) {
        // queueUpdatedFiles skips any id without a case here, so a new file type needs one to be
        // fetched.
        switch (fileId) {
            case AppConstants.CNFG_FILE_PHONE: return AppConstants.CNFG_FILE_NAME_PHONE;
            case AppConstants.CNFG_FILE_LANGUAGE: return AppConstants.CNFG_FILE_NAME_LANGUAGE;
            case AppConstants.CNFG_FILE_SIP: return AppConstants.CNFG_FILE_NAME_SIP;
            case AppConstants.CNFG_FILE_STATION_CONTACT: return AppConstants.CNFG_FILE_NAME_STATION_CONTACT;
            case AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_1: return AppConstants.CNFG_FILE_NAME_GLOBAL_CONTACT_PART_1;
            case AppConstants.CNFG_FILE_AUTO_REDIAL_STATUS: return AppConstants.CNFG_FILE_NAME_AUTO_REDIAL;
            case AppConstants.CNFG_FILE_ACCOUNT_CODE: return AppConstants.CNFG_FILE_NAME_ACCOUNT_CODE;
            case AppConstants.CNFG_FILE_FEATURE: return AppConstants.CNFG_FILE_NAME_FEATURE;
            case AppConstants.CNFG_FILE_GENERAL: return AppConstants.CNFG_FILE_NAME_GENERAL;
            case AppConstants.CNFG_FILE_CALL_FWD: return AppConstants.CNFG_FILE_NAME_CALL_FWD;
            case AppConstants.CNFG_FILE_CALL_FWD_SCH: return AppConstants.CNFG_FILE_NAME_CALL_FWD_SCH;
            case AppConstants.CNFG_FILE_DND: return AppConstants.CNFG_FILE_NAME_DND;
            case AppConstants.CNFG_FILE_PRESENCE: return AppConstants.CNFG_FILE_NAME_PRESENCE;
            case AppConstants.CNFG_FILE_CALL_FWD_NOT_REG: return AppConstants.CNFG_FILE_NAME_CALL_FWD_NOT_REG;
            case AppConstants.CNFG_FILE_GROUP_CALL_PICKUP: return AppConstants.CNFG_FILE_NAME_GROUP_CALL_PICKUP;
            case AppConstants.CNFG_FILE_TRUNK_LIST: return AppConstants.CNFG_FILE_NAME_TRUNK_LIST;
            case AppConstants.CNFG_FILE_PAGE_ZONE: return AppConstants.CNFG_FILE_NAME_PAGE_ZONE;
            case AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_2: return AppConstants.CNFG_FILE_NAME_GLOBAL_CONTACT_PART_2;
            case AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_3: return AppConstants.CNFG_FILE_NAME_GLOBAL_CONTACT_PART_3;
            case AppConstants.CNFG_FILE_SERVER_GROUP_NAME_LIST: return AppConstants.CNFG_FILE_NAME_SERVER_GROUP_NAME_LIST;
            case AppConstants.CNFG_FILE_SERVER_LIST: return AppConstants.CNFG_FILE_NAME_SERVER_LIST;
            case AppConstants.CNFG_FILE_LICENSE: return AppConstants.CNFG_FILE_NAME_LICENSE;
            default: return null;
        }
    }
}
