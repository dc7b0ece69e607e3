/*
 * Fetches remote content files over HTTP into per-type folders under the app cache directory,
 * serves them from the cache or the APK assets when they are already there, and tracks which
 * content packages have all their files. loadFile is the entry point: it looks in savedFiles, then
 * the bundled asset list, then the cache path, and only otherwise hands the Download to
 * startDownload, which records it in downloadsInProgress and queues a PriorityRunnable on a
 * five-thread pool. Workers stream the body to disk and post success or failure back to the UI
 * thread, where delegates are called, savedFiles is updated and package progress is recorded.
 * startPendingDownloads must run once GameContext holds the content lists; it turns on package
 * tracking and queues level-gated files and the first missing package, and each completed package
 * queues the next. Only package progress is persisted, through save(), into a metadata file per
 * client version; everything else lives in memory.
 */
package com.belratix.base.util;

import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

import android.content.res.AssetManager;

/*
 * This class provides methods to download, store and retrieve files.
 */
public class DownloadManager {
    /**
     * Called on whichever thread finishes the request: synchronously inside loadFile when the file
     * was already cached or bundled, or on the UI thread after a network fetch.
     */
    public static interface DownloadDelegate {
        public void downloadComplete(Download download);
    }

    /**
     * Called from notifyPackageDelegatesIfNeeded with the package id, once hasPackage reports
     * every file of that package downloaded.
     */
    public static interface PackageDelegate {
        public void packageComplete(String packageIdentifier);
    }

    // constants
    private static final String kBundleLocation = "bundle";
    /**
     * Values stored under "location" in savedFiles: bundle entries are read from assets and always
     * count as present, while cache entries are checked on disk each time.
     */
    private static final String kCacheLocation = "cache";
    /**
     * kFilesKey names the file list inside a contentPackages entry; kFilesDownloadedKey is the
     * only key used inside each downloadedPackages entry.
     */
    private static final String kFilesKey = "files";
    private static final String kFilesDownloadedKey = "filesDownloaded";
    
    // Priority Levels
    private static final int kHighestPriority = 1;
    /**
     * Lower numbers leave the pool's PriorityBlockingQueue first; a loadFile call with a delegate
     * jumps to kHighestPriority (1), other requests default to 10.
     */
    private static final int kDefaultPriority = 10;
    
    /**
     * Stays false until startPendingDownloads; until then hasPackage answers false and
     * notifyPackageDelegatesIfNeeded records no package progress.
     */
    private boolean isDMInitDone = false;
    
    /**
     * Only downloadedPackages goes into the metadata file; savedFiles and downloadsInProgress
     * start empty on each launch, so files cached in earlier runs are found again by the
     * cache-path check in loadFile.
     */
    private static class SerializableDownloadManager implements Serializable {
        private static final long serialVersionUID = -3415548653494170857L;
        
        public Map<String, Map<String, Map<String, Boolean>>> downloadedPackages;
        
        public SerializableDownloadManager(
                Map<String, Map<String, Map<String, Boolean>>> downloadedPackages) {
            this.downloadedPackages = downloadedPackages;
        }
        
    }
    
    /**
     * At most one pending retry of save(), created when save() is called while another save is
     * writing.
     */
    private Timer saveTimer;
    private boolean alreadySaving;
    
    /**
     * Package id -> {"filesDownloaded" -> full URL with ?v=version -> true}. May be null when
     * PACKAGES_ENABLED is off and nothing was stored.
     */
    private Map<String, Map<String, Map<String, Boolean>>> downloadedPackages;
    
    public List<PackageDelegate> packageDelegates = new ArrayList<PackageDelegate>();
    
    /**
     * One request for a URL, shared by every delegate that asks for it while it sits in
     * downloadsInProgress. url is the full URL including ?v=, filename the last path segment
     * without its query, targetFile the asset or cache path once resolved.
     */
    public static class Download implements Serializable, Cloneable {
        private static final long serialVersionUID = -5740642224106592123L;
        
        public String url;
        public String filename;
        public String targetFile;
        /**
         * wasCached means targetFile already holds the content; inBundle means targetFile is an
         * asset path rather than a file path.
         */
        public boolean wasCached;
        public boolean inBundle;
        public boolean isDownloading;
        public List<DownloadDelegateInfo> delegateInfos;
        public boolean hasStarted;
        public boolean hasReceivedData;
        /**
         * Starts at 1 and goes up with each failed attempt in the worker; it also scales the retry
         * delay.
         */
        public int tries;
        public int priority;
        public String packageIdentifier;

        /**
         * True once savedFiles holds the URL and, for cache entries, the file still exists.
         */
        public boolean hasFinishedDownloading() {
            return DownloadManager.instance().isFileCached(url);
        }

        /**
         * Matches by identity, not equals, and returns the data of the first matching entry; null
         * both when the delegate is absent and when it was registered without data.
         */
        public StormHashMap data(DownloadDelegate delegate) {
            StormHashMap data = null;
            
            for(DownloadDelegateInfo info : this.delegateInfos) {
                if ( (info != null) && (info.delegate == delegate) ) {
                    data = info.delegateData;
                    break;
                }
            }
            
            return data;
        }
        
        public static Download downloadWithUrl(String url, DownloadDelegate delegate) {
            return downloadWithUrl(url, delegate, null);
        }
        
        /**
         * tries starts at 1, which the retry arithmetic in the worker relies on. A null delegate
         * leaves delegateInfos empty but not null.
         */
        public static Download downloadWithUrl(String url, DownloadDelegate delegate, StormHashMap data) {
            Download download = new Download();
            
            download.url = url;

            download.delegateInfos = new ArrayList<DownloadDelegateInfo>();
            download.tries = 1;
            if (delegate != null) {
                download.delegateInfos.add(new DownloadDelegateInfo(delegate, data));
            }
            download.filename = filenameFromUrl(url);
            
            return download;
        }

        /**
         * Object.clone makes a shallow copy, so nulling delegateInfos on the copy leaves the
         * original's list in place. Returns null if cloning throws.
         */
        public Download serializedVersion() {
            Download copy = null;
            try {
                copy = (Download) this.clone();
                copy.delegateInfos = null;
            } catch (Exception e) {
            }
            return copy;
        }
        
    }
    
    private static class DownloadDelegateInfo implements Serializable {
        public DownloadDelegate delegate;
        public StormHashMap delegateData;
        
        public DownloadDelegateInfo(DownloadDelegate delegate, StormHashMap delegateData) {
            this.delegate = delegate;
            this.delegateData = delegateData;
        }
    }

	/**
	 * Keyed by full URL. An entry exists from startDownload until the worker's result is handled
	 * on the UI thread, and its presence is what makes startDownload ignore a second request for
	 * the same URL.
	 */
	private Map<String, Download> downloadsInProgress;
	/**
	 * URL -> {"name": filename, "location": bundle or cache}, built by savedFileData and kept in
	 * memory only.
	 */
	private Map<String, Map<String, String>> savedFiles; // info
    /**
     * Asset paths read one per line from asset_list.txt in the constructor; empty if that file
     * cannot be read.
     */
    private Set<String> bundleFiles;

    private static DownloadManager _instance;

	/**
	 * Idle clients shared by the worker threads, so each access synchronizes on the queue.
	 */
	private static final Queue<HttpClient> httpClients = new LinkedList<HttpClient>();



    private static final int MAX_WORKER_NUMBER = 5;
    private static final String LIST_FILE = "asset_list.txt";
    
    private static final int MAX_RETRY_TIMES = 5;
    private static final int RETRY_INTERVAL = 5;

    private static ThreadPoolExecutor pool;
    private static ScheduledThreadPoolExecutor retriesScheduler;
    
    private static final int kInitialCapacity = 10;
    
	/**
	 * Reuses an idle client when one is queued, otherwise builds a new DefaultHttpClient; only the
	 * poll runs under the lock.
	 */
	private static HttpClient checkOutHttpClient() {
		HttpClient client = null;
		synchronized(httpClients) {
			client = httpClients.poll();
		}
		
		if (client == null) {
			client = new DefaultHttpClient();
		}
		return client;
	}
	
	/**
	 * Keeps at most MAX_WORKER_NUMBER (5) idle clients; a client handed back while five are
	 * already queued is not kept.
	 */
	private static void checkInHttpClient(HttpClient client) {
		synchronized(httpClients) {
			if (httpClients.size() < MAX_WORKER_NUMBER) {
				httpClients.offer(client);
			}
		}
	}

	/**
	 * Created lazily on first call; the constructor reads the metadata file and the asset list, so
	 * the first call does file I/O.
	 */
	public static DownloadManager instance() {
		if (_instance == null) {
			_instance = new DownloadManager();
		}
		return _instance;
	}
	
	public boolean isBundled(String fullUrl) {
        return bundleFiles.contains(fullUrl);
    }

    /**
     * An exact match wins outright and is returned alone. Otherwise every entry starting with
     * prefix is sorted by the text after its last dot, or the whole name if it has none: for
     * prefix "ui/btn", "ui/btn.png" and "ui/btn.json" come back json first. Equal extensions keep
     * the HashSet's iteration order, which is not defined.
     */
    public List<String> getBundleFilesWithPrefix(String prefix) {
        List<String> list = new ArrayList<String>();
        for (String bundleFile : bundleFiles) {
            if (!bundleFile.startsWith(prefix)) {
                continue;
            }
            
            if (bundleFile.equals(prefix)) {
                list.clear();
                list.add(bundleFile);
                return list;
            }
            
            list.add(bundleFile);
        }
        
        Collections.sort(list, new Comparator<String>() {

            @Override
            public int compare(String object1, String object2) {
                String o1;
                int p1 = object1.lastIndexOf(".");
                if (p1 < 0) {
                    o1 = object1;
                } else {
                    o1 = object1.substring(p1 + 1);
                }
                
                String o2;
                p1 = object2.lastIndexOf(".");
                if (p1 < 0) {
                    o2 = object2;
                } else {
                    o2 = object2.substring(p1 + 1);
                }               
                
                
                return o1.compareTo(o2);
            }
            
        });
        
        return list;
    }
	
	private static String filenameFromUrl(String url) {
        boolean isFBGraphUrl = url.startsWith("http://graph.facebook.com");
        
		String part = url;
		String[] parts = part.split("/");
		if(parts.length > 0) {
	        if (isFBGraphUrl && parts.length > 1) {
	            part = parts[parts.length - 2] + "_" +  parts[parts.length - 1];
	        } else {
	            part = parts[parts.length - 1];
	        }
		}
		int i = part.indexOf("?");
		if(i >= 0) {
			part = part.substring(0, i);
		}
		return part;
	}

	
	/**
	 * Falls back to an empty holder when no stored object comes back, and always starts with empty
	 * in-progress and saved-file maps. With packages enabled a null progress map is replaced by an
	 * empty one, which hasPackage and notifyPackageDelegatesIfNeeded dereference.
	 */
	@SuppressWarnings("unchecked")
    private void load() {
        boolean packagesEnabled = ConfigManager.instance().boolValue("PACKAGES_ENABLED");
        
        SerializableDownloadManager sdm = (SerializableDownloadManager)
                SerializationHelper.deserializeObjectFromFile(metadataFilePath());
        
        if ( sdm == null ) {
            sdm = new  SerializableDownloadManager(null);
        }

        this.downloadsInProgress = new HashMap<String, Download>(kInitialCapacity);
		this.savedFiles = new HashMap<String, Map<String, String>>();

		this.downloadedPackages = sdm.downloadedPackages;
		
		if (packagesEnabled && (downloadedPackages == null)) {
		    downloadedPackages = new HashMap<String, Map<String, Map<String, Boolean>>>();
		}
		
	}
	
    /**
     * Needs filesToDownload, contentPackages, userInfo and contentCdnVersion in GameContext. A
     * file's level acts as a gate: it is queued when level is 0 or level - 1 is at most the user's
     * level, so level 5 loads for a user at level 4 but not at 3.
     */
    public void startPendingDownloads() {
        // The login's content packages are in GameContext from here on, so packages are tracked.
        isDMInitDone = true;
		resumeDownloads();
        GameContext gcontext = GameContext.instance();
        if ( gcontext.filesToDownload != null ) {
            for (Map.Entry<String, Object> entry : gcontext.filesToDownload.entrySet() ) {
                String fileUrl = entry.getKey();
                StormHashMap info = (StormHashMap)entry.getValue();
                if ( info == null ) {
                    continue;
                }
                int level = info.getInt("level");
                
                if (level > 0 && level - 1 > gcontext.userInfo.getLevel()) {
                    continue;
                }
                
                String packageName = info.getString("package");
                int priority = info.getInt("priority");
                
                // For "img/hero.png" and version 12 this gives "img/hero.png?v=12"; the same
                // string is the downloadsInProgress key and the key hasPackage rebuilds, so the
                // two formats have to agree.
                String fullUrl = String.format(Locale.ENGLISH, "%s?v=%s", fileUrl, gcontext.contentCdnVersion);
                // A priority of 0 falls back to kDefaultPriority (10).
                loadFile(fullUrl, null, null, packageName, (priority != 0) ? priority : kDefaultPriority);
            }
        }
        // Queues only the first missing package; the rest follow one at a time as each one
        // completes.
        downloadPackages();
	}
	
	/**
	 * Skips packages that are already complete, have no data or are locked by the same level rule
	 * as startPendingDownloads, queues every file of the first remaining package at default
	 * priority, and stops, even when that package has no files list.
	 * notifyPackageDelegatesIfNeeded calls this again after a package completes, which moves on to
	 * the next one.
	 */
	private void downloadPackages() {
        GameContext gcontext = GameContext.instance();
        
        if ( gcontext.contentPackages == null ) return;
        
	    for (Map.Entry<String, Object> entry : gcontext.contentPackages.entrySet() ) {
            String packageIdentifier = entry.getKey();
            StormHashMap packageData = (StormHashMap)entry.getValue();
            
            if (hasPackage(packageIdentifier)) {
                continue;
            }
            
            if ( packageData == null ) {
                continue;
            }
            
            StormHashMap info = packageData.getDictionary("info");
            
            if ( info != null ) {
                int level = info.getInt("level");
                
                if (level > 0 && level - 1 > gcontext.userInfo.getLevel()) {
                    continue;
                }
            }
            
            List<?> files = packageData.getArray(kFilesKey);
            
            if ( files != null ) {
                Iterator<?> itr = files.iterator();
                while( itr.hasNext() ) {
                    String fileUrl = (String)itr.next();
                    String fullUrl = String.format(Locale.ENGLISH, "%s?v=%s", fileUrl, gcontext.contentCdnVersion);
                    // Files already on disk still go through loadFile, which marks them downloaded
                    // for the package on the spot.
                    loadFile(fullUrl, null, null, packageIdentifier);
                }
            }
            
            // only one missing package is requested at a time
            return;
        }
	}
	
    /**
     * False when packages are disabled or before startPendingDownloads; true for an id missing
     * from contentPackages or one without a files list. Otherwise each non-null listed file,
     * suffixed with the current ?v=version, must be marked true in filesDownloaded, so progress
     * recorded under another content version does not count.
     */
    public boolean hasPackage(String packageIdentifier) {
        boolean hasPackage = true;
        
        if ( !ConfigManager.instance().boolValue("PACKAGES_ENABLED") ) {
            hasPackage = false;
        } else if ( !isDMInitDone ) {
            hasPackage = false;
        } else {
            
            GameContext gcontext = GameContext.instance();
            
            StormHashMap packageData = gcontext.contentPackages.getDictionary(packageIdentifier);
            
            Map<String, Map<String, Boolean>> downloadedPackage = downloadedPackages.get(packageIdentifier);
            
            if ( packageData != null ) {
                List<?> filesInPackage = packageData.getArray(kFilesKey);
                
                if ( filesInPackage != null ) {
                    if ( downloadedPackage == null ) {
                        hasPackage = false;
                    } else {
                        Map<String, Boolean> filesDownloaded = downloadedPackage.get(kFilesDownloadedKey);
                        
                        if ( filesDownloaded == null ) {
                            hasPackage = false;
                        } else {
                            hasPackage = true;
                            
                            if ( filesInPackage != null ) {
                                for ( Object object : filesInPackage ) {
                                    String fileName = (String)object;
                                    
                                    if ( fileName != null ) {
                                        String fullUrl = fileName + "?v=" + gcontext.contentCdnVersion;
                                        
                                        Boolean hasBeenDownloaded = filesDownloaded.get(fullUrl);
                                        
                                        if ( !( (hasBeenDownloaded != null) && hasBeenDownloaded ) ) {
                                            hasPackage = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return hasPackage;
    }

    /**
     * Writes only when packages are enabled. A call that arrives while another is writing
     * schedules one retry a second later on a daemon Timer, and further calls reuse that pending
     * timer; the call that writes cancels any pending timer first, because its snapshot covers the
     * same data. Write errors are swallowed.
     */
    public void save() {
        if ( ConfigManager.instance().boolValue("PACKAGES_ENABLED") ) {
            if ( alreadySaving ) {
                if ( saveTimer == null ) {
                    saveTimer = new Timer( true );
                    
                    TimerTask task = new TimerTask() {

                        @Override
                        public void run() {
                            save();
                        }
                        
                    };
                    
                    saveTimer.schedule(task, 1000);
                }
            } else {
                alreadySaving = true;
                
                if ( saveTimer != null ) {
                    saveTimer.cancel();
                    saveTimer = null;
                }

                try {
                    SerializationHelper.serializeObject(new SerializableDownloadManager(downloadedPackages),
                            new FileOutputStream(metadataFilePath()));
                } catch (Exception e) {
                    // Fail silently 
                }
                
                alreadySaving = false;
            }
        }
    }

	private void resumeDownloads() {
		if (downloadsInProgress != null) {

			for(Download download: downloadsInProgress.values()) {
				startDownload(download);
			}
		}
	}

	/**
	 * Absolute app cache directory; every saved file and the metadata file live under it.
	 */
	private static String cachePath() {
		return RootAppBase.instance().getCacheDir().getAbsolutePath();
	}

	/**
	 * For CLIENT_VERSION "2.4.1" this is "<cache>/download_metadata_2_4_1", so each client version
	 * has its own file and a new version starts with no package progress.
	 */
	private String metadataFilePath() {
	    String clientVersion = ConfigManager.instance().stringValue("CLIENT_VERSION").replace('.', '_');
		return String.format(Locale.ENGLISH, "%s/download_metadata_%s", cachePath(), clientVersion);
	}

	/**
	 * Needs an entry in savedFiles. Bundle entries count without a check; cache entries count only
	 * while the file exists at the path rebuilt from the stored name, so files removed by
	 * deleteAllCachedFilesExceptMeta read as not cached. Building that path also creates the type
	 * folder.
	 */
	public boolean isFileCached(String fullUrl) {
	    boolean result;
	    
	    if ( (savedFiles != null) && (savedFiles.get(fullUrl) != null) ) {
            Map<String, String> info = savedFiles.get(fullUrl);
            
            if (kCacheLocation.equals(info.get("location"))) {
                result = new File(pathForFullUrl(info.get("name"))).exists();
            } else {
                result = true;
            }
		} else {
	        result = false;
	    }
	    
	    return result;	
	}

	public boolean isDownloadStarted(String fullUrl) {
		Download download = downloadsInProgress.get(fullUrl);
		return (download != null && download.hasStarted);
	}

    
    /**
     * Removes every registration of this delegate object whose data is also null or equal to data,
     * across all in-progress downloads. Matches are collected first and removed afterwards, since
     * removing inside the for-each would throw ConcurrentModificationException. The downloads
     * themselves keep running.
     */
    public void removeDelegate(DownloadDelegate delegate, StormHashMap data) {

        if (downloadsInProgress != null) {
            for (Download download : downloadsInProgress.values()) {
                if (download.delegateInfos != null) {
                    List<DownloadDelegateInfo> delegatesToRemove = new ArrayList<DownloadDelegateInfo>();
                    for (DownloadDelegateInfo info : download.delegateInfos) {

                        if (delegate == info.delegate) {
                            if ( ((data == null) && (info.delegateData == null)) ||
                                 ((data != null) && (data.equals(info.delegateData))) ) {
                                delegatesToRemove.add(info);
                            }
                        }
                    }
                    download.delegateInfos.removeAll(delegatesToRemove);
                }
            }
        }
    }
    
    public void loadFile(String fullUrl, DownloadDelegate delegate) {
        loadFile(fullUrl, delegate, null);
    }
    
    public void loadFile(String fullUrl, DownloadDelegate delegate, StormHashMap data) {
        loadFile(fullUrl, delegate, data, null);
    }
    
	public void loadFile(String fullUrl, DownloadDelegate delegate, StormHashMap data, String packageIdentifier) {
	    loadFile( fullUrl, delegate, data, packageIdentifier, kDefaultPriority );
	}
	
    /**
     * When the URL is already being fetched, the delegate is only attached and told later.
     * Otherwise the request is resolved in order: savedFiles, the bundled asset list, then an
     * existing file at the cache path; a hit calls every delegate at once, on the caller's thread,
     * and records package progress. Only a miss starts a network fetch, and with ARTIST_BUILD set
     * every request skips those checks and is fetched again.
     */
    public void loadFile(String fullUrl, DownloadDelegate delegate, StormHashMap data, String packageIdentifier, int priority) {
        Download download = downloadsInProgress.get(fullUrl);
        if ((download != null) && download.hasStarted)  {
            if (delegate != null) {
                if(download.delegateInfos == null) {
                    download.delegateInfos = new ArrayList<DownloadDelegateInfo>();
                }
                download.delegateInfos.add(new DownloadDelegateInfo(delegate, data));
            }
        } else {
            // A Download that is found but not started keeps its earlier delegates; the delegate
            // passed in now is not added.
            if(download == null) {
                download = Download.downloadWithUrl(fullUrl, delegate, data);
            }
            download.hasStarted = true;
            download.wasCached = false;
            download.priority = priority;
            download.packageIdentifier = packageIdentifier;

            // getCachedFile can still return null here, e.g. for a bundle entry while
            // contentCdnVersion differs from the client's own, and then the lookups below run.
            if (isFileCached(download.url)) {
                String targetFile = getCachedFile(download.url);
                if (targetFile != null && targetFile.length() > 0) {
                    download.wasCached = true;
                    download.targetFile = targetFile;
                }
            }
            
            if (!ConfigManager.instance().boolValue("ARTIST_BUILD")) {
                if (!download.wasCached) {
                    // Null when the CDN version differs from the built-in one; contains(null) is
                    // then false, so the bundle is skipped.
                    String bundlePath = bundlePathForFile(download.filename);
                    // filename has no query, so this path carries the current contentCdnVersion:
                    // "hero.png" with version 12 maps to ".../saved_images/hero.png_2v_312".
                    String cachePath = pathForFullUrl(download.filename);
                    if (bundleFiles.contains(bundlePath)) {
                        download.wasCached = true;
                        download.targetFile = bundlePath;
                        download.inBundle = true;
                        savedFiles.put(download.url, savedFileData(download.filename, kBundleLocation));
                    } else if (new File(cachePath).exists()){
                        download.wasCached = true;
                        download.targetFile = cachePath;
                        savedFiles.put(download.url, savedFileData(download.filename, kCacheLocation));
                    }
                }
                // Delegates are told before notifyPackageDelegatesIfNeeded, which may go on to
                // queue the next package.
                if (download.wasCached) {
                    downloadsInProgress.remove(fullUrl);
                    if (download.delegateInfos != null) {
                        for (DownloadDelegateInfo info : download.delegateInfos ) {
                            if (info.delegate != null) {
                                info.delegate.downloadComplete(download);
                            }
                        }
                    }
                    notifyPackageDelegatesIfNeeded(download);
                    return;                    
                }
            }
            // Returning here leaves nothing in downloadsInProgress and never calls the delegate.
            if (!RootAppBase.SLOT() && fullUrl.contains("/sounds/")) { // sounds are only downloaded for the Slot
               return;   
            }
            if (delegate != null) {
                // immediate download
                download.priority = kHighestPriority;
            }
            startDownload(download);
        }
    }

    /**
     * Files are deleted before their parent directory because File.delete fails on a directory
     * that is not empty.
     */
    private void deleteDir(File dir) {
        // this function is deleting the dir in the input
        // as well as all the files in the current dir and in all its sub dirs - recursively 
        File[] files = dir.listFiles();
        if(files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDir(file);
                }
                file.delete();
            }
        }
        dir.delete();
    }
    
    /**
     * Clears the whole cache folder, type folders included, but keeps this client version's
     * metadata file; metadata files of other versions are deleted. savedFiles is not cleared, but
     * isFileCached checks the disk for cache entries.
     */
    public void deleteAllCachedFilesExceptMeta() {
        File dir = new File(cachePath());
        
        String path = metadataFilePath();
        
        File[] files = dir.listFiles();
        if(files != null) {
            for (File file : files) {
                if(!file.getAbsolutePath().equals(path)) {
                    if (file.isDirectory()) {
                        deleteDir(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Only the file goes; the in-memory downloadedPackages stays and the next save writes it out
     * again.
     */
    public void deleteMetaFile() {
        File metaFile = new File(metadataFilePath());
        if(metaFile.exists()) {
            metaFile.delete();
        }
    }

    
	/**
	 * Reads up to 8192 bytes of the metadata file, overwrites 1000 random 7-byte spans with a
	 * fixed marker, and writes the full 8192-byte buffer back, including the zero bytes past what
	 * was read. The largest index is 8183, so each span fits within the buffer.
	 */
	@SuppressWarnings("unused")
    public void corruptCache() {

        byte[] buffer = new byte[8192];
        try {
            InputStream is = new FileInputStream(metadataFilePath());
            is.read(buffer, 0, buffer.length);
            is.close();
        } catch (Exception e) {
        }
        
        byte[] garbage = "GARRAGE".getBytes();
        int numCorruptions = 1000;
        for(int i=0; i<numCorruptions; i++) {
            int randomIndex = (int) (Math.random() * (buffer.length-garbage.length-1));
            for (int j=0; j<garbage.length; j++) {
                buffer[randomIndex+j] = garbage[j];
            }            
        }
        
        try {
            OutputStream os = new FileOutputStream(metadataFilePath());
            os.write(buffer);
            os.close();
        } catch (Exception e) {
        }
        
	}

	/**
	 * The two keys are read back by isFileCached and getCachedFile.
	 */
	private Map<String, String> savedFileData(String filename, String location) {
		Map<String, String> data = new HashMap<String, String>(2);
		data.put("name", filename);
		data.put("location", location);
		return data;
	}
	
	/**
	 * The bundled copy matches only the content version the client was built with: a null or equal
	 * contentCdnVersion gives the filename as the asset path, a different one gives null so the
	 * file comes from the CDN.
	 */
	private String bundlePathForFile(String filename) {
		GameContext gcontext = GameContext.instance();

		String path = null;

		String clientContentCDNVersion = ConfigManager.instance().stringValue("CLIENT_CONTENT_CDN_VERSION");

		if ((gcontext.contentCdnVersion != null) && !gcontext.contentCdnVersion.equals(clientContentCDNVersion)) {

			// File should have come from the cdn
		} else {
			path = filename;
		}

		return path;
	}
	
	/**
	 * Picks the folder by extension, appends ?v=version when no "v=" appears, then escapes special
	 * characters. "_" is escaped first so the underscores added by later rules cannot be mistaken
	 * for original ones: "a_b.png?v=3" becomes "a_0b.png_2v_33".
	 */
	private static String pathForFullUrl(String fullUrl) {
	    String dir = savedFileDirectory(fullUrl);
	    
	    String file;
	    if ( fullUrl.indexOf("v=") >= 0 ) {
	        file = fullUrl;
	    } else {
	        file = String.format(Locale.ENGLISH, "%s?v=%s", fullUrl, GameContext.instance().contentCdnVersion);
	    }
	    
	    
	    for (int i = 0; i < fromStr.length; i++) {
	        file = file.replaceAll(fromStr[i], toStr[i]);
	    }
	    
		return dir + "/" + file;
	}

	/**
	 * Regex patterns paired by index with toStr; "?" needs escaping for replaceAll, and the order
	 * matters as pathForFullUrl explains.
	 */
	private final static String[] fromStr = {
	    "_",
	    "/",
	    "\\?",
	    "=",
	    "&",
	    ":"
	};
	
    private final static String[] toStr = {
        "_0",
        "_1",
        "_2",
        "_3",
        "_4",
        "_5"
    };
	
    /**
     * Extension -> cache subfolder. The lookup is case-sensitive, so "PNG" lands in others.
     */
    private static Map<String, String> fileTypesMap = new HashMap<String, String>();

    private static final String defaultCacheSubDir = "others";
    
	static {
	    fileTypesMap.put("jpg", "saved_images");
        fileTypesMap.put("jpeg", "saved_images");
        fileTypesMap.put("png", "saved_images");
        fileTypesMap.put("s8i", "saved_images");
        fileTypesMap.put("s8h", "saved_images");
        fileTypesMap.put("mp3", "saved_sounds");
        fileTypesMap.put("m4a", "saved_sounds");
        fileTypesMap.put("caf", "saved_sounds");
        fileTypesMap.put("wav", "saved_sounds");
        fileTypesMap.put("obj", "saved_images");
        fileTypesMap.put("s8s", "saved_images");
        fileTypesMap.put("sch", "saved_particles");
        fileTypesMap.put("json", "saved_json");
        fileTypesMap.put("bin", "saved_json");
        fileTypesMap.put("txt", "saved_txt");        
	}
	
	
	private static Map<String, String> cacheDirectoryMap() {// file type -> folder name map
		return fileTypesMap;
	}

	/** This function returns the folder to use when saving the new file according to file type
	 * 
	 * @param fullUrl File name with format suffix
	 * @return path of the folder, or null if fullUrl is null
	 */
	private static String savedFileDirectory(String fullUrl) {
	    String result;
	    if ( fullUrl == null ) {
	        result = null;
	    } else {
    		String fileType = null;
    		
    		// The type is the text after the last dot, cut at any "?": "hero.png?v=12" gives
    		// "png". Names without a dot or with an unmapped type go to others. The folder is
    		// created on each call, so even a plain lookup touches the disk.
    		int dotIndex = fullUrl.lastIndexOf(".");
    		if(dotIndex >= 0) {
    			fileType = fullUrl.substring(dotIndex+1);
    			
    			int qMarkIndex = fileType.indexOf("?");
    			
    			if ( qMarkIndex >= 0 ) {
    			    fileType = fileType.substring(0, qMarkIndex);
    			}
    		}
    		
    		String folder = null;
    		if (fileType != null) {
    			folder = cacheDirectoryMap().get(fileType);
    		}
    		
    		if (folder == null) {
    			//use "others" if a folder is not configured
    			folder = defaultCacheSubDir;
    		}
    		createCacheDirectoryIfNeeded(folder);
    		
    		result = cachePath() + "/" + folder;
	    }
	    
	    return result;
	}

	/**
	 * mkdirs also creates missing parents; a failure is ignored here and shows up later when the
	 * file write fails.
	 */
	private static void createCacheDirectoryIfNeeded(String subpath) {
		String fullPath = cachePath() + "/" + subpath;

		File folder = new File(fullPath);

		if (!folder.exists()) {
			try {
				folder.mkdirs();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The PriorityRunnable captures the download's priority at this moment; changing
	 * download.priority afterwards does not reorder a task that is already queued.
	 */
	private PriorityRunnable getPriorityRunnable(final Download download) {
	    return new PriorityRunnable(download.priority, new Runnable() {

            @Override
            public void run() {
                // The worker lowers its thread priority by one for the transfer and puts the saved
                // value back before returning.
                int priority = Thread.currentThread().getPriority();
                if ( priority > 1 ) {
                    Thread.currentThread().setPriority(priority - 1);
                }
                InputStream istream = null;
                OutputStream ostream = null;
                try {
    
                    HttpClient client = checkOutHttpClient();
                    HttpUriRequest request = new HttpGet(download.url);
    
                    // Blocks this pool thread until the response headers arrive; network errors go
                    // to the general catch and its retry path.
                    final HttpResponse response = client.execute(request);
                    
                    // Get hold of the response entity
                    HttpEntity entity = response.getEntity();
    
                    // Read the content stream
                    StatusLine status = response.getStatusLine();
                    // A missing entity or any non-200 status drops the download from
                    // downloadsInProgress, on the UI thread, without notifying delegates and
                    // without a retry.
                    if (entity == null || status == null || status.getStatusCode() != HttpStatus.SC_OK) {
                        RootAppBase.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                writeDataOperationFailed(download);
                            }
                        });
                        Thread.currentThread().setPriority(priority);
                        return;
                    }
                    
                    // Built from filename and the current content version rather than the
                    // requested URL, so it is the same path loadFile checks.
                    String fullfilename = pathForFullUrl(download.filename);
                    download.targetFile = fullfilename;
                    istream = entity.getContent();
                    // The body goes to a ".part" file that takes the cache name once complete, so a
                    // transfer cut short leaves no file that loadFile takes as downloaded.
                    ostream = new FileOutputStream(fullfilename + ".part");
                    
    
                    // The body is decoded only for gzip or deflate; any other encoding is written
                    // as received.
                    Header contentEncoding = entity.getContentEncoding();
                    if (contentEncoding != null) {
                        if (contentEncoding.getValue().equals("gzip")) {
                            istream = new GZIPInputStream(istream);
                        } else if (contentEncoding.getValue().equals("deflate")) {
                            istream = new InflaterInputStream(istream);
                        }
                    }
    
                    // Copies in 4 KB chunks until read returns -1.
                    byte[] data = new byte[4096];
                    int len = istream.read(data);
                    while (len > 0) {
                        ostream.write(data, 0, len);
                        len = istream.read(data);
                    }
    
                    istream.close();
                    ostream.close();
                    // Renamed only after both streams are closed, so the final name appears once
                    // the whole body is on disk.
                    new File(fullfilename + ".part").renameTo(new File(fullfilename));
                    // The client goes back to the pool only after a successful transfer.
                    checkInHttpClient(client);
                    download.hasReceivedData = true;
                    
                    // Completion is handled on the UI thread, which is where delegates are called
                    // and the maps are updated.
                    RootAppBase.runOnUiThread(new Runnable() {
    
                        @Override
                        public void run() {
                            writeDataOperationComplete(download);
                        }
                        
                    });
                } catch (IllegalStateException e) { // discard this client and don't check back in
                    RootAppBase.runOnUiThread(new Runnable() {
    
                        @Override
                        public void run() {
                            writeDataOperationFailed(download);
                        }
                        
                    });
                } catch (Exception e) {
                    // The post-increment compares the old count, so with tries starting at 1 a
                    // failing download is retried four more times; each retry waits tries *
                    // RETRY_INTERVAL seconds, e.g. 10, 15, 20 and 25 seconds. After the last try
                    // the download is dropped all the same, so a later loadFile fetches it again.
                    final boolean retry = download.tries++ < MAX_RETRY_TIMES;
                    RootAppBase.runOnUiThread(new Runnable() {
    
                        @Override
                        public void run() {
                            writeDataOperationFailed(download);
                            if (retry) {
                                // The retry starts on the UI thread, like the rest of the
                                // downloadsInProgress bookkeeping.
                                retriesScheduler.schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        RootAppBase.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                startDownload(download);
                                            }
                                        });
                                    }}, download.tries * RETRY_INTERVAL, TimeUnit.SECONDS);
                            }
                        }
                        
                    });
                } finally {
                    // Closing the content stream after a failed read also releases the connection.
                    try { if (istream != null) istream.close(); } catch (Exception e) { }
                    try { if (ostream != null) ostream.close(); } catch (Exception e) { }
                }
                Thread.currentThread().setPriority(priority);
            }
        });
	}
	
	/**
	 * De-duplicates by URL: a download already in the map is not queued again. If the executor
	 * rejects the task, the entry is removed so a later call can try again.
	 */
	private void startDownload(Download download) {
        if ( download != null ) {
            if ( downloadsInProgress.get( download.url ) == null ) {
                downloadsInProgress.put(download.url, download);
                
                try {
                    pool.execute(getPriorityRunnable(download));
                } catch ( Exception e ) {
                    writeDataOperationFailed(download);
                }
            }
        }
	}

	/**
	 * Only removes the in-progress entry; delegates hear nothing of failures.
	 */
	private void writeDataOperationFailed(Download download) {
		downloadsInProgress.remove(download.url);
	}

	/**
	 * Runs on the UI thread. Delegates are called while the entry is still in downloadsInProgress;
	 * then the entry is removed and package progress recorded.
	 */
	private void writeDataOperationComplete(Download download) {
		download.wasCached = true;
		savedFiles.put(download.url, savedFileData(download.filename, kCacheLocation));
		if (download.delegateInfos != null) {
		    for (DownloadDelegateInfo info : download.delegateInfos ) {
		        if (info.delegate != null) {
		            info.delegate.downloadComplete(download);
		        }
		    }
		}
		downloadsInProgress.remove(download.url);
		notifyPackageDelegatesIfNeeded(download);
	}
	
	/**
	 * Records the finished URL under its package and, when that completes the package, tells every
	 * package delegate and queues the next missing package. Returns true when the package is
	 * complete, before or after this file. A package that is already complete records nothing and
	 * calls no delegate, so packageComplete does not repeat for its later files. Nothing happens
	 * without PACKAGES_ENABLED, before startPendingDownloads, or without a package id.
	 */
	private boolean notifyPackageDelegatesIfNeeded(Download download) {
	    boolean notified = false;

        if ( ConfigManager.instance().boolValue("PACKAGES_ENABLED") ) {
            if ( isDMInitDone ) {
                if ( download.packageIdentifier != null ) {
                    if ( hasPackage(download.packageIdentifier) ) {
                        notified = true;
                    } else {
                        Map<String, Map<String, Boolean>> downloadedPackage =
                                downloadedPackages.get(download.packageIdentifier);
                        
                        if ( downloadedPackage == null ) {
                            downloadedPackage = new HashMap<String, Map<String, Boolean>>();
                        }
                        
                        Map<String, Boolean> filesDownloaded = downloadedPackage.get(kFilesDownloadedKey);
                        
                        if ( filesDownloaded == null ) {
                            filesDownloaded = new HashMap<String, Boolean>();
                        }
                        
                        filesDownloaded.put(download.url, true);
                        
                        downloadedPackage.put(kFilesDownloadedKey, filesDownloaded);
                        
                        downloadedPackages.put(download.packageIdentifier, downloadedPackage);
                        
                        if ( hasPackage(download.packageIdentifier) ) {
                            for ( PackageDelegate packageDelegate : packageDelegates ) {
                                packageDelegate.packageComplete(download.packageIdentifier);
                            }
                            
                            downloadPackages();
                            
                            notified = true;
                        }
                    }
                }
            }
        }
        
        return notified;
	}
	
	
	/**
	 * The new priority matters only for a task created afterwards; startDownload still skips a URL
	 * already in downloadsInProgress.
	 */
	private void changeDownloadPriority(Download download, int priority) {
        download.priority = priority;
        
        if ( !download.isDownloading ) {
            startDownload(download);
        }
	}
	
	/**
	 * Rebuilds the path from the stored name: cache entries go through pathForFullUrl, bundle
	 * entries through bundlePathForFile, which returns null when the content version differs.
	 */
	public String getCachedFile(String fullUrl) {
		if (isFileCached(fullUrl)) {
			Map<String, String> savedFileData = savedFiles.get(fullUrl);
			String location = savedFileData.get("location");
			String name = savedFileData.get("name");
			if (location.equals(kCacheLocation)) {
				return pathForFullUrl(name);
			} else if (location.equals(kBundleLocation)) {
				return bundlePathForFile(name);
			}
		}
		return null;
	}

	private boolean isFileCachedInBundle(String fullUrl) {
		return ((savedFiles != null) && (savedFiles.get(fullUrl) != null) ) && kBundleLocation.equals(savedFiles.get(fullUrl).get("location"));
	}

	/**
	 * Bundle entries are left alone, since packaged assets cannot be deleted; a cache entry is
	 * dropped from savedFiles and its file deleted if present.
	 */
	public void deleteCachedFile(String fullUrl) {
		if (!isFileCachedInBundle(fullUrl)) {
	  	    String filePath = getCachedFile(fullUrl);
	  	    if(filePath != null) {
	  	    	savedFiles.remove(fullUrl);
	  	      	File file = new File(filePath);	      	
	  	      	if (file.exists()) {
	        		file.delete();
	      		}
	  	    }			
		}
    }



	/**
	 * Builds the same full URL form that loadFile and hasPackage use, e.g.
	 * "<defaultSoundPath>/click.mp3?v=12".
	 */
	public static String defaultSoundUrlWithFileName(String filename) {
	    GameContext gcontext = GameContext.instance();
		String url = gcontext.appConstants.defaultSoundPath + "/" + filename;
		return url + "?v=" + gcontext.contentCdnVersion;
	}
	
	
	/**
	 * @param download
	 * @return the input stream of the downloaded file or null
	 */
	public InputStream getIuputStream(Download download) {
		InputStream inputStream = null;
		if (download.wasCached && (download.targetFile != null)) {
			try {
				// Bundle entries are opened through AssetManager, everything else from the file
				// system.
				inputStream = isFileCachedInBundle(download.url) ? RootAppBase.instance().getAssets().open(download.targetFile) :
					new FileInputStream(download.targetFile);
			} catch(Exception e) { // file is gone
			}
		}

		// A null result also restarts the fetch for this Download, whose delegates are told once
		// the new copy is written; the caller has to cope with null in the meantime.
		if (inputStream == null) { // file went away for some reason
			download.wasCached = false;
			download.inBundle = false;
			startDownload(download);
		}


		return inputStream;
	}


    /**
     * Sorted by priority in ascending order, so 1 leaves the PriorityBlockingQueue before 10;
     * equal priorities have no defined order. This works because execute puts the runnable itself
     * into the queue, whereas submit would wrap it in a FutureTask, which is not Comparable.
     */
    private static class PriorityRunnable implements Runnable, Comparable<PriorityRunnable> {
        private Runnable runnable;
        private int priority;
        
        public PriorityRunnable( int priority, Runnable runnable ) {
            this.runnable = runnable;
            this.priority = priority;
        }
        
        @Override
        public int compareTo(PriorityRunnable another) {
            int rv = 0;
            
            if ( priority == another.priority ) {
                
            } else if ( priority < another.priority ) {
                rv = -1;
            } else {
                rv = 1;
            }
            
            return rv;
        }
        
        @Override
        public void run() {
            runnable.run();
        }
        
    }
    
    static {
        // Core and maximum size are both 5, and the queue is unbounded, so no extra threads are
        // created and tasks wait in priority order once all five are busy.
        pool = new ThreadPoolExecutor(MAX_WORKER_NUMBER, MAX_WORKER_NUMBER, 
                        10, TimeUnit.SECONDS, 
                        new PriorityBlockingQueue<Runnable>());
        // One thread is enough because it only waits out the delay and then posts the restart to
        // the UI thread.
        retriesScheduler = new ScheduledThreadPoolExecutor(1);
    }

	/**
	 * Hidden Constructor
	 */
	private DownloadManager() {
		load(); // load saved data 

        // Each line of asset_list.txt is one asset path, compared as is with bundlePathForFile
        // results; a read error leaves whatever was read up to that point.
        bundleFiles = new HashSet<String>();
        try {
            AssetManager assetManager = RootAppBase.instance().getAssets();
            
            InputStream is = assetManager.open(LIST_FILE);
            final BufferedReader br = new BufferedReader(new InputStreamReader(is), 8192);
            String line = null;
            while((line =  br.readLine()) != null) {
                bundleFiles.add(line);
            }
            br.close();
        } catch (Exception e) {
            
        }
	}

}
