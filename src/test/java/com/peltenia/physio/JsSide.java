/*
 * Stands in for the JavaScript half of the app in tests. The constructor fully starts MainActivity
 * for the given intent and takes the React context it created. It replaces the device event
 * emitter with a queue, so events the modules emit on any thread can be read in order. Call
 * records how a module settled a promise, so tests can inspect it without a JavaScript engine.
 */
package com.peltenia.physio;

import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Plays the app's JavaScript side: launches MainActivity, calls the native modules, hears their events. */
public class JsSide {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final ReactApplicationContext context;
  /**
   * A thread-safe queue, because modules may emit from background threads, such as a USB reader,
   * while the test thread waits.
   */
  private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

  public JsSide(Intent intent) {
    // setup() runs the activity through create, start and resume. The React context must exist by
    // the time it returns, or the next line gets null.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    context = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    // Replacing the emitter's JavaScript module sends every emit into the queue instead of a
    // JavaScript runtime.
    context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> events.add(new Object[]{name, data}));
  }

  public <T extends NativeModule> T module(Class<T> moduleClass) {
    return context.getNativeModule(moduleClass);
  }

  /** The next event {name, data} that reached the JavaScript side, or null after five seconds. */
  public Object[] nextEvent() throws InterruptedException {
    // Returns null after five seconds with no event, so a missing event fails an assertion instead
    // of hanging the test.
    return events.poll(5, TimeUnit.SECONDS);
  }

  /** A promise as the JavaScript side holds it. */
  public static class Call implements Promise {
    /**
     * Set by both resolve and reject. A Call that has settled with code still null was resolved.
     */
    public boolean settled;
    public Object value;
    public String code;
    public String message;

    @Override
    public void resolve(Object value) {
      settled = true;
      this.value = value;
    }

    @Override
    public void reject(String code, String message) {
      settled = true;
      this.code = code;
      this.message = message;
    }

    @Override
    public void reject(Throwable throwable) {
      // A throwable is recorded with the code EUNSPECIFIED and its message.
      reject("EUNSPECIFIED", throwable.getMessage());
    }
  }
}
