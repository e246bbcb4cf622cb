package com.calvotor.kingdomconquest3.store.playutils;

import android.util.Base64;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reported it, with the signature of its JSON.
 */
public class Purchase
{
    final String mItemType;
    final String mOrderId;
    final String mSku;
    final long mPurchaseTime;
    final int mPurchaseState;
    final String mToken;
    final String mOriginalJson;
    final String mSignature;
    /**
     * Starts as the developer payload; HLBillingService replaces it with the purchase record token.
     */
    String mCallbackData;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mCallbackData = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    public String getOrderId() { return mOrderId; }
    public String getToken() { return mToken; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getSignature() { return mSignature; }
    public String getCallbackData() { return mCallbackData; }
    public void setCallbackData(String callbackData) { mCallbackData = callbackData; }

    /**
     * The original JSON in Base64 on one line, so it fits a newline-separated Unity message.
     */
    public String getBase64Purchase()
    {
        return Base64.encodeToString(mOriginalJson.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    @Override
    public String toString()
    {
        return "Purchase(type:" + mItemType + "):" + mOriginalJson;
    }
}
