/*
 * Bridges a native Android activity to the Facebook SDK's Session, Request and WebDialog APIs, and
 * reports every outcome back to native code through the Jni* methods. Native code calls the static
 * entry points, which start SDK work through activity.runOnUiThread. The SDK callbacks build plain
 * strings, booleans or string arrays and hand them to the native side through
 * wwUtil.runOnMainThread. All state is shared in static fields: the current session, a
 * session-state code, a deeplink held until native code is ready, and the permission list of the
 * pending request. CreateUiLifecycleHelper must run before any OnActivity* forwarder, and
 * StartFacebook enables native state callbacks.
 */
package com.quaravik.wwlibandroid;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class wwFacebookUtil{
  /**
   * Public error categories; nothing in this class returns them, because
   * FacebookRequestError2wwHttpError yields 0 or 500 instead.
   */
  public static final int			wwERRORTYPE_NONE           =  0;
  public static final int			wwERRORTYPE_CONNECT        =  1;
  public static final int			wwERRORTYPE_TOKEN          =  2;
  public static final int			wwERRORTYPE_UNKNOWN        =  3;
  
  /**
   * Publish kinds; PublishMessage and PublishActionObject take a publishType argument but never
   * read it.
   */
  private static final int			wwPUBLISHTYPE_MESSAGE      =  0;
  private static final int			wwPUBLISHTYPE_ACTIONOBJECT =  1;
  private static final int			wwPUBLISHTYPE_ACHIEVEMENT  =  2;
  private static final int			wwPUBLISHTYPE_SCORE        =  3;
  
  /**
   * Session-state codes kept in m_sessionState and passed unchanged to JniSessionStateChanged, so
   * renumbering them changes the values native code receives.
   */
  private static final int			wwSESSIONSTATE_CLOSED      =  0;
  private static final int			wwSESSIONSTATE_OPEN        =  1;
  private static final int			wwSESSIONSTATE_OPENING     =  2;
  private static final int			wwSESSIONSTATE_CLOSING     =  3;
  
  /**
   * Graph error code kept by name; no method in this class compares against it.
   */
  private static final int			wwFACEBOOK_OG_ERROR_CODE_ACHIEVEMENT_ALREADY_EARNED = 3501;

  /**
   * Current SDK session, shared by every request method; nearly all entry points do nothing while
   * it is null.
   */
  static Session                m_facebookSession = null;
  
  /**
   * Deeplink received before ProcessStoredDeeplink has run; only the most recent one is kept, and
   * an empty string means none is pending.
   */
  static String                 m_storedDeeplink = "";
  /**
   * Becomes true once ProcessStoredDeeplink runs; from then on ReceiveDeeplink forwards links
   * immediately instead of storing them.
   */
  static boolean                m_deeplinkReady = false;
  
  /**
   * Set by StartFacebook from its appID argument.
   */
  static String                 m_appID         = "";
  /**
   * Gate for SessionStateChanged: state changes are only forwarded to native code after
   * StartFacebook has set this, and StartFacebook replays the state once when it does.
   */
  static boolean				m_jniReady = false;
  /**
   * Last state passed to SessionStateChanged, one of the wwSESSIONSTATE_* codes; it is updated
   * even while m_jniReady is false.
   */
  static int					m_sessionState = wwSESSIONSTATE_CLOSED;
  
  /**
   * Created by CreateUiLifecycleHelper; every OnActivity* forwarder dereferences it, so calling
   * them earlier throws NullPointerException.
   */
  private static UiLifecycleHelper 
                                m_uiLifecycleHelper = null;
  
  /**
   * Session callback shared by the lifecycle helper and SignIn, so every status change of the
   * active session reaches OnSessionStateChange.
   */
  private static final Session.StatusCallback 
                                m_sessionStatusCallback = new Session.StatusCallback() {
       @Override
       public void call(Session session, SessionState state, Exception exception) {
         OnSessionStateChange(session, state, exception);
       }
  };
  
  /**
   * Native callbacks; every call site in this class dispatches them through wwUtil.runOnMainThread
   * rather than from the SDK's callback thread.
   */
  private static native void JniSessionStateChanged(int sessionState);
  private static native void JniHandleGraphGetComplete (int sessionIndex, String data, int error_code);
  private static native void JniHandleDeeplink(String deeplink);
  private static native void JniHandleRequestMessageComplete(boolean success, String[] requestUserIdArray);
  private static native void JniHandlePermissionRequestComplete(boolean success);
  private static native void JniHandlePublishMessageComplete(boolean success);
  private static native void JniHandleRequestNotificationComplete(String[] notinfo);
  private static native void JniHandleFriendSelectorComplete();
  private static native void JniSetUserInfo(String[] userinfo);
  private static native void JniAddSelectedFriendUserInfo(String[] userinfo);
  
  
  /**
   * The class holds only static members; throwing here stops instances even from reflective
   * construction.
   */
  private wwFacebookUtil() {
      throw new AssertionError();
  }
  
  /**
   * Each OnActivity* method forwards one activity lifecycle event to the UiLifecycleHelper, which
   * keeps the SDK session in step with the activity.
   */
  static public void OnActivitySaveInstanceState(Bundle data)
  {
    m_uiLifecycleHelper.onSaveInstanceState(data);    
  }
  
  
  static public void OnActivityPause()
  {
    m_uiLifecycleHelper.onPause();
  }
  
  static public void OnActivityDestroy()
  {
    m_uiLifecycleHelper.onDestroy();
  }
  
  static public void OnActivityResume()
  {
    m_uiLifecycleHelper.onResume();
  }
  
  static public void OnActivityCreate(Bundle savedInstanceState)
  {
    m_uiLifecycleHelper.onCreate(savedInstanceState);
  }
  
  /**
   * Passes login and permission dialog results to the SDK, which completes pending session
   * openings and permission requests from them.
   */
  static public void OnActivityResult(int requestCode, int resultCode, Intent data)
  {
    m_uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Must run before any OnActivity* forwarder and before sign-in, because the helper registers
   * m_sessionStatusCallback for the active session.
   */
  static public void CreateUiLifecycleHelper(NativeActivity activity)
  {
    m_uiLifecycleHelper = new UiLifecycleHelper(activity,m_sessionStatusCallback);
  }
  
  /**
   * Turns SDK session transitions into wwSESSIONSTATE codes; intermediate SDK states that are
   * neither opened nor closed are only traced.
   */
  private static void OnSessionStateChange(Session session, SessionState state, Exception exception) 
  {
     wwUtil.Trace( "wwFacebookUtil::OnSessionStateChange(" + session + ", " + state + ", " + exception + ")" );
    
     // The first session seen is adopted, so a callback that arrives before SignIn assigns the
     // field still sets the tracked session.
     if (m_facebookSession == null)
       m_facebookSession = session;
    
     // Callbacks from any other session object are ignored, so a stale session closing cannot
     // report CLOSED for the current one.
     if (m_facebookSession == session)
     {
	     if (state.isOpened()) {
		     SessionStateChanged(wwFacebookUtil.wwSESSIONSTATE_OPEN);
	     } else if (state.isClosed()) {
	    	 SessionStateChanged(wwFacebookUtil.wwSESSIONSTATE_CLOSED);
	     }
     }
  }
  
  /**
   * Asks the Graph "me" endpoint for the signed-in user; the result is pushed to native code and
   * cached by HandleUserInfoRequestComplete.
   */
  static public void RequestUserInfo(final NativeActivity activity) {
    wwUtil.Trace( "wwFacebookUtil::RequestUserInfo" );
    
    // Without a session nothing is sent and no callback ever fires.
    if (m_facebookSession != null)
    {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Request.newMeRequest(m_facebookSession, 
                               new Request.GraphUserCallback() 
                               {
                                  @Override
                                  public void onCompleted(GraphUser user, Response response) 
                                  {
                                    HandleUserInfoRequestComplete(user, response);
                                  }
                               }).executeAsync();
        }
      });
    }
  }

  /**
   * Starts opening a session with the two read permissions; bAllowLoginUI decides whether the SDK
   * may show its login screen or must reuse cached credentials.
   */
  static public void SignIn(final NativeActivity activity, final boolean bAllowLoginUI)
  {  
    wwUtil.Trace( "wwFacebookUtil::SignIn - activity: " + activity + " allowLoginUI: " + bAllowLoginUI );
    
    // OPENING is reported before the UI-thread work runs, so native code sees the attempt start
    // even if the open later fails.
    SessionStateChanged(wwSESSIONSTATE_OPENING);
    
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        List<String> permissions = Arrays.asList("public_profile", "user_friends");
        
        // Replaces any previously tracked session; the OPEN or CLOSED result then arrives through
        // m_sessionStatusCallback.
        m_facebookSession = Session.openActiveSession(activity, bAllowLoginUI, permissions, m_sessionStatusCallback);
        // A null result means no session could be opened, for example without cached credentials
        // when login UI is disallowed, so CLOSED is reported at once.
        if (m_facebookSession == null)
          SessionStateChanged(wwSESSIONSTATE_CLOSED);
      }
    });
  }
  
  /**
   * All three checks must pass: the reported state is OPEN, a session exists, and the SDK itself
   * says it is opened.
   */
  static public boolean IsSessionValid() {
    return m_sessionState == wwSESSIONSTATE_OPEN && m_facebookSession != null && m_facebookSession.isOpened();
  }
  
  /**
   * Clears the cached profile and closes the session; the CLOSED state follows only when the
   * session reports closure through OnSessionStateChange.
   */
  static public void SignOut(final NativeActivity activity)
  {
    // The same keys that StartFacebook loads, so no old profile is loaded after sign-out.
    SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
    editor.remove(wwKEY_USERINFO_ID);
    editor.remove(wwKEY_USERINFO_NAME);
    editor.remove(wwKEY_USERINFO_FIRSTNAME);
    editor.remove(wwKEY_USERINFO_MIDDLENAME);
    editor.remove(wwKEY_USERINFO_LASTNAME);
    editor.remove(wwKEY_USERINFO_LINK);
    editor.remove(wwKEY_USERINFO_USERNAME);
    editor.commit();
    
    // CLOSING is reported even when no session exists, in which case no later CLOSED follows from
    // this call.
    SessionStateChanged(wwSESSIONSTATE_CLOSING);
    if (m_facebookSession != null) {
      m_facebookSession.closeAndClearTokenInformation();
    }
  }
  
  /**
   * Preference keys for the cached profile; StartFacebook reads them in the same order that
   * HandleUserInfoRequestComplete writes them.
   */
  static private final String wwKEY_USERINFO_ID = "wwFBUserInfo_id";
  static private final String wwKEY_USERINFO_NAME = "wwFBUserInfo_name";
  static private final String wwKEY_USERINFO_FIRSTNAME = "wwFBUserInfo_firstName";
  static private final String wwKEY_USERINFO_MIDDLENAME = "wwFBUserInfo_middleName";
  static private final String wwKEY_USERINFO_LASTNAME = "wwFBUserInfo_lastName";
  static private final String wwKEY_USERINFO_LINK = "wwFBUserInfo_link";
  static private final String wwKEY_USERINFO_USERNAME = "wwFBUserInfo_username";
  
  /**
   * Sends the user's profile fields to native code and caches them in the activity's private
   * preferences so StartFacebook can restore them on the next launch.
   */
  static public void HandleUserInfoRequestComplete(GraphUser user, Response response) {
    wwUtil.Trace( "wwFacebookUtil::HandleUserInfoRequestComplete user(" + user + ") response(" + response + ")" );
    
     if (user != null)
     {
    	try 
    	{ 
    	  // Array order is fixed: id, name, first, middle, last, link, username. JniSetUserInfo,
    	  // the preference writes and StartFacebook all index it this way.
    	  String[] userinfoarray = { user.getId(), 
                                   user.getName(), 
                                   user.getFirstName(), 
                                   user.getMiddleName(), 
                                   user.getLastName(), 
                                   user.getLink(), 
                                   user.getUsername() };
    	
    	  // The native callback is queued before the preferences are written, so a failure while
    	  // saving does not stop native code from getting the data.
    	  wwUtil.runOnMainThread(new Runnable() {
              @Override
              public void run() {
            	JniSetUserInfo(userinfoarray);
              }
          });
    	  
    	  //store this data under our preferences
        SharedPreferences.Editor editor = wwUtil.GetNativeActivity().getPreferences(Context.MODE_PRIVATE).edit();
	      // Each index maps to its key; for example index 2, the first name, is stored under
	      // wwKEY_USERINFO_FIRSTNAME.
	      editor.putString(wwKEY_USERINFO_ID, userinfoarray[0]);
	      editor.putString(wwKEY_USERINFO_NAME, userinfoarray[1]);
	      editor.putString(wwKEY_USERINFO_FIRSTNAME, userinfoarray[2]);
	      editor.putString(wwKEY_USERINFO_MIDDLENAME, userinfoarray[3]);
	      editor.putString(wwKEY_USERINFO_LASTNAME, userinfoarray[4]);
	      editor.putString(wwKEY_USERINFO_LINK, userinfoarray[5]);
	      editor.putString(wwKEY_USERINFO_USERNAME, userinfoarray[6]);
	      editor.commit();
    	  
  	  }
      catch(Exception e) 
    	{
      }
    }
    
    if (response.getError() != null) 
    {  
    }
  }
 
  
 
  /**
   * Reports the result of the apprequests dialog; success is false whenever the SDK passes an
   * error, and that includes the user cancelling the dialog.
   */
  static public void HandleRequestMessageComplete(Bundle values, FacebookException error) {
    wwUtil.Trace( "wwFacebookUtil::HandleRequestMessageComplete values(" + values + ") FacebookException(" + error + ")" );
	  
    // Success is decided only by the error argument, so a dialog that finishes with an empty
    // Bundle still reports true.
    boolean success = true;
    if (error != null) 
      success = false;
    
    // Stays null when the SDK passes no Bundle, so native code must accept a null array as well as
    // an empty one.
    String[] requestUserIdArray = null;
    if (values != null)
    {
      List<String> matches = new ArrayList<String>();

      //try to grab the desired data from the passed in Bundle (these are the users that got a request)
      for (String key : values.keySet()) 
      {
        Object o = values.get(key);
        wwUtil.Trace( "wwFacebookUtil::HandleRequestMessageComplete o = " + o );
        if (o instanceof String) 
        {
    	    wwUtil.Trace( "wwFacebookUtil::HandleRequestMessageComplete key(" + key + ") checking match to regex" );
          // Both "to" and indexed "to[n]" keys count as recipients. For values {request:"9",
          // to[0]:"a", to[1]:"b"} the result is ["a","b"], in Bundle key iteration order rather
          // than index order.
          if (key.matches("to") || key.matches("to\\[[0-9]*\\]")) 
          {
      	    wwUtil.Trace( "wwFacebookUtil::HandleRequestMessageComplete MATCHES!" );
            matches.add((String) o);
          }
        }
      }
      wwUtil.Trace( "wwFacebookUtil::HandleRequestMessageComplete found " + matches.size() + " matches" );
      requestUserIdArray = matches.toArray(new String[matches.size()]);
    }
    
    // Copied into final locals so the Runnable can capture them.
    final boolean finalSuccess = success;
    final String[] finalRequestUserIdArray = requestUserIdArray;
    wwUtil.runOnMainThread(new Runnable() {
      @Override
      public void run() {
    	JniHandleRequestMessageComplete(finalSuccess, finalRequestUserIdArray);
      }
    });  
  }
  
  /**
   * Reports whether every permission named in the last request is now present on the session; a
   * single missing one makes the whole result false.
   */
  static private void HandlePermissionRequestComplete( Session session, SessionState state, Exception exception ) 
  {
    wwUtil.Trace( "wwFacebookUtil::HandlePermissionRequestComplete" );
	
    // A callback with no request pending, such as a later state change, reports nothing.
    if (m_lastPermissionRequestPermissionList == null)
    {
      return;
    }
    
    boolean success = true;
    
    //make sure every permission we asked for was actually granted
    for( String permission : m_lastPermissionRequestPermissionList )
    {
      // Every permission is checked without stopping at the first failure, so the trace names each
      // missing one.
      if (!PermissionGranted(permission))
      {
    	wwUtil.Trace( "wwFacebookUtil::HandlePermissionRequestComplete failed because permission: " + permission + " was not granted." );
        success = false;
      }
    }
    
    // Clears the pending list so the next request starts fresh. A second permission callback for
    // the same request then finds no list.
    m_lastPermissionRequestPermissionList = null;
    
    final boolean finalSuccess = success;
    
    wwUtil.runOnMainThread(new Runnable() {
      @Override
      public void run() {
    	JniHandlePermissionRequestComplete(finalSuccess);
      }
    });    
  }
  
  /**
   * Called once native code can take deeplinks; it marks them ready and delivers the link stored
   * by ReceiveDeeplink, if there is one.
   */
  static public void ProcessStoredDeeplink()
  {
    m_deeplinkReady = true;
    // The check covers both a null and an empty pending link.
    if (m_storedDeeplink != null && m_storedDeeplink.length() > 0)
    {
      final String deeplink = m_storedDeeplink;
      wwUtil.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          JniHandleDeeplink(deeplink);
        }
      });
      // The field is cleared right after the Runnable is queued; the Runnable keeps its own copy.
      m_storedDeeplink = "";
    }
  }
  
  /**
   * Delivers the link immediately once ready; before that it overwrites any stored link, so of
   * several early links only the last one survives.
   */
  static public void ReceiveDeeplink(final String deeplink) {
    wwUtil.Trace( "wwFacebookUtil::ReceiveDeeplink - deeplink: " + deeplink );
    
    if (m_deeplinkReady)
    {
      wwUtil.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          JniHandleDeeplink(deeplink);
        }
      });
    }
    else
    {
      m_storedDeeplink = deeplink;
    }
  }
  
  /**
   * Fetches the Graph object for a request id; the flattened result goes to native code through
   * HandleRequestNotificationComplete.
   */
  static public void RequestRequestNotificationInfo(final NativeActivity activity, final String requestId)
  {
    wwUtil.Trace( "wwFacebookUtil::RequestRequestNotificationInfo: " + requestId );
    
    if (m_facebookSession != null)
    {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          
          Request.newGraphPathRequest(m_facebookSession, requestId, 
                                      new Request.Callback() 
                                      {
                                        @Override
                                        public void onCompleted(Response response) 
                                        {
                                          wwUtil.Trace( "wwFacebookUtil::RequestRequestNotificationInfo onCompleted response: " + response );
                                          HandleRequestNotificationComplete(response);
                                        }
                                      }).executeAsync();
        }
      });
    }
  }
  
  /**
   * Flattens the request object into alternating key and value strings for native code. Any
   * exception, such as a nested object without "id", discards the whole result, and native code is
   * then never called.
   */
  static public void HandleRequestNotificationComplete(Response response) 
  {
    wwUtil.Trace( "wwFacebookUtil::HandleRequestNotificationComplete response(" + response + ")" );
    
    if (response != null && response.getError() == null)
    {
	    try 
	    { 
	      // Throws if the response has no graph object; the catch below absorbs that.
	      Map<String, Object> map = response.getGraphObject().asMap();
	      
	      List<String> matches = new ArrayList<String>();
	
	      //flatten the returned graph object into key/value pairs; nested objects contribute their id
	      for (Map.Entry<String, Object> entry : map.entrySet())
	      {
	        // Each key is followed by exactly one value, so native code can read the array in
	        // pairs. For example {id:"55", from:{id:"7", name:"x"}} becomes
	        // ["id","55","from","7"].
	        matches.add(entry.getKey());
	        Object o = entry.getValue();
	        // Only the "to", "from" and "application" objects are reduced to their id; any other
	        // nested object is added as its full JSON text.
	        if (o instanceof JSONObject)
	        {
	          JSONObject json = (JSONObject)o;
	          if (entry.getKey().equals("to"))
	          {
		          String id = json.getString("id");
		          matches.add(id);
	          }
	          else if (entry.getKey().equals("from"))
	          {
		          String id = json.getString("id");
		          matches.add(id);
	          }
	          else if (entry.getKey().equals("application"))
	          {
		    	      String id = json.getString("id");
		          matches.add(id);
	          }
	          else
	          {
	        	   matches.add(o.toString());
	          }
	        }
	        else
	        {
		       matches.add(o.toString());
	        }
	      }
	      final String[] requestNotificationInfo = matches.toArray(new String[matches.size()]);
    	
	      wwUtil.runOnMainThread(new Runnable() {
	        @Override
	        public void run() {
	    	  JniHandleRequestNotificationComplete(requestNotificationInfo);
	        }
	      });
    	  
	    }
	 catch(Exception e) 
	    {
	  }
    }
    
    if (response.getError() != null) 
    {  
    }
  }
  
  /**
   * Opens the page in the native app when its package is installed, using fbid; otherwise it opens
   * the web page, using pageid. The two ids are taken separately because the two URL forms differ.
   */
  static public void OpenFacebookAtPage(NativeActivity activity, String fbid, String pageid)
  {
    boolean bFBDeeplinkTried = false;
    
    try {
      //throws if the Facebook app is not installed
      activity.getPackageManager().getPackageInfo( "com.facebook.katana", 0 );
      // The flag is set only after startActivity returns, so a failed launch also falls through to
      // the browser path.
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + fbid)));
      bFBDeeplinkTried = true;
      
    } catch (Exception e) 
    {
    }
    
    // When both launches fail, the method returns quietly with nothing shown.
    if (!bFBDeeplinkTried)
    {
      try {
    	  activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + pageid)));
      } catch (Exception e) 
      {
      }
    } 	
  }
  
  /**
   * Deletes a request on the server through its combined Graph path, requestId + "_" + fbid, for
   * example "123_456"; the response is only traced and native code gets no callback.
   */
  static public void DeleteRequestNotificationFromServer(final NativeActivity activity, final String fbid, final String requestId)
  {
    wwUtil.Trace( "wwFacebookUtil::DeleteRequestNotificationFromServer requestId(" + requestId + ")" );
    
    if (m_facebookSession != null)
    {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          
          Bundle params = new Bundle();
          Request.executeBatchAsync(new Request(m_facebookSession, requestId + "_" + fbid, params, HttpMethod.DELETE, 
                                      new Request.Callback() 
                                      {
                                        @Override
                                        public void onCompleted(Response response) 
                                        {
                                          wwUtil.Trace( "wwFacebookUtil::DeleteRequestNotificationFromServer onCompleted response(" + response + ")" );
                                        }
                                      }  ));
        }
      });
    }
  }
  
  /**
   * Holds the list of the pending permission request for HandlePermissionRequestComplete. It is
   * shared by read and publish requests, so a new request before the previous completes replaces
   * the list the earlier callback will check.
   */
  static private List<String> m_lastPermissionRequestPermissionList = null;
  /**
   * A separate callback from m_sessionStatusCallback, so permission results are judged against the
   * requested list rather than treated as sign-in state changes.
   */
  private static final Session.StatusCallback m_permissionRequestCallback = new Session.StatusCallback() 
  {
     @Override
     public void call(Session session, SessionState state, Exception exception) {
       HandlePermissionRequestComplete(session, state, exception);
     }
  };
  
  /**
   * Asks the user to grant extra publish permissions; the outcome reaches
   * JniHandlePermissionRequestComplete. Nothing happens without a session or with a null list.
   */
  static public void RequestAdditionalPublishPermissions( final NativeActivity activity, String[] newPermissionList )
  {
	wwUtil.Trace( "wwFacebookUtil::RequestAdditionalPublishPermissions(" + activity + ", " + newPermissionList + ")" );
	    	  
    if (m_facebookSession != null && newPermissionList != null )
    {
      // Arrays.asList wraps the caller's array, so later changes to that array show up in the
      // pending list.
      m_lastPermissionRequestPermissionList = Arrays.asList(newPermissionList);
      
      wwUtil.Trace( "wwFacebookUtil::RequestAdditionalPublishPermissions m_lastPermissionRequestPermissionList = " + m_lastPermissionRequestPermissionList );
      
      for( String permission : m_lastPermissionRequestPermissionList )
      {
    	wwUtil.Trace( permission );
      }
      
      // The Runnable reads the shared field when it runs, not the value stored above, so an
      // overlapping request can change what is sent.
      activity.runOnUiThread(new Runnable() 
      {
        @Override
        public void run() 
        {
          Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, m_lastPermissionRequestPermissionList);
          newPermissionsRequest.setCallback(m_permissionRequestCallback);
          m_facebookSession.requestNewPublishPermissions(newPermissionsRequest);
        }
      });
    }
  }
  
  /**
   * Same flow as RequestAdditionalPublishPermissions, but it asks the SDK for read permissions.
   */
  static public void RequestAdditionalReadPermissions( final NativeActivity activity, String[] newPermissionList )
  {
	wwUtil.Trace( "wwFacebookUtil::RequestAdditionalReadPermissions(" + activity + ", " + newPermissionList + ")" );
	    	  
    if (m_facebookSession != null && newPermissionList != null )
    {
      m_lastPermissionRequestPermissionList = Arrays.asList(newPermissionList);
      
      wwUtil.Trace( "wwFacebookUtil::RequestAdditionalReadPermissions m_lastPermissionRequestPermissionList = " + m_lastPermissionRequestPermissionList );
      
      for( String permission : m_lastPermissionRequestPermissionList )
      {
    	wwUtil.Trace( permission );
      }
      
      activity.runOnUiThread(new Runnable() 
      {
        @Override
        public void run() 
        {
          Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, m_lastPermissionRequestPermissionList);
          newPermissionsRequest.setCallback(m_permissionRequestCallback);
          m_facebookSession.requestNewReadPermissions(newPermissionsRequest);
        }
      });
    }
  }
  
  /**
   * Shows the apprequests web dialog with the given parameters; the recipient ids reach native
   * code through HandleRequestMessageComplete.
   */
  static public void SendRequestMessage( final NativeActivity activity, final String[] params )
  {
    wwUtil.Trace( "wwFacebookUtil::PublishMessage params(" + params + ")" );
    
    if (m_facebookSession != null)
    {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Bundle bundle = new Bundle();
  	      // params is a flat key/value list: {"message","hi","title","t"} gives two entries, and
  	      // an odd trailing element is ignored because of the integer division. A null array
  	      // throws on the UI thread.
  	      int paramNum = params.length / 2;
  	      for (int i = 0; i < paramNum; i++)
  	      {
          	wwUtil.Trace( "wwFacebookUtil::SendRequestMessage params[" + i + "] " + params[i * 2] + "=" + params[i * 2 + 1] );
  	    	bundle.putString(params[i * 2], params[i * 2 + 1]);
  	      }
  	      
  	    WebDialog requestsDialog = (new WebDialog.Builder(activity, m_facebookSession , "apprequests", 
  	      bundle)).setOnCompleteListener( 
  	    		new WebDialog.OnCompleteListener() {
                  @Override
                  public void onComplete(Bundle values, FacebookException error) {
                	HandleRequestMessageComplete(values, error);
                  }
                })
            .build();
  	     // The window flag is set after build and before show, so the dialog first appears
  	     // fullscreen.
  	     Window dialog_window = requestsDialog.getWindow();
  	     dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  	     requestsDialog.show();
        }
      });
    }
  }
  
  /**
   * Posts to the Graph path named by action with params set as properties of a new graph object;
   * the response is only traced and native code gets no callback.
   */
  static public void PublishActionObject( final NativeActivity activity, final String action, final String[] params, int publishType )
  {
    wwUtil.Trace( "wwFacebookUtil::PublishMessage action(" + action + ") params(" + params + ")" );
    
    if (m_facebookSession != null)
    {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
      		
          GraphObject actionObj = GraphObject.Factory.create();
              
    	  // Same flat key/value layout as SendRequestMessage: pairs are read two at a time, and an
    	  // odd trailing element is dropped.
    	  int paramNum = params.length / 2;
      	  for (int i = 0; i < paramNum; i++)
      	  {
            wwUtil.Trace( "wwFacebookUtil::PublishActionObject params[" + i + "] " + params[i * 2] + "=" + params[i * 2 + 1] );
              
      	    actionObj.setProperty(params[i * 2], params[i * 2 + 1]);
      	  }
              
    	  Request.newPostRequest(m_facebookSession, action, actionObj,
    		        new Request.Callback() {
    		            @Override
    		            public void onCompleted(Response response) {
    		                wwUtil.Trace( "wwFacebookUtil::PublishActionObject onCompleted response: " + response );
    		            }
    		        }).executeAsync();
        }
      });
    }
  }
    
  /**
   * Converts the response text to ASCII-safe escapes and forwards it with an error code;
   * nSessionIndex is passed back unchanged so native code can match the reply to its GraphGet
   * call.
   */
  static public void HandleGraphGetComplete(int nSessionIndex, String data, FacebookRequestError error)
  { 
    StringBuilder sb = null;
    if (data != null)
    {
      sb = new StringBuilder();
  	
      //characters above Latin-1 are written out as unicode escape sequences
      int len = data.length();
      for (int i = 0; i < len; i++ ) 
      {
        char c = data.charAt(i);
        if( c < 0xFF)
          sb.append(c);
        else
        {
          String temp = String.format("\\u%04x", (int)c);
          sb.append(temp);
        }
      }
      wwUtil.Trace( sb.toString() );
    }
	
    // A null data argument reaches native code as a null string, not an empty one.
    final String json = (sb == null) ? null : sb.toString();
    // Any SDK error collapses to the single code 500, whatever its category.
    final int errorI = FacebookRequestError2wwHttpError(error);
    
    wwUtil.runOnMainThread(new Runnable() {
      @Override
      public void run() {
    	JniHandleGraphGetComplete(nSessionIndex, json, errorI);
      }
    });  
  }

  /**
   * Runs a Graph GET on the path in action with optional key/value query pairs; the reply goes to
   * HandleGraphGetComplete, tagged with nSessionIndex.
   */
  static public void GraphGet( final NativeActivity activity, final int nSessionIndex, final String action, final String[] params )
  { 
    wwUtil.Trace( "wwFacebookUtil::GraphGet action(" + action + ") params(" + params + ")" );
    
    if (m_facebookSession != null)
    {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Bundle bundle = new Bundle();
	  	  // Unlike the other request builders, this one accepts a null params array and then sends
	  	  // no parameters.
	  	  if (params != null)
	  	  {
	  	    int paramNum = params.length / 2;			  	
	  	    for (int i = 0; i < paramNum; i++)
	  	    {
	  	  	  bundle.putString(params[i * 2], params[i * 2 + 1]);
	  	    }
	  	  }
				  	  
	  	  Request.executeBatchAsync(new Request(m_facebookSession, action, bundle, HttpMethod.GET, 
	                                    new Request.Callback() 
	                                    {
	                                      @Override
	                                      public void onCompleted(Response response) 
	                                      {
	                                    	// A missing graph object, for example on error, is
	                                    	// forwarded as null data alongside the mapped error
	                                    	// code.
	                                    	GraphObject fbJobject = response.getGraphObject();
	                                        if (fbJobject != null)
	                                        {
	                                          JSONObject jobject = fbJobject.getInnerJSONObject();
	                                          HandleGraphGetComplete(nSessionIndex, jobject.toString(), response.getError());
	                                        }
	                                        else
	                                        {
	                                          HandleGraphGetComplete(nSessionIndex, null, response.getError());
	                                        }
	                                      }
	                                    }));
        }
      });
    }
  }
  
  /**
   * Exact, case-sensitive match against the session's current permission list; it is false when
   * there is no session.
   */
  static public boolean PermissionGranted(String permission)
  {
    boolean b = false;
    
    if (m_facebookSession != null)
    {
      // The loop keeps going after a match, so duplicates in the list do not change the result.
      List<String> permissions = m_facebookSession.getPermissions();
      for( String s : permissions )
      {
        if (s.equals(permission))
          b = true;
      }
    }
    
    return b;
  }
     
  static public Session GetFacebookSession()
  {
    return m_facebookSession;
  }
  
  /**
   * Loads the cached profile, marks native code ready, and replays any non-closed session state
   * that was reached before this call.
   */
  static public void StartFacebook(String appID, final NativeActivity activity)
  {
    m_appID = appID;
  
    //load user info
    SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
    // Missing keys read as null; indexes follow the same order as in
    // HandleUserInfoRequestComplete.
    final String[] userinfoarray = {
    		settings.getString(wwKEY_USERINFO_ID, null),
    		settings.getString(wwKEY_USERINFO_NAME, null),
    		settings.getString(wwKEY_USERINFO_FIRSTNAME, null),
    		settings.getString(wwKEY_USERINFO_MIDDLENAME, null),
    		settings.getString(wwKEY_USERINFO_LASTNAME, null),
    		settings.getString(wwKEY_USERINFO_LINK, null),
    		settings.getString(wwKEY_USERINFO_USERNAME, null) };
    
    // Only a cached id decides whether the profile is sent, so a profile with other fields but no
    // id is never passed on.
    if (userinfoarray[0] != null) 
    {
      wwUtil.runOnMainThread(new Runnable() {
          @Override
          public void run() { JniSetUserInfo(userinfoarray); }
      });
    }
    
    //we should now be ready to talk back to JNI
    m_jniReady = true;
    wwUtil.Trace( "wwFacebookUtil::StartFacebook( m_sessionState == " + m_sessionState );
    // SessionStateChanged stays silent until m_jniReady is set, so an OPEN or OPENING state
    // reached earlier would otherwise never reach native code.
    if (m_sessionState != wwSESSIONSTATE_CLOSED)
    {
        //fire off to JNI in case we signed in already by the time we were initialized.
    	wwUtil.runOnMainThread(new Runnable() {
    	  @Override
    	  public void run() { JniSessionStateChanged(m_sessionState); }
    	});
    }
  }
  
  /**
   * Posts key/value pairs to the Graph path in action and reports success as "no error in the
   * response". Nothing is sent when there is no session.
   */
  static public void PublishMessage( final NativeActivity activity, final String action, final String[] params, int publishType )
  {
    wwUtil.Trace( "wwFacebookUtil::PublishMessage action(" + action + ") params(" + params + ")" );
    
    if (m_facebookSession != null)
    {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
    	Bundle bundle = new Bundle();
	    // The same flat pair layout applies; a null params array throws on the UI thread.
	    int paramNum = params.length / 2;
	    for (int i = 0; i < paramNum; i++)
	    {
          wwUtil.Trace( "wwFacebookUtil::PublishMessage params[" + i + "] " + params[i * 2] + "=" + params[i * 2 + 1] );
	  	  
	      bundle.putString(params[i * 2], params[i * 2 + 1]);
	    }
		   
	    Request.executeBatchAsync(new Request(m_facebookSession, action, bundle, HttpMethod.POST, 
	                                    new Request.Callback() 
	                                    {
	                                      @Override
	                                      public void onCompleted(Response response) 
	                                      {
	                                    	// Computed in the SDK callback and captured as final
	                                    	// for the Runnable that delivers it.
	                                    	final boolean success = (response.getError() == null);
	                                        wwUtil.runOnMainThread(new Runnable() {
	                                          @Override
	                                          public void run() {
	                                        	JniHandlePublishMessageComplete(success);
	                                          }
	                                        });
	                                      }
	                                    }));
        }
      });
    }
  }
  
  /**
   * Maps an SDK error to the integer passed to JniHandleGraphGetComplete: null gives 0, and any
   * error gives 500.
   */
  static private int FacebookRequestError2wwHttpError(FacebookRequestError error)
  {
    int errorType;
    if (error == null)
      errorType = 0;
    else
    {
      wwUtil.Trace("GraphGet return error:" + error.toString());
      errorType = 500;
    }
    
    return errorType;
  }
  
  /**
   * Every state change goes through here so that m_sessionState always holds the latest state,
   * whether or not native code can be told yet.
   */
  static private void SessionStateChanged(final int sessionState)
  {
	// Stored before the readiness check so StartFacebook can replay it later.
	m_sessionState = sessionState;
    wwUtil.Trace( "wwFacebookUtil::SessionStateChanged(" + sessionState + "), m_jniReady == " + m_jniReady );
    // The Runnable sends the state it was queued with, so native code sees each step.
    if (m_jniReady)
    {
      wwUtil.runOnMainThread(new Runnable() {
        @Override
        public void run() { JniSessionStateChanged(sessionState); }
      });
    }    
  }
  
  /**
   * True once any session has been tracked, even a closed one; use IsSessionValid to check for an
   * open session.
   */
  static public boolean IsEnabled()
  {
    return (m_facebookSession != null);
  }
  
}
