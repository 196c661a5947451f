/*
 * Checks wwFacebookUtil against the Facebook SDK as it runs under Robolectric. The tests cover
 * sign-in and sign-out states, profile caching, Graph reads and writes, app requests, extra
 * permissions, deeplinks and opening a page. Each test starts the activity, then starts Facebook
 * with app id "app" on the engine's activity and flushes. Results reach the engine only through
 * Jni calls that wwEngine records by name. Tests read these with last() and calls(), after reset()
 * wherever only later calls matter.
 */
package com.quaravik.wwlibandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.quaravik.engine.wwEngine;
import com.quaravik.jetrun.wwInvadersActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class wwFacebookUtilTest {
  ActivityController<wwInvadersActivity> c;
  NativeActivity a;

  @Before
  public void start() {
    c = Robolectric.buildActivity(wwInvadersActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    a = wwEngine.activity;
    wwFacebookUtil.StartFacebook("app", a);
    flush();
  }

  // the SDK's main-thread callbacks, then the engine's frame loop
  static void flush() {
    // Five rounds, because a callback run in one round can post more work to either queue; work
    // nested deeper than that would still be pending.
    for (int i = 0; i < 5; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      wwUtil.dispatchPendingRunnables();
    }
  }

  /**
   * Gives null when the engine got no such call, so a test can assert that a call never came.
   */
  static Object last(String name, int i) {
    Object[] args = wwEngine.last(name);
    return args == null ? null : args[i];
  }

  /**
   * The first argument of each JniSessionStateChanged call, in call order.
   */
  static List<Object> states() {
    List<Object> s = new ArrayList<Object>();
    for (Object[] args : wwEngine.calls("JniSessionStateChanged"))
      s.add(args[0]);
    return s;
  }

  /**
   * Signs in with the flag set, then clears the record so the test sees only its own calls.
   */
  void signIn() {
    wwFacebookUtil.SignIn(a, true);
    flush();
    wwEngine.reset();
  }

  @Test
  public void signInReportsEachState() {
    wwEngine.reset();
    // Without the flag, sign-in reports 2 then 0 and leaves no valid session; with it, 2 then 1
    // and a valid session.
    wwFacebookUtil.SignIn(a, false);
    flush();
    assertEquals(Arrays.asList(2, 0), states());
    assertFalse(wwFacebookUtil.IsSessionValid());
    wwEngine.reset();
    wwFacebookUtil.SignIn(a, true);
    flush();
    assertEquals(Arrays.asList(2, 1), states());
    assertTrue(wwFacebookUtil.IsSessionValid());
  }

  @Test
  public void profileIsSentCachedAndClearedOnSignOut() {
    signIn();
    // Profile fields go as flat name and value pairs to "me", and the publish completes with true.
    wwFacebookUtil.PublishMessage(a, "me", new String[] {"name", "Ann Lee", "first_name", "Ann",
        "last_name", "Lee", "username", "ann"}, 0);
    flush();
    assertEquals(true, last("JniHandlePublishMessageComplete", 0));
    wwFacebookUtil.RequestUserInfo(a);
    flush();
    String[] info = (String[]) last("JniSetUserInfo", 0);
    assertNotNull(info[0]);
    // The user info holds a generated id first, then the posted fields in fixed slots; slots with
    // nothing posted stay null.
    assertArrayEquals(new String[] {info[0], "Ann Lee", "Ann", null, "Lee", null, "ann"}, info);

    wwEngine.reset();
    // A restart sends the cached profile again without any request.
    wwFacebookUtil.StartFacebook("app", a);
    flush();
    assertArrayEquals(info, (String[]) last("JniSetUserInfo", 0));

    wwEngine.reset();
    // Sign-out reports 3 then 0. Afterwards a publish fails, and a restart sends no profile
    // because the cache is cleared.
    wwFacebookUtil.SignOut(a);
    flush();
    assertEquals(Arrays.asList(3, 0), states());
    assertFalse(wwFacebookUtil.IsSessionValid());
    wwFacebookUtil.PublishMessage(a, "me", new String[0], 0);
    wwFacebookUtil.StartFacebook("app", a);
    flush();
    assertEquals(false, last("JniHandlePublishMessageComplete", 0));
    assertNull(last("JniSetUserInfo", 0));
  }

  @Test
  public void graphGetEscapesAndReportsErrors() {
    signIn();
    wwFacebookUtil.PublishMessage(a, "jetrun/score", new String[] {"name", "\u00e9\u00ff\u20ac"}, 0);
    wwFacebookUtil.PublishActionObject(a, "me/jetrun:beat", new String[] {"level", "3"}, 1);
    flush();
    // Each GraphGet reports its own request id first. "jetrun/none" was never posted, so it
    // returns null data with code 500 instead of 0.
    wwFacebookUtil.GraphGet(a, 7, "jetrun/score", null);
    wwFacebookUtil.GraphGet(a, 8, "jetrun/none", null);
    wwFacebookUtil.GraphGet(a, 9, "me/jetrun:beat", null);
    flush();
    List<Object[]> got = wwEngine.calls("JniHandleGraphGetComplete");
    assertEquals(Arrays.asList(7, 0), Arrays.asList(got.get(0)[0], got.get(0)[2]));
    assertTrue(((String) got.get(0)[1]).contains("\"name\":\"\u00e9\\u00ff\\u20ac\""));
    assertArrayEquals(new Object[] {8, null, 500}, got.get(1));
    assertTrue(((String) got.get(2)[1]).contains("\"level\":\"3\""));
  }

  @Test
  public void appRequestsAreSentReadAndDeleted() throws Exception {
    signIn();
    // With no "to" parameter, the request fails and reports no recipients.
    wwFacebookUtil.SendRequestMessage(a, new String[] {"message", "hi"});
    flush();
    assertEquals(false, last("JniHandleRequestMessageComplete", 0));
    assertNull(last("JniHandleRequestMessageComplete", 1));

    // the stand-in numbers new ids in order: the request takes the one after this probe's
    wwFacebookUtil.PublishMessage(a, "probe", new String[0], 0);
    flush();
    wwFacebookUtil.GraphGet(a, 0, "probe", null);
    flush();
    // For example, a probe id of 41 means the request gets 42, and its notification for recipient
    // 5 is "42_5".
    String rid = "" + (new JSONObject((String) last("JniHandleGraphGetComplete", 1)).getInt("id") + 1);
    wwFacebookUtil.SendRequestMessage(a, new String[] {"message", "hi", "to", "5,6"});
    flush();
    assertEquals(true, last("JniHandleRequestMessageComplete", 0));
    // The "to" value comes back split on the comma.
    assertArrayEquals(new String[] {"5", "6"}, (String[]) last("JniHandleRequestMessageComplete", 1));

    wwFacebookUtil.RequestRequestNotificationInfo(a, rid + "_5");
    flush();
    String[] n = (String[]) last("JniHandleRequestNotificationComplete", 0);
    // Notification info arrives as a flat key and value list: id, message, a numeric from id, then
    // to.
    assertEquals(Arrays.asList("id", rid + "_5", "message", "hi", "from"), Arrays.asList(n).subList(0, 5));
    assertTrue(n[5].matches("\\d+"));
    assertEquals(Arrays.asList("to", "5"), Arrays.asList(n).subList(6, 8));

    wwEngine.reset();
    // After the delete for recipient 5, the lookup reports nothing.
    wwFacebookUtil.DeleteRequestNotificationFromServer(a, "5", rid);
    wwFacebookUtil.RequestRequestNotificationInfo(a, rid + "_5");
    flush();
    assertNull(last("JniHandleRequestNotificationComplete", 0));
  }

  @Test
  public void extraPermissionsAreGranted() {
    signIn();
    // A null list gives no completion call.
    wwFacebookUtil.RequestAdditionalPublishPermissions(a, null);
    flush();
    assertNull(last("JniHandlePermissionRequestComplete", 0));
    wwFacebookUtil.RequestAdditionalPublishPermissions(a, new String[] {"publish_actions"});
    flush();
    assertEquals(true, last("JniHandlePermissionRequestComplete", 0));
    assertTrue(wwFacebookUtil.PermissionGranted("publish_actions"));
    wwEngine.reset();
    wwFacebookUtil.RequestAdditionalReadPermissions(a, new String[] {"user_birthday"});
    flush();
    assertEquals(true, last("JniHandlePermissionRequestComplete", 0));
    assertTrue(wwFacebookUtil.PermissionGranted("user_birthday"));
    // A request made before the last one completes: the later callback finds no list.
    wwEngine.reset();
    wwFacebookUtil.RequestAdditionalReadPermissions(a, new String[] {"user_likes"});
    wwFacebookUtil.RequestAdditionalPublishPermissions(a, new String[] {"publish_stream"});
    flush();
    assertEquals(true, last("JniHandlePermissionRequestComplete", 0));
  }

  @Test
  public void deeplinksWaitForTheEngine() {
    signIn();
    // Both links arrive before the engine asks for one; only the later is kept, and nothing is
    // sent until asked.
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jetrun://a")));
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jetrun://b")));
    flush();
    assertNull(last("JniHandleDeeplink", 0));
    wwFacebookUtil.ProcessStoredDeeplink();
    flush();
    assertEquals(1, wwEngine.calls("JniHandleDeeplink").size());
    assertEquals("jetrun://b", last("JniHandleDeeplink", 0));
    // An activity started by a VIEW intent gets its link delivered without any
    // ProcessStoredDeeplink call.
    Robolectric.buildActivity(wwInvadersActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jetrun://c"))).setup();
    flush();
    assertEquals("jetrun://c", last("JniHandleDeeplink", 0));
  }

  @Test
  public void pageOpensInTheAppOnlyWhenInstalled() {
    wwFacebookUtil.OpenFacebookAtPage(a, "456", "jetrun");
    assertEquals("https://www.facebook.com/jetrun", shadowOf(a).getNextStartedActivity().getDataString());
    PackageInfo p = new PackageInfo();
    p.packageName = "com.facebook.katana";
    shadowOf(a.getPackageManager()).installPackage(p);
    wwFacebookUtil.OpenFacebookAtPage(a, "456", "jetrun");
    assertEquals("fb://page/456", shadowOf(a).getNextStartedActivity().getDataString());
  }
}
