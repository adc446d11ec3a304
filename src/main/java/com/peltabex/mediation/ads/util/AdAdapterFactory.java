/*
 * Builds an AdAdapter from its config by loading the named network wrapper class reflectively. It
 * hands that wrapper the billing connection when it supports localized prices, then wraps it with
 * the activity provider and a new expiry timer. A failure anywhere on that path still yields an
 * adapter, backed by an UnknownNetwork that carries an AdapterInitError, so callers get an adapter
 * rather than an exception.
 */
package com.peltabex.mediation.ads.util;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.adapters.LocalizedPrice;
import com.peltabex.mediation.ads.adapters.NetworkWrapper;
import com.peltabex.mediation.ads.adapters.UnknownNetwork;
import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.InAppBillingConnection;

public class AdAdapterFactory {
    private static final String TAG = AdAdapterFactory.class.getSimpleName();

    private final ActivityProvider         mActivityProvider;
    private final InAppBillingConnection   mInAppBillingConnection;
    private final DeviceInfo               mDeviceInfo;

    public AdAdapterFactory(ActivityProvider activityProvider, InAppBillingConnection inAppBillingConnection, DeviceInfo deviceInfo ) {
        mActivityProvider       = activityProvider;
        mInAppBillingConnection = inAppBillingConnection;
        mDeviceInfo             = deviceInfo;
    }

    public AdAdapter createAdAdapter(AdAdapterConfig adapterConfig) {
        AdAdapter adAdapter;
        try {
            // Load the adapter class, falling back to the renamed package
            ClassLoader classLoader = this.getClass().getClassLoader();
            Class<?> loadedClass;
            try {
                 // The true flag runs the class's static initialisers now, so any failure there
                 // also lands in the outer catch.
                 loadedClass = Class.forName(adapterConfig.className, true, classLoader);
            } catch(ClassNotFoundException e) {
                // If this second lookup also fails, its ClassNotFoundException goes to the outer
                // catch and produces the UnknownNetwork adapter.
                loadedClass = Class.forName(adapterConfig.className.replace("com.fusepowered", "com.peltabex.mediation"), true, classLoader);
            }

            // Create the instance
            NetworkWrapper networkWrapper =  (NetworkWrapper)loadedClass.newInstance();
            // Only wrappers implementing LocalizedPrice receive the billing connection, and they
            // get it before the AdAdapter is built around them.
            if(networkWrapper instanceof LocalizedPrice)
            {
                LocalizedPrice localizedPriceWrapper = (LocalizedPrice)networkWrapper;
                localizedPriceWrapper.injectIAPBillingConnection(mInAppBillingConnection);
            }

            // Build the wrapper
            adAdapter = new AdAdapter(adapterConfig, networkWrapper, mActivityProvider, new AdAdapter.ExpiryTimer());
            adAdapter.setIsTablet(mDeviceInfo.isTablet);
            FuseLog.d(TAG, "Created adapter " + adAdapter.getID() + " : "+loadedClass.getSimpleName());
        }
        catch (Throwable e) {
            // If loading the class throws, document the error with an unknown network
            FuseLog.e(TAG, "Could not create ad adapter: "+adapterConfig.className);
            // The SDK version and key map are unknown here, so the error records a null version
            // and an empty key set.
            AdapterInitError initError = new AdapterInitError(adapterConfig.className, adapterConfig.id, null, null, e);
            adAdapter = new AdAdapter(adapterConfig, new UnknownNetwork(initError), mActivityProvider, new AdAdapter.ExpiryTimer());
        }
        return adAdapter;
    }

}
