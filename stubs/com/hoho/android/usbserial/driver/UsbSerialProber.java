// Replacement for usb-serial-for-android (not served here; see README), written from this app's calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
  private final ProbeTable mProbeTable;

  public UsbSerialProber(ProbeTable probeTable) {
    mProbeTable = probeTable;
  }

  /** A driver for each attached device that the table names. */
  public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
    List<UsbSerialDriver> result = new ArrayList<>();
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      UsbSerialDriver driver = probeDevice(device);
      if (driver != null) {
        result.add(driver);
      }
    }
    return result;
  }

  public UsbSerialDriver probeDevice(UsbDevice device) {
    Class<? extends UsbSerialDriver> driverClass = mProbeTable.findDriver(device.getVendorId(), device.getProductId());
    if (driverClass == null) {
      return null;
    }
    try {
      return driverClass.getConstructor(UsbDevice.class).newInstance(device);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }
}
