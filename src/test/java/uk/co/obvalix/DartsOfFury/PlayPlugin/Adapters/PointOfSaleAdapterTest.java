/*
 * Exercises PointOfSaleAdapter end to end. connect registers a PlayStore binder for the billing
 * bind intent, initialises the adapter with SKUs, connects, and idles the main looper, so
 * StoreConnected is message 0 in every test. Buys go through finishBuyFlow, which takes the intent
 * the store's buy intent started and feeds the store's result back through the activity. Retrieval
 * runs on tasks, so tests wait for a message count with awaitSent before reading sent().
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Services.RC;
import uk.co.obvalix.DartsOfFury.PlayPlugin.StartedGame;

/**
 * Android's part is played here: the activity binds the Play Store stand-in, and each buy flow the
 * store starts ends with the result that store gives.
 */
public class PointOfSaleAdapterTest extends StartedGame
{
	private static final String TARGET = "PointOfSaleAdapter";
	/**
	 * This must equal the action PointOfSaleService binds with, or the registered store is never
	 * found.
	 */
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	/** A Play Store where every buy flow is paid for. */
	private static class PaidPlayStore extends PlayStore
	{
		PaidPlayStore(Map<String, String> prices) { super(RuntimeEnvironment.getApplication(), prices); }

		/**
		 * Only the buy screen's outcome changes; the rest of PlayStore is kept.
		 */
		@Override
		protected boolean paid() { return true; }
	}

	@Test
	public void connectReachesUnity()
	{
		// Three SKUs are stocked, but the adapter is given only sku0.
		connect(new PlayStore(activity, prices(3)), "sku0");

		assertTrue(PointOfSaleAdapter.IsConnected());
		assertLastSent(TARGET, "StoreConnected", null);
	}

	@Test
	public void aBillingServiceThatCannotBeBoundIsAConnectionError()
	{
		// Makes bindService return false, so ConnectionErrored is sent and no binder ever arrives.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND);
		PointOfSaleAdapter.InitialiseFromUnity(new String[] { "sku0" });
		PointOfSaleAdapter.Connect();

		assertFalse(PointOfSaleAdapter.IsConnected());
		assertLastSent(TARGET, "ConnectionErrored", "{\"Error\":\"Google Play billing service is not available.\"}");
	}

	@Test
	public void pricesAreRetrievedForEverySku() throws Exception
	{
		// 25 SKUs are asked for in two batches, of 20 and 5.
		Map<String, String> prices = prices(25);
		connect(new PlayStore(activity, prices), prices.keySet().toArray(new String[0]));

		PointOfSaleAdapter.RetrievePrices();
		// Message 0 is StoreConnected and message 1 is the retrieval's result.
		awaitSent(2);

		List<String> details = strings(sent().get(1).get("args"));
		assertEquals("PricesRetrieved", sent().get(1).get("message"));
		// All 25 come back in SKU order, so both batches are joined in the order they were asked
		// for.
		assertEquals(25, details.size());
		for (int i = 0; i < 25; i++)
		{
			JsonObject product = JsonParser.parseString(details.get(i)).getAsJsonObject();
			assertEquals("sku" + i, product.get("productId").getAsString());
			// prices gives sku i the price "i.99", so sku24 costs 24.99.
			assertEquals(i + ".99", product.get("price").getAsString());
		}
	}

	@Test
	public void aStoreErrorFailsThePriceRetrieval() throws Exception
	{
		connect(new PlayStore(activity, prices(3))
		{
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			{
				Bundle error = new Bundle();
				// Code 6 from getSkuDetails fails the product task, so PriceRetrievalFailed is
				// sent with no argument.
				error.putInt("RESPONSE_CODE", 6);
				return error;
			}
		}, "sku0", "sku1");

		PointOfSaleAdapter.RetrievePrices();
		awaitSent(2);

		assertLastSent(TARGET, "PriceRetrievalFailed", null);
	}

	@Test
	public void anUnpaidPurchaseIsCancelledAndNothingIsOwned() throws Exception
	{
		PlayStore store = new PlayStore(activity, prices(2));
		connect(store, "sku0", "sku1");

		PointOfSaleAdapter.Purchase("sku1", "key-1");
		// The plain PlayStore's buy screen is expected not to be paid, so the result is a cancel.
		finishBuyFlow(store);
		assertLastSent(TARGET, "TransactionCancelled", null);

		PointOfSaleAdapter.RetrievePurchases();
		awaitSent(3);
		// Nothing was bought, so both lists are empty.
		assertLastSent(TARGET, "PurchasesRetrieved", "{\"Skus\":[],\"Purchases\":[]}");
	}

	@Test
	public void aPaidPurchaseSucceedsIsOwnedAndCanBeConsumed() throws Exception
	{
		PlayStore store = new PaidPlayStore(prices(2));
		connect(store, "sku0", "sku1");

		PointOfSaleAdapter.Purchase("sku1", "key-1");
		finishBuyFlow(store);
		Map<String, String> succeeded = last("TransactionSucceeded");
		String purchaseData = succeeded.get("PurchaseData");
		JsonObject purchase = JsonParser.parseString(purchaseData).getAsJsonObject();
		assertEquals("sku1", purchase.get("productId").getAsString());
		// The idempotency key comes back as the purchase's developerPayload.
		assertEquals("key-1", purchase.get("developerPayload").getAsString());
		assertFalse(succeeded.get("Signature").isEmpty());

		PointOfSaleAdapter.RetrievePurchases();
		awaitSent(3);
		// Message 2 follows StoreConnected and TransactionSucceeded.
		Map<String, List<String>> owned = new Gson().fromJson(sent().get(2).get("args"), Map.class);
		assertEquals(List.of("sku1"), owned.get("Skus"));
		assertEquals(List.of(purchaseData), owned.get("Purchases"));

		PointOfSaleAdapter.Purchase("sku1", "key-2");
		// A second buy of an owned, unconsumed SKU is refused before any flow starts.
		assertLastSent(TARGET, "UserAlreadyOwnsProduct", "sku1");

		PointOfSaleAdapter.ConsumePurchase(purchaseData);
		PointOfSaleAdapter.RetrievePurchases();
		// There are five messages: StoreConnected, TransactionSucceeded, PurchasesRetrieved,
		// UserAlreadyOwnsProduct, then this retrieval; consuming sends nothing.
		awaitSent(5);
		assertLastSent(TARGET, "PurchasesRetrieved", "{\"Skus\":[],\"Purchases\":[]}");
		// The token is already consumed, so the store's non-zero code becomes an exception.
		assertThrows(Exception.class, () -> PointOfSaleAdapter.ConsumePurchase(purchaseData));
	}

	@Test
	public void aPaidConsumableIsConsumedOnceItSucceeds() throws Exception
	{
		PlayStore store = new PaidPlayStore(prices(1));
		connect(store, "sku0");

		PointOfSaleAdapter.PurchaseConsumable("sku0", "key-1");
		finishBuyFlow(store);
		// Only checks the message name; the consume already ran inside onActivityResult.
		last("TransactionSucceeded");

		PointOfSaleAdapter.RetrievePurchases();
		awaitSent(3);
		assertLastSent(TARGET, "PurchasesRetrieved", "{\"Skus\":[],\"Purchases\":[]}");
	}

	@Test
	public void anUnknownProductABuyFlowThatCannotStartOrAStoreErrorFailsTheTransaction()
	{
		PlayStore store = new PlayStore(activity, prices(1));
		connect(store, "sku0");

		PointOfSaleAdapter.Purchase("no_such_sku", "key-1");
		// The store answers an unknown SKU with code 4, which arrives as TransactionFailed
		// together with the SKU.
		assertLastSent(TARGET, "TransactionFailed", "{\"Sku\":\"no_such_sku\",\"ResponseCode\":4}");

		// Starting the buy intent now throws, so the exception's message becomes the Error field.
		shadowOf(activity).setThrowIntentSenderException(true);
		PointOfSaleAdapter.Purchase("sku0", "key-2");
		assertLastSent(TARGET, "TransactionFailed", "{\"Sku\":\"sku0\",\"Error\":\"PendingIntent was canceled\"}");

		// A result delivered directly, with RESULT_OK but code 6, is neither a success nor a
		// cancel, so only the code is reported.
		shadowOf(activity).callOnActivityResult(RC.BUY, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		assertLastSent(TARGET, "TransactionFailed", "{\"ResponseCode\":6}");
	}

	/*** Helpers ******************************************************************************************************/
	private static Map<String, String> prices(int count)
	{
		Map<String, String> prices = new LinkedHashMap<>();
		// Insertion order is kept, so prices(3) gives sku0 at 0.99, sku1 at 1.99 and sku2 at 2.99.
		for (int i = 0; i < count; i++) prices.put("sku" + i, i + ".99");
		return prices;
	}

	/** Lets the activity bind the store, as Android would, and connects to it. */
	private void connect(PlayStore store, String... skus)
	{
		// Robolectric hands this store to any bindService call for this intent.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "PlayStore"), store);
		PointOfSaleAdapter.InitialiseFromUnity(skus);
		PointOfSaleAdapter.Connect();
		// Idling delivers onServiceConnected, which sends StoreConnected.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(message(TARGET, "StoreConnected", null), sent().get(0));
	}

	/** Ends the buy flow the store started with the result its buy screen gives. */
	private void finishBuyFlow(PlayStore store)
	{
		// The buy was started through startIntentSenderForResult with RC.BUY.
		assertEquals(RC.BUY, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		Intent buy = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayStore.ACTION_BUY, buy.getAction());
		// The store decides whether the buy is paid and builds the result intent with its codes
		// and purchase data.
		ActivityResult result = store.finishBuyFlow(buy);
		// Delivered through the activity under RC.BUY, so it takes the same forwarding path into
		// PointOfSaleService that a real result would.
		shadowOf(activity).callOnActivityResult(RC.BUY, result.getResultCode(), result.getResultData());
	}

	/** The args of the last message, which has this name, as JSON fields. */
	private Map<String, String> last(String name)
	{
		// Only the last message is read; earlier ones are not checked.
		Map<String, String> message = sent().get(sent().size() - 1);
		assertEquals(name, message.get("message"));
		return new Gson().fromJson(message.get("args"), Map.class);
	}

	/**
	 * Gson reads a JSON array into a raw ArrayList; these arrays hold strings.
	 */
	private static List<String> strings(String json) { return new Gson().fromJson(json, ArrayList.class); }
}
