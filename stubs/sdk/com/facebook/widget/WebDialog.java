/*
 * Stand-in for the Facebook SDK's WebDialog (not the real SDK; no web page is loaded): a plain
 * Dialog serving the "apprequests" action. On show it sends the requests to the ids in its "to"
 * parameter, as if the user pressed send, and completes with the request id and recipients;
 * with no "to" the user has no one to pick, and it completes with an error.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Session;

public class WebDialog extends Dialog {
  public interface OnCompleteListener {
    void onComplete(Bundle values, FacebookException error);
  }

  private final Session m_session;
  private final Bundle m_parameters;
  private final OnCompleteListener m_listener;

  private WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener listener) {
    super(context);
    m_session = session;
    m_parameters = parameters;
    m_listener = listener;
  }

  @Override
  public void show() {
    super.show();
    Bundle values = Request.sendAppRequests(m_session, m_parameters);
    dismiss();
    if (m_listener != null)
      m_listener.onComplete(values, values == null ? new FacebookException("no recipients") : null);
  }

  public static class Builder {
    private final Context m_context;
    private final Session m_session;
    private final Bundle m_parameters;
    private OnCompleteListener m_listener;

    public Builder(Context context, Session session, String action, Bundle parameters) {
      m_context = context;
      m_session = session;
      m_parameters = parameters;
    }

    public Builder setOnCompleteListener(OnCompleteListener listener) {
      m_listener = listener;
      return this;
    }

    public WebDialog build() {
      return new WebDialog(m_context, m_session, m_parameters, m_listener);
    }
  }
}
