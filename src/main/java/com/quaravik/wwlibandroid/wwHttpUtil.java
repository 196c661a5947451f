/*
 * Runs HTTP requests for native code and reports each outcome back through JNI, tagged with the
 * caller's sessionIndex so native code can match replies to requests. Every entry point posts its
 * work to the activity's UI thread, creates a fresh AsyncHttpClient there and issues a GET or a
 * POST. The response handler then hops to the main thread through wwUtil.runOnMainThread before
 * calling the native side. Downloads deliver raw bytes, while GET, POST and upload deliver the
 * body as text. Every failure is reported as status 500, whatever the server actually returned.
 */
package com.quaravik.wwlibandroid;

import android.app.NativeActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.ByteArrayInputStream;

import org.apache.http.Header;

/** asyncronous HTTP support
*/
public class wwHttpUtil
{
    ///////////////////////////////////////////////
    /// Attempt to download data from this url
    ///////////////////////////////////////////////
    public static void HttpDownload( final NativeActivity nativeActivity, final int sessionIndex, final String url )
    {
        // trace
        wwUtil.Trace( "wwHttpUtil::HttpDownload(" + nativeActivity + ", " + url + ")" );

        // must be executed on main thread
        nativeActivity.runOnUiThread( new Runnable()
        {
           // The client and its handler are created inside this UI-thread Runnable. The async
           // library delivers handler callbacks on the looper of the thread that created the
           // handler.
           public void run()
           {
               // new client
             AsyncHttpClient client = new AsyncHttpClient();

             // accept image content only
             String[] allowedContentTypes = new String[] { "image/png", "image/jpeg", "image/jpg", "image/gif" };

             // make get request
             client.get( url, new BinaryHttpResponseHandler( allowedContentTypes )
             {
                 // Also reached when the reply's content type is not in the allowed list, such as
                 // an HTML error page. Native code then sees status 500 and no body.
                 @Override
                 public void onFailure( int statusCode, Header[] headers, byte[] binaryData, Throwable error )
                 {
                     wwUtil.runOnMainThread( new Runnable()
                     {
                         public void run()
                         {
                             // call JNI function
                             JniHandleDownloadError( sessionIndex, 500 );
                         }
                     } );
                 }

                 // The byte array is passed to native code unchanged with a null error message,
                 // which marks success.
                 @Override
                 public void onSuccess( final byte[] binaryData )
                 {
                     wwUtil.runOnMainThread( new Runnable()
                     {
                         public void run()
                         {
                             // call JNI function
                             JniHandleDownloadComplete( sessionIndex, binaryData, null );
                         }
                     } );
                 }
             } );
           }
        } );
    }

    ///////////////////////////////////////////////
    /// request from url (data content expected)
    ///////////////////////////////////////////////
    public static void HttpGet( final NativeActivity nativeActivity, final int sessionIndex, final String url )
    {
        // trace
        wwUtil.Trace( "wwHttpUtil::HttpGet(" + nativeActivity + ", " + url + ")" );

        // must be executed on main thread
        nativeActivity.runOnUiThread( new Runnable()
        {
           public void run()
           {
              // new client
              AsyncHttpClient client = new AsyncHttpClient();

              // make get request
              client.get( url, new TextHttpResponseHandler()
              {
                  // The status code and headers are dropped; any successful reply body, even an
                  // empty string, is reported as complete.
                  @Override
                  public void onSuccess( int statusCode, Header[] headers, final String responseString )
                  {
                      wwUtil.runOnMainThread( new Runnable()
                      {
                          public void run()
                          {
                              // call JNI function
                              JniHandleHttpComplete( sessionIndex, responseString );
                          }
                      } );
                  }

                  // The response text and the exception are discarded; native code only learns
                  // that this session failed.
                  @Override
                  public void onFailure( String responseString, Throwable error )
                  {
                      wwUtil.runOnMainThread( new Runnable()
                      {
                          public void run()
                          {
                              // call JNI function
                              JniHandleHttpError( sessionIndex, 500 );
                          }
                      } );
                  }
              } );
           }
        } );
    }

    ///////////////////////////////////////////////
    /// post name/value pairs to url (data content expected)
    ///////////////////////////////////////////////
    public static void HttpPost( final NativeActivity nativeActivity, final int sessionIndex
                                 , final String url, final String[] paramNames )
    {
        // trace
        wwUtil.Trace( "wwHttpUtil::HttpPost(" + nativeActivity + ", " + url + ")" );

        // must be executed on main thread
        nativeActivity.runOnUiThread( new Runnable()
        {
           // paramNames is a flat array of alternating names and values.
           // {"user","bob","score","12"} gives 4/2 = 2 pairs, user=bob and score=12. With an odd
           // length such as 5, integer division gives 2 pairs and the last entry is skipped. A
           // null array posts no fields.
           public void run()
           {
              // new client
              AsyncHttpClient client = new AsyncHttpClient();

              // new params
              RequestParams params = new RequestParams();

              // must have names
              if ( paramNames != null )
              {

                  // cycle through name/value pairs
                  for ( int i=0; i < paramNames.length / 2; i++ )
                  {
                      // append value to params
                      params.put( paramNames[ 2 * i ], paramNames[ 2 * i + 1 ] );
                  }
              }

              // make post request
              client.post( url, params, new TextHttpResponseHandler()
              {
                  @Override
                  public void onSuccess( int statusCode, Header[] headers, final String responseString )
                  {
                      wwUtil.runOnMainThread( new Runnable()
                      {
                          public void run()
                          {
                              // call JNI function
                              JniHandleHttpComplete( sessionIndex, responseString );
                          }
                      } );
                  }

                  @Override
                  public void onFailure( String responseString, Throwable failureException )
                  {
                      wwUtil.runOnMainThread( new Runnable()
                      {
                          public void run()
                          {
                              // call JNI function
                              JniHandleHttpError( sessionIndex, 500 );
                          }
                      } );
                  }
              } );
           }
        } );
    }

    ///////////////////////////////////////////////
    /// attempt to use this multipart to post data to url
    ///////////////////////////////////////////////
    public static void HttpUpload( final NativeActivity nativeActivity, final int sessionIndex
                                 , final String url, final String fileName, final byte[] data
                                 , final String[] paramNames )
    {
        // trace
        wwUtil.Trace( "wwHttpUtil::HttpDownload(" + nativeActivity + ", " + url + ")" );

        // must be executed on main thread
        nativeActivity.runOnUiThread( new Runnable()
        {
           // Builds a multipart body from the same name/value pairing as HttpPost. It adds the
           // bytes of data as a part named "file" that carries fileName.
           public void run()
           {
              // new client
              AsyncHttpClient client = new AsyncHttpClient();

              // new params
              RequestParams params = new RequestParams();

              // must have names
              if ( paramNames != null )
              {

                  // cycle through name/value pairs
                  for ( int i=0; i < paramNames.length / 2; i++ )
                  {
                      // append value to params
                      params.put( paramNames[ 2 * i ], paramNames[ 2 * i + 1 ] );
                  }
              }

              // add file data
              params.put( "file", new ByteArrayInputStream( data ), fileName );

              // make post request
              client.post( url, params, new TextHttpResponseHandler()
              {
                  // Upload replies take the same text path as HttpGet and HttpPost, so native code
                  // tells them apart only by sessionIndex.
                  @Override
                  public void onSuccess( int statusCode, Header[] headers, final String responseString )
                  {
                      wwUtil.runOnMainThread( new Runnable()
                      {
                          public void run()
                          {
                              // call JNI function
                              JniHandleHttpComplete( sessionIndex, responseString );
                          }
                      } );
                  }

                  @Override
                  public void onFailure( String responseString, Throwable failureException )
                  {
                      wwUtil.runOnMainThread( new Runnable()
                      {
                          public void run()
                          {
                              // call JNI function
                              JniHandleHttpError( sessionIndex, 500 );
                          }
                      } );
                  }
              } );
           }
        } );
    }

    //
    // JNI methods defined in C: defined as so
    //     Java_com_quaravik_wwlibandroid_wwHttpUtil_JniHandleHttpError( ... )
    //

    private static native void JniHandleDownloadComplete( int sessionIndex, byte[] binaryData, String errorMsg );
    /**
     * Download failures arrive here with statusCode always 500. Successes go to
     * JniHandleDownloadComplete with a null errorMsg.
     */
    private static native void JniHandleDownloadError ( int sessionIndex, int statusCode );

    /**
     * Shared by HttpGet, HttpPost and HttpUpload, so the native side must distinguish them by
     * sessionIndex alone.
     */
    private static native void JniHandleHttpComplete( int sessionIndex, String dataResult );
    private static native void JniHandleHttpError( int sessionIndex, int statusCode );
}
