/*
 * Stand-in for the Facebook SDK's GraphObject (not the real SDK): a Graph object over its JSON.
 */
package com.facebook.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphObject {
  private final JSONObject m_json;

  public GraphObject(JSONObject json) {
    m_json = json;
  }

  /** The properties in their order; nested objects stay JSONObjects. */
  public Map<String, Object> asMap() {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    for (Iterator<String> keys = m_json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      map.put(key, m_json.opt(key));
    }
    return map;
  }

  public void setProperty(String propertyName, Object propertyValue) {
    try {
      m_json.put(propertyName, propertyValue);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public JSONObject getInnerJSONObject() {
    return m_json;
  }

  @Override
  public String toString() {
    return "GraphObject" + m_json;
  }

  public static class Factory {
    public static GraphObject create() {
      return new GraphObject(new JSONObject());
    }
  }
}
