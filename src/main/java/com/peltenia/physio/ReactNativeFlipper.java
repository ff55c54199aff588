/*
 * Provides the initializeFlipper entry point that MainApplication calls at startup; its body is
 * empty.
 */
package com.peltenia.physio;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    // Nothing happens
  }
}
