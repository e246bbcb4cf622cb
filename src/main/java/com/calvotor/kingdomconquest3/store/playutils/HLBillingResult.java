package com.calvotor.kingdomconquest3.store.playutils;

/**
 * The outcome of a billing operation: a Play billing response code (0 is OK) or one of the
 * helper's own negative codes, with a message for the logs.
 */
public class HLBillingResult
{
    final int mResponse;
    final String mMessage;

    public HLBillingResult(int response, String message)
    {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == HLBillingHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString()
    {
        return "HLBillingResult: " + mMessage + " (response " + mResponse + ")";
    }
}
