/*
 * Manages downloading and unpacking the app's expansion (OBB) file through the Play downloader
 * library, and publishes progress through static getters. StartDownloadIfRequired asks the library
 * whether the main OBB is missing and, if so, connects a client stub to wwDownloadUtil's service.
 * onServiceConnected then gets the service proxy, and the service reports back through
 * onDownloadProgress and onDownloadStateChanged. On completion, validateXAPKZipFiles runs an
 * AsyncTask that deletes older-version files, checks free space, and copies each zip entry into an
 * internal pak file while checking its CRC32. All state is static and shared with that background
 * task, and the lifecycle methods retry failures on resume.
 */
package com.quaravik.wwlibandroid;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Messenger;
import android.os.SystemClock;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Serves both as the activity whose lifecycle connects and disconnects the downloader stub and,
 * through IDownloaderClient, as the receiver of service callbacks. The static members reach the
 * running activity through wwUtil.GetExpansionActivity() rather than through an instance.
 */
public class wwExpansionActivity extends wwActivity implements IDownloaderClient
{
	/*************************************************************************************/
	// STATIC VARIABLES
	/*************************************************************************************/
	protected static IStub					mDownloaderClientStub		= null;
	/**
	 * Proxy to the downloader service, set in onServiceConnected. It is null until the stub has
	 * connected, and every control method checks it and does nothing while it is null.
	 */
	public static IDownloaderService		mRemoteService				= null;
	
	/**
	 * Holds the installed package's versionCode once HaveExpansionFilesDownloaded or the
	 * validation task has read it. It names both the main OBB file and the pak file, and stays 0
	 * if the lookup never succeeds.
	 */
	protected static int					VERSION_NUM				= 0;
	public static int						GAME_UPDATE_VERSION_NUM		= 2;

	/**
	 * Last state code passed to onDownloadStateChanged, read by CheckForDownloadError and
	 * onResume. onResume resets it to STATE_IDLE every time.
	 */
	protected static int					m_downloadState				= IDownloaderClient.STATE_IDLE;

	protected static boolean				m_outOfMemory				= false;
	protected static boolean				m_extractionFailed			= false;
	/**
	 * Set true when validation finishes without a failure or is cancelled. Cleared whenever a new
	 * download starts or validation fails.
	 */
	protected static boolean				m_DownloadCompleted			= false;	
	
	// EXTRACTION
	protected static float					m_fCurrentExtractionSpeedMBps = 0.0f;
	/**
	 * Filled by UpdateOurDownloadProgress from the validation task's background thread: total
	 * uncompressed bytes, bytes copied so far, and estimated milliseconds left.
	 */
	protected static long					m_lTimeRemainingExtraction	= 0;
	protected static long					m_lTotalExtractionAmount	= 0;
	protected static long					m_lExtractedAmount			= 0;

	// DOWNLOAD
	protected static float					m_fCurrentDownloadSpeedMBps	= 0.0f;
	/**
	 * Filled by onDownloadProgress from the service's reports, in the same order that
	 * GetDownloadInfo returns them.
	 */
	protected static long					m_lTimeRemainingDownload	= 0;
	protected static long					m_lTotalDownloadAmount		= 0;
	protected static long					m_lDownloadedAmount			= 0;
	
	/**
	 * True while validation is running or about to run. It stops a STATE_COMPLETED callback from
	 * starting a second validation task.
	 */
	protected static boolean				m_bIsExtracting				= false;
	
	/**
	 * Checked after every chunk in the copy loop; when true, the task stops and returns true.
	 */
	private static boolean					mCancelValidation;
	/**
	 * Weight of each new speed sample in the exponential moving average. At 0.005, a single sample
	 * moves the average by half a percent of the gap between them.
	 */
	private static final float      		SMOOTHING_FACTOR 			= 0.005f;
	
	protected static boolean 				m_bIsDownloadPaused				= false;
	/**
	 * Cleared when the service reports downloading, completed, cancelled or failed fetching the
	 * URL, and when a new download starts.
	 */
	protected static boolean 				m_bRestartingFailedDownload 	= false;
	
	/**
	 * Placed between the external storage root and the package name to form the folder the
	 * downloader uses for OBB files.
	 */
	protected static final String			EXP_PATH 					= "/Android/obb/";
	
	/*************************************************************************************/
	// DEBUG STATIC METHODS
	/*************************************************************************************/
	public static long CheckForDownloadError()
	{
		// The int state widens to long. The value is the raw IDownloaderClient state code, not a
		// yes/no flag.
		return m_downloadState;
	}
	
	public static boolean CheckForExtractionError()
	{
		return m_extractionFailed;
	}
	
	public static boolean CheckForOutOfMemory()
	{
		return m_outOfMemory;
	}	
	
	public static boolean DoesFileExist(String strFileName)
	{
		// Asks the downloader helper about the named file in the app's expansion-file folder,
		// passing an expected size of 0 and asking it not to delete the file on a mismatch.
		return Helpers.doesFileExist(wwUtil.GetExpansionActivity(), strFileName, 0, false);
	}

	public static boolean DownloadCompleted()
	{
		return m_DownloadCompleted;
	}
	
	/*************************************************************************************/
	// PUBLIC STATIC METHODS
	/*************************************************************************************/
	public static void FlagDownloadOverCellular(boolean bAllowCellular)
	{
		// Without a connected service the call is dropped and no flag is remembered, so it must be
		// repeated after onServiceConnected.
		if ( mRemoteService != null )
		{
			if ( bAllowCellular )
			{
				wwUtil.Trace("wwExpansionActivity::FlagDownloadOverCellular - TRUE");
				mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
			}
			else
			{
				wwUtil.Trace("wwExpansionActivity::FlagDownloadOverCellular - FALSE");
				// Passing 0 clears every download flag, including permission to use cellular data.
				mRemoteService.setDownloadFlags(0);
			}
		}
	}
	
	public static float GetCurrentDownloadSpeed()
	{
		return m_fCurrentDownloadSpeedMBps;
	}
	
	public static float GetCurrentExtractionSpeed()
	{
		return m_fCurrentExtractionSpeedMBps;
	}
	
	public static long[] GetDownloadInfo()
	{
		// Order is total bytes, bytes downloaded, time remaining, as last reported by the service.
		return new long[] {m_lTotalDownloadAmount, m_lDownloadedAmount, m_lTimeRemainingDownload};
	}
	
	/**
	 * Returns the existing main and then patch OBB paths for the given versions. A version of 0 or
	 * less is skipped. An empty array comes back when external storage is not mounted or the
	 * folder is missing. For package p and main version 3, the path is <external
	 * root>/Android/obb/p/main.3.p.obb.
	 */
	public static String[] GetExpansionFilePaths(int nMainVersion, int nPatchVersion) {
		String strPackageName = wwUtil.GetExpansionActivity().getPackageName();
		Vector<String> ret = new Vector<String>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Build the full path to the app's expansion files
			File root = Environment.getExternalStorageDirectory();
			File expPath = new File(root.toString() + EXP_PATH + strPackageName);

			// Check that expansion file path exists
			if (expPath.exists()) {
				if ( nMainVersion > 0 ) {
					String strMainPath = expPath + File.separator + "main." + nMainVersion + "." + strPackageName + ".obb";
					File main = new File(strMainPath);
					// Only real files are returned, so the array may hold 0, 1 or 2 paths, and
					// index 0 is not always the main file.
					if ( main.isFile() ) {
						ret.add(strMainPath);
					}
				}
				if ( nPatchVersion > 0 ) {
					String strPatchPath = expPath + File.separator + "patch." + nPatchVersion + "." + strPackageName + ".obb";
					File patch = new File(strPatchPath);
					if ( patch.isFile() ) {
						ret.add(strPatchPath);
					}
				}
			}
		}
		String[] retArray = new String[ret.size()];
		ret.toArray(retArray);
		return retArray;
	}
	
	/*************************************************************************************/
	// PUBLIC STATIC METHODS
	/*************************************************************************************/
	public static boolean GetExtractionCanceled()
	{
		return mCancelValidation;		
	}
	
	public static long[] GetExtractionInfo()
	{
		// Order is total uncompressed bytes, bytes copied so far, milliseconds left.
		return new long[] {m_lTotalExtractionAmount, m_lExtractedAmount, m_lTimeRemainingExtraction};
	}
	
	/**
	 * Returns the package versionCode, or -1 if it cannot be read. Unlike
	 * HaveExpansionFilesDownloaded, it does not store the value in VERSION_NUM.
	 */
	public static int GetVersionNumber()
	{
		int nVersionNumber = -1;
		PackageInfo pi;
		
		try 
		{
			pi = wwUtil.GetExpansionActivity().getPackageManager().getPackageInfo(wwUtil.GetExpansionActivity().getPackageName(), 0);
			nVersionNumber = pi.versionCode;
						
			wwUtil.Trace("Package Number is" + VERSION_NUM);			
		} 
		catch(Exception e) 
		{
			wwUtil.Trace("Package Name Not Found To Get Version Number!\n");
		}
		
		return nVersionNumber;
	}
	
	/**
	 * Refreshes VERSION_NUM, then reports whether the main OBB for that version is present. A true
	 * result also sets m_bIsExtracting, which makes onDownloadStateChanged ignore a later
	 * STATE_COMPLETED instead of starting validation itself.
	 */
	public static boolean HaveExpansionFilesDownloaded()
	{
		PackageInfo		pi;
		boolean			bRetVal			= false;
		
		wwUtil.Trace("wwExpansionActivity::HaveExpansionFilesDownloaded");
				
		try 
		{
			pi = wwUtil.GetExpansionActivity().getPackageManager().getPackageInfo(wwUtil.GetExpansionActivity().getPackageName(), 0);
			VERSION_NUM = pi.versionCode;
						
			wwUtil.Trace("Package Number is" + VERSION_NUM);			
		} 
		catch(Exception e) 
		{
			// If the lookup fails, VERSION_NUM keeps its previous value and the file check below
			// uses that value.
			wwUtil.Trace("Package Name Not Found To Get Version Number!\n");
		}
		
		// getExpansionAPKFileName with true builds the main (not patch) OBB name for VERSION_NUM.
		if ( !DoesFileExist( Helpers.getExpansionAPKFileName( wwUtil.GetExpansionActivity(), true, VERSION_NUM ) ))
		{
			m_DownloadCompleted = false;
			m_bIsExtracting = false;
		}
		else
		{
			m_bIsExtracting = true;			
			bRetVal = true;
		}		
		
		return bRetVal;
	}
	
	public static boolean IsDownloadPaused()
	{
		return m_bIsDownloadPaused;		
	}
	
	public static boolean IsExtracting()
	{
		return m_bIsExtracting;		
	}
	
	public static void PauseDownload()
	{
		if ( mRemoteService != null )
		{
			wwUtil.Trace("wwExpansionActivity::PauseDownload");
			// The paused flag is set before the request is sent, so it reflects what was asked
			// for, not a state reported back by the service.
			m_bIsDownloadPaused = true;
			
			mRemoteService.requestPauseDownload();
		}
	}
	
	public static void ResumeDownload()
	{
		if ( mRemoteService != null )
		{
			wwUtil.Trace("wwExpansionActivity::ResumeDownload");
			m_bIsDownloadPaused = false;
			
			mRemoteService.requestContinueDownload();
		}
	}
	
	/**
	 * Returns true when the library says a download is needed and stub creation has been queued.
	 * Returns false when the library finds the expansion files already in place.
	 */
	public static boolean StartDownloadIfRequired()
	{
		boolean		bRetVal	= false;
		Intent		LaunchIntent;
		PendingIntent	pendingIntent;
		int				nState = -1;
		
		bRetVal = false;		
		// The library attaches this pending intent to its download notification; tapping it
		// reopens this activity in a new task and clears any activities above it.
		LaunchIntent = new Intent(wwUtil.GetExpansionActivity(), wwExpansionActivity.class);
		LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent = PendingIntent.getActivity(wwUtil.GetExpansionActivity(), 0, LaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		try
		{
			// Compares the files on disk with what the service expects. On NameNotFoundException,
			// nState stays -1, which differs from NO_DOWNLOAD_REQUIRED, so the branch below still
			// runs.
			nState = DownloaderClientMarshaller.startDownloadServiceIfRequired(wwUtil.GetExpansionActivity(), pendingIntent, wwDownloadUtil.class);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			wwUtil.Trace("wwExpansionActivity::HaveExpansionFilesDownloaded - ERROR: " + e);
		}
			
		if ( nState != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED )
		{						
			try 
			{
				// Stub creation and connect are posted to the UI thread and happen after this
				// method returns. The service proxy arrives later through onServiceConnected.
				wwUtil.GetExpansionActivity().runOnUiThread( new Runnable(){
				        public void run() {
				        	mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(wwUtil.GetExpansionActivity(), wwDownloadUtil.class);
				        	mDownloaderClientStub.connect(wwUtil.GetExpansionActivity());
				        }
				});				
			}
			catch( Exception e)
			{				
				wwUtil.Trace("wwExpansionActivity::HaveExpansionFilesDownloaded - ERROR " + e);
			}
			
			// Clears the completion and extraction flags so that a STATE_COMPLETED from this
			// download will start validation.
			m_DownloadCompleted = false;
			m_bIsExtracting = false;
			m_bRestartingFailedDownload = false;
			bRetVal = true;
		}
		
		return bRetVal;
	}	
	
	public static void UpdateOurDownloadProgress(DownloadProgressInfo progress)
	{
		// Feeds the extraction fields, not the download ones. The speed arrives in bytes per
		// millisecond from the validation task, so a sample of 26214.4 gives 26214.4 × 1000 / 1024
		// / 1000 = 25.6.
		m_fCurrentExtractionSpeedMBps	= progress.mCurrentSpeed * 1000f / 1024f / 1000f;
		m_lTotalExtractionAmount		= progress.mOverallTotal;
		m_lExtractedAmount				= progress.mOverallProgress;
		m_lTimeRemainingExtraction		= progress.mTimeRemaining;
	}
	
	/**
	 * Builds and starts a new AsyncTask on each call. AsyncTask must be created and executed on
	 * the UI thread, which is what validateXAPKZipFilesOnUIThread provides for other callers.
	 */
	public static void validateXAPKZipFiles()
	{
	    AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() 
	    {
	    	@Override
        	protected void onPreExecute() 
        	{       		
        		super.onPreExecute();
        	}     
	    	
	        @Override
	        protected Boolean doInBackground(Object... params) 
	        {
	        	PackageInfo		pi;
	            m_bIsExtracting = true;
	            wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - DoInBackground\n");
	        	
	            // The pak name is built from VERSION_NUM as it stands when the task starts, before
	            // the refresh below. For version 5 it is <internal dir>/pak5.wad0.
	            String strPakFileName = Integer.toString( VERSION_NUM );
	            
	            strPakFileName = wwFileUtil.GetInternalStorageDir(wwUtil.GetExpansionActivity())  + "/pak" + strPakFileName + ".wad0";
	        	try 
	    		{
	    			pi = wwUtil.GetExpansionActivity().getPackageManager().getPackageInfo(wwUtil.GetExpansionActivity().getPackageName(), 0);	    			
	    			VERSION_NUM = pi.versionCode;
	    		} 
	    		catch(Exception e) 
	    		{
	    			wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - Package Name Not Found To Get Version Number!\n");
	    			m_extractionFailed = true;
	    			return false;
	    		}
	    		
		        String fileName = Helpers.getExpansionAPKFileName(wwUtil.GetExpansionActivity(), true, VERSION_NUM);
		        // Without the main OBB for the current version there is nothing to unpack, so the
		        // task fails and sets m_extractionFailed.
		        if (!DoesFileExist(fileName)) 
		        {
		        	wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - OBB File Does Not Exsist\n");
		        	m_extractionFailed = true;
		            return false;			                
		        } 
		        else 
		        {	
		        	String strPackageName = wwUtil.GetExpansionActivity().getPackageName();
		    		File root = Environment.getExternalStorageDirectory();
		    		File expPath = new File(root.toString() + EXP_PATH + strPackageName);
		    		
		        	// Removes files left by every earlier version. With VERSION_NUM 3, it deletes
		        	// pak.wad0, pak1.wad0 and pak2.wad0 from internal storage and the main.0,
		        	// main.1 and main.2 OBBs from the expansion folder, leaving version 3's files
		        	// in place.
		        	for ( int i = 0; i < VERSION_NUM; i++ )
		        	{
		        		// delete the WAD file and the OBB file of each older version
		        		String strPakToDelete = "";
		        		if ( i > 0 )
		        		{
		        			String strWadVersionNumber = Integer.toString( i );
		        			strPakToDelete = wwFileUtil.GetInternalStorageDir(wwUtil.GetExpansionActivity())  + "/pak" + strWadVersionNumber + ".wad0";
		        		}
		        		else if ( i == 0 )
		        		{
		        			strPakToDelete = wwFileUtil.GetInternalStorageDir(wwUtil.GetExpansionActivity())  + "/pak"  + ".wad0";
		        		}
		        		
		        		Helpers.deleteFile( strPakToDelete );
		        		wwUtil.Trace("***************************************************\n");
        				wwUtil.Trace("**************" + strPakToDelete + " HAS BEEN DELETED********\n");
        				wwUtil.Trace("***************************************************\n");
        				
		        		Helpers.deleteFile( expPath + File.separator + "main." + i + "." + strPackageName + ".obb" );
		        	}
		        	
		        			        	
		        	wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - APK File EXISTS\n");		            
		            // Turns the bare OBB name into its full path under the expansion folder, which
		            // ZipResourceFile needs to open the file.
		            fileName = Helpers.generateSaveFileName(wwUtil.GetExpansionActivity(), fileName);
		            // A 256 KiB copy buffer, reused for every chunk of every entry.
		            byte[] buf = new byte[1024 * 256];
		            
		            try {
		            	wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - TRYING\n");
		            	ZipResourceFile zrf = new ZipResourceFile(fileName);
		                ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
		                /**
		                 * First calculate the total uncompressed length
		                 */
		                long totalUncompressedLength = 0;
		                // The first pass only sums sizes, so the space check and the progress
		                // total are known before any byte is written.
		                for (ZipResourceFile.ZipEntryRO entry : entries) 
		                {
		                    totalUncompressedLength += entry.mUncompressedLength;
		                }
		                
		                m_lTotalExtractionAmount = totalUncompressedLength;
		                
		                long lMemAvailable = wwFileUtil.GetAvailableInternalMemorySize();
		                
		                wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - Total Extraction Amount: " + totalUncompressedLength);
		                wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - Total Free Space: " + lMemAvailable);
		                // Fails before writing anything if internal free space is below the total
		                // uncompressed size. For example, 300,000,000 bytes free against
		                // 400,000,000 needed sets m_outOfMemory.
		                if ( lMemAvailable < totalUncompressedLength )
		                {
		                	wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - Not Enough Memory To Extract File");
		                	m_outOfMemory = true;
		                	return false;
		                }
		                
		                /**
		                 * Then calculate a progress on the uncompressed size
		                 */
		                float averageVerifySpeed = 0;
		                long totalBytesRemaining = totalUncompressedLength;
		                long timeRemaining = 0;
		
		                for (ZipResourceFile.ZipEntryRO entry : entries) 
		                {  
		                	wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - For Each Entry\n");
		                    // Entries whose stored CRC is -1 are skipped entirely: they are
		                    // neither copied nor checked.
		                    if (-1 != entry.mCRC32) 
		                    {
		                    	wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - CRC32 != 1\n");
		                    	long length = entry.mUncompressedLength;
		                        CRC32 crc = new CRC32();
		                        DataInputStream dis = null;
		                        BufferedOutputStream bos = null;
		                        try 
		                        {
		                        	wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - Reading File\n");
		                            // Opening the output truncates any existing file of that name,
		                            // so each copy starts from an empty file.
		                            bos = new BufferedOutputStream(new FileOutputStream(strPakFileName));		                            	 
		                            dis = new DataInputStream(zrf.getInputStream(entry.mFileName));
		                            long startTime = SystemClock.uptimeMillis();
		                            while (length > 0) 
		                            {                            	
		                                // Reads at most one buffer per pass; with 600 KiB left,
		                                // the chunks are 256, 256 and 88 KiB. readFully throws at
		                                // end of stream instead of returning a short read, and the
		                                // catch below turns that into m_extractionFailed.
		                                int seek = (int) (length > buf.length ? buf.length : length);
		                                dis.readFully(buf, 0, seek);
		                                crc.update(buf, 0, seek);
		                                length -= seek;                                
		                                long currentTime = SystemClock.uptimeMillis();
		                                long timePassed = currentTime - startTime;
		                                bos.write(buf, 0, seek);
		                                // Progress and speed are updated only when at least one
		                                // millisecond has passed since the previous chunk, which
		                                // also keeps the division below from using zero time.
		                                if (timePassed > 0) 
		                                {
		                                	// Bytes per millisecond for this chunk. The first
		                                	// sample seeds the average, and later ones move it by
		                                	// SMOOTHING_FACTOR: an average of 100 and a sample of
		                                	// 200 give 0.005 × 200 + 0.995 × 100 = 100.5.
		                                	float currentSpeedSample = (float)seek / (float) timePassed;
		                                	if (0 != averageVerifySpeed) 
		                                	{
		                                		averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
		                                	} 
		                                	else 
		                                	{
		                                		averageVerifySpeed = currentSpeedSample;
		                                	}
		                                	totalBytesRemaining -= seek;
		                                	// Dividing bytes left by bytes per millisecond gives
		                                	// milliseconds: 10,000,000 bytes at 20,000 bytes/ms is
		                                	// 500.
		                                	timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
		                                	
		                                	UpdateOurDownloadProgress(new DownloadProgressInfo(totalUncompressedLength,
		                                			totalUncompressedLength - totalBytesRemaining, timeRemaining,
		                                			averageVerifySpeed));
		                                }
		                                // startTime moves to the end of each chunk, so every
		                                // sample times one chunk rather than the whole entry.
		                                startTime = currentTime;
		                                // Cancellation returns true, so onPostExecute records the
		                                // download as completed.
		                                if ( mCancelValidation == true )
		                                {
		                                	wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - Validation CANCELED\n");
		                                	return true;
		                                }
		                            }		                                                                                    
		                            // done reading the file
		                            wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - Finished Reading File, Saving WAD\n");
		                            // The data file is flushed and closed before the empty marker
		                            // file is created, so the marker only appears after the copy
		                            // has finished writing.
		                            bos.flush();
		                            bos.close();
		                            		                            
		                            // The marker is the pak path with .txt appended, for example
		                            // pak5.wad0.txt, and is created empty.
		                            String strMarkerFileName = strPakFileName + ".txt";
		                            BufferedOutputStream blank = new BufferedOutputStream(new FileOutputStream(strMarkerFileName));
		                            blank.flush();
		                            blank.close();
		                            
		                            wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - WAD Saved\n");
		                            
		                            // The CRC is compared only after the whole entry has been
		                            // written out, so a mismatch deletes the pak file and its
		                            // marker.
		                            if (crc.getValue() != entry.mCRC32) 
		                            {
		                            	wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - CRC does not match for entry: " + entry.mFileName);
		                            	wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - CRC32 is WRONG In file: " + entry.getZipFileName());			                                    
		                            	Helpers.deleteFile( strPakFileName );
		                            	Helpers.deleteFile( strMarkerFileName );
		                            	m_extractionFailed = true;
		                            	m_DownloadCompleted = false;
		                            	return false;			                                   
		                            }
		                        } 
		                        catch (OutOfMemoryError e) 
		                        {
		                        	// An OutOfMemoryError is reported through m_outOfMemory, kept
		                        	// apart from other failures; onResume retries validation for
		                        	// either flag.
		                        	wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - Out Of Memory Exception Found, " + e.toString());
		                        	m_outOfMemory = true;
		                        	return false;
		                        } 
		                        catch (Exception e) 
		                        {
		                        	wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - Exception Found, " + e.toString());
		                        	m_extractionFailed = true;
		                        	return false;
		                        } 
		                        finally 
		                        {
		                        	wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - FINALLY\n");
		                            // dis and bos are null if opening them failed. These closes run
		                            // on every exit path, including the cancel and CRC returns, and
		                            // an IOException they throw goes to the outer catch.
		                            if (null != dis) 
		                            {               
		                                dis.close();
		                            }
		                            if (null != bos) 
		                            {               
		                                bos.close();
		                            }
		                        }
		                    }
		                }		                
		            } 
		            catch (IOException e) 
		            {
		            	// Failing to open the zip or read its directory lands here, which clears
		            	// completion and marks extraction as failed.
		            	wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - Exception Found, " + e.toString());
		            	e.printStackTrace();
		                m_extractionFailed = true;
		                m_DownloadCompleted = false;
		                return false;
		            }
		            wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - FINISHED SUCCESSFULLY\n");
		            m_DownloadCompleted = true;
		            return true;
		        }
	        }
	        
	        @Override
	        protected void onPostExecute(Boolean result) 
	        {
	        	// Runs on the UI thread after doInBackground and copies its result into
	        	// m_DownloadCompleted. Extraction has ended either way.
	        	m_bIsExtracting = false;
	        	if ( result == true )
	        	{	        		
	        		m_DownloadCompleted = true;
	        		wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - Download Completed SUCCESSFULLY\n");
	        	}
	        	else
	        	{	        		
	        		m_DownloadCompleted = false;
	        		wwUtil.Trace("wwExpansionActivity::ValidateXAPKFiles - Download FAILED\n");
	        	}
	            
	            super.onPostExecute(result);
	        }
	        
	        @Override
	        protected void onProgressUpdate(DownloadProgressInfo... values) 
	        {
	            super.onProgressUpdate(values);
	        }
	    };
	    validationTask.execute(new Object());
	}
	
	public static void validateXAPKZipFilesOnUIThread()
	{
		// Posts validation to the UI thread so the AsyncTask is created and started there, as
		// AsyncTask requires.
		wwUtil.GetExpansionActivity().runOnUiThread( new Runnable(){
	        public void run() {
	        	validateXAPKZipFiles();
	        }
		});
	}
	
	/*************************************************************************************/
	// PRIVATE CLASSES
	/*************************************************************************************/
	private static class XAPKFile
	{
		/**
		 * Describes one expansion file by whether it is the main file, its version and its byte
		 * size.
		 */
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize)
		{
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}
		
	/*************************************************************************************/
	// CONSTRUCTORS
	/*************************************************************************************/	
	public wwExpansionActivity()
	{
		super();
	}
	
	/*************************************************************************************/
	// PUBLIC METHODS
	/*************************************************************************************/	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) 
	{
		// The service reports speed in bytes per millisecond, scaled as the extraction speed is;
		// 2048 bytes/ms × 1000 / 1024 / 1000 gives 2.
		m_fCurrentDownloadSpeedMBps		= progress.mCurrentSpeed * 1000f / 1024f / 1000f;
		m_lTotalDownloadAmount			= progress.mOverallTotal;
		m_lDownloadedAmount				= progress.mOverallProgress;
		m_lTimeRemainingDownload		= progress.mTimeRemaining;
	}

	@Override
	public void onDownloadStateChanged(int nState) 
	{
		wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged");
		
		// Stored before the switch so every code, known or not, is visible to
		// CheckForDownloadError and onResume.
		m_downloadState = nState;
		
		switch ( nState ) 
		{
			case IDownloaderClient.STATE_IDLE:
				wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - Idle");
				break;
			case IDownloaderClient.STATE_FETCHING_URL:
				wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - Connecting");				
				break;
			case IDownloaderClient.STATE_CONNECTING:
				wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - Connecting");
				break;
			case IDownloaderClient.STATE_DOWNLOADING:
				wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - Downloading");
				m_bRestartingFailedDownload = false;
				break;
			case IDownloaderClient.STATE_COMPLETED:
				// A completion report starts validation unless one is running. m_bIsExtracting is
				// set before the call, so a repeated report, or one arriving after
				// HaveExpansionFilesDownloaded found the file, is ignored until validation ends.
				// The early return skips the END trace.
				wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - Completed");
				
				if ( m_bIsExtracting == false )
				{					
					m_bRestartingFailedDownload = false;
					m_bIsExtracting = true;
					validateXAPKZipFiles();
				}			
				
				return;
			case IDownloaderClient.STATE_FAILED_CANCELED:				
				wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - Failed Canceled");
				m_bRestartingFailedDownload = false;
				break;
			case IDownloaderClient.STATE_FAILED:				
				wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - Failed");
				break;
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - Failed Fethching URL");
				m_bRestartingFailedDownload = false;
				break;
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - UNLICENSED, Buy A Ligit Copy, Jerk!");
				break;
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - Need Cellular Permission");
				break;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - Paused");
				break;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
			case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
			case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:				
				wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - Paused; Roaming");
				break;
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:	
				wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - Paused; No SD Card");
				break;		
			default:
				wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - UNKNOWN: " + nState);
				break;
		}
		
		wwUtil.Trace("wwExpansionActivity::onDownloadStateChanged - END");
	}

	@Override
	protected void onPause()
	{
		wwUtil.Trace("wwExpansionActivity::onPause");
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		wwUtil.Trace("wwExpansionActivity::onResume");
		
		// Reconnects the stub that onStop disconnected, so service callbacks resume while the
		// activity is visible.
		if ( null != mDownloaderClientStub )
		{
			mDownloaderClientStub.connect(wwUtil.GetExpansionActivity());
		}
		
		// A failed or out-of-memory validation is retried on every resume.
		if ( m_outOfMemory == true || m_extractionFailed == true )
		{
			m_outOfMemory 		= false;
			m_extractionFailed 	= false;
			validateXAPKZipFilesOnUIThread();
		}
		
		// States ordered after STATE_COMPLETED are the library's paused and failed codes, so any
		// of them restarts the download check.
		if ( m_downloadState > IDownloaderClient.STATE_COMPLETED )
		{
			m_downloadState = IDownloaderClient.STATE_IDLE;
			StartDownloadIfRequired();
		}
		
		// All three flags are cleared unconditionally, so each failure report triggers at most one
		// retry.
		m_outOfMemory 		= false;
		m_extractionFailed 	= false;
		m_downloadState 	= IDownloaderClient.STATE_IDLE;
		
		super.onResume();
	}
	
	@Override
	public void onServiceConnected(Messenger m) 
	{		
		wwUtil.Trace("wwExpansionActivity::onServiceConnected");
		
		// Wraps the service messenger in the proxy used by the pause, resume and flag calls, then
		// registers the stub's messenger so the service sends progress and state to this client.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		
        if ( mDownloaderClientStub != null )
            mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}	
	
	@Override
	protected void onStop()
	{
		wwUtil.Trace("wwExpansionActivity::onStop");
		
		// Disconnecting stops callbacks while the activity is hidden. The stub itself is kept so
		// onResume can reconnect it.
		if ( mDownloaderClientStub != null )
		{
			mDownloaderClientStub.disconnect(wwUtil.GetExpansionActivity());
		}
		
		super.onStop();
	}
}
