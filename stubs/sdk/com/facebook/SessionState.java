/*
 * Stand-in for the Facebook SDK's SessionState (not the real SDK): the two states the stand-in
 * Session reaches.
 */
package com.facebook;

public enum SessionState {
  OPENED, CLOSED;

  public boolean isOpened() {
    return this == OPENED;
  }

  public boolean isClosed() {
    return this == CLOSED;
  }
}
