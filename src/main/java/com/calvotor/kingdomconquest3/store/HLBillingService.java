/*
 * Bridges the store billing helper to the Unity game, turning purchase, product-query and restore
 * results into newline-separated messages sent to the plugin object. A purchase request is
 * recorded under a generated request ID and launched through the helper. Its callback reports
 * success or failure to Unity and leaves a resident record for
 * HLBillingRecordList.CompletePayment. Product info is registered lazily by RequestProductInfo and
 * fetched in batches of up to ten when Update finds a sync pending and no fetch in flight. A
 * successful fetch then triggers a restore of owned purchases, which reports each one the same
 * way.
 */
package com.calvotor.kingdomconquest3.store;

import android.content.Intent;

import com.calvotor.kingdomconquest3.ActivityGame;
import com.calvotor.kingdomconquest3.ApplicationLifecycle;
import com.calvotor.kingdomconquest3.HLDebug;
import com.calvotor.kingdomconquest3.TokenMap;
import com.calvotor.kingdomconquest3.store.playutils.HLBillingHelper;
import com.calvotor.kingdomconquest3.store.playutils.HLBillingResult;
import com.calvotor.kingdomconquest3.store.playutils.Inventory;
import com.calvotor.kingdomconquest3.store.playutils.Purchase;
import com.calvotor.kingdomconquest3.store.playutils.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HLBillingService
{
	/**
	 * Lets one product-detail fetch be in flight: BUSY is set when a batch is posted and cleared
	 * when it succeeds or fails to start.
	 */
	private enum ASyncHandlerState
	{
		STATE_INACTIVE,
		STATE_BUSY
	}

	/**
	 * Per-product fetch state: None means queued for the next batch, Fetching means in a posted
	 * batch, and Done means details are stored.
	 */
	enum ProductStateCode
	{
		None,
		Fetching,
		Done,
		Error,
		ErrorNA,
		DoneRefreshing
	}
	
	enum PaymentErrorCode
	{
		Unknown,
		ClientInvalid,
		PaymentCancelled,
		PaymentInvalid,
		PaymentNotAllowed
	}

	/**
	 * Its ordinal goes to Unity as the third field of a success message, so the order Purchase=0,
	 * RestoredPurchase=1, Reward=2 must not change.
	 */
	enum ProvideContentSource
	{
		Purchase,
		RestoredPurchase,
		Reward
	}
	
	class Transaction
	{
		String productID;
		boolean success;
		PaymentErrorCode errorCode;
		String transactionID;

		int quantity;
		ProvideContentSource contentSource;
		String verificationKey;
	}

	/**
	 * Pairs a product with the caller's request token so the purchase callback can recover both
	 * from the request ID.
	 */
	class PurchaseData
	{
		final String productId;
		final String purchaseRecordToken;

		public PurchaseData(String productId, String purchaseRecordToken)
		{
			this.productId = productId;
			this.purchaseRecordToken = purchaseRecordToken;
		}
	}

	/**
	 * Static and concurrent, shared by every instance; entries are added before the purchase flow
	 * launches and removed in the finish callback.
	 */
	private static ConcurrentHashMap<Integer, PurchaseData> m_requestRecords = new ConcurrentHashMap<Integer, PurchaseData>();
	/**
	 * Next request ID, starting at 0 and post-incremented for each request.
	 */
	private static int m_requestIDGen = 0;

	private final HLBillingHelper m_helper;
	/**
	 * Maps a product ID to its fetched details; the value stays null until a fetch finds the
	 * product.
	 */
	private final Map<String, SkuDetails> m_productList = new HashMap<String, SkuDetails>(64);
	private final Map<String, ProductStateCode> m_productCodeList = new HashMap<String, ProductStateCode>(64);
	/**
	 * Asks Update for a batch fetch; ResyncInventory clears it once its scan reaches the end of
	 * the product map.
	 */
	private boolean m_requireInventorySync = false;
	/**
	 * Starts true and takes the setup result when setup finishes, so calls made before then go
	 * ahead as if billing works.
	 */
	private boolean m_billingSupported = true;
	private ASyncHandlerState m_ASyncHandlerState = ASyncHandlerState.STATE_INACTIVE;

	HLBillingHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener = new HLBillingHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(int requestID, HLBillingResult result, Purchase purchase)
		{
			HLDebug.Log(HLDebug.TAG_BILLING, "onIabPurchaseFinished result: " + result.toString());

			// The record is looked up by, and removed under, the ID given when the flow launched.
			PurchaseData productData = m_requestRecords.get(requestID);
			String productID = productData.productId;
			// Remove it.
			m_requestRecords.remove(requestID);

			int purchaseResponse = result.getResponse();

			switch(purchaseResponse)
			{
			// Response 0 is success: the request token is attached to the purchase so
			// PaymentSuccess can send it to Unity as the fourth field.
			case 0:
			{
				purchase.setCallbackData(productData.purchaseRecordToken);
				HLDebug.Log(HLDebug.TAG_BILLING, "Purchased item " + productID);
				PaymentSuccess(purchase, 1, ProvideContentSource.Purchase);
			}
			break;
			// For response 7 the flow is ended and a restore runs, so the owned item is reported
			// through the restore listener rather than here.
			case 7:
			{
				HLDebug.Log(HLDebug.TAG_BILLING, "Item already owned " + productID);
				m_helper.EndPurchase();
				// force complete on the stored record.
				RestoreTransactions();
			}
			break;
			// Any other code is passed to Unity as the error code of the failure message.
			default:
			{
				HLDebug.Log(HLDebug.TAG_BILLING, "Failed purchase, error " + result);
				PaymentFailed(productID, ProvideContentSource.Purchase, 1, purchaseResponse, productData.purchaseRecordToken);
			}
			break;
			}
		}
	};

	public boolean HandleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return m_helper.HandleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns the helper's launch result, or false if launching throws; the request record is
	 * stored first so the finish callback can find it, and it stays in the map when launching
	 * throws.
	 */
	protected boolean RequestPurchase(String productID, String purchaseRecordToken)
	{
		boolean response = false;
		int requestID = m_requestIDGen++;
		PurchaseData purchasePair = new PurchaseData(productID, purchaseRecordToken);
		m_requestRecords.put(requestID, purchasePair);
		HLDebug.Log(HLDebug.TAG_BILLING, "RequestPurchase - " + productID);
		try
		{
			ApplicationLifecycle.RegisterActivityLaunch();
			response = m_helper.LaunchPurchaseFlow(ActivityGame.GetActivity(), productID, requestID, purchaseRecordToken, m_purchaseFinishedListener);
		}
		catch (Exception fail)
		{
			HLDebug.Log(HLDebug.TAG_BILLING, "requestPurchase failed! " + fail.getMessage());
			// Also frees the fetch gate, so Update may start a product sync again.
			m_ASyncHandlerState = ASyncHandlerState.STATE_INACTIVE;
		}

		return response;
	}

	/**
	 * Polled by the caller; starts a batch fetch only when billing is supported, a sync is pending
	 * and no fetch is in flight.
	 */
	protected void Update()
	{
		if (m_billingSupported && m_requireInventorySync && m_ASyncHandlerState == ASyncHandlerState.STATE_INACTIVE)
		{
			ResyncInventory();
		}
	}

	/**
	 * An unknown product is registered as None with no details and reported as None, which queues
	 * it for the next batch but does not raise the sync flag; a known product reports its current
	 * state, and Error is returned without registering anything when billing is unsupported.
	 */
	protected ProductStateCode RequestProductInfo(String productid)
	{
		ProductStateCode response;

		if(!m_billingSupported)
		{
			response = ProductStateCode.Error;
		}
		else
		{
			if(this.m_productCodeList.containsKey(productid))
			{
				response = m_productCodeList.get(productid);
			}
			else
			{
				m_productCodeList.put(productid, ProductStateCode.None);
				m_productList.put(productid, null);

				response = ProductStateCode.None;
			}
		}

		return response;
	}

	/**
	 * Returns false and sends Unity "0\n0" at once when billing is unsupported; otherwise it posts
	 * the restore to the UI thread and returns true before the restore runs, with results arriving
	 * in m_restoreInventoryListener.
	 */
	protected boolean RestoreTransactions()
	{
		boolean result = true;

		if (!m_billingSupported)
		{
			HLDebug.Log(HLDebug.TAG_BILLING, "Restore transactions failed! Billing not supporterd.");
			UnityPlayer.UnitySendMessage(TokenMap.UNITY_PLUGIN_NAME, "OnStoreRestoreComplete", "0\n0");
			result = false;
		}
		else
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					HLDebug.Log(HLDebug.TAG_BILLING, "Restore transactions run.");
					m_helper.RestorePurchases(m_restoreInventoryListener);
				}
			};

			ActivityGame.GetActivity().runOnUiThread(runnable);
		}

		return result;
	}

	/**
	 * Null for unknown products and for registered ones not yet fetched.
	 */
	protected SkuDetails GetSKUDetails(String productid)
	{
		return m_productList.get(productid);
	}

	protected void RequestInventorySync()
	{
		if (!m_requireInventorySync)
		{
			m_requireInventorySync = true;
		}
	}	

	/**
	 * Puts every known product back to None and raises the sync flag, so Update refetches all of
	 * them in batches; setValue makes no structural change, so updating during iteration is
	 * allowed.
	 */
	protected synchronized void ResetProductInfo()
	{
		for (Iterator<Map.Entry<String, ProductStateCode>> i = m_productCodeList.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry<String,ProductStateCode> entry = i.next();
			entry.setValue(ProductStateCode.None);
		}
		RequestInventorySync();
	}

	/**
	 * Sends the purchase to Unity and records a resident purchase under the same transaction ID
	 * Unity receives, so CompletePayment can match it later.
	 */
	protected void PaymentSuccess(Purchase purchase, int quantity, ProvideContentSource source)
	{
		String productId = purchase.getSku();
		String signature = purchase.getSignature();
		String transactionId = GetTransactionId(purchase);
		String purchaseRecordToken = purchase.getCallbackData();
		String base64Purchase = purchase.getBase64Purchase();
		long purchaseTime = purchase.getPurchaseTime();
		SkuDetails details = GetSKUDetails(productId);
		
		// Ten newline-separated fields: product, quantity, source ordinal, request token,
		// transaction ID, base64 purchase, numerical price, currency code, purchase time and
		// signature; the inline numbers mark field positions. Price and currency come from fetched
		// details, so the product must have been fetched first.
		String debugBuffer =
			// 1
			productId  + "\n" +
			quantity + "\n" +
			source.ordinal() + "\n" +
			purchaseRecordToken + "\n" +
			// 5
			transactionId + "\n" +
			base64Purchase + "\n" +
			details.getNumericalPrice() + "\n" +
			details.getCurrencyCode() + "\n" +
			// 9
			purchaseTime + "\n" +
			// 10
			signature;

		HLDebug.Log(HLDebug.TAG_BILLING, "PaymentSuccess - " + productId);
		UnityPlayer.UnitySendMessage(TokenMap.UNITY_PLUGIN_NAME, "OnStoreTransactionSuccess", debugBuffer);
		HLBillingRecordList.AddResidentPurchaseData(transactionId, productId, purchase);
	}

	protected void PaymentFailed(String productId, ProvideContentSource source, int quantity, int errorCode, String purchaseRecordToken)
	{
		HLDebug.Log(HLDebug.TAG_BILLING, "PaymentFailed: " + productId);
		// Create a fake transaction ID so the purchase can still be
		// completed even though it failed.

		String transactionId = UUID.randomUUID().toString();
		HLDebug.Log(HLDebug.TAG_BILLING, "PaymentFailed : transactionId: " + transactionId );

		// Stored with a null purchase, so CompletePayment for this ID returns null but still
		// removes the pending record for the token or product.
		HLBillingRecordList.AddResidentPurchaseData(transactionId, productId, null);
		HLDebug.Log(HLDebug.TAG_BILLING, "PaymentFailed - sending to unity.");

		// Four fields: product, error code, request token and the generated transaction ID.
		final String debugBuffer =
			productId  + "\n" +
			errorCode + "\n" +
			purchaseRecordToken + "\n" +
			transactionId;
		
		UnityPlayer.UnitySendMessage(TokenMap.UNITY_PLUGIN_NAME,"OnStoreTransactionFailed", debugBuffer);		
	}	

	/**
	 * Consumes asynchronously; the callback only logs, so the caller learns nothing of the
	 * outcome.
	 */
	protected void ConsumePurchase(Purchase purchase)
	{
		m_helper.ConsumeAsync(purchase, new HLBillingHelper.OnConsumeFinishedListener()
		{
			@Override
			public void onConsumeFinished(Purchase purchase, HLBillingResult result)
			{
				HLDebug.Log(HLDebug.TAG_BILLING, "Consumed purchase for SKU " + purchase.getSku() + " Result: " + result);
			}
		});
	}

	public HLBillingService()
	{
		HLDebug.Log(HLDebug.TAG_BILLING, "Creating IAB helper.");
		m_helper = new HLBillingHelper(ActivityGame.GetActivity(), TokenMap.GCM_BASE64_RSA);

		HLDebug.Log(HLDebug.TAG_BILLING, "Starting setup.");
		m_helper.startSetup(new HLBillingHelper.OnIabSetupFinishedListener()
		{
			@Override
			public void onIabSetupFinished(HLBillingResult result)
			{
				HLDebug.Log(HLDebug.TAG_BILLING, "Setup finished: " + result);
				m_billingSupported = result.isSuccess();
			}
		});
	}

	/**
	 * Prefers the order ID and falls back to the purchase token when the order ID is null or
	 * empty.
	 */
	private String GetTransactionId(Purchase purchase)
	{
		String transactionId = purchase.getOrderId();
		if(transactionId == null || transactionId.isEmpty())
		{
			transactionId = purchase.getToken();
		}

		return transactionId;
	}

	/**
	 * Marks up to ten None products as Fetching and posts one fetch for them on the UI thread. The
	 * sync flag clears only when the scan reaches the map's end: with 25 pending products, the
	 * first two calls take ten each and leave the flag set, and the third takes five and clears
	 * it. With an empty map the loop never runs and the flag stays set.
	 */
	private synchronized void ResyncInventory()
	{
		if (m_ASyncHandlerState == ASyncHandlerState.STATE_INACTIVE)
		{
			int processed = 0;
			final List<String> queryList = new ArrayList<String>(64);
			
			for (Iterator<Map.Entry<String, ProductStateCode>> i = m_productCodeList.entrySet().iterator(); i.hasNext() && processed < 10;)
			{
				Map.Entry<String,ProductStateCode> entry = i.next();
				if (entry.getValue() == ProductStateCode.None)
				{
					entry.setValue(ProductStateCode.Fetching);
					queryList.add(entry.getKey());
					++processed;
				}
				
				if (!i.hasNext())
				{
					m_requireInventorySync = false;
				}
			}

			// Process this block
			if (!queryList.isEmpty())
			{
				HLDebug.Log(HLDebug.TAG_BILLING, "Queued up " + queryList.size() + " entries.");

				// Set before posting so Update cannot start a second batch while this one is
				// pending.
				m_ASyncHandlerState = ASyncHandlerState.STATE_BUSY;

				Runnable runnable = new Runnable()
				{
					@Override
					synchronized public void run()
					{
						try
						{
							m_helper.FetchSkuDetails(queryList, m_gotSkuDetailsListener);
						}
						catch (IllegalStateException e)
						{
							// On a failed start the batch goes back to None and the gate is freed,
							// so the next sync picks it up again; the sync flag is not raised
							// here.
							HLDebug.Log(HLDebug.TAG_BILLING, "Error starting ASync Store update - " + e.getMessage());
							for (String productid : queryList)
							{
								m_productCodeList.put(productid, ProductStateCode.None);
							}
							m_ASyncHandlerState = ASyncHandlerState.STATE_INACTIVE;
						}
					}
				};
				
				ActivityGame.GetActivity().runOnUiThread(runnable);		
			}
		}
	}

	/**
	 * On success it scans all registered products, not just the last batch: each one found gets
	 * Done, stores its details and sends Unity a state-change message naming it, while products
	 * not found keep their state. The gate is then freed and a restore started.
	 */
	HLBillingHelper.OnFetchSkuFinishedListener m_gotSkuDetailsListener = new HLBillingHelper.OnFetchSkuFinishedListener()
	{
		@Override
		public void onFetchSkuFinished(HLBillingResult result, Inventory inv)
		{
			HLDebug.Log(HLDebug.TAG_BILLING, "Query inventory finished.");

			if (result.isFailure())
			{
				HLDebug.Log(HLDebug.TAG_BILLING, "Failed to query inventory: " + result);
			}
			else
			{
				HLDebug.Log(HLDebug.TAG_BILLING, "Query inventory was successful.");

				for (Iterator<Map.Entry<String, ProductStateCode>> i = m_productCodeList.entrySet().iterator(); i.hasNext();)
				{
					Map.Entry<String, ProductStateCode> entry = i.next();
					final String productID = entry.getKey();
					SkuDetails skuDetails = inv.getSkuDetails(productID);

					if (skuDetails != null)
					{
						HLDebug.Log(HLDebug.TAG_BILLING, "Found item - " + productID);
						// put on an existing key is not a structural change, so updating the map
						// during this iteration is allowed.
						m_productCodeList.put(productID, ProductStateCode.Done);
						m_productList.put(productID, skuDetails);

						UnityPlayer.UnitySendMessage(TokenMap.UNITY_PLUGIN_NAME, "OnStoreProductStateChanged", productID);
					}
				}

				m_ASyncHandlerState = ASyncHandlerState.STATE_INACTIVE;
				RestoreTransactions();
			}
		}
	};

	/**
	 * Reports each owned SKU to Unity as a success (purchase state 0) or as a failure with error
	 * code 1, then sends "1\n" plus the owned count; a failed restore sends "0\n0".
	 */
	HLBillingHelper.RestorePurchaseListener m_restoreInventoryListener = new HLBillingHelper.RestorePurchaseListener()
	{
		@Override	
		public void onRestorePurchases(HLBillingResult result, Inventory inventory)
		{
			HLDebug.Log(HLDebug.TAG_BILLING, "Restore purchases finished.");

			if (result.isFailure())
			{
				HLDebug.Log(HLDebug.TAG_BILLING, "Failed to restore inventory: " + result);
				UnityPlayer.UnitySendMessage(TokenMap.UNITY_PLUGIN_NAME, "OnStoreRestoreComplete", "0\n0");
			}
			else
			{
				HLDebug.Log(HLDebug.TAG_BILLING, "Restore purchases was successful.");

				List<String> ownedSkus = inventory.getAllOwnedSkus();
				for (String sku : ownedSkus)
				{
					final Purchase purchase = inventory.getPurchase(sku);

					// The token is used only in the failure message; null becomes empty so the
					// message does not carry the text "null".
					String purchaseRecordToken = purchase.getCallbackData();	

					if(purchaseRecordToken == null)
					{
						purchaseRecordToken = "";
					}

					HLDebug.Log(HLDebug.TAG_BILLING, "Restore:" + purchase.getSku());

					if(purchase.getPurchaseState() == 0)
					{
						HLDebug.Log(HLDebug.TAG_BILLING, "Restore: success");
						PaymentSuccess(purchase, 1, ProvideContentSource.RestoredPurchase);
					}
					else
					{
						HLDebug.Log(HLDebug.TAG_BILLING, "Restore: fail");
						PaymentFailed(purchase.getSku(), ProvideContentSource.RestoredPurchase, 1, 1, purchaseRecordToken);
					}
				}
				
			// Sent after all per-item messages, so Unity receives every success or failure before
			// the completion count.
			final String transactionStr = "1\n" + ownedSkus.size();
			UnityPlayer.UnitySendMessage(TokenMap.UNITY_PLUGIN_NAME, "OnStoreRestoreComplete", transactionStr);
			
			// Nothing owned, so clear pending records.
				if(ownedSkus.size() == 0)
				{
					HLBillingRecordList.ClearPendingPayment();
				}
			}
		}
	};
}
