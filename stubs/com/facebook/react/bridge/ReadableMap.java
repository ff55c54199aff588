// Stand-in for React Native's ReadableMap (React Native is not served here; see README).
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);

  boolean getBoolean(String name);

  double getDouble(String name);

  ReadableMap getMap(String name);

  HashMap<String, Object> toHashMap();
}
