package com.calvotor.kingdomconquest3.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.calvotor.kingdomconquest3.ActivityGame;
import com.calvotor.kingdomconquest3.GameHost;
import com.calvotor.kingdomconquest3.store.playutils.HLBillingResult;
import com.calvotor.kingdomconquest3.store.playutils.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class HLStoreInterfaceTest
{
	/**
	 * Purchase tokens passed to consumePurchase, in call order; JUnit makes a new instance for
	 * each test, so the list starts empty.
	 */
	private final List<String> m_consumed = new ArrayList<String>();

	/**
	 * Registers the Play Store's billing stand-in with its catalogue, then launches the game.
	 */
	private void LaunchWithStore() throws Exception
	{
		BillingServiceStandIn store = new BillingServiceStandIn(RuntimeEnvironment.getApplication())
		{
			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
			{
				m_consumed.add(purchaseToken);
				return super.consumePurchase(apiVersion, packageName, purchaseToken);
			}
		};
		store.AddProduct("gems_small", "$1,234.56", "USD", "Small gems", "A handful of gems");
		store.AddProduct("gems_large", "\u00a51,200", "JPY", "Large gems", "A chest of gems");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
		GameHost.Launch();
		HLStoreInterface.Initialise();
	}

	private static String[] LastMessage(String method)
	{
		List<String> messages = GameHost.UnityMessages(method);
		// The limit of -1 keeps trailing empty fields, so a message that ends in an empty field
		// still has every field that assertArrayEquals compares.
		return messages.get(messages.size() - 1).split("\n", -1);
	}

	private static Object Static(Class<?> owner, String name) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// A null receiver only works because the field is static.
		return field.get(null);
	}

	@Test
	public void ProductsAreFetchedThenPurchasesRestored() throws Exception
	{
		LaunchWithStore();
		assertEquals(Arrays.asList(""), GameHost.UnityMessages("OnStoreInitialised"));
		// A pending record for a product that is neither in the catalogue nor owned; after the
		// restore it is expected to be gone.
		HLBillingRecordList.CreatePendingPayment("old-record", "gems_old");
		for(String product : new String[] { "gems_small", "gems_large", "gems_unknown" })
		{
			// Before Start nothing has been fetched, so every product, catalogued or not, reports
			// None and the price getter is empty.
			assertEquals(HLBillingService.ProductStateCode.None.ordinal(), HLStoreInterface.GetProductInfo(product));
		}
		assertEquals("", HLStoreInterface.GetProductInfoPrice());
		HLStoreInterface.Start();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(new TreeSet<String>(Arrays.asList("gems_large", "gems_small")), new TreeSet<String>(GameHost.UnityMessages("OnStoreProductStateChanged")));
		assertEquals(HLBillingService.ProductStateCode.Done.ordinal(), HLStoreInterface.GetProductInfo("gems_small"));
		assertEquals("$1,234.56 1234.56 USD Small gems A handful of gems", HLStoreInterface.GetProductInfoPrice() + " " + HLStoreInterface.GetProductInfoPriceClean() + " "
			+ HLStoreInterface.GetProductInfoCurrencyCode() + " " + HLStoreInterface.GetProductInfoName() + " " + HLStoreInterface.GetProductInfoDesc());
		HLStoreInterface.GetProductInfo("gems_large");
		assertEquals("1200 JPY", HLStoreInterface.GetProductInfoPriceClean() + " " + HLStoreInterface.GetProductInfoCurrencyCode());
		assertEquals(HLBillingService.ProductStateCode.Fetching.ordinal(), HLStoreInterface.GetProductInfo("gems_unknown"));
		// The first field is 1 here and 0 in the test with no billing service.
		assertEquals(Arrays.asList("1\n0"), GameHost.UnityMessages("OnStoreRestoreComplete"));
		assertFalse(HLStoreInterface.IsPurchaseInProgress("old-record", "gems_old"));

		HLStoreInterface.StoreReset();
		assertEquals(HLBillingService.ProductStateCode.None.ordinal(), HLStoreInterface.GetProductInfo("gems_small"));
		HLStoreInterface.Update();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HLBillingService.ProductStateCode.Done.ordinal(), HLStoreInterface.GetProductInfo("gems_small"));
		// Four changes: two from Start and two from the fetch made by Update after StoreReset set
		// everything back to None.
		assertEquals(4, GameHost.UnityMessages("OnStoreProductStateChanged").size());
	}

	@Test
	public void CancelledOrUnverifiedPaymentsFailAndEnd() throws Exception
	{
		LaunchWithStore();
		Activity game = ActivityGame.GetActivity();
		assertTrue(HLStoreInterface.RequestPayment("gems_small", 1, "record-1"));
		assertTrue(HLStoreInterface.IsPurchaseInProgress("record-1", ""));
		// A purchase counts as in progress when either its record token or its product matches.
		assertTrue(HLStoreInterface.IsPurchaseInProgress("", "gems_small"));
		int requestCode = shadowOf(game).getLastIntentSenderRequest().requestCode;
		shadowOf(game).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		String[] failed = LastMessage("OnStoreTransactionFailed");
		// The cancelled answer carries no data, yet the message still names the product and the
		// record; the second field is 1 here and -1003 for the unverified answer below.
		assertEquals(Arrays.asList("gems_small", "1", "record-1"), Arrays.asList(failed).subList(0, 3));
		assertFalse(failed[3].isEmpty());
		HLStoreInterface.EndPurchaseFlow("record-1", failed[3]);
		assertFalse(HLStoreInterface.IsPurchaseInProgress("record-1", "gems_small"));

		// A purchase whose signature does not verify against the store's key is refused.
		assertTrue(HLStoreInterface.RequestPayment("gems_small", 1, "record-2"));
		Intent answer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")
			.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems_small\",\"purchaseToken\":\"token-2\",\"developerPayload\":\"record-2\"}");
		// The same request code as the first purchase is expected to match this second request.
		shadowOf(game).callOnActivityResult(requestCode, Activity.RESULT_OK, answer);
		assertEquals(Arrays.asList("gems_small", "-1003", "record-2"), Arrays.asList(LastMessage("OnStoreTransactionFailed")).subList(0, 3));
		assertTrue(GameHost.UnityMessages("OnStoreTransactionSuccess").isEmpty());
		// An answer for another request is not the store's.
		shadowOf(game).callOnActivityResult(requestCode + 1, Activity.RESULT_OK, answer);
		// The count stays at 2, because the answer for the other code sent no failure.
		assertEquals(2, GameHost.UnityMessages("OnStoreTransactionFailed").size());
	}

	@Test
	public void VerifiedPurchaseIsReportedThenConsumed() throws Exception
	{
		LaunchWithStore();
		// The product details are fetched first, so that the success message can carry the clean
		// price 1234.56 and USD.
		HLStoreInterface.GetProductInfo("gems_small");
		HLStoreInterface.Update();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(HLStoreInterface.RequestPayment("gems_small", 1, "record-3"));

		String json = "{\"orderId\":\"GPA.3\",\"productId\":\"gems_small\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"developerPayload\":\"record-3\",\"purchaseToken\":\"token-3\"}";
		HLBillingService service = (HLBillingService)Static(HLStoreInterface.class, "s_billingService");
		// The generator value minus one is taken as the ID of the RequestPayment just made.
		// Calling the listener directly skips the activity result and the signature check.
		int requestID = (Integer)Static(HLBillingService.class, "m_requestIDGen") - 1;
		service.m_purchaseFinishedListener.onIabPurchaseFinished(requestID, new HLBillingResult(0, "OK"), new Purchase("inapp", json, "signature-3"));
		// NO_WRAP keeps the Base64 free of line breaks; a break would split the purchase JSON
		// across the "\n"-separated message fields.
		String base64 = Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
		// Ten fields: product, "1", "0", record, order ID, purchase JSON in Base64, clean price,
		// currency, purchase time and signature.
		assertArrayEquals(new String[] { "gems_small", "1", "0", "record-3", "GPA.3", base64, "1234.56", "USD", "1700000000000", "signature-3" },
			LastMessage("OnStoreTransactionSuccess"));

		// Ending the flow with the order ID queues the consume, and the idle runs it, so token-3
		// reaches consumePurchase.
		HLStoreInterface.EndPurchaseFlow("record-3", "GPA.3");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("token-3"), m_consumed);
		// The record is gone, so even an unrelated product name no longer counts as in progress.
		assertFalse(HLStoreInterface.IsPurchaseInProgress("record-3", "gems_none"));
	}

	@Test
	public void PendingPaymentsAreSavedAsJsonAndReadBack() throws Exception
	{
		LaunchWithStore();
		HLBillingRecordList.CreatePendingPayment("record-4", "gems_large");
		String stored = ActivityGame.GetPreferences().getString("pending_payments_key", "");
		assertTrue(stored, stored.contains("\"purchaseRecordToken\":\"record-4\""));

		Field loaded = HLBillingRecordList.class.getDeclaredField("Loaded");
		loaded.setAccessible(true);
		// Clearing Loaded makes Load read the preferences again instead of keeping what is in
		// memory.
		loaded.set(null, false);
		HLBillingRecordList.Load();
		assertTrue(HLStoreInterface.IsPurchaseInProgress("record-4", ""));

		// Stores truncated JSON; the in-memory list is also cleared, so the expected result,
		// nothing in progress, can only come from loading this text.
		ActivityGame.GetPreferences().edit().putString("pending_payments_key", "[{\"purchaseRecordToken\":").commit();
		loaded.set(null, false);
		Field pending = HLBillingRecordList.class.getDeclaredField("pendingPaymentsList");
		pending.setAccessible(true);
		pending.set(null, null);
		HLBillingRecordList.Load();
		assertFalse(HLStoreInterface.IsPurchaseInProgress("record-4", "gems_large"));
	}

	@Test
	public void WithoutBillingServiceProductsFailAndRestoreReportsFailure()
	{
		// No binder is registered here, so the bind finds no service: products report Error and
		// the restore reports 0.
		GameHost.Launch();
		HLStoreInterface.Initialise();
		assertEquals(HLBillingService.ProductStateCode.Error.ordinal(), HLStoreInterface.GetProductInfo("gems_small"));
		HLStoreInterface.RestorePurchases();
		assertEquals(Arrays.asList("0\n0"), GameHost.UnityMessages("OnStoreRestoreComplete"));
	}
}
