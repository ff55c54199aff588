// Stand-in for react-native-navigation's NavigationReactNativeHost (built on React Native, which is
// not served here; see README).
package com.reactnativenavigation.react;

import com.facebook.react.ReactNativeHost;
import com.reactnativenavigation.NavigationApplication;

public abstract class NavigationReactNativeHost extends ReactNativeHost {
  public NavigationReactNativeHost(NavigationApplication application) {
    super(application);
  }

  /** The JavaScript engine that the bundle is built for; this host runs no JavaScript. */
  protected Boolean isHermesEnabled() {
    return null;
  }

  protected boolean isNewArchEnabled() {
    return false;
  }
}
