/*
 * Stand-in for the Facebook SDK's FacebookRequestError (not the real SDK): the error of a failed
 * Graph request.
 */
package com.facebook;

public class FacebookRequestError {
  private final String m_message;

  FacebookRequestError(String message) {
    m_message = message;
  }

  @Override
  public String toString() {
    return "FacebookRequestError: " + m_message;
  }
}
