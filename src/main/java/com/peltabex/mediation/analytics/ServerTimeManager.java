/*
 * Requests the server's UTC time and, as a response handler, passes any server time found in a
 * response to the listener as a Date.
 */
package com.peltabex.mediation.analytics;

import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;

import java.util.Date;

public class ServerTimeManager implements ResponseHandler {
	private final FuseSDKListener mListener;
	private final API             mApi;
	
	public ServerTimeManager(API api, FuseSDKListener listener) {
		mApi      = api;
		mListener = listener;
	}
	
	public void requestUTCTime() {
		// No callback is passed here, so the listener hears of the time only through
		// handleResponse.
		mApi.updateServerUTCTime(null);
	}

	@Override
	public boolean handleResponse(Response response) {
		boolean handled;
        // -1 marks a response without a time; seconds are scaled to milliseconds, so 1000 becomes
        // a Date at 1,000,000 ms.
        if (response.serverTime != -1L) {
            mListener.timeUpdated(new Date(response.serverTime * 1000L));
            handled = true;
        }
        else {
            handled = false;
        }
        return handled;
	}

	@Override
	public void onPostHandle(Response response) {}
}
