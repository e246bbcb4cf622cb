/*
 * Parses one product listing's JSON into fields exposed through getters, and derives a currency
 * code and a plain numeric price string from it. The constructor reads each field with optString,
 * so missing keys become empty strings. When the currency code is absent, it falls back to the
 * default locale's currency, then passes the display price to GetNumericalValue. That method
 * either strips every non-digit and reinserts a decimal point according to the currency's fraction
 * digits, or, when no currency resolves, takes the first number a regex finds and formats it to
 * two decimals.
 */
package com.calvotor.kingdomconquest3.store.playutils;

import com.calvotor.kingdomconquest3.HLDebug;

import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails
{
    final String mItemType;
    final String mSku;
    final String mType;
    final String mPrice;
    final String mTitle;
    final String mDescription;
    String mCurrencyCode;
    /**
     * Keeps its initial "0.00" when the constructor returns early because neither the JSON nor the
     * default locale gives a currency.
     */
    String mNumericalPrice;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        // The single-argument form treats the listing as item type "inapp".
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
    {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");

        // Optimistically fetch locale information from the JSON
        mCurrencyCode = o.optString("price_currency_code");

        // Provided the JSON copy failed, optimistically try to have Android figure out the currency code.
        mNumericalPrice = "0.00";

        // optString yields an empty string for a missing key, which is the case caught here.
        if( "".equals(mCurrencyCode) )
        {
            HLDebug.Log(HLDebug.TAG_BILLING, "Failed to pull currency code from JSON, trying to fetch from locale.");
            try
            {
                // Finds the ISO 4217 compliant code for the default locale.
                Currency currency = Currency.getInstance (Locale.getDefault());
                if( currency != null )
                {
                    mCurrencyCode = currency.getCurrencyCode();
                }
            }
            catch( IllegalArgumentException exception )
            {
                HLDebug.Log(HLDebug.TAG_BILLING, "Unable to get currency for default Locale.");
                // Leaves mCurrencyCode empty and mNumericalPrice at "0.00", skipping price
                // parsing.
                return;
            }
        }

        mNumericalPrice = GetNumericalValue( mPrice );
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getCurrencyCode() { return mCurrencyCode; }
    public String getNumericalPrice() { return mNumericalPrice; }

    @Override
    public String toString()
    {
        // Includes the raw JSON the object was built from.
        return "SkuDetails:" + mJson;
    }


    private String GetNumericalValue( String priceString )
    {
        // Determine currency
        Currency currency = null;

        // Get currency code.
        try
        {
            // Try to parse currency code
            currency = Currency.getInstance(mCurrencyCode);
        }
        catch( Exception e )
        {
            // An empty or unknown code makes Currency.getInstance throw, so the default locale's
            // currency is tried next; if that also fails, currency stays null and the regex branch
            // below runs.
            HLDebug.Log(HLDebug.TAG_BILLING, "Can't fetch currency via code, trying to use Locale - " + e.getMessage() );
            try
            {
                // Finds the ISO 4217 compliant code for the default locale.
                currency = Currency.getInstance ( Locale.getDefault() );
            }
            catch( Exception ex )
            {
                HLDebug.Log(HLDebug.TAG_BILLING, "This failed too, using a regex - " + ex.getMessage() );
            }
        }

        // If we can get a currency code.
        String clean = priceString;

        if( currency != null )
        {
            try
            {
                // Strip all non-digits
                clean = clean.replaceAll("\\D+", "");

                // Extract decimal values
                int decimalPlaces = currency.getDefaultFractionDigits();
                int length = clean.length();
                // Example: "$1,234.56" with a two-digit currency becomes the digits "123456",
                // length 6, so the point goes at index 4, giving "1234.56"; a zero-digit currency,
                // or a digit count not above the fraction digits, leaves the digit string without
                // a point.
                if( decimalPlaces > 0 && length > decimalPlaces )
                {
                    int indexToInsert = length - decimalPlaces;
                    clean = clean.substring(0, indexToInsert) + "." + clean.substring(indexToInsert, length);
                }

                // Log
                HLDebug.Log(HLDebug.TAG_BILLING, "Converted (" + priceString + ") to (" + clean + ")");
            }
            catch( Exception e )
            {
                HLDebug.Log(HLDebug.TAG_BILLING, "Failed to convert to numerical price value.");
            }
        }
        else
        {
            // If the pattern finds no number, clean stays the original price string; a failed
            // parse in the catch also restores it.
            try
            {
                // Use a regex to extract currency data
                Pattern p = Pattern.compile( "[-]?[0-9]*\\.?,?[0-9]+" );
                // Example: "1,99 €" matches "1,99", the comma becomes a point, and "%.2f" formats
                // it as 1.99 in the default locale's notation.
                Matcher m = p.matcher( clean );

                // If we have a result.
                if( m.find() )
                {
                    // Take the matched number.
                    clean = m.group();

                    // Treat commas as decimal separators before parsing.
                    clean = clean.replace(',', '.');

                    // Parse and reformat
                    clean = String.format("%.2f", Float.valueOf( clean ) );
                }
            }
            catch( Exception e )
            {
                HLDebug.Log(HLDebug.TAG_BILLING, "Completely failed to convert price.");
                clean = priceString;
            }
        }

        return clean;
    }
}
