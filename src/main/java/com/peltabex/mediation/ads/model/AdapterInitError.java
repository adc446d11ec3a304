/*
 * Captures why an ad network adapter could not be set up: its class name, adapter id, SDK version
 * and keys as a JSON string. It also keeps the throwable's description and stack trace as
 * single-line base64, and a creation time in whole seconds.
 */
package com.peltabex.mediation.ads.model;

import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AdapterInitError {

    private final String className;
    private final int    adapterId;
    private final String sdkVersion;
    private final String keys;
    private final String stackTrace;

    /**
     * Unix time taken when the object is constructed; dividing by 1000 drops the milliseconds.
     */
    private final long timestamp = new Date().getTime() / 1000;


    public AdapterInitError(String className, int adapterId, String sdkVersion, HashMap<String, String> keys, Throwable stackTrace) {
        this.className  = className;
        this.adapterId  = adapterId;
        this.sdkVersion = sdkVersion;
        // A null key map is replaced by an empty one, which serializes as "{}".
        JSONObject json = new JSONObject(keys == null ? new HashMap<String, String>() : keys);
        this.keys = json.toString();

        if (stackTrace == null) {
            this.stackTrace = "";
        }
        else {
            // Stack trace is stored base64-encoded on a single line
            ByteArrayOutputStream output = new ByteArrayOutputStream(32000);
            Base64OutputStream base64out = new Base64OutputStream(output, Base64.NO_WRAP);
            PrintStream print = new PrintStream(base64out);
            try {
                // The throwable's own toString line is written first, then its full stack trace,
                // and both pass through the base64 encoder.
                print.println(stackTrace.toString());
                stackTrace.printStackTrace(print);
                // Closing the encoder writes its last bytes and padding.
                print.close();
                // Read only after the close above, so the buffer holds the complete padded
                // encoding.
                this.stackTrace = output.toString();
            } finally {
                print.close();
            }
        }
    }

    public String getClassName() {
        return className;
    }

    public int getAdapterId() {
        return adapterId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getKeys() {
        return keys;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
