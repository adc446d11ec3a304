/*
 * Converts an AssetList to and from a JSON manifest: serializeManifest writes an object holding a
 * version number and an "assets" array of per-asset fields, and deserializeManifest streams that
 * layout back, building each Asset through readAsset. Loading requires a "version" key equal to
 * MANIFEST_VERSION; a different value throws ManifestException, and a manifest with no version key
 * yields an empty AssetList even if assets were parsed. Any asset with an unexpected key or
 * failing the validity check aborts the whole load with ManifestException.
 */
package com.peltabex.android.marketing.internal.cache;

import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CacheManifest {
    /**
     * Written into every manifest and compared on read, so changing it makes every previously
     * saved manifest fail to load.
     */
    private static int MANIFEST_VERSION = 1;

    /**
     *
     * @param manifest  the AssetList to serialize
     * @return          Returns a string containing a serialized manifest representation
     * @throws JSONException if there is an issue creating the JSON
     */
    String serializeManifest(final AssetList manifest) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("version", MANIFEST_VERSION);
        final JSONArray assets = new JSONArray();
        for (String assetId : manifest.keySet()) {
            final Asset currentAsset = manifest.get(assetId);
            final JSONObject serializedAsset = new JSONObject();
            serializedAsset.put("id", assetId);
            serializedAsset.put("ttl", currentAsset.ttl);
            serializedAsset.put("file", currentAsset.file);
            serializedAsset.put("filesize", currentAsset.fileSize);
            // Null or empty serveIds are written as an empty array, so readAsset always meets an
            // array under this key.
            if (currentAsset.serveIds != null && currentAsset.serveIds.size() > 0) {
                serializedAsset.put("serveIds", new JSONArray(currentAsset.serveIds));
            } else {
                serializedAsset.put("serveIds", new JSONArray());
            }
            serializedAsset.put("downloadTimestamp", currentAsset.downloadTimestamp);
            serializedAsset.put("lastUpdateTimestamp", currentAsset.lastUpdateTimestamp);
            // When lastDisplayedTimestamp is null, org.json drops the key, so readAsset leaves the
            // field null on reload.
            serializedAsset.put("lastDisplayedTimestamp", currentAsset.lastDisplayedTimestamp);
            assets.put(serializedAsset);
        }
        json.put("assets", assets);
        return json.toString();
    }

    /**
     * Attempts to deserialize an InputStream into an asset list.  If the stream doesn't contain a manifest
     * version, an empty asset list will be returned
     *
     * @param inputStream   the serialized manifest to be deserialized
     * @return              an asset list corresponding to what's declared in the input stream.
     * @throws IOException if there's an issue with deserializing the stream
     * @throws ManifestException if the manifest version doesn't match or the manifest is invalid
     */
    AssetList deserializeManifest(final InputStream inputStream) throws IOException, ManifestException {
        final AssetList parsedManifest = new AssetList();
        boolean versionCodeVerified = false;

        // The reader is never closed here, so the underlying stream stays open for the caller to
        // close.
        JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            final String key = jsonReader.nextName();
            if (key.equals("version")) {
                final int version = jsonReader.nextInt();
                if (version != MANIFEST_VERSION) {
                    throw new ManifestException("Cache manifest version mismatch. expected: " + MANIFEST_VERSION + " found: " + version);
                }
                versionCodeVerified = true;
            } else if (key.equals("assets")) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    Asset assetToInsert = readAsset(jsonReader);
                    parsedManifest.put(assetToInsert.id, assetToInsert);
                }
                jsonReader.endArray();
            }
        }

        // The version may come before or after "assets", so the check waits until the whole object
        // has been read.
        return versionCodeVerified ? parsedManifest : new AssetList();
    }

    private Asset readAsset(final JsonReader reader) throws IOException, ManifestException {
        Asset.NullProofHashSet<String> serveIds = null;
        String id = null;
        // Sentinels sit below the accepted ranges: ttl -2 is one less than the never-expire value
        // -1, and filesize -1 is negative, so a missing "ttl" or "filesize" key fails the check
        // below.
        long ttl = -2;
        String file = null;
        long filesize = -1;
        Long downloadTimestamp = null;
        Long lastUpdateTimestamp = null;
        Long lastDisplayedTimestamp = null;

        try {
            reader.beginObject();
            serveIds = new Asset.NullProofHashSet<>();
            while(reader.hasNext()) {
                final String key = reader.nextName();
                if (key.equals("id")) {
                    id = reader.nextString();
                } else if (key.equals("ttl")) {
                    ttl = reader.nextLong();
                } else if (key.equals("file")) {
                    file = reader.nextString();
                } else if (key.equals("filesize")) {
                    filesize = reader.nextLong();
                } else if (key.equals("downloadTimestamp")) {
                    downloadTimestamp = reader.nextLong();
                } else if (key.equals("lastUpdateTimestamp")) {
                    lastUpdateTimestamp = reader.nextLong();
                } else if (key.equals("lastDisplayedTimestamp")) {
                    lastDisplayedTimestamp = reader.nextLong();
                } else if (key.equals("serveIds")) {
                    reader.beginArray();
                    while(reader.hasNext()) {
                        serveIds.add(reader.nextString());
                    }
                    reader.endArray();

                } else {
                    // Rejecting unknown keys means a manifest with extra fields is discarded as a
                    // whole rather than partly read.
                    throw new ManifestException("An unexpected field was found in the cache manifest");
                }
            }
            reader.endObject();
            // Example: an asset with id "10abc" and file set but no ttl keeps ttl at -2 and is
            // rejected here.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(file) || ttl <= -2 || filesize < 0) {
                throw new ManifestException("Invalid cache manifest.  id=" + id + " file=" + file + " ttl=" + ttl + " fileSize=" + filesize);
            }
            return new Asset(id, ttl, file, filesize, downloadTimestamp.longValue(), lastUpdateTimestamp.longValue(),
                    lastDisplayedTimestamp, serveIds);
        } catch (IllegalStateException e) {
            // JsonReader throws IllegalStateException when the next token is not the kind
            // requested, for example beginArray on a string; it is wrapped so callers need to
            // catch only IOException and ManifestException.
            throw new ManifestException(e);
        }
    }

    /**
     * Checked failure covering a version mismatch, an invalid or unexpected asset field, and
     * wrapped reader state errors.
     */
    static class ManifestException extends Exception {
        ManifestException(final String msg) {
            super(msg);
        }

        ManifestException(final Exception ex) {
            super(ex);
        }
    }
}
