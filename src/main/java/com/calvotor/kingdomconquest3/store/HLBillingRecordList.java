/*
 * Keeps the billing records that link a store purchase request to its completion, in static state
 * shared by all callers. Pending payments (a request token plus a product ID) are stored as JSON
 * in the game's shared preferences and reloaded by Load. Resident purchases (completed or failed
 * results keyed by transaction ID) live only in memory and start empty after each Load.
 * CompletePayment pairs the two: it takes the resident record for a transaction ID, then drops one
 * pending record that matches the token or that record's product. Load must run before the add,
 * create and clear methods, which use the lists directly.
 */
package com.calvotor.kingdomconquest3.store;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvotor.kingdomconquest3.ActivityGame;
import com.calvotor.kingdomconquest3.HLDebug;
import com.calvotor.kingdomconquest3.store.playutils.Purchase;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class HLBillingRecordList
{
	/**
	 * Set once by Load and never cleared, so later Load calls do nothing; Save writes only while
	 * this is true.
	 */
	private static boolean Loaded = false;
	private static final String PENDING_PAYMENTS_KEY = "pending_payments_key";

	/**
	 * The persisted list; it stays null until Load runs.
	 */
	private static ArrayList<PendingPayment> pendingPaymentsList = null;
	/**
	 * Held in memory only and never written to preferences, so its records are lost when the
	 * process ends.
	 */
	private static ArrayList<ResidentPurchase> residentPurchaseList = null;
	
	public static void Load()
	{
		HLDebug.Log(HLDebug.TAG_BILLING, "Load - " + Loaded);

		if (!Loaded)
		{
			SharedPreferences prefs = ActivityGame.GetPreferences();
			Gson json = new Gson();

			if (prefs.contains(PENDING_PAYMENTS_KEY))
			{
				// Stays "fail" only if reading the preference throws, so the log below shows that
				// no text was read.
				String tempDecode = "fail";
				try
				{
					tempDecode = prefs.getString(PENDING_PAYMENTS_KEY, "");
					Type type = new TypeToken<ArrayList<PendingPayment>>() {}.getType();
					// Gson yields null for empty text and throws on malformed JSON; both cases
					// fall through to the empty list below.
					pendingPaymentsList = json.fromJson(tempDecode, type);
				}
				catch (Exception e)
				{
					HLDebug.LogError(HLDebug.TAG_BILLING, "Error " + e);
				}

				if (pendingPaymentsList == null)
				{
					pendingPaymentsList = new ArrayList<PendingPayment>();
				}
				
				HLDebug.Log(HLDebug.TAG_BILLING, "Loaded pending payments as - " + tempDecode + " - this built - " + pendingPaymentsList.size() + " records.");
			}
			else
			{
				pendingPaymentsList = new ArrayList<PendingPayment>();
				HLDebug.Log(HLDebug.TAG_BILLING, "Nothing to load in payments.");
			}

			// Resident purchases are never restored from storage; they start empty on every load.
			residentPurchaseList = new ArrayList<ResidentPurchase>();
			Loaded = true;

			HLDebug.Log(HLDebug.TAG_BILLING, "Load done " + Loaded);
		}
	}

	public static boolean Save()
	{
		HLDebug.Log(HLDebug.TAG_BILLING, "SAVING");
		boolean result = false;

		if (Loaded)
		{
			Gson json = new Gson();
			SharedPreferences prefs = ActivityGame.GetPreferences();
			SharedPreferences.Editor editor = prefs.edit();

			String tempEncode = json.toJson(pendingPaymentsList);
			editor.putString(PENDING_PAYMENTS_KEY, tempEncode);

			HLDebug.Log(HLDebug.TAG_BILLING, "Saved pending payment records as - " + tempEncode);
			// commit writes synchronously and its boolean becomes the result; false is also
			// returned when Load has not run.
			result = editor.commit();
		}
		else
		{
			HLDebug.LogError(HLDebug.TAG_BILLING, "Saved pending payment records FAILED due to records not being loaded.");
		}
		
		return result;
	}

	/**
	 * Appends without checking for duplicates and saves at once, so the record survives a restart;
	 * expects Load to have run.
	 */
	public static void CreatePendingPayment(String purchaseRecordToken, String productId)
	{
		HLDebug.Log(HLDebug.TAG_BILLING, "Added new payment record for " + purchaseRecordToken + " : " + productId);
		PendingPayment record = new PendingPayment();
		record.productId = productId;
		record.purchaseRecordToken = purchaseRecordToken;
		pendingPaymentsList.add(record);
		Save();	
	}
	
	/**
	 * Drops every pending record and persists the empty list.
	 */
	public static void ClearPendingPayment()
	{
		pendingPaymentsList.clear();
		Save();
	}

	private static boolean IsNullOrEmpty(String str)
	{
		if(str == null || "".equals(str))
		{
			return true;
		}

		return false;
	}

	/**
	 * Loads on demand, then returns true if any pending record has the same product ID or, failing
	 * that, the same token; the first hit ends the scan.
	 */
	public static boolean IsPurchaseInProgress(String purchaseRecordToken, String productId)
	{
		if(!Loaded)
		{
			HLBillingRecordList.Load();
		}

		HLDebug.Log(HLDebug.TAG_BILLING, "IsPurchaseInProgress " + purchaseRecordToken + " - " +productId);

		boolean query = false;

		for(int i = 0; i < pendingPaymentsList.size(); i++)
		{
			PendingPayment record = pendingPaymentsList.get(i);

			// The product match is tested first, so a pending record for a product reports that
			// product in progress even for a request with a new token.
			if(record.productId != null && record.productId.equals(productId))
			{
				query = true;
				HLDebug.Log(HLDebug.TAG_BILLING, "IsPurchaseInProgress: productId : " + productId);
				break;
			}
			else if(record.purchaseRecordToken != null && record.purchaseRecordToken.equals(purchaseRecordToken))
			{
				query = true;
				HLDebug.Log(HLDebug.TAG_BILLING, "IsPurchaseInProgress: purchaseRecrodToken : " + purchaseRecordToken);
				break;
			}
		}

		if (!query)
		{
			HLDebug.Log(HLDebug.TAG_BILLING, "IsPurchaseInProgress: NONE found!");
		}

		return query;
	}

	/**
	 * Returns the stored Purchase for the transaction, or null when no resident record matches or
	 * the matching record came from a failed payment.
	 */
	public static Purchase CompletePayment(String purchaseRecordToken, String transactionId)
	{
		Purchase returnPurchase = null;
		if(!Loaded)
		{
			HLBillingRecordList.Load();
		}

		HLDebug.Log(HLDebug.TAG_BILLING, "CompletePurchase: " + purchaseRecordToken + "   transId: " + transactionId );
		// Stays empty when no resident record matches, so then only a pending record whose product
		// ID is also empty (the PendingPayment default) can match by product.
		String productToRemove = "";

		for(int i = 0; i < residentPurchaseList.size(); i++)
		{
			ResidentPurchase recordToRemove = residentPurchaseList.get(i);

			// Transaction IDs compare case-insensitively; only the first match is taken and
			// removed.
			if(!transactionId.equalsIgnoreCase(recordToRemove.transactionId))
			{
				continue;
			}

			productToRemove = recordToRemove.productId;
			returnPurchase = recordToRemove.purchase;
			residentPurchaseList.remove(recordToRemove);
			HLDebug.Log(HLDebug.TAG_BILLING, "ResidentPurchase found and removed.");
			break;
		}

		for(int i = 0; i < pendingPaymentsList.size(); i++)
		{
			PendingPayment recordToRemove = pendingPaymentsList.get(i);

			// Removes at most one pending record, matched by token or by the resident record's
			// product, and saves right away.
			if(purchaseRecordToken.equals(recordToRemove.purchaseRecordToken) || productToRemove.equals(recordToRemove.productId))
			{
				pendingPaymentsList.remove(recordToRemove);
				HLBillingRecordList.Save();
				HLDebug.Log(HLDebug.TAG_BILLING, "Pending payment found and removed.");
				break;
			}
		}
		
		return returnPurchase;
	}

	/**
	 * Memory only, with nothing saved; duplicates for one transaction ID are allowed, and
	 * CompletePayment takes the first.
	 */
	public static void AddResidentPurchaseData(String transactionId, String productId, Purchase purchase)
	{
		ResidentPurchase newRecord = new ResidentPurchase();
		newRecord.transactionId = transactionId;
		newRecord.productId = productId;
		newRecord.purchase = purchase;
	
		residentPurchaseList.add(newRecord);
	}
	
	/**
	 * Gson builds it through the no-arg constructor, so fields missing from the stored JSON keep
	 * their empty-string defaults.
	 */
	static class PendingPayment
	{
		public String purchaseRecordToken;
		public String productId;
		
		public PendingPayment()
		{
			purchaseRecordToken = "";
			productId = "";
		}
	}

	/**
	 * Links a transaction ID to its product and store Purchase; purchase is null for failed
	 * payments.
	 */
	static class ResidentPurchase
	{
		public Purchase purchase;
		public String transactionId;
		public String productId;
	}
}
