// Stand-in for React Native's WritableNativeArray (React Native is not served here; see README).
// A plain list: the values that would cross the bridge.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
  private final List<Object> mValues = new ArrayList<>();

  @Override
  public int size() {
    return mValues.size();
  }

  @Override
  public String getString(int index) {
    return (String) mValues.get(index);
  }

  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) mValues.get(index);
  }

  @Override
  public void pushString(String value) {
    mValues.add(value);
  }

  @Override
  public void pushMap(ReadableMap map) {
    mValues.add(map);
  }

  @Override
  public String toString() {
    return mValues.toString();
  }
}
