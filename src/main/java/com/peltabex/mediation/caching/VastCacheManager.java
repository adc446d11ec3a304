package com.peltabex.mediation.caching;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.peltabex.mediation.log.FuseLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONStringer;

public class VastCacheManager implements CacheManager.AssetDeleteListener {

	private static final String TAG = "VastCache - Manager";

	/**
	 * 120 * 1000 = 120,000 ms, two minutes.
	 */
	private static final long MAXIMUM_DISPLAY_LOCK_TIME = 120 * 1000;
	/**
	 * Delay in ms from the end of a processing run to the cleanup sweep.
	 */
	private static final long CLEANUP_DELAY = 30000;
	/** Default delay in milliseconds before queued processing runs */
	public static final long QUEUED_PROCESSING_DEFAULT_DELAY = 2000;
	/** Default size limit for downloaded video files */
	private static final long DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT = 30 * 1000000;
	/** Default time limit for video file downloads */
	public static final long DEFAULT_DOWNLOAD_TIME_LIMIT = 30 * 1000;

	private static VastCacheManager instance;

	public enum AdState {
		NO_FILL,
		QUEUED,
		DOWNLOADING,
		CACHED
	}

	/**
	 * Listener to monitor the activity of the VastCacheManager.
	 *
	 */
	public interface Listener extends CacheManager.Listener {
		/**
		 * Called when ad content has expired
		 * 
		 * @param providerId The provider that was being served from
		 * @param vastServeId The serve id of the expiring ad
		 * @param expiryTime The timestamp at which the content expired
		 * @param ttl The total length of time for which the ad was available
		 */
		void onVastContentExpired(int providerId, String vastServeId, long expiryTime, long ttl);

		void onStatusUpdate(int providerId,
							Long downloadTimestamp,
							long downloadDuration,
							float fileSize,
							int errorCode,
							int tagCode,
							String host,
							String path,
							Integer campaignId,
							String serveId);
	}

	/**
	 * Listener to monitor the availability of VAST content.
	 *
	 */
	public interface AvailabilityListener {

		/**
		 * Invoked when VAST content has been loaded and is available
		 */
		void onVastVideoLoaded(int providerId);

		/**
		 * Invoked when VAST content is no longer available (ie expired or deleted)
		 */
		void onVastContentNoLongerAvailable(CacheableVastObject container);
	}

	/**
	 * Listener to be notified of what is going on for debugging purposes.
	 *
	 */
	public interface DebugListener extends CacheManager.DebugListener {
		/**
		 * When  vast status is reported, this gets invoked with the status as JSON.
		 */
		void onVastStatusReported(String state);
	}

	public static class ConnectionFactory {
		public HttpURLConnection openConnection(URL url) throws IOException {
			return (HttpURLConnection) url.openConnection();
		}
	}

	/**
	 * Returns false when there is no active network, the active network is not wifi, or the
	 * permission check throws.
	 */
	public static class WifiChecker {
		public boolean isConnectedToWifi(Context context) {
			try {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					return true;
				}
			} catch(SecurityException ex) {
				FuseLog.w(TAG, "Could not determine if connected to wifi", ex);
			}
			return false;
		}
	}

	private final CacheManager mCacheManager;
	private final Context mContext;
	private VastCacheConfig mVastCacheConfig;
	private int[] mPriorityList;
	private HashMap<Integer, Integer> mDownloadTimeLimits;
	private HashMap<Integer, Long> mDownloadFileSizeLimits;
	private final ConnectionFactory mConnectionFactory;
	private final WifiChecker mWifiChecker;
	/**
	 * A value of -1 means no video is displaying; process only checks values above 0.
	 */
	private long videoDisplayedTimestamp = -1;
	private DebugListener mDebugListener;
	private Listener mListener;

	ArrayList<CacheableVastObject> queuedVastCacheObjects;
	ArrayList<CacheableVastObject> liveVastCacheObjects;
	Set<AvailabilityListener> mAvailabilityListeners;

	Timer processingDelayTimer;
	TimerTask processingTask;

	boolean initialized;

	public VastCacheManager (Context context,
			VastCacheConfig vastCacheConfig,
			CacheManager cacheManager, ConnectionFactory connectionFactory, WifiChecker wifiChecker, Listener listener) {
		mContext = context;
		mVastCacheConfig = vastCacheConfig;
		mCacheManager = cacheManager;

		// Registering here lets CacheManager deletions drop the matching live objects through
		// onAssetDeleted.
		mCacheManager.setAssetDeleteListener(this);
		mConnectionFactory = connectionFactory;
		queuedVastCacheObjects = new ArrayList<CacheableVastObject>();
		liveVastCacheObjects  = new ArrayList<CacheableVastObject>();
		mWifiChecker = wifiChecker;
		mListener = listener;
		mPriorityList = new int[0];
		initialized = false;
		mDownloadTimeLimits = new HashMap<Integer, Integer>();
		mDownloadFileSizeLimits = new HashMap<Integer, Long>();
		processingDelayTimer = new Timer("VastCacheManager Processing Delay Timer");
		mAvailabilityListeners = new HashSet<AvailabilityListener>();
	}

	/**
	 * Only the first call builds the instance; later calls ignore their arguments and return it.
	 * Only the application context is kept, not the caller's Context.
	 */
	public static VastCacheManager createInstance(Context context, Listener listener) {
		if (instance == null) {
			VastCacheConfig vastCacheConfig = new VastCacheConfig();
			instance = new VastCacheManager(
					context.getApplicationContext(),
					vastCacheConfig,
					new CacheManager(context.getExternalCacheDir(), new CacheManifest(), new CacheManager.TimeProvider(), vastCacheConfig.cacheSizeBytes, listener),
					new ConnectionFactory(),
					new WifiChecker(),
					listener);
		}
		return instance;
	}

	/**
	 * Returns null until createInstance has been called.
	 */
	public static VastCacheManager getInstance() {
		return instance;
	}

	public CacheManager.FileState debugGetFileState(String vastContentUrl) {
		return mCacheManager.getFileState(vastContentUrl);
	}

	public void setDebugListener(DebugListener debugListener) {
		mDebugListener = debugListener;
		mCacheManager.setDebugListener(debugListener);
	}

	public void setProviderDownloadTimeLimit(int providerId, int timeLimitMs) {
		mDownloadTimeLimits.put(providerId, timeLimitMs);
	}

	/**
	 * The stored int limit is widened to long.
	 */
	public long getProviderDownloadTimeLimit(int providerId) {
		Integer downloadTimeLimit = mDownloadTimeLimits.get(providerId);
		if (downloadTimeLimit != null) {
			return downloadTimeLimit.intValue();
		}
		return DEFAULT_DOWNLOAD_TIME_LIMIT;
	}

	public void setProviderMaxFileSize(int providerId, long maxFileSize) {
		mDownloadFileSizeLimits.put(providerId, maxFileSize);
	}

	public long getProviderMaxFileSize(int providerId) {
		Long limit = mDownloadFileSizeLimits.get(providerId);

		if (limit != null) {
			return limit.longValue();
		}

		return DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT;
	}

	public void addAvailabilityListener(AvailabilityListener listener) {
		mAvailabilityListeners.add(listener);
	}

	public Uri getLocalUri(CacheableVastObject currentVastCacheObject) {
		return mCacheManager.getLocalUri(currentVastCacheObject.filename, currentVastCacheObject.fileSize);
	}

	public void setVastCacheConfig(VastCacheConfig vastCacheConfig) {
		this.mVastCacheConfig = vastCacheConfig;

		mCacheManager.setMaxCacheSize(vastCacheConfig.cacheSizeBytes);
		// The pressure threshold is a fraction of the cache size. For example, 100,000,000 bytes
		// at 0.8 gives 80,000,000 bytes.
		mCacheManager.setDiskPressureThreshold((long)(vastCacheConfig.cacheSizeBytes * vastCacheConfig.highDiskPressureThreshold));
	}

	/**
	 * Initialize the VastCacheManager.
	 * 
	 * Starts up the CacheManager and queues processing of the known tags.
	 */
	public void initialize() {
		// Repeated calls are no-ops, so CacheManager.startup runs only once.
		if (initialized) {
			return;
		}

		FuseLog.d(TAG, "VastCacheManager initialized");

		mCacheManager.startup();

		initialized = true;

		// Wifi state is sampled now and fixes the per-run limit to numCacheOnWifi or
		// numCacheOnCell.
		queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
	}

	public void setPriorityList(int[] priorityList) {
		mPriorityList = priorityList;
	}

	/**
	 * Add a new tag to the manager
	 * @param vastTag The tag
	 */
	public synchronized void addVastCacheObject(CacheableVastObject vastTag) {
		if (vastTag != null) {
			// Duplicates are found with equals on CacheableVastObject. A duplicate is discarded
			// but still triggers processing once initialized.
			boolean duplicateOfExistingTag = queuedVastCacheObjects.contains(vastTag) || liveVastCacheObjects.contains(vastTag);

			if (duplicateOfExistingTag) {
				FuseLog.d(TAG, "Got vast tag but it is sameish enough to a known tag that it counts as a duplicate.  This tag will be discarded");
			} else {
				boolean fileAlreadyCached = false;

				CacheManager.FileState fileState = mCacheManager.getFileState(vastTag.filename, vastTag.fileSize);

				// A file already present in any of these states is kept: its TTL is refreshed and
				// 1001 is reported instead of downloading. Any other state queues the tag for
				// download.
				switch(fileState) {
					case Cached:
					case Consumed:
					case Expired:
					case Downloading:
						CacheResult cacheResult = mCacheManager.updateFile(vastTag.filename, vastTag.fileSize, mVastCacheConfig.ttl, vastTag.serveId);
						reportStatusUpdate(vastTag, 1001, cacheResult.downloadTimestamp, cacheResult.downloadDuration, vastTag.headRequestStatusCode);

						fileAlreadyCached = true;
						break;
					default:
						break;
				}
				if (fileAlreadyCached) {
					liveVastCacheObjects.add(vastTag);
					notifyAdAvailableForProvider(vastTag.providerId);
				} else {
					queuedVastCacheObjects.add(vastTag);
				}

				FuseLog.v(TAG, "Got cache object: " + vastTag + ", file already cached: "  + fileAlreadyCached);
			}

			// Before initialize, tags only accumulate; initialize queues the first processing run.
			if (initialized) {
				queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
			}
		}
		else {
			FuseLog.e(TAG, "Got null cache object");
		}
	}

	/**
	 * States are checked in precedence order: cached, then downloading, then queued.
	 */
	public AdState getAdState(int providerId) {
		if( getCachedAd(providerId) != null ) {
			return AdState.CACHED;
		} else if ( getLoadingAd(providerId) != null ) {
			return AdState.DOWNLOADING;
		} else if ( getNextQueuedAd(providerId) != null ) {
			return AdState.QUEUED;
		}
		return AdState.NO_FILL;
	}

	/**
	 * Gets a cached ad for the given providerId.  If no ad is available, then null is returned.
	 * @return the cached ad wrapper, or null if no cached ad is available for the provider
	 */
	public CacheableVastObject getCachedAd(int providerId) {
		for(CacheableVastObject co : liveVastCacheObjects) {
			if (co.providerId != providerId) {
				continue;
			}
			CacheManager.FileState fs = mCacheManager.getFileState(co.filename, co.fileSize);
			// Expired and Consumed files still count as cached and can be served.
			boolean cached = fs == CacheManager.FileState.Cached || fs == CacheManager.FileState.Expired || fs == CacheManager.FileState.Consumed;
			if ( cached ) {
				return co;
			}
		}
		return null;
	}

	CacheableVastObject getLoadingAd(int providerId) {
		for(CacheableVastObject co : liveVastCacheObjects) {
			if (co.providerId != providerId) {
				continue;
			}
			boolean loading = mCacheManager.getFileState(co.filename, co.fileSize) == CacheManager.FileState.Downloading;
			if ( loading ) {
				return co;
			}
		}
		return null;
	}

	private CacheableVastObject getNextQueuedAd(int providerId) {
		for(CacheableVastObject co : queuedVastCacheObjects) {
			if (co != null && co.providerId == providerId) {
				return co;
			}
		}
		return null;
	}

	public void queueProcessing(long timeMsToWait, final boolean isWifi) {
		// Only one processing task is pending at a time. A call made while one is pending is
		// dropped together with its delay and isWifi value. The task clears the field when it
		// finishes, so the next call can schedule again.
		if (processingTask == null) {
			processingTask = new TimerTask(){
				@Override
				public void run() {
					// The config is read when the task runs, so a setVastCacheConfig call between
					// queueing and running takes effect. Wifi state is the value sampled when the
					// task was queued.
					int maxProcess = isWifi ? mVastCacheConfig.numCacheOnWifi : mVastCacheConfig.numCacheOnCell;
					process(maxProcess);
					processingTask = null;
				}
			};

			processingDelayTimer.schedule(processingTask, timeMsToWait);

			FuseLog.v(TAG, "Processing queued in " + timeMsToWait + "ms");
		}
	}

	synchronized void process(int numAdsToLoad) {

		// Processing is skipped for up to MAXIMUM_DISPLAY_LOCK_TIME after onAdDisplayed, unless
		// onAdClosed resets the timestamp first. For example, a video shown 90,000 ms ago blocks
		// the run. Nothing reschedules from here; onAdClosed queues processing again.
		if (videoDisplayedTimestamp > 0) {
			long videoDisplayedTime = System.currentTimeMillis() - videoDisplayedTimestamp;

			if (videoDisplayedTime < MAXIMUM_DISPLAY_LOCK_TIME)
			{
				FuseLog.i(TAG, "A video is currently displaying (for " + videoDisplayedTime + "ms) blocking processing until finished");
				return;
			}
		}

		// Expired ads are removed before counting, so they never count as ready.
		checkAdsForExpiry();

		int numAdsReady = 0;
		for (int i = 0; i < mPriorityList.length; i++) {
			int providerId = mPriorityList[i];

			// Return null if an ad was not loaded
			CacheableVastObject loadedAd = processForProvider(providerId, i);

			if (loadedAd != null) {
				numAdsReady++;
			}

			// Providers that already have a cached ad count toward the limit. A limit of 0 never
			// matches, so every provider in the list is processed.
			if (numAdsReady == numAdsToLoad) {
				break;
			}
		}

		// A cleanup is scheduled after every completed run, even when nothing was loaded.
		scheduleCleanup(CLEANUP_DELAY);
	}

	public synchronized void checkAdsForExpiry() {
		checkAdsForExpiry(System.currentTimeMillis());
	}

	private void checkAdsForExpiry(long now) {
		Iterator<CacheableVastObject> liveVastIterator = liveVastCacheObjects.iterator();

		while (liveVastIterator.hasNext()) {
			CacheableVastObject co = liveVastIterator.next();
			if (co == null) {
				continue;
			}
			// The comparison is strict, so an ad whose expiry equals now is still kept.
			if (co.expiryTime < now) {

				reportExpiredAd(co);
				liveVastIterator.remove();
			}
		}

		Iterator<CacheableVastObject> queuedVastIterator = queuedVastCacheObjects.iterator();
		while (queuedVastIterator.hasNext()) {
			CacheableVastObject co = queuedVastIterator.next();
			if (co == null) {
				continue;
			}
			if (co.expiryTime < now) {

				reportExpiredAd(co);
				queuedVastIterator.remove();
			}
		}
	}

	/**
	 * Availability listeners are told before the main listener hears of the expiry.
	 */
	private void reportExpiredAd(CacheableVastObject co) {
		reportAdNoLongerAvailable(co);
		mListener.onVastContentExpired(co.providerId, co.serveId, co.expiryTime, co.ttl);
	}

	private void reportAdNoLongerAvailable(CacheableVastObject co) {
		for (AvailabilityListener availabilityListener : mAvailabilityListeners) {
			availabilityListener.onVastContentNoLongerAvailable(co);
		}
	}

	/**
	 * Processes the queued ads for a given provider.
	 * If the provider has no cached ad, its queued ads are tried in order: ads larger than the
	 * provider's maximum file size are dropped, disk space is freed where needed (from providers
	 * at or below the given priority position), and the first ad that downloads successfully is returned.
	 *
	 * @param providerPriority - the indexed position in the priority list of the provider being processed
	 * @return the cached or newly downloaded ad, or null if none is available
	 */
	synchronized CacheableVastObject processForProvider(int providerId, int providerPriority) {
		CacheableVastObject alreadyLoadedAd = getCachedAd(providerId);

		CacheableVastObject filledAd = null;
		if (alreadyLoadedAd == null) {
			// Get list of ads to be loaded for this provider
			Iterator<CacheableVastObject> queuedAdIterator = queuedVastCacheObjects.iterator();

			while (queuedAdIterator.hasNext()) {
				// for this provider:
				CacheableVastObject cacheVastObject = queuedAdIterator.next();

				if (cacheVastObject != null && cacheVastObject.providerId == providerId) {

					if (cacheVastObject.fileSize > getProviderMaxFileSize(providerId)) {
						FuseLog.d(TAG, "Wanted to download video, but file size is larger than max allowed file size for provider: " + 
							getProviderMaxFileSize(providerId) + ", "  + cacheVastObject.toString());
						reportStatusUpdate(cacheVastObject, 400, null, 0, -1);
						queuedAdIterator.remove();
						continue;
					}

					long bytesToBeCleared = 0;
					long availableDiskSpace = mCacheManager.getAvailableDiskSpace();
					// Only the shortfall is requested. For example, a 20,000,000 byte file with
					// 5,000,000 bytes available needs 15,000,000 bytes cleared.
					bytesToBeCleared = Math.max(0, cacheVastObject.fileSize - availableDiskSpace);

					//check to see if there's enough space on disk
					if (bytesToBeCleared > 0 && !tryToFreeDiskSpace(bytesToBeCleared, providerPriority)) {
						FuseLog.d(TAG, "Wanted to download video, but there is not enough free space in the cache. "  + cacheVastObject.toString());

						reportStatusUpdate(cacheVastObject, 1002, null, 0, -1);
						continue;
					}
					// The ad leaves the queue before the download starts, so a failed download
					// drops it with no retry.
					queuedAdIterator.remove();

					//download ad
					boolean downloadSuccessful = downloadAd(cacheVastObject);

					if (downloadSuccessful) {
						liveVastCacheObjects.add(cacheVastObject);
						notifyAdAvailableForProvider(cacheVastObject.providerId);
						filledAd = cacheVastObject;
						// Other queued tags for the same file become live without a second
						// download, including tags of other providers.
						moveMatchingAdsToLiveQueue(cacheVastObject);
						// At most one download is made per provider per call.
						break;
					}
				}
			}

		} else {
			// ad is already loaded for this provider
			filledAd = alreadyLoadedAd;
		}

		return filledAd;
	}

	private void moveMatchingAdsToLiveQueue(CacheableVastObject cacheVastObject) {
		Iterator<CacheableVastObject> queuedVastIterator = queuedVastCacheObjects .iterator();

		while (queuedVastIterator.hasNext()) {
			CacheableVastObject cachedObject = queuedVastIterator.next();

			if(cacheVastObject.isSameFile(cachedObject)) {
				liveVastCacheObjects.add(cachedObject);
				notifyAdAvailableForProvider(cachedObject.providerId);
				queuedVastIterator.remove();
			}
		}

	}

	private void notifyAdAvailableForProvider(int providerId) {
		for (AvailabilityListener listener : mAvailabilityListeners) {
			listener.onVastVideoLoaded(providerId);
		}
	}

	boolean downloadAd(CacheableVastObject cacheVastObject) {
		CacheResult cacheResult = null;
		int httpStatusCode = -1;
		boolean downloadSuccessful = false;
		HttpURLConnection conn = null;

		try {
			URL fileUri = cacheVastObject.videoUrl;

			conn = mConnectionFactory.openConnection(fileUri);
			conn.setInstanceFollowRedirects(true);
			//set the timeout here
			long downloadTimeLimit = getProviderDownloadTimeLimit(cacheVastObject.providerId);
			// The provider time limit is cast to int for the connect timeout. The same value is
			// passed to saveFile as its time limit.
			conn.setConnectTimeout((int)downloadTimeLimit);
			conn.connect();

			httpStatusCode = conn.getResponseCode();
			// Only a 200 response is saved; any other status fails the download.
			if (httpStatusCode != 200) {
				FuseLog.w(TAG, "Could not download file: " + cacheVastObject + " got response code: " + httpStatusCode);
			} else {
				InputStream inputStream = conn.getInputStream();
				downloadTimeLimit = getProviderDownloadTimeLimit(cacheVastObject.providerId);

				cacheResult = mCacheManager.saveFile(cacheVastObject.filename, mVastCacheConfig.ttl, cacheVastObject.fileSize, cacheVastObject.serveId, downloadTimeLimit, inputStream);
				FuseLog.v(TAG, "File cached: " + cacheVastObject);

				// Success here means saveFile returned without an IOException. The errorCode in
				// its result is only reported.
				downloadSuccessful = true;
			}

		} catch (IOException ioe) {
			FuseLog.w(TAG, "Could not download file " + cacheVastObject, ioe);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// With no cache result, 401 is reported with a null timestamp and zero duration.
		// httpStatusCode stays -1 when no response was received.
		if (cacheResult == null) {
			cacheResult = new CacheResult(null, 0, cacheVastObject.fileSize, 401);
		}

		reportStatusUpdate(cacheVastObject, cacheResult.errorCode, cacheResult.downloadTimestamp, cacheResult.downloadDuration, httpStatusCode);

		return downloadSuccessful;
	}

	private void reportStatusUpdate(CacheableVastObject cacheVastObject, int errorCode, Long downloadTimestamp, long downloadDuration, int httpStatusCode) {
		// The object's videoUrl must be non-null, since its host and path are always read.
		reportStatusUpdate(cacheVastObject.providerId, downloadTimestamp, downloadDuration, cacheVastObject.fileSize, errorCode, httpStatusCode, cacheVastObject.videoUrl.getHost(), cacheVastObject.videoUrl.getPath(), cacheVastObject.campaignId, cacheVastObject.serveId);
	}

	private void reportStatusUpdate(int providerId, Long downloadTimestamp, long downloadDuration, long fileSize, int errorCode, int httpStatusCode, String host, String path, Integer campaignId, String serveId) {
		mListener.onStatusUpdate(providerId, downloadTimestamp, downloadDuration, fileSize, errorCode, httpStatusCode, host, path, campaignId, serveId);

		if (mDebugListener != null) {
			// If building the JSON throws, the debug listener still receives this empty object.
			String jsonString = "{}"; //fallback in case building the JSON fails
			try {
				JSONStringer json = new JSONStringer();
				json.object()
					.key("providerId").value(providerId)
					.key("downloadTimestamp").value(downloadTimestamp)
					.key("downloadDuration").value(downloadDuration)
					.key("fileSize").value(fileSize)
					.key("errorCode").value(errorCode)
					.key("httpStatusCode").value(httpStatusCode)
					.key("host").value(host)
					.key("path").value(path)
					.key("campaignId").value(campaignId)
					.key("serveId").value(serveId)
					.endObject();

				jsonString = json.toString();
			} catch(Exception e) {
				FuseLog.d(TAG, "JSONStringer threw exception: "  + e.getMessage());
			}

			mDebugListener.onVastStatusReported(jsonString);
		}
	}

	/**
	 * Hashes cover both live and queued objects, so queued tags count as known too.
	 */
	private Set<String> getKnownAssetHashes() {
		Set<String> assetHashes = new HashSet<String>();
		for(CacheableVastObject co : liveVastCacheObjects) {
			if (co != null) {
				assetHashes.add(mCacheManager.generateHash(co.filename, co.fileSize));
			}
		}
		for(CacheableVastObject co : queuedVastCacheObjects) {
			if (co != null) {
				assetHashes.add(mCacheManager.generateHash(co.filename, co.fileSize));
			}
		}
		return assetHashes;
	}


	/**
	 * Tries to free the required amount of disk space by deleting assets.
	 * 
	 * @param requiredDiskSpace The number bytes required to meet the current highest priority requirement.
	 * @param lowestPriority Index in the priority list; cached ads of providers at or after this index may be deleted.
	 * @return true if enough assets were found and deleted
	 */
	boolean tryToFreeDiskSpace(long requiredDiskSpace, int lowestPriority) {
		// Assets are deleted only when the whole required amount can be covered. Otherwise nothing
		// is deleted and false is returned.
		Set<Asset> assetsToDelete = getAssetsToDelete(requiredDiskSpace, lowestPriority);
		if (assetsToDelete != null) {
			for (Asset assetToDelete : assetsToDelete) {
				mCacheManager.deleteAsset(assetToDelete, DeleteReason.Disk_Pressure);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onAssetDeleted(Asset asset) {
		Iterator<CacheableVastObject> iterator = liveVastCacheObjects.iterator();
		while (iterator.hasNext()) {
			CacheableVastObject co = iterator.next();
			// If this was a live object which was deleted, then deregister.
			if (co != null) {
				// A live object matches a deleted asset by filename and file size, the same pair
				// used to generate asset hashes.
				if (co.filename.equals(asset.file) && co.fileSize == asset.fileSize) {
					reportAdNoLongerAvailable(co);
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Finds a set of assets to delete to free the required disk space.  Candidates are taken in this order:
	 * <ol>
	 * <li>expired assets of the filtered asset list which may be deleted before being consumed, or are consumed</li>
	 * <li>consumed assets of the filtered asset list</li>
	 * <li>the remaining assets of the filtered asset list, in order of expiry</li>
	 * <li>cached ads of the providers from the end of the priority list down to the given index</li>
	 * </ol>
	 * <p>
	 * Note: This function deletes nothing itself, its return value must be used by the calling function to make deletions.
	 *
	 * @param requiredDiskSpace The amount of disk space required to free
	 * @param clearAbove The index in the priority list down to which cached ads of providers may be deleted
	 * @return null, if not enough disk space can be freed, otherwise the set of assets to delete
	 */
	private Set<Asset> getAssetsToDelete(long requiredDiskSpace, int clearAbove) {

		long fileSizeBytes = 0;

        Set<Asset> deletableFiles = new HashSet<Asset>();
        AssetList allAssets = mCacheManager.getAllAssets();
        AssetList deletableAssets = allAssets.filter(getKnownAssetHashes());

        // Check expired assets that are safe to delete
		AssetList expiredAssets = deletableAssets.onlyExpired(mCacheManager.getCurrentTime());

		for(Asset expiredAsset : expiredAssets.values()) {
			if (expiredAsset.mayDeleteBeforeConsumed() || expiredAsset.isConsumed()) {
				fileSizeBytes += expiredAsset.fileSize;

				deletableFiles.add(expiredAsset);
				
				// The test is strict, so collected bytes equal to the requirement keep adding
				// candidates. Needing 10,000,000 bytes, a single 10,000,000 byte asset is not
				// enough on its own.
				if (fileSizeBytes > requiredDiskSpace) {
					return deletableFiles;
				}
			}
		}

		// Check consumed assets
		AssetList consumedAssets = deletableAssets.onlyConsumed();
		for (Asset consumedAsset : consumedAssets.values()) {
			if (!deletableFiles.contains(consumedAsset)) {
				fileSizeBytes += consumedAsset.fileSize;
				deletableFiles.add(consumedAsset);
				if (fileSizeBytes > requiredDiskSpace) {
					return deletableFiles;
				}
			}
		}

		// Check expiring assets that are safe to delete
		List<Asset> othersInOrderOfExpiry = deletableAssets.sort();

		for(Asset otherAsset : othersInOrderOfExpiry) {
			if (!deletableFiles.contains(otherAsset)) {
				fileSizeBytes += otherAsset.fileSize;
				deletableFiles.add(otherAsset);
				if (fileSizeBytes > requiredDiskSpace) {
					return deletableFiles;
				}
			}
		}

        // This walks from the end of the priority list back to clearAbove inclusive, so lower
        // priority providers lose their cached ads first.
        for (int i = mPriorityList.length - 1; i >= clearAbove; i--) {
        	int providerId = mPriorityList[i];
			CacheableVastObject co = getCachedAd(providerId);
			if (co != null) {
                Asset asset = allAssets.get(mCacheManager.generateHash(co.filename, co.fileSize));
                if (asset != null) {
                    fileSizeBytes += asset.fileSize;
                    deletableFiles.add(asset);
                    if (fileSizeBytes > requiredDiskSpace) {
                        return deletableFiles;
                    }
                }
			}
		}

		// Not enough space could be freed
		return null;
	}

	/**
	 * Cleanup runs in three stages: expired assets are all removed; consumed assets are removed
	 * until under the disk pressure threshold; then the rest are removed by expiry order until
	 * under the threshold.
	 */
	synchronized void cleanup() {
		FuseLog.i(TAG, "Cleaning up expired files");
		long freedSpaceBytes = 0;
		// The report is only built when a debug listener is set at the start of the sweep.
		boolean useReport = mDebugListener != null;
		DebugDeletionReport report = null;

		if (useReport) {
			report = new DebugDeletionReport();
			mDebugListener.onVastCacheSweepStarted();
		}

		Set<String> knownAssetHashes = getKnownAssetHashes();

		// All unused expired files get removed
		List<Asset>  unusedExpiredAssets = mCacheManager.getAllAssets().filter(knownAssetHashes).onlyExpired(mCacheManager.getCurrentTime()).sort();
		for(Asset unusedExpiredAsset : unusedExpiredAssets) {
			freedSpaceBytes += unusedExpiredAsset.fileSize;
			if (useReport) {
				report.put(unusedExpiredAsset, mCacheManager.getFileState(unusedExpiredAsset.id).id, true, mCacheManager.getCurrentTime()); 
			}
			mCacheManager.deleteAsset(unusedExpiredAsset, DeleteReason.Disk_Pressure);
		}

		// If still above the threshold, we will remove the consumed ads
		if (mCacheManager.isOverDiskPressureThreshold()) {
			AssetList unusedConsumedFiles = mCacheManager.getAllAssets().filter(knownAssetHashes).onlyConsumed();
			for (Asset unusedConsumedFile : unusedConsumedFiles.values()) {
				freedSpaceBytes += unusedConsumedFile.fileSize;
				if (useReport) {
					report.put(unusedConsumedFile, mCacheManager.getFileState(unusedConsumedFile.id).id, true, mCacheManager.getCurrentTime());
				}
				mCacheManager.deleteAsset(unusedConsumedFile, DeleteReason.Disk_Pressure);
				if(!mCacheManager.isOverDiskPressureThreshold()) {
					break;
				}
			}
		}

		// still above threshold?  remove the items next closest for expiry
		if (mCacheManager.isOverDiskPressureThreshold()) {
			List<Asset> unusedOthersByExpiry = mCacheManager.getAllAssets().filter(knownAssetHashes).sort();
			for (Asset unusedOther : unusedOthersByExpiry) {
				freedSpaceBytes += unusedOther.fileSize;
				if (useReport) {
					report.put(unusedOther, mCacheManager.getFileState(unusedOther.id).id, true, mCacheManager.getCurrentTime());
				}
				mCacheManager.deleteAsset(unusedOther, DeleteReason.Disk_Pressure);
				if(!mCacheManager.isOverDiskPressureThreshold()) {
					break;
				}
			}
		}
		if (useReport) {
			mDebugListener.onVastCacheSweepFinished(report.toString());
		}
		FuseLog.d(TAG, "Cleaned up expired files: " + freedSpaceBytes + "b freed");
	}

	/**
	 * This shares processingDelayTimer with processing. java.util.Timer runs its tasks one after
	 * another on a single thread, so cleanup and processing never overlap there.
	 */
	public void scheduleCleanup(long delay) {
		TimerTask task = new TimerTask(){
			@Override
			public void run() {
				cleanup();
			}
		};

		//processingTask can be ignored here
		processingDelayTimer.schedule(task, delay);
	}

	/**
	 * Called when tag processing resulted in an "error" state
	 * @param vastError the error code to report
	 * @param httpStatusCode the HTTP status code to report
	 * @param url the URL whose host and path are reported
	 * @param campaignId the campaign id from the VAST
	 */
	public void onVastProcessingError(int providerId, int vastError, int httpStatusCode, URL url, Integer campaignId, String serveId) {
		String host = "";
		String path = "";
		if (url != null) {
			host = url.getHost();
			path = url.getPath();
		}

		// No download took place, so the timestamp is null and duration and size are 0.
		reportStatusUpdate(providerId, null, 0, 0, vastError, httpStatusCode, host, path, campaignId, serveId);
	}

	public void onAdDisplayed(CacheableVastObject vastObject) {
		FuseLog.i(TAG, "Marking vast object as displayed: " + vastObject);

		mCacheManager.markFileAsDisplayed(vastObject.filename, vastObject.fileSize);
		// Starts the display lock checked in process.
		videoDisplayedTimestamp = System.currentTimeMillis();
	}

	public void onVastPlaybackError(CacheableVastObject co, int error) {
		// Always reports HTTP status 200 here, then deletes the file with reason FAILURE.
		reportStatusUpdate(co, error, null, 0, 200);
		mCacheManager.deleteFile(co.filename, co.fileSize, DeleteReason.FAILURE);
	}

	public synchronized void onAdClosed(CacheableVastObject vastObject) {
		// Removal uses equals. Clearing the timestamp lifts the display lock before processing is
		// queued again.
		liveVastCacheObjects.remove(vastObject);
		videoDisplayedTimestamp = -1;
		queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
	}
}
