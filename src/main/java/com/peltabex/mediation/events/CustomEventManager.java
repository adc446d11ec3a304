/*
 * Forwards custom events to the API after checking that the id falls in the range for its value
 * type: ints use ids 1 to 10 and Strings use 11 to 20. An out-of-range id is logged and returns
 * false without contacting the API.
 */
package com.peltabex.mediation.events;

import com.peltabex.mediation.api.API;
import com.peltabex.mediation.log.FuseLog;

public class CustomEventManager {
    private static final String TAG = "CustomEvents";

    private final API mApi;

    public CustomEventManager(API api) {
        mApi = api;
    }

    public boolean registerCustomEvent(int eventID, int value) {
        if (eventID >= 1 && eventID <= 10) {
            mApi.registerCustomEvent(eventID, value, null);
            return true;
        } else {
            FuseLog.public_e(TAG, "Custom event id for ints must be between 1 and 10.");
            return false;
        }
    }

    public boolean registerCustomEvent(int eventID, String value)  {
        // The String ranges and the int ranges do not overlap, so an id picks exactly one overload
        // that will accept it.
        if (eventID >= 11 && eventID <= 20) {
            mApi.registerCustomEvent(eventID, value, null);
            return true;
        } else {
            FuseLog.public_e(TAG, "Custom event id for Strings must be between 11 and 20.");
            return false;
        }
    }
}
