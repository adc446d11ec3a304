/*
 * Adapts the IronSource SDK to NetworkWrapper and serves interstitials or rewarded videos
 * according to the isRewarded parameter. init starts IronSource with the app key and, for each ad
 * type, registers the first initializing instance as that type's SDK listener. loadAd then
 * requests an interstitial or checks rewarded availability, and displayAd shows the ad for the
 * configured placement. SDK callbacks become the inherited notifications, and most of them are
 * posted to the main thread through a Handler. The isShowing flag blocks loads from display until
 * a close or show failure.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.peltabex.mediation.ads.model.AdapterLoadError;

import java.util.HashMap;
import java.util.Locale;

public class SupersonicAdAdapter extends NetworkWrapper implements InterstitialListener, RewardedVideoListener {
    private static final String TAG = "SupersonicAdAdapter";
    public static final String name = "Supersonic";
    /**
     * Static and set when the interstitial listener is registered. Until it is true, loadAd fails
     * interstitial loads and isAdAvailable reports false for them.
     */
    static private boolean initialized = false;
    /**
     * The rewarded counterpart of initialized, set when the rewarded listener is registered.
     */
    static private boolean rewardedInitialized = false;
	/**
	 * Set at class load by probing for IronSource. When false, init does nothing, so both init
	 * flags stay false and every load fails with "Supersonic not initialized".
	 */
	public static boolean pluginAvailable = false;

	private Activity lastActivity;
    /**
     * True from displayAd until a close or show-failure callback. While it is set, loadAd drops
     * the request without any callback.
     */
    private boolean isShowing;
    private String placementName;
	/**
	 * Main-looper handler created in init. Callbacks posted through it run the inherited
	 * notifications on the main thread.
	 */
	private Handler handler;
	private boolean isRewarded;
	/**
	 * Last rewarded availability seen from IronSource. It is cleared when a rewarded video closes.
	 */
	private boolean cachedIsRewardedVideoAvailable;

    static {
        try {
            Class.forName("com.ironsource.mediationsdk.IronSource");
			pluginAvailable = true;
        } catch (ClassNotFoundException e) {
			pluginAvailable = false;
        }
    }

	@Override
	public void init(Activity activity, HashMap<String, String> wrapperParameters) {
		if (pluginAvailable) {
			handler = new Handler(Looper.getMainLooper());
			lastActivity = activity;

			isRewarded = Boolean.parseBoolean(wrapperParameters.get("isRewarded"));

			String supersonicAppKey = wrapperParameters.get("supersonic_app_key");

			// With no app key, initialization is reported as failed through onAdInitFailed and
			// IronSource is not started.
			if (supersonicAppKey == null) {
				HashMap<String, String> domainParams = new HashMap<>();
				domainParams.put("supersonic_app_key", supersonicAppKey);
				onAdInitFailed(domainParams, null);
			} else {
				IronSource.setUserId(IronSource.getAdvertiserId(activity));
				IronSource.init(activity, supersonicAppKey);

				// Under the class lock, only the first instance of each ad type registers itself
				// as the SDK listener; later instances only initialize IronSource.
				synchronized (getClass()) {
					if (isRewarded && !rewardedInitialized) {
						rewardedInitialized = true;
						IronSource.setRewardedVideoListener(this);
					} else if (!isRewarded && !initialized) {
						initialized = true;
						IronSource.setInterstitialListener(this);
					}
				}
			}
		}
	}

	@Override
	public void loadAd(Activity activity, HashMap<String, String> parameters) {
		// isRewarded is read again on every load, so the mode set by init can change from one load
		// to the next.
		isRewarded = Boolean.parseBoolean(parameters.get("isRewarded"));

		placementName = parameters.get("supersonic_placement_name");
        if (!isShowing) {
            if ((isRewarded && !rewardedInitialized) || (!isRewarded && !initialized)) {
                onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "Supersonic not initialized"));
            } else {
                if (placementName == null) {
                    onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "supersonic_placement_name not found"));
				} else {
					// A different activity is passed to IronSource.onResume and remembered;
					// resumedAfterAdDisplay later resumes that same activity.
					if (lastActivity != activity) {
						lastActivity = activity;
						IronSource.onResume(activity);
					}
					if (isRewarded) {
						// Rewarded videos are not loaded explicitly. Loaded is reported now if
						// IronSource already has a video; otherwise it comes from
						// onRewardedVideoAvailabilityChanged.
						if (isAdAvailable()) {
							onAdLoaded();
						}
					} else {
						// The outcome arrives through onInterstitialAdReady or
						// onInterstitialAdLoadFailed.
						IronSource.loadInterstitial();
					}
                }
            }
        }
    }

    @Override
    public void resumedAfterAdDisplay() {
        IronSource.onResume(lastActivity);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSdkVersion() {
        return pluginAvailable ? IronSourceUtils.getSDKVersion() : null;
    }

    @Override
    public boolean isAdAvailable() {
		boolean available = false;
		if (isRewarded && rewardedInitialized) {
			// Once the cache is true it is returned without asking IronSource. While it is false
			// the SDK is queried and its answer stored, so a true answer sticks until a rewarded
			// video closes.
			available = cachedIsRewardedVideoAvailable || (cachedIsRewardedVideoAvailable = IronSource.isRewardedVideoAvailable());
		} else if (!isRewarded && initialized) {
            available = IronSource.isInterstitialReady();
        }
        return available;
    }

    @Override
    public void displayAd() {
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
        } else {
            // Set before showing, so loads are ignored until a close or show-failure callback
            // clears it.
            isShowing = true;
            if (isRewarded) {
				IronSource.showRewardedVideo(placementName);
			} else {
				IronSource.showInterstitial(placementName);
			}
        }
    }

	public void onInterstitialAdReady() {
		onAdLoaded();
	}

	@Override
	public void onInterstitialAdLoadFailed(IronSourceError supersonicError) {
		// The listed IronSource codes are grouped into invalid-parameter, adapter-error and
		// no-fill load errors. Any other code falls to default, so no load failure is reported for
		// it.
		switch(supersonicError.getErrorCode()) {
			case 501:
			case 505:
			case 506:
				onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.INVALID_PARAMETERS, 
						String.format(Locale.US, 
								"onInterstitialAdLoadFailed. IronSourceError (%d) %s", 
								supersonicError.getErrorCode(), 
								supersonicError.getErrorMessage())));
				break;
			case 508:
			case 510:
			case 520:
				onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, 
						String.format(Locale.US, 
								"onInterstitialAdLoadFailed. IronSourceError (%d) %s", 
								supersonicError.getErrorCode(), 
								supersonicError.getErrorMessage())));
				break;
			case 509:
			case 524:
				onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, 
						String.format(Locale.US, 
								"onInterstitialAdLoadFailed. IronSourceError (%d) %s", 
								supersonicError.getErrorCode(), 
								supersonicError.getErrorMessage())));
				break;
			default:
				break;
		}
	}

	public void onInterstitialAdOpened() {
	}

	public void onInterstitialAdClosed() {
        isShowing = false;
		// Runs on the main thread, where completion is reported before close.
		handler.post(new Runnable() {
			@Override
			public void run() {
				onAdCompleted();
				onAdClosed();
			}
		});
	}

	public void onInterstitialAdShowSucceeded() {
		onAdDisplayed();
	}

	@Override
	public void onInterstitialAdShowFailed(IronSourceError supersonicError) {
        isShowing = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				onAdFailedToDisplay();
			}
		});
	}

	public void onInterstitialAdClicked() {
		onAdClicked();
	}

	@Override
	public void onRewardedVideoAdOpened() {
	}

	public void onRewardedVideoAdClosed() {
		isShowing = false;
		// Clearing the cache makes the next isAdAvailable ask IronSource again after this video
		// has been used.
		cachedIsRewardedVideoAvailable =  false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				onAdClosed();
			}
		});
	}

	public void onRewardedVideoAdStarted() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onAdDisplayed();
			}
		});

	}

	public void onRewardedVideoAdEnded() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onAdCompleted();
			}
		});
	}

	public void onRewardedVideoAdRewarded(final Placement supersonicRewardedVideoPlacement) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onRewardedVideoCompleted();
			}
		});
	}

	@Override
	public void onRewardedVideoAdShowFailed(IronSourceError supersonicError) {
		isShowing = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				onAdFailedToDisplay();
			}
		});
	}

	@Override
	public void onRewardedVideoAvailabilityChanged(boolean available) {
		// A true value both refreshes the cache and reports loaded; this is how a rewarded load
		// that found no video in loadAd completes. A false value only clears the cache.
		cachedIsRewardedVideoAvailable = available;
		if (available) {
			onAdLoaded();
		}
	}
}
