/*
 * Wraps the Play Store's in-app billing service for managed products. startSetup binds the service
 * and records in mSetupDone whether billing is supported; the other requests then call the bound
 * mService directly and report through a listener. A purchase spans two calls: LaunchPurchaseFlow
 * stores the request ID and listener in shared fields and opens the store's screen, and
 * HandleActivityResult later reads and clears them before checking the returned data.
 * HandleActivityResult and RestorePurchases accept purchase JSON only when its signature verifies
 * under the RSA key given to the constructor. Failures become HLBillingResult values carrying a
 * store code or one of the helper's negative codes, while FetchSkuDetails before setup throws
 * instead.
 */
package com.calvotor.kingdomconquest3.store.playutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.calvotor.kingdomconquest3.HLDebug;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API version 3, managed "inapp" products).
 * Every listener is called on the thread that made the request.
 */
public class HLBillingHelper
{
    /**
     * Codes as the store returns them under RESPONSE_CODE; HLBillingResult.isSuccess tests for 0.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    // The helper's own codes, for failures that the store does not report.
    public static final int HELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Used by HandleActivityResult when a purchase's signature fails; RestorePurchases instead
     * skips such purchases and still reports OK.
     */
    public static final int HELPER_VERIFICATION_FAILED = -1003;

    /**
     * Passed on every service call: the billing API version and the product type, here only
     * managed in-app items.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The code given to startIntentSenderForResult, so HandleActivityResult can pick out its own
     * result among the activity's others; the caller's requestID is kept apart in
     * mPurchaseRequestID.
     */
    static final int PURCHASE_REQUEST_CODE = 10001;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(HLBillingResult result);
    }

    public interface OnFetchSkuFinishedListener
    {
        void onFetchSkuFinished(HLBillingResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(int requestID, HLBillingResult result, Purchase purchase);
    }

    public interface RestorePurchaseListener
    {
        void onRestorePurchases(HLBillingResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, HLBillingResult result);
    }

    final Context mContext;
    final String mBase64PublicKey;
    /**
     * Set and cleared by the service connection; null before it connects or after a disconnect,
     * which checkService reports as billing unavailable.
     */
    IInAppBillingService mService;
    /**
     * True only after isBillingSupported answered OK; FetchSkuDetails refuses to run otherwise.
     */
    boolean mSetupDone = false;
    /**
     * These two hold the one purchase in flight between LaunchPurchaseFlow and
     * HandleActivityResult; a second launch overwrites them, so only the latest listener hears a
     * result.
     */
    int mPurchaseRequestID;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public HLBillingHelper(Context context, String base64PublicKey)
    {
        mContext = context;
        mBase64PublicKey = base64PublicKey;
    }

    /**
     * Binds to the store's service. The listener hears OK only when the service supports
     * in-app billing; a failed bind or a missing service gives billing unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // The system calls this connection later, so the listener's answer arrives after
        // startSetup returns, unless bindService fails at once.
        ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // Starts as unavailable so a null binder or a throwing isBillingSupported ends as
                // failure; the raw code goes into the message, e.g. a store answer of 3 reads
                // "Billing unavailable (response 3).".
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                mService = (service == null) ? null : IInAppBillingService.Stub.asInterface(service);
                try
                {
                    if (mService != null)
                    {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                }
                catch (Exception e)
                {
                    HLDebug.LogError(HLDebug.TAG_BILLING, "isBillingSupported failed " + e);
                }
                // Only exact OK enables the other requests; any other store code reaches the
                // listener as BILLING_UNAVAILABLE rather than as itself.
                mSetupDone = (response == BILLING_RESPONSE_RESULT_OK);
                listener.onIabSetupFinished(mSetupDone
                    ? new HLBillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                    : new HLBillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable (response " + response + ")."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Requests that need the service fail again until onServiceConnected runs another
                // time.
                mService = null;
                mSetupDone = false;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // A false return means no connection will arrive, so the listener is answered here; on
        // true it is answered from onServiceConnected.
        if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE))
        {
            listener.onIabSetupFinished(new HLBillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * @throws IllegalStateException while setup has not succeeded.
     */
    public void FetchSkuDetails(List<String> skus, OnFetchSkuFinishedListener listener)
    {
        // Unlike the other requests, this one throws instead of reporting through the listener.
        if (!mSetupDone)
        {
            throw new IllegalStateException("Billing helper is not set up.");
        }

        Inventory inv = new Inventory();
        HLBillingResult result;
        try
        {
            Bundle query = new Bundle();
            // Copied into an ArrayList because putStringArrayList takes only that type.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            // A non-OK code jumps to the HLBillingException catch, so the listener gets the
            // store's own code.
            checkResponse(details.getInt("RESPONSE_CODE"), "Error fetching SKU details");
            for (String json : details.getStringArrayList("DETAILS_LIST"))
            {
                // Each JSON entry becomes a SkuDetails keyed by its SKU; a later entry with the
                // same SKU replaces the earlier one.
                inv.addSkuDetails(new SkuDetails(json));
            }
            result = new HLBillingResult(BILLING_RESPONSE_RESULT_OK, "SKU details fetched.");
        }
        catch (HLBillingException e)
        {
            result = e.getResult();
        }
        catch (Exception e)
        {
            // Any other exception, from the service call or the loop, maps to the helper's own
            // code -1001.
            result = new HLBillingResult(HELPER_REMOTE_EXCEPTION, "Error fetching SKU details: " + e);
        }
        // The listener always runs, with whatever details were added before a failure.
        listener.onFetchSkuFinished(result, inv);
    }

    /**
     * Opens the store's purchase screen with extraData as the developer payload. Its answer
     * arrives through HandleActivityResult. Returns false, after telling the listener, when the
     * screen cannot be opened.
     */
    public boolean LaunchPurchaseFlow(Activity act, String sku, int requestID, String extraData, OnIabPurchaseFinishedListener listener)
    {
        try
        {
            checkService();
            // extraData travels as the developer payload and comes back inside the purchase JSON,
            // where Purchase reads it into its callback data.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            checkResponse(buyIntentBundle.getInt("RESPONSE_CODE"), "Unable to buy " + sku);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Recorded just before the screen opens so HandleActivityResult can find them when the
            // answer comes back.
            mPurchaseRequestID = requestID;
            mPurchaseListener = listener;
            // The answer goes to the activity's onActivityResult, whose code has to pass it to
            // HandleActivityResult for the listener to hear anything.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
            return true;
        }
        catch (HLBillingException e)
        {
            listener.onIabPurchaseFinished(requestID, e.getResult(), null);
        }
        catch (Exception e)
        {
            // Clears the stored listener in case the failure came after it was set, e.g. when
            // startIntentSenderForResult throws.
            EndPurchase();
            listener.onIabPurchaseFinished(requestID, new HLBillingResult(HELPER_REMOTE_EXCEPTION, "Failed to launch purchase flow: " + e), null);
        }
        return false;
    }

    /**
     * Takes the purchase screen's answer. Returns false when the request code is not the
     * helper's. The purchase is only accepted when its signature verifies against the key.
     */
    public boolean HandleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != PURCHASE_REQUEST_CODE)
        {
            return false;
        }

        // Copied before EndPurchase clears the fields, so the purchase has ended by the time the
        // listener runs, and a purchase the listener starts keeps its own fields.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        int requestID = mPurchaseRequestID;
        EndPurchase();
        // A result with the helper's request code but no listener is still claimed by returning
        // true, yet no one is told.
        if (listener == null)
        {
            HLDebug.LogError(HLDebug.TAG_BILLING, "Purchase result with no purchase in flight.");
            return true;
        }

        // A missing intent counts as an error; an intent without RESPONSE_CODE counts as OK,
        // leaving resultCode to decide.
        int response = (data == null) ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        HLBillingResult result;
        Purchase purchase = null;
        // Both must agree: RESULT_OK with, say, store code 7 falls to the last branch and keeps 7.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
        {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Missing extras reach verifyPurchase as null, which fails there and is reported as
            // -1003.
            if (!verifyPurchase(purchaseData, signature))
            {
                result = new HLBillingResult(HELPER_VERIFICATION_FAILED, "Signature verification failed.");
            }
            else
            {
                try
                {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new HLBillingResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
                }
                catch (Exception e)
                {
                    // Verified data that is not valid JSON still fails, with purchase left null.
                    result = new HLBillingResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data.");
                }
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            // A cancel is reported as the user's even when the store sent an error code with it.
            result = new HLBillingResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User cancelled.");
        }
        else
        {
            // A store code of OK is turned into 6 so this branch never reports success, e.g.
            // resultCode 2 with no RESPONSE_CODE gives 6.
            result = new HLBillingResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response, "Purchase failed (result " + resultCode + ").");
        }
        // purchase is non-null only on the success path.
        listener.onIabPurchaseFinished(requestID, result, purchase);
        return true;
    }

    /**
     * Forgets the listener so a late or repeated answer is ignored; mPurchaseRequestID is read
     * only together with the listener.
     */
    public void EndPurchase()
    {
        mPurchaseListener = null;
    }

    /**
     * Reads every owned purchase, page by page, keeping those whose signatures verify.
     */
    public void RestorePurchases(RestorePurchaseListener listener)
    {
        Inventory inv = new Inventory();
        HLBillingResult result;
        try
        {
            checkService();
            // A null token asks for the first page; each page's token asks for the next, and a
            // missing or empty one ends the loop.
            String continuationToken = null;
            do
            {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                checkResponse(owned.getInt("RESPONSE_CODE"), "Error reading purchases");
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are read in step: entry i of the data list pairs with entry i of
                // the signature list.
                for (int i = 0; i < dataList.size(); i++)
                {
                    if (verifyPurchase(dataList.get(i), signatureList.get(i)))
                    {
                        // Keyed by SKU in the inventory, so two owned purchases with one SKU keep
                        // only the later.
                        inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
                    }
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            }
            while (continuationToken != null && !continuationToken.isEmpty());
            result = new HLBillingResult(BILLING_RESPONSE_RESULT_OK, "Purchases restored.");
        }
        catch (HLBillingException e)
        {
            // A non-OK page stops the loop; purchases from earlier pages stay in the inventory the
            // listener receives.
            result = e.getResult();
        }
        catch (Exception e)
        {
            // Also covers purchase JSON that fails to parse in Purchase.
            result = new HLBillingResult(HELPER_REMOTE_EXCEPTION, "Error reading purchases: " + e);
        }
        listener.onRestorePurchases(result, inv);
    }

    /**
     * Calls the service on the calling thread and passes its code through unchanged, so 0 means
     * consumed; a null mService ends in the catch as -1001.
     */
    public void ConsumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
    {
        HLBillingResult result;
        try
        {
            // The purchase token, not the order ID, names what to consume.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            result = new HLBillingResult(response, "Consume " + purchase.getSku());
        }
        catch (Exception e)
        {
            result = new HLBillingResult(HELPER_REMOTE_EXCEPTION, "Error consuming " + purchase.getSku() + ": " + e);
        }
        listener.onConsumeFinished(purchase, result);
    }

    /**
     * Lets a missing service become BILLING_UNAVAILABLE inside a request's own catch instead of a
     * NullPointerException.
     */
    private void checkService() throws HLBillingException
    {
        if (mService == null)
        {
            throw new HLBillingException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
        }
    }

    /**
     * Turns a non-OK code into an exception so one catch per request builds the result from the
     * store's code.
     */
    private static void checkResponse(int response, String message) throws HLBillingException
    {
        if (response != BILLING_RESPONSE_RESULT_OK)
        {
            throw new HLBillingException(response, message);
        }
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the
     * Base64 X.509 public key.
     */
    boolean verifyPurchase(String signedData, String signature)
    {
        try
        {
            // The key is decoded and parsed on every call; a bad key, bad Base64 or null input
            // throws and counts as not verified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mBase64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON text, so the string must
            // arrive unchanged.
            sig.update(signedData.getBytes(Charset.forName("UTF-8")));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            HLDebug.LogError(HLDebug.TAG_BILLING, "Purchase signature not verified: " + e);
            return false;
        }
    }
}
