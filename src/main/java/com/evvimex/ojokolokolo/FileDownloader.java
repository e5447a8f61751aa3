/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * to the app through local broadcasts. onHandleIntent reads the request extras, records the URI
 * and timestamp it is serving, and calls downloadFile, which resolves the target path, holds a
 * wifi lock and hands the transfer to DownloadUtils with a DownloadProgressListener that
 * broadcasts progress. Cancel intents are acted on in onStartCommand on the main thread, which
 * sets the shared volatile cancelled flags that the listener returns to DownloadUtils and that
 * onHandleIntent checks afterwards. Each outgoing broadcast copies the triggering intent's extras
 * so receivers can match it to their request.
 */
package com.evvimex.ojokolokolo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous requests to download and save a file.
 *
 * Events (start, progress, finished etc.) are broadcasted using local broadcasts.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.evvimex.ojokolokolo.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.evvimex.ojokolokolo.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.evvimex.ojokolokolo.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.evvimex.ojokolokolo.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evvimex.ojokolokolo.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.evvimex.ojokolokolo.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.evvimex.ojokolokolo.extra.TIMESTAMP";

    public static final String BROADCAST_DOWNLOADING = "com.evvimex.ojokolokolo.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.evvimex.ojokolokolo.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.evvimex.ojokolokolo.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.evvimex.ojokolokolo.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.evvimex.ojokolokolo.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_ERROR_MESSAGE = "com.evvimex.ojokolokolo.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.evvimex.ojokolokolo.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.evvimex.ojokolokolo.extra.TOTAL_BYTES";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile; fromUri and timestamp hold the last request onHandleIntent began and are
     * kept after it ends.
     */
    private volatile boolean cancelled;
    private volatile String  fromUri;
    private volatile long    timestamp;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download in downloadFile; onStartCommand and onDestroy set its flag so a
     * transfer already in progress sees the cancel.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener so a transfer still looping in
        // DownloadUtils is told to stop at its next progress callback.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_CANCEL:
                        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                        // A zero on either side skips the check; otherwise the cancel must be at
                        // least as new as the running request, e.g. a cancel stamped 1000 does not
                        // stop a download requested at 1200.
                        boolean timestampQualifies = (timestamp == 0) || (this.timestamp == 0)
                                || (timestamp >= this.timestamp);
                        // A null URI cancels whatever is running; an empty URI never matches; any
                        // other URI must equal the one being served and pass the timestamp check.
                        if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && timestampQualifies)) {
                            cancelled = true;
                            if (progressListener != null)
                                progressListener.cancelled = true;
                            // Reports the URI of the running request, not the one in the cancel
                            // intent, which may be null.
                            sendCancelledBroadcast(this.fromUri, intent);
                            stopSelf();
                        }
                        break;
                }
            }
        }

        // The cancel intent is still queued to the worker, where onHandleIntent returns at once
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Cancel requests are fully handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        // Recorded before the transfer starts so that a concurrent cancel in onStartCommand can
        // compare against it.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Missing overwrite extra means an existing target file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((fromUri == null) || (toPath == null)) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File targetFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                intent);
        // A cancel raised during the transfer wins over success, so CANCELLED is sent instead of
        // DOWNLOADED even when a file was returned.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        // Null here means the IOException path already sent ERROR, so nothing more is broadcast.
        if (targetFile != null)
            sendFinishedBroadcast(fromUri, targetFile.getAbsolutePath(), intent);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        if ((fromUri == null) || (toPath == null))
            return null;

        File targetFile = new File(toPath);
        // A directory target gets a file name taken from the URL by URLUtil, with no content
        // disposition or MIME type to go on.
        if (targetFile.isDirectory()) {
            final String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
            // Thrown before the try block, so the catch below does not turn it into an ERROR
            // broadcast.
            if (guessedFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            targetFile = new File(targetFile, guessedFileName);
        }

        // The existing file is returned unchanged, so the caller sends DOWNLOADED with no
        // DOWNLOADING or PROGRESS broadcasts before it.
        if (!overwrite && targetFile.exists())
            return targetFile;

        final String TAG = "Andromo-FileDownloader";
        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);

        try {
            // keep wifi from turning off while downloading
            if (wifiLock != null) {
                // Without reference counting, a single release in the finally block frees the lock
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A device that refuses the lock still gets the download.
                    e.printStackTrace();
                }
            }

            final String targetFilePath = targetFile.getAbsolutePath();
            sendDownloadingBroadcast(fromUri, targetFilePath, originalIntent);

            // The listener gets its own copy of the intent, so the one passed to the other
            // broadcasts is never shared with it.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            DownloadUtils.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressListener);

        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
            return null;

        } finally {

            // release the WifiLock so that wifi can turn off again
            if ((wifiLock != null) && wifiLock.isHeld())
                wifiLock.release();
        }

        // Reached both after a finished transfer and after one stopped by cancellation;
        // onHandleIntent tells them apart by the cancelled flag.
        return targetFile;
    }

    private void sendDownloadingBroadcast(String fromUri, String targetFilePath, Intent triggerIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADING);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (triggerIntent != null)
            localIntent.putExtras(triggerIntent.getExtras());
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, targetFilePath);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendErrorBroadcast(String fromUri, String message, Intent triggerIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (triggerIntent != null)
            localIntent.putExtras(triggerIntent.getExtras());
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, message);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent triggerIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Cancel intents sent to onStartCommand may carry no extras, so only a non-null bundle is
        // copied.
        if ((triggerIntent != null) && (triggerIntent.getExtras() != null))
            localIntent.putExtras(triggerIntent.getExtras());
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendFinishedBroadcast(String fromUri, String targetFilePath, Intent triggerIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (triggerIntent != null)
            localIntent.putExtras(triggerIntent.getExtras());
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, targetFilePath);

        broadcastManager.sendBroadcast(localIntent);
    }

    //----------------------------------------------------------------------------------------------
    // DownloadProgressListener Class
    //----------------------------------------------------------------------------------------------
    private final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        /**
         * Set from the main thread by onStartCommand and onDestroy, read by onProgress on the
         * worker thread.
         */
        volatile boolean cancelled;
        private String fromUri;
        /**
         * Stays 0 until DownloadUtils reports a total, which also drives getChunkSize.
         */
        private long totalBytes;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void onTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop and true is returned to DownloadUtils to
            // ask it to stop.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // return a download chunk size of 5% of total file size or 2MB, depending on which one is larger
            return (int) Math.max((totalBytes * 0.05), 2 * 1024 * 1024);
        }

        private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes,
                                           Intent originalIntent) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PROGRESS);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                localIntent.putExtras(originalIntent.getExtras());
            localIntent.putExtra(EXTRA_FROM_URI, fromUri);
            localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

            broadcastManager.sendBroadcast(localIntent);
        }
    }

}
