/*
 * Tracks one Flurry analytics session through static state: StartSession stores the ID and opens
 * the session, RestoreSession reopens it, and EndSession closes it. Agent calls for starting and
 * ending run on the activity's UI thread, while RegisterAnalyticsData logs events from the
 * caller's thread.
 */
package com.quaravik.wwlibandroid;

import android.app.NativeActivity;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class wwFlurryUtil 
{
	static boolean m_sessionOpen = false;
	static String m_sessionID = "";  
	
	private wwFlurryUtil() 
	{
        throw new AssertionError();
    }
		    
    public static boolean IsSessionIDValid()
	{
		// True once StartSession has stored a non-empty ID.
		return m_sessionID.compareTo( "" ) != 0;
	}
	
    public static boolean IsSessionActive()
	{
		return m_sessionOpen;
	}
	
	public static void RestoreSession( final NativeActivity activity )
	{
		wwUtil.Trace( "wwFlurryUtil::RestoreSession - activity: " + activity + " m_sessionID: " + m_sessionID );
	    activity.runOnUiThread(new Runnable() 
	    {
	        public void run() 
	        {
	        	// Reopens the session with the stored ID once StartSession has stored one, so a
	        	// restart after EndSession opens it again; a session still open is left as it is.
	        	if( IsSessionIDValid() && !IsSessionActive() )
	        	{
			        FlurryAgent.onStartSession( activity, m_sessionID );
	        		m_sessionOpen = true;
				}
	        }
	    });		
	}
	
	public static void StartSession( final NativeActivity activity, final String sessionID )
	{
		wwUtil.Trace( "wwFlurryUtil::StartSession - activity: " + activity + " sessionID: " + sessionID );
		// The ID is stored right away, before the runnable is posted, so the runnable and later
		// RestoreSession calls read it. The flag is set on the UI thread, so IsSessionActive can
		// still be false just after this returns.
		m_sessionID = sessionID;
	    activity.runOnUiThread(new Runnable() {
	        public void run() {
				// configure Flurry
		        FlurryAgent.setCaptureUncaughtExceptions(true);
		        
		        // init Flurry
		        FlurryAgent.init( activity, m_sessionID );

				FlurryAgent.onStartSession( activity );
				m_sessionOpen = true;
	        }
	    });		
	}
	
	public static void RegisterAnalyticsData( String eventId, String[] params )
	{
		wwUtil.Trace( "wwFlurryUtil::RegisterAnalyticsData - eventName: " + eventId + " params: " + params );
		Map<String, String> dataMap = new HashMap<String, String>();

		// params holds flat key/value pairs. For {"level","3","mode","hard","x"}, length 5 gives 2
		// pairs, {level=3, mode=hard}, and the odd "x" is dropped. A repeated key keeps its last
		// value.
		int parameterCountForEvent = params.length / 2;

		for( int parameterIndex = 0; parameterIndex < parameterCountForEvent; ++parameterIndex )
		{
			dataMap.put( params[ parameterIndex * 2 ], params[ parameterIndex * 2 + 1 ] );
		}

		FlurryAgent.logEvent( eventId, dataMap );
	}

	public static void EndSession( final NativeActivity activity )
	{
		wwUtil.Trace( "wwFlurryUtil::EndSession - activity: " + activity );
	    activity.runOnUiThread(new Runnable() 
	    {
	        public void run() 
	        {
	        	// The flag guard means a second EndSession finds it false and calls nothing.
	        	if( m_sessionOpen )
	        	{
	    			FlurryAgent.onEndSession( activity );
	        		m_sessionOpen = false;
	        	}
	        }
	    });
	}
}
