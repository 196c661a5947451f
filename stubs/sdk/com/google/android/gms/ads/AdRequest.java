/*
 * Stand-in for the Mobile Ads SDK's ad request: not the real SDK. A request carries the network
 * extras and child-directed flag given to its Builder; no ad server here reads them.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.NetworkExtras;

public class AdRequest
{
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    protected NetworkExtras mExtras;
    protected boolean mChildDirected;

    public static class Builder
    {
        private final AdRequest mRequest = new AdRequest();

        public Builder addNetworkExtras(NetworkExtras extras) { mRequest.mExtras = extras; return this; }

        public Builder tagForChildDirectedTreatment(boolean childDirected) { mRequest.mChildDirected = childDirected; return this; }

        public AdRequest build() { return mRequest; }
    }
}
