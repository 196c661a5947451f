/*
 * Receives the Twitter OAuth callback and closes straight away without showing anything. On start,
 * if the intent data URI has the callback scheme, the oauth_verifier query value is passed to a
 * static CompleteLogin on the class "wwTwitterUtil", looked up by reflection. Otherwise that
 * class's LoginFailed is called. Reflection errors are only logged, and the activity finishes on
 * every path.
 */
package com.quaravik.jetrun;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;

public class wwResolveTwitterLoginActivity extends Activity 
{
        /* Internal constants */
        private static final String wwKEY_USEROAUTHTOKEN        = "wwTWUserAccessToken";
        private static final String wwKEY_USEROAUTHSECRET             = "wwTWUserAccessSecret";
        private static final String wwKEY_CONSUMEROAUTHKEY    = "wwTWConsumerAccessToken";
        private static final String wwKEY_CONSUMEROAUTHSECRET = "wwTWConsumerAccessSecret";

        /* Configuration of Twitter Access URLs */
        public static final String wwOAUTH_REQUEST_URL          = "http://api.twitter.com/oauth/request_token";
        public static final String wwOAUTH_ACCESS_URL           = "http://api.twitter.com/oauth/access_token";

        /* Authorize (with GET request) - Direct users to Twitter */
        public static final String wwOAUTH_AUTHORIZE_URL        = "http://api.twitter.com/oauth/authorize";

        /* URL Scheme for Android alias/intent */
        public static final String wwOAUTH_CALLBACK_SCHEME      = "catapultking";

        @Override
        public void onCreate(Bundle savedInstanceState) 
        {
                super.onCreate(savedInstanceState);
        }

        /*
         * Handles the login callback and reports the result to wwTwitterUtil.
         */
        @Override
        protected void onStart() 
        {
                super.onStart();
                
                /* Fetch the URI from the intent that created this task */
                Uri uri = getIntent().getData();
                // A null URI short-circuits to the failure branch. The scheme must match exactly,
                // since equals is case-sensitive.
                if ( (uri != null) && (uri.getScheme().equals(wwOAUTH_CALLBACK_SCHEME) ) ) 
                {
                        /* If there is a Callback to parse then keep going */
                        String verifier = uri.getQueryParameter("oauth_verifier");             
                        try
                        {
                                // The class is looked up by the bare name "wwTwitterUtil", with no
                                // package prefix. If the lookup or getMethod throws, the catch
                                // only logs, so neither CompleteLogin nor LoginFailed runs, but
                                // finish() still does.
                                Class t = Class.forName( "wwTwitterUtil" );
			        Method m = t.getMethod( "CompleteLogin", String.class );
				if( m != null )
				{
                                        // The receiver is null because the method is static.
                                        // verifier is null when the URI has no oauth_verifier
                                        // parameter, and it is passed on unchanged.
                                        m.invoke( null, verifier );
                                }
                        }
                        catch( Exception ex )
			{
				Log.d( "wwTRACE", "wwResolveTwitterLoginActivity CompleteLogin - error with exception " + ex);
			}
                }
                else 
                {
                        try
                        {
                                Class t = Class.forName( "wwTwitterUtil" );
			        Method m = t.getMethod( "LoginFailed" );
				if( m != null )
				{
                                        m.invoke( null );
                                }
                        }
                        catch( Exception ex )
			{
				Log.d( "wwTRACE", "wwResolveTwitterLoginActivity LoginFailed - error with exception " + ex);
			}
                }

                // Called on both branches, so this activity always closes right after delivering
                // the result.
                finish();
        }
}
