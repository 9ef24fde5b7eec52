package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for Google Play services' client: connecting signs the player in, disconnecting signs out.
 */
public class GoogleApiClient
{
    private boolean mConnected;

    public void connect()
    {
        mConnected = true;
    }

    public void disconnect()
    {
        mConnected = false;
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    public static class Builder
    {
        public Builder(Context context)
        {
        }

        public Builder addApi(Object api)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient();
        }
    }
}
