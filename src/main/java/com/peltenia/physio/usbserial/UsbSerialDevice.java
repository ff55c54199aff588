/*
 * Wraps one usb-serial-for-android port together with a connection id, and writes hex-encoded data
 * to that port. writeHex checks the string and turns it into bytes, then writes them with a
 * one-second timeout. It resolves the promise with the port's serial, port number and device id,
 * or rejects it with an error. setPort can swap the port or set it to null, and both writeHex and
 * getDeviceId check for a null port first.
 */
package com.peltenia.physio.usbserial;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

public class UsbSerialDevice {
    /**
     * A timeout in milliseconds, passed to UsbSerialPort.write.
     */
    private static final int SERIAL_TIMEOUT = 1000;
    private UsbSerialPort port;
    private final String connectionId;
    /**
     * Holds uppercase digits only; writeHex uppercases its input first, so lowercase hex is also
     * accepted.
     */
    private static final String HEX_CHARS = "0123456789ABCDEF";


    public UsbSerialDevice(String connectionId, UsbSerialPort usbSerialPort) {
        this.port = usbSerialPort;
        this.connectionId = connectionId;
    }

    /**
     * Expects a series of hexadecimal characters
     * Converts hexadecimal strings into byte[]
     * such that "00ff00ff" becomes:
     * {(byte)0x00, (byte)0xff, (byte)0x00, (byte)0xff}
     */
    public void writeHex(String hexArrStr, final Promise promise) {
        hexArrStr = hexArrStr.toUpperCase();
        // Integer division drops an odd trailing character; for example, "0ff" gives one byte,
        // 0x0F. An empty string writes zero bytes.
        final byte[] bytes = new byte[hexArrStr.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            final String arrStr = hexArrStr.substring(i * 2, i * 2 + 2);
            final String firstLetter = arrStr.substring(0, 1);
            // Each character is checked before parseInt so the error names the bad character. The
            // check also blocks a leading sign such as "+F", which parseInt would otherwise accept
            // as 15.
            if (!HEX_CHARS.contains(firstLetter)) {
                final Exception error = new IllegalArgumentException("Not a hex character " + firstLetter);
                promise.reject(error);
                return;
            }
            final String secondLetter = arrStr.substring(1, 2);
            if (!HEX_CHARS.contains(secondLetter)) {
                final Exception error = new IllegalArgumentException("Not a hex character " + secondLetter);
                promise.reject(error);
                return;
            }
            // The cast keeps the low eight bits; for example, "FF" parses to 255 and is stored as
            // (byte) -1.
            bytes[i] = (byte) Integer.parseInt(arrStr, 16);
        }
        if (this.port != null) {
            try {
                this.port.write(bytes, SERIAL_TIMEOUT);
                WritableMap data = Arguments.createMap();
                data.putString("portSerial", this.port.getSerial() + ", " + this.port.getPortNumber());
                data.putString("deviceid", this.port.getDevice().getDeviceId() + "");
                promise.resolve(data);

            } catch (IOException e) {
                // The port's serial, device id and port number are appended to the I/O message,
                // and the original exception is kept as the cause.
                final Exception error = new Exception(e.getMessage() + ", " + this.port.getSerial() + ", " + this.port.getDevice().getDeviceId() + ", " + this.port.getPortNumber(), e);
                promise.reject(error);
            }
        } else {
            final Exception error = getNoPortErrorMessage();
            promise.reject(error);
        }
    }

    private Exception getNoPortErrorMessage() {
        return new Exception("No port present for the UsbSerialDevice instance");
    }

    public UsbSerialPort getPort() {
        return port;
    }

    public void setPort(UsbSerialPort port) {
        this.port = port;
    }

    public int getDeviceId() {
        if (this.port != null) {
            return port.getDevice().getDeviceId();
        }
        // -1 signals that no port is attached.
        return -1;
    }

    public String getConnectionId() {
        return connectionId;
    }
}
