package com.peltabex.android.marketing.internal.cache;

import android.net.Uri;
import android.text.TextUtils;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.logger.PeltabexLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Provides an interface for managing a cache of files, keyed by a string id and filesize
 */
public abstract class CacheManager {

    /**
     * Lives in the cache directory next to the asset files. getUnknownFiles excludes this name, so
     * purgeUnknownFiles never deletes it.
     */
    private static final String MANIFEST_FILE = "manifest.json";

    private static final String TAG = CacheManager.class.getName();

    /** Divisor to convert nanoseconds to milliseconds */
    private static final long NANOS_PER_MS = 1000000L;

    /**
     * Error and status codes carried by CacheResult. saveFile gives FILE_SUCCESSFULLY_DOWNLOADED,
     * updateFile gives FILE_ALREADY_CACHED, and updateFile gives ERROR_UNDEFINED for a pair it
     * does not know.
     */
    public static final int ERROR_GENERAL_LINEAR = 400;

    public static final int ERROR_VIDEO_TIMEOUT = 402;

    public static final int ERROR_UNDEFINED = 900;

    public static final int FILE_SUCCESSFULLY_DOWNLOADED = 0;

    public static final int FILE_ALREADY_CACHED = 1001;

    /**
     * Not treated specially in this class. A ttl of 0 sets the expiry to the current time, which
     * TimeProviderImpl already reports as not in the future.
     */
    public static final int TTL_EXPIRE_ON_CONSUME = 0;

    /**
     * Stored as-is instead of being added to the current time. The manifest reader accepts it
     * because it rejects only ttl values of -2 or lower.
     */
    public static final int TTL_NEVER_EXPIRE = -1;

    /**
     * Replaces a plain file that holds the directory's name. The return value of mkdirs alone
     * cannot be relied on, since it is also false when the directory already exists.
     */
    private static File setupDirectory(File dir) throws IOException {
        if (dir.isFile() && !dir.delete()) {
            throw new IOException("Failed to create " + dir + " because a file in that name is present and cannot be deleted");
        }
        // The result of mkdirs is checked below via isDirectory
        dir.mkdirs();
        // Limits read access to the owner. The result is not checked and does not affect success.
        dir.setReadable(true, true);
        if (!dir.isDirectory()) {
            throw new IOException("Failed to create " + dir);
        }
        return dir;
    }

    /**
     * An asset can exist in one of these states
     */
    public enum FileState {
        /**
         * The state of the asset is unknown (has never been downloaded)
         */
        Unknown(-1),
        /**
         * The asset is currently downloading
         */
        Downloading(5),
        /**
         * The asset is in the cache and ready to be used
         */
        Cached(4),
        /**
         * The asset is no longer usable
         */
        Invalid(2),
        /**
         * The asset has expired and no longer available
         */
        Expired(1),
        /**
         * The asset has been consumed and is no longer available to be fetched
         */
        Consumed(3);

        /**
         * The id values do not follow declaration order, so ordinal() cannot stand in for them.
         */
        public final int id;

        /**
         * @param id    int ID of the {@link FileState}
         */
        FileState(final int id) {
            this.id = id;
        }
    }

    /**
     * An interface for logging purposes.
     */
    public interface Logger {
        public void i(String TAG, String message);
        public void e(String TAG, String message);
        public void w(String TAG, String message);
        public void v(String TAG, String message);
        public void d(String TAG, String message);
    }

    /**
     * Interface for overridable time methods
     */
    public interface TimeProvider {
        /**
         * @param timestamp The time to check against
         * @return Returns whether the given timestamp is after the current time.
         */
        public boolean timeIsInFuture(long timestamp);

        /**
         * @return Returns the current time in Epoch milliseconds
         */
        public long getCurrentTime();

        /**
         * @return Returns the current time in nanoseconds
         */
        public long getNanoTime();
    }

    /**
     * An interface for listening to CacheManager events
     */
    public interface Listener {
        /**
         * Method fired when an asset is deleted
         * @param assetToKill the object that is being deleted
         */
        public void onAssetDeleted(Asset assetToKill);

        /**
         * Fired when a file is deleted from the cache
         * @param serveIds the serve ids
         * @param currentCacheSize How much disk space the cache uses
         * @param currentCacheLimit How much disk space the cache is allowed to use
         * @param videoSize the size of the video
         * @param timestamp the time that the item was deleted
         * @param downloadTimestamp the time that the item was downloaded
         * @param lastUpdatedTimestamp the last time the item was updated
         * @param videoDisplayed if the video was displayed before the deletion
         * @param reason the id of the {@link DeleteReason}
         */
        public void onFileDeleted(String serveIds, float currentCacheSize, float currentCacheLimit,
                float videoSize, long timestamp, long downloadTimestamp, long lastUpdatedTimestamp,
                boolean videoDisplayed, int reason);
    }

    /**
     * Only reported to the listener and used by getAvailableDiskSpace. Nothing in this class
     * evicts assets to stay under it.
     */
    private long mMaxCacheSize;

    /**
     * Starts at 0, so isOverDiskPressureThreshold returns true for any non-zero usage until a
     * threshold is set.
     */
    private long mDiskPressureThreshold;

    /**
     * Null until init runs. Stub never calls init, so its methods see a null directory.
     */
    private File mCacheDir;

    private CacheManifest mCacheManifest;

    private final TimeProvider mTimeProvider;

    private final Logger mLogger;

    private final Listener mListener;

    /**
     * Keyed by the string from generateHash, which saveFile also uses as the asset's file name on
     * disk.
     */
    private AssetList mKnownAssets;

    /**
     * List of IDs that are currently downloading
     * This is used for tracking purposes only
     *  NB - This is NOT parcelable
     *  */
    private final Set<String> mCurrentlyDownloadingIds;

    /**
     * Does no disk work. The directory and saved manifest are loaded only by init, which
     * Default.create calls.
     */
    protected CacheManager(CacheManifest manifest, TimeProvider timeProvider, long maxCacheSize,
            Listener listener, Logger logger) {
        mCacheManifest = manifest;
        mTimeProvider = timeProvider;
        mMaxCacheSize = maxCacheSize;
        mListener = listener;
        mLogger = logger;
        mCurrentlyDownloadingIds = new HashSet<>();
        mKnownAssets = new AssetList();
    }

    /**
     * Initializes the cache manager with the contents of the given directory.
     * This is NOT asynchronous, meaning there will be disk operations in critical path
     *
     * @param baseCacheDir The base cache directory to use
     * @param cacheName The name of the cache
     * @throws IOException if there is a problem creating the cache directory
     */
    private void init(final File baseCacheDir, final String cacheName) throws IOException {
        // The directory must exist first because loadSavedManifest reads the manifest from
        // mCacheDir.
        mCacheDir = setupDirectory(new File(baseCacheDir, cacheName));
        mKnownAssets = loadSavedManifest();
    }

    /**
     * Attempts to load any cache manifests from the cache directory.
     * @return Returns an AssetList object decorated with the contents of a manifest if one is found
     * otherwise it returns an empty AssetList
     */
    private AssetList loadSavedManifest() {
        // Any read or parse failure leaves this empty list in place. Every existing asset file
        // then counts as unknown, and startup deletes them.
        AssetList assetList = new AssetList();
        final File manifest = new File(mCacheDir, MANIFEST_FILE);
        if (manifest.exists()) {
            InputStream input = null;
            try {
                input = new FileInputStream(manifest);
                assetList = mCacheManifest.deserializeManifest(input);
                mLogger.d(TAG, "Loaded manifest from disk: " + assetList.size() + " assets");
                mLogger.v(TAG, "Manifest:\n" + assetList.values());
            } catch (IOException | CacheManifest.ManifestException e) {
                mLogger.d(TAG, "Error occurred trying to load manifest");
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // Do nothing here
                    }
                }
            }
        }  else {
            mLogger.d(TAG, "No stored manifest");
        }
        return assetList;
    }
    /**
     * @return Returns the max size of the cache, in bytes
     */
    public synchronized long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    /**
     * Allows the maximum size of the content cache to be adjusted
     * Note: Does nothing to shrink the cache if it's over the new size
     *
     * @param maxCacheBytes New size for the max capacity of the cache
     */
    public synchronized void setMaxCacheSize(final long maxCacheBytes) {
        mMaxCacheSize = maxCacheBytes;
    }

    /**
     * @param fileId the {@link String} ID of the file
     * @param filesize the filesize of the intended asset
     *
     * @return Returns the time that an item was downloaded, or null if the given id isn't known to the cache
     */
    public synchronized Long getDownloadTimestamp(final String fileId, final int filesize) {
        // An unknown pair gives null rather than 0, so callers must check before unboxing.
        final String lookup = generateHash(fileId, filesize);
        final Asset asset = mKnownAssets.get(lookup);
        return asset != null ? asset.downloadTimestamp : null;
    }

    /**
     * Allows for setting at what disk usage to start evicting assets
     * @param bytes The disk usage that should trigger asset evictions
     */
    public synchronized void setDiskPressureThreshold(final long bytes) {
        mDiskPressureThreshold = bytes;
    }

    /**
     * Allows for retrieving the disk usage threshold to start culling
     * @return Returns the disk usage that should trigger asset evictions
     */
    public synchronized long getDiskPressureThreshold() {
        return mDiskPressureThreshold;
    }

    /**
     * Check if the cache is over the specified disk usage threshold
     * @return Returns whether or not the cache is over the specified disk usage threshold
     */
    public synchronized boolean isOverDiskPressureThreshold() {
        final long cacheUsage = getCacheUsage();
        // The comparison is strict: usage equal to the threshold is not over it.
        return cacheUsage > getDiskPressureThreshold();
    }

    /**
     * Retrieves a list of the assets currently being managed
     *
     * @return Returns a list of all of the assets currently managed by the cache manager
     */
    public synchronized AssetList getAllAssets() {
        return mKnownAssets.clone();
    }

    /**
     * We allow the time to be provided via injected dependencies
     * @return Returns the current time - see {@link TimeProvider#getCurrentTime}
     */
    public synchronized long getCurrentTime() {
        return mTimeProvider.getCurrentTime();
    }

    /**
     * Attempts to retrieve a Uri to the locally cached asset designated by fileId and fileSize
     *
     * @param fileId   the {@link String} ID of the file
     * @param fileSize the file size of the asset
     * @return a {@link Uri} that refers to the local file of the asset
     */
    public synchronized Uri getLocalUri(final String fileId, final int fileSize) {
        return getLocalUri(generateHash(fileId, fileSize));
    }

    /**
     *
     * @param hash    the {@link String} The generated {@link String} hash of the asset
     * @return a {@link Uri} that refers to the local file of the asset
     */
    public synchronized Uri getLocalUri(final String hash) {
        // The hash must already be known. There is no null check, so an unknown hash fails on the
        // next line.
        final Asset cachedAsset = mKnownAssets.get(hash);
        final File assetFile = cachedAsset.toFile(mCacheDir);
        return Uri.fromFile(assetFile);
    }

    /**
     * Start activities that require loading data off stored assets, such as cache maintenance
     */
    public synchronized void startup() {
        purgeUnknownFiles();
    }

    /**
     * @return Returns the disk usage of the cached items, in bytes
     */
    public synchronized long getCacheUsage() {
        // Comes from the known-asset list, not a directory scan. Files left by failed downloads
        // are not counted.
        return mKnownAssets.getDiskUsage();
    }

    /**
     * @return Returns how much additional storage the cache can take before it hits its limit
     */
    public synchronized long getAvailableDiskSpace() {
        // Can be negative after setMaxCacheSize lowers the limit below current usage.
        return getMaxCacheSize() - getCacheUsage();
    }

    /**
     * Attempts to return a unique hash generated from the {fileId, filesize}.
     *
     * @return Returns a hashed string based on the filename and filesize
     */
    public synchronized String generateHash(final String fileId, final int filesize) {
        // Plain concatenation of size then id. For example, size 1024 and id "intro.mp4" give
        // "1024intro.mp4". The result becomes a file name under the cache directory, which is why
        // saveFile resolves it through resolveCacheFile.
        return Integer.toString(filesize) + fileId;
    }

    /**
     * Indicate if a given file is currently stored in the cache.
     *
     * @param fileId   the {@link String} ID of the file
     * @param filesize the filesize of the file
     * @return Returns the {@link FileState} associated with the given file
     */
    public synchronized FileState getFileState(final String fileId, final int filesize) {
        return getFileState(generateHash(fileId, filesize));
    }

    /**
     * Indicate if a given file is currently stored in the cache.
     *
     * @param hash    the {@link String} The generated {@link String} hash of the asset
     * @return Returns the {@link FileState} associated with the given file
     */
    public synchronized FileState getFileState(final String hash) {
        FileState result;
        final Asset asset = mKnownAssets.get(hash);
        // Expiry is checked before consumption, so an asset that is both expired and consumed
        // reports Expired. Downloading is reported only for hashes not yet in the known list.
        if (asset != null) {
            // It's currently cached; a ttl of TTL_NEVER_EXPIRE never expires.
            final boolean notExpired = asset.ttl == TTL_NEVER_EXPIRE || mTimeProvider.timeIsInFuture(asset.ttl);
            if (!notExpired) {
                result = FileState.Expired;
            } else if (asset.isConsumed()) {
                result = FileState.Consumed;
            } else {
                result = FileState.Cached;
            }
        } else if (mCurrentlyDownloadingIds.contains(hash)) {
            result = FileState.Downloading;
        } else {
            result = FileState.Unknown;
        }
        return result;
    }

    /**
     * @param fileId   the {@link String} ID of the file
     * @param filesize filesize value that filename was cached under
     * @param ttl      the new TTL - in milliseconds - to store the file for
     * @param serveId  the asset's serve id
     * @return {@link CacheResult} containing the error code from the result of the update
     */
    public synchronized CacheResult updateFile(final String fileId, final int filesize, final int ttl,
            final String serveId) {
        final CacheResult cacheResult;
        final long currentTime = mTimeProvider.getCurrentTime();
        final String hash = generateHash(fileId, filesize);
        final Asset asset = mKnownAssets.get(hash);
        if (asset == null) {
            // An unknown pair is not fetched here. The result carries the current time and
            // ERROR_UNDEFINED.
            cacheResult = new CacheResult(currentTime, 0L, filesize, ERROR_UNDEFINED);
        } else {
            asset.lastUpdateTimestamp = currentTime;
            // The ttl is relative and becomes an absolute expiry. For example, a ttl of 60000 at
            // time 1,000,000 gives 1,060,000. The int is widened to long before the addition.
            asset.ttl = ttl == TTL_NEVER_EXPIRE ? TTL_NEVER_EXPIRE : (ttl + currentTime);
            // Serve ids accumulate, since every update adds the caller's id.
            asset.serveIds.add(serveId);
            saveManifest();
            cacheResult = new CacheResult(asset.downloadTimestamp, 0L, filesize, FILE_ALREADY_CACHED);
        }

        return cacheResult;
    }

    /**
     * Adds a file to the cache.  This is a blocking call -
     * you must either call it from an async task, or promise that there will not be any UI holdups
     *
     * @param filename the {@link String} ID of the file
     * @param ttl      the TTL - in milliseconds - to store the file for
     * @param filesize filesize of the file
     * @param serveId the asset's serve id
     * @param timeoutMs the amount of time in milliseconds to allow for downloading before we assume the download failed
     * @return A {@link CacheResult} containing the results of the operation
     */
    public synchronized CacheResult saveFile(final String filename, final long ttl, final int filesize,
            final String serveId, final long timeoutMs, final InputStream inputStream) {
        final String hash = generateHash(filename, filesize);
        // The nanosecond clock measures elapsed time, and the wall clock supplies the stored
        // timestamps.
        final long startTime = mTimeProvider.getNanoTime();
        final long downloadTimestamp = mTimeProvider.getCurrentTime();

        FileOutputStream fos = null;
        try {
            // Opening the stream truncates any existing file with this name. For a name outside
            // the cache directory, resolveCacheFile throws, which lands in the IOException branch.
            fos = new FileOutputStream(resolveCacheFile(hash));
            final byte buffer[] = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Elapsed time in ms, e.g. 2,500,000,000 ns / 1,000,000 = 2500 ms. It is checked
                // after each read but before the write, so a chunk read past the deadline is
                // dropped.
                final long timeToDownload = (mTimeProvider.getNanoTime() - startTime) / NANOS_PER_MS;
                if (timeToDownload >= timeoutMs) {
                    // On timeout or error the partial file stays on disk and is not added to the
                    // known assets, so purgeUnknownFiles removes it later. The finally block still
                    // closes both streams.
                    return new CacheResult(null, timeToDownload, filesize, ERROR_VIDEO_TIMEOUT);
                }
                fos.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            mLogger.w(TAG, "An error occured downloading a file");
            final long timeToDownload = (mTimeProvider.getNanoTime() - startTime) / NANOS_PER_MS;
            return new CacheResult(null, timeToDownload, filesize, ERROR_GENERAL_LINEAR);
        } finally {
            // The caller's input stream is closed here on every path, including the early returns.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Not much we can do here
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Not much we can do here
                }
            }
        }

        // Same rule as updateFile: a relative ttl becomes download time plus ttl, and -1 is kept
        // as-is.
        final long expirationTime = (ttl == TTL_NEVER_EXPIRE) ?
                TTL_NEVER_EXPIRE : (downloadTimestamp + ttl);
        // The hash doubles as the asset id. The last-update time starts equal to the download
        // time, and no display time is set.
        final Asset newAsset = new Asset(
                hash, expirationTime, filename, filesize,  downloadTimestamp, downloadTimestamp, null, serveId);
        mKnownAssets.put(newAsset);

        // Measured before saveManifest, so the time spent writing the manifest is not included.
        long diskWriteTime = (mTimeProvider.getNanoTime() - startTime) / NANOS_PER_MS;
        saveManifest();

        return new CacheResult(downloadTimestamp, diskWriteTime, filesize, FILE_SUCCESSFULLY_DOWNLOADED);
    }

    /**
     * Resolves a file name against the cache directory, making sure it stays within it.
     *
     * @param name the name of the file within the cache directory
     * @return the file inside the cache directory
     * @throws IOException if the name resolves to a location outside the cache directory
     */
    private File resolveCacheFile(final String name) throws IOException {
        final File file = new File(mCacheDir, name);
        // With a null mCacheDir the check falls back to the current working directory.
        final String base = (mCacheDir != null ? mCacheDir : new File("")).getCanonicalPath();
        // The trailing separator stops a sibling such as "cache2" from matching a base of "cache".
        // It also rejects a name that resolves to the directory itself. Canonical paths collapse
        // ".." segments before the comparison.
        final String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!file.getCanonicalPath().startsWith(basePrefix)) {
            throw new IOException("Invalid cache file name");
        }
        return file;
    }

    /**
     * Attempts to delete the {fileId, filesize} from the cache.
     * If not present, this will do nothing
     *
     * @param fileId   the {@link String} ID of the file
     * @param filesize filesize of file
     */
    private void deleteFile(final String fileId, final int filesize,
            final DeleteReason reason) {
        // An unknown pair is ignored silently, with no listener callback.
        final String hash = generateHash(fileId, filesize);
        final Asset assetToKill = mKnownAssets.get(hash);
        if (assetToKill != null) {
            deleteAsset(assetToKill, reason);
        }
    }

    /**
     * Attempts to remove an asset from the cache.  Whether or not the asset is expired is left to the caller
     *
     * @param asset the asset to be removed
     */
    public synchronized void deleteAsset(final Asset asset, final DeleteReason reason) {
        // An id still in mCurrentlyDownloadingIds is left alone: the file, the list entry and the
        // listener are all untouched.
        if (mCurrentlyDownloadingIds.contains(asset.id)) {
            mLogger.d(TAG, "Ignoring delete request for asset as it is currently downloading: " + asset);
        } else {
            mLogger.v(TAG, "Deleting asset: " + asset);
            // Read before removal so the listener receives the size that still includes this
            // asset.
            long currentCacheSize = getCacheUsage();
            File file = asset.toFile(mCacheDir);
            // The delete result is ignored. The asset leaves the list even if the file stays, and
            // purgeUnknownFiles later treats that file as unknown.
            file.delete();
            mKnownAssets.remove(asset);

            // Listeners run while this object's lock is held and before the manifest is saved.
            mListener.onAssetDeleted(asset);
            // videoDisplayed is true only for a non-null, positive display time.
            mListener.onFileDeleted(TextUtils.join(",", asset.serveIds), currentCacheSize,
                    mMaxCacheSize, asset.fileSize, mTimeProvider.getCurrentTime(),
                    asset.downloadTimestamp, asset.lastUpdateTimestamp,
                    (asset.lastDisplayedTimestamp != null && asset.lastDisplayedTimestamp > 0L),
                    reason.id);
            saveManifest();
        }
    }

    /**
     * Marks an asset as being displayed.
     * Note that if the video was not downloaded to begin with via {@link #saveFile}, nothing
     * will be done.
     *
     * @param filename The asset's filename
     * @param filesize The filesize of the asset
     */
    public synchronized void markFileAsDisplayed(final String filename, final int filesize) {
        final String lookup = generateHash(filename, filesize);
        final Asset markedAsset = mKnownAssets.get(lookup);
        // An unknown pair changes nothing and writes no manifest.
        if (markedAsset != null) {
            markedAsset.lastDisplayedTimestamp = mTimeProvider.getCurrentTime();
            saveManifest();
        }
    }

    /**
     * Deletes all files in the cache directory that are not known by the cache (not in the manifest)
     *
     * @return the number of files that were deleted
     */
    public synchronized int purgeUnknownFiles() {
        // Filenames come from mKnownAssets, so this must run after init has loaded the manifest.
        final File[] unknownFiles = getUnknownFiles(mKnownAssets.getAllFilenamesOnDisk());

        int results = 0;
        for (final File invalidFile : unknownFiles) {
            // Only successful deletes are counted.
            if (invalidFile.delete()) {
                results++;
            }
        }
        mLogger.d(TAG, "Deleted " + results + " unknown files from cache dir");
        return results;
    }

    /**
     * Saves the cache manifest to disk.
     */
    private void saveManifest() {
        final long startTime = mTimeProvider.getNanoTime();
        final File manifestFile = new File(mCacheDir, MANIFEST_FILE);
        FileWriter writer = null;
        try {
            // A clone of the list is serialized. Failures are only logged, so memory and the saved
            // manifest can differ until the next successful save.
            String serializedManifest = mCacheManifest.serializeManifest(mKnownAssets.clone());
            // FileWriter truncates the old manifest before the new text is written.
            writer = new FileWriter(manifestFile);
            writer.write(serializedManifest);
            final long endTime = mTimeProvider.getNanoTime();

            mLogger.d(TAG, "Saved manifest to disk: " + mKnownAssets.size() + " assets. " +
                    "Total size: " + mKnownAssets.getDiskUsage() +
                    " in " + (endTime-startTime) + "ns");
        } catch (IOException | JSONException e) {
            mLogger.e(TAG, "Failed to serialize cache manifest");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // There's not much you can do here
                }
            }
        }
    }

    /**
     * Returns any files in cache dir not included in knownFileNames
     *
     * @param knownFileNames Filenames we wish to check for
     * @return Returns a list of files in cache dir not included in knownFileNames
     */
    private File[] getUnknownFiles(final Set<String> knownFileNames) {
        File[] result = new File[0];
        // A null directory yields an empty array rather than a listing.
        if (mCacheDir != null) {
            result = mCacheDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // The manifest is skipped by name so it is never treated as unknown.
                    return !knownFileNames.contains(filename) && !filename.equals(MANIFEST_FILE);
                }
            });
        }
        return result;
    }

    /**
     * Creates a cache manager that will obtain logging from the Peltabex context
     */
    public static final class Default extends CacheManager {
        public static CacheManager create(
                final PeltabexContext context, final String cacheName,
                final long maxCacheSize, final Listener listener)
                        throws IOException {
            // The external cache is preferred. The internal cache is used when the external one is
            // null.
            File baseCacheDir = context.getExternalCacheDir();
            if (baseCacheDir == null) {
                baseCacheDir = context.getCacheDir();
            }

            if (baseCacheDir == null) {
                throw new IOException("Cache directory is unavailable");
            }

            final CacheManager result = new Default(maxCacheSize, listener, new LoggerImpl(
                    context.getLogger()));
            result.init(baseCacheDir, cacheName);
            return result;
        }

        private Default(long maxCacheSize, Listener listener, Logger logger) {
            super(new CacheManifest(), new TimeProviderImpl(), maxCacheSize, listener, logger);
        }

        /** A Time provider that grabs the time from the system */
        private static final class TimeProviderImpl implements TimeProvider {
            @Override
            public boolean timeIsInFuture(long timestamp) {
                // The comparison is strict, so a timestamp equal to the current time counts as
                // expired.
                return System.currentTimeMillis() < timestamp;
            }
            @Override
            public long getCurrentTime() {
                return System.currentTimeMillis();
            }

            @Override
            public long getNanoTime() {
                // Only differences between two readings are meaningful, so this is used solely for
                // durations.
                return System.nanoTime();
            }
        }

        /** A Logger that acts as a proxy for {@link PeltabexLogger} implementations */
        private static final class LoggerImpl implements Logger {
            private PeltabexLogger mLogger;

            private LoggerImpl(PeltabexLogger logger) {
                mLogger = logger;
            }

            @Override
            public void i(String tag, String message) {
                mLogger.i(tag, message);
            }

            @Override
            public void e(String tag, String message) {
                mLogger.e(tag, message);
            }

            @Override
            public void w(String tag, String message) {
                mLogger.w(tag, message);
            }

            @Override
            public void v(String tag, String message) {
                mLogger.v(tag, message);
            }

            @Override
            public void d(String tag, String message) {
                mLogger.d(tag, message);
            }
        }
    }


    // CacheManager Stub
    /**
     * Stub cache manager that stores nothing and does no logging
     */
    public static final class Stub extends CacheManager {
        public static CacheManager create() {
            return new Stub();
        }

        /**
         * Reports every time as 0 and never in the future, so any asset the stub knows reads as
         * Expired. The max size is 0, and init is never called.
         */
        private Stub() {
            super(new CacheManifest(),
                    new TimeProvider() {
                        @Override
                        public boolean timeIsInFuture(long timestamp) { return false; }
                        @Override
                        public long getCurrentTime() { return 0; }
                        @Override
                        public long getNanoTime() { return 0; }
                    },
                    0,
                    new Listener() {
                        @Override
                        public void onAssetDeleted(Asset assetToKill) { }
                        @Override
                        public void onFileDeleted(
                                String serveIds,
                                float currentCacheSize,
                                float currentCacheLimit,
                                float videoSize,
                                long deleteTimestamp,
                                long downloadTimestamp,
                                long lastUpdatedTimestamp,
                                boolean videoDisplayed,
                                int deleteReason) { }
                    },
                    new Logger() {
                        @Override
                        public void i(String TAG, String message) { }

                        @Override
                        public void e(String TAG, String message) { }

                        @Override
                        public void w(String TAG, String message) { }

                        @Override
                        public void v(String TAG, String message) { }

                        @Override
                        public void d(String TAG, String message) { }
                    });
        }
    }

}
