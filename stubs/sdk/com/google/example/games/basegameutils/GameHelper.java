/*
 * Stand-in for the Play Games sign-in helper: not the real library; a plain stand-in for the
 * sign-in service, with no account screens. onStart signs in silently only when the player signed
 * in before and did not sign out (remembered in the app's preferences); beginUserInitiatedSignIn
 * signs in at once; signOut and onStop disconnect.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper
{
    public interface GameHelperListener
    {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    private static final String PREFS = "GameHelper";
    private static final String KEY_SIGNED_IN = "signed_in";

    private Activity mActivity;
    private final GoogleApiClient mClient = new GoogleApiClient();
    private GameHelperListener mListener = null;
    private String mSignInError = null;
    private boolean mDebugLog = false;

    // clientsToUse picks the client APIs; this stand-in serves games only
    public GameHelper( Activity activity, int clientsToUse )
    {
        mActivity = activity;
    }

    public void enableDebugLog( boolean enabled )
    {
        mDebugLog = enabled;
    }

    public void setup( GameHelperListener listener )
    {
        mListener = listener;
    }

    private SharedPreferences prefs()
    {
        return mActivity.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
    }

    private void debugLog( String message )
    {
        if ( mDebugLog )
        {
            Log.d( "GameHelper", message );
        }
    }

    // Connects: silent sign-in only for a player who signed in before and did not sign out
    public void onStart( Activity activity )
    {
        mActivity = activity;
        if ( prefs().getBoolean( KEY_SIGNED_IN, false ) )
        {
            signedIn();
        }
        else
        {
            mSignInError = "SIGN_IN_REQUIRED";
            debugLog( "silent sign-in failed: " + mSignInError );
            mListener.onSignInFailed();
        }
    }

    public void onStop()
    {
        mClient.disconnect();
    }

    // No sign-in screens are started, so there is no result to handle
    public void onActivityResult( int requestCode, int responseCode, Intent intent )
    {
    }

    public boolean isSignedIn()
    {
        return mClient.isConnected();
    }

    public String getSignInError()
    {
        return mSignInError;
    }

    public void beginUserInitiatedSignIn()
    {
        prefs().edit().putBoolean( KEY_SIGNED_IN, true ).apply();
        signedIn();
    }

    private void signedIn()
    {
        mClient.connect();
        mSignInError = null;
        debugLog( "signed in" );
        mListener.onSignInSucceeded();
    }

    public void signOut()
    {
        prefs().edit().putBoolean( KEY_SIGNED_IN, false ).apply();
        mClient.disconnect();
    }

    public GoogleApiClient getApiClient()
    {
        return mClient;
    }

    public Dialog makeSimpleDialog( String text )
    {
        return new AlertDialog.Builder( mActivity ).setMessage( text ).setNeutralButton( android.R.string.ok, null ).create();
    }

    public Dialog makeSimpleDialog( String title, String text )
    {
        return new AlertDialog.Builder( mActivity ).setTitle( title ).setMessage( text ).setNeutralButton( android.R.string.ok, null ).create();
    }
}
