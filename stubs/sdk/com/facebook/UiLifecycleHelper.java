/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper (not the real SDK). The stand-in's login and
 * permission dialogs finish at once and report through their own callbacks, so the activity's
 * lifecycle events and results have nothing to complete here.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
  public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
  }

  public void onCreate(Bundle savedInstanceState) {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onDestroy() {
  }

  public void onSaveInstanceState(Bundle outState) {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }
}
