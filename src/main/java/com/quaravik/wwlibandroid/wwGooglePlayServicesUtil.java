/*
 * Wraps one static GameHelper so native game code can sign in to Google Play Games, submit
 * leaderboard scores, unlock achievements and open the achievements or leaderboard screens.
 * Startup must run first: until it creates the helper, every other method returns early or reports
 * false, so calls made before it are dropped without error. The nested listener forwards the
 * helper's sign-in callbacks to OnSignInFailed and OnSignInSucceeded, which record that an attempt
 * has finished. The host activity must forward its start, stop and activity-result events so the
 * helper can track its connection. All state is static, so there is one sign-in session per
 * process.
 */
package com.quaravik.wwlibandroid;

import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

/**
 * Never instantiated; every field is static and shared by all callers in the process.
 */
public class wwGooglePlayServicesUtil
{
    // Static private class attribs
    private static wwGameHelperListener  m_helperListener = null;

    // GameHelper object
    private static GameHelper m_gameHelper = null;

    // first time called?
    private static boolean m_firstSignIn = true;

    // request codes for activity result
    public static final int REQUEST_ACHIEVEMENTS = 1;
    /**
     * Both codes are handed to startActivityForResult below, so a result from the achievements or
     * leaderboard screen comes back carrying 1 or 2. They differ from the in-app purchase code
     * 1234590, so the two kinds of result can be told apart.
     */
    public static final int REQUEST_LEADERBOARDS = 2;

    // Has a Sign In already been attempted ?
    private static boolean m_signInAttempted = false;

    // Sub class that implement GameHelper Listener call backs
    public static class wwGameHelperListener implements GameHelper.GameHelperListener
    {
        @Override
        public void onSignInFailed()
        {
            wwUtil.Trace( "wwGameHelperListener::onSignInFailed" );
            // Reached when the helper reports a failed connection, so SignInAttempted starts
            // returning true even though the player is not signed in.
            wwGooglePlayServicesUtil.OnSignInFailed();
        };

        @Override
        public void onSignInSucceeded()
        {
            wwUtil.Trace( "wwGameHelperListener::onSignInSucceeded" );
            // Records the attempt the same way as the failure path; IsSignedIn then reports the
            // helper's live state.
            wwGooglePlayServicesUtil.OnSignInSucceeded();
        };
    };

    ///////////////////////////////////////////////
    /// private constructor: class not creatable
    ///////////////////////////////////////////////
    private wwGooglePlayServicesUtil()
    {
        // Throwing, not just hiding the constructor, also stops reflective construction.
        throw new AssertionError();
    }

    ///////////////////////////////////////////////
    /// Query Play Services enabled
    ///////////////////////////////////////////////
    public static boolean IsEnabled()
    {
        // Is GameHelper allocated ?
        return m_gameHelper != null;
    }

    ///////////////////////////////////////////////
    /// Query Play Services Signed In
    ///////////////////////////////////////////////
    public static boolean IsSignedIn()
    {
        // GameHelper allocated?
        if ( m_gameHelper == null )
        {
            // Before Startup this reports signed out instead of throwing, which the score,
            // achievement and UI methods rely on.
            return false;
        }

        // get status from game helper
        return m_gameHelper.isSignedIn();
    }

    ///////////////////////////////////////////////
    /// Pass activity results on to the GameHelper
    ///////////////////////////////////////////////
    public static void OnActivityResult( int requestCode, int resultCode, Intent responseIntent )
    {
        // If we have a GameHelper object
        if ( m_gameHelper != null )
        {
            // Ensure the activity result is passed through to the GameHelper
            m_gameHelper.onActivityResult( requestCode, resultCode, responseIntent );
        }
    }

    ///////////////////////////////////////////////
    /// Signing in failed
    ///////////////////////////////////////////////
    public static void OnSignInFailed()
    {
        // trace
        wwUtil.Trace( "wwGooglePlayServicesUtil::OnSignInFailed - sign in error: " + m_gameHelper.getSignInError() );

        // is this the first time we have called?
        if ( m_firstSignIn == true )
        {
            // no longer first call
            m_firstSignIn = false;
        }

        // flag attempted
        m_signInAttempted = true;
    }

    ///////////////////////////////////////////////
    /// Signing in succeeded
    ///////////////////////////////////////////////
    public static void OnSignInSucceeded()
    {
        // trace
        wwUtil.Trace( "wwGooglePlayServicesUtil::OnSignInSucceeded" );

        // flag attempted
        m_signInAttempted = true;
    }

    ///////////////////////////////////////////////
    /// Start
    ///////////////////////////////////////////////
    public static void OnStart( NativeActivity theNativeActivity )
    {
        // If we have a GameHelper
        if ( m_gameHelper != null )
        {
            // Call the OnStart function
            m_gameHelper.onStart( theNativeActivity );
        }
    }

    ///////////////////////////////////////////////
    /// STOP
    ///////////////////////////////////////////////
    public static void OnStop()
    {
        // if we have a GameHelper
        if ( m_gameHelper != null )
        {
            // call OnStop function
            m_gameHelper.onStop();
        }
    }

    /////////////////////////////////////////////////////
    /// open the Google Play app
    /////////////////////////////////////////////////////
    public static void OpenAppInGooglePlay( String appName )
    {
        // trace
        wwUtil.Trace( "wwGooglePlayServicesUtil::OpenAppInGooglePlay" );

        // Attempt to start an activity that can handle the Market
        try
        {
            // Attempt to start Google Play's app activity
            wwUtil.GetNativeActivity().startActivity(
                           new Intent( Intent.ACTION_VIEW,
                           Uri.parse( "market://details?id=" + appName ) ) );
        }

        // If Market is not available/installed..!
        catch ( ActivityNotFoundException anfe )
        {
           // Send the user to the market Web site instead
           wwUtil.GetNativeActivity().startActivity(
                           new Intent( Intent.ACTION_VIEW,
                           Uri.parse( "http://play.google.com/store/apps/details?id=" + appName ) ) );
        }
    }

    ///////////////////////////////////////////////
    /// Report leaderboard achieve
    ///////////////////////////////////////////////
    public static void ReportLeaderboardScore( String id, int score )
    {
        // If not signed in then don't report score
        if ( IsSignedIn() == false )
        {
            // Scores are dropped, not queued, while signed out, so a score earned offline is never
            // sent by this method.
            return;
        }
        // If we do not have a GameHelper object, return early
        if ( m_gameHelper == null )
        {
            return;
        }
        // Submission is fire-and-forget: the result of submitScore is never observed, so a bad
        // leaderboard id or a network failure is not reported to the caller.
        wwUtil.Trace( "wwGooglePlayServicesUtil::ReportLeaderboardScore: Games.Leaderboards.submitScore(" + id + ", " + score + ")" );
        // Report to Google Play
        Games.Leaderboards.submitScore( m_gameHelper.getApiClient(), id, score );
    }

    ///////////////////////////////////////////////
    /// show the achievements UI
    ///////////////////////////////////////////////
    public static void ShowAchievementUi( NativeActivity theNativeActivity )
    {
        // Get the native activity passed in and check it is not null
        if ( theNativeActivity == null )
        {
            // A null activity is ignored instead of throwing, since the screen can only be
            // launched from an activity.
            return;
        }
        // If not signed in then don't show the UI
        if ( IsSignedIn() == false )
        {
            // Being signed out shows nothing and does not start a sign-in.
            return;
        }
        // If we do not have a GameHelper object, return early
        if ( m_gameHelper == null )
        {
            return;
        }
        // Start the achievement intent
        theNativeActivity.startActivityForResult(
                        Games.Achievements.getAchievementsIntent( m_gameHelper.getApiClient() ),
                        REQUEST_ACHIEVEMENTS );
    }

    ///////////////////////////////////////////////
    /// Show Alert
    ///////////////////////////////////////////////
    public static void ShowAlert( String message )
    {
        // If we do not have a GameHelper object, return early
        if ( m_gameHelper == null )
        {
            return;
        }
        // The dialog is built and shown on the calling thread, because nothing here posts to the
        // UI thread as SignIn does, so callers must already be on it.
        m_gameHelper.makeSimpleDialog( message ).show();
    }

    ///////////////////////////////////////////////
    /// show alert with title
    ///////////////////////////////////////////////
    public static void ShowAlert( String title, String message )
    {
        // If we do not have a GameHelper object, return early
        if ( m_gameHelper == null )
        {
            return;
        }
        // Same as the one-argument form, with a title added to the dialog.
        m_gameHelper.makeSimpleDialog( title, message ).show();
    }

    ///////////////////////////////////////////////
    /// show the leaderboard UI
    ///////////////////////////////////////////////
    public static void ShowLeaderboardUi( NativeActivity theNativeActivity, String id )
    {
        // Get the native activity passed in and check it is not null
        if ( theNativeActivity == null )
        {
            // Uses the same three guards as ShowAchievementUi. The id picks which leaderboard
            // opens, and the screen's result returns with REQUEST_LEADERBOARDS.
            return;
        }
        // If not signed in then don't show the UI
        if ( IsSignedIn() == false )
        {
            return;
        }
        // If we do not have a GameHelper object, return early
        if ( m_gameHelper == null )
        {
            return;
        }
        // Start the leaderboard intent
        theNativeActivity.startActivityForResult(
                        Games.Leaderboards.getLeaderboardIntent( m_gameHelper.getApiClient(), id ),
                        REQUEST_LEADERBOARDS );
    }

    ///////////////////////////////////////////////
    /// Sign in
    ///////////////////////////////////////////////
    public static void SignIn( NativeActivity theNativeActivity )
   {
       // If we do not have a GameHelper object, return early
       if ( m_gameHelper == null )
       {
           // With no helper the request is dropped, and no sign-in callback will ever fire for it.
           return;
       }

       // The catch covers only posting the Runnable. A null activity, for example, throws
       // NullPointerException here and is traced. An exception thrown later inside run() on the UI
       // thread is not caught by this block.
       try
       {
           // launch Sign In: requires UI thread
           theNativeActivity.runOnUiThread( new Runnable()
            {
                 @Override
                 public void run()
                 {
                     // The static field is read when the Runnable executes, not when SignIn was
                     // called, so a Startup in between makes it use the newer helper.
                     m_gameHelper.beginUserInitiatedSignIn();
                 }
            } );
       }
       catch (Exception theExcept )
       {
           wwUtil.Trace( "wwGooglePlayServicesUtil::SignIn: catching exception: " + theExcept );
       }

   }

    ///////////////////////////////////////////////
    /// sign in attempted
    ///////////////////////////////////////////////
    public static boolean SignInAttempted()
    {
        // Becomes true after the first success or failure callback and is never reset, not even by
        // SignOut.
        return m_signInAttempted;
    }

    ///////////////////////////////////////////////
    /// Sign out
    ///////////////////////////////////////////////
    public static void SignOut()
    {
        // If we do not have a GameHelper object, return early
        if ( m_gameHelper == null )
        {
            // Without a helper there is nothing to sign out of; SignInAttempted stays as it was in
            // either case.
            return;
        }

        // trace
        wwUtil.Trace( "wwGooglePlayServicesUtil::SignOut:" );

        // call sign out
        m_gameHelper.signOut();
    }

    ///////////////////////////////////////////////
    /// Setup game service
    ///////////////////////////////////////////////
    public static void Startup( NativeActivity theNativeActivity, int iClientsToUse )
    {
        // Create new GameHelper object
        m_helperListener = new wwGameHelperListener();
        // iClientsToUse goes straight to the GameHelper constructor as its choice of client APIs.
        // Calling Startup again replaces both the listener and the helper. The later setup call
        // registers the listener, after which sign-in results reach this class.
        m_gameHelper = new GameHelper( theNativeActivity, iClientsToUse );

        // GameHelper not null?
        if ( m_gameHelper != null )
        {
            // Turn debug on if we want it
            if ( wwActivity.TraceEnabled() )
            {
                // Debug logging is only ever switched on here, never off, so the helper keeps its
                // own default when tracing is disabled.
                m_gameHelper.enableDebugLog( wwActivity.TraceEnabled() );
            }

            // call setup
            m_gameHelper.setup( m_helperListener );
        }
    }

    ///////////////////////////////////////////////
    /// Unlock this achievement
    ///////////////////////////////////////////////
    public static void UnlockAchievement( String id )
    {
        // If not signed in then don't unlock
        if ( IsSignedIn() == false )
        {
            // Unlocks are dropped while signed out, like scores, and the outcome of the unlock
            // call is not observed.
            return;
        }

        // If we do not have a GameHelper object, return early
        if ( m_gameHelper == null )
        {
            return;
        }

        // Report to Google Play
        Games.Achievements.unlock( m_gameHelper.getApiClient(), id );
    }
}
