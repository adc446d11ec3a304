/*
 * Static bridge between Unity and the store service. InitialiseFromJava stores the Activity;
 * InitialiseFromUnity then builds a PointOfSaleService for the given SKUs, with a listener that
 * turns each service event into a message to the PointOfSaleAdapter handler. The calls must come
 * in that order, because the service is built with whatever Activity is stored, and every method
 * except onActivityResult uses the service without a null check. Purchase calls are posted to the
 * UI thread; the others run on the caller's thread.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Services.PointOfSaleService;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Services.PointOfSaleServiceListener;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Y;

public class PointOfSaleAdapter
{
	/*** Constants *****************************************************************************************************/
	private static final String unityTarget = "PointOfSaleAdapter";

	/*** Private Members ***********************************************************************************************/
	@SuppressLint("StaticFieldLeak")
	private static PointOfSaleService service;
	@SuppressLint("StaticFieldLeak")
	private static Activity activity;

	/*** Public Methods ***********************************************************************************************************/
	public static void InitialiseFromJava(Activity a) { activity = a; }

	/**
	 * Calling this again replaces the service and its listener with new ones for the new SKU list.
	 */
	public static void InitialiseFromUnity(String[] skus)
	{
		service = new PointOfSaleService(activity, skus, new PointOfSaleServiceListener()
		{
			@Override public void Connected()
			{
				// Events with no payload use the two-argument overload, so their JSON has no args
				// key.
				Y.SendMessageToUnityHandler(unityTarget, "StoreConnected");
			}

			@Override public void ConnectionErrored(String msg)
			{
				Y.SendMessageToUnityHandler(unityTarget, "ConnectionErrored", msg);
			}

			@Override public void PriceRetrievalFailed()
			{
				Y.SendMessageToUnityHandler(unityTarget, "PriceRetrievalFailed");
			}

			@Override public void PricesRetrieved(String msg)
			{
				Y.SendMessageToUnityHandler(unityTarget, "PricesRetrieved", msg);
			}

			@Override public void PurchasesRetrieved(String msg)
			{
				Y.SendMessageToUnityHandler(unityTarget, "PurchasesRetrieved", msg);
			}

			@Override public void TransactionCancelled()
			{
				Y.SendMessageToUnityHandler(unityTarget, "TransactionCancelled");
			}

			@Override public void TransactionErrored(String msg)
			{
				// Errors are forwarded under the name TransactionFailed, not TransactionErrored,
				// so the Unity side must listen for that name.
				Y.SendMessageToUnityHandler(unityTarget, "TransactionFailed", msg);
			}

			@Override public void TransactionSucceeded(String msg)
			{
				Y.SendMessageToUnityHandler(unityTarget, "TransactionSucceeded", msg);
			}

			@Override public void UserAlreadyOwnsProduct(String sku)
			{
				Y.SendMessageToUnityHandler(unityTarget, "UserAlreadyOwnsProduct", sku);
			}
		});
	}

	/**
	 * Results that arrive before InitialiseFromUnity has created the service are ignored.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (service != null)
			service.onActivityResult(requestCode, resultCode, data);
	}

	public static void ConsumePurchase(String jsonProductDescription) throws Exception { service.ConsumePurchase(jsonProductDescription); }
	public static void Connect() { service.Connect(); }
	public static boolean IsConnected(){ return service.IsConnected(); }

	public static void Purchase(final String sku, final String idempotencyKey)
	{
		// Posts the purchase to the UI thread and returns before it starts; the outcome arrives
		// later through the listener.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				service.Purchase(sku, idempotencyKey);
			}
		});
	}

	public static void PurchaseConsumable(final String sku, final String idempotencyKey)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				service.PurchaseConsumable(sku, idempotencyKey);
			}
		});
	}

	public static void RetrievePrices() { service.RetrieveProducts(); }
	public static void RetrievePurchases() throws Exception { service.RetrievePurchases(); }
}
