// Stand-in for React Native's ViewManager (React Native is not served here; see README).
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
  public abstract String getName();
}
