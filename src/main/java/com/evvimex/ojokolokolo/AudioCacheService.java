/*
 * Keeps a map from remote audio URIs to locally cached files for one cache file at a time, and
 * runs as an Android service that starts downloads, deletes cached copies, and loads and saves
 * these maps through helper services. The active map sits in cacheMap under currentFilename. A
 * static registry keyed by filename lets a map be named to a helper whose intent carries only that
 * filename. Requests come from direct calls on a bound instance or from onStartCommand actions,
 * and results return as local broadcasts. Four inner receivers handle those broadcasts: they
 * update the map, keep pendingDownloads and activeDownloads in step, and re-broadcast events under
 * AudioCache actions. Foreground state is entered for each download request and left when the
 * active count reaches zero, and at that point unsaved changes are saved.
 */
package com.evvimex.ojokolokolo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStateListener
{
    /**
     * Process-wide registry from cache filename to map, shared by every instance of the service
     * and created on the first put. Because helper intents carry only a filename, a map has to be
     * registered here under that name before such a helper is started.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;

    /**
     * Registers or unregisters a map under a filename. A null map removes the entry, and a null or
     * empty name is ignored, so no entry is ever stored under an empty key. A second put under the
     * same name replaces the first.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if(filename == null || filename.length() <= 0)
            return;
        if(cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if(cacheMaps != null)
        {
            if(cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null for an empty name, before any put has created the registry, or when nothing
        // is registered under the name.
        if(filename == null || filename.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    private FileDownloaderReceiver receiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file the current map belongs to. It stays empty until the first switch, and
     * switchTo treats the empty value as meaning that no file has been chosen yet.
     */
    private String currentFilename = "";
    /**
     * File to load once the running save ends. Each save receiver branch loads it and then clears
     * it, and loadCache clears it when it loads that same name directly.
     */
    private String nextFilename = "";
    /**
     * Name of the save in flight, or empty when none is running. startSaving refuses to start a
     * second save of the same name while it is set, and a saver broadcast is acted on only when
     * its name matches this one.
     */
    private String savingFilename;
    /**
     * Name of the normal load in flight. loadCache uses it to skip repeat loads, and the loader
     * receiver compares against it before reporting a cancel or error.
     */
    private String loadingFilename;
    /**
     * Time of the last status change or load merge. It is compared with lastSaveMillis to decide
     * whether the map needs saving.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    /**
     * Start time of the save in flight. It is copied into lastSaveMillis only when that save is
     * confirmed.
     */
    private long savingStartMillis;

    /**
     * URIs that were handed to the downloader or reported as downloading and have not yet
     * finished. The set is reset to null when it empties, so every reader must allow for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads started by startDownload and not yet finished. Each finish broadcast for
     * a pending URI, or for a download of the current file, lowers it once, and it is clamped at
     * zero wherever it is lowered.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Callback given to every map this service adopts. It turns the map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener
            = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success)
        {
            if(success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Built with deleteListener, which is declared above and so is already set when this
     * initializer runs. statusListener is declared below and is still null at this point, which is
     * why onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Optional outside observer. statusListener forwards each change to it after sending the
     * broadcast.
     */
    private StatusListener listener;
    /**
     * Attached as statusListener to every map the service adopts. It stamps lastChangeMillis,
     * which is what makes hasUnsavedChanges true, and then broadcasts STATUS_CHANGE with the enum
     * constant's name and the URI.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState status)
        {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.evvimex.ojokolokolo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evvimex.ojokolokolo.extra.STATUS", status.name());
            intent.putExtra("com.evvimex.ojokolokolo.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            // The field is read once into a local, so the null check and the call use the same
            // reference.
            StatusListener externalListener = listener;
            if(externalListener != null)
                externalListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Starts a save of the current map only when a change is newer than the last confirmed save.
     * It runs when the download count falls to zero and again on destroy.
     */
    private void saveCurrentIfChanged()
    {
        if(hasUnsavedChanges())
        {
            System.currentTimeMillis();
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Starts the saver service for one map. The intent carries only the filename, so the map is
     * first registered under that name in the static registry. Empty names and null maps are
     * ignored. A name that is already being saved is skipped until its SAVED, CANCELLED or ERROR
     * broadcast clears savingFilename. The start time is kept so that a confirmed save can set
     * lastSaveMillis.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap)
    {
        if(filename == null || filename.length() <= 0) return;
        if(cacheMap == null) return;
        if(filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCacheMap(filename, cacheMap);
        intent.putExtra("com.evvimex.ojokolokolo.extra.FILENAME", filename);
        savingFilename = filename;
        savingStartMillis = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on Android O and later and a plain start
        // before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map for filename current. If the registry already holds a map for that name, it is
     * reused and given this service's listeners. When merge is set and that map differs from the
     * current one, the current map's entries are merged into it. Otherwise a fresh map is made,
     * optionally merged from the old one, registered under filename, and a load from disk is
     * started for it. In both cases currentFilename is updated last.
     */
    private void switchCurrent(String filename, boolean merge)
    {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if(newCacheMap == null)
        {
            AudioCacheMap oldCacheMap = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            if(merge && oldCacheMap != null)
                cacheMap.mergeFrom(oldCacheMap);
            // The map is registered before the load starts, so a later switchCurrent for the same
            // name finds it in the registry instead of creating and loading a new one.
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else
        {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusListener;
            if(merge && cacheMap != null && newCacheMap != cacheMap)
                newCacheMap.mergeFrom(cacheMap);
            cacheMap = newCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * True when a change is newer than the start of the last confirmed save. Example: a change at
     * 1000, then a save started at 1200 and confirmed, then a change at 1300. Since 1300 > 1200,
     * the map is still unsaved. With no change after 1200, the result is false.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Creates the notification builder once and reuses it. Content text and progress set by one
     * caller therefore stay on it until another caller sets them again. The channel id must match
     * the channel created in onCreate.
     */
    private NotificationCompat.Builder buildNotification()
    {
        if(notificationBuilder == null)
        {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name. That name can differ from currentFilename when a
     * SAVE_CACHE intent names another file.
     */
    private void saveCache(String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * Leaves foreground only when no download is counted, then returns the given result so a
     * caller can exit in one statement. Example: with activeDownloads at 2, a request whose file
     * is already cached returns true and the notification stays up.
     */
    private boolean stopForegroundIfIdle(boolean result)
    {
        if(activeDownloads <= 0)
            stopForeground(true);
        return result;
    }

    private void addPending(String fromUri)
    {
        // The set is created lazily because the receivers set it back to null once it empties.
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * These setters delegate to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setProgress(String fromUri, int progress)
    {
        if(cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status)
    {
        if(cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    /**
     * Sends a generic ERROR broadcast with no message and an empty FILE extra, for cases where no
     * message or URI is at hand.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.evvimex.ojokolokolo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvimex.ojokolokolo.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Plain download with no overwrite and no autoplay; the return value follows the same rules as
     * startDownload.
     */
    public final boolean download(String fromUrl)
    {
        return startDownload(fromUrl, false, false, null);
    }

    /**
     * Starts the loader service for a file unless that file is already loading. The loader
     * receiver clears loadingFilename again on a matching cancel, error or not-found broadcast, or
     * when the current file's load completes.
     */
    final void loadCache(String filename)
    {
        if(filename == null || filename.length() <= 0) return;
        if(filename.equals(loadingFilename)) return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.evvimex.ojokolokolo.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderIntent);
        // A direct load takes the place of a queued next load of the same file, so that file is
        // not loaded twice.
        if(filename.equals(nextFilename))
            nextFilename = "";
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.evvimex.ojokolokolo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvimex.ojokolokolo.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.evvimex.ojokolokolo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvimex.ojokolokolo.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records in private preferences that a file should not be preloaded again; preload reads the
     * same key. apply writes the change in the background.
     */
    private void markNotFound(String filename)
    {
        if(filename == null || filename.length() <= 0) return;
        Context context = this;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) return;
        editor.putBoolean("notfound_"+filename, true);
        editor.apply();
    }

    /**
     * Changes the current file, and ignores empty names or a name equal to the current one. If a
     * current name is set, the old map is registered under that name and saved, and the new file's
     * map is then made current without merging. If no current name is set yet, the entries
     * gathered before any file was chosen are merged into the new file's map.
     */
    public final void switchTo(String filename)
    {
        if(filename.length() <= 0) return;
        if(cacheMap != null)
        {
            if(filename.equals(currentFilename))
                return;
            if(currentFilename != null && currentFilename.length() > 0)
            {
                // The old map is registered under its own name before saving, so it can still be
                // found by that name after cacheMap moves on.
                AudioCacheService.putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            else
            {
                switchCurrent(filename, true);
                return;
            }
        }
        switchCurrent(filename, false);
    }

    final boolean isPending(String fromUrl)
    {
        // Returns false when the set was emptied and reset to null, and also for a null URL.
        return pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl);
    }

    /**
     * Asks the downloader to cancel only when the item is queued or downloading. The map is not
     * changed here; its status becomes CANCELLED when the downloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri)
    {
        if(cacheMap == null || fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheState status = cacheMap.getStatus(fromUri);
        if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
        {
            Intent intent = new Intent("com.evvimex.ojokolokolo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", fromUri);
            intent.putExtra("com.evvimex.ojokolokolo.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.evvimex.ojokolokolo.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.evvimex.ojokolokolo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", fromUri);
        intent.putExtra("com.evvimex.ojokolokolo.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These accessors read the current map. Once onDestroy has cleared it, they fall back to
     * false, an empty path or an empty item.
     */
    public final boolean isTracked(String fromUri)
    {
        if(cacheMap != null)
            return cacheMap.isTracked(fromUri);
        return false;
    }

    public final boolean isCached(String fromUri)
    {
        if(cacheMap != null)
            return cacheMap.isCached(fromUri);
        return false;
    }

    public final String getCachePath(String fromUri)
    {
        if(cacheMap != null)
            return cacheMap.getCachePath(fromUri);
        return "";
    }

    public final CacheItem getCacheItem(String fromUri)
    {
        if(cacheMap != null)
            return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    /**
     * Starts caching one URI. Returns true when the URI is already pending, already cached with
     * its file on disk, or handed to the downloader. Returns false when there is no map, the URI
     * is empty or the device is offline. A cached entry whose file is missing goes on to a new
     * download, and so does any entry when overwrite is set. The autoplay intent is forwarded to
     * the downloader, and the receivers send it when a finished download's broadcast carries it.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A repeat request for a URI still in flight returns here, before foreground is entered,
        // so it adds no second count.
        if(isPending(fromUri))
            return true;

        Notification notification = buildNotification().setContentText("").build();
        // Only a download handed to the downloader raises activeDownloads. The receivers lower it
        // and leave foreground when it reaches zero.
        startForeground(R.id.audio_download_notification, notification);
        if(cacheMap == null) return stopForegroundIfIdle(false);

        if(fromUri == null || fromUri.length() <= 0) return stopForegroundIfIdle(false);

        // Without overwrite, a cached entry is reused only if its file still exists.
        if(!overwrite && cacheMap.isCached(fromUri))
        {
            String cachePath = cacheMap.getCachePath(fromUri);
            File file = new File(cachePath);
            if(file.exists())
            {
                // The entry is marked READY and announced with ALREADY_IN_CACHE, which carries the
                // existing path, so no download runs.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.evvimex.ojokolokolo.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", fromUri);
                intent.putExtra("com.evvimex.ojokolokolo.extra.TO_PATH", cachePath);
                broadcastManager.sendBroadcast(intent);
                return stopForegroundIfIdle(true);
            }
        }

        if(NetworkUtils.isOnline())
        {
            // The entry is queued and given a freshly generated path inside the cache directory,
            // which is created if absent, before the downloader is told where to write.
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            (new File(cacheMap.getDirectory())).mkdirs();
            String newFilename = cacheMap.generatePath(fromUri);
            cacheMap.setPath(fromUri, newFilename);

            // The current file name sent here is compared with the AUDIO_CACHE_FILENAME extra on
            // downloader broadcasts to decide viewsFile.
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", fromUri);
            intent.putExtra("com.evvimex.ojokolokolo.extra.TO_PATH", cacheMap.getCachePath(fromUri));
            intent.putExtra("com.evvimex.ojokolokolo.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.evvimex.ojokolokolo.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.evvimex.ojokolokolo.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoplayIntent != null)
                intent.putExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.evvimex.ojokolokolo.extra.OVERWRITE", false);

            ArrayList<String> stopTypes = new ArrayList<>();
            stopTypes.add("text/html");
            intent.putStringArrayListExtra("com.evvimex.ojokolokolo.extra.UNACCEPTABLE_MIME_TYPES", stopTypes);

            // The count rises before the service start and the URI is marked pending after it.
            // Each count is matched by one decrement in a receiver, either for a pending URI or
            // for a download of the current file.
            activeDownloads++;
            startService(intent);
            addPending(fromUri);

        }
        else
            return stopForegroundIfIdle(false);
        return true;
    }

    /**
     * Starts a background load of another cache file whose entries are to be folded into the
     * current map, after which that file is deleted. The MERGE_AND_DELETE flag marks this path in
     * the loader broadcasts. Files already recorded as not found are skipped, and so is the
     * current file.
     */
    public final void preload(String filename)
    {
        if(filename.length() <= 0) return;
        if(filename.length() > 0)
        {
            boolean notFound = false;
            Context context = this;
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null)
                notFound = prefs.getBoolean("notfound_"+filename, false);
            if(notFound)
                return;
        }
        if(filename.equals(currentFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.evvimex.ojokolokolo.extra.FILENAME", filename);
        intent.putExtra("com.evvimex.ojokolokolo.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.evvimex.ojokolokolo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", fromUri);
        intent.putExtra("com.evvimex.ojokolokolo.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setDownloaded(String fromUri, boolean downloaded)
    {
        if(cacheMap != null)
            cacheMap.setDownloaded(fromUri, downloaded);
    }

    /**
     * Removes the local copy of a cached URI. Returns false offline, for an empty URI, when there
     * is no map or when the URI is not cached. If the file exists, the delete runs asynchronously
     * and true is returned before it finishes; the callback then updates the map and broadcasts
     * DELETED or ERROR. If the file is already gone, the entry is reset at once with no broadcast.
     * A cached entry with an empty path also returns true and changes nothing.
     */
    public final boolean deleteCached(String fromUri)
    {
        if(cacheMap == null) return false;
        if(fromUri == null || fromUri.length() <= 0) return false;
        if(!NetworkUtils.isOnline())
            return false;

        if(cacheMap.isCached(fromUri))
        {
            String cachePath = cacheMap.getCachePath(fromUri);
            if(cachePath != null && cachePath.length() > 0)
            {
                File file = new File(cachePath);
                if(file.exists())
                {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success)
                                {
                                    if(success)
                                    {
                                        // On success the entry is marked not downloaded and set to
                                        // READY before DELETED is broadcast with the deleted path.
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, cachePath);
                                    }
                                    else
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, cachePath));
                                }
                            });
                    deleteTask.execute(cachePath);
                    return true;
                }
                else
                {
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Error broadcast that carries a readable message and the URI it concerns.
     */
    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.evvimex.ojokolokolo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvimex.ojokolokolo.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evvimex.ojokolokolo.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder constructed around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast this service sends or receives goes through this in-process manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id must equal the one used in buildNotification. Notification channels exist
        // only on Android O and later, so older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel audioCacheManagerChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // The channel is low importance and hidden on the lock screen, with no badge, lights
            // or vibration.
            audioCacheManagerChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheManagerChannel.setShowBadge(false);
            audioCacheManagerChannel.enableLights(false);
            audioCacheManagerChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheManagerChannel);
        }

        // A missing map or the shared EMPTY map is replaced with a private one before
        // statusListener is attached, so the listener is never set on EMPTY.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if it has not been created yet, and each one is
        // unregistered and nulled in onDestroy.
        if(receiver == null)
        {
            IntentFilter fdIntentFilter = new IntentFilter("com.evvimex.ojokolokolo.FileDownloader.broadcast.DOWNLOADED");
            fdIntentFilter.addAction("com.evvimex.ojokolokolo.FileDownloader.broadcast.DOWNLOADING");
            fdIntentFilter.addAction("com.evvimex.ojokolokolo.FileDownloader.broadcast.PROGRESS");
            fdIntentFilter.addAction("com.evvimex.ojokolokolo.FileDownloader.broadcast.CANCELLED");
            fdIntentFilter.addAction("com.evvimex.ojokolokolo.FileDownloader.broadcast.ERROR");
            fdIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new FileDownloaderReceiver();
            if(receiver != null)
                broadcastManager.registerReceiver(receiver, fdIntentFilter);
        }

        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evvimex.ojokolokolo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evvimex.ojokolokolo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evvimex.ojokolokolo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight when the receiver is first registered; loadingFilename is
                // reset the same way below.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evvimex.ojokolokolo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evvimex.ojokolokolo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evvimex.ojokolokolo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evvimex.ojokolokolo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Updater broadcasts report downloads that were forwarded to AudioCacheUpdater because
        // they belonged to a cache file other than the current one.
        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evvimex.ojokolokolo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evvimex.ojokolokolo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evvimex.ojokolokolo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, and any unsaved change is saved after that. Because
        // saverReceiver is already gone by then, this instance never sees that save's result. The
        // listeners are then detached from the map, which may still sit in the static registry, so
        // it stops reporting to this service. After that the public accessors return their empty
        // defaults.
        if(receiver != null)
        {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }

        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches intent actions. START needs no work beyond onCreate. DOWNLOAD and DELETE pass
        // their extras to startDownload and deleteCached. START_NOT_STICKY means the system does
        // not recreate the service after killing it unless new start requests arrive.
        String action = intent.getAction();
        if(action.equals("com.evvimex.ojokolokolo.AudioCache.action.START"))
        {
        }
        else if(action.equals("com.evvimex.ojokolokolo.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FILENAME");
            // When no name is given, SAVE_CACHE and LOAD_CACHE fall back to the current file name,
            // as long as one is set.
            if((filename == null || filename.length() <= 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            // Example: with ONLY_IF_CHANGED true and no change since the last confirmed save, the
            // save is skipped. When the flag is absent, the save always starts, subject to
            // startSaving's own checks.
            if(!intent.getBooleanExtra("com.evvimex.ojokolokolo.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges())
                saveCache(filename);
        }
        else if(action.equals("com.evvimex.ojokolokolo.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FILENAME");
            if((filename == null || filename.length() <= 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            loadCache(filename);
        }
        else if(action.equals("com.evvimex.ojokolokolo.AudioCache.action.SET_ITEM"))
        {
        }
        else if(action.equals("com.evvimex.ojokolokolo.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evvimex.ojokolokolo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.evvimex.ojokolokolo.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles results from AudioCacheUpdater, which applies a download to a cache file other than
     * the current one. The pending bookkeeping here matters when a download was started under one
     * file and the current file changed before it ended. If the current map then does not track
     * the URI, FileDownloaderReceiver skips it, and only these broadcasts clear the URI and lower
     * activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.evvimex.ojokolokolo.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("com.evvimex.ojokolokolo.extra.KEY");
                if(uri == null || uri.length() <= 0) return;

                String toPath = intent.getStringExtra("com.evvimex.ojokolokolo.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", false);
                // A cancelled PendingIntent is ignored, and the rest of the handling still runs.
                if(autoplay)
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY_INTENT");
                    if(autoplayIntent != null)
                    {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                            // never mind
                        }
                    }
                }

                // When the URI is not pending, the count is left alone and only DOWNLOADED is
                // broadcast.
                boolean pending = isPending(uri);
                if(pending)
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(uri, toPath);
                    activeDownloads--;
                    // Example: with two downloads counted, the first finish leaves 1 and
                    // foreground stays. The second brings the count to 0, starts a save if one is
                    // needed and leaves foreground. A count already at 0 would drop to -1, so it
                    // is reset to 0.
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
                else
                    broadcastDownloaded(uri, toPath);
            }
            else if("com.evvimex.ojokolokolo.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancel or an error only undoes the pending bookkeeping; no broadcast is sent
                // for it here.
                String uri = intent.getStringExtra("com.evvimex.ojokolokolo.extra.KEY");
                if(uri == null || uri.length() <= 0) return;

                boolean pending = isPending(uri);
                if(pending)
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if("com.evvimex.ojokolokolo.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.evvimex.ojokolokolo.extra.KEY");
                if(uri == null || uri.length() <= 0) return;

                boolean pending = isPending(uri);
                if(pending)
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Only broadcasts that name the save in flight count.
     * Any outcome frees savingFilename, so that name can be saved again, and starts a queued
     * nextFilename load. SAVED is re-broadcast under the AudioCache action, a cancel is reported
     * through broadcastCancelled, and an error through broadcastError.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.evvimex.ojokolokolo.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    // Only a confirmed save moves lastSaveMillis, to the time that save started, so
                    // changes made while it ran still count as unsaved.
                    lastSaveMillis = savingStartMillis;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.evvimex.ojokolokolo.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.evvimex.ojokolokolo.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // The next file is loaded only after the save has ended.
                    if(nextFilename != null && nextFilename.length() > 0)
                    {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if("com.evvimex.ojokolokolo.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(nextFilename != null && nextFilename.length() > 0)
                    {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if("com.evvimex.ojokolokolo.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if(nextFilename != null && nextFilename.length() > 0)
                    {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader for two kinds of load. One is a normal load of the
     * current file. The other is a preload flagged MERGE_AND_DELETE, which folds another file into
     * the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.evvimex.ojokolokolo.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FILENAME");
                if(filename == null || filename.length() <= 0)
                    return;
                boolean merge_and_delete = intent.getBooleanExtra("com.evvimex.ojokolokolo.extra.MERGE_AND_DELETE", false);
                if(merge_and_delete)
                {
                    AudioCacheMap newCacheMap = null;

                    // The loaded map is looked up in the registry under the preloaded name. A
                    // preload of the current file is not merged into itself: newCacheMap stays
                    // null and nothing below runs.
                    if(filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                        newCacheMap = getCacheMap(filename);

                    if(newCacheMap != null)
                    {
                        AudioCacheService service = AudioCacheService.this;
                        if(newCacheMap != null)
                        {
                            newCacheMap.deleteListener = service.deleteListener;
                            newCacheMap.statusListener = service.statusListener;
                            // The current map's entries go into the preloaded map. That map then
                            // becomes current and is registered under currentFilename, not under
                            // the preloaded name.
                            if(newCacheMap != service.cacheMap && service.cacheMap != null)
                                newCacheMap.mergeFrom(service.cacheMap);
                            service.cacheMap = newCacheMap;
                            AudioCacheService.putCacheMap(service.currentFilename, cacheMap);
                        }

                        // The preloaded file lives in app-private storage. It is deleted without
                        // waiting for or checking the result, marked as not found so preload skips
                        // it from then on, and dropped from the registry.
                        File file = service.getFileStreamPath(filename);
                        String filepath = file.getAbsolutePath();
                        if(file.exists())
                        {
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            // We don't care about whether this succeeded or not.
                                        }
                                    });
                            deleteTask.execute(filepath);
                        }
                        service.markNotFound(filename);
                        if(filename != null && filename.length() > 0 && cacheMaps != null)
                            cacheMaps.remove(filename);
                        // Stamping a change makes hasUnsavedChanges true, so the merged map is
                        // written back under the current file at the next save.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if(filename.equals(currentFilename))
                {
                    // A normal load is applied only if its file is still current. switchCurrent
                    // with merge adopts the map registered under that name, if there is one, and
                    // merges the in-memory entries into it.
                    switchCurrent(filename, true);
                    if(filename.equals(nextFilename))
                        nextFilename = "";
                    // The load counts as a change, so the merged result is saved later.
                    lastChangeMillis = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
            else if("com.evvimex.ojokolokolo.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.evvimex.ojokolokolo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For a preload, a missing file is recorded so it is not tried again. For a normal
                // load of the file in flight, a generic error is broadcast and the load slot is
                // freed.
                String filename = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.evvimex.ojokolokolo.extra.MERGE_AND_DELETE", false);
                if(merge_and_delete)
                {
                    markNotFound(filename);
                }
                else if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if("com.evvimex.ojokolokolo.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Preload errors are ignored; only the load in flight reports an error.
                String filename = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.evvimex.ojokolokolo.extra.MERGE_AND_DELETE", false);
                if(!merge_and_delete && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A broadcast is acted on when it names the current cache file
     * or when the current map tracks its URI, and only then do the status, the pending set and the
     * count change. A download that finishes for another cache file is also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // We should only do a bunch of stuff if it's for us.
            boolean viewsFile = false;
            // viewsFile is true only when the download was requested for the file that is current
            // now. A download started under an earlier file gives false.
            String filename = intent.getStringExtra("com.evvimex.ojokolokolo.extra.AUDIO_CACHE_FILENAME");
            if(filename != null && filename.equals(currentFilename))
                viewsFile = true;

            if("com.evvimex.ojokolokolo.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) return;

                if(viewsFile || cacheMap.isTracked(fromUri))
                {
                    String toPath = intent.getStringExtra("com.evvimex.ojokolokolo.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The URI is marked pending here too, which covers tracked downloads that did
                    // not start through startDownload, so a later startDownload for it returns
                    // early.
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.evvimex.ojokolokolo.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.evvimex.ojokolokolo.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.evvimex.ojokolokolo.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if("com.evvimex.ojokolokolo.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) return;

                if(viewsFile || cacheMap.isTracked(fromUri))
                {
                    String toPath = intent.getStringExtra("com.evvimex.ojokolokolo.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evvimex.ojokolokolo.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // never mind
                            }
                        }
                    }

                    // This is read before the URI leaves the pending set, because isPending would
                    // be false after removal. The download is counted off when it belongs to the
                    // current file or was pending.
                    boolean cancelNotification = viewsFile || isPending(fromUri);

                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if(cancelNotification)
                    {
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download for another cache file is handed to AudioCacheUpdater even if the
                // current map also tracks the URI and was updated above. Example: a download
                // started under file A finishes while B is current. The intent goes out with A as
                // AUDIO_CACHE_FILENAME, and the URI and path as KEY and PATH.
                if(!viewsFile)
                {
                    String path = intent.getStringExtra("com.evvimex.ojokolokolo.extra.TO_PATH");
                    // The filename, URI and path must all be non-empty, otherwise nothing is
                    // forwarded.
                    if(filename != null && !filename.isEmpty() && fromUri != null &&
                            !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                        Intent fwIntent = new Intent(
                                "com.evvimex.ojokolokolo.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if(intent != null) {
                            fwIntent.putExtras(intent.getExtras()); // forward everything including autoplay intent
                        }
                        // These are set after the extras are copied, so they win over any copied
                        // values with the same keys.
                        fwIntent.putExtra("com.evvimex.ojokolokolo.extra.AUDIO_CACHE_FILENAME", filename);
                        fwIntent.putExtra("com.evvimex.ojokolokolo.extra.KEY", fromUri);
                        fwIntent.putExtra("com.evvimex.ojokolokolo.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, fwIntent);
                    }
                }
            }
            else if("com.evvimex.ojokolokolo.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) return;

                // Progress only updates the shared notification; the map is not touched.
                if(viewsFile || cacheMap.isTracked(fromUri))
                {
                    long progressBytes = intent.getLongExtra("com.evvimex.ojokolokolo.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.evvimex.ojokolokolo.extra.TOTAL_BYTES", 0);
                    String toUri = intent.getStringExtra("com.evvimex.ojokolokolo.extra.TO_PATH");
                    String filename_ = "";
                    // The notification text is the last path segment. Example:
                    // "/files/cache/a1.mp3" gives "a1.mp3". A path with no slash is split at its
                    // last backslash instead, and a path with neither is shown whole.
                    if(toUri != null)
                    {
                        int posSlash = toUri.lastIndexOf('/');
                        if(posSlash < 0)
                            posSlash = toUri.lastIndexOf('\\');

                        filename_ = toUri;
                        if(posSlash >= 0)
                            filename_ = toUri.substring(posSlash+1);
                    }
                    // totalBytes is the bar's maximum and progressBytes its position, shown as a
                    // determinate bar.
                    Notification notification = buildNotification().setContentText(filename_)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // The notification is posted under the same id as the foreground notification,
                    // so it updates that one in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.evvimex.ojokolokolo.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) return;

                if(viewsFile || cacheMap.isTracked(fromUri))
                {
                    // The status becomes CANCELLED. The count is lowered only for a download of
                    // the current file or for a pending URI.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean cancelNotification = viewsFile || isPending(fromUri);

                    if(cancelNotification)
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.evvimex.ojokolokolo.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.evvimex.ojokolokolo.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) return;

                if(viewsFile || cacheMap.isTracked(fromUri))
                {
                    // A message from the downloader is passed on together with the URI; without
                    // one, the generic error is sent.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.evvimex.ojokolokolo.extra.ERROR_MESSAGE");
                    if(errorMessage == null || errorMessage.length() <= 0)
                        broadcastError();
                    else
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.evvimex.ojokolokolo.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.evvimex.ojokolokolo.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.evvimex.ojokolokolo.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }

                    // The accounting here is the same as for a cancel: the pending entry is
                    // removed and the count lowered, with a save and exit from foreground when it
                    // reaches zero.
                    boolean cancelNotification = viewsFile || isPending(fromUri);

                    if(cancelNotification)
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
