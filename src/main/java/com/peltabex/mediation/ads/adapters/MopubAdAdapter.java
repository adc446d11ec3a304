/*
 * Adapts the MoPub SDK to the NetworkWrapper lifecycle and serves either interstitials or rewarded
 * videos, depending on the isRewarded flag read in init. loadAd picks the tablet or phone ad unit
 * ids from its parameters. Unless an ad is already ready, it then loads either a
 * portrait/landscape pair of MoPubInterstitial objects or one rewarded unit chosen by the current
 * orientation. MoPub callbacks are turned into the inherited onAdLoaded, onAdDisplayed, onAdClosed
 * and similar notifications. Interstitial events are filtered to the instance last shown, and
 * rewarded events to this adapter's own unit id. Rewarded callbacks arrive through one static
 * router, which is installed once as the SDK listener and passes each event to every registered
 * adapter.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.peltabex.mediation.ads.model.AdapterLoadError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MopubAdAdapter extends NetworkWrapper implements MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener {
	private static final String TAG = "MopubAdAdapter";
	public static final String name = "Mopub";

	/**
	 * Set once at class load by probing for the MoPub interstitial class. When false, init and
	 * loadAd do nothing and getSdkVersion returns null. activity then stays null, so isAdAvailable
	 * is false and displayAd reports onAdFailedToDisplay.
	 */
	private static boolean pluginAvailable;
	static {
		try {
			Class.forName("com.mopub.mobileads.MoPubInterstitial");
			pluginAvailable = true;
		} catch (ClassNotFoundException e) {
			pluginAvailable = false;
		}
	}

	/**
	 * Every MoPubInterstitial is built through this factory, so interstitial creation goes through
	 * its overridable method.
	 */
	private final InterstitialFactory interstitialFactory = new InterstitialFactory();

	/**
	 * One interstitial per orientation. Each is created in setPortraitAdUnitId or
	 * setLandscapeAdUnitId and is destroyed and replaced when its ad unit id changes. Either one
	 * stays null if its id was never supplied.
	 */
	private MoPubInterstitial portraitInterstitial;
	private MoPubInterstitial landscapeInterstitial;
	/** The interstitial most recently shown successfully. */
	private MoPubInterstitial lastDisplayedInterstitial;
	/**
	 * Stored by loadAd. While it is null, isAdAvailable returns false, so no ad counts as ready
	 * before the first load.
	 */
	private Activity activity;

	/** The MoPub adunit Id for the most recently loaded portrait interstitial. */
	private String portraitAdUnitId;
	/**
	 * Ad unit id of the current landscape interstitial. Incoming ids are compared with it, so an
	 * unchanged id does not recreate the interstitial.
	 */
	private String landscapeAdUnitId;
	/**
	 * Selects the interstitial or the rewarded path. Every MoPub callback checks it, so events for
	 * the other ad type are ignored.
	 */
	private boolean isRewarded;
	/**
	 * Static, so rewarded video is initialized and the router installed once per process, however
	 * many adapter instances load. It is read and set under the class lock in loadRewarded.
	 */
	private static boolean rewardedInitialized = false;
	/**
	 * Unit id of this instance's last rewarded load. The router sends every unit's events to all
	 * adapters, and each callback drops those whose id differs from this one.
	 */
	private String rewardedAdUnitId;
	/**
	 * Shared by all instances. It becomes the single rewarded listener given to
	 * MoPubRewardedVideos on the first rewarded load.
	 */
	static final MoPubRewardedVideoListenerRouter rewardedListenerRouter = new MoPubRewardedVideoListenerRouter();
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getSdkVersion() {
		return pluginAvailable ? "4.14.0" : null;
	}

	@Override
	public void init(Activity activity, HashMap<String, String> wrapperParameters) {
		if (pluginAvailable) {
			isRewarded = wrapperParameters.get("isRewarded").equals("true");
		}
	}

	@Override
	public void loadAd(Activity activity, HashMap<String, String> parameters) {
		if (pluginAvailable) {
			this.activity = activity;
			// Tablets read the tp/tl parameters and other devices read pp/pl, giving a portrait id
			// and a landscape id. A missing key gives null, which both load paths handle.
			boolean isTablet = Boolean.parseBoolean(parameters.get("is_tablet"));
			String portraitAdUnitId = parameters.get(isTablet ? "tp" : "pp");
			String landscapeAdUnitId = parameters.get(isTablet ? "tl" : "pl");
			// When an ad is already ready it is kept as it is: no load starts and this call raises
			// no callback.
			if (!isAdAvailable()) {
				if (isRewarded) {
					loadRewarded(portraitAdUnitId, landscapeAdUnitId);
				} else {
					loadNonRewarded(portraitAdUnitId, landscapeAdUnitId);
				}
			}
		}
	}
	
	private void loadRewarded(String portraitAdUnitId, String landscapeAdUnitId) {
		// Locks on the runtime class, so that only the first rewarded load to get here initializes
		// MoPub rewarded video and installs the router.
		synchronized (getClass()) {
			if (!rewardedInitialized) {
				rewardedInitialized = true;
				// Init mopub and register rewarded listener
				MoPubRewardedVideos.initializeRewardedVideo(activity);
				MoPubRewardedVideos.setRewardedVideoListener(rewardedListenerRouter);
			}
		}

		// Each rewarded load adds this adapter to the router; the set keeps a single entry however
		// many times it is added.
		rewardedListenerRouter.addListener(this);

		// The rewarded unit follows the orientation at load time. Example: a landscape activity
		// with pl set and pp missing uses the pl id.
		rewardedAdUnitId = isPortrait(activity) ? portraitAdUnitId : landscapeAdUnitId;

		if (rewardedAdUnitId == null) {
			// No id for the current orientation fails the load at once, without calling MoPub.
			onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.INVALID_PARAMETERS, "rewardedAdUnitId not found"));
		} else {
			MoPubRewardedVideos.loadRewardedVideo(rewardedAdUnitId);
		}
	}

	private void loadNonRewarded(String portraitAdUnitId, String landscapeAdUnitId) {
		// An id is applied only when present and different from the current one, so repeated loads
		// reuse the same interstitial objects.
		if (portraitAdUnitId != null && !portraitAdUnitId.equals(this.portraitAdUnitId)) {
			setPortraitAdUnitId(portraitAdUnitId, activity);
		}
		if (landscapeAdUnitId != null && !landscapeAdUnitId.equals(this.landscapeAdUnitId)) {
			setLandscapeAdUnitId(landscapeAdUnitId, activity);
		}
		// Only the interstitial for the current orientation is loaded. The other one keeps
		// whatever state it had, and if the current one is null nothing is loaded and no callback
		// follows.
		boolean orientationIsPortrait = isPortrait(activity);
		if (orientationIsPortrait && portraitInterstitial != null) {
			portraitInterstitial.load();
		} else if (!orientationIsPortrait && landscapeInterstitial != null) {
			landscapeInterstitial.load();
		}
	}

	/**
	 * Ignores a null or empty id and a null activity. Otherwise it destroys any previous portrait
	 * interstitial and creates one for the new id, with this adapter as its listener, so its
	 * events reach the onInterstitial methods.
	 */
	private void setPortraitAdUnitId(String portraitAdUnitId, Activity context) throws IllegalArgumentException {
		if (portraitAdUnitId != null && !portraitAdUnitId.equals("") && context != null) {
			if (portraitAdUnitId.equals(this.portraitAdUnitId)) {
				// We're asking to create an interstitial with the same adunit id as we're currently using.
				return;
			}
			log("Setting portrait adunit id: " + portraitAdUnitId + "; Previous adunit id: " + this.portraitAdUnitId);
			this.portraitAdUnitId = portraitAdUnitId;
			if (portraitInterstitial != null) {
				portraitInterstitial.destroy();
			}
			portraitInterstitial = interstitialFactory.createInterstitial(portraitAdUnitId, context);
			portraitInterstitial.setInterstitialAdListener(this);
			log("Created new portrait interstitial with adunit: " + this.portraitAdUnitId + " | " + portraitInterstitial.hashCode());
		}
	}

	/**
	 * Same steps as setPortraitAdUnitId, applied to the landscape interstitial and its id.
	 */
	private void setLandscapeAdUnitId(String landscapeAdUnitId, Activity context) throws IllegalArgumentException {
		if (landscapeAdUnitId != null && !landscapeAdUnitId.equals("") && context != null) {
			if (landscapeAdUnitId.equals(this.landscapeAdUnitId)) {
				// We're asking to create an interstitial with the same adunit id as we're currently using.
				return;
			}
			log("Setting landscape adunit id: " + landscapeAdUnitId + "; Previous adunit id: " + this.landscapeAdUnitId);
			this.landscapeAdUnitId = landscapeAdUnitId;
			if (landscapeInterstitial != null) {
				landscapeInterstitial.destroy();
			}
			landscapeInterstitial = interstitialFactory.createInterstitial(landscapeAdUnitId, context);
			landscapeInterstitial.setInterstitialAdListener(this);
			log("Created new landscape interstitial with adunit: " + this.landscapeAdUnitId + " | " + landscapeInterstitial.hashCode());
		}
	}

	@Override
	public boolean isAdAvailable() {
		boolean isReady = false;
		if (activity != null) {
			if (isRewarded) {
				isReady = rewardedInitialized && rewardedAdUnitId != null && MoPubRewardedVideos.hasRewardedVideo(rewardedAdUnitId);
			} else {
				boolean orientationIsPortrait = isPortrait(activity);
				
				if (orientationIsPortrait) {
					isReady = portraitInterstitial != null && portraitInterstitial.isReady();
				} else {
					isReady = landscapeInterstitial != null && landscapeInterstitial.isReady();
				}
				log("Checking ready status for "
						+ (orientationIsPortrait ? "Portrait" : "Landscape")
						+ ": "
						+ (isReady ? "Ready" : "Not Ready"));
			}
		}
		return isReady;
	}

	@Override
	public void displayAd() {
		if (!isAdAvailable()) {
			onAdFailedToDisplay();
		} else {
			if (isRewarded) {
				MoPubRewardedVideos.showRewardedVideo(rewardedAdUnitId);
			} else {
				MoPubInterstitial interstitialToDisplay;
				// The orientation is checked again here, so rotating between load and display
				// shows the other orientation's interstitial, but only if isAdAvailable found it
				// ready.
				if (isPortrait(activity)) {
					interstitialToDisplay = portraitInterstitial;
				} else {
					interstitialToDisplay = landscapeInterstitial;
				}
				boolean adDidShow = interstitialToDisplay.show();
				if (adDidShow) {
					// Storing the shown instance lets the shown, clicked and dismissed callbacks
					// ignore events from the other orientation's interstitial.
					lastDisplayedInterstitial = interstitialToDisplay;
				} else {
					onAdFailedToDisplay();
				}
			}
		}
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		// A finished load from either orientation's interstitial reports loaded; which instance it
		// was is not checked.
		if (!isRewarded)
			onAdLoaded();
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		AdapterLoadError loadError;
		// No-fill style codes map to PROVIDER_NO_FILL, a network timeout to PROVIDER_TIMED_OUT,
		// and every other code to PROVIDER_ADAPTER_ERROR. The message holds the enum ordinal and
		// name. The interstitial argument is unused, which lets onRewardedVideoLoadFailure pass
		// null.
		switch (errorCode) {
		case NO_FILL:
		case NETWORK_NO_FILL:
		case EXPIRED:
		case WARMUP:
		case VIDEO_NOT_AVAILABLE:
			loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, 
											 String.format(Locale.US, 
													 	   "onInterstitialFailed MoPubErrorCode (%d) %s", 
													 	   errorCode.ordinal(), 
													 	   errorCode.name()));
			break;
		case NETWORK_TIMEOUT:
			loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_TIMED_OUT, 
											 String.format(Locale.US, 
													 	   "onInterstitialFailed MoPubErrorCode (%d) %s", 
													 	   errorCode.ordinal(), 
													 	   errorCode.name()));
			break;
		default:
			loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, 
											 String.format(Locale.US, 
													 	   "onInterstitialFailed MoPubErrorCode (%d) %s", 
													 	   errorCode.ordinal(), 
													 	   errorCode.name()));
			break;
		}
		onAdFailedToLoad(loadError); 
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
		if (!isRewarded && interstitial == lastDisplayedInterstitial) {
			onAdDisplayed();
		}
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		if (!isRewarded && interstitial == lastDisplayedInterstitial) {
			onAdClicked();
		}
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		// A dismissed interstitial is reported as completed first and then as closed.
		if (!isRewarded && interstitial == lastDisplayedInterstitial) {
			onAdCompleted();
			onAdClosed();
		}
	}
	
	@Override
	public void onRewardedVideoLoadSuccess(String adUnitId) {
		// Besides matching its own unit, it confirms that MoPub actually holds a video before
		// reporting loaded.
		if (isRewarded && adUnitId.equals(rewardedAdUnitId) && MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
			onAdLoaded();
		}
	}

	@Override
	public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
		// Load failures for this unit reuse the interstitial error mapping.
		if (isRewarded && adUnitId.equals(rewardedAdUnitId))
			onInterstitialFailed(null, errorCode);
	}

	@Override
	public void onRewardedVideoStarted(String adUnitId) {
		if (isRewarded && adUnitId.equals(rewardedAdUnitId))
			onAdDisplayed();
	}

	@Override
	public void onRewardedVideoPlaybackError(String adUnitId,
			MoPubErrorCode errorCode) {
		if (isRewarded && adUnitId.equals(rewardedAdUnitId)) {
			onAdFailedToDisplay();
		}
	}

	@Override
	public void onRewardedVideoClicked(String adUnitId) {
		if (isRewarded && adUnitId.equals(rewardedAdUnitId))
			onAdClicked();
	}

	@Override
	public void onRewardedVideoClosed(String adUnitId) {
		if (isRewarded && adUnitId.equals(rewardedAdUnitId)) {
			// Closing is reported as skipped and then closed. Completion and the reward come
			// separately through onRewardedVideoCompleted.
			onAdSkipped();
			onAdClosed();
		}
	}

	@Override
	public void onRewardedVideoCompleted(Set<String> adUnitIds,
			MoPubReward reward) {
		// Completion and the reward are reported only by rewarded adapters whose unit is among
		// adUnitIds.
		if (isRewarded && adUnitIds.contains(rewardedAdUnitId)) {
			// Completion is reported before the reward notification.
			onAdCompleted();
			onRewardedVideoCompleted();
		}
	}
	
	/**
	 * The purpose of this class is to provide an overridable interface for creating interstitials.
	 */
	public static class InterstitialFactory {
		public MoPubInterstitial createInterstitial(String adUnitId, Activity activity) {
			return new MoPubInterstitial(activity, adUnitId);
		}
	}
	
	/**
	 * Registers multiple listeners and forwards each rewarded video
	 * callback to all of them, so many adapters can listen at once.
	 */
	private static class MoPubRewardedVideoListenerRouter implements MoPubRewardedVideoListener {
		/**
		 * Delivery order follows the HashSet's iteration order, which is unspecified. Adapters are
		 * only added, never removed, by the methods shown.
		 */
		HashSet<MoPubRewardedVideoListener> listeners = new HashSet<MoPubRewardedVideoListener>();
		@Override
		public void onRewardedVideoLoadSuccess(String adUnitId) {
			for (MoPubRewardedVideoListener listener : listeners)
				listener.onRewardedVideoLoadSuccess(adUnitId);
		}

		@Override
		public void onRewardedVideoLoadFailure(String adUnitId,
				MoPubErrorCode errorCode) {
			for (MoPubRewardedVideoListener listener : listeners)
				listener.onRewardedVideoLoadFailure(adUnitId, errorCode);
		}

		@Override
		public void onRewardedVideoStarted(String adUnitId) {
			for (MoPubRewardedVideoListener listener : listeners)
				listener.onRewardedVideoStarted(adUnitId);
		}

		@Override
		public void onRewardedVideoPlaybackError(String adUnitId,
				MoPubErrorCode errorCode) {
			for (MoPubRewardedVideoListener listener : listeners)
				listener.onRewardedVideoPlaybackError(adUnitId, errorCode);
		}

		@Override
		public void onRewardedVideoClicked(String adUnitId) {
			for (MoPubRewardedVideoListener listener : listeners)
				listener.onRewardedVideoClicked(adUnitId);

		}

		@Override
		public void onRewardedVideoClosed(String adUnitId) {
			for (MoPubRewardedVideoListener listener : listeners)
				listener.onRewardedVideoClosed(adUnitId);

		}

		@Override
		public void onRewardedVideoCompleted(Set<String> adUnitIds,
				MoPubReward reward) {
			for (MoPubRewardedVideoListener listener : listeners)
				listener.onRewardedVideoCompleted(adUnitIds, reward);
		}

		public void addListener(MopubAdAdapter mopubAdAdapter) {
			listeners.add(mopubAdAdapter);
		}
	}
}
