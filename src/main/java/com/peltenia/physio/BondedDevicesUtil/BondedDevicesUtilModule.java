/*
 * Lists the Bluetooth devices already paired with the phone for JS. getBondedDevices reads the
 * default adapter and rejects the promise when there is none; otherwise it resolves with an array
 * of maps, each holding an id and a name, built from the paired set.
 */
package com.peltenia.physio.BondedDevicesUtil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Set;

public class BondedDevicesUtilModule extends ReactContextBaseJavaModule {
  private static String TAG = "BondedDevicesUtilModule";
  BondedDevicesUtilModule(ReactApplicationContext context) {
    super(context);
  }

  @ReactMethod
  public void getBondedDevices(Promise promise) {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      promise.reject(new Exception("This device has no Bluetooth adapter"));
      return;
    }
    // An empty paired set resolves an empty array rather than rejecting.
    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
    WritableArray array = Arguments.createArray();
    for (BluetoothDevice device: pairedDevices) {
      WritableMap m = Arguments.createMap();
      // The id is the device's hardware address, not a generated key.
      m.putString("id", device.getAddress());
      m.putString("name", device.getName());
      array.pushMap(m);
    }

    promise.resolve(array);
  }

  @Override
  public String getName() {
    return "BondedDevicesUtilModule";
  }
}
