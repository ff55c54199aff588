// Stand-in for React Native's DeviceEventManagerModule (React Native is not served here; see README).
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/**
 * React Native's is itself a native module.
 */
public class DeviceEventManagerModule {
  /** The JavaScript side's event emitter, reached through ReactApplicationContext.getJSModule. */
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
  }
}
