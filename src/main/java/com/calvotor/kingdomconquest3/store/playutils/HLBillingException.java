/*
 * Checked exception wrapping an HLBillingResult: the int-and-message constructors build one, and
 * every path ends in the constructor that hands the result's message and an optional, possibly
 * null, cause to Exception.
 */
package com.calvotor.kingdomconquest3.store.playutils;

public class HLBillingException extends Exception
{
    private static final long serialVersionUID = 1L;	// Expected by serialization
    HLBillingResult			mResult;

    public HLBillingException(HLBillingResult r)
    {
        this(r, null);
    }

    public HLBillingException(int response, String message)
    {
        this(new HLBillingResult(response, message));
    }

    public HLBillingException(HLBillingResult r, Exception cause)
    {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public HLBillingException(int response, String message, Exception cause)
    {
        this(new HLBillingResult(response, message), cause);
    }

    // Returns the object's BillingResult
    public HLBillingResult	getResult() { return mResult; }
}
