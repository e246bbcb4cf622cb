/*
 * Stand-in for the Play Store's billing service. A run or test registers it with Robolectric as
 * the service bound by com.android.vending.billing.InAppBillingService.BIND and adds products to
 * its catalogue. It answers as for a user who has paid for nothing: getPurchases is empty,
 * consumePurchase says the item is not owned, and its purchase screen is answered by the run.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub
{
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PURCHASE_SCREEN_ACTION = "com.android.vending.billing.PURCHASE";

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context m_context;
	private final Map<String, String> m_catalogue = new HashMap<String, String>();

	public BillingServiceStandIn(Context context)
	{
		m_context = context;
	}

	public void AddProduct(String sku, String price, String currencyCode, String title, String description) throws JSONException
	{
		JSONObject details = new JSONObject();
		details.put("productId", sku);
		details.put("type", "inapp");
		details.put("price", price);
		details.put("price_currency_code", currencyCode);
		details.put("title", title);
		details.put("description", description);
		m_catalogue.put(sku, details.toString());
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Here only "inapp" with API 3 or later is supported. The Play Store's service also
		// accepts "subs" where subscriptions are available.
		return (apiVersion >= 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle answer = new Bundle();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if(skus == null)
		{
			answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		for(String sku : skus)
		{
			if(m_catalogue.containsKey(sku))
			{
				details.add(m_catalogue.get(sku));
			}
		}
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle answer = new Bundle();
		if(!m_catalogue.containsKey(sku))
		{
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return answer;
		}
		Intent screen = new Intent(PURCHASE_SCREEN_ACTION).setPackage("com.android.vending")
			.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return RESULT_ITEM_NOT_OWNED;
	}
}
