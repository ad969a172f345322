package com.fenrivel.varta.adr.controller;

/**
 * One request to the provisioning server: a GET of a configuration file, or a POST of a feature
 * request. The fields map onto DownloadWorker's input data: file_id, file_name, data and
 * is_get_request.
 */
public class HttpEvent {
    /** File id (AppConstants CNFG_FILE_*) or feature request id; it comes back as arg1 of the result message. */
    public final int id;
    public final String fileName;
    /** XML body of a POST request; empty for a GET. */
    public final String data;
    public final boolean isGetRequest;

    public HttpEvent(int id, String fileName, String data, boolean isGetRequest) {
        this.id = id;
        this.fileName = fileName;
        this.data = data;
        this.isGetRequest = isGetRequest;
    }
}
