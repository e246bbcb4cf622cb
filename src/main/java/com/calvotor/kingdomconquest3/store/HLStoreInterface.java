/*
 * Static bridge between the Unity game and one billing service. Each static call from the game is
 * logged and forwarded to the HLBillingService held in s_billingService, while purchase records
 * live in HLBillingRecordList. SetBillingService must run before Start, Update, GetProductInfo,
 * StoreReset, RequestPayment, RestorePurchases or EndPurchaseFlow, because each of these
 * dereferences that field. GetProductInfo caches the queried SKU details, which the price,
 * currency, name and description getters then read. A payment goes from RequestPayment, which
 * records a pending payment under a token, to EndPurchaseFlow, which completes that record and
 * consumes the purchase on the UI thread.
 */
package com.calvotor.kingdomconquest3.store;

import com.calvotor.kingdomconquest3.ActivityGame;
import com.calvotor.kingdomconquest3.HLDebug;
import com.calvotor.kingdomconquest3.TokenMap;
import com.calvotor.kingdomconquest3.store.playutils.Purchase;
import com.calvotor.kingdomconquest3.store.playutils.SkuDetails;
import com.unity3d.player.UnityPlayer;

public class HLStoreInterface
{
    /**
     * Set on every GetProductInfo call to whatever GetSKUDetails returned; when that is null, each
     * GetProductInfo getter below returns an empty string.
     */
    private static SkuDetails s_lastProductQuery;
    private static HLBillingService s_billingService = null;

    public static void Initialise()
    {
        // Load in any purchase records we have not yet processed
        HLBillingRecordList.Load();

        HLDebug.Log(HLDebug.TAG_BILLING, "HLStoreInterface Initialise");
        // Sent only after the saved purchase records have been loaded into memory.
        UnityPlayer.UnitySendMessage(TokenMap.UNITY_PLUGIN_NAME, "OnStoreInitialised", "");
    }

    public static void Start()
    {
        HLDebug.Log(HLDebug.TAG_BILLING, "HLStoreInterface Start");
        s_billingService.RequestInventorySync();
        s_billingService.Update();
    }

    public static void Update()
    {
        s_billingService.Update();
    }

    public static int GetProductInfo(String productID)
    {
        HLDebug.Log(HLDebug.TAG_BILLING, "GetProductInfo(" + productID + ")");
        HLBillingService.ProductStateCode productState = s_billingService.RequestProductInfo( productID );
        s_lastProductQuery = s_billingService.GetSKUDetails(productID);
        // The caller receives the enum ordinal, so its numbering must follow the declaration order
        // of ProductStateCode.
        return productState.ordinal();
    }

    public static String GetProductInfoPrice()
    {
        HLDebug.Log(HLDebug.TAG_BILLING, "GetProductInfoPrice()");
        return s_lastProductQuery != null ? s_lastProductQuery.getPrice() : "";
    }

    public static String GetProductInfoPriceClean()
    {
        HLDebug.Log(HLDebug.TAG_BILLING, "GetProductInfoPriceClean()");
        return s_lastProductQuery != null ? s_lastProductQuery.getNumericalPrice() : "";
    }

    public static String GetProductInfoCurrencyCode()
    {
        HLDebug.Log(HLDebug.TAG_BILLING, "GetProductInfoCurrencyCode()");
        return s_lastProductQuery != null ? s_lastProductQuery.getCurrencyCode() : "";
    }

    public static String GetProductInfoName()
    {
        HLDebug.Log(HLDebug.TAG_BILLING, "GetProductInfoName()");
        return s_lastProductQuery != null ? s_lastProductQuery.getTitle() : "";
    }

    public static String GetProductInfoDesc()
    {
        HLDebug.Log(HLDebug.TAG_BILLING, "GetProductInfoDesc()");
        return s_lastProductQuery != null ?  s_lastProductQuery.getDescription() : "";
    }

    public static void StoreReset()
    {
        HLDebug.Log(HLDebug.TAG_BILLING, "StoreReset()");
        // Reset our previous product data.
        s_billingService.ResetProductInfo();
    }

    public static boolean RequestPayment(String productId, int quantity, String purchaseRecordToken)
    {
        HLDebug.Log(HLDebug.TAG_BILLING, "RequestPayment(" + productId + ", " + quantity + ", " + purchaseRecordToken + ")");
        // The pending record keyed by the token is created before the purchase request, so
        // EndPurchaseFlow and IsPurchaseInProgress can find it by that token.
        HLBillingRecordList.CreatePendingPayment( purchaseRecordToken, productId );
        return s_billingService.RequestPurchase( productId, purchaseRecordToken );
    }

    public static void RestorePurchases()
    {
        s_billingService.RestoreTransactions();
    }

    public static void DirectPaymentResult(String productID, boolean result)
    {
        // Only logs; no record or service state changes.
        HLDebug.Log(HLDebug.TAG_BILLING, "DirectPaymentResult(" + productID + ", " + result + ")");
    }

    public static void SetBillingService( HLBillingService billingService )
    {
        s_billingService = billingService;

        // Registering the service at once triggers an inventory sync and an update, the same pair
        // of calls Start makes.
        s_billingService.RequestInventorySync();
        s_billingService.Update();
    }

    public static void EndPurchaseFlow( String purchaseRecordToken, String transactionId )
    {
        HLDebug.Log(HLDebug.TAG_BILLING, "EndPurchaseFlow(" + purchaseRecordToken + ", " + transactionId + ")" );

        // Verify the application has a record of requesting this purchase.  Fetch the related data.
        final Purchase purchase = HLBillingRecordList.CompletePayment(purchaseRecordToken, transactionId );

        // If this is a valid, in-progress transaction.
        if( purchase != null )
        {
            // Finally, consume the retail product.
            ActivityGame.GetActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    HLDebug.Log(HLDebug.TAG_BILLING, "ConsumePurchase(" + purchase + ")");
                    // Runs on the activity's UI thread rather than the caller's thread; purchase
                    // is final so the anonymous class can capture it.
                    s_billingService.ConsumePurchase( purchase );
                }
            });
        }
        else
        {
            // A null from CompletePayment means no record matched the token, so nothing is
            // consumed.
            HLDebug.Log(HLDebug.TAG_BILLING, "Couldn't find a resident purchase record.");
        }
    }

    public static boolean IsPurchaseInProgress( String purchaseRecordToken, String productId )
    {
        return HLBillingRecordList.IsPurchaseInProgress( purchaseRecordToken, productId );
    }
}
