/*
 * Starts the game as a launcher would, with Robolectric as the Android host and the native-engine
 * stand-in (stubs/engine) in place of the engine: wwInvadersActivity goes through create, start
 * and resume, and what the start did is printed. Run it with: mvn -q test-compile exec:exec
 */
package com.quaravik.jetrun;

import android.content.Intent;

import com.quaravik.engine.wwEngine;
import com.quaravik.wwlibandroid.wwActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives the test an Android host with shadowed system services, so the whole activity
 * lifecycle runs on a plain JVM.
 */
@RunWith( RobolectricTestRunner.class )
public class wwStart
{
    /**
     * Entry point for exec: runs the one test through JUnitCore, prints each failure's stack trace
     * and exits with 0 only when every test passed, so a calling script can read the result from
     * the exit code.
     */
    public static void main( String[] args )
    {
        Result result = JUnitCore.runClasses( wwStart.class );
        for ( Failure failure : result.getFailures() )
            System.out.println( failure.getTrace() );
        System.exit( result.wasSuccessful() ? 0 : 1 );
    }

    @Test
    public void start()
    {
        Intent launcher = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER );
        // Drives create, start and resume in that order, as a launcher start would, and returns
        // the instance once it is resumed.
        wwInvadersActivity activity = Robolectric.buildActivity( wwInvadersActivity.class, launcher ).create().start().resume().get();

        // Prints true only when the engine's static activity field holds this very instance and
        // not some other one.
        System.out.println( "Started " + activity.getClass().getName() + ", held by the engine: " + ( wwEngine.activity == activity ) );
        // Robolectric maps the app's private data folder to this path, so the listing shows what
        // the start wrote there.
        File data = new File( "/data/data/" + activity.getPackageName() );
        System.out.println( "Files restored from opera-fan under " + data + ": " + list( data ) );
        // Only the most recent permission request is returned; any earlier request is not shown.
        PermissionsRequest asked = shadowOf( activity ).getLastRequestedPermission();
        System.out.println( "Permission asked: " + Arrays.toString( asked.requestedPermissions ) + " with code " + asked.requestCode );
        for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Chartboost" ) )
            System.out.println( "Chartboost: " + item.msg );
        System.out.println( "Switches on: Google Play IAP " + wwActivity.GooglePlayIAPEnabled() + ", Amazon IAP " + wwActivity.AmazonIAPEnabled()
            + ", Flurry " + wwActivity.FlurryEnabled() + ", Facebook " + wwActivity.FacebookEnabled()
            + ", Chartboost " + wwActivity.ChartboostEnabled() + ", Google Play services " + wwActivity.GooglePlayServicesEnabled() );
    }

    /**
     * Lists names recursively, a directory as its name, a slash and its contents, with a space
     * after each; trim drops the last one. For example, a folder that holds only
     * jetrun/restored.txt gives "jetrun/restored.txt". When listFiles returns null, as for a
     * missing folder, the result is an empty string.
     */
    private static String list( File folder )
    {
        StringBuilder names = new StringBuilder();
        File[] files = folder.listFiles();
        for ( File f : files == null ? new File[0] : files )
            names.append( f.isDirectory() ? f.getName() + "/" + list( f ) : f.getName() ).append( ' ' );
        return names.toString().trim();
    }
}
