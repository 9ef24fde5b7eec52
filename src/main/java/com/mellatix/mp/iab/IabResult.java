package com.mellatix.mp.iab;

/**
 * The outcome of a billing call: the billing service's response code (0 is OK) or one of IabHelper's own.
 */
public class IabResult
{
    private final int mResponse;

    public IabResult(int response)
    {
        mResponse = response;
    }

    public boolean isSuccess()
    {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }
}
