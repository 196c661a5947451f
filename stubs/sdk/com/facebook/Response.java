/*
 * Stand-in for the Facebook SDK's Response (not the real SDK): what a stand-in Graph request
 * answers, a graph object or an error.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
  private final GraphObject m_graphObject;
  private final FacebookRequestError m_error;

  Response(GraphObject graphObject, FacebookRequestError error) {
    m_graphObject = graphObject;
    m_error = error;
  }

  public FacebookRequestError getError() {
    return m_error;
  }

  public GraphObject getGraphObject() {
    return m_graphObject;
  }

  @Override
  public String toString() {
    return "Response: " + (m_error != null ? m_error : m_graphObject);
  }
}
