/*
 * Drives wwInvadersActivity through Robolectric to check what its start does: restoring a data
 * file, asking for storage permissions in a chain, handing itself to the engine, and finishing
 * when it is a second instance in a running task. It also checks that each lifecycle and input
 * callback goes through, and that immersive mode appears only for one manufacturer and home
 * launcher. Each activity comes from launcher(), and the engine's static activity field ends up
 * holding the newest one. Later static calls such as moveToBackground then act on that newest
 * instance.
 */
package com.quaravik.jetrun;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.quaravik.engine.wwEngine;
import com.quaravik.wwlibandroid.wwActivity;
import com.quaravik.wwlibandroid.wwUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class wwInvadersActivityTest
{
    /**
     * Builds the activity without starting it, so a caller can run setup() for the full start or
     * drive the steps one at a time.
     */
    static ActivityController<wwInvadersActivity> launcher()
    {
        return Robolectric.buildActivity( wwInvadersActivity.class, new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ) );
    }

    @Test
    public void startRestoresDataAndAsksForStorage() throws Exception
    {
        // Deleted first, so the content read back proves this start wrote it and not an earlier
        // run.
        File restored = new File( "/data/data/com.quaravik.jetrun/jetrun/restored.txt" );
        restored.delete();
        wwInvadersActivity activity = launcher().setup().get();
        assertSame( activity, wwEngine.activity );
        assertEquals( "restored from opera-fan\n", new String( Files.readAllBytes( restored.toPath() ), "UTF-8" ) );

        PermissionsRequest read = shadowOf( activity ).getLastRequestedPermission();
        assertArrayEquals( new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, read.requestedPermissions );
        assertEquals( 0, read.requestCode );
        // A denial makes no new request, which assertSame checks by identity against the read
        // request.
        activity.onRequestPermissionsResult( 0, read.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED } );
        assertSame( read, shadowOf( activity ).getLastRequestedPermission() );
        // Granting read (code 0) leads on to the write request with code 1. Granting that ends the
        // chain, so the last request stays the same object.
        activity.onRequestPermissionsResult( 0, read.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED } );
        PermissionsRequest write = shadowOf( activity ).getLastRequestedPermission();
        assertArrayEquals( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, write.requestedPermissions );
        assertEquals( 1, write.requestCode );
        activity.onRequestPermissionsResult( 1, write.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED } );
        assertSame( write, shadowOf( activity ).getLastRequestedPermission() );

        // a file already there is kept as it is
        Files.write( restored.toPath(), "kept".getBytes( "UTF-8" ) );
        // A second full start against the same data folder must not overwrite the file.
        launcher().setup();
        assertEquals( "kept", new String( Files.readAllBytes( restored.toPath() ), "UTF-8" ) );

        // a second launcher instance in a running task finishes after the base setup
        ActivityController<wwInvadersActivity> second = launcher();
        // Not the task root, as when a launcher tap opens a second instance over a running task.
        // Create alone is enough for it to take over the engine field and then finish.
        shadowOf( second.get() ).setIsTaskRoot( false );
        second.create();
        assertSame( second.get(), wwEngine.activity );
        assertTrue( second.get().isFinishing() );
    }

    @Test
    public void lifecycleReachesEveryForwarder()
    {
        ActivityController<wwInvadersActivity> c = launcher().setup();
        // Each controller step calls the matching activity callback in the order the framework
        // allows, ending with a new intent delivered while the activity is resumed.
        c.saveInstanceState( new Bundle() ).pause().stop().restart().start().resume().newIntent( new Intent( Intent.ACTION_VIEW ) );
        // Request code 42, result 0 and no data, only to check that the call passes through.
        c.get().onActivityResult( 42, 0, null );
        // with no interstitial shown, Chartboost leaves back to the activity
        c.get().onBackPressed();
        assertTrue( c.get().isFinishing() );
        // The finishing activity is still torn down in lifecycle order: pause, stop, destroy.
        c.pause().stop().destroy();
    }

    @Test
    public void immersiveModeOnlyOnTouchWiz()
    {
        View decor = launcher().setup().get().getWindow().getDecorView();
        // On Robolectric's default device no system UI flags are set.
        assertEquals( 0, decor.getSystemUiVisibility() );

        // With this manufacturer set, and this launcher package answering the HOME intent through
        // the resolve info below, the next start must turn on immersive mode.
        ShadowBuild.setManufacturer( "samsung" );
        Intent home = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_HOME );
        ResolveInfo touchWiz = new ResolveInfo();
        touchWiz.activityInfo = new ActivityInfo();
        touchWiz.activityInfo.packageName = "com.sec.android.app.launcher";
        touchWiz.activityInfo.name = "Launcher";
        shadowOf( org.robolectric.RuntimeEnvironment.getApplication().getPackageManager() ).addResolveInfoForIntent( home, touchWiz );

        ActivityController<wwInvadersActivity> controller = launcher().setup();
        wwInvadersActivity activity = controller.get();
        decor = activity.getWindow().getDecorView();
        // The flags expected together are a stable fullscreen layout, a hidden status bar and
        // sticky immersive mode; the sticky mode lets the bars show briefly on a swipe and then
        // hide again.
        int sticky = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals( sticky, decor.getSystemUiVisibility() );

        // Each event that must bring immersive mode back: a resume, gaining focus, and the back
        // and volume keys.
        Runnable[] again = {
            () -> controller.pause().resume(),
            () -> activity.onWindowFocusChanged( true ),
            () -> activity.onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) ),
            () -> activity.onKeyDown( KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP ) ),
            () -> activity.onKeyDown( KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN ) ),
        };
        for ( Runnable r : again )
        {
            // Cleared before each event, so the assert proves the event itself set the flags
            // again.
            decor.setSystemUiVisibility( 0 );
            r.run();
            assertEquals( sticky, decor.getSystemUiVisibility() );
            // and once more 500 ms later
            decor.setSystemUiVisibility( 0 );
            // Moves the main looper clock 500 ms forward, which runs what the event posted with
            // that delay. That work must set the flags a second time.
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
            assertEquals( sticky, decor.getSystemUiVisibility() );
        }
        decor.setSystemUiVisibility( 0 );
        // Another key and a loss of focus must leave the cleared flags untouched.
        activity.onKeyDown( KeyEvent.KEYCODE_A, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A ) );
        activity.onWindowFocusChanged( false );
        assertEquals( 0, decor.getSystemUiVisibility() );

        // Takes no activity, yet the instance built last is the one moved to the back; wwUtil's
        // variant is given the activity explicitly.
        wwActivity.moveToBackground();
        assertTrue( shadowOf( activity ).isTaskMovedToBack() );
        wwInvadersActivity other = launcher().setup().get();
        wwUtil.SuspendNativeActivity( other );
        assertTrue( shadowOf( other ).isTaskMovedToBack() );
    }
}
