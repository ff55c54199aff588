// Stand-in for React Native's Arguments (React Native is not served here; see README).
package com.facebook.react.bridge;

public class Arguments {
  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  public static WritableMap createMap() {
    return new WritableNativeMap();
  }
}
