// Stand-in for React Native's Callback (React Native is not served here; see README).
package com.facebook.react.bridge;

public interface Callback {
  void invoke(Object... args);
}
