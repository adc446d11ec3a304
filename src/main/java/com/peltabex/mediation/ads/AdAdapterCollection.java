/*
 * Holds adapters by id, builds them from configs through the factory, and answers zone queries by
 * walking the zone's waterfall order while skipping ids it does not hold. It registers itself as
 * each adapter's listener and forwards expiry, init-failure and parameter-update events to one
 * outer listener. It also routes server parameter updates to adapters by id, collects the ids of
 * adapters needing new content, and schedules each adapter's network init on a Handler according
 * to its init delay.
 */
package com.peltabex.mediation.ads;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.ads.util.AdAdapterFactory;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

@SuppressWarnings("UnusedDeclaration")
public class AdAdapterCollection implements AdAdapter.Listener {
    private static final String TAG = "AdAdapterCollection";
    private final AdAdapterFactory mAdAdapterFactory;
    // adapters keyed by their id
    private final HashMap<Integer, AdAdapter> mAdAdapters;
    /**
     * Receives the events relayed from every adapter; while it is null they are dropped.
     */
    AdAdapter.Listener mListener;
    /**
     * Applied only inside createAdAdapters, so it must be set before that call to reach the
     * adapters it creates.
     */
    private AdAdapter.DebugListener debugListener = null;

    //
    // Exception types
    //
    public static class UnavailableAdAdapterException extends Exception {
        public UnavailableAdAdapterException(String message) {
            super(message);
        }
    }

    @SuppressLint("UseSparseArrays")
    public AdAdapterCollection(AdAdapterFactory adAdapterFactory) {
        mAdAdapters = new HashMap<>();
        mAdAdapterFactory = adAdapterFactory;
    }

    public void setListener(AdAdapter.Listener listener) {
        mListener = listener;
    }

    /**
     * An adapter whose id is already held replaces the earlier one, which still has this
     * collection as its listener.
     */
    public void addAdAdapter(AdAdapter adapter) {
        adapter.setListener(this);
        mAdAdapters.put(adapter.getID(), adapter);
    }

    public void createAdAdapters(AdAdapterConfig[] params) {
        for (AdAdapterConfig config : params) {
            // The factory may return null for a config; that config is then skipped.
            AdAdapter adapter = mAdAdapterFactory.createAdAdapter(config);
            if (adapter != null) {
                if (this.debugListener != null) {
                    adapter.setDebugListener(this.debugListener);
                }

                addAdAdapter(adapter);
            }
        }
    }

    public AdAdapter get(int adapterId) {
        AdAdapter adapter = mAdAdapters.get(adapterId);
        return adapter;
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect every lookup here.
     */
    public HashMap<Integer, AdAdapter> getAll() {
        return mAdAdapters;
    }

    public AdAdapter[] getAdaptersForZone(AdZone zone) {
        // Order comes from the waterfall; ids with no adapter here are dropped, so the result can
        // be shorter than the waterfall.
        int[] itemIds = zone.waterfall.getOrderedProviders();
        ArrayList<AdAdapter> adAdapters = new ArrayList<>();
        for (int itemId : itemIds) {
            AdAdapter adapter = get(itemId);
            if (adapter != null) {
                adAdapters.add(adapter);
            }
        }
        return adAdapters.toArray(new AdAdapter[adAdapters.size()]);
    }

    /**
     * Example: waterfall 4, 7, 9 with 4 and 9 available gives "4,9"; none available gives "".
     */
    public String getAvailableAdaptersStringForZone(AdZone zone) {

        int[] itemIds = zone.waterfall.getOrderedProviders();

        StringBuilder result = new StringBuilder();

        for (int itemId : itemIds) {
            AdAdapter adapter = get(itemId);
            if (adapter != null && adapter.isAdAvailable(zone))
            {
                result.append(itemId).append(',');
            }
        }

        int length = result.length();
        // Drops the comma appended after the last id.
        return length == 0 ? "" : result.substring(0, length - 1);
    }

    /**
     * Returns the first available adapter in waterfall order, or null when none is available.
     */
    public AdAdapter getTopAvailableAdapterForZone(AdZone zone) {
        int[] itemIds = zone.waterfall.getOrderedProviders();
        AdAdapter result = null;

        for (int itemId : itemIds) {
            AdAdapter adapter = get(itemId);
            if (adapter != null && adapter.isAdAvailable(zone))
            {
                result = adapter;
                break;
            }
        }

        return result;
    }

    public void updateAdAdapterParameters(AdAdapterParameters[] adAdapterParametersArray) {
        for (AdAdapterParameters adAdapterParams : adAdapterParametersArray) {
            // Parameters whose id matches no held adapter are ignored.
            AdAdapter adAdapter = get(adAdapterParams.id);
            if (adAdapter != null) {
                adAdapter.updateParameters(adAdapterParams);
            }
        }
    }

    /**
     * The ids come in HashMap iteration order, not in any waterfall order.
     */
    public int[] getAdapterIdsRequiringContent() {
        ArrayList<Integer> expiredIds = new ArrayList<>();

        Collection<AdAdapter> adapters = mAdAdapters.values();

        for (AdAdapter adapter : adapters) {
            if (adapter.mraidAdNeedsNewParameters()) {
                expiredIds.add(adapter.getID());
            }
        }

        int[] returnArray = new int[expiredIds.size()];

        for (int i = 0; i < expiredIds.size(); i++) {
            returnArray[i] = expiredIds.get(i);
        }

        return returnArray;
    }

    @Override
    public void onContentExpired(int adapterId, long expiryTime, long ttl) {
        if (mListener != null) {
            mListener.onContentExpired(adapterId, expiryTime, ttl);
        }
    }

    @Override
    public void onAdInitFailed(AdapterInitError initError) {
        if (mListener != null) {
            mListener.onAdInitFailed(initError);
        }
    }

    @Override
    public void onParametersUpdated(int adapterId, String serveIds, Integer campaignId) {
        if (mListener != null) {
            mListener.onParametersUpdated(adapterId, serveIds, campaignId);
        }

    }

    /**
     * A negative delay leaves init to the first load, zero posts it to run next on the handler's
     * thread, and a positive value posts it after that many milliseconds.
     */
    public void scheduleAdapterAutoInit(Handler handler) {

        FuseLog.d(TAG, "Scheduling adapter auto inits");

        int countLazyInit = 0;
        int countImmediate = 0;
        int countDelayed = 0;

        for (final AdAdapter adAdapter : mAdAdapters.values()) {

            int initDelay = adAdapter.getInitDelay();
            if (initDelay < 0) {
                // Just leave it lazily invoked
                countLazyInit++;
                FuseLog.v(TAG, adAdapter.getName() + " - Lazy Init");
                continue;
            }

            final Runnable initRunnable = new Runnable() {
                @Override
                public void run() {
                    // initNetwork checks mInitDone and the activity itself, so if load has already
                    // initialised the adapter, this run starts no second init.
                    adAdapter.initNetwork();
                }
            };

            if (initDelay == 0) {
                // run now
                countImmediate++;
                FuseLog.v(TAG, adAdapter.getName() + " - Immediate Init");
                handler.post(initRunnable);

                continue;
            }

            // otherwise schedule in given time
            countDelayed++;
            FuseLog.v(TAG, adAdapter.getName() + " - Delayed Auto Init: " + initDelay);
            handler.postDelayed(initRunnable, initDelay);
        }

        FuseLog.d(TAG, "Scheduling adapter auto init finished.  " +
                "Lazy: " + countLazyInit + ", " +
                "immediate: " + countImmediate + ", " +
                "delayed: " + countDelayed);
    }

    public void setDebugListener(AdAdapter.DebugListener debugListener) {
        this.debugListener = debugListener;
    }
}
