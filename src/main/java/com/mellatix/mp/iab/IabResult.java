package com.mellatix.mp.iab;

/**
 * The outcome of a billing call: the billing service's response code (0 is OK) or one of IabHelper's own, with a message.
 */
public class IabResult
{
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess()
    {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return mMessage + " (response " + mResponse + ")";
    }
}
