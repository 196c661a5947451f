/*
 * Stand-in for the Mobile Ads SDK's network-extras type: not the real SDK.
 */
package com.google.android.gms.ads.mediation;

public interface NetworkExtras
{
}
