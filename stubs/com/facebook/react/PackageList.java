// Stand-in for the PackageList that a React Native build generates from the app's npm packages:
// this build has none of them, so it lists none (see README).
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  /**
   * Empty; React Native's includes MainReactPackage.
   */
  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
