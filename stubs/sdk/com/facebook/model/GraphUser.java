/*
 * Stand-in for the Facebook SDK's GraphUser (not the real SDK): a user's Graph object; a missing
 * field reads as null.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {
  public GraphUser(JSONObject json) {
    super(json);
  }

  private String get(String key) {
    return getInnerJSONObject().isNull(key) ? null : getInnerJSONObject().optString(key);
  }

  public String getId() {
    return get("id");
  }

  public String getName() {
    return get("name");
  }

  public String getFirstName() {
    return get("first_name");
  }

  public String getMiddleName() {
    return get("middle_name");
  }

  public String getLastName() {
    return get("last_name");
  }

  public String getLink() {
    return get("link");
  }

  public String getUsername() {
    return get("username");
  }
}
