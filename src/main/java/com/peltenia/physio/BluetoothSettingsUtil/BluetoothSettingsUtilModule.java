/*
 * Opens the system Bluetooth settings screen for JS and calls back when that screen returns. The
 * constructor registers the module as an activity event listener. openBluetoothSettings stores the
 * callback and starts the settings activity with a fixed request code. onActivityResult invokes
 * the stored callback when a result with that code arrives.
 */
package com.peltenia.physio.BluetoothSettingsUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BluetoothSettingsUtilModule extends ReactContextBaseJavaModule implements ActivityEventListener {
  private static String TAG = "BluetoothSettingsUtilModule";
  /**
   * Tags the settings launch so onActivityResult can tell its result apart from results of other
   * activities.
   */
  private static Integer REQUEST_CODE = 15531;
  private Callback successCallback;

  BluetoothSettingsUtilModule(ReactApplicationContext context) {
    super(context);
    context.addActivityEventListener(this);
  }


  @ReactMethod
  public void openBluetoothSettings(Callback successCallback) {
    this.successCallback = successCallback;
    Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
    getReactApplicationContext().startActivityForResult(intent, REQUEST_CODE, new Bundle());
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
    Log.d(TAG, "onActivityResult: RQC" + requestCode + ", RSC:" + resultCode);

    if (requestCode == REQUEST_CODE) {
      // Fires whatever the resultCode is and passes no arguments, so JS learns only that the
      // settings screen has closed.
      if (successCallback != null) successCallback.invoke();
    }
  }

  @Override
  public String getName() {
    return "BluetoothSettingsUtilModule";
  }

  @Override
  public void onNewIntent(Intent intent) {

  }

}
