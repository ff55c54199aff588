// Stand-in for React Native's ReactInstanceManager (React Native is not served here; see README).
// It runs no JavaScript: it makes the context and every package's native modules, and hands the
// activity's life on to them.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {
  private static final String TAG = "ReactInstanceManager";
  private final Context mApplicationContext;
  private final List<ReactPackage> mPackages;
  private final String mJSMainModulePath;
  private final String mJSBundleFile;
  private ReactApplicationContext mCurrentReactContext;

  ReactInstanceManager(Context applicationContext, List<ReactPackage> packages, String jsMainModulePath, String jsBundleFile) {
    mApplicationContext = applicationContext;
    mPackages = packages;
    mJSMainModulePath = jsMainModulePath;
    mJSBundleFile = jsBundleFile;
  }

  /**
   * Runs synchronously, so the context is ready on return; a second call returns quietly, where
   * React Native asserts it is called only once.
   */
  public void createReactContextInBackground() {
    if (mCurrentReactContext != null) {
      return;
    }
    Log.d(TAG, "Loading " + mJSMainModulePath + " from " + mJSBundleFile);
    ReactApplicationContext context = new ReactApplicationContext(mApplicationContext);
    for (ReactPackage reactPackage : mPackages) {
      context.registerNativeModules(reactPackage.createNativeModules(context));
    }
    mCurrentReactContext = context;
  }

  public ReactApplicationContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  /**
   * Throws NullPointerException before the context is made; React Native's manager records the
   * activity anyway.
   */
  public void onHostResume(Activity activity) {
    mCurrentReactContext.onHostResume(activity);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (mCurrentReactContext != null) {
      mCurrentReactContext.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Intent intent) {
    if (mCurrentReactContext != null) {
      mCurrentReactContext.onNewIntent(mCurrentReactContext.getCurrentActivity(), intent);
    }
  }
}
