/*
 * Collects analytics events from the host app, batches them into numbered event files and uploads
 * those files to a configured server. LogEvent turns each event into a URL-encoded JSON fragment
 * and keeps it in an in-memory linked list, counting its bytes against a memory budget. Update is
 * meant to be called repeatedly while a session is running. Each call advances the clock, applies
 * any pending limits, decides whether memory should be flushed to files and files to the server,
 * and then reports a status code. Files form a fixed-size ring of slots in the app cache folder,
 * tracked by parallel size, full and pending arrays. A slot is posted gzip-compressed either
 * through an HttpPostTask or by a blocking HttpURLConnection request. All state is static, and
 * StartSession must succeed before events are accepted.
 */
package org.nordemex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.net.URLCodec;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every field static, so one metrics pipeline exists per class loader and every method reads
 * and writes the same shared state without locking.
 */
public class NmgMetrics {
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_ASSERT = false;
    private static final boolean DEBUG_COMPRESSION_DISABLED = false;
    private static final boolean DEBUG_LOG_DEV = false;
    private static final boolean DEBUG_LOG_ENABLED = false;
    private static final boolean DEBUG_LOG_VERBOSE = false;
    private static final boolean DEBUG_PERCENT_ENCODING_DISABLED = false;
    private static final boolean DEBUG_RETAIN_SERVER_FLUSH_EVENTS = false;
    /**
     * Bounds how long StartSynchronousSendThread blocks its caller: 5 seconds becomes 5000 ms,
     * checked in 100 ms sleeps, so at most 50 polls.
     */
    private static final int DEFAULT_APP_BACKGROUND_TIMEOUT_SECONDS = 5;
    /**
     * Multiplied by 1000 and passed to setConnectTimeout in the synchronous flush, so 20 becomes a
     * 20000 ms connect timeout.
     */
    private static final int DEFAULT_HTTP_TIMEOUT_SECONDS = 20;
    /**
     * Equals 131072 + 8192, so with default limits the file-size threshold is below the memory
     * budget and UpdateAutoFlush triggers a file flush once 131072 buffered bytes are reached.
     */
    private static final int DEFAULT_MAX_MEMORY_USAGE = 139264;
    /**
     * Slot count of the file ring; slots run from 0 to 127 and each maps to one file name through
     * GetFilenameFromIndex.
     */
    private static final int DEFAULT_MAX_STORAGE_FILES = 128;
    /**
     * Minimum count of full stored files that UpdateAutoFlush requires before it signals an
     * automatic server flush on the matching network type.
     */
    private static final int DEFAULT_MAX_STORAGE_FILES_WIFI = 1;
    private static final int DEFAULT_MAX_STORAGE_FILES_WWAN = 1;
    /**
     * 128 × 1024 bytes; a slot is marked full once its recorded size reaches this value, or
     * reaches the initial size while no file is stored yet.
     */
    private static final int DEFAULT_MAX_STORAGE_FILE_SIZE = 131072;
    private static final double DEFAULT_SERVER_FLUSH_RETRY_TIME = 300.0;
    /**
     * Slack per 1024-byte unit added to the write buffer in FlushFromMemoryToFile (numUnits << 8
     * is numUnits × 256), so the event that pushes a file past its limit still fits.
     */
    private static final int EVENTS_WRITE_FILE_BUFFER_PADDING = 256;
    private static final int EVENTS_WRITE_FILE_UNIT_SIZE = 1024;
    public static final int FLUSH_TYPE_SERVER = 1;
    public static final int FLUSH_TYPE_STORAGE = 0;
    /**
     * Sentinel for s_currentHTTPPostFileIndex meaning no asynchronous post is in flight.
     */
    private static final int INVALID_INDEX = -1;
    /**
     * Upper bound for the memory budget in SetSystemParams, 1048576 + 1024 bytes; the MIN_/MAX_
     * pairs below are the bounds passed to Utils.clamp there.
     */
    private static final int MAX_MEMORY_USAGE = 1049600;
    private static final int MAX_STORAGE_FILES = 16384;
    private static final int MAX_STORAGE_FILE_SIZE = 1048576;
    private static final int MIN_MEMORY_USAGE = 512;
    private static final int MIN_STORAGE_FILES = 4;
    private static final int MIN_STORAGE_FILE_SIZE = 256;
    /**
     * Selectors accepted only by SetMinimumNumberOfStorageFilesBeforeServerFlush; they are not the
     * values held in s_networkReachStatus.
     */
    public static final int NETWORK_WIFI = 0;
    public static final int NETWORK_WWAN = 1;
    private static final int NUM_SYNCH_SERVER_FLUSH_ATTEMPTS = 1;
    private static final String PROTOCOL_VERSION = "2";
    /**
     * Index into the flushReasons array in GetLineProtocol (0 auto, 1 manual, 2 app-background, 3
     * app-terminate); COUNT equals that array's length and INVALID must never reach the lookup.
     */
    public static final int SERVER_FLUSH_REASON_AUTO = 0;
    public static final int SERVER_FLUSH_REASON_BACKGROUND = 2;
    public static final int SERVER_FLUSH_REASON_COUNT = 4;
    public static final int SERVER_FLUSH_REASON_INVALID = -1;
    public static final int SERVER_FLUSH_REASON_MANUAL = 1;
    public static final int SERVER_FLUSH_REASON_TERMINATE = 3;
    /**
     * Codes returned by Update; UpdateStatus picks among the last four and Update returns
     * NO_SESSION when no session is running.
     */
    public static final int STATUS_NO_NETWORK = 1;
    public static final int STATUS_NO_SESSION = 0;
    public static final int STATUS_OFFLINE = 2;
    public static final int STATUS_OK = 3;
    public static final int STATUS_REFRESH_PORTAL = 4;
    /**
     * Combined by GetFilenameFromIndex into names such as nm-metrics-07.evt inside the
     * STORAGE_FOLDER_NAME folder under the cache root.
     */
    private static final String STORAGE_FILENAME_EXTENSION = ".evt";
    private static final String STORAGE_FILENAME_PREFIX = "nm-metrics-";
    private static final String STORAGE_FOLDER_NAME = "NmgMetrics";
    private static final String STORAGE_RETAIN_FOLDER_NAME = "retain";
    private static final String TAG = "NmgMetrics::";
    private static NetworkReachDelegate s_networkReachDelegate;
    private static MetricsTime s_time;
    private static boolean s_hasNativeLogImplementation = true;
    private static boolean s_initialised = false;
    private static boolean s_sessionStarted = false;
    private static boolean s_sessionRestarted = false;
    private static boolean s_signalUpdateReachability = false;
    private static boolean s_signalUpdateSysParams = false;
    /**
     * Set by FlushEvents and by the auto-flush checks, consumed and cleared by the next
     * UpdateAutoFlush, so a flush request takes effect only on a later Update.
     */
    static boolean s_signalFileFlush = false;
    static boolean s_signalServerFlush = false;
    /**
     * Records a server flush that RestartSession could not start because a synchronous send thread
     * was alive; UpdateAutoFlush turns it into a normal server-flush signal once that thread is
     * gone.
     */
    private static boolean s_signalRecoverServerFlush = false;
    static boolean s_flushOnBackground = true;
    static boolean s_flushOnTerminate = true;
    /**
     * When true, WriteToMemory rejects any event that would push usage past s_maxMemoryUsageBytes;
     * when false, usage may overshoot by one event.
     */
    private static boolean s_hardMemoryLimitEnabled = false;
    static boolean s_autoFlushEnabled = true;
    /**
     * Lets DetermineCurrentFileIndex reuse a full slot by truncating its file once every slot is
     * in use; when false, new writes are refused instead.
     */
    private static boolean s_allowOverwriteStorageFiles = true;
    private static boolean s_forceRefreshPortal = false;
    /**
     * Session start and end in whole seconds since the epoch; an end time of 0 means the session
     * is open, and GetPrefixJSONString and the synchronous suffix include sessionEndTime only when
     * it is positive.
     */
    private static long s_sessionStartTime = 0L;
    private static long s_sessionEndTime = 0L;
    /**
     * Number of slots that hold a written file; raised inside FlushFromMemoryToFile when a new,
     * non-overwritten slot is written, lowered when a synchronous flush is confirmed.
     */
    static int s_storedFileCount = 0;
    private static int s_currentFileIndex = 0;
    /**
     * Sum of the encoded lengths of events still in the list; WriteToMemory adds each accepted
     * event's length and FlushFromMemoryToFile subtracts it once the event is copied to a file
     * buffer.
     */
    private static int s_currentMemoryUsageBytes = 0;
    /**
     * Slot whose contents the asynchronous HttpPostTask is sending; while not INVALID_INDEX,
     * FlushFromFileToServer starts nothing and the synchronous flush skips this slot.
     */
    static int s_currentHTTPPostFileIndex = INVALID_INDEX;
    static int s_maxNumStorageFiles = DEFAULT_MAX_STORAGE_FILES;
    private static int s_maxFileSizeBytes = DEFAULT_MAX_STORAGE_FILE_SIZE;
    private static int s_maxFileSizeBytesInitial = DEFAULT_MAX_STORAGE_FILE_SIZE;
    private static int s_maxMemoryUsageBytes = DEFAULT_MAX_MEMORY_USAGE;
    static int s_httpTimeoutSeconds = DEFAULT_HTTP_TIMEOUT_SECONDS;
    private static int s_appBackgroundTimeoutSeconds = DEFAULT_APP_BACKGROUND_TIMEOUT_SECONDS;
    private static int s_maxStorageFilesWWAN = DEFAULT_MAX_STORAGE_FILES_WWAN;
    private static int s_maxStorageFilesWIFI = DEFAULT_MAX_STORAGE_FILES_WIFI;
    /**
     * Limits staged by SetSystemParams during a session and copied into the live fields by
     * UpdateSysParams while s_signalUpdateSysParams is set.
     */
    private static int s_newMaxNumFiles = 0;
    private static int s_newMaxFileSize = 0;
    private static int s_newMaxMemUsage = 0;
    private static int s_newMaxFileSizeInit = 0;
    /**
     * Parallel per-slot arrays, each of length s_maxNumStorageFiles: recorded bytes, full flag and
     * marked-for-upload flag. They are allocated in Initialise and replaced together in
     * UpdateSysParams.
     */
    static int[] s_storedFileSizes = null;
    static boolean[] s_storedFileFull = null;
    static boolean[] s_storedFilesPendingServerFlush = null;
    /**
     * While true, MarkFilesForServerFlush keeps the existing marks and the synchronous flush
     * refuses to run.
     */
    static boolean s_queuedServerFlush = false;
    private static int s_metricsEventListSize = 0;
    /**
     * Head of a singly linked list of buffered events, newest first; s_metricsEventListSize counts
     * its nodes.
     */
    private static MetricsEvent s_metricsEventList = null;
    private static String s_cacheFolderPath = null;
    private static String s_cacheRetainFolderPath = null;
    private static String s_preSharedKey = null;
    private static String s_productKey = null;
    private static String s_productVersion = null;
    private static String s_nmCoreId = null;
    private static URL s_url = null;
    private static String s_portalTimestamp = null;
    private static HttpURLConnection s_httpConnection = null;
    private static Thread s_synchronousSendThread = null;
    static HttpPostTask s_httpPostDelegate = null;
    private static NetworkReach s_networkReach = null;
    /**
     * Zero means no network: the flush paths refuse to send and UpdateReachability only rebuilds
     * the monitor in that state; 1 is reported as wifi and 2 selects the WWAN file threshold.
     */
    static int s_networkReachStatus = 0;
    /**
     * Consumed and reset to INVALID by GetLineProtocol, so every server flush must set a reason
     * before building its request line.
     */
    static int s_serverFlushReason = SERVER_FLUSH_REASON_INVALID;
    /**
     * Counted down by the frame delta in UpdateAutoFlush; an automatic server flush is considered
     * only while it is at or below zero.
     */
    static double s_serverFlushTimer = 0.0;
    static double s_serverFlushRetryTime = DEFAULT_SERVER_FLUSH_RETRY_TIME;
    private static BroadcastReceiver s_appLostFocusListener = null;
    private static BroadcastReceiver s_appGainFocusListener = null;
    private static BroadcastReceiver s_appTerminateListener = null;
    /**
     * Incremented on every GetRetainFilenameFromIndex call, so successive retain names for the
     * same slot and session differ.
     */
    private static long s_retainFlushId = 0L;
    /**
     * Handed out by the onApp* accessors only while the matching broadcast receiver is registered.
     */
    static Runnable s_appGainFocusRunnable = new AppGainFocusRunnable();
    static Runnable s_appLostFocusRunnable = new AppLostFocusRunnable();
    static Runnable s_appTerminateRunnable = new AppTerminateRunnable();

    /**
     * The body is empty, but Java still evaluates the argument, so side effects written inside an
     * ASSERT call (such as the ++s_storedFileCount in FlushFromMemoryToFile) always run.
     */
    static void ASSERT(boolean condition) {}

    /**
     * Costs O(1) per event. Because FlushFromMemoryToFile walks from the head, events reach a file
     * in reverse logging order.
     */
    private static void AddToMetricsEventList(MetricsEvent event) {
        // New events are pushed onto the head of the list
        event.next = s_metricsEventList;
        s_metricsEventList = event;
        s_metricsEventListSize++;
    }

    /**
     * Builds {"event":"name","parameters":{"k":"v",...,"timestamp":"<seconds>"}} as UTF-8 bytes.
     * Each parameter ends with a comma, and the timestamp entry always closes the object, so no
     * trailing comma is left. Values come from Bundle.getString, so a non-string value becomes
     * null and is written as the quoted text "null". The bytes are then form-URL-encoded so they
     * can be embedded in the events= field of the POST body. If any step throws, data stays null.
     */
    private static MetricsEvent CreateMetricsEvent(String eventName, Bundle bundle) {
        byte[] jsonBytes = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] header = ("{\"event\":" + JSONObject.quote(String.valueOf(eventName)) + ",\"parameters\":{")
                    .getBytes("UTF-8");
            stream.write(header, 0, header.length);
            for (String key : bundle.keySet()) {
                byte[] parameter = (JSONObject.quote(String.valueOf(key)) + ":"
                        + JSONObject.quote(String.valueOf(bundle.getString(key))) + ",").getBytes("UTF-8");
                stream.write(parameter, 0, parameter.length);
            }
            byte[] footer = ("\"timestamp\":\"" + System.currentTimeMillis() / 1000L + "\"}}").getBytes("UTF-8");
            stream.write(footer, 0, footer.length);
            try {
                stream.flush();
                stream.close();
                jsonBytes = stream.toByteArray();
            } catch (IOException e) {}
        } catch (UnsupportedEncodingException e) {}
        MetricsEvent event = new MetricsEvent();
        event.data = null;
        event.next = null;
        if (jsonBytes != null) {
            try {
                new URLCodec();
                // With a null safe-character set, URLCodec.encodeUrl uses the www-form set, so
                // spaces become '+' and quotes, braces and commas become %XX escapes, leaving pure
                // ASCII.
                byte[] encoded = URLCodec.encodeUrl(null, jsonBytes);
                event.data = new String(encoded, "UTF-8");
            } catch (UnsupportedEncodingException e) {}
        }
        return event;
    }

    /**
     * Undoes Initialise. It drops the event list and slot arrays, unregisters the three broadcast
     * receivers, cancels any asynchronous post and stops the reachability monitor. It leaves
     * s_sessionStarted and s_initialised as they are.
     */
    private static boolean Deinitialise() {
        MetricsEvent next;
        for (MetricsEvent event = s_metricsEventList; event != null; event = next) {
            next = event.next;
            DestroyMetricsEvent(event);
        }
        s_metricsEventList = null;
        s_metricsEventListSize = 0;
        s_storedFileSizes = null;
        s_storedFilesPendingServerFlush = null;
        s_storedFileFull = null;
        Activity activity = NmgJNIPlugin.GetActivity();
        activity.unregisterReceiver(s_appLostFocusListener);
        activity.unregisterReceiver(s_appGainFocusListener);
        activity.unregisterReceiver(s_appTerminateListener);
        s_appLostFocusListener = null;
        s_appGainFocusListener = null;
        s_appTerminateListener = null;
        if (s_httpPostDelegate != null) {
            s_httpPostDelegate.cancel(true);
            s_httpPostDelegate = null;
        }
        s_httpConnection = null;
        if (s_networkReach != null) {
            s_networkReach.stop(NmgJNIPlugin.GetActivity());
            s_networkReach = null;
        }
        s_url = null;
        s_networkReachStatus = 0;
        return true;
    }

    /**
     * Returns false both when the file is missing and when deletion fails.
     */
    static boolean DeleteFile(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }

    private static void DestroyMetricsEvent(MetricsEvent event) {
        event.data = null;
    }

    /**
     * Chooses the slot the next events go into. The current slot is kept while it is neither full
     * nor marked for upload. Otherwise the search moves forward around the ring, skipping marked
     * slots, and gives up with null once the attempt count reaches s_maxNumStorageFiles. Example
     * with 4 slots: current 1 is full, slot 2 is marked and slot 3 is empty, so index goes 2 then
     * 3, and slot 3 is returned as a new file with no overwrite.
     */
    private static MetricsFileInfo DetermineCurrentFileIndex() {
        int index = s_currentFileIndex;
        boolean overwrite;
        if (s_storedFileFull[index] || s_storedFilesPendingServerFlush[index]) {
            index = (index + 1) % s_maxNumStorageFiles;
            int attempts = 0;
            // Skip files that are locked for a server flush
            while (s_storedFilesPendingServerFlush[index]) {
                index++;
                index %= s_maxNumStorageFiles;
                if (attempts >= s_maxNumStorageFiles) {
                    LOG_ERROR("SDK Warning: Cannot write to file. Maximum storage files locked for server flush");
                    return null;
                }
                attempts++;
            }
            if (s_storedFileFull[index]) {
                if (!s_allowOverwriteStorageFiles) {
                    LOG_ERROR("SDK Warning: Cannot write to file. Maximum storage files limit reached");
                    return null;
                }
                LOG_ERROR("SDK Warning: Overwriting older file. Maximum storage files limit reached");
                // Clearing size and full makes the reused slot look empty, so isNewFile is true
                // and the first event gets a session header. Because overwrite is true,
                // WriteToFile truncates the file and the stored-file count is not raised again.
                s_storedFileSizes[index] = 0;
                s_storedFileFull[index] = false;
                overwrite = true;
            } else {
                overwrite = false;
            }
        } else {
            overwrite = false;
        }
        MetricsFileInfo fileInfo = new MetricsFileInfo();
        fileInfo.isNewFile = s_storedFileSizes[index] == 0;
        fileInfo.index = index;
        fileInfo.overwrite = overwrite;
        return fileInfo;
    }

    /**
     * Cancels any asynchronous post first, so its slot stops being reserved. The end time is set
     * before FlushFromMemoryToFile, so a header written for a fresh file during that flush already
     * carries sessionEndTime. Clearing s_sessionStarted makes Update return STATUS_NO_SESSION and
     * makes later events go through the main-looper path in LogEvent.
     */
    static boolean EndSession() {
        if (s_currentHTTPPostFileIndex != INVALID_INDEX) {
            if (s_httpPostDelegate != null) {
                s_httpPostDelegate.cancel(true);
                s_httpPostDelegate = null;
            }
            s_currentHTTPPostFileIndex = INVALID_INDEX;
        }
        s_sessionEndTime = System.currentTimeMillis() / 1000L;
        LOG_ERROR("Session Ended");
        FlushFromMemoryToFile();
        s_sessionStartTime = 0L;
        s_sessionStarted = false;
        return true;
    }

    /**
     * Only raises a signal; the actual flush runs in UpdateAutoFlush on the next Update, and only
     * while a session is running.
     */
    public static void FlushEvents(int flushType) {
        switch (flushType) {
            case FLUSH_TYPE_STORAGE:
                SignalFileFlush();
                break;
            case FLUSH_TYPE_SERVER:
                SignalServerFlush();
                break;
            default:
                LOG_ERROR("Warning: FlushEvents: Invalid flushType [" + flushType + "]. Ignoring.");
                break;
        }
    }

    /**
     * Starts an asynchronous upload of at most one slot, the lowest-numbered one marked for
     * upload, and returns 1 when a post was started. It refuses while a synchronous send thread is
     * alive, while the network status is 0, while no request line can be built, while no files are
     * stored, or while another post is in flight.
     */
    private static int FlushFromFileToServer() {
        int result = 0;
        if (s_synchronousSendThread != null && s_synchronousSendThread.isAlive()) {
            LOG_ERROR("Warning: Server flush ignored. Background server flush still in progress");
        } else if (s_networkReachStatus == 0) {
            LOG_ERROR("Warning: Server flush failed. Network unavailable");
        } else {
            // Reads and resets s_serverFlushReason even when no file ends up being sent.
            String lineProtocol = GetLineProtocol();
            if (lineProtocol != null && lineProtocol.length() > 0) {
                if (s_storedFileCount > 0 && s_currentHTTPPostFileIndex == INVALID_INDEX) {
                    for (int index = 0; index < s_maxNumStorageFiles; index++) {
                        if (s_storedFilesPendingServerFlush[index]) {
                            String filename = GetFilenameFromIndex(index);
                            File file = new File(filename);
                            if (file.exists()) {
                                byte[] fileData = null;
                                try {
                                    FileInputStream stream = new FileInputStream(file);
                                    FileChannel channel = stream.getChannel();
                                    // The file is memory-mapped, decoded with the platform charset
                                    // and re-encoded as US-ASCII. Files hold only URL-encoded
                                    // text, so this produces the same bytes, while any non-ASCII
                                    // character would become '?'.
                                    MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0L,
                                            channel.size());
                                    fileData = Charset.defaultCharset().decode(buffer).toString().getBytes("US-ASCII");
                                    stream.close();
                                } catch (FileNotFoundException e) {} catch (IOException e) {}
                                ASSERT(fileData != null);
                                int fileLength = fileData.length;
                                int protocolLength = lineProtocol.length();
                                // The 9 + 4 accounts for the thirteen bytes written at
                                // totalLength-13 through totalLength-1. The array has one more
                                // byte for a trailing zero. Example: a 200-byte request line and a
                                // 1000-byte file give totalLength 1213 and a 1214-byte array.
                                int totalLength = protocolLength + fileLength + 9 + 4;
                                byte[] postData = new byte[totalLength + 1];
                                try {
                                    byte[] protocolBytes = lineProtocol.getBytes("US-ASCII");
                                    ASSERT(protocolBytes.length == protocolLength);
                                    System.arraycopy(protocolBytes, 0, postData, 0, protocolLength);
                                    System.arraycopy(fileData, 0, postData, protocolLength, fileLength);
                                    // This zero sits at protocolLength + fileLength, which equals
                                    // totalLength - 13, so the first trailing byte written below
                                    // replaces it.
                                    postData[protocolLength + fileLength] = 0;
                                } catch (UnsupportedEncodingException e) {}
                                // Append the URL-encoded "]}]" terminator followed by "&a=1"
                                postData[totalLength - 13] = 37;
                                postData[totalLength - 12] = 53;
                                postData[totalLength - 11] = 68;
                                postData[totalLength - 10] = 37;
                                postData[totalLength - 9] = 55;
                                postData[totalLength - 8] = 68;
                                postData[totalLength - 7] = 37;
                                postData[totalLength - 6] = 53;
                                postData[totalLength - 5] = 68;
                                postData[totalLength - 4] = 38;
                                postData[totalLength - 3] = 97;
                                postData[totalLength - 2] = 61;
                                postData[totalLength - 1] = 49;
                                postData[totalLength] = 0;
                                // The whole array, including its final zero byte, is
                                // gzip-compressed, and the compressed bytes replace postData.
                                try {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream(postData.length);
                                    GZIPOutputStream gzipStream = new GZIPOutputStream(stream);
                                    gzipStream.write(postData);
                                    gzipStream.finish();
                                    gzipStream.close();
                                    postData = stream.toByteArray();
                                    stream.close();
                                } catch (IOException e) {}
                                if (s_httpPostDelegate != null) {
                                    s_httpPostDelegate.cancel(true);
                                    s_httpPostDelegate = null;
                                }
                                // Any previous task was cancelled just above, so at most one
                                // HttpPostTask is referenced; it receives the activity, target URL
                                // and compressed body.
                                s_httpPostDelegate = new HttpPostTask();
                                s_httpPostDelegate.execute(NmgJNIPlugin.GetActivity(), s_url, postData);
                                // Reserves the slot so later calls start nothing until
                                // s_currentHTTPPostFileIndex returns to INVALID_INDEX. EndSession,
                                // RestartSession and UpdateSysParams reset it in the code shown
                                // here.
                                s_currentHTTPPostFileIndex = index;
                                s_storedFilesPendingServerFlush[index] = true;
                                // The first count in the message is fixed at 1, because only one
                                // file is sent per call.
                                LOG_ERROR(String.format("Flushing %d/%d file(s) to server", 1,
                                        GetNumberOfFilesPendingServerFlush()));
                                return 1;
                            }
                        }
                    }
                }
            } else {
                LOG_ERROR("Warning: Server flush failed. No line protocol");
            }
        }
        return result;
    }

    /**
     * Sends one slot over a blocking HttpURLConnection, so it must run off the main thread. The
     * slot is the lowest-numbered one with data that is not reserved by the asynchronous post. The
     * slot is cleared and its file deleted only after a 200 response whose JSON validates with
     * dataReceived true. The result is 1 whenever the request completes without an IOException,
     * whatever the status code; it is 0 when the request fails or nothing was sent.
     */
    static int FlushFromFileToServerSynchronous() {
        int result = 0;
        if (s_networkReachStatus == 0) {
            LOG_ERROR("Server flush (SYNCH) failed. Network unavailable");
        } else if (s_queuedServerFlush) {
            LOG_ERROR("Server flush (SYNCH) failed. Server flush already in progress");
        } else {
            String lineProtocol = GetLineProtocol();
            if (lineProtocol != null && lineProtocol.length() > 0) {
                if (s_storedFileCount > 0) {
                    for (int index = 0; index < s_maxNumStorageFiles; index++) {
                        if (s_storedFileSizes[index] > 0 && s_currentHTTPPostFileIndex != index) {
                            String filename = GetFilenameFromIndex(index);
                            File file = new File(filename);
                            if (file.exists()) {
                                byte[] fileData = null;
                                try {
                                    FileInputStream stream = new FileInputStream(file);
                                    FileChannel channel = stream.getChannel();
                                    MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0L,
                                            channel.size());
                                    fileData = Charset.defaultCharset().decode(buffer).toString().getBytes("US-ASCII");
                                    stream.close();
                                } catch (FileNotFoundException e) {} catch (IOException e) {}
                                ASSERT(fileData != null);
                                // The suffix closes the events array and session object that the
                                // file left open. If the session has ended, sessionEndTime is
                                // included, e.g. ],"sessionEndTime":1234}] for end time 1234. The
                                // suffix is then URL-encoded like the rest of the body.
                                String suffix = new String("");
                                if (s_sessionEndTime > 0L) {
                                    suffix = suffix + "],\"sessionEndTime\":" + s_sessionEndTime + "}]";
                                } else {
                                    suffix = suffix + "]}]";
                                }
                                URLCodec codec = new URLCodec();
                                try {
                                    suffix = codec.encode(suffix, "UTF-8");
                                } catch (UnsupportedEncodingException e) {}
                                int fileLength = fileData.length;
                                int protocolLength = lineProtocol.length();
                                int flagLength = "&a=1".length();
                                int suffixLength = suffix.length();
                                // The layout is request line, file bytes, encoded suffix, then the
                                // flag and a final zero. The zero written at offset is immediately
                                // covered by the suffix copy that starts at the same position.
                                byte[] postData = new byte[protocolLength + fileLength + suffixLength + flagLength + 1];
                                try {
                                    byte[] protocolBytes = lineProtocol.getBytes("US-ASCII");
                                    ASSERT(protocolBytes.length == protocolLength);
                                    System.arraycopy(protocolBytes, 0, postData, 0, protocolLength);
                                    System.arraycopy(fileData, 0, postData, protocolLength, fileLength);
                                    int offset = protocolLength + fileLength;
                                    postData[offset] = 0;
                                    byte[] suffixBytes = suffix.getBytes("US-ASCII");
                                    ASSERT(suffixBytes.length == suffixLength);
                                    System.arraycopy(suffixBytes, 0, postData, offset, suffixLength);
                                    offset += suffixLength;
                                    byte[] flagBytes = "&a=1".getBytes("US-ASCII");
                                    ASSERT(flagBytes.length == flagLength);
                                    System.arraycopy(flagBytes, 0, postData, offset, flagLength);
                                    postData[offset + flagLength] = 0;
                                } catch (UnsupportedEncodingException e) {}
                                try {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream(postData.length);
                                    GZIPOutputStream gzipStream = new GZIPOutputStream(stream);
                                    gzipStream.write(postData);
                                    gzipStream.finish();
                                    gzipStream.close();
                                    postData = stream.toByteArray();
                                    stream.close();
                                } catch (IOException e) {}
                                if (s_httpPostDelegate != null) {
                                    s_httpPostDelegate.cancel(true);
                                    s_httpPostDelegate = null;
                                }
                                try {
                                    // The body is announced as form-encoded with gzip content
                                    // encoding. This matches the request line, which is key=value
                                    // pairs ending in events=, followed by the URL-encoded file.
                                    s_httpConnection = (HttpURLConnection) s_url.openConnection();
                                    s_httpConnection.setRequestMethod("POST");
                                    s_httpConnection.setRequestProperty("Content-Type",
                                            "application/x-www-form-urlencoded");
                                    s_httpConnection.setRequestProperty("Content-Encoding", "gzip");
                                    s_httpConnection.setDoOutput(true);
                                    s_httpConnection.setConnectTimeout(s_httpTimeoutSeconds * 1000);
                                    OutputStream outputStream = s_httpConnection.getOutputStream();
                                    if (outputStream != null) {
                                        outputStream.write(postData);
                                        outputStream.flush();
                                        outputStream.close();
                                    }
                                    LOG_ERROR(String.format("Flushing (SYNCH) %d file(s) to server", 1));
                                    int responseCode = s_httpConnection.getResponseCode();
                                    if (responseCode == 200) {
                                        StringBuilder builder = new StringBuilder();
                                        try {
                                            InputStream inputStream = s_httpConnection.getInputStream();
                                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                                            String line;
                                            while ((line = reader.readLine()) != null) {
                                                builder.append(line);
                                            }
                                            inputStream.close();
                                        } catch (IOException e) {}
                                        String response = builder.toString();
                                        if (response != null && response.length() > 0) {
                                            MetricsValidation validation = ValidateMetricsResponse(response);
                                            if (validation != null && validation.dataReceived) {
                                                // Slot bookkeeping is undone before the file is
                                                // deleted, so a failed delete still leaves the slot
                                                // counted as empty; the pending flag is not touched
                                                // here.
                                                s_storedFileSizes[index] = 0;
                                                s_storedFileFull[index] = false;
                                                s_storedFileCount--;
                                                ASSERT(s_storedFileCount >= 0
                                                        && s_storedFileCount <= s_maxNumStorageFiles);
                                                DeleteFile(filename);
                                                LOG_ERROR("File Flushed (SYNCH)");
                                            }
                                        } else {
                                            LOG_ERROR("SDK Error: Received empty response data from Metrics Service");
                                        }
                                    } else {
                                        LOG_ERROR(String.format("SDK Error: HTTP POST (SYNCH) failed: Server Response Status Code [%d]",
                                                responseCode));
                                    }
                                    result = 1;
                                } catch (IOException e) {
                                    result = 0;
                                } finally {
                                    if (s_httpConnection != null) {
                                        s_httpConnection.disconnect();
                                        s_httpConnection = null;
                                    }
                                }
                                // Only one file is sent per synchronous flush
                                return result;
                            }
                        }
                    }
                }
            } else {
                LOG_ERROR("Server flush (SYNCH) failed. No line protocol");
            }
        }
        return result;
    }

    /**
     * Moves buffered events into slot files and returns how many were saved. Events are copied
     * into one buffer per slot. Each event's prefix depends on whether that slot's recorded size
     * is still zero, so only the first event of an empty slot gets the opening session header and
     * later ones get a separator. A slot is written when it becomes full with events still
     * waiting, or when the list runs out. If no slot is available at the start, nothing is removed
     * and the events stay in memory.
     */
    private static int FlushFromMemoryToFile() {
        int numEventsSaved = 0;
        if (s_metricsEventListSize > 0) {
            MetricsFileInfo fileInfo = DetermineCurrentFileIndex();
            if (fileInfo != null) {
                s_currentFileIndex = fileInfo.index;
                boolean isNewFile = fileInfo.isNewFile;
                boolean overwrite = fileInfo.overwrite;
                // Sizes the buffer as the file limit plus 256 bytes per 1024-byte unit. Example: a
                // 131072-byte limit gives 128 units and a 163840-byte buffer. A 256-byte limit
                // gives max(1, 0) = 1 unit and a 512-byte buffer.
                int numUnits = Math.max(1, s_maxFileSizeBytes / EVENTS_WRITE_FILE_UNIT_SIZE);
                int bufferSize = s_maxFileSizeBytes + (numUnits << 8);
                byte[] buffer = new byte[bufferSize];
                MetricsEvent event = s_metricsEventList;
                int bytesToWrite = 0;
                int writeOffset = 0;
                numEventsSaved = 0;
                int numFilesWritten = 0;
                int bufferLimit = bufferSize;
                while (event != null) {
                    MetricsEvent next = event.next;
                    String prefix = GetPrefixJSONString(s_storedFileSizes[s_currentFileIndex] == 0);
                    String eventData = event.data;
                    byte[] prefixBytes = null;
                    byte[] eventBytes = null;
                    int prefixLength = 0;
                    int eventLength = 0;
                    try {
                        prefixBytes = prefix.getBytes("US-ASCII");
                        eventBytes = eventData.getBytes("US-ASCII");
                        prefixLength = prefixBytes.length;
                        eventLength = eventBytes.length;
                    } catch (UnsupportedEncodingException e) {}
                    // Both copies are bounds-checked against the buffer, so an entry that does not
                    // fit returns 0 instead of overrunning the array; WriteToFile is not called on
                    // that path.
                    if (writeOffset + prefixLength <= bufferLimit) {
                        System.arraycopy(prefixBytes, 0, buffer, writeOffset, prefixLength);
                        int eventOffset = writeOffset + prefixLength;
                        if (eventOffset + eventLength <= bufferLimit) {
                            System.arraycopy(eventBytes, 0, buffer, eventOffset, eventLength);
                            writeOffset = eventOffset + eventLength;
                            bytesToWrite = prefixLength + eventLength + bytesToWrite;
                            // The slot size counts prefix and event bytes, but memory usage drops
                            // only by the event length, because prefixes were never counted when
                            // the event was logged.
                            s_storedFileSizes[s_currentFileIndex] = prefixLength + eventLength
                                    + s_storedFileSizes[s_currentFileIndex];
                            s_currentMemoryUsageBytes -= eventLength;
                            // While no file is stored yet, the smaller initial limit applies. The
                            // count only rises when a buffer is written, so every event in the
                            // first buffer of a fresh store is judged against the initial limit.
                            int maxFileSize = s_storedFileCount == 0 ? s_maxFileSizeBytesInitial : s_maxFileSizeBytes;
                            s_storedFileFull[s_currentFileIndex] = s_storedFileSizes[s_currentFileIndex] >= maxFileSize;
                            numEventsSaved++;
                            // The processed event is always the current head, because events are
                            // handled from the head and each is unlinked once copied, so this
                            // removal takes O(1).
                            RemoveFromMetricsEventList(event);
                            DestroyMetricsEvent(event);
                            // Current file is full: write it out and move on to the next file
                            if (next != null && s_storedFileFull[s_currentFileIndex]) {
                                if (WriteToFile(buffer, bytesToWrite, GetFilenameFromIndex(s_currentFileIndex), overwrite)) {
                                    if (isNewFile && !overwrite) {
                                        // The stored-file count is raised inside the ASSERT
                                        // argument, so this call must stay even though ASSERT
                                        // itself does nothing; only new slots that were not
                                        // overwritten add to the count.
                                        ASSERT(++s_storedFileCount >= 0 && s_storedFileCount <= s_maxNumStorageFiles);
                                    }
                                    numFilesWritten++;
                                }
                                MetricsFileInfo nextFileInfo = DetermineCurrentFileIndex();
                                if (nextFileInfo == null) {
                                    LOG_ERROR(String.format("SDK Warning: FlushFromMemoryToFile: %d events ignored",
                                            s_metricsEventListSize - numEventsSaved));
                                    // Events from next onward were never unlinked, so they stay in
                                    // memory for a later flush.
                                    return numEventsSaved;
                                }
                                s_currentFileIndex = nextFileInfo.index;
                                isNewFile = nextFileInfo.isNewFile;
                                overwrite = nextFileInfo.overwrite;
                                // Only writeOffset and bytesToWrite matter for reuse, because
                                // WriteToFile writes exactly bytesToWrite bytes from index 0.
                                buffer[0] = 0;
                                writeOffset = 0;
                                bytesToWrite = 0;
                                bufferLimit = bufferSize;
                            }
                            event = next;
                            continue;
                        }
                        LOG_ERROR("SDK Error: FlushFromMemoryToFile: Failed to write [event] to events memory stream");
                        return 0;
                    }
                    LOG_ERROR("SDK Error: FlushFromMemoryToFile: Failed to write [prefix] to events memory stream");
                    return 0;
                }
                // After the loop the final, possibly partial, buffer is written. That slot remains
                // the current slot and later flushes append to it.
                if (WriteToFile(buffer, bytesToWrite, GetFilenameFromIndex(s_currentFileIndex), overwrite)) {
                    if (isNewFile && !overwrite) {
                        ASSERT(++s_storedFileCount >= 0 && s_storedFileCount <= s_maxNumStorageFiles);
                    }
                    numFilesWritten++;
                }
                LOG_ERROR(String.format("Saved %d events to %d file(s)", numEventsSaved,
                        numFilesWritten));
                return numEventsSaved;
            }
            LOG_ERROR(String.format("SDK Warning: FlushFromMemoryToFile: %d events ignored",
                    s_metricsEventListSize));
            numEventsSaved = 0;
        }
        return numEventsSaved;
    }

    private static boolean GetFileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Returns 0 for a missing path or a directory; InitStoredFilesParameters narrows the long to
     * int for the size array.
     */
    private static long GetFileSize(String path) {
        File file = new File(path);
        return file.exists() && file.isFile() ? file.length() : 0L;
    }

    /**
     * %02d pads to at least two digits, so index 7 gives nm-metrics-07.evt and index 123 gives
     * nm-metrics-123.evt.
     */
    static String GetFilenameFromIndex(int index) {
        return String.format("%s/%s%02d%s", s_cacheFolderPath, STORAGE_FILENAME_PREFIX, index,
                STORAGE_FILENAME_EXTENSION);
    }

    /**
     * Builds the form-encoded request line that precedes every uploaded file. Every value is
     * URL-encoded, and the line ends with events= so the file bytes become that field's value. It
     * returns null when no core id is set. s_serverFlushReason must be 0 to 3 on entry, because -1
     * indexes the array out of bounds and ASSERT does not stop it.
     */
    public static String GetLineProtocol() {
        String lineProtocol;
        if (s_nmCoreId != null && s_nmCoreId.length() > 0) {
            String protocolVersion = PROTOCOL_VERSION;
            // The hash covers core id, product key and pre-shared key concatenated in that order,
            // so changing any of them, or their order, changes securityHash.
            String securityHash = Utils.hash(s_nmCoreId + s_productKey + s_preSharedKey);
            // Integer division drops partial hours, so an offset of 19800 seconds gives 5,
            // formatted "+5", and -18000 gives "-5". The '+' sign is later encoded as %2B.
            String utcOffset = String.format("%+d", Utils.utcOffsetSeconds() / 3600L);
            String clientUtc = Long.toString(System.currentTimeMillis() / 1000L);
            String[] flushReasons = {"auto", "manual", "app-background", "app-terminate"};
            ASSERT(s_serverFlushReason != SERVER_FLUSH_REASON_INVALID);
            String flushReason = flushReasons[s_serverFlushReason];
            // The reason is consumed here, so a second request line needs a fresh reason.
            s_serverFlushReason = SERVER_FLUSH_REASON_INVALID;
            String networkType;
            // Only status 1 is reported as wifi; every other value, including 2, is sent as wwan.
            if (s_networkReachStatus == 1) {
                networkType = "wifi";
            } else {
                networkType = "wwan";
            }
            String maxFileSize = Integer.toString(s_maxFileSizeBytes);
            String maxMemUsage = Integer.toString(s_maxMemoryUsageBytes);
            String maxNumFiles = Integer.toString(s_maxNumStorageFiles);
            String initMaxFileSize = Integer.toString(s_maxFileSizeBytesInitial);
            String portalTimestamp;
            if (s_portalTimestamp != null) {
                portalTimestamp = s_portalTimestamp;
            } else {
                portalTimestamp = "";
            }
            String nmCoreId = new String(s_nmCoreId);
            // new String throws on null, so s_productKey and s_productVersion must already be set;
            // StartSession rejects an empty product key and Initialise sets the version.
            String productName = new String(s_productKey);
            String productVersion = new String(s_productVersion);
            URLCodec codec = new URLCodec();
            try {
                protocolVersion = codec.encode(PROTOCOL_VERSION, "UTF-8");
                nmCoreId = codec.encode(nmCoreId, "UTF-8");
                productName = codec.encode(productName, "UTF-8");
                productVersion = codec.encode(productVersion, "UTF-8");
                securityHash = codec.encode(securityHash, "UTF-8");
                clientUtc = codec.encode(clientUtc, "UTF-8");
                utcOffset = codec.encode(utcOffset, "UTF-8");
                flushReason = codec.encode(flushReason, "UTF-8");
                networkType = codec.encode(networkType, "UTF-8");
                maxNumFiles = codec.encode(maxNumFiles, "UTF-8");
                maxFileSize = codec.encode(maxFileSize, "UTF-8");
                maxMemUsage = codec.encode(maxMemUsage, "UTF-8");
                initMaxFileSize = codec.encode(initMaxFileSize, "UTF-8");
                portalTimestamp = codec.encode(portalTimestamp, "UTF-8");
            } catch (UnsupportedEncodingException e) {}
            lineProtocol = "protocolVersion=" + protocolVersion + "&nmCoreId=" + nmCoreId + "&productName=" + productName
                    + "&productVersion=" + productVersion + "&securityHash=" + securityHash + "&clientUtc=" + clientUtc
                    + "&utcOffset=" + utcOffset + "&flushReason=" + flushReason + "&networkType=" + networkType
                    + "&maxNumFiles=" + maxNumFiles + "&maxFileSize=" + maxFileSize + "&maxMemUsage=" + maxMemUsage
                    + "&initMaxFileSize=" + initMaxFileSize + "&portalTimestamp=" + portalTimestamp + "&events=";
        } else {
            LOG_ERROR("Warning: Invalid NM Core ID");
            lineProtocol = null;
        }
        return lineProtocol;
    }

    public static int GetMemoryUsage() {
        return s_currentMemoryUsageBytes;
    }

    public static int GetNumberOfEventsInMemory() {
        return s_metricsEventListSize;
    }

    /**
     * Walks every slot, so its cost grows with s_maxNumStorageFiles; the count includes a slot
     * that an asynchronous post is sending.
     */
    static int GetNumberOfFilesPendingServerFlush() {
        int count = 0;
        for (int index = 0; index < s_maxNumStorageFiles; index++) {
            if (s_storedFilesPendingServerFlush[index]) {
                count++;
            }
        }
        return count;
    }

    private static int GetNumberOfFullStoredFiles() {
        int count = 0;
        for (int index = 0; index < s_maxNumStorageFiles; index++) {
            if (s_storedFileFull[index]) {
                count++;
            }
        }
        return count;
    }

    public static int GetNumberOfStorageFiles() {
        return s_storedFileCount;
    }

    /**
     * Chooses the text written before an event. The separator is used inside a file of the current
     * session. When a restart is pending and the file already has data, the text closes the
     * previous session and opens a new one. For an empty file, it opens the outer array with a
     * session object. Example: an empty file with start time 100 and no end time gets
     * [{"sessionStartTime":100,"events":[ in URL-encoded form. Only the header branches clear
     * s_sessionRestarted, so a restart is honoured once.
     */
    private static String GetPrefixJSONString(boolean isFileEmpty) {
        String result = new String("");
        if (!isFileEmpty && !s_sessionRestarted) {
            // URL-encoded "," separating events within the same session
            result = result + "%2C";
        } else {
            String prefix;
            if (!isFileEmpty && s_sessionRestarted) {
                if (s_sessionEndTime > 0L) {
                    prefix = "],\"sessionEndTime\":" + s_sessionEndTime + "},{\"sessionStartTime\":" + s_sessionStartTime
                            + ",\"events\":[";
                } else {
                    prefix = "]},{\"sessionStartTime\":" + s_sessionStartTime + ",\"events\":[";
                }
            } else if (s_sessionEndTime > 0L) {
                prefix = "[{\"sessionStartTime\":" + s_sessionStartTime + ",\"sessionEndTime\":" + s_sessionEndTime
                        + ",\"events\":[";
            } else {
                prefix = "[{\"sessionStartTime\":" + s_sessionStartTime + ",\"events\":[";
            }
            try {
                URLCodec codec = new URLCodec();
                prefix = codec.encode(prefix, "UTF-8");
            } catch (UnsupportedEncodingException e) {}
            result = result + prefix;
            s_sessionRestarted = false;
        }
        return result;
    }

    /**
     * Each call raises s_retainFlushId. Example: index 3, flush id 0 and start time 42 give
     * nm-metrics-03-00-42.evt in the retain folder.
     */
    private static String GetRetainFilenameFromIndex(int index) {
        long sessionStartTime = s_sessionStartTime;
        return String.format("%s/%s%02d-%02d-%02d%s", s_cacheRetainFolderPath, STORAGE_FILENAME_PREFIX,
                index, s_retainFlushId++, sessionStartTime,
                STORAGE_FILENAME_EXTENSION);
    }

    /**
     * Rebuilds slot bookkeeping from files on disk at start. A file counts as full only when
     * strictly larger than the file limit, and every upload mark is cleared. The current slot
     * becomes the highest-numbered existing file, so writing resumes by appending to it; with no
     * files it is 0.
     */
    private static void InitStoredFilesParameters() {
        int lastIndex = 0;
        int fileCount = 0;
        for (int index = 0; index < s_maxNumStorageFiles; index++) {
            String filename = GetFilenameFromIndex(index);
            if (GetFileExists(filename)) {
                fileCount++;
                long fileSize = GetFileSize(filename);
                s_storedFileSizes[index] = (int) fileSize;
                s_storedFileFull[index] = fileSize > s_maxFileSizeBytes;
                lastIndex = index;
            } else {
                s_storedFileSizes[index] = 0;
                s_storedFileFull[index] = false;
            }
            s_storedFilesPendingServerFlush[index] = false;
        }
        s_storedFileCount = fileCount;
        s_currentFileIndex = lastIndex;
    }

    /**
     * Checks that the three limits are positive and creates the cache folders. The slot arrays are
     * sized from s_maxNumStorageFiles at this moment, so SetSystemParams calls made before
     * StartSession decide their length. It then resets counters and signals, scans existing files
     * and registers the focus and terminate receivers on the activity. It opens the session with
     * s_sessionRestarted true, so the first event appended to a leftover file starts a new session
     * block.
     */
    private static boolean Initialise(String preSharedKey, String productKey) {
        boolean result = false;
        if (s_maxNumStorageFiles <= 0) {
            LOG_ERROR("Error: Invalid maximum number of storage files specified");
        } else if (s_maxFileSizeBytes <= 0) {
            LOG_ERROR("Error: Invalid maximum storage file size specified");
        } else if (s_maxMemoryUsageBytes <= 0) {
            LOG_ERROR("Error: Invalid maximum memory usage specified");
        } else {
            String cachePath = DeviceInfo.getCacheRootPath(NmgJNIPlugin.GetActivity());
            DeviceInfo.createDirectory(cachePath);
            s_cacheFolderPath = String.format("%s/%s", cachePath, STORAGE_FOLDER_NAME);
            DeviceInfo.createDirectory(s_cacheFolderPath);
            LOG_ERROR("Caching standard events to: " + s_cacheFolderPath);
            s_storedFileSizes = new int[s_maxNumStorageFiles];
            s_storedFilesPendingServerFlush = new boolean[s_maxNumStorageFiles];
            s_storedFileFull = new boolean[s_maxNumStorageFiles];
            s_currentMemoryUsageBytes = 0;
            s_currentHTTPPostFileIndex = INVALID_INDEX;
            s_storedFileCount = 0;
            s_currentFileIndex = 0;
            s_signalFileFlush = false;
            s_signalServerFlush = false;
            s_signalRecoverServerFlush = false;
            s_queuedServerFlush = false;
            s_sessionStarted = false;
            s_sessionRestarted = false;
            s_sessionStartTime = 0L;
            s_serverFlushTimer = 0.0;
            s_metricsEventList = null;
            s_metricsEventListSize = 0;
            InitStoredFilesParameters();
            s_preSharedKey = preSharedKey;
            s_productKey = productKey;
            s_productVersion = String.format("%s", DeviceInfo.getProductVersion(NmgJNIPlugin.GetActivity()));
            s_appLostFocusListener = new AppLostFocusReceiver();
            s_appGainFocusListener = new AppGainFocusReceiver();
            s_appTerminateListener = new AppTerminateReceiver();
            Activity activity = NmgJNIPlugin.GetActivity();
            activity.registerReceiver(s_appLostFocusListener,
                    new IntentFilter("org.nordemex.intent.activity.LOST_FOCUS"));
            activity.registerReceiver(s_appGainFocusListener,
                    new IntentFilter("org.nordemex.intent.activity.GAIN_FOCUS"));
            activity.registerReceiver(s_appTerminateListener,
                    new IntentFilter("org.nordemex.intent.activity.ON_TERMINATE"));
            s_httpConnection = null;
            s_httpPostDelegate = null;
            s_synchronousSendThread = null;
            // Starting the clock here makes the first UpdateTime delta cover only the time since
            // initialisation.
            s_time = new MetricsTime();
            s_time.lastNanoTime = System.nanoTime();
            s_time.deltaSeconds = 0.0;
            s_time.totalSeconds = 0.0;
            s_sessionStartTime = System.currentTimeMillis() / 1000L;
            s_sessionEndTime = 0L;
            LOG_ERROR("Session Started");
            s_sessionStarted = true;
            s_sessionRestarted = true;
            result = true;
        }
        return result;
    }

    static void LOG_ERROR(String message) {}

    static void LOG_TO_CONSOLE(String message) {}

    /**
     * Without a session, the call is posted once to the main looper. If the session is still not
     * started when it runs, __LogEvent rejects it, and it is not reposted.
     */
    public static void LogEvent(String eventName, Bundle bundle) {
        if (!s_sessionStarted) {
            new Handler(Looper.getMainLooper()).post(new LogEventRunnable(eventName, bundle));
        } else {
            __LogEvent(eventName, bundle);
        }
    }

    /**
     * Marks every slot holding data, including the slot currently being filled, so an upload sends
     * everything stored up to now; existing marks are kept while s_queuedServerFlush is true.
     */
    private static void MarkFilesForServerFlush() {
        if (!s_queuedServerFlush) {
            for (int index = 0; index < s_maxNumStorageFiles; index++) {
                s_storedFilesPendingServerFlush[index] = s_storedFileSizes[index] > 0;
            }
        }
    }

    /**
     * Copies the source into the destination through FileChannel.transferTo, then deletes the
     * source. It returns true only when the source existed, the copy threw nothing and the delete
     * succeeded.
     */
    private static boolean MoveFile(String sourcePath, String destinationPath) {
        boolean result = false;
        File file = new File(sourcePath);
        if (file.exists()) {
            try {
                FileChannel source = new FileInputStream(sourcePath).getChannel();
                FileChannel destination = new FileOutputStream(destinationPath).getChannel();
                if (source != null && destination != null) {
                    source.transferTo(0L, source.size(), destination);
                }
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            } catch (IOException e) {
                return result;
            }
            if (file.delete()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Unlinks the first node that equals the given event. Removing the head takes O(1); any other
     * node needs a linear search, and a node not in the list leaves the list and size unchanged.
     */
    private static void RemoveFromMetricsEventList(MetricsEvent event) {
        ASSERT(s_metricsEventList != null);
        if (!event.equals(s_metricsEventList)) {
            MetricsEvent previous = s_metricsEventList;
            MetricsEvent next;
            for (MetricsEvent current = s_metricsEventList.next; current != null; current = next) {
                if (current.equals(event)) {
                    previous.next = current.next;
                    s_metricsEventListSize--;
                    return;
                }
                next = current.next;
                previous = current;
            }
            return;
        }
        s_metricsEventList = s_metricsEventList.next;
        s_metricsEventListSize--;
    }

    /**
     * Clearing the URL and core id makes UpdateStatus report STATUS_OFFLINE and GetLineProtocol
     * return null until SetConnectionParams is called again. The running session and buffered
     * events are left alone.
     */
    public static void ResetSession() {
        s_url = null;
        s_nmCoreId = "";
        s_forceRefreshPortal = false;
    }

    /**
     * Resumes after EndSession with a new start time. It sets s_sessionRestarted so the next event
     * written to a non-empty file closes the old session block and opens a new one. It clears all
     * flush signals and the in-flight post index. With auto flush on, it marks and posts stored
     * files at once, unless a synchronous send thread is alive.
     */
    static boolean RestartSession() {
        s_sessionStarted = true;
        s_sessionRestarted = true;
        s_sessionStartTime = System.currentTimeMillis() / 1000L;
        s_sessionEndTime = 0L;
        s_serverFlushTimer = 0.0;
        s_signalFileFlush = false;
        s_signalServerFlush = false;
        s_signalRecoverServerFlush = false;
        s_queuedServerFlush = false;
        s_currentHTTPPostFileIndex = INVALID_INDEX;
        LOG_ERROR("Session Restarted");
        if (s_autoFlushEnabled) {
            if (s_synchronousSendThread != null && s_synchronousSendThread.isAlive()) {
                // Retry the server flush once the background send has finished
                s_signalRecoverServerFlush = true;
            } else {
                s_serverFlushReason = SERVER_FLUSH_REASON_AUTO;
                MarkFilesForServerFlush();
                FlushFromFileToServer();
            }
        }
        return true;
    }

    public static void SetAllowOverwriteStorageFile(boolean allowOverwriteStorageFiles) {
        s_allowOverwriteStorageFiles = allowOverwriteStorageFiles;
    }

    public static void SetAppBackgroundTimeout(int appBackgroundTimeoutSeconds) {
        s_appBackgroundTimeoutSeconds = appBackgroundTimeoutSeconds;
    }

    public static void SetAutoFlushEnabled(boolean autoFlushEnabled) {
        s_autoFlushEnabled = autoFlushEnabled;
    }

    /**
     * The integer is stored as the double s_serverFlushRetryTime.
     */
    public static void SetAutoServerFlushRetryTime(int retryTime) {
        s_serverFlushRetryTime = retryTime;
    }

    /**
     * A new URL is taken only when its external form differs from the current one, and then the
     * reachability monitor is flagged for rebuilding. A malformed URL leaves s_url unchanged. Null
     * arguments leave their fields as they are, and copies of the strings are stored.
     */
    public static void SetConnectionParams(String url, String nmCoreId, String portalTimestamp) {
        if (url != null) {
            try {
                URL newUrl = new URL(url);
                if (s_url == null || !newUrl.toExternalForm().equals(s_url.toExternalForm())) {
                    s_url = newUrl;
                    s_signalUpdateReachability = true;
                }
            } catch (MalformedURLException e) {
                String.format("Exception for url [%s] nmCoreId [%s] portalTimestamp [%s] exception [%s]", url, nmCoreId,
                        portalTimestamp, e.toString());
            }
        }
        if (nmCoreId != null) {
            s_nmCoreId = new String(nmCoreId);
        }
        if (portalTimestamp != null) {
            s_portalTimestamp = new String(portalTimestamp);
        }
    }

    public static void SetFlushEventsOnAppBackground(boolean flushOnBackground) {
        s_flushOnBackground = flushOnBackground;
    }

    public static void SetFlushEventsOnAppTerminate(boolean flushOnTerminate) {
        s_flushOnTerminate = flushOnTerminate;
    }

    public static void SetHTTPConnectionTimeout(int httpTimeoutSeconds) {
        s_httpTimeoutSeconds = httpTimeoutSeconds;
    }

    public static void SetHardMemoryLimitEnabled(boolean hardMemoryLimitEnabled) {
        s_hardMemoryLimitEnabled = hardMemoryLimitEnabled;
    }

    /**
     * Sets how many full files UpdateAutoFlush needs before an automatic server flush; the WWAN
     * value is used when s_networkReachStatus is 2 and the wifi value otherwise.
     */
    public static void SetMinimumNumberOfStorageFilesBeforeServerFlush(int networkType, int numFiles) {
        switch (networkType) {
            case NETWORK_WIFI:
                s_maxStorageFilesWIFI = numFiles;
                break;
            case NETWORK_WWAN:
                s_maxStorageFilesWWAN = numFiles;
                break;
            default:
                LOG_ERROR("Warning: SetMaximumNumberOfStorageFilesBeforeServerFlush: Invalid networkType [" + networkType
                        + "]. Ignoring.");
                break;
        }
    }

    /**
     * Each value is passed to Utils.clamp with the MIN_/MAX_ bounds, and the initial file size is
     * bounded above by the file size just computed. Before a session the values go straight into
     * the live limits and decide the array sizes allocated in Initialise. During a session they
     * are staged and applied by UpdateSysParams.
     */
    public static void SetSystemParams(int maxMemUsage, int maxFileSize, int maxNumFiles, int initMaxFileSize) {
        if (s_sessionStarted) {
            // Applied on the next Update()
            s_newMaxNumFiles = Utils.clamp(maxNumFiles, MIN_STORAGE_FILES, MAX_STORAGE_FILES);
            s_newMaxFileSize = Utils.clamp(maxFileSize, MIN_STORAGE_FILE_SIZE, MAX_STORAGE_FILE_SIZE);
            s_newMaxMemUsage = Utils.clamp(maxMemUsage, MIN_MEMORY_USAGE, MAX_MEMORY_USAGE);
            s_newMaxFileSizeInit = Utils.clamp(initMaxFileSize, MIN_STORAGE_FILE_SIZE, s_newMaxFileSize);
            s_signalUpdateSysParams = true;
        } else {
            s_maxNumStorageFiles = Utils.clamp(maxNumFiles, MIN_STORAGE_FILES, MAX_STORAGE_FILES);
            s_maxFileSizeBytes = Utils.clamp(maxFileSize, MIN_STORAGE_FILE_SIZE, MAX_STORAGE_FILE_SIZE);
            s_maxMemoryUsageBytes = Utils.clamp(maxMemUsage, MIN_MEMORY_USAGE, MAX_MEMORY_USAGE);
            s_maxFileSizeBytesInitial = Utils.clamp(initMaxFileSize, MIN_STORAGE_FILE_SIZE, s_maxFileSizeBytes);
        }
    }

    private static void SignalFileFlush() {
        s_signalFileFlush = true;
    }

    static void SignalServerFlush() {
        s_signalServerFlush = true;
    }

    /**
     * Checks, in order, that no session is running, that both keys are non-empty and that the
     * class is not yet initialised. A missing URL or core id only puts the session in offline
     * mode, and initialisation still runs. s_initialised is not cleared by EndSession or
     * Deinitialise, so after EndSession a session resumes through RestartSession, and StartSession
     * returns false.
     */
    public static boolean StartSession(String preSharedKey, String productKey) {
        boolean result = false;
        if (s_sessionStarted) {
            LOG_ERROR("Error: StartSession: Session already started");
        } else if (preSharedKey != null && preSharedKey.length() > 0) {
            if (productKey != null && productKey.length() > 0) {
                if (s_initialised) {
                    LOG_ERROR("Error: StartSession: Already initialised");
                } else {
                    boolean offline;
                    if (s_url == null) {
                        LOG_ERROR("Warning: StartSession: No URL");
                        offline = true;
                    } else {
                        offline = false;
                    }
                    if (s_nmCoreId == null || s_nmCoreId.length() <= 0) {
                        LOG_ERROR("Warning: StartSession: No NM Core ID");
                        offline = true;
                    }
                    if (offline) {
                        LOG_ERROR("StartSession: Offline Mode");
                    }
                    boolean initialised = Initialise(preSharedKey, productKey);
                    if (!initialised) {
                        LOG_ERROR("SDK Error: Failed to initialise");
                        Deinitialise();
                    } else {
                        s_initialised = initialised;
                        result = initialised;
                    }
                }
            } else {
                LOG_ERROR("Error: StartSession: Invalid productKey");
            }
        } else {
            LOG_ERROR("Error: StartSession: Invalid preSharedKey");
        }
        return result;
    }

    /**
     * Starts a new SynchronousSendRunnable thread only when none is alive, then blocks the caller
     * in 100 ms sleeps until the thread ends, the timeout passes or the wait is interrupted.
     * Example: a 5 second timeout allows at most 50 sleeps. The thread reference is cleared
     * afterwards, even if the thread is still running.
     */
    static void StartSynchronousSendThread() {
        if (s_synchronousSendThread == null || !s_synchronousSendThread.isAlive()) {
            s_synchronousSendThread = new Thread(new SynchronousSendRunnable());
            s_synchronousSendThread.start();
            long elapsedMillis = 0L;
            long timeoutMillis = s_appBackgroundTimeoutSeconds * 1000;
            // Wait for the send to finish, up to the app background timeout
            do {
                try {
                    Thread.sleep(100L);
                    if (!s_synchronousSendThread.isAlive()) {
                        break;
                    }
                } catch (InterruptedException e) {
                    break;
                }
                elapsedMillis += 100L;
            } while (elapsedMillis < timeoutMillis);
            s_synchronousSendThread = null;
        }
    }

    /**
     * The order matters: the clock is advanced first so the flush timer uses a fresh delta, and
     * staged limits are applied before the auto-flush checks read them. The status is computed
     * last, after any reachability change.
     */
    public static int Update() {
        int status = STATUS_NO_SESSION;
        if (s_sessionStarted) {
            UpdateTime();
            UpdateSysParams();
            UpdateAutoFlush();
            UpdateReachability();
            status = UpdateStatus();
        }
        return status;
    }

    /**
     * Signals a file flush once buffered bytes reach the smaller of the current file limit and the
     * memory budget; with defaults that is 131072 bytes. When the network is up and the timer has
     * run out, it signals an automatic server flush. This happens only if no slot is marked and
     * the number of full files reaches the minimum for the current network. It then runs the
     * signalled flushes, file flush before server flush, so new files exist before slots are
     * marked.
     */
    private static void UpdateAutoFlush() {
        if (s_autoFlushEnabled) {
            int maxFileSize;
            if (GetNumberOfStorageFiles() == 0) {
                maxFileSize = s_maxFileSizeBytesInitial;
            } else {
                maxFileSize = s_maxFileSizeBytes;
            }
            if (maxFileSize <= s_maxMemoryUsageBytes) {
                if (s_currentMemoryUsageBytes >= maxFileSize) {
                    SignalFileFlush();
                }
            } else if (s_currentMemoryUsageBytes >= s_maxMemoryUsageBytes) {
                SignalFileFlush();
            }
            if (s_networkReachStatus != 0) {
                if (s_serverFlushTimer <= 0.0) {
                    int numPending = GetNumberOfFilesPendingServerFlush();
                    int numFull = GetNumberOfFullStoredFiles();
                    int minFiles = s_networkReachStatus == 2 ? s_maxStorageFilesWWAN : s_maxStorageFilesWIFI;
                    if (numPending == 0 && numFull >= minFiles) {
                        s_serverFlushReason = SERVER_FLUSH_REASON_AUTO;
                        SignalServerFlush();
                    }
                } else {
                    s_serverFlushTimer -= s_time.deltaSeconds;
                }
            }
        }
        if (s_signalRecoverServerFlush
                && (s_synchronousSendThread == null || !s_synchronousSendThread.isAlive())) {
            s_signalRecoverServerFlush = false;
            s_signalServerFlush = true;
        }
        if (s_signalFileFlush) {
            FlushFromMemoryToFile();
            s_signalFileFlush = false;
        }
        if (s_signalServerFlush) {
            // Any reason other than auto, including background or terminate values set earlier, is
            // reported as manual on this path.
            if (s_serverFlushReason != SERVER_FLUSH_REASON_AUTO) {
                s_serverFlushReason = SERVER_FLUSH_REASON_MANUAL;
            }
            MarkFilesForServerFlush();
            FlushFromFileToServer();
            s_signalServerFlush = false;
        }
    }

    /**
     * The monitor is rebuilt only while the status is 0. When the network is already reachable, a
     * URL change just clears the signal, and the old monitor keeps running. The status is read
     * immediately after start, so the same Update can already report STATUS_OK.
     */
    private static void UpdateReachability() {
        if (s_signalUpdateReachability) {
            if (s_networkReachStatus == 0) {
                if (s_networkReach != null) {
                    s_networkReach.stop(NmgJNIPlugin.GetActivity());
                    s_networkReach = null;
                }
                s_networkReach = new NetworkReach(s_url);
                s_networkReachDelegate = new NetworkReachDelegate();
                s_networkReach.start(NmgJNIPlugin.GetActivity(), s_networkReachDelegate);
                s_networkReachStatus = s_networkReach.getStatus(NmgJNIPlugin.GetActivity());
            }
            s_signalUpdateReachability = false;
        }
    }

    /**
     * A portal refresh request takes precedence. Otherwise the status is OFFLINE without both a
     * URL and a core id, NO_NETWORK when the reach status is 0, and OK in all other cases.
     */
    private static int UpdateStatus() {
        int status = STATUS_OFFLINE;
        if (s_forceRefreshPortal) {
            status = STATUS_REFRESH_PORTAL;
        } else if (s_url != null && s_nmCoreId != null && s_nmCoreId.length() > 0) {
            status = s_networkReachStatus == 0 ? STATUS_NO_NETWORK : STATUS_OK;
        }
        return status;
    }

    /**
     * Copies the staged limits in. When the slot count changes, it also replaces the three slot
     * arrays with new ones, copying the lowest slots. The new length is never below the current
     * stored-file count: shrinking from 128 to 4 slots with 10 files stored gives 10 slots, and
     * slots 0 to 9 are copied. Slots beyond the new length lose their bookkeeping, and their files
     * stay on disk.
     */
    private static void UpdateSysParams() {
        if (s_signalUpdateSysParams) {
            s_maxFileSizeBytesInitial = s_newMaxFileSizeInit;
            s_maxFileSizeBytes = s_newMaxFileSize;
            s_maxMemoryUsageBytes = s_newMaxMemUsage;
            if (s_maxNumStorageFiles != s_newMaxNumFiles) {
                int newNumFiles = Math.max(GetNumberOfStorageFiles(), s_newMaxNumFiles);
                int[] fileSizes = new int[newNumFiles];
                boolean[] filesPendingServerFlush = new boolean[newNumFiles];
                boolean[] filesFull = new boolean[newNumFiles];
                Arrays.fill(fileSizes, 0);
                Arrays.fill(filesPendingServerFlush, false);
                Arrays.fill(filesFull, false);
                int numToCopy = s_maxNumStorageFiles;
                if (newNumFiles < numToCopy) {
                    numToCopy = newNumFiles;
                }
                for (int index = 0; index < numToCopy; index++) {
                    fileSizes[index] = s_storedFileSizes[index];
                    filesPendingServerFlush[index] = s_storedFilesPendingServerFlush[index];
                    filesFull[index] = s_storedFileFull[index];
                }
                s_storedFileSizes = null;
                s_storedFilesPendingServerFlush = null;
                s_storedFileFull = null;
                s_storedFileSizes = fileSizes;
                s_storedFilesPendingServerFlush = filesPendingServerFlush;
                s_storedFileFull = filesFull;
                s_maxNumStorageFiles = newNumFiles;
                // Writing and posting go on within the remaining slots.
                if (s_currentFileIndex >= newNumFiles) {
                    s_currentFileIndex = 0;
                }
                // A post for a slot that no longer exists is cancelled, so a later completion
                // cannot refer to a slot outside the arrays.
                if (s_currentHTTPPostFileIndex >= newNumFiles) {
                    if (s_httpPostDelegate != null) {
                        s_httpPostDelegate.cancel(true);
                        s_httpPostDelegate = null;
                    }
                    s_currentHTTPPostFileIndex = INVALID_INDEX;
                }
            }
            s_signalUpdateSysParams = false;
        }
    }

    private static void UpdateTime() {
        long nanoTime = System.nanoTime();
        // Delta in seconds: 16,666,667 ns since the last call gives about 0.0167 s. totalSeconds
        // accumulates the running total.
        double deltaSeconds = (nanoTime - s_time.lastNanoTime) * 1e-09;
        s_time.lastNanoTime = nanoTime;
        s_time.deltaSeconds = deltaSeconds;
        s_time.totalSeconds = deltaSeconds + s_time.totalSeconds;
    }

    /**
     * Parses the server reply and never returns null. responseCode 21 is valid, and dataReceived
     * is taken from the reply, or false when the field is missing. responseCode 0 is invalid but
     * leaves dataReceived true, the value it starts with. A missing code counts as -1 and, like
     * any other code, gives invalid with dataReceived false. An empty object or unparseable text
     * does the same, and unparseable text also sets json to null.
     */
    static MetricsValidation ValidateMetricsResponse(String response) {
        boolean dataReceived = true;
        JSONObject object;
        boolean valid;
        try {
            object = new JSONObject(response);
            if (object.length() > 0) {
                LOG_ERROR("Validating metrics response");
                long responseCode = -1L;
                if (object.has("responseCode")) {
                    responseCode = object.getLong("responseCode");
                } else {
                    LOG_ERROR("SDK Error: Missing JSON Object [responseCode]");
                }
                if (responseCode == 0L) {
                    valid = false;
                } else if (responseCode == 21L) {
                    if (object.has("dataReceived")) {
                        dataReceived = object.getBoolean("dataReceived");
                    } else {
                        LOG_ERROR("SDK Error: Missing JSON Object [dataReceived]");
                        dataReceived = false;
                    }
                    valid = true;
                } else if (object.has("responseMessage")) {
                    LOG_ERROR("Server Error: Response Message: " + object.getString("responseMessage"));
                    valid = false;
                    dataReceived = false;
                } else {
                    LOG_ERROR("Server Error: Response Code: " + responseCode);
                    valid = false;
                    dataReceived = false;
                }
            } else {
                LOG_ERROR("SDK Error: Could not parse server JSON response");
                valid = false;
                dataReceived = false;
            }
        } catch (JSONException e) {
            dataReceived = false;
            object = null;
            valid = false;
        }
        MetricsValidation validation = new MetricsValidation();
        validation.json = object;
        validation.dataReceived = dataReceived;
        validation.valid = valid;
        return validation;
    }

    /**
     * The second FileOutputStream argument appends unless overwrite is set, and only the first
     * length bytes of data are written. It returns false when an IOException or SecurityException
     * is thrown.
     */
    private static boolean WriteToFile(byte[] data, int length, String path, boolean overwrite) {
        boolean result = true;
        File file = new File(path);
        try {
            FileOutputStream stream = new FileOutputStream(file, !overwrite);
            stream.write(data, 0, length);
            stream.flush();
            stream.close();
        } catch (IOException | SecurityException e) {
            result = false;
        }
        return result;
    }

    /**
     * Admits an event against the memory budget. Example with a 139264-byte budget: usage 139000
     * and a 500-byte event exceed it, so a file flush is signalled if auto flush is on. Without a
     * hard limit the event is still accepted, because usage is not yet above the budget, and usage
     * becomes 139500. The next event is refused because usage is now over the budget. With the
     * hard limit on, the first event is already refused.
     */
    private static boolean WriteToMemory(MetricsEvent event) {
        boolean accepted = true;
        // The data is URL-encoded ASCII, so its character count equals the bytes written to file,
        // keeping the add here and the subtract in FlushFromMemoryToFile in balance.
        int length = event.data.length();
        if (s_currentMemoryUsageBytes + length > s_maxMemoryUsageBytes) {
            if (s_autoFlushEnabled) {
                SignalFileFlush();
            }
            if (s_hardMemoryLimitEnabled || s_currentMemoryUsageBytes > s_maxMemoryUsageBytes) {
                accepted = false;
            }
        }
        if (accepted) {
            AddToMetricsEventList(event);
            s_currentMemoryUsageBytes = length + s_currentMemoryUsageBytes;
        } else {
            DestroyMetricsEvent(event);
        }
        return accepted;
    }

    /**
     * Requires a running session and a non-empty bundle. A refused event is only reported, and the
     * caller is not told.
     */
    static void __LogEvent(String eventName, Bundle bundle) {
        if (!s_sessionStarted) {
            LOG_ERROR("Error: LogEvent: (" + eventName + ") Session not started");
        } else if (bundle.size() <= 0) {
            LOG_ERROR("Error: LogEvent: Invalid parameters");
        } else if (!WriteToMemory(CreateMetricsEvent(eventName, bundle))) {
            LOG_ERROR("SDK Warning: LogEvent: Event \"" + eventName + "\" discarded");
        }
    }

    /**
     * Returns null before Initialise has registered the receivers and after Deinitialise has
     * cleared them, so callers must check for null before posting the runnable.
     */
    public static Runnable onAppGainFocus() {
        return s_appGainFocusListener != null ? s_appGainFocusRunnable : null;
    }

    public static Runnable onAppLostFocus() {
        return s_appLostFocusListener != null ? s_appLostFocusRunnable : null;
    }

    public static Runnable onAppTerminate() {
        return s_appTerminateListener != null ? s_appTerminateRunnable : null;
    }
}
