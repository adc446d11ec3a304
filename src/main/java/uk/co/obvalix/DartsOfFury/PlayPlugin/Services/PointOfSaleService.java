/*
 * Wraps Google Play's in-app billing service. Connect binds to the Play Store, and
 * onServiceConnected stores the binder in billing, which every later call goes through, so nothing
 * else works until the listener has heard Connected. Price and purchase retrieval run as tasks
 * that call back into this class, which turns their string lists into JSON for the listener.
 * Purchases take two tasks in a row, with ownedSkus carrying the first result into the second. A
 * buy starts an intent sender with request code RC.BUY, and its outcome arrives only through
 * onActivityResult, where buyingConsumable, set when the flow started, decides whether to consume
 * at once.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Services;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Services.Tasks.ProductRetrievingTask;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Services.Tasks.PurchaseDataRetrievingTask;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Services.Tasks.PurchaseRetrievingTask;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Y;

/**
 * In-app products through Google Play's billing service (API 3). Results go to the listener; a buy
 * flow ends in onActivityResult, so the activity must forward its results there.
 */
public class PointOfSaleService implements ServiceConnection, ProductRetrievingTaskListener, PurchaseRetrievingTaskListener, PurchaseDataRetrievingTaskListener
{
	/*** Constants *****************************************************************************************************/
	private static final int API_VERSION = 3;
	/**
	 * Every buy intent asks for this item type.
	 */
	private static final String ITEM_TYPE = "inapp";
	/**
	 * RESPONSE_ERROR is also the default when a result intent is null or has no RESPONSE_CODE, so
	 * a missing code counts as an error.
	 */
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_USER_CANCELED = 1;
	private static final int RESPONSE_ERROR = 6;
	private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

	/*** Private Members ***********************************************************************************************/
	private final Activity activity;
	/**
	 * The SKUs whose prices RetrieveProducts asks for, fixed at construction.
	 */
	private final String[] skus;
	private final PointOfSaleServiceListener listener;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; the consume and buy
	 * methods call through it without a check, so they need a live connection.
	 */
	private IInAppBillingService billing;
	/** The owned SKUs, kept while their purchase data is retrieved. */
	private ArrayList<String> ownedSkus;
	/** Whether the buy flow under way is for a consumable, which is consumed once it succeeds. */
	private boolean buyingConsumable;

	/*** Public Methods ***********************************************************************************************************/
	public PointOfSaleService(Activity activity, String[] skus, PointOfSaleServiceListener listener)
	{
		this.activity = activity;
		this.skus = skus;
		this.listener = listener;
	}

	public void Connect()
	{
		// The bind intent names the Play Store package. When bindService returns false the
		// listener gets ConnectionErrored at once and no onServiceConnected follows.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!activity.bindService(intent, this, Context.BIND_AUTO_CREATE))
			listener.ConnectionErrored(json("Error", "Google Play billing service is not available."));
	}

	/**
	 * Depends only on the binder, so it turns false again when the service disconnects.
	 */
	public boolean IsConnected() { return billing != null; }

	/**
	 * Each call starts a new task with the current binder; the result comes back through
	 * ProductsRetrieved or ProductRetrievalFailed.
	 */
	public void RetrieveProducts() { new ProductRetrievingTask(billing, activity.getPackageName(), this, skus).execute(); }

	/**
	 * Retrieves the owned SKUs, then their purchase data, and reports both together.
	 */
	public void RetrievePurchases() { new PurchaseRetrievingTask(billing, activity.getPackageName(), this).execute(); }

	/**
	 * Both go through buy; only the consumable flag differs, and onActivityResult reads it back.
	 */
	public void Purchase(String sku, String idempotencyKey) { buy(sku, idempotencyKey, false); }
	public void PurchaseConsumable(String sku, String idempotencyKey) { buy(sku, idempotencyKey, true); }

	/**
	 * Consumes the purchase that the JSON purchase data describes, by its purchaseToken.
	 */
	public void ConsumePurchase(String jsonProductDescription) throws Exception
	{
		// Only purchaseToken is read from the purchase data; malformed JSON or a missing field
		// throws before the service is called.
		String token = JsonParser.parseString(jsonProductDescription).getAsJsonObject().get("purchaseToken").getAsString();
		// Any code other than RESPONSE_OK becomes an exception, so a token that was already
		// consumed fails here.
		int response = billing.consumePurchase(API_VERSION, activity.getPackageName(), token);
		if (response != RESPONSE_OK)
			throw new Exception("Consuming the purchase failed with response code " + response);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every activity result is forwarded here, so results for other request codes are dropped.
		if (requestCode != RC.BUY) return;

		int response = data == null ? RESPONSE_ERROR : data.getIntExtra("RESPONSE_CODE", RESPONSE_ERROR);
		// Success needs both the activity result and the billing code. For example, RESULT_OK with
		// code 6 is not a cancel either, so it reaches TransactionErrored.
		if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK)
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			// The consume runs before the listener is told, so a later purchase retrieval no
			// longer lists the consumable. A failed consume is only logged, and success is still
			// reported.
			if (buyingConsumable)
			{
				try { ConsumePurchase(purchaseData); }
				catch (Exception e) { Y.LogError("PointOfSaleService -> " + e.getMessage()); }
			}
			// The raw purchase data JSON and its signature are passed on unparsed.
			listener.TransactionSucceeded(json("PurchaseData", purchaseData, "Signature", data.getStringExtra("INAPP_DATA_SIGNATURE")));
		}
		else if (resultCode == Activity.RESULT_CANCELED || response == RESPONSE_USER_CANCELED)
			listener.TransactionCancelled();
		else
			listener.TransactionErrored(json("ResponseCode", response));
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		// asInterface returns null for a null binder, and that case is reported as a connection
		// error instead of Connected.
		billing = IInAppBillingService.Stub.asInterface(binder);
		if (billing == null)
			listener.ConnectionErrored(json("Error", "Google Play billing service gave no binder."));
		else
			listener.Connected();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) { billing = null; }

	@Override
	public void ProductsRetrieved(ArrayList<String> products) { listener.PricesRetrieved(new Gson().toJson(products)); }

	@Override
	public void ProductRetrievalFailed() { listener.PriceRetrievalFailed(); }

	@Override
	public void PurchasesRetrieved(ArrayList<String> purchases)
	{
		// Kept until PurchaseDataRetrieved, which reports these SKUs together with the second
		// task's data.
		ownedSkus = purchases;
		new PurchaseDataRetrievingTask(billing, activity.getPackageName(), this).execute();
	}

	/**
	 * The listener has no event for a failed retrieval, so it is only logged.
	 */
	@Override
	public void PurchaseRetrievalFailed() { Y.LogError("PointOfSaleService -> Couldn't retrieve the owned SKUs."); }

	@Override
	public void PurchaseDataRetrieved(ArrayList<String> purchases) { listener.PurchasesRetrieved(json("Skus", ownedSkus, "Purchases", purchases)); }

	@Override
	public void PurchaseDataRetrievalFailed() { Y.LogError("PointOfSaleService -> Couldn't retrieve the purchase data."); }

	/*** Private Methods **********************************************************************************************************/
	private void buy(String sku, String idempotencyKey, boolean consumable)
	{
		try
		{
			// The idempotency key is passed as the developer payload argument.
			Bundle buyIntentBundle = billing.getBuyIntent(API_VERSION, activity.getPackageName(), sku, ITEM_TYPE, idempotencyKey);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// An owned SKU is reported by name and starts no flow.
			if (response == RESPONSE_ITEM_ALREADY_OWNED)
				listener.UserAlreadyOwnsProduct(sku);
			else if (response != RESPONSE_OK)
				listener.TransactionErrored(json("Sku", sku, "ResponseCode", response));
			else
			{
				// Set only when a flow actually starts, so a refused buy leaves the earlier value
				// in place.
				buyingConsumable = consumable;
				PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The outcome comes back later through the activity's onActivityResult under
				// RC.BUY.
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), RC.BUY, new Intent(), 0, 0, 0);
			}
		}
		catch (RemoteException | IntentSender.SendIntentException e)
		{
			// String.valueOf turns a null message into the text "null" so the field is still
			// present.
			listener.TransactionErrored(json("Sku", sku, "Error", String.valueOf(e.getMessage())));
		}
	}

	/**
	 * Takes alternating keys and values, and LinkedHashMap keeps their order in the JSON:
	 * json("Sku", "sku0", "ResponseCode", 4) gives {"Sku":"sku0","ResponseCode":4}. An odd
	 * argument count throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
	 * ClassCastException.
	 */
	private static String json(Object... keysAndValues)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return new Gson().toJson(map);
	}
}
