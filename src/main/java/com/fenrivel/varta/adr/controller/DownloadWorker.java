/*
 * Runs one server request per WorkManager job and stores what comes back. doWork reads the job's
 * file id, file name, request kind and payload from the input Data, then sends either a GET to
 * XmlGetReq.html or a POST to XmlPostReq.html at the address and port held in shared preferences.
 * Each request uses plain HTTP or TLS according to a stored flag, and retries once with a digest
 * Authorization header when the server answers 401. Good bodies are written to app-private files
 * and passed to XMLParser, some after AES decryption. Failures, redirects and exceptions go to the
 * HTTPHandler singleton, keyed by the file id. The connection fields are shared state: the
 * response handlers and processing methods read them rather than taking a connection argument.
 */
package com.fenrivel.varta.adr.controller;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenrivel.varta.adr.activities.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * A fresh instance is built for each job, so the fields below describe a single request and are
 * not shared between jobs.
 */
public class DownloadWorker extends Worker {

    /**
     * The worker's Context is cast to ApplicationController, so construction throws
     * ClassCastException if WorkManager ever supplies another Context type.
     */
    private final ApplicationController applicationContext;

    /**
     * Receives every outcome of the request (completion, failure, redirect, timeout, read error),
     * each tagged with fileId.
     */
    private HTTPHandler workHandler;
    /**
     * serverAddress and serverPort are read once, in the constructor. data is the POST payload
     * taken from the input Data.
     */
    private String serverAddress, serverPort, fileName, data;
    /**
     * Snapshotted from shared preferences at construction and sent as query parameters on both GET
     * and POST URLs.
     */
    private String SYS_UUID, LANG_VERSION, LANG_REVISION, SERVER_MAC_ADDR, APPLICATION_VERSION;
    /**
     * Each request method opens only one of these two fields, chosen by https_secure_flag. The
     * response handlers read the field directly, and the finally blocks disconnect whichever one
     * is non-null.
     */
    private HttpURLConnection httpConnection;
    private HttpsURLConnection httpsConnection;
    /**
     * Comes from the "file_id" input and is -1 when that key is absent. It picks the processing
     * branch for a GET body and the encryption rule for a POST payload.
     */
    private int fileId;
    private boolean isGetRequest;
    /**
     * The same value serves as the digest password and as the key passed to AESCrypt, for both GET
     * decryption and POST encryption.
     */
    private String password;
    private final String contentTypeHeader = "Content-Type", contentTypeValue = "text/plain; charset=ISO-8859-1";
    private final String connectionTypeHeader = "Connection", connectionTypeValue = "close";
    /**
     * Timeouts in milliseconds: 45 s on Wi-Fi or when isLanvilioModeEnabled is true, 60 s
     * otherwise, for both connect and read.
     */
    private final int requestReadTimeOverWifi = 45000, requestConnTimeOverwifi = 45000;
    private final int requestReadTimeOverCellular = 60000, requestConnTimeOverCellular = 60000;
    private final String passwordPrefix = "PASSWORD_PREFIX_PLACEHOLDER";
    /**
     * Prepended to every POST payload, before any encryption.
     */
    private final String XML_HEADER = "<?xml version='1.0' encoding='ISO-8859-1' ?>";
    private final String authHeader = "Authorization";
    /**
     * Digest user name, sent together with password when the server asks for authentication.
     */
    private final String userName = "SE";

    private final String TAG = DownloadWorker.class.getSimpleName();

    /**
     * Preferences are read here, not in doWork, so a value changed after the worker is created but
     * before it runs is not seen.
     */
    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        applicationContext = (ApplicationController) context;
        initializeParameters();
    }

    /**
     * Fallbacks apply when a key is missing. With neither lang key stored, the URL's langVer
     * becomes "V00R00" and sysVer becomes V01R06.
     */
    private void initializeParameters() {
        serverAddress = ApplicationController.sharedPreference.getString("current_server_address", "");
        serverPort = ApplicationController.sharedPreference.getString("current_server_port", Utils.getDefaultServerPort());
        SYS_UUID = ApplicationController.sharedPreference.getString("device_uuid", "");
        password = passwordPrefix + SYS_UUID;
        LANG_VERSION = ApplicationController.sharedPreference.getString("lang_version", "00");
        LANG_REVISION = ApplicationController.sharedPreference.getString("lang_revision", "00");
        SERVER_MAC_ADDR = ApplicationController.sharedPreference.getString("server_mac_addr", "0");
        APPLICATION_VERSION = ApplicationController.sharedPreference.getString("app_version_name", "V01R06");

        workHandler = HTTPHandler.getInstance();
    }

    /**
     * The result is success whatever the request outcome, so WorkManager never retries or marks
     * the job failed; outcomes reach the app only through workHandler.
     */
    @NonNull
    @Override
    public Result doWork() {

        // Must run before the branch, because isGetRequest, fileId, fileName and data are all set
        // here.
        extractData(getInputData());

        if (isGetRequest)
            processGetRequest();
        else
            processPostRequest();

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }

    /**
     * Builds the GET URL, sends the request once, and on 401 resends it once with a digest header.
     * The final status code goes to the plain or HTTPS handler. Any exception on the way,
     * including a malformed URL, is reported as a timeout.
     */
    private void processGetRequest() {
        try {
            String serverExtDeviceId = ApplicationController.sharedPreference.getString("ser_ext_device_id","");
            String protocol = "http";
            Boolean isHttpsSecure = ApplicationController.sharedPreference.getBoolean("https_secure_flag",false);
            if (isHttpsSecure) {
                protocol = "https";
            }
            String downloadUrl;
            // serExtDevId is added to the query only when ser_ext_device_id is stored and
            // non-empty. For example, lang_version "01" and lang_revision "02" produce
            // langVer=V01R02 in either form.
            if(TextUtils.isEmpty(serverExtDeviceId)) {
                downloadUrl = String.format(Locale.ENGLISH, "%s://%s:%s/XmlGetReq.html?mac=%s&type=%s&sysVer=%s&langVer=V%sR%s&serMac=%s&fileName=%s", protocol, serverAddress, serverPort, SYS_UUID, Utils.getPhoneType(applicationContext), APPLICATION_VERSION, LANG_VERSION, LANG_REVISION, SERVER_MAC_ADDR, fileName);
            } else {
                downloadUrl = String.format(Locale.ENGLISH, "%s://%s:%s/XmlGetReq.html?mac=%s&type=%s&sysVer=%s&serExtDevId=%s&langVer=V%sR%s&serMac=%s&fileName=%s", protocol, serverAddress, serverPort, SYS_UUID, Utils.getPhoneType(applicationContext), APPLICATION_VERSION, serverExtDeviceId, LANG_VERSION, LANG_REVISION, SERVER_MAC_ADDR, fileName);
            }

            Log.d(TAG, "Download url : " + downloadUrl);
            URL url = new URL(downloadUrl);
            long startPerformance = System.currentTimeMillis();

            Log.d(TAG, "Start Downloading of the file : " + fileName);

            int responseCode;

            // On the HTTPS path the hostname verifier and socket factory are set before the
            // request parameters and before connect, because they cannot be changed once
            // connected.
            if (isHttpsSecure) {
                httpsConnection = (HttpsURLConnection) url.openConnection();

                setHostNameVerifier(httpsConnection);
                setSSLSocketFactory(httpsConnection);

                setHttpsGetRequestPara(httpsConnection);
                httpsConnection.connect();
                responseCode = httpsConnection.getResponseCode();

                Log.d(TAG, "responseCode of first request : " + responseCode);
                // The digest header is computed from the 401 response on the first connection. A
                // used HttpURLConnection cannot be sent again, so a new one is opened and fully
                // reconfigured. If no header can be built, the 401 stays in responseCode and the
                // handler reports it as request_failed.
                if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    HttpDigestAuth digest = new HttpDigestAuth();
                    String digestAuthHeaderValue = digest.getDigestAuthHeader(httpsConnection, userName, password);

                    if (!TextUtils.isEmpty(digestAuthHeaderValue)) {
                        httpsConnection.disconnect();
                        httpsConnection = (HttpsURLConnection) url.openConnection();
                        httpsConnection.addRequestProperty(authHeader, digestAuthHeaderValue);

                        setHostNameVerifier(httpsConnection);
                        setSSLSocketFactory(httpsConnection);

                        setHttpsGetRequestPara(httpsConnection);
                        httpsConnection.connect();
                        responseCode = httpsConnection.getResponseCode();

                        Log.d(TAG, "responseCode of request with authorization: " + responseCode);
                    }
                }

                handleHttpsResponseOfGetRequest(responseCode);
            } else {
                httpConnection = (HttpURLConnection) url.openConnection();
                setHttpGetRequestPara(httpConnection);
                httpConnection.connect();
                responseCode = httpConnection.getResponseCode();

                Log.d(TAG, "responseCode of first request : " + responseCode);
                // Plain HTTP follows the same single digest retry as the HTTPS branch, without the
                // TLS setup.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    HttpDigestAuth digest = new HttpDigestAuth();
                    String digestAuthHeaderValue = digest.getDigestAuthHeader(httpConnection, userName, password);

                    if (!TextUtils.isEmpty(digestAuthHeaderValue)) {
                        httpConnection.disconnect();
                        httpConnection = (HttpURLConnection) url.openConnection();
                        httpConnection.addRequestProperty(authHeader, digestAuthHeaderValue);
                        setHttpGetRequestPara(httpConnection);
                        httpConnection.connect();
                        responseCode = httpConnection.getResponseCode();

                        Log.d(TAG, "responseCode of request with authorization: " + responseCode);
                    }
                }

                handleResponseOfGetRequest(responseCode);
            }
        } catch (Exception e) {
            workHandler.httpRequestTimeOut(fileId);
        } finally {
            // Runs after the handler has consumed the body, so the connection is released only
            // once processing and parsing have finished.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (httpsConnection != null) {
                httpsConnection.disconnect();
            }
        }
    }

    /**
     * Sets the platform default hostname verifier explicitly on each connection.
     */
    private void setHostNameVerifier(HttpsURLConnection httpsURLConnection) {
        httpsURLConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    }

    /**
     * A new TLS context is built for every connection, including the reopened one after a 401. An
     * exception while building it is only printed.
     */
    private void setSSLSocketFactory(HttpsURLConnection httpsURLConnection) {
        SSLSocketFactory factory = null;
        try {
            factory = createSslSocketFactory();

        } catch (Exception e) {
            e.printStackTrace();
        }
        httpsURLConnection.setSSLSocketFactory(factory);
    }

    /**
     * Passing null key and trust managers to init makes JSSE use the platform defaults, seeded
     * here by a new SecureRandom.
     */
    private SSLSocketFactory createSslSocketFactory() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * 200 hands the body to processDoneForGetRequest. 302 passes the Location header to the
     * redirect path; this works because automatic redirects are turned off. Every other code,
     * including 301, 307 and an unresolved 401, is reported as request_failed.
     */
    private void handleResponseOfGetRequest(int responseCode) {
        try {
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    processDoneForGetRequest(new BufferedInputStream(httpConnection.getInputStream()));
                    break;
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    String newUrlString = httpConnection.getHeaderField("Location");
                    processRedirectionForGetRequest(newUrlString);
                    break;
                default:
                    Bundle bundle = new Bundle();
                    bundle.putInt("msg_index", R.string.request_failed);
                    workHandler.httpRequestFail(fileId, bundle);
                    Log.e(TAG, "default case : " + responseCode);
            }
        } catch (Exception e) {
            workHandler.httpRequestTimeOut(fileId);
        }
    }

    /**
     * Same dispatch as the plain HTTP handler, but it reads the body and Location header from
     * httpsConnection.
     */
    private void handleHttpsResponseOfGetRequest(int responseCode) {
        try {
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    processDoneForGetRequest(new BufferedInputStream(httpsConnection.getInputStream()));
                    break;
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    String newUrlString = httpsConnection.getHeaderField("Location");
                    processRedirectionForGetRequest(newUrlString);
                    break;
                default:
                    Bundle bundle = new Bundle();
                    bundle.putInt("msg_index", R.string.request_failed);
                    workHandler.httpRequestFail(fileId, bundle);
                    Log.e(TAG, "default case : " + responseCode);
            }
        } catch (Exception e) {
            workHandler.httpRequestTimeOut(fileId);
        }
    }

    /**
     * Stores and processes a 200 GET body according to fileId. Holding the lock on
     * applicationContext means only one holder of that lock writes these files or runs XMLParser
     * at a time. Any exception while writing, decrypting or parsing is reported as a timeout.
     */
    private void processDoneForGetRequest(InputStream bufferedInputStream) {
        try {
            String response;
            String decryptFile = this.fileName;
            synchronized (applicationContext) {
                switch (this.fileId) {
                    // Encrypted files: store, decrypt to .xml and parse
                    case 4:
                    case 27:
                    case 9:
                    case 10:
                        // The body is read as ISO-8859-1, which maps each byte to one char.
                        // Writing it back with the same charset reproduces the encrypted bytes
                        // exactly.
                        response = getStringFromStream(bufferedInputStream);
                        if (response != null) {
                            FileOutputStream fop = applicationContext.openFileOutput(decryptFile, Context.MODE_PRIVATE);
                            fop.write(response.getBytes(StandardCharsets.ISO_8859_1));
                            fop.close();

                            AESCrypt crypt = new AESCrypt(password);
                            // The decrypted output name swaps ".aes" for ".xml"; for example
                            // "data.aes" gives "data.xml".
                            String decryptFileAES = decryptFile.replace(".aes", ".xml");
                            InputStream inputStream = applicationContext.openFileInput(decryptFile);
                            FileOutputStream decryptedStream = applicationContext.openFileOutput(decryptFileAES, Context.MODE_PRIVATE);
                            // decrypt receives the saved file's length in bytes, read from disk
                            // through getFileStreamPath, together with the input and output
                            // streams.
                            crypt.decrypt(applicationContext.getFileStreamPath(decryptFile).length(), inputStream, decryptedStream);

                            // decryptFile now names the decrypted .xml file. The escaped text
                            // overwrites that same file, and XMLParser opens it by name.
                            decryptFile = this.fileName.replace(".aes", ".xml");
                            inputStream = applicationContext.openFileInput(decryptFileAES);
                            String decResponseStr = getStringFromStream(inputStream);
                            if (decResponseStr != null) {
                                decResponseStr = replaceSpecialChar(decResponseStr);

                                fop = applicationContext.openFileOutput(decryptFile, Context.MODE_PRIVATE);
                                fop.write(decResponseStr.getBytes(StandardCharsets.ISO_8859_1));
                                fop.close();
                                long stTime = System.currentTimeMillis();
                                Log.d(TAG, "Start parsing of the file : " + this.fileName);
                                XMLParser xmlParser = new XMLParser(applicationContext);
                                xmlParser.parseXmlFile(this.fileId, decryptFile);
                                Log.d(TAG, "Time taken to completes parsing of = " + this.fileName + " file is " + (System.currentTimeMillis() - stTime) / 1000 + " sec");
                            }
                        }
                        break;
                    // The logo body is copied as raw bytes in 1024-byte chunks, with no text
                    // conversion or escaping, into a private file named fileName.
                    case AppConstants.CNFG_FILE_CUSTOM_LOGO:
                        FileOutputStream output = applicationContext.openFileOutput(this.fileName, Context.MODE_PRIVATE);
                        byte[] data = new byte[1024];
                        int count;
                        while ((count = bufferedInputStream.read(data)) != -1) {
                            output.write(data, 0, count);
                        }

                        // Close streams
                        output.close();
                        bufferedInputStream.close();

                        // The _temp keys hold the name and date of the logo just written. Below
                        // they are copied to the permanent keys and then removed.
                        String currentLogoName = ApplicationController.sharedPreference.getString("logo_image_temp", "");
                        String currentLogoDate = ApplicationController.sharedPreference.getString("logo_modified_date_temp", "");
                        String previousLogoName = ApplicationController.sharedPreference.getString("logo_image", "");
                        try {
                            // The old file is deleted only when its name is non-empty and differs
                            // from the new one, so downloading a logo with the same name keeps the
                            // file just written.
                            if (!TextUtils.isEmpty(previousLogoName) && !previousLogoName.equals(currentLogoName)) {
                                File fdelete = new File(applicationContext.getFilesDir() + "/" + previousLogoName);
                                if (fdelete.exists()) {
                                    Log.d(TAG, "Old file deleted successfully.");
                                    fdelete.delete();
                                }
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "" + e.getLocalizedMessage());
                        }
                        // apply() commits the preference edits asynchronously. downloadCompleted
                        // is called right after, without waiting for the disk write.
                        applicationContext.editor.putString("logo_image", currentLogoName);
                        applicationContext.editor.putString("logo_modified_date", currentLogoDate);
                        applicationContext.editor.remove("logo_image_temp");
                        applicationContext.editor.remove("logo_modified_date_temp");
                        applicationContext.editor.apply();

                        workHandler.downloadCompleted(this.fileId);
                        break;
                    // The package body is written in 4096-byte chunks to a fixed path in the
                    // shared download folder, not to app-private storage.
                    case AppConstants.CNFG_FILE_APP_PACKAGE:
                        FileOutputStream outputStream = new FileOutputStream(String.format("/sdcard/download/%s", this.fileName));
                        // Picks whichever connection was opened. The content length is only
                        // logged, and is -1 when the server sends no length.
                        int fileLength = (httpConnection != null ? httpConnection : httpsConnection).getContentLength();
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        Log.d(TAG, "fileLength :" + this.fileName + fileLength);

                        // Close streams
                        outputStream.close();
                        bufferedInputStream.close();

                        workHandler.downloadCompleted(this.fileId);
                        break;
                    // Any other file id is treated as plain XML: escaped, saved under fileName and
                    // parsed. A null response means the read already failed and was reported, so
                    // it is skipped.
                    default:
                        response = getStringFromStream(bufferedInputStream);
                        if (response != null) {
                            response = replaceSpecialChar(response);

                            FileOutputStream fop = applicationContext.openFileOutput(decryptFile, Context.MODE_PRIVATE);
                            fop.write(response.getBytes(StandardCharsets.ISO_8859_1));
                            fop.close();
                            long stTime = System.currentTimeMillis();
                            XMLParser xmlParser = new XMLParser(applicationContext);

                            xmlParser.parseXmlFile(this.fileId, decryptFile);
                            Log.d(TAG, "Time taken to completes parsing of = " + this.fileName + " file is " + (System.currentTimeMillis() - stTime) / 1000 + " sec");
                        }
                        break;
                }
            }
        } catch (Exception e) {
            workHandler.httpRequestTimeOut(this.fileId);
        }
    }

    private void processRedirectionForGetRequest(String newUrlString) {

        String serverAddress = "";
        String serverPort = Utils.getDefaultServerPort();
        Log.d(TAG, "new url = " + newUrlString);
        try {
            URL url = new URL(newUrlString);
            serverAddress = url.getHost();
            int port = url.getPort();
            // URL.getPort returns -1 when the URL has no explicit port, and the default port is
            // used in that case.
            serverPort = (port == -1) ? Utils.getDefaultServerPort() :  String.valueOf(port);
            Log.d(TAG, "Server address :- "+serverAddress+" port :- "+serverPort);

        } catch (Exception e) {
            Log.d(TAG, "url parsig exception  = " + e);
        }

        Bundle bundle = new Bundle();
        bundle.putString("KEY_SERVER_ADDRESS", serverAddress);
        bundle.putString("KEY_SERVER_PORT", serverPort);
        workHandler.httpRequestRedirect(this.fileId, bundle);
    }

    /**
     * Sends data as a POST, always naming fileName "configUpdate" in the query and leaving out
     * serExtDevId. It follows the same single 401 digest retry as the GET path. Exceptions are
     * logged and reported as a timeout.
     */
    private void processPostRequest() {

        try {
            Boolean isHttpsSecure = ApplicationController.sharedPreference.getBoolean("https_secure_flag", false);
            String protocol = "http";
            if (isHttpsSecure)
                protocol = "https";
            String downloadUrl = String.format(Locale.ENGLISH, "%s://%s:%s/XmlPostReq.html?mac=%s&type=%s&sysVer=%s&langVer=V%sR%s&serMac=%s&fileName=%s", protocol, serverAddress, serverPort, SYS_UUID, Utils.getPhoneType(applicationContext), APPLICATION_VERSION, LANG_VERSION, LANG_REVISION, SERVER_MAC_ADDR, "configUpdate");
            Log.d(TAG, "Download url : " + downloadUrl);

            String encData = XML_HEADER + data;

            // For FEATURE_USER_PASSWORD and HTTP_ID_FCM_TOKEN only, the whole payload, XML header
            // included, is AES-encrypted with password. The ciphertext becomes an ISO-8859-1
            // string, so the later getBytes call in the POST setup restores the same bytes.
            if ((AppConstants.FEATURE_USER_PASSWORD == this.fileId) || (AppConstants.HTTP_ID_FCM_TOKEN == this.fileId)) {
                AESCrypt crypt = new AESCrypt(password);
                ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();
                InputStream decryptedStream = new ByteArrayInputStream(encData.getBytes(StandardCharsets.ISO_8859_1));
                crypt.encrypt(2, decryptedStream, encryptedStream);
                encData = new String(encryptedStream.toByteArray(), StandardCharsets.ISO_8859_1);
            }

            URL url = new URL(downloadUrl);

            int responseCode;
            if (isHttpsSecure) {
                httpsConnection = (HttpsURLConnection) url.openConnection();
                setHostNameVerifier(httpsConnection);
                setSSLSocketFactory(httpsConnection);

                setHttpsPostRequestPara(httpsConnection, encData);
                httpsConnection.connect();
                responseCode = httpsConnection.getResponseCode();

                // Authorization is required
                if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    HttpDigestAuth digest = new HttpDigestAuth();
                    String digestAuthHeaderValue = digest.getDigestAuthHeader(httpsConnection, userName, password);

                    if (!TextUtils.isEmpty(digestAuthHeaderValue)) {
                        httpsConnection.disconnect();

                        httpsConnection = (HttpsURLConnection) url.openConnection();
                        setHostNameVerifier(httpsConnection);
                        setSSLSocketFactory(httpsConnection);

                        httpsConnection.addRequestProperty(authHeader, digestAuthHeaderValue);
                        setHttpsPostRequestPara(httpsConnection, encData);

                        httpsConnection.connect();
                        responseCode = httpsConnection.getResponseCode();
                        Log.d(TAG, "responseCode of second request : " + responseCode);
                    }
                }

                handleResponseOfHttpsPostRequest(responseCode);
            } else {
                httpConnection = (HttpURLConnection) url.openConnection();
                setHttpPostRequestPara(httpConnection, encData);
                httpConnection.connect();
                responseCode = httpConnection.getResponseCode();

                // Authorization is required
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    HttpDigestAuth digest = new HttpDigestAuth();
                    String digestAuthHeaderValue = digest.getDigestAuthHeader(httpConnection, userName, password);

                    if (!TextUtils.isEmpty(digestAuthHeaderValue)) {
                        httpConnection.disconnect();

                        httpConnection = (HttpURLConnection) url.openConnection();
                        httpConnection.addRequestProperty(authHeader, digestAuthHeaderValue);

                        setHttpPostRequestPara(httpConnection, encData);

                        httpConnection.connect();
                        responseCode = httpConnection.getResponseCode();
                        Log.d(TAG, "responseCode of second request : " + responseCode);
                    }
                }

                handleResponseOfPostRequest(responseCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "HTTP POST request timeout. Error : " + e);
            workHandler.httpRequestTimeOut(this.fileId);
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (httpsConnection != null) {
                httpsConnection.disconnect();
            }
        }
    }

    /**
     * Only 200 is processed. Redirects and every other code are reported as request_failed, and an
     * exception while opening the body is reported as a timeout.
     */
    private void handleResponseOfPostRequest(int responseCode) {
        try {
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    processDoneForPostRequest(new BufferedInputStream(httpConnection.getInputStream()));
                    break;

                default:
                    Bundle bundle = new Bundle();
                    bundle.putInt("msg_index", R.string.request_failed);
                    workHandler.httpRequestFail(this.fileId, bundle);
            }
        } catch (Exception e) {
            workHandler.httpRequestTimeOut(this.fileId);
        }
    }

    private void handleResponseOfHttpsPostRequest(int responseCode) {
        try {
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    processDoneForPostRequest(new BufferedInputStream(httpsConnection.getInputStream()));
                    break;

                default:
                    Bundle bundle = new Bundle();
                    bundle.putInt("msg_index", R.string.request_failed);
                    workHandler.httpRequestFail(this.fileId, bundle);
            }
        } catch (Exception e) {
            workHandler.httpRequestTimeOut(this.fileId);
        }
    }

    /**
     * A null response means the read already failed and was reported, so nothing more happens. An
     * empty body is reported as no_response_data. Anything else overwrites configUpdate.xml and is
     * parsed under this fileId while the applicationContext lock is held.
     */
    private void processDoneForPostRequest(InputStream bufferedInputStream) {
        try {
            String response = getStringFromStream(bufferedInputStream);
            if (response != null) {
                response = replaceSpecialChar(response);
                synchronized (applicationContext) {
                    if (!TextUtils.isEmpty(response)) {
                        FileOutputStream fop = applicationContext.openFileOutput("configUpdate.xml", Context.MODE_PRIVATE);
                        fop.write(response.getBytes(StandardCharsets.ISO_8859_1));
                        fop.close();

                        XMLParser xmlParser = new XMLParser(applicationContext);
                        xmlParser.parseXmlFile(this.fileId, "configUpdate.xml");
                    } else {
                        Log.d(TAG, "Response data not received for feature request = " + this.fileId);
                        Bundle bundle = new Bundle();
                        bundle.putInt("msg_index", R.string.no_response_data);
                        workHandler.httpRequestFail(this.fileId, bundle);
                    }
                }
            }
        } catch (Exception e) {
            workHandler.httpRequestTimeOut(this.fileId);
        }
    }

    /**
     * Missing keys give fileId -1 and isGetRequest true, so a job with no keys becomes a GET.
     * fileName and data stay null when absent.
     */
    private void extractData(Data inputData) {
        this.fileId = inputData.getInt("file_id", -1);
        this.fileName = inputData.getString("file_name");
        this.isGetRequest = inputData.getBoolean("is_get_request", true);
        this.data = inputData.getString("data");
    }

    /**
     * Applies the network-dependent timeouts and disables automatic redirects, so a 302 reaches
     * handleResponseOfGetRequest. A failure here is only logged, and the connection then goes out
     * with whatever settings were applied before it.
     */
    private void setHttpGetRequestPara(HttpURLConnection connection) {
        if (connection != null) {
            try {
                if (applicationContext.isWifiNetworkUsed || applicationContext.isLanvilioModeEnabled()) {
                    Log.d(TAG, "Get request - Set Timeout Time for WIFi or Ethernet.");
                    connection.setReadTimeout(requestReadTimeOverWifi);/* milliseconds */
                    connection.setConnectTimeout(requestConnTimeOverwifi);/* milliseconds */
                } else {
                    Log.d(TAG, "Get request - Set Timeout Time for Cellular.");
                    connection.setReadTimeout(requestReadTimeOverCellular);
                    connection.setConnectTimeout(requestConnTimeOverCellular);
                }
                // A GET sends no body, so no streaming mode is set: with one, a GET fails on
                // HttpURLConnection implementations that then insist on an output stream.
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty(contentTypeHeader, contentTypeValue);
            } catch (Exception e) {
                Log.w(TAG, "Unable to set parameters for Http Get Request." + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Same settings as the plain GET, plus a "Connection: close" header, which only the HTTPS
     * requests send.
     */
    private void setHttpsGetRequestPara(HttpsURLConnection connection) {
        if (connection != null) {
            try {
                if (applicationContext.isWifiNetworkUsed || applicationContext.isLanvilioModeEnabled()) {
                    Log.d(TAG, "Get request - Set Timeout Time for WIFi or Ethernet.");
                    connection.setReadTimeout(requestReadTimeOverWifi);/* milliseconds */
                    connection.setConnectTimeout(requestConnTimeOverwifi);/* milliseconds */
                } else {
                    Log.d(TAG, "Get request - Set Timeout Time for Cellular.");
                    connection.setReadTimeout(requestReadTimeOverCellular);
                    connection.setConnectTimeout(requestConnTimeOverCellular);
                }
                // A GET sends no body, so no streaming mode is set: with one, a GET fails on
                // HttpURLConnection implementations that then insist on an output stream.
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty(contentTypeHeader, contentTypeValue);
                connection.setRequestProperty(connectionTypeHeader, connectionTypeValue);
            } catch (Exception e) {
                Log.w(TAG, "Unable to set parameters for Http Get Request." + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Configures a POST and writes its body at once. The payload is converted with ISO-8859-1 so
     * each char becomes one byte, and OsCompatibility.setFixedLengthMode gets those bytes before
     * getOutputStream opens the connection. A null or empty payload sends no body.
     */
    private void setHttpPostRequestPara(HttpURLConnection connection, String data) {

        if (connection != null) {
            try {
                if (applicationContext.isWifiNetworkUsed || applicationContext.isLanvilioModeEnabled()) {
                    Log.d(TAG, "Post request - Set Timeout Time for WIFi or Ethernet.");
                    connection.setReadTimeout(requestReadTimeOverWifi);/* milliseconds */
                    connection.setConnectTimeout(requestConnTimeOverwifi);/* milliseconds */
                } else {
                    Log.d(TAG, "Post request - Set Timeout Time for Cellular.");
                    connection.setReadTimeout(requestReadTimeOverCellular);/* milliseconds */
                    connection.setConnectTimeout(requestConnTimeOverCellular);/* milliseconds */
                }

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty(contentTypeHeader, contentTypeValue);
                if (!TextUtils.isEmpty(data)) {
                    byte[] postData = data.getBytes(StandardCharsets.ISO_8859_1);
                    OsCompatibility.setFixedLengthMode(connection, postData);
                    connection.getOutputStream().write(postData);
                }
            } catch (Exception e) {
                Log.w(TAG, "Unable to set parameters for Http Post Request. " + e);
            }
        }
    }

    /**
     * HTTPS counterpart of setHttpPostRequestPara that also sends "Connection: close". Like the
     * plain version, it writes the body immediately, before connect is called.
     */
    private void setHttpsPostRequestPara(HttpsURLConnection connection, String data) {
        if (connection != null) {
            try {
                if (applicationContext.isWifiNetworkUsed || applicationContext.isLanvilioModeEnabled()) {
                    Log.d(TAG, "Post request - Set Timeout Time for WIFi or Ethernet.");
                    connection.setReadTimeout(requestReadTimeOverWifi);/* milliseconds */
                    connection.setConnectTimeout(requestConnTimeOverwifi);/* milliseconds */
                } else {
                    Log.d(TAG, "Post request - Set Timeout Time for Cellular.");
                    connection.setReadTimeout(requestReadTimeOverCellular);/* milliseconds */
                    connection.setConnectTimeout(requestConnTimeOverCellular);/* milliseconds */
                }

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty(contentTypeHeader, contentTypeValue);
                connection.setRequestProperty(connectionTypeHeader, connectionTypeValue);
                if (!TextUtils.isEmpty(data)) {
                    byte[] postData = data.getBytes(StandardCharsets.ISO_8859_1);
                    OsCompatibility.setFixedLengthMode(connection, postData);
                    connection.getOutputStream().write(postData);
                }
            } catch (Exception e) {
                Log.w(TAG, "Unable to set parameters for Http Post Request. " + e);
            }
        }
    }


    /**
     * Returns "" for a null stream, the full text on success, and null after a read failure. The
     * failure is reported through httpInputStreamIOException first, so callers take null to mean
     * already reported. Both the reader and the stream are closed only on success.
     */
    private String getStringFromStream(InputStream inputStream) {

        String response = "";
        if (inputStream != null) {
            try {
                InputStreamReader in = new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1);
                StringBuilder data = new StringBuilder();
                char[] buff = new char[1024];
                int count;
                while ((count = in.read(buff)) != -1) {
                    data.append(buff, 0, count);
                }
                response = data.toString();
                in.close();
                inputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "GetString from response - Exception = " + e);
                workHandler.httpInputStreamIOException(this.fileId);
                response = null;
            }
        }
        return response;
    }

    /**
     * Escapes every '&' so the XML parser accepts it, for example "A & B" becomes "A &amp; B".
     */
    private String replaceSpecialChar(String response) {
        // The contains check only avoids building a new string; with no '&' the input is returned
        // unchanged.
        if (response.contains("&")) {
            response = response.replace("&", "&amp;");
        }
        return response;
    }
}
