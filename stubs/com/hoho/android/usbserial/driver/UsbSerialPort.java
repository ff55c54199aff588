// Replacement for usb-serial-for-android (not served here; see README), written from this app's calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
  int PARITY_NONE = 0;

  UsbDevice getDevice();

  int getPortNumber();

  /** The device's serial number, or null when the connection gives none. */
  String getSerial();

  void open(UsbDeviceConnection connection) throws IOException;

  void close() throws IOException;

  boolean isOpen();

  void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

  void setDTR(boolean value) throws IOException;

  /** Reads what the device sends, waiting at most timeout ms; 0 when nothing came in that time. */
  int read(byte[] dest, int timeout) throws IOException;

  void write(byte[] src, int timeout) throws IOException;
}
