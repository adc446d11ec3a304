/*
 * Reads the device's last cached location from the GPS provider and from the network provider, and
 * returns whichever fix is newer, or null when neither yields one. It never asks for a fresh fix,
 * so the result may be stale. A failure reading one provider is logged and treated as no fix from
 * that provider.
 */
package com.peltabex.mediation.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.peltabex.mediation.log.FuseLog;

/**
 * Utility class to provide a centralized place to get user location information
 */
public class LocationService {
    private static final String TAG = "LocationService";

    /**
     * Each provider is read in its own try block, so a missing permission or provider on one side
     * still lets the other be used.
     */
    public Location getRawLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        Location locationGps = null;
        try {
            // You may need this permission
            // android.permission.ACCESS_FINE_LOCATION
            // You may also add android.permission.ACCESS_COARSE_LOCATION
            locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        catch (SecurityException e) {
            FuseLog.d(TAG, "Failed to retrieve GPS location: access appears to be disabled.");
        }
        catch (IllegalArgumentException | NullPointerException e) {
            FuseLog.d(TAG, "Failed to retrieve GPS location: device has no GPS provider.");
        }

        Location locationNetwork = null;
        try {
            locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch(SecurityException e) {
            FuseLog.d(TAG, "Failed to retrieve network location: access appears to be disabled.");
        } catch(IllegalArgumentException | NullPointerException  e) {
            FuseLog.d(TAG, "Failed to retrieve network location: device has no network provider.");
        }

        if (locationGps == null && locationNetwork == null) {
            return null;
        }

        // Times are compared with strict greater-than, so a tie, such as both fixes at 5000 ms,
        // returns the network fix.
        if (locationGps != null && locationNetwork != null) {
            // Return the one that is newest.
            return (locationGps.getTime() > locationNetwork.getTime()) ? locationGps : locationNetwork;
        }

        if (locationGps != null) {
            return locationGps;
        }

        return  locationNetwork;
    }
}
