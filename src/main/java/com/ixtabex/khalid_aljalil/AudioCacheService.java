/*
 * Runs an Android service that keeps an index of audio files keyed by source URI and drives
 * separate services that download files, save the index and load it from a named file. Commands
 * arrive as intents in onStartCommand and go to startDownload, deleteItem, saveCache or loadCache.
 * Results come back as broadcasts to three inner receivers registered in onCreate, which update
 * item states and rebroadcast them under AudioCache action names. Saves and loads are tracked by
 * file name, so a repeated request for a name in flight is dropped and a load asked for during a
 * save of that name waits. onDestroy unregisters the receivers, saves under the name of the last
 * completed load, and drops the cache, after which the CacheEntry methods return empty defaults.
 */
package com.ixtabex.khalid_aljalil;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ixtabex.khalid_aljalil.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheEntry by delegating to the cache field, so a client bound through onBind can
 * query and update items directly; every delegate first checks cache for null, which it is after
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheEntry
  {
    /**
     * Set only when a load completes, and read by onDestroy to save back to the same file; while
     * it is empty, the save in onDestroy does nothing because saveCache ignores empty names.
     */
    String cacheFileName = "";
    /**
     * Empty when no load is waiting; set by loadCache when a save of the same name is in flight,
     * and cleared once that load starts.
     */
    String pendingLoadFileName = "";
    private boolean loading;
    private boolean saving;
    /**
     * Name of the load in flight, empty or null when idle; loadCache drops a second request for
     * it, and the loader receiver ignores results for any other name.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight; besides blocking a duplicate save, it makes loadCache defer a
     * load of the same name.
     */
    private String savingFileName;
    /**
     * Each receiver is created and registered once in onCreate, guarded by its null check, and
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    
    /**
     * The generic error carries an empty FILE and no ERROR_MESSAGE, so listeners cannot tell which
     * item or file failed; it is used for save and load errors and for download errors without a
     * message.
     */
    final void sendErrorBroadcast()
      {
        final Intent finishedIntent = new Intent();
        finishedIntent.setAction("com.ixtabex.khalid_aljalil.AudioCache.broadcast.ERROR");
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        finishedIntent.putExtra("com.ixtabex.khalid_aljalil.extra.FILE", "");
        sendBroadcast(finishedIntent);		
      }
      
    /**
     * Used for cancelled saves and loads, so the name sent is the cache file name under FILENAME,
     * not a source URI.
     */
    final void sendCancelledBroadcast(String fileName)
      {
        final Intent finishedIntent = new Intent();
        finishedIntent.setAction("com.ixtabex.khalid_aljalil.AudioCache.broadcast.CANCELLED");
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        finishedIntent.putExtra("com.ixtabex.khalid_aljalil.extra.FILENAME", fileName);
        sendBroadcast(finishedIntent);		
      }
      
    /**
     * Called by the cache listeners for each status change; the state is sent as its enum name, so
     * a receiver can rebuild it with CacheItemState.valueOf.
     */
    final void sendStatusBroadcast(String fromUri, CacheItemState status)
      {
        final Intent finishedIntent = new Intent();
        finishedIntent.setAction("com.ixtabex.khalid_aljalil.AudioCache.broadcast.STATUS_CHANGE");
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        finishedIntent.putExtra("com.ixtabex.khalid_aljalil.extra.STATUS", status.name());
        finishedIntent.putExtra("com.ixtabex.khalid_aljalil.extra.FILE", fromUri);
        sendBroadcast(finishedIntent);
      }
    
    @Override 
    public final CacheItem getItem(String name)
      {
        // This and the following read-only delegates return a neutral value instead of throwing
        // when cache is null: an empty item, false, NONE or an empty string.
        return cache == null ? CacheItem.empty() : cache.getItem(name);
      }

    @Override 
    public final boolean hasItem(String name)
      {
        return cache == null ? false : cache.hasItem(name);
      }
    
    @Override 
    public final CacheItemState getStatus(String name)
      {
        return cache == null ? CacheItemState.NONE : 
          cache.getStatus(name);
      }
    
    @Override 
    public final boolean isCached(String fromUri)
      {
        return cache == null ? false : cache.isCached(fromUri);
      }
    
    @Override 
    public final String getCacheDirPath()
      {
        return cache == null ? "" : cache.getCacheDirPath();
      }
    
    @Override 
    public final String getFilePath(String fromUri)
      {
        return cache == null ? "" : cache.getFilePath(fromUri);
      }
    
    @Override 
    public final String getTempPath(String fromUri)
      {
        return cache == null ? "" : cache.getTempPath(fromUri);
      }
    
    /**
     * startDownload calls this for a fresh path, stores it with setPath and then reads it back
     * with getFilePath before handing it to the downloader.
     */
    @Override 
    public final String generateFilePath(String fromUri)
      {
        if(cache == null) return "";
        return cache.generateFilePath(fromUri);
      }
    
    /**
     * Hands the whole index to AudioCacheSaver inside the intent, which needs the cache to be an
     * AudioCacheMap or the cast throws. Null or empty names and a null cache are ignored, as is a
     * second request for the name already being saved. A different name replaces savingFileName,
     * so the saver receiver then ignores results for the earlier name.
     */
    final void saveCache(String fileName)
      {
        if(fileName != null && fileName.length() > 0 && cache != null)
          {
            if(!fileName.equals(savingFileName))
              {
                final Intent saverIntent = new Intent(this, 
                                                      AudioCacheSaver.class);
                saverIntent.putExtra("com.ixtabex.khalid_aljalil.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                saverIntent.putExtra("com.ixtabex.khalid_aljalil.extra.FILENAME", fileName);
                saving = true;
                savingFileName = fileName;
                startService(saverIntent);							
              }
          }
      }
    
    /**
     * Same rules as saveCache. While a save of the same name is running, the load waits as the
     * pending load, which the saver receiver starts once the save ends. Starting the load also
     * clears a pending request for this name, so the saver receiver does not load it again.
     */
    final void loadCache(String fileName)
      {
        if(fileName == null || fileName.length() == 0 || cache == null) 
            {
              return;
            }
        if(fileName.equals(savingFileName))
          {
            pendingLoadFileName = fileName;
            return;
          }
          
        // A load of another name replaces loadingFileName, so a later result for the earlier name
        // no longer matches and is ignored by the loader receiver.
        if(!fileName.equals(loadingFileName))
          {
            final Intent loadIntent = new Intent(this, 
                                                 AudioCacheLoader.class);
            loadIntent.putExtra("com.ixtabex.khalid_aljalil.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(loadIntent);
            if(fileName.equals(pendingLoadFileName))
              {
                pendingLoadFileName = "";
              }
          }
      }
    
    /**
     * Returns true when the file is already on disk or a download was started, and false for a
     * null cache, an empty URI or unavailable storage. For example, with overwrite false, an entry
     * the index marks as cached and a file present, it sets READY and broadcasts ALREADY_IN_CACHE
     * without downloading. If the file is missing, it downloads again.
     */
    public final boolean startDownload(final String fromUri, 
                                 boolean overwrite, boolean play)
      {
        if(cache == null || fromUri == null || fromUri.length() == 0)
          {
            return false;
          }
        // Both the index and the disk must agree before a download is skipped; an entry whose file
        // has been removed falls through to a fresh download.
        if(!overwrite && cache.isCached(fromUri))
          {
            String toPath = cache.getFilePath(fromUri);
            if((new File(toPath)).exists())
              {
                cache.setStatus(fromUri, CacheItemState.READY);
                Intent i = new Intent();
                i.setAction("com.ixtabex.khalid_aljalil.AudioCache.broadcast.ALREADY_IN_CACHE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI", fromUri);
                i.putExtra("com.ixtabex.khalid_aljalil.extra.TO_PATH", toPath);
                i.putExtra("com.ixtabex.khalid_aljalil.extra.AUTOPLAY", play);
                sendBroadcast(i);
                return true;
              }
          }
        // When storage is missing, nothing about the item changes, so it keeps its previous state.
        if(!StorageUtils.isStorageAvailable())
          {
            return false;
          }
        // The item stays QUEUED until the downloader's DOWNLOADING broadcast moves it on; mkdirs
        // leaves an existing directory as it is.
        cache.setStatus(fromUri, CacheItemState.QUEUED);
        (new File(cache.getCacheDirPath())).mkdirs();
        String toPath = cache.generateFilePath(fromUri);
        cache.setPath(fromUri, toPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.ixtabex.khalid_aljalil.extra.TO_PATH", 
                                cache.getFilePath(fromUri)
                               );
        downloadIntent.putExtra("com.ixtabex.khalid_aljalil.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.ixtabex.khalid_aljalil.extra.AUTOPLAY", play);
        downloadIntent.putExtra("com.ixtabex.khalid_aljalil.extra.OVERWRITE", false);
        // HTML responses (e.g. error pages) are not accepted as audio
        ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
        unacceptableMIMETypes.add("text/html");
        downloadIntent.putStringArrayListExtra(
                                         "com.ixtabex.khalid_aljalil.extra.UNACCEPTABLE_MIME_TYPES",
                                         unacceptableMIMETypes
                    );
        // startService returns at once; the outcome reaches FileDownloaderReceiver as a broadcast,
        // so the true result only means the request was sent.
        startService(downloadIntent);
        return true;
      }
    
    /**
     * Returns false for a null cache, an empty URI, missing storage or an entry that is not
     * cached, and true otherwise. A true result does not mean the file is gone, because deletion
     * runs in FileDeleteTask and is reported later through the callback. An entry with an empty
     * stored path returns true with no change.
     */
    public final boolean deleteItem(final String fromUri)
      {
        if(cache == null || fromUri == null || fromUri.length() == 0)
          return false;
        if(!StorageUtils.isStorageAvailable() || !cache.isCached(fromUri))
            return false;
        final String toPath = cache.getFilePath(fromUri);
        if(toPath != null && toPath.length() > 0)
          {
            if((new File(toPath)).exists())
              {
                // On success the entry is marked not downloaded and READY, and DELETED is
                // broadcast with both URI and path. On failure the entry is left as it was and an
                // ERROR with a localized message naming the path is sent.
                final FileDeleteTask.Callback deleteCallback =
                  new FileDeleteTask.Callback()
                    {
                      @Override 
                      public void onDeleteResult(boolean deleted)
                        {
                          if(deleted)
                            {
                              cache.setDownloaded(fromUri, false);
                              cache.setStatus(fromUri, 
                                CacheItemState.READY
                              );
                              final Intent deletedIntent = new Intent();
                              deletedIntent.setAction("com.ixtabex.khalid_aljalil.AudioCache.broadcast.DELETED");
                              deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                              deletedIntent.putExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI", fromUri);
                              deletedIntent.putExtra("com.ixtabex.khalid_aljalil.extra.TO_PATH", toPath);
                              sendBroadcast(deletedIntent);
                            }
                          else
                            {
                              final String errorMessage = 
                                getString(R.string.unable_to_delete_file, 
                                          toPath);
                              final Intent errorIntent = new Intent();
                              errorIntent.setAction("com.ixtabex.khalid_aljalil.AudioCache.broadcast.ERROR");
                              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                              errorIntent.putExtra("com.ixtabex.khalid_aljalil.extra.ERROR_MESSAGE", errorMessage);
                              errorIntent.putExtra("com.ixtabex.khalid_aljalil.extra.FILE", fromUri);
                              sendBroadcast(errorIntent);
                            }
                        }
                    };
                (new FileDeleteTask(deleteCallback)).execute(toPath);
                return true;
              }
            else
              {
                // The file is already absent, so the entry is reset at once and, unlike the
                // callback path, no DELETED broadcast is sent.
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheItemState.READY);
                return true;
              }
          }
        return true;
      }
      
    /**
     * Replaced in three places: onCreate, when it is null or the shared EMPTY_CACHE; the loader
     * receiver, with the map read from disk; and onDestroy, which sets it to null.
     */
    CacheEntry cache = new AudioCacheMap();
    
    /**
     * Turns FileDownloader broadcasts into item states and AudioCache broadcasts; a URI without an
     * entry in the cache is ignored, so downloads this service did not queue have no effect here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
      {
        @Override 
        public void onReceive(Context context, Intent intent)
          {
            String action = intent.getAction();
            // Moves the item from QUEUED to DOWNLOADING and rebroadcasts the target path and the
            // AUTOPLAY flag sent with the original request.
            if("com.ixtabex.khalid_aljalil.FileDownloader.broadcast.DOWNLOADING".equals(action))
              {
                final String fromUri = 
                  intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && 
                   cache.hasItem(fromUri))
                  {
                    final String toPath = intent.getStringExtra(
                                                    "com.ixtabex.khalid_aljalil.extra.TO_PATH"
                                                  );
                    cache.setStatus(fromUri, CacheItemState.DOWNLOADING);
                    Intent i = new Intent();
                    i.setAction("com.ixtabex.khalid_aljalil.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI", fromUri);
                    i.putExtra("com.ixtabex.khalid_aljalil.extra.TO_PATH", toPath);
                    i.putExtra("com.ixtabex.khalid_aljalil.extra.AUTOPLAY", 
                               intent.getBooleanExtra("com.ixtabex.khalid_aljalil.extra.AUTOPLAY", false));
                    sendBroadcast(i);
                  }
              }
            // The downloaded flag is set first and then the state, and AUTOPLAY is passed on from
            // the downloader's intent, defaulting to false.
            if("com.ixtabex.khalid_aljalil.FileDownloader.broadcast.DOWNLOADED".equals(action))
              {
                final String fromUri = 
                  intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && 
                    cache.hasItem(fromUri))
                  {
                    final String toPath = intent.getStringExtra(
                                                      "com.ixtabex.khalid_aljalil.extra.TO_PATH"
                                                    );
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItemState.DOWNLOADED);
                    boolean play = intent.getBooleanExtra("com.ixtabex.khalid_aljalil.extra.AUTOPLAY", false);
                    Intent i = new Intent();
                    i.setAction("com.ixtabex.khalid_aljalil.AudioCache.broadcast.DOWNLOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI", fromUri);
                    i.putExtra("com.ixtabex.khalid_aljalil.extra.TO_PATH", toPath);
                    i.putExtra("com.ixtabex.khalid_aljalil.extra.AUTOPLAY", play);
                    sendBroadcast(i);
                  }
              }
            else if("com.ixtabex.khalid_aljalil.FileDownloader.broadcast.CANCELLED".equals(action))
              {
                final String fromUri = 
                  intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && 
                  cache.hasItem(fromUri))
                  {
                    cache.setStatus(fromUri, CacheItemState.CANCELLED);
                  }
              }
            else if("com.ixtabex.khalid_aljalil.FileDownloader.broadcast.ERROR".equals(action))
              {
                final String fromUri = 
                  intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && 
                   cache.hasItem(fromUri))
                  {
                    // When the downloader gives a message it is forwarded as ERROR_MESSAGE, with
                    // the URI as FILE. Otherwise the generic error with an empty FILE is sent.
                    cache.setStatus(fromUri, CacheItemState.ERROR);
                    String errorMessage = intent.getStringExtra(
                                          "com.ixtabex.khalid_aljalil.extra.ERROR_MESSAGE"
                                         );
                    if(errorMessage != null && errorMessage.length() > 0)
                      {
                        Intent i = new Intent();
                        i.setAction("com.ixtabex.khalid_aljalil.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.ixtabex.khalid_aljalil.extra.FILE", fromUri);
                        i.putExtra("com.ixtabex.khalid_aljalil.extra.ERROR_MESSAGE", errorMessage);
                        sendBroadcast(i);
                      }
                    else sendErrorBroadcast();
                  }
              }
          }
      }
      
    /**
     * All three outcomes end the same way: savingFileName is cleared and any deferred load is
     * started. A result whose name differs from savingFileName is ignored, so a late result from a
     * replaced save changes nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
      {
        @Override 
        public void onReceive(Context context, Intent intent)
          {
            String action = intent.getAction();
            if("com.ixtabex.khalid_aljalil.AudioCacheSaver.broadcast.SAVED".equals(action))
              {
                final String filename = 
                          intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName))
                  {
                    Intent i = new Intent();
                    i.setAction("com.ixtabex.khalid_aljalil.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.ixtabex.khalid_aljalil.extra.FILENAME", filename);
                    sendBroadcast(i);
                    saving = false;
                    savingFileName = "";
                    if(pendingLoadFileName != null && 
                          pendingLoadFileName.length() > 0)
                      {
                        // savingFileName is cleared before this call, so the load is not deferred
                        // again. The reset after it also covers the case where loadCache returns
                        // early, such as a null cache, and would otherwise leave the name pending.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                      }
                  }
              }
            else if("com.ixtabex.khalid_aljalil.AudioCacheSaver.broadcast.CANCELLED".equals(action))
              {
                String filename = intent.getStringExtra(
                                      "com.ixtabex.khalid_aljalil.extra.FILENAME"
                                    );
                if(filename != null && filename.equals(savingFileName))
                  {
                    sendCancelledBroadcast(filename);
                    saving = false;
                    savingFileName = "";
                    if(pendingLoadFileName != null && 
                       pendingLoadFileName.length() > 0)
                      {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                      }
                  }
              }
            else if("com.ixtabex.khalid_aljalil.AudioCacheSaver.broadcast.ERROR".equals(action))
              {
                final String filename = 
                        intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName))
                  {
                    sendErrorBroadcast();
                    saving = false;
                    savingFileName = "";
                    if(pendingLoadFileName != null && 
                       pendingLoadFileName.length() > 0)
                      {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                      }
                  }
              }
          }
      }
      
    /**
     * Results are acted on only when their name matches loadingFileName; cancel and error leave
     * the current cache and cacheFileName untouched.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
      {
        @Override 
        public void onReceive(Context context, Intent intent)
          {
            String action = intent.getAction();
            if("com.ixtabex.khalid_aljalil.AudioCacheLoader.broadcast.LOADED".equals(action))
              {
                String filename = intent.getStringExtra(
                                          "com.ixtabex.khalid_aljalil.extra.FILENAME"
                                        );
                if(filename != null && filename.equals(loadingFileName))
                  {
                    // Recorded so that onDestroy saves the index back to the file it came from.
                    cacheFileName = filename;
                    // The whole index is replaced by the map from the intent, so items added
                    // before the load completes are not carried over. The new map gets its own
                    // listener below that forwards changes in the same way as the one onCreate
                    // installs.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.ixtabex.khalid_aljalil.extra.AUDIO_CACHE");
                    // A deferred load of this same name is now satisfied, so it is dropped rather
                    // than run again after a save.
                    if(filename.equals(pendingLoadFileName))
                      {
                        pendingLoadFileName = "";
                      }
                    cache.setListener(new Listener()
                        {
                          @Override 
                          public void onStatusChanged(String fromUri, 
                                                       CacheItemState status)
                            {
                              sendStatusBroadcast(fromUri, status);
                              if(listener != null)
                                {
                                  listener.onStatusChanged(fromUri, status);
                                }
                            }
                        });
                    Intent i = new Intent();
                    i.setAction("com.ixtabex.khalid_aljalil.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.ixtabex.khalid_aljalil.extra.FILENAME", filename);
                    sendBroadcast(i);
                    loading = false;
                    loadingFileName = "";
                  }
              }
            else if("com.ixtabex.khalid_aljalil.AudioCacheLoader.broadcast.CANCELLED".equals(action))
              {
                String filename = 
                    intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName))
                  {
                    sendCancelledBroadcast(filename);
                    loading = false;
                    loadingFileName = "";
                  }
              }
            else if("com.ixtabex.khalid_aljalil.AudioCacheLoader.broadcast.ERROR".equals(action))
              {
                final String filename = 
                        intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName))
                  {
                    sendErrorBroadcast();
                    loading = false;
                    loadingFileName = "";
                  }
              }
          }
      }
    /**
     * Ensures a usable cache, installs the status listener and registers the three receivers. The
     * null checks make a repeated call leave the existing receivers in place. The listener sends
     * each change as a STATUS_CHANGE broadcast first and then passes it to the external listener,
     * if one is set.
     */
    @Override 
    public void onCreate()
      {
        // EMPTY_CACHE is compared by reference, so only that shared instance is replaced, not any
        // empty map.
        if(cache == null || cache == AudioCacheMap.EMPTY_CACHE)
          {
            cache = new AudioCacheMap();
          }
        cache.setListener(new Listener()
            {
              @Override 
              public void onStatusChanged(String fromUri, 
                                           CacheItemState status)
                {
                  sendStatusBroadcast(fromUri, status);
                  if(listener != null)
                    {
                      listener.onStatusChanged(fromUri, status);
                    }
                }
            });
        if(downloaderReceiver == null)
          {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixtabex.khalid_aljalil.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixtabex.khalid_aljalil.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixtabex.khalid_aljalil.FileDownloader.broadcast.CANCELLED");	
            filter.addAction("com.ixtabex.khalid_aljalil.FileDownloader.broadcast.ERROR");
            // An incoming intent matches only if every category it carries is in the filter; the
            // sending services' broadcasts must use DEFAULT or no category at all to arrive.
            filter.addCategory(Intent.CATEGORY_DEFAULT);	
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
              {
                registerAppReceiver(downloaderReceiver, filter);
              }
          }
        if(saverReceiver == null)
          {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixtabex.khalid_aljalil.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixtabex.khalid_aljalil.AudioCacheSaver.broadcast.CANCELLED");	
            filter.addAction("com.ixtabex.khalid_aljalil.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);	
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
              {
                registerAppReceiver(saverReceiver, filter);
                // Clearing the in-flight name on registration means a save result from before this
                // registration cannot match and is ignored.
                saving = false;
                savingFileName = "";
              }
          }
        if(loaderReceiver == null)
          {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixtabex.khalid_aljalil.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixtabex.khalid_aljalil.AudioCacheLoader.broadcast.CANCELLED");	
            filter.addAction("com.ixtabex.khalid_aljalil.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);	
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
              {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
              }
          }
      }
    
    /**
     * From TIRAMISU on, the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps are not delivered to it; earlier releases have no such flag and use the plain
     * overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
      {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
          {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
          }
        else
          {
            registerReceiver(receiver, filter);
          }
      }
      
    /**
     * Dispatches on the intent action; SAVE_CACHE and LOAD_CACHE fall back to a fixed default file
     * name when FILENAME is missing or empty. START_NOT_STICKY means that if the system kills the
     * service, it is not recreated just to get a null intent.
     */
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId)
      {
        final String action = intent.getAction();
        // Starting the service is enough for this action, since onCreate has already set up the
        // cache and receivers.
        if(action.equals("com.ixtabex.khalid_aljalil.AudioCache.action.START"))
          {
          }
        else if(action.equals("com.ixtabex.khalid_aljalil.AudioCache.action.SAVE_CACHE"))
          {
            String filename = intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.FILENAME");
            if(filename == null || filename.length() == 0)
              filename = "com.ixtabex.khalid_aljalil_cache.dat";
            saveCache(filename);
          }
        else if(action.equals("com.ixtabex.khalid_aljalil.AudioCache.action.LOAD_CACHE"))
          {
            String filename = intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.FILENAME");
            if(filename == null || filename.length() == 0)
              filename = "com.ixtabex.khalid_aljalil_cache.dat";
            loadCache(filename);
          }
        else if(action.equals("com.ixtabex.khalid_aljalil.AudioCache.action.SET_ITEM"))
          {
          }
        else if(action.equals("com.ixtabex.khalid_aljalil.AudioCache.action.DOWNLOAD"))
          {
            // OVERWRITE and AUTOPLAY default to false when absent; the boolean result of
            // startDownload is dropped, so a refused request ends silently here.
            final String fromUri = intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.ixtabex.khalid_aljalil.extra.OVERWRITE", 
                                                              false);
            final boolean play = intent.getBooleanExtra("com.ixtabex.khalid_aljalil.extra.AUTOPLAY", false);
            startDownload(fromUri, overwrite, play);
          }
        else if(action.equals("com.ixtabex.khalid_aljalil.AudioCache.action.DELETE"))
          {
            final String fromUri = intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI");
            deleteItem(fromUri);
          }
        return START_NOT_STICKY;
      }
      
    /**
     * Receivers go first so that no late result can change the state during shutdown. The save
     * then starts a saver for the last loaded file, and the cache is detached and nulled only
     * after that request has been made.
     */
    @Override 
    public void onDestroy()
      {
        if(downloaderReceiver != null)
          {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
          }
        if(saverReceiver != null)
          {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing the name here keeps the saveCache call below from being skipped as a repeat
            // of a save of the same name that is still in flight.
            savingFileName = "";
          }
        if(loaderReceiver != null)
          {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
          }
            
        saveCache(cacheFileName);
        if(cache != null)
          {
            cache.setListener(null);
          }
        cache = null;
        
      }
    
    @Override 
    public IBinder onBind(Intent intent)
      {
        // Each bind gets a new ServiceBinder holding this service, so a client can call its public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
      }
    
    @Override 
    public boolean onUnbind(Intent intent)
      {
        // Returning true asks the system to call onRebind when clients bind again, instead of
        // onBind.
        return true;
      }
    
    private final Handler handler = new Handler();
    
    @Override 
    public final void setListener(Listener listener)
      {
        this.listener = listener;
      }
    private Listener listener;
    
    @Override 
    public final void setPath(String fromUri, String toPath)
      {
        // This and the following setters pass straight to the cache and do nothing once onDestroy
        // has set cache to null.
        if(cache != null) cache.setPath(fromUri, toPath);
      }
      
    @Override 
    public final void setDownloaded(String fromUri, boolean downloaded)
      {
        if(cache != null) cache.setDownloaded(fromUri, downloaded);
      }
      
    @Override 
    public final void setStatus(String fromUri, CacheItemState status)
      {
        if(cache != null) cache.setStatus(fromUri, status);
      }
      
    @Override 
    public final void setStatusAt(String fromUri, int pos, CacheItemState status)
      {
        if(cache != null) cache.setStatusAt(fromUri, pos, status);
      }
    
    @Override 
    public final void setProgress(String fromUri, int percent)
      {
        if(cache != null) cache.setProgress(fromUri, percent);
      }
  }
