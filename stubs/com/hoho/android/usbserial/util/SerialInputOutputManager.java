// Replacement for usb-serial-for-android (not served here; see README), written from this app's calls.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/** Reads the port while it is open and hands what comes in to its listener; an error ends it. */
public class SerialInputOutputManager implements Runnable {
  private static final int READ_TIMEOUT_MILLIS = 200;
  private static final int BUFFER_SIZE = 4096;

  public interface Listener {
    void onNewData(byte[] data);

    void onRunError(Exception e);
  }

  private final UsbSerialPort mSerialPort;
  private final Listener mListener;

  public SerialInputOutputManager(UsbSerialPort serialPort, Listener listener) {
    mSerialPort = serialPort;
    mListener = listener;
  }

  @Override
  public void run() {
    byte[] buffer = new byte[BUFFER_SIZE];
    try {
      // Closing the port ends this loop quietly here, while the library's manager keeps reading
      // until stop() is called or a read throws.
      while (mSerialPort.isOpen()) {
        int len = mSerialPort.read(buffer, READ_TIMEOUT_MILLIS);
        if (len > 0) {
          mListener.onNewData(Arrays.copyOf(buffer, len));
        }
      }
    } catch (Exception e) {
      mListener.onRunError(e);
    }
  }
}
