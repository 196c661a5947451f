/*
 * Stand-in for the Mobile Ads SDK's DFP ad request: not the real SDK. Like AdRequest, it carries
 * what its Builder was given.
 */
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.NetworkExtras;

public class PublisherAdRequest extends AdRequest
{
    public static class Builder
    {
        private final PublisherAdRequest mRequest = new PublisherAdRequest();

        public Builder addNetworkExtras(NetworkExtras extras) { mRequest.mExtras = extras; return this; }

        public Builder tagForChildDirectedTreatment(boolean childDirected) { mRequest.mChildDirected = childDirected; return this; }

        public PublisherAdRequest build() { return mRequest; }
    }
}
