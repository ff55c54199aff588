// Replacement for usb-serial-for-android (not served here; see README), written from this app's calls.
// A USB CDC ACM device with one port: the data interface's bulk endpoints carry the bytes, and
// class requests to the control interface set the line and the DTR and RTS lines.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
  private static final int USB_RECIP_INTERFACE = 0x01;
  private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;
  private static final int GET_STATUS = 0x00;
  private static final int SET_LINE_CODING = 0x20;
  private static final int SET_CONTROL_LINE_STATE = 0x22;
  private static final int USB_TIMEOUT_MILLIS = 5000;

  private final UsbDevice mDevice;
  private final UsbSerialPort mPort;

  public CdcAcmSerialDriver(UsbDevice device) {
    mDevice = device;
    mPort = new CdcAcmSerialPort();
  }

  @Override
  public UsbDevice getDevice() {
    return mDevice;
  }

  @Override
  public List<UsbSerialPort> getPorts() {
    return List.of(mPort);
  }

  private class CdcAcmSerialPort implements UsbSerialPort {
    private UsbDeviceConnection mConnection;
    private int mControlIndex;
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;

    @Override
    public UsbDevice getDevice() {
      return mDevice;
    }

    @Override
    public int getPortNumber() {
      return 0;
    }

    @Override
    public String getSerial() {
      return mConnection == null ? null : mConnection.getSerial();
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
      if (mConnection != null) {
        throw new IOException("Already open");
      }
      if (connection == null) {
        throw new IOException("No connection to the device");
      }
      UsbInterface dataInterface = null;
      for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
        UsbInterface usbInterface = mDevice.getInterface(i);
        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
          mControlIndex = usbInterface.getId();
        } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
          dataInterface = usbInterface;
        }
      }
      // Only devices with separate control and data interfaces open here; usb-serial-for-android
      // also drives single-interface CDC devices through that one interface.
      if (dataInterface == null || !connection.claimInterface(dataInterface, true)) {
        throw new IOException("Could not claim the CDC data interface");
      }
      for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
        UsbEndpoint endpoint = dataInterface.getEndpoint(i);
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
          if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            mReadEndpoint = endpoint;
          } else {
            mWriteEndpoint = endpoint;
          }
        }
      }
      if (mReadEndpoint == null || mWriteEndpoint == null) {
        throw new IOException("No bulk endpoints on the CDC data interface");
      }
      mConnection = connection;
    }

    @Override
    public void close() throws IOException {
      if (mConnection == null) {
        throw new IOException("Already closed");
      }
      UsbDeviceConnection connection = mConnection;
      mConnection = null;
      // The claimed data interface is not released; usb-serial-for-android releases its interfaces
      // before closing the connection.
      connection.close();
    }

    @Override
    public boolean isOpen() {
      return mConnection != null;
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
      // Line coding: rate (4 bytes, little endian), stop bits (0 = 1, 1 = 1.5, 2 = 2), parity, data bits.
      byte stopBitsByte = (byte) (stopBits == 1 ? 0 : stopBits);
      // No range checks here; usb-serial-for-android throws IllegalArgumentException for a baud
      // rate of zero or less, or data bits outside 5 to 8.
      byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
          stopBitsByte, (byte) parity, (byte) dataBits};
      sendAcmControlMessage(SET_LINE_CODING, 0, lineCoding);
    }

    @Override
    public void setDTR(boolean value) throws IOException {
      // Bit 0 of the control line state is DTR; RTS (bit 1) stays off.
      sendAcmControlMessage(SET_CONTROL_LINE_STATE, value ? 0x1 : 0, null);
    }

    private void sendAcmControlMessage(int request, int value, byte[] buf) throws IOException {
      checkOpen();
      int length = buf == null ? 0 : buf.length;
      if (mConnection.controlTransfer(USB_RT_ACM, request, value, mControlIndex, buf, length, USB_TIMEOUT_MILLIS) < 0) {
        throw new IOException("Control transfer " + request + " failed");
      }
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
      UsbDeviceConnection connection = checkOpen();
      int n = connection.bulkTransfer(mReadEndpoint, dest, dest.length, timeout);
      if (n < 0) {
        // -1 comes both when the time is up and when the device is gone: a status request tells which.
        if (connection.controlTransfer(UsbConstants.USB_DIR_IN, GET_STATUS, 0, 0, new byte[2], 2, USB_TIMEOUT_MILLIS) < 0) {
          throw new IOException("Connection lost");
        }
        return 0;
      }
      return n;
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
      UsbDeviceConnection connection = checkOpen();
      int offset = 0;
      while (offset < src.length) {
        int n = connection.bulkTransfer(mWriteEndpoint, src, offset, src.length - offset, timeout);
        if (n < 0) {
          // A timed-out write also lands here as a plain IOException; usb-serial-for-android
          // throws SerialTimeoutException with the bytes already sent.
          throw new IOException("Error writing " + (src.length - offset) + " bytes at offset " + offset);
        }
        offset += n;
      }
    }

    private UsbDeviceConnection checkOpen() throws IOException {
      UsbDeviceConnection connection = mConnection;
      if (connection == null) {
        throw new IOException("Connection closed");
      }
      return connection;
    }
  }
}
