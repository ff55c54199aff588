// Replacement for usb-serial-for-android (not served here; see README), written from this app's calls.
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Maps a device's vendor and product id to the driver class that opens it. */
public class ProbeTable {
  private final Map<List<Integer>, Class<? extends UsbSerialDriver>> mProbeTable = new HashMap<>();

  public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
    mProbeTable.put(List.of(vendorId, productId), driverClass);
    return this;
  }

  public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
    return mProbeTable.get(List.of(vendorId, productId));
  }
}
