/*
 * Tests wwHttpUtil's GET, POST, upload and download against a loopback HttpServer whose handler
 * echoes each request, and watches what reaches the engine through wwEngine.calls. Requests finish
 * off the test thread, so await() keeps draining the main looper and wwUtil's queue until a
 * callback with the wanted name carries the session id. Each request uses its own session number,
 * which lets several run at once and still be matched. Both failure paths, a 404 and a non-image
 * download, are expected to reach the engine as code 500 and never as a completion.
 */
package com.quaravik.wwlibandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Looper;

import com.quaravik.engine.wwEngine;
import com.quaravik.jetrun.wwInvadersActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class wwHttpUtilTest
{
    private HttpServer server;
    private String url;
    private NativeActivity activity;

    // Echoes method, path and query, and request body; /missing answers 404, /page is not an image.
    private static void answer(HttpExchange ex) throws java.io.IOException
    {
        String path = ex.getRequestURI().getPath();
        // getRequestURI keeps the query, and a GET has an empty body, so a GET of /a?q=1 echoes
        // "GET /a?q=1 " with a trailing space.
        byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes())).getBytes();
        // Every path except /page is labelled image/png even though the bytes are text. The
        // download test therefore expects the raw bytes back as they were sent, not a decoded
        // image.
        ex.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html" : "image/png");
        // The fixed length equals the echo's byte count, so the response is sent with that
        // Content-Length rather than chunked.
        ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @Before
    public void setUp() throws Exception
    {
        Robolectric.buildActivity(wwInvadersActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = wwEngine.activity;
        // Runs after the activity's setup, so engine calls made during setup do not count toward
        // this test's calls; the emptiness check in the failure test depends on this.
        wwEngine.reset();
        // Port 0 lets the system choose a free port, and url is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", wwHttpUtilTest::answer);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown()
    {
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }

    // Runs the engine's side (main looper, then wwUtil's queue) until the engine gets the session's reply.
    private Object[] await(String jni, int session) throws InterruptedException
    {
        // 1000 rounds with a 10 ms sleep gives roughly ten seconds before the assertion error.
        for (int i = 0; i < 1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            wwUtil.dispatchPendingRunnables();
            for (Object[] call : wwEngine.calls(jni))
                if (call[0].equals(session))
                    return call;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + jni + " for " + session);
    }

    @Test
    public void httpGetReachesEngine() throws Exception
    {
        wwHttpUtil.HttpGet(activity, 1, url + "/a?q=1");
        assertEquals("GET /a?q=1 ", await("JniHandleHttpComplete", 1)[1]);
    }

    @Test
    public void httpPostSendsPairs() throws Exception
    {
        // The array is read as key/value pairs, and the trailing "odd" has no value, so the test
        // expects it to be left out of the body.
        wwHttpUtil.HttpPost(activity, 2, url + "/p", new String[] { "user", "bob", "score", "12", "odd" });
        String reply = (String) await("JniHandleHttpComplete", 2)[1];
        assertTrue(reply, reply.startsWith("POST /p ") && reply.contains("user=bob") && reply.contains("score=12"));
        assertFalse(reply.contains("odd"));
    }

    @Test
    public void httpUploadSendsFileAndPairs() throws Exception
    {
        wwHttpUtil.HttpUpload(activity, 3, url + "/u", "shot.png", "PIXELS".getBytes(), new String[] { "user", "bob" });
        String reply = (String) await("JniHandleHttpComplete", 3)[1];
        assertTrue(reply, reply.startsWith("POST /u ") && reply.contains("filename=\"shot.png\"") && reply.contains("PIXELS")
            && reply.contains("name=\"user\"") && reply.contains("bob"));
    }

    @Test
    public void httpDownloadReachesEngine() throws Exception
    {
        wwHttpUtil.HttpDownload(activity, 4, url + "/img.png");
        Object[] call = await("JniHandleDownloadComplete", 4);
        assertArrayEquals("GET /img.png ".getBytes(), (byte[]) call[1]);
        // A successful download passes null as its third argument.
        assertNull(call[2]);
    }

    @Test
    public void failuresReachEngineAs500() throws Exception
    {
        wwHttpUtil.HttpGet(activity, 5, url + "/missing");
        wwHttpUtil.HttpPost(activity, 6, url + "/missing", null);
        wwHttpUtil.HttpUpload(activity, 7, url + "/missing", "f", new byte[1], null);
        wwHttpUtil.HttpDownload(activity, 8, url + "/missing");
        wwHttpUtil.HttpDownload(activity, 9, url + "/page");
        // Sessions 5, 6 and 7 are the GET, POST and upload to /missing, and each should report an
        // HTTP error of 500.
        for (int session = 5; session < 8; session++)
            assertEquals(500, await("JniHandleHttpError", session)[1]);
        assertEquals(500, await("JniHandleDownloadError", 8)[1]);
        // Session 9 got a 200, but its text/html type still makes it a download error.
        assertEquals(500, await("JniHandleDownloadError", 9)[1]);
        assertTrue(wwEngine.calls("JniHandleHttpComplete").isEmpty() && wwEngine.calls("JniHandleDownloadComplete").isEmpty());
    }
}
