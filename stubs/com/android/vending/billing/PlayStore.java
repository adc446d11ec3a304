/*
 * Stand-in for the Google Play Store's billing service, which only a device with Google Play has.
 * It sells the products in its price list and answers unpaid: every buy flow ends without payment,
 * so nothing is owned and there is nothing to consume.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub
{
	public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> prices;
	/** Purchase data of each owned product, by purchase token. */
	private final Map<String, String> owned = new LinkedHashMap<>();

	public PlayStore(Context context, Map<String, String> prices)
	{
		this.context = context;
		this.prices = prices;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (prices.containsKey(sku))
				details.add(json("productId", sku, "type", type, "price", prices.get(sku)).toString());

		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String purchase : owned.values())
		{
			skus.add(parse(purchase).optString("productId"));
			data.add(purchase);
			signatures.add(sign(purchase));
		}

		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!prices.containsKey(sku)) return response(RESULT_ITEM_UNAVAILABLE);
		for (String purchase : owned.values())
			if (sku.equals(parse(purchase).optString("productId"))) return response(RESULT_ITEM_ALREADY_OWNED);

		Intent buy = new Intent(ACTION_BUY).putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle bundle = response(RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	/**
	 * The result the buy screen gives back for a buy intent. Unpaid, the user leaves it without
	 * paying; paid, the product is owned from then on.
	 */
	public ActivityResult finishBuyFlow(Intent buy)
	{
		Intent data = new Intent();
		if (!paid())
			return new ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));

		String token = UUID.randomUUID().toString();
		String purchase = json("packageName", buy.getStringExtra("packageName"), "productId", buy.getStringExtra("sku"),
				"purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
				"developerPayload", buy.getStringExtra("developerPayload"), "purchaseToken", token).toString();
		owned.put(token, purchase);
		data.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
		return new ActivityResult(Activity.RESULT_OK, data);
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return owned.remove(purchaseToken) == null ? RESULT_ITEM_NOT_OWNED : RESULT_OK;
	}

	/** Whether a buy flow is paid for: never, here. */
	protected boolean paid() { return false; }

	private static Bundle response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private static JSONObject json(Object... keysAndValues)
	{
		try
		{
			JSONObject object = new JSONObject();
			for (int i = 0; i < keysAndValues.length; i += 2)
				object.put((String) keysAndValues[i], keysAndValues[i + 1]);
			return object;
		}
		catch (JSONException e) { throw new IllegalArgumentException(e); }
	}

	private static JSONObject parse(String text)
	{
		try { return new JSONObject(text); }
		catch (JSONException e) { throw new IllegalArgumentException(e); }
	}

	/** Google Play signs purchase data with its key; this store gives a digest of the data instead. */
	private static String sign(String purchase)
	{
		try { return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(purchase.getBytes()), Base64.NO_WRAP); }
		catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
	}
}
