/*
 * Stand-in for the Facebook SDK's Request (not the real SDK; the Graph server can't be had): it
 * keeps an in-memory graph of JSON objects by path, shared by all sessions. POST merges into the
 * object at a path (made with a new "id"), GET answers it, DELETE removes it; "me" is the
 * signed-in user. Without an open session every request answers an error. Callbacks arrive on
 * the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
  public interface Callback {
    void onCompleted(Response response);
  }

  public interface GraphUserCallback {
    void onCompleted(GraphUser user, Response response);
  }

  private static final Map<String, JSONObject> s_graph = new HashMap<String, JSONObject>();
  private static int s_lastId = 1000;

  private final Session m_session;
  private final String m_path;
  private final HttpMethod m_method;
  private final Callback m_callback;
  private final JSONObject m_body = new JSONObject();

  public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
    m_session = session;
    m_path = graphPath;
    m_method = httpMethod;
    m_callback = callback;
    if (parameters != null) {
      for (String key : parameters.keySet())
        put(m_body, key, parameters.getString(key));
    }
  }

  public static Request newMeRequest(Session session, final GraphUserCallback callback) {
    return new Request(session, "me", null, HttpMethod.GET, new Callback() {
      @Override
      public void onCompleted(Response response) {
        GraphObject o = response.getGraphObject();
        callback.onCompleted(o == null ? null : new GraphUser(o.getInnerJSONObject()), response);
      }
    });
  }

  public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
    return new Request(session, graphPath, null, HttpMethod.GET, callback);
  }

  public static Request newPostRequest(Session session, String graphPath, GraphObject graphObject, Callback callback) {
    Request request = new Request(session, graphPath, null, HttpMethod.POST, callback);
    merge(request.m_body, graphObject.getInnerJSONObject());
    return request;
  }

  public static void executeBatchAsync(Request... requests) {
    for (Request request : requests)
      request.executeAsync();
  }

  public void executeAsync() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Response response = execute();
        if (m_callback != null)
          m_callback.onCompleted(response);
      }
    });
  }

  private Response execute() {
    if (m_session == null || !m_session.isOpened())
      return error("no open session");
    JSONObject o = s_graph.get(m_path);
    if (m_method == HttpMethod.POST) {
      if (o == null)
        s_graph.put(m_path, o = object("id", newId()));
      merge(o, m_body);
      return new Response(new GraphObject(object("id", o.opt("id"))), null);
    }
    if (o == null)
      return error("no object at " + m_path);
    if (m_method == HttpMethod.DELETE) {
      s_graph.remove(m_path);
      return new Response(null, null);
    }
    return new Response(new GraphObject(merge(new JSONObject(), o)), null);
  }

  /** Makes the signed-in user's object at "me", with its id alone, unless there is one. */
  static void signIn() {
    if (!s_graph.containsKey("me"))
      s_graph.put("me", object("id", newId()));
  }

  /**
   * Server side of the stand-in's "apprequests" dialog: sends a new request to each id in "to"
   * (comma-separated), stored at "<request id>_<recipient id>", and answers the dialog's values,
   * or null when "to" names no one or no session is open.
   */
  public static Bundle sendAppRequests(Session session, Bundle parameters) {
    String to = parameters.getString("to");
    if (to == null || to.isEmpty() || session == null || !session.isOpened())
      return null;
    String requestId = newId();
    Bundle values = new Bundle();
    values.putString("request", requestId);
    String[] ids = to.split(",");
    for (int i = 0; i < ids.length; i++) {
      String path = requestId + "_" + ids[i];
      JSONObject o = object("id", path);
      put(o, "message", parameters.getString("message"));
      put(o, "from", object("id", s_graph.get("me").opt("id")));
      put(o, "to", object("id", ids[i]));
      s_graph.put(path, o);
      values.putString("to[" + i + "]", ids[i]);
    }
    return values;
  }

  private static String newId() {
    return String.valueOf(++s_lastId);
  }

  private static Response error(String message) {
    return new Response(null, new FacebookRequestError(message));
  }

  private static JSONObject object(String key, Object value) {
    return put(new JSONObject(), key, value);
  }

  private static JSONObject merge(JSONObject to, JSONObject from) {
    for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
      String key = keys.next();
      put(to, key, from.opt(key));
    }
    return to;
  }

  private static JSONObject put(JSONObject o, String key, Object value) {
    try {
      return o.put(key, value);
    } catch (JSONException e) {
      throw new FacebookException(e.toString());
    }
  }
}
