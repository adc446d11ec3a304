package com.peltabex.mediation.ads;

import android.os.Handler;

import com.peltabex.mediation.api.API;
import com.peltabex.mediation.util.TimezoneInfo;

/**
 * Manages requests for ad bodies.  This has the effect of batching requests.
 */
public class AdBodyRequestManager {

    public static final int DEFAULT_DELAY_MS = 30 * 1000;

    private static final String TAG = "AdBodyRequestManager";

    private final API mApi;
    private final Handler mHandler;
    private final TimezoneInfo mTimezoneInfo;

    private final Object mRequestLock = new Object();
    private Request mQueuedRequest;

    public AdBodyRequestManager(API api, Handler handler, TimezoneInfo timezoneInfo) {
        mApi = api;
        mHandler = handler;
        mTimezoneInfo = timezoneInfo;
    }

    /**
     * Start the countdown to request new ad bodies.  This may be re-called
     *
     * @param delayMs how long to wait before pulling ad bodies
     */
    public void postRequest(int delayMs) {

        // Each call replaces the pending request, so repeated calls collapse into one. For
        // example, with 30 s delays, calls at 0 s and 10 s give a single request at 40 s.
        synchronized (mRequestLock) {
            // if we have a request posted, remove it
            if (mQueuedRequest != null) {
                mHandler.removeCallbacks(mQueuedRequest);
            }

            // and add new one in the future
            mQueuedRequest = new Request();
            mHandler.postDelayed(mQueuedRequest, delayMs);
        }
    }

    private class Request implements Runnable {

        @Override
        public void run() {
            synchronized (mRequestLock) {
                // Cleared before the API call, so a postRequest made meanwhile schedules a fresh
                // request instead of removing this finished one. A request queued since stays.
                if (mQueuedRequest == this) {
                    mQueuedRequest = null;
                }
            }

            String timezone = mTimezoneInfo.getTimezoneAbbreviation();
            String offset = String.valueOf(mTimezoneInfo.getTimezoneOffset());

            mApi.requestAdBodies(timezone, offset, null);
        }
    }
}
