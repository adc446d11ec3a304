/*
 * Reports game progress to the API as resources: levels under type 0 and currency balances under
 * types 1 to 4. It also keeps the play number it was created with.
 */
package com.peltabex.mediation.analytics;

import com.peltabex.mediation.api.API;

public class GameProgressManager {
    private final static int RESOURCE_TYPE_LEVEL = 0;

    private final int mPlayNumber;
    private final API mApi;

    public GameProgressManager(int playNumber, API api) {
        mPlayNumber = playNumber;
        mApi        = api;
    }

    public void registerLevel(int level) {
        mApi.registerResource(RESOURCE_TYPE_LEVEL, level, null);
    }

    public void registerCurrency(int currencyType, int balance) {
        // Only currency types 1 through 4 are accepted
        if ((currencyType >= 1) && (currencyType <= 4))
        {
	   	    // Types outside that range, type 0 included, send nothing.
	   	    mApi.registerResource(currencyType, balance, null);
        }
    }

    public int getPlayNumber() {
        return mPlayNumber;
    }
}
