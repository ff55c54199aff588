/*
 * Checks what a plain launch leaves behind. MainActivity must run under MainApplication. The React
 * context must expose exactly six native modules and treat this activity as its current one. The
 * window must keep the screen on.
 */
package com.peltenia.physio;

import android.content.Intent;
import android.view.WindowManager;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launchHoldsTheSixModulesAndKeepsTheScreenOn() {
    JsSide js = new JsSide(new Intent(Intent.ACTION_MAIN));

    assertTrue(js.activity.getApplication() instanceof MainApplication);
    List<String> names = new ArrayList<>();
    for (NativeModule module : js.context.getNativeModules()) {
      names.add(module.getName());
    }
    // The comparison is exact and ordered, so adding, removing or reordering a package changes
    // this list.
    assertEquals(List.of("BondedDevicesUtilModule", "BluetoothSettingsUtilModule", "IntentHelperModule",
        "LocationControllerModule", "UsbSerialModule", "VideoPoseDetectionModule"), names);
    assertEquals(js.activity, js.context.getCurrentActivity());
    // The bitwise AND isolates the keep-screen-on bit; any nonzero value means the flag is set.
    assertNotEquals(0, js.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
