/*
 * Tracks whether the app is in the foreground by listening to activity lifecycle callbacks from
 * the Application. When the activity held by the provider pauses, the status becomes
 * PossiblySuspended and a one-shot timer starts. If no resume cancels it within the timeout, the
 * timer thread marks the session Suspended and tells the API. The next resume records a new
 * session timestamp and sends location and the adapters needing content with the resume call, then
 * schedules an ad body request. Status and timestamp are shared between the lifecycle callbacks
 * and the timer thread.
 */
package com.peltabex.mediation;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;

import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.AdBodyRequestManager;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.location.LocationService;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.ISessionTimestampProvider;
import com.peltabex.mediation.util.StringUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityMonitor implements Application.ActivityLifecycleCallbacks, ISessionTimestampProvider {
    private static final String TAG = "ActivityMonitor";
    private static final int DEFAULT_SUSPEND_TIMEOUT_MS = 15000;

    private final API mApi;
    private final ActivityProvider mActivityProvider;
    private final ActivityTimer mTimer;
    private final LocationService mLocationService;
    private final AdAdapterCollection mAdAdapterCollection;
    private final AdBodyRequestManager mAdBodyRequestManager;
    private int mSuspendTimeout;
    /**
     * Set at construction and reset only when a resume ends a Suspended session.
     */
    private long mSessionTimestampMS = new Date().getTime();
    /**
     * Starting as Active means the first resume after construction sends no resume call.
     */
    private SessionStatus mSessionStatus = SessionStatus.Active;

    public ActivityMonitor(Activity activity, ActivityProvider activityProvider, API api,
                           LocationService locationService, AdAdapterCollection adAdapterCollection,
                           AdBodyRequestManager adBodyRequestManager) {
        this(activity, activityProvider, api, locationService, adAdapterCollection, adBodyRequestManager, new ActivityTimer());
    }

    /**
     * Package-visible so a different timer can be passed in. The timer gets its listener and
     * timeout before callbacks are registered, so a pause can never start a timer that has no
     * listener.
     */
    ActivityMonitor(Activity activity, ActivityProvider activityProvider, API api,
            LocationService locationService, AdAdapterCollection adAdapterCollection,
            AdBodyRequestManager adBodyRequestManager, ActivityTimer timer) {
        mApi = api;
        mActivityProvider = activityProvider;
        mTimer = timer;
        mTimer.setListener(this);
        mLocationService = locationService;
        mAdAdapterCollection = adAdapterCollection;
        mAdBodyRequestManager = adBodyRequestManager;
        setSuspendTimeout(DEFAULT_SUSPEND_TIMEOUT_MS);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    private void setSuspendTimeout(int timeout) {
        mSuspendTimeout = timeout;
        mTimer.setSuspendTimeout(mSuspendTimeout);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only a pause of the activity last stored by onActivityResumed counts; pauses of other
        // activities leave the status unchanged.
        if (activity == mActivityProvider.get()) {
            mSessionStatus = SessionStatus.PossiblySuspended;
            mTimer.startPauseTimer();
        }
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {

        FuseLog.i(TAG, "Activity Resumed: " + activity.getClass().getCanonicalName());
        // Cancelling first stops a pending timer from suspending a session that is resuming; a
        // task already running is caught by the status check in onProbablySuspended.
        mTimer.cancelPauseTimer();

        mActivityProvider.set(activity);

        // Only a resume after the full timeout, 15000 ms by default, restarts the session; a
        // resume inside that window just sets the status back to Active.
        if (mSessionStatus == SessionStatus.Suspended) {
            mSessionTimestampMS = new Date().getTime();
            Location location = mLocationService.getRawLastKnownLocation(mActivityProvider.get());
            Double latitude = (location != null) ? location.getLatitude() : null;
            Double longitude = (location != null) ? location.getLongitude() : null;
            Double accuracy = (location != null) ? (double) location.getAccuracy() : null;
            int[] adapterIdsRequestingContent = mAdAdapterCollection.getAdapterIdsRequiringContent();
            // "-1" signals that no adapter needs content
            final String adapterIds = adapterIdsRequestingContent.length == 0 ? "-1" : StringUtil.join(adapterIdsRequestingContent, ",");
            mApi.resumeSession(latitude, longitude, accuracy, adapterIds, new Action.ActionListener<ActivityMonitor>(this) {
                @Override
                public void onActionRequestCompleted(ActivityMonitor source, Response response) {
                    // The server response may set the delay; without it the ad body request is
                    // posted after 30 * 1000 = 30000 ms.
                    final int time = response.autoFetchAdsDelay != null ? response.autoFetchAdsDelay
                            : 30 * 1000;
                    mAdBodyRequestManager.postRequest(time);
                }

                @Override
                public void onActionRequestFailed(ActivityMonitor source, FuseError error) {

                }
            });
        }

        // Every resume ends as Active, including one that arrives while PossiblySuspended.
        mSessionStatus = SessionStatus.Active;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Runs on the timer's thread; being synchronized with onActivityResumed keeps the status check
     * and change from interleaving with a resume.
     */
    public synchronized void onProbablySuspended() {
        // A resume that came first, as the timer fired, keeps the session active.
        if (mSessionStatus == SessionStatus.PossiblySuspended) {
            mSessionStatus = SessionStatus.Suspended;
            mApi.suspendSession(null);
        }
    }

    public SessionStatus getSessionStatus() {
        return mSessionStatus;
    }

    @Override
    public long getSessionTimestampMS() {
        return mSessionTimestampMS;
    }

    public static class ActivityTimer {
        private Timer timer;
        private int suspendTimeout;
        private ActivityMonitor listener;

        /**
         * While a timer exists, a further pause keeps the first deadline. The field is not cleared
         * after the task fires, so later calls schedule nothing until cancelPauseTimer runs on the
         * next resume. A new Timer is made each time because a cancelled java.util.Timer cannot
         * schedule again.
         */
        public void startPauseTimer() {
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        listener.onProbablySuspended();
                    }
                }, suspendTimeout);
            }
        }

        /**
         * Timer.cancel drops the pending task; clearing the field lets the next pause schedule a
         * fresh one.
         */
        public void cancelPauseTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        public void setSuspendTimeout(int suspendTimeout) {
            this.suspendTimeout = suspendTimeout;
        }

        public void setListener(ActivityMonitor listener) {
            this.listener = listener;
        }
    }

    /**
     * Moves Active to PossiblySuspended on pause, PossiblySuspended to Suspended when the timer
     * fires, and any state to Active on resume.
     */
    enum SessionStatus {
        Active,
        PossiblySuspended,
        Suspended
    }
}
