/*
 * Stand-in for the Facebook SDK's Session (not the real SDK; no sign-in service is reached): the
 * login screen and permission dialogs grant what is asked at once. An opened session is
 * remembered in the app's preferences until closeAndClearTokenInformation, so a later start
 * reopens it without login UI. Callbacks arrive on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
  public interface StatusCallback {
    void call(Session session, SessionState state, Exception exception);
  }

  public static class NewPermissionsRequest {
    private final List<String> m_permissions;
    private StatusCallback m_callback;

    public NewPermissionsRequest(Activity activity, List<String> permissions) {
      m_permissions = permissions;
    }

    public void setCallback(StatusCallback callback) {
      m_callback = callback;
    }
  }

  private final SharedPreferences m_prefs;
  private final StatusCallback m_callback;
  private final List<String> m_permissions = new ArrayList<String>();
  private SessionState m_state = SessionState.OPENED;

  private Session(Activity activity, List<String> permissions, StatusCallback callback) {
    m_prefs = activity.getSharedPreferences("com.facebook.stand-in", 0);
    m_permissions.addAll(permissions);
    m_callback = callback;
  }

  /** Opens a session with login UI, or one opened before and not cleared; else null. */
  public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
    Session session = new Session(activity, permissions, callback);
    if (!allowLoginUI && !session.m_prefs.getBoolean("opened", false))
      return null;
    session.m_prefs.edit().putBoolean("opened", true).commit();
    Request.signIn();
    session.report(callback);
    return session;
  }

  public boolean isOpened() {
    return m_state.isOpened();
  }

  public List<String> getPermissions() {
    return new ArrayList<String>(m_permissions);
  }

  public void closeAndClearTokenInformation() {
    m_state = SessionState.CLOSED;
    m_prefs.edit().remove("opened").commit();
    report(m_callback);
  }

  public void requestNewReadPermissions(NewPermissionsRequest request) {
    grant(request);
  }

  public void requestNewPublishPermissions(NewPermissionsRequest request) {
    grant(request);
  }

  private void grant(NewPermissionsRequest request) {
    for (String permission : request.m_permissions) {
      if (!m_permissions.contains(permission))
        m_permissions.add(permission);
    }
    report(request.m_callback);
  }

  private void report(final StatusCallback callback) {
    final SessionState state = m_state;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (callback != null)
          callback.call(Session.this, state, null);
      }
    });
  }
}
