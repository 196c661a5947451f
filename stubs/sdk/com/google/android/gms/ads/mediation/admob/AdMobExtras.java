/*
 * Stand-in for the Mobile Ads SDK's AdMob extras: not the real SDK; it holds the extras bundle
 * that a request carries.
 */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.NetworkExtras;

public class AdMobExtras implements NetworkExtras
{
    private final Bundle mExtras;

    public AdMobExtras(Bundle extras) { mExtras = extras; }
}
