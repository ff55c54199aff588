// Stand-in for React Native's ReactApplicationContext (React Native is not served here; see README).
// The application's context as the native modules see it: the modules by name, the current
// activity, its results and new intents, and the JavaScript modules that the JavaScript side
// (played by the example or a test) puts in place.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private final Map<Class<?>, JavaScriptModule> mJSModules = new ConcurrentHashMap<>();
  private final CopyOnWriteArraySet<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArraySet<>();
  /**
   * Held strongly here; React Native's context keeps the current activity through a WeakReference.
   */
  private Activity mCurrentActivity;

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  public void registerNativeModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      // A repeated name silently replaces the earlier module, where React Native refuses an
      // override that the module does not allow.
      mNativeModules.put(module.getName(), module);
    }
  }

  public Collection<NativeModule> getNativeModules() {
    return mNativeModules.values();
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : mNativeModules.values()) {
      if (moduleClass.isInstance(module)) {
        return moduleClass.cast(module);
      }
    }
    return null;
  }

  /** The JavaScript side's implementation of a JavaScript module; calls to an absent one are dropped. */
  public <T extends JavaScriptModule> void setJSModule(Class<T> moduleInterface, T module) {
    mJSModules.put(moduleInterface, module);
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
    JavaScriptModule module = mJSModules.get(moduleInterface);
    if (module == null) {
      module = (JavaScriptModule) Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[]{moduleInterface}, (proxy, method, args) -> null);
    }
    return moduleInterface.cast(module);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.add(listener);
  }

  public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
    if (mCurrentActivity == null) {
      throw new AssertionError("No current activity");
    }
    mCurrentActivity.startActivityForResult(intent, code, bundle);
    return true;
  }

  /**
   * Only records the activity; React Native's context also calls its lifecycle listeners'
   * onHostResume.
   */
  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Activity activity, Intent intent) {
    mCurrentActivity = activity;
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onNewIntent(intent);
    }
  }
}
