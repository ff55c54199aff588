/*
 * Checks the two Bluetooth modules against Robolectric's Bluetooth shadows. The bonded-device
 * promise must mirror the pairs the default adapter reports. Opening Bluetooth settings must fire
 * its callback only when that particular settings screen returns a result.
 */
package com.peltenia.physio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableArray;
import com.peltenia.physio.BluetoothSettingsUtil.BluetoothSettingsUtilModule;
import com.peltenia.physio.BondedDevicesUtil.BondedDevicesUtilModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
  @Test
  public void getBondedDevicesResolvesEachPairedDevice() {
    JsSide js = new JsSide(new Intent(Intent.ACTION_MAIN));
    BondedDevicesUtilModule module = js.module(BondedDevicesUtilModule.class);
    JsSide.Call none = new JsSide.Call();
    module.getBondedDevices(none);
    // With nothing paired the promise resolves to an empty array.
    assertEquals(0, ((ReadableArray) none.value).size());

    // LinkedHashSet keeps insertion order, which is the order the expected string below lists.
    Set<BluetoothDevice> paired = new LinkedHashSet<>();
    for (String[] device : new String[][]{{"00:11:22:33:44:55", "Force plate"}, {"66:77:88:99:AA:BB", "Dynamometer"}}) {
      BluetoothDevice bluetoothDevice = ShadowBluetoothDevice.newInstance(device[0]);
      shadowOf(bluetoothDevice).setName(device[1]);
      paired.add(bluetoothDevice);
    }
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
    JsSide.Call two = new JsSide.Call();
    module.getBondedDevices(two);
    // Each paired device becomes a map holding its address under id and its name under name.
    assertEquals("[{id=00:11:22:33:44:55, name=Force plate}, {id=66:77:88:99:AA:BB, name=Dynamometer}]", two.value.toString());
  }

  @Test
  public void openBluetoothSettingsCallsBackWhenTheSettingsScreenReturns() {
    JsSide js = new JsSide(new Intent(Intent.ACTION_MAIN));
    // An AtomicInteger gives the lambda a counter it can change while the variable stays
    // effectively final.
    AtomicInteger callbacks = new AtomicInteger();
    js.module(BluetoothSettingsUtilModule.class).openBluetoothSettings(args -> callbacks.incrementAndGet());

    ShadowActivity activity = shadowOf(js.activity);
    ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.intent.getAction());
    // The settings screen must be started for a result with this request code. receiveResult below
    // finds the code again from the intent.
    assertEquals(15531, started.requestCode);

    Intent other = new Intent("other");
    // A result for an unrelated request, code 7, must leave the callback untouched.
    js.activity.startActivityForResult(other, 7);
    activity.receiveResult(other, 0, null);
    assertEquals(0, callbacks.get());

    // Only the result of the settings screen itself fires the callback, and it fires exactly once.
    activity.receiveResult(started.intent, 0, null);
    assertEquals(1, callbacks.get());
  }
}
