/*
 * Turns app analytics calls into API requests for purchases, virtual goods and named events with
 * optional properties or numeric parameters. The registerEvent overloads check their inputs and
 * return BAD_DATA without calling the API when a required value is null or empty. Otherwise they
 * return NONE once the request has been handed off. Only in-app purchases take a callback, which
 * reports server verification back to the SDK listener.
 */
package com.peltabex.mediation.analytics;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.data.VerifiedPurchase;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventManager {
    private final static String TAG = "AnalyticsEventManager";

    private final API             mApi;
    private final FuseSDKListener mListener;

    public AnalyticsEventManager(API api, FuseSDKListener listener) {
        mApi      = api;
        mListener = listener;
    }

    /**
     * The request result is relayed as a purchaseVerification call; -1 with null ids stands both
     * for a failed request and for a reply that has no verification block.
     */
    public void registerInAppPurchase(VerifiedPurchase iap, float localizedPrice, String isoCurrencyCode, int playNumber) {
        mApi.registerInAppPurchase(iap.productId, iap.orderId, iap.developerPayload, iap.purchaseState, iap.purchaseTime, iap.purchaseToken, localizedPrice,
                                           isoCurrencyCode, playNumber, new Action.ActionListener<AnalyticsEventManager>(this) {
                    @Override public void onActionRequestCompleted(AnalyticsEventManager sender, Response response) {
                        VerifiedPurchase.VerificationResponse verification = response.purchaseVerification;
                        if (verification != null) {
                            mListener.purchaseVerification(verification.verified, verification.transactionId, verification.originalTransactionId);
                        } else {
                            mListener.purchaseVerification(-1, null, null);
                        }
                    }
                    @Override public void onActionRequestFailed(AnalyticsEventManager sender, FuseError error) {
                        mListener.purchaseVerification(-1, null, null);
                    }
        });

    }

    public void registerVirtualGoodsPurchase(int virtualGoodsTypeID, int amount, int currencyID) {
        // No callback is passed, so the outcome is not reported back.
        mApi.registerVirtualGoodsPurchase(virtualGoodsTypeID, amount, currencyID, null);
    }

    /**
     * NONE means the request was issued, not that the server accepted it.
     */
    public FuseError registerEvent(String eventName) {
        FuseError error;
        if (!StringUtil.isNullOrEmpty(eventName)) {
            mApi.registerEvent(eventName, null);
            error = FuseError.NONE;
        }
        else
        {
            error = FuseError.BAD_DATA;
        }
        return error;
    }

    /**
     * Each property becomes its own event, with the key as property and the value as action, so a
     * map of two entries issues two requests; a null or empty map is BAD_DATA.
     */
    public FuseError registerEvent(String eventName, HashMap<String, String> properties) {
        FuseError error;
        if ((StringUtil.isNullOrEmpty(eventName) == false) && (properties != null) && (properties.size() != 0)) {
            for(String key : properties.keySet())
            {
                // Per-entry results are ignored, so an entry with an empty value sends nothing
                // while the overall result stays NONE.
                registerEvent(eventName, key, properties.get(key), null);
            }
            error = FuseError.NONE;
        }
        else
        {
            error = FuseError.BAD_DATA;
        }
        return error;
    }

    public FuseError registerEvent(String eventName, String property, String action, HashMap<String, Number> parameters) {
        FuseError error;
        // parameters may be null, but an empty map is rejected.
        if ((StringUtil.isNullOrEmpty(eventName) == false) && (StringUtil.isNullOrEmpty(property) == false) && (StringUtil.isNullOrEmpty(action) == false) && ((parameters == null) || (parameters.size() != 0))) {
            mApi.registerEvent(eventName, property, action, mapToJsonObject(parameters), null);
            error = FuseError.NONE;
        }
        else
        {
            error = FuseError.BAD_DATA;
        }
        return error;
    }

    /**
     * Every value is stored as its string form and a null value as an empty string; on a
     * JSONException the keys added so far are kept and the object is still returned.
     */
    private JSONObject mapToJsonObject(HashMap<String, Number> parameters) {
        JSONObject jsonObject;
        if(parameters == null)
        {
            jsonObject = null;
        }
        else
        {
            jsonObject = new JSONObject();
            try {
                for(String key : parameters.keySet())
                {
                    Number value = parameters.get(key);
                    jsonObject.put(key, value != null ? value.toString() : "");
                }
            }
            catch(JSONException e) {
                FuseLog.e(TAG, "mapToJson JSONException", e);
            }
        }
        return jsonObject;
    }

    public FuseError registerEvent(String name, String entity, String event, String property, Number value) {
        FuseError error;
        if((StringUtil.isNullOrEmpty(name) == false) && (StringUtil.isNullOrEmpty(entity) == false) && (StringUtil.isNullOrEmpty(event) == false) && (StringUtil.isNullOrEmpty(property) == false) && (value != null)) {
            // value is sent as its String.valueOf text, so 2.5 goes out as "2.5".
            mApi.registerEvent(name, entity, event, property, String.valueOf(value), null);
            error = FuseError.NONE;
        }
        else
        {
            error = FuseError.BAD_DATA;
        }
        return error;
    }

    /**
     * Builds the JSON text by hand from each value's toString, quoting every value as a string;
     * for example, a map holding a=1 gives {"a":"1"}.
     */
    public String mapToJsonString(HashMap<String, ?> keyVals) {
        String jsonString;
        if(keyVals == null)
        {
            jsonString = null;
        }
        else
        {
            StringBuilder jsonBuilder = new StringBuilder("{");
            for(String key : keyVals.keySet())
            {
                Object val = keyVals.get(key);
                jsonBuilder.append("\"");
                jsonBuilder.append(key);
                jsonBuilder.append("\":\"");
                jsonBuilder.append(val.toString());
                jsonBuilder.append("\",");
            }
            // Drops the trailing comma after the last pair; an empty map has no comma, so it
            // yields {}.
            char lastChar = jsonBuilder.charAt(jsonBuilder.length() - 1);
            if(lastChar == ',')
            {
                jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
            }
            jsonBuilder.append("}");
            jsonString = jsonBuilder.toString();
        }
        return jsonString;
    }
}
