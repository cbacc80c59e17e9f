package com.elremex;

import com.facebook.react.ReactActivity;

/**
 * The launcher activity: it shows the JavaScript app registered under getMainComponentName.
 */
public class MainActivity extends ReactActivity {

  @Override
  protected String getMainComponentName() {
    return "SeedDriver";
  }
}
