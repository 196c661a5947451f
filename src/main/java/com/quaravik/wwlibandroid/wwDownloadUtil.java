/*
 * Downloader service that supplies the expansion downloader library with its public key, salt and
 * alarm receiver class name. The key sits in a static field that setPublicKey replaces.
 */
package com.quaravik.wwlibandroid;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class wwDownloadUtil extends DownloaderService 
{
	public static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	public static final byte[] SALT = new byte[] 
	{ 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
     public static void setPublicKey( String key )
     {
    	 // getPublicKey reads this static field, so every instance returns the new key after this
    	 // call.
    	 BASE64_PUBLIC_KEY = key;
     }
	  
     public static void printPublicKey(  )
     {
    	 wwUtil.Trace("wwDownloadUtil::printPublicKey - " + BASE64_PUBLIC_KEY);
     }
     
	@Override
	public String getPublicKey() 
	{
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() 
	{
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() 
	{
		return wwAlarmReceiver.class.getName();
	}
}
