/*
 * Sets up the game's main activity: on creation it unpacks a bundled zip asset into the app's
 * private data folder, hands the public key to wwDownloadUtil and asks for storage permissions. It
 * then enables Chartboost, runs the base wwExpansionActivity setup and turns on the other services
 * chosen by the compile-time switches. A relaunch from the launcher into a task the app already
 * runs in stops right after the base setup. The remaining lifecycle overrides only trace and
 * delegate to the base class.
 */
package com.quaravik.jetrun;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.quaravik.wwlibandroid.wwDownloadUtil;
import com.quaravik.wwlibandroid.wwExpansionActivity;
import com.quaravik.wwlibandroid.wwUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class wwInvadersActivity extends wwExpansionActivity
{
	//---------------------------------------------------------------------
    public static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	/**
	 * Chartboost credentials, handed to EnableChartboost in onCreate before super.onCreate runs.
	 */
	private static final String wwCHARTBOOST_APPID					= "YOUR_CHARTBOOST_APP_ID";
	private static final String wwCHARTBOOST_APPSIGNATURE			= "YOUR_CHARTBOOST_APP_SIGNATURE";
	/**
	 * Passed unchanged to EnableGooglePlayServices.
	 */
	private static final int wwGOOGLEPLAYSERVICES_FEATURES				= 3;
	
	private static final boolean wwINVADERS_TRACE_ENABLED				= false;
	/**
	 * Compile-time switches: onCreate reads the Google Play IAP, Amazon IAP, Flurry and Google
	 * Play services flags to decide which Enable calls run.
	 */
	private static final boolean wwINVADERS_GOOGLEPLAYSERVICES_ENABLED	= true;
	private static final boolean wwINVADERS_FACEBOOK_ENABLED				= true;
	private static final boolean wwINVADERS_GOOGLEPLAYIAP_ENABLED		= true;
	private static final boolean wwAMAZON_IAP_ENABLED						= false;
	private static final boolean wwINVADERS_FLURRY_ENABLED				= true;
	private static final boolean wwINVADERS_CHARTBOOST_ENABLED			= true;
	private static final boolean wwINVADERS_OFFERS_ENABLED				= false;
	private static final boolean wwINVADERS_TERMS_ENABLED				= false;
	
	// Unpacks the bundled "opera-fan" asset archive into the app's data directory, skipping files that already exist
	private void SmartDataRestoreForYou()
    {
		String name = getPackageName();

    	AssetManager lAssets = getAssets();

		// The base folder is built from the package name: a package "com.example.game" gives
		// "/data/data/com.example.game/". Each entry name is appended as is, so an entry "a/b.dat"
		// lands at ".../a/b.dat".
		String fullpath = File.separator + "data"  + File.separator + "data" + File.separator + name + File.separator;

		try
		{
			InputStream stream = lAssets.open( "opera-fan" );
			ZipInputStream zip = new ZipInputStream(stream);

			// The loop ends when getNextEntry returns null. Any exception, such as a file entry
			// whose parent folder does not exist yet, jumps to the catch and abandons the
			// remaining entries. Files already written stay, so the next onCreate, which skips
			// them, picks up where this one stopped.
			while(true) 
			{
				ZipEntry e = zip.getNextEntry();

				if(e == null)
					break;

				String entryName = e.getName();
				File f = new File( fullpath + entryName );
				
				// A file that is already on disk is never overwritten, even if the archive holds
				// different content. This also keeps the call cheap on every onCreate after the
				// first.
				if( f.exists() == true )
					continue;

				if(e.isDirectory()) 
				{
					if( f.exists() == false )
						f.mkdirs();
					continue;
				}

				final int BUFFER = 2048;

				byte[] b = new byte[BUFFER];
				FileOutputStream fout = new FileOutputStream( f );
				BufferedOutputStream bout = new BufferedOutputStream( fout, BUFFER );

				int readBytes = 0;

				// zip.read returns bytes of the current entry only and gives -1 at its end, so
				// each file gets exactly its own data in chunks of up to 2048 bytes.
				while ( ( readBytes = zip.read( b, 0, BUFFER ) ) != -1 )
					bout.write(b, 0, readBytes);

				bout.flush();
				bout.close();
			}

			zip.close();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
    }

    //---------------------------------------------------------------------
    public void QuitGame()
	{
		wwUtil.Trace( "wwInvadersActivity::QuitGame" );
    	// System.exit(0) ends the whole process at once and does not wait for the lifecycle
    	// callbacks that finish() would normally lead to.
    	finish();
		System.exit( 0 );
	}

    //---------------------------------------------------------------------
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		wwUtil.Trace( "wwGameActivity::onActivityResult - requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data );
		
		super.onActivityResult( requestCode, resultCode, data );
	}
    
	//---------------------------------------------------------------------
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Runs before super.onCreate, so the unpacked files exist before the base activity starts.
    	SmartDataRestoreForYou();
    	
    	// From here on, wwDownloadUtil.getPublicKey returns this activity's key.
    	wwDownloadUtil.setPublicKey( BASE64_PUBLIC_KEY );
    	wwDownloadUtil.printPublicKey();
    	
    	wwUtil.Trace( "wwProjectActivity( " + this + ")::onCreate - savedInstanceState:" + savedInstanceState + " getIntent():" + getIntent() );
    	        		
		// The request is asynchronous and onCreate continues without waiting. Request code 0 is
		// the one onRequestPermissionsResult matches before it chains the write-permission
		// request.
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
		    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
		}	
		
    	EnableChartboost( wwCHARTBOOST_APPID, wwCHARTBOOST_APPSIGNATURE );
    	
    	wwUtil.Trace( "wwProjectActivity super.onCreate pre" );
    	super.onCreate( savedInstanceState );
    	wwUtil.Trace( "wwProjectActivity super.onCreate post" );
    	
		// When this activity is not the task root and was started with MAIN plus LAUNCHER (the
		// icon tapped while the app already runs beneath), onCreate returns here. The base setup
		// has run, but IAP, Flurry, Facebook and Play services setup below are skipped.
		if( !isTaskRoot() ) 
		{
		    final Intent intent = getIntent();
		    final String intentAction = intent.getAction();
		    if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
		    {
		        return;
		    }
		}

    	// With the switches as set this is true || false, so EnableGooglePlayIAP always runs,
    	// using the same key as the downloader.
    	if ( wwINVADERS_GOOGLEPLAYIAP_ENABLED || wwAMAZON_IAP_ENABLED )
    	{
    		EnableGooglePlayIAP( BASE64_PUBLIC_KEY );
    	}
    	
    	if ( wwINVADERS_FLURRY_ENABLED )
    	{
    		EnableFlurry();
    	}
		
    	{
			// Runs on every full start, inside no switch, with the saved state passed through.
			EnableFacebook( savedInstanceState );
    	}
    	
    	if ( wwINVADERS_GOOGLEPLAYSERVICES_ENABLED )
    	{
			EnableGooglePlayServices( wwGOOGLEPLAYSERVICES_FEATURES );
    	}
    }

	//---------------------------------------------------------------------
	@Override
	protected void onDestroy()
	{
		wwUtil.Trace( "wwProjectActivity::onDestroy" );
		super.onDestroy();
	}
	
	//---------------------------------------------------------------------
	@Override
	public void onNewIntent( Intent newIntent )
	{
		wwUtil.Trace( "wwProjectActivity::onNewIntent - newIntent:" + newIntent );
		super.onNewIntent( newIntent );
	}
	
	//---------------------------------------------------------------------
	@Override
	protected void onPause()
	{
		wwUtil.Trace( "wwProjectActivity::onPause" );
		super.onPause();
	}
	
	//---------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    switch (requestCode)
		{
        	case 0:
        	{
        	    // Only a granted read permission leads to asking for write permission under code
        	    // 1. A denial, and every result for code 1, reaches no action and is dropped
        	    // without calling super.
        	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);	        	    	
				} 
				return;
			}
		}
	}

    //---------------------------------------------------------------------
	@Override
    protected void onRestart()
	{
		wwUtil.Trace( "wwProjectActivity::onRestart" );
		super.onRestart();
	}
    
    //---------------------------------------------------------------------
	@Override
	protected void onResume()
	{
		wwUtil.Trace( "wwProjectActivity::onResume" );
		super.onResume();
		
	}
    
	//---------------------------------------------------------------------
	@Override
	protected void onStart()
	{
		wwUtil.Trace( "wwProjectActivity::onStart getIntent(): " + getIntent() );	
		super.onStart();
		
		
	}
    
	//---------------------------------------------------------------------
	@Override
    protected void onStop()
	{
		wwUtil.Trace( "wwProjectActivity::onStop" );	
		super.onStop();
	}           

	//---------------------------------------------------------------------
	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		wwUtil.Trace( "wwProjectActivity::onWindowFocusChanged - hasFocus:" + hasFocus );
		super.onWindowFocusChanged( hasFocus );
	}
}
