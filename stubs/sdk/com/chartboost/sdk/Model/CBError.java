/*
 * Stand-in for the Chartboost SDK's error types: not the real SDK. CBImpressionError holds the two
 * reasons the stand-in Chartboost fails an interstitial; it records no clicks, so CBClickError is
 * empty.
 */
package com.chartboost.sdk.Model;

public class CBError
{
    public enum CBImpressionError { SESSION_NOT_STARTED, INTERNET_UNAVAILABLE }

    public enum CBClickError { }
}
