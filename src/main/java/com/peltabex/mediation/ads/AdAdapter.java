/*
 * Wraps one ad network behind a common lifecycle: lazy initialisation with the current activity,
 * loading, availability checks, display, and relay of the network's callbacks to a load listener
 * and a display listener. Parameters start from the config's network parameters and are rebuilt
 * wholesale by updateParameters. That call also resets the consumed flag and, when the network
 * asks the adapter to track expiry, restarts an ExpiryTimer. The timer calls onContentExpired on
 * its own thread, which marks the content expired so that load and isAdAvailable refuse it until
 * new parameters arrive. Display marks the content consumed, which blocks later loads for
 * non-offer networks while tracking is on.
 */
package com.peltabex.mediation.ads;

import android.app.Activity;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.ads.adapters.NetworkWrapper;
import com.peltabex.mediation.ads.adapters.NetworkWrapperFuseInternal;
import com.peltabex.mediation.ads.adapters.OfferBasedNetworkWrapper;
import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The public constructor registers this adapter as the wrapped network's listener, so the
 * network's callbacks reach the NetworkWrapper.Listener methods at the end of the class.
 */
public class AdAdapter implements NetworkWrapper.Listener {

    //
    // Public Interfaces
    //
    public static interface Listener {
        /**
         * expiryTime is the wall-clock time in milliseconds when the timer fired, and ttl is the
         * timer length in milliseconds that led to it.
         */
        public void onContentExpired(int adapterId, long expiryTime, long ttl);

        public void onAdInitFailed(AdapterInitError initError);

        /**
         * serveIds carries the "serve_id" parameter, and campaignId the parsed "campaign_id",
         * which is null when that value is missing or not an integer.
         */
        public void onParametersUpdated(int adapterId, String serveIds, Integer campaignId);
    }

    /**
     * Stored by the most recent load call, so a later load replaces it; VAST errors reach it as
     * well as the display listener.
     */
    public static interface LoadListener {
        public void onAdLoaded(AdAdapter adapter);

        public void onAdFailedToLoad(AdAdapter adapter, AdapterLoadError loadError);

        public void onVastError(AdAdapter adapter, int code);
    }

    /**
     * Stored by display only after the ad reports available; a display that fails that check
     * reports to the passed listener without storing it.
     */
    public static interface DisplayListener {
        public void onAdDisplayed(AdAdapter adapter);

        public void onVastError(AdAdapter adapter, int code);

        public void onAdFailedToDisplay(AdAdapter adapter, AdDisplayError displayError);

        public void onAdSkipped(AdAdapter adapter);

        public void onVastSkip(AdAdapter adapter);

        public void onAdClicked(AdAdapter adapter);

        public void onAdCompleted(AdAdapter adapter);

        public void onAdClosed(AdAdapter adapter);

        public void onVastReplay(AdAdapter adapter);

        public void onVastProgress(AdAdapter adapter, int percentProgress);

        public void onRewardedVideoCompleted(AdAdapter adapter);

        public void onOpenMRaidUrl(String mRaidUrl);

        public void sendRequestToBeacon(String url);

        public void onOfferDisplayed(Offer offer);

        public void onOfferAccepted();

        public void onOfferRejected();
    }

    public static interface DebugListener {
        public void onAdapterWillInitialize(AdAdapter adapter);
    }

    //
    // Members
    //
    private final int id;
    /**
     * The constructor binds it with setOwner, so its expiry callback reaches this adapter's
     * onContentExpired.
     */
    public ExpiryTimer expiryTimer;

    //
    // Local Members
    //
    private boolean mraidAdConsumed = false;
    private Listener mListener;
    private LoadListener mLoadListener;
    private DisplayListener mDisplayListener;
    private DebugListener debugListener;
    private final NetworkWrapper mNetwork;
    private final AdAdapterConfig mConfig;
    private Activity mActivity;
    private boolean mIsTablet = false;
    /**
     * Rebuilt from getBaseParameters on every updateParameters, so keys put here directly survive
     * only if the rebuild adds them again.
     */
    private HashMap<String, String> mParameters;
    /**
     * Set by the first initNetwork call that finds an activity; isAdAvailable and
     * mraidAdNeedsNewParameters treat an uninitialised adapter as having nothing.
     */
    private boolean mInitDone = false;
    private final String mTag;
    private final ActivityProvider mActivityProvider;
    private final int mediaType;
    private final int showAdTimeout;
    private final int preloadAdTimeout;
    private final int otherLoadingTimeout;
    /**
     * Fixed at construction from the network; when false, updateParameters never starts the ttl
     * timer, isConsumed always returns false and load ignores the consumed flag.
     */
    private final boolean trackMraidConsumeState;
    /**
     * Read by AdAdapterCollection.scheduleAdapterAutoInit, where negative means lazy init, zero
     * immediate, and a positive value a delay in milliseconds.
     */
    private int mInitDelay;
    /**
     * Set by onContentExpired on the ExpiryTimer's background thread and read on the caller's
     * thread, hence volatile; updateParameters clears it.
     */
    private volatile boolean isExpired;

    //
    // Constructors
    //

    AdAdapter() {
        id = 1;
        mConfig = null;
        mNetwork = null;
        mTag = null;

        mediaType = 1;

        trackMraidConsumeState = false;

        showAdTimeout = 1;
        preloadAdTimeout = 1;
        otherLoadingTimeout = 1;
        mActivityProvider = null;

    }

    /**
     * Builds the first parameter map before mIsTablet is ever set, so that map starts with
     * "is_tablet" as "false".
     */
    public AdAdapter(AdAdapterConfig config, NetworkWrapper networkWrapper, ActivityProvider activityProvider,
            AdAdapter.ExpiryTimer expiryTimer) {

        mActivityProvider = activityProvider;

        id = config.id;
        mConfig = config;
        mParameters = getBaseParameters();
        mNetwork = networkWrapper;
        mNetwork.setListener(this);

        mTag = "AdAdapter-" + mNetwork.getName();

        trackMraidConsumeState = mNetwork.adAdapterShouldHandleExpiryAndConsumedState();

        showAdTimeout = config.showAdTimeout;
        preloadAdTimeout = config.preloadAdTimeout;
        otherLoadingTimeout = config.otherLoadingTimeout;
        mediaType = config.mediaType;

        this.expiryTimer = expiryTimer;
        this.expiryTimer.setOwner(this);
        mInitDelay = config.initDelay;

        isExpired = false;

    }

    /**
     * Initialises the network at most once with whatever activity the provider returns now; with
     * no activity it returns without setting mInitDone, so a later call from load or the auto-init
     * schedule can try again.
     */
    public void initNetwork() {

        Activity currentActivity = mActivityProvider.get();

        if (currentActivity == null) {
            FuseLog.w(mTag, "Could not init as no valid activity found");
            return;
        }

        if (!mInitDone) {
            // Set before the network's init call, so even a failed init is not retried here; init
            // failures are reported through onAdInitFailed.
            mInitDone = true;

            if (debugListener != null) {
                debugListener.onAdapterWillInitialize(this);
            }

            mNetwork.init(currentActivity, mParameters);
            FuseLog.i(mTag, "Initialized network " + this.getName() + " version:" + this.getSdkVersion());
        }

    }

    public boolean isRewarded() {
        return mConfig.isRewarded;
    }

    // check for timeout per type of the ad
    public int getTimeoutForLoadReason(LoadReason reason) {
        // Example: LoadReason.Preload gives preloadAdTimeout, Show gives showAdTimeout, and any
        // other reason falls back to otherLoadingTimeout.
        switch (reason) {
            case Preload:
                return preloadAdTimeout;
            case Show:
                return showAdTimeout;
            default:
                return otherLoadingTimeout;
        }
    }

    public void resumedAfterAdDisplay() {
        mNetwork.resumedAfterAdDisplay();
    }

    public void load(LoadListener listener, AdZone currentZone) {

        // This is where adapters with a negative initDelay get initialised; a missing activity is
        // then reported by the check below.
        this.initNetwork();
        // Stored before the checks, because each early failure below is reported through
        // onAdFailedToLoad, which reads this field.
        this.mLoadListener = listener;

        Activity currentActivity = mActivityProvider.get();

        // don't attempt to load ads by a NetworkWrapper if there is no
        // valid activity
        if (currentActivity == null) {
            this.onAdFailedToLoad(
                    new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_ACTIVITY, "AdAdapter.load() activity is null"));
            return;
        }

        boolean isOfferBased = mNetwork instanceof OfferBasedNetworkWrapper;

        // Expired parameters are reported as no fill instead of being loaded; only
        // updateParameters clears the flag.
        if (this.isExpired()) {
            this.onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL,
                    "AdAdapter.load() parameters have expired"));
            FuseLog.d(mTag, "Tried to load but ad parameters have expired");
            return;
        }

        // Offer-based networks skip the consumed check, so they can load again after a display
        // without new parameters.
        if (this.trackMraidConsumeState && this.mraidAdConsumed && !isOfferBased) {
            this.onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL,
                    "AdAdapter.load() parameters have been consumed"));
            FuseLog.d(mTag, "Tried to load but ad parameters have been consumed");
            return;
        }

        // this network supports offers, load with the zone's offers
        if (isOfferBased) {
            ((OfferBasedNetworkWrapper) mNetwork).loadAd(currentActivity, mParameters, currentZone.IAPOfferObject,
                    currentZone.virtualGoodsOfferObject);
        } else {
            // this network does not support offers
            mNetwork.loadAd(currentActivity, mParameters);
        }
    }

    /**
     * Lets the network or another caller undo the consumed mark that display sets;
     * updateParameters also clears it.
     */
    public void setIsConsumed(boolean value) {
        mraidAdConsumed = value;
    }

    public boolean isConsumed() {
        // With tracking off, display still writes the stored flag, but it is reported here as
        // false.
        return this.trackMraidConsumeState ? mraidAdConsumed : false;
    }

    public boolean isExpired() {
        return isExpired;
    }

    /**
     * Runs from the ExpiryTimer task on the timer's thread, not the caller's; ttl is the
     * millisecond delay the timer was started with.
     */
    public void onContentExpired(long ttl) {
        isExpired = true;
        if (mListener != null) {
            mListener.onContentExpired(getID(), System.currentTimeMillis(), ttl);
        }
    }

    /**
     * Decides whether this adapter should be sent fresh parameters; only a
     * NetworkWrapperFuseInternal network can ever give true.
     */
    public boolean mraidAdNeedsNewParameters() {

        if (!(mNetwork instanceof NetworkWrapperFuseInternal)) {
            return false;
        }

        NetworkWrapperFuseInternal wrapper = (NetworkWrapperFuseInternal) mNetwork;

        // A network waiting for VAST content needs parameters regardless of tracking, init state
        // or availability.
        if (wrapper.getNeedsVastContent()) {
            return true;
        }

        // Example: tracking on, initialised, no ad available and the content consumed by a display
        // gives true; the same state with an ad still available gives false.
        if (this.trackMraidConsumeState && this.mInitDone && !mNetwork.isAdAvailable()) {
            if (this.isExpired() || this.isConsumed() || !wrapper.verifyParameters(this.mParameters)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Requires a non-null listener and an available ad; on success the expiry timer is stopped, so
     * this content's ttl can no longer expire it once display has started.
     */
    public void display(AdZone zone, Activity activity, DisplayListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("displayListener can not be null");
        }

        // Expiry, or the network losing its ad, between selection and display makes this check
        // fail; the passed listener gets NetworkError and is not stored.
        if (!this.isAdAvailable(zone)) {
            // This should never happen
            listener.onAdFailedToDisplay(this, AdDisplayError.NetworkError);
            FuseLog.public_w(mTag, "Display requested for network : " + mNetwork.toString() + " which is not reporting " +
                    "ad available.  This shouldn't happen and will almost certainly fail to display");
            return;
        }

        mDisplayListener = listener;
        // turn off the ad expired timer (stops callbacks)
        expiryTimer.stopTimer();

        // mark the ad as consumed in an optimistic fashion; the network
        // can reset the consumed flag via setIsConsumed
        mNetwork.displayAd();
        // Set after the network call; with tracking on, this blocks further loads for non-offer
        // networks until updateParameters or setIsConsumed(false).
        this.mraidAdConsumed = true;
    }

    /**
     * Replaces every parameter for this adapter and resets both the expired flag and, as its last
     * step, the consumed flag, so the adapter can load again.
     */
    public void updateParameters(AdAdapterParameters adAdapterParams) {
        // always reset expired flag if we get new parameters
        isExpired = false;

        if (this.trackMraidConsumeState) {
            // "ttl_s" is in seconds and may be fractional: "2.5" becomes 2500 ms after the float
            // multiply and the truncating cast.
            String ttl = adAdapterParams.values.get("ttl_s");
            // if we are told to set a ttl, then start (or reset) it
            if (ttl != null) {
                try {
                    long ttlLong = (long) (Float.parseFloat(ttl) * 1000f);
                    // A ttl of zero or below, or one under a millisecond such as "0.0004", starts
                    // nothing and leaves any running timer as it is.
                    if (ttlLong > 0) {
                        expiryTimer.startTimer(ttlLong);
                    }
                } catch (NumberFormatException ex) {
                    FuseLog.e(mTag, "Could not parse ttl value: " + ttl);
                    /*
                        if we can't parse the ttl value, we need
                        to make sure any existing timer is stopped.
                        isExpired is not set in this case.
                     */
                    expiryTimer.stopTimer();
                }
            }
            else {
                // When no ttl is sent, any earlier timer is cancelled, so the new content does not
                // expire.
                expiryTimer.stopTimer();
            }
        }

        // Base entries go in first and server values second, so a server key such as "is_tablet"
        // overrides the base entry.
        mParameters = getBaseParameters();
        mParameters.putAll(adAdapterParams.values);

        Set<String> beaconKeys = adAdapterParams.beacons.keySet();
        // The prefix keeps beacon names apart from plain parameters: beacon key "impression" is
        // stored as "beacon-impression".
        for (String key : beaconKeys) {
            // we need to name the beacons in a way that prevents collisions with other hashmap
            // entries
            mParameters.put("beacon-" + key, adAdapterParams.beacons.get(key));
        }

        String endCardScript = adAdapterParams.endCard.get("script");
        if (endCardScript != null)
            mParameters.put("endcard_script", endCardScript);

        // Reported after the map is rebuilt, so serve_id and campaign_id reflect the new values.
        if (this.trackMraidConsumeState && mListener != null) {

            mListener.onParametersUpdated(getID(), this.mParameters.get("serve_id"), this.getCampaignId());
        }

        this.mraidAdConsumed = false;
    }

    public HashMap<String, String> getParameters() {
        return mParameters;
    }

    @Override
    public String toString() {
        return "(" + id + ") " + mNetwork.getName();
    }

    /**
     * Nothing is available before init; afterwards, expiry overrides whatever the network reports.
     */
    public boolean isAdAvailable(AdZone currentZone) {

        if (!mInitDone) {
            return false;
        }

        // Offer-based networks are asked about the zone's IAP and virtual-goods offers, so
        // availability can differ from zone to zone.
        if (mNetwork instanceof OfferBasedNetworkWrapper) {
            // this network supports offers, make sure it can fill the
            // currently requested offer
            return (!this.isExpired()) && ((OfferBasedNetworkWrapper) mNetwork).isAdAvailable(currentZone.IAPOfferObject,
                    currentZone.virtualGoodsOfferObject);
        } else {
            // this network does not support offers
            return (!this.isExpired()) && mNetwork.isAdAvailable();
        }

    }

    @SuppressWarnings("CatchMayIgnoreException")
    public Integer getAssetId() {
        // A missing "asset_id", or text that is not an integer such as "12a", yields null instead
        // of an exception.
        Integer returnVal;
        try {
            String assetId = mParameters.get("asset_id");
            returnVal = assetId == null ? null : Integer.parseInt(assetId);
        } catch (Exception e) {
            returnVal = null;
        }
        return returnVal;
    }

    @SuppressWarnings("CatchMayIgnoreException")
    public Integer getCampaignId() {
        // Same handling as getAssetId: a missing or non-integer "campaign_id" gives null;
        // updateParameters passes this value on to the listener.
        Integer returnVal;
        try {
            String campaignId = mParameters.get("campaign_id");
            returnVal = campaignId == null ? null : Integer.parseInt(campaignId);
        } catch (Exception e) {
            returnVal = null;
        }
        return returnVal;
    }

    public int getMediaType() {
        return mediaType;
    }

    public boolean isVideo() {
        return mConfig.isVideo;
    }

    public String getName() {
        return mNetwork.getName();
    }

    public String getSdkVersion() {
        return mNetwork.getSdkVersion();

    }

    /**
     * Set if characteristics of the device indicate tablet
     * Set by initiating code
     *
     * @param isTablet true if device can be characterized as tablet
     */
    public void setIsTablet(boolean isTablet) {
        // Also written into the current map; getBaseParameters reads mIsTablet, so the value
        // carries into maps rebuilt by updateParameters.
        mIsTablet = isTablet;
        // Add to params so display code can access it
        mParameters.put("is_tablet", String.valueOf(isTablet));
    }

    /**
     * @return true if this device is characterized as a tablet
     */
    public boolean isTablet() {
        return mIsTablet;
    }

    /**
     * Returns a new map on each call, so adding entries to it leaves the config's network
     * parameters unchanged.
     */
    public HashMap<String, String> getBaseParameters() {
        HashMap<String, String> result = new HashMap<>();
        result.putAll(mConfig.getNetworkParams());
        result.put("is_tablet", String.valueOf(this.isTablet()));
        return result;
    }

    public int getInitDelay() {
        return mInitDelay;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    //
    // NetworkWrapper Listener
    //

    @Override
    public void onAdInitFailed(AdapterInitError initError) {
        FuseLog.v(mTag, "Ad Init Failed");
        if (mListener != null) {
            mListener.onAdInitFailed(initError);
        }
    }

    public void setDebugListener(AdAdapter.DebugListener listener) {
        this.debugListener = listener;
    }

    /**
     * Forwards only to the listener from the latest load call; with none stored, the event is only
     * logged.
     */
    @Override
    public void onAdLoaded() {
        FuseLog.v(mTag, "Ad Cached");
        if (mLoadListener != null) {
            mLoadListener.onAdLoaded(this);
        }
    }

    /**
     * Also reached directly from load's own checks, not only from the network.
     */
    @Override
    public void onAdFailedToLoad(AdapterLoadError loadError) {
        FuseLog.v(mTag, "Ad Failed To Load: " + loadError.type.name());
        if (mLoadListener != null) {
            mLoadListener.onAdFailedToLoad(this, loadError);
        }
    }

    @Override
    public void onAdDisplayed() {
        FuseLog.v(mTag, "Ad Displayed");
        if (mDisplayListener != null) {
            mDisplayListener.onAdDisplayed(this);
        }
    }

    @Override
    public void onAdFailedToDisplay() {
        FuseLog.v(mTag, "Ad Failed To Display");
        if (mDisplayListener != null) {
            // The network gives no reason, so display failures after start are reported as
            // UnexpectedError, unlike the NetworkError from display's own check.
            mDisplayListener.onAdFailedToDisplay(this, AdDisplayError.UnexpectedError);
        }
    }

    @Override
    public void onAdSkipped() {
        FuseLog.v(mTag, "Ad Skipped");
        if (mDisplayListener != null) {
            mDisplayListener.onAdSkipped(this);
        }
    }

    @Override
    public void onAdClicked() {
        FuseLog.v(mTag, "Ad Clicked");
        if (mDisplayListener != null) {
            mDisplayListener.onAdClicked(this);
        }
    }

    @Override
    public void onAdCompleted() {
        FuseLog.v(mTag, "Ad Completed");
        if (mDisplayListener != null) {
            mDisplayListener.onAdCompleted(this);
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        FuseLog.v(mTag, "Ad Rewarded Completed");
        if (mDisplayListener != null) {
            mDisplayListener.onRewardedVideoCompleted(this);
        }
    }

    @Override
    public void onAdClosed() {
        FuseLog.v(mTag, "Ad Closed");
        if (mDisplayListener != null) {
            mDisplayListener.onAdClosed(this);
        }
    }

    /**
     * Sent to both the display listener and the load listener, whichever are set.
     */
    @Override
    public void onVastError(int code) {
        FuseLog.v(mTag, "Vast Error: " + code);
        if (mDisplayListener != null) {
            mDisplayListener.onVastError(this, code);
        }
        if (mLoadListener != null) {
            mLoadListener.onVastError(this, code);
        }
    }

    @Override
    public void onVastReplay() {
        FuseLog.v(mTag, "Vast Replay");
        if (mDisplayListener != null) {
            mDisplayListener.onVastReplay(this);
        }
    }

    @Override
    public void onVastSkip() {
        FuseLog.v(mTag, "Vast Skip");
        if (mDisplayListener != null) {
            mDisplayListener.onVastSkip(this);
        }
    }

    @Override
    public void onVastProgress(int percentProgress) {
        FuseLog.v(mTag, "Vast Progress");
        if (mDisplayListener != null) {
            mDisplayListener.onVastProgress(this, percentProgress);
        }
    }

    @Override
    public void onOfferDisplayed(Offer offer) {
        FuseLog.v(mTag, "Offer Displayed");
        if( mDisplayListener != null ) {
            mDisplayListener.onOfferDisplayed(offer);
        }
    }

    @Override
    public void onOfferRejected() {
        FuseLog.v(mTag, "Offer Rejected");
        if( mDisplayListener != null ) {
            mDisplayListener.onOfferRejected();
        }
    }

    @Override
    public void onOfferAccepted() {
        FuseLog.v(mTag, "Offer Accepted");
        if( mDisplayListener != null ) {
            mDisplayListener.onOfferAccepted();
        }
    }

    @Override
    public void onOpenMRaidUrl(String mRaidUrl) {

        FuseLog.v(mTag, "Mraid URL open: " + mRaidUrl);

        if (mDisplayListener != null) {
            mDisplayListener.onOpenMRaidUrl(mRaidUrl);
        }

    }

    @Override
    public void sendRequestToBeacon(String url) {

        FuseLog.v(mTag, "Sending beacon: " + url);

        if (mDisplayListener != null) {
            mDisplayListener.sendRequestToBeacon(url);
        }
    }

    @Override
    public int getID() {
        return id;
    }

    /**
     * A single-shot timer that calls owner.onContentExpired after the given delay; both restarting
     * and stopping cancel the pending task.
     */
    public static class ExpiryTimer {

        private Timer timer;
        public AdAdapter owner = null;

        /**
         * Called by the AdAdapter constructor, which ties each timer to the adapter that receives
         * its expiry.
         */
        public void setOwner(AdAdapter adapter) {
            owner = adapter;
        }

        public void startTimer(final long expiryMS) {

            // A cancelled java.util.Timer cannot schedule again, so each start cancels the old one
            // and creates a new Timer, leaving at most one pending expiry.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    if (owner != null) {
                        // Runs on the Timer's own background thread.
                        owner.onContentExpired(expiryMS);
                    }
                }
            }, expiryMS);

            FuseLog.v("ExpiryTimer", owner.getName() + " <- content will expire in " + expiryMS + "ms");
        }

        /**
         * Works even when no timer was started; after this call, expiry stays off until startTimer
         * runs again.
         */
        public void stopTimer() {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }

            timer = null;
        }
    }

}
