/*
 * Drives UsbSerialModule against a simulated USB serial device. ShadowUsbManager lists and grants
 * devices. The DeviceIds shadow derives numeric ids from device paths. The Device shadow plays the
 * far end of the connection: it logs control transfers, collects written bytes, feeds queued bytes
 * to reads, and fails every transfer once marked gone or closed. Each test attaches two devices,
 * one the module has a driver for and one it has none for. The tests cover listing, opening with
 * and without permission, hex writes, notification events and connection state.
 */
package com.peltenia.physio.usbserial;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.peltenia.physio.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbSerialModuleTest.DeviceIds.class, UsbSerialModuleTest.Device.class})
public class UsbSerialModuleTest {
  /** The host's part: a device's id from its name /dev/bus/usb/BBB/DDD, as Android gives it. */
  @Implements(UsbDevice.class)
  public static class DeviceIds {
    @Implementation
    protected static int getDeviceId(String name) {
      String[] parts = name.split("/");
      // Splitting on / gives an empty first part, then dev, bus, usb, bus number and device
      // number. For example, /dev/bus/usb/001/002 gives 1 × 1000 + 2 = 1002.
      return Integer.parseInt(parts[4]) * 1000 + Integer.parseInt(parts[5]);
    }
  }

  /** The host's part: the device at the other end of the connection, which Robolectric does not play whole. */
  @Implements(UsbDeviceConnection.class)
  public static class Device extends ShadowUsbDeviceConnection {
    /**
     * Set when the module claims an interface, so tests can reach the connection it opened.
     * volatile, because the module's reader thread uses the same shadow.
     */
    static volatile Device latest;
    /**
     * Bytes the device will send, handed out one array per IN read.
     */
    final BlockingQueue<byte[]> toSend = new LinkedBlockingQueue<>();
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Each entry is request:value:buffer, with the buffer empty when none was passed.
     */
    final List<String> controlTransfers = new ArrayList<>();
    /**
     * Setting this simulates an unplugged device: every later transfer fails.
     */
    volatile boolean gone;
    volatile boolean closed;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
      latest = this;
      return super.claimInterface(usbInterface, force);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
      // Returning -1 is the platform's transfer failure, and here it means the link is down.
      if (closed || gone) {
        return -1;
      }
      controlTransfers.add(request + ":" + value + ":" + (buffer == null ? "" : Arrays.toString(buffer)));
      // Reports the full length as transferred.
      return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
      // The four-argument form reads or writes from offset 0 through the same logic.
      return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
      if (closed || gone) {
        return -1;
      }
      // OUT writes land in received and always succeed in full.
      if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
        received.write(buffer, offset, length);
        return length;
      }
      try {
        // An IN read waits up to the read timeout for the next queued chunk. If none arrives it
        // returns -1, the same value as a lost link.
        byte[] data = toSend.poll(timeout, TimeUnit.MILLISECONDS);
        if (data == null) {
          return -1;
        }
        // One queued chunk fills one read, so two chunks arrive as two separate reads.
        System.arraycopy(data, 0, buffer, offset, data.length);
        return data.length;
      } catch (InterruptedException e) {
        return -1;
      }
    }

    @Implementation
    protected void close() {
      // After close, transfers fail like a lost device; isConnected and the closed-port error rely
      // on that state.
      closed = true;
    }
  }

  private static final String SERIAL_NAME = "/dev/bus/usb/001/002";
  private JsSide js;
  private UsbSerialModule module;
  private ShadowUsbManager usb;
  private UsbDevice serial;

  private static UsbDevice device(String name, int vendorId, int productId) {
    // 0x81 has the direction bit 0x80 set, so it is the bulk IN endpoint; 0x02 is bulk OUT. Both
    // use 64-byte packets.
    UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
    // The CDC data interface holds both bulk endpoints, and it is the device's only interface.
    data.setEndpoints(new Parcelable[]{out, in});
    UsbConfiguration configuration = new UsbConfiguration(1, "cfg", 0x80, 50);
    configuration.setInterfaces(new Parcelable[]{data});
    return new UsbDevice.Builder(name, vendorId, productId, UsbConstants.USB_CLASS_COMM, 0, 0, "Maker", "Sensor", "1.00",
        new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            // The serial reader returns null.
            return null;
          }
        });
  }

  @Before
  public void attach() {
    js = new JsSide(new Intent(Intent.ACTION_MAIN));
    module = js.module(UsbSerialModule.class);
    usb = shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    // These two ids name the device the module finds a driver for; the second device's ids match
    // none.
    serial = device(SERIAL_NAME, 0x04D8, 0xEE2A);
    // Both devices start with permission granted. Permission tests revoke it explicitly.
    usb.addOrUpdateUsbDevice(serial, true);
    usb.addOrUpdateUsbDevice(device("/dev/bus/usb/002/003", 0x1234, 0x5678), true);
  }

  private JsSide.Call call() {
    return new JsSide.Call();
  }

  private ReadableMap open(String deviceId) {
    JsSide.Call call = call();
    module.openDevice(deviceId, call);
    // Opening may finish on the main looper, so queued work is run before the result is read.
    shadowOf(Looper.getMainLooper()).idle();
    // A null message means the promise was not rejected with an error message.
    assertEquals(null, call.message);
    return (ReadableMap) call.value;
  }

  /** The system's reply to the app's request for permission. */
  private void answerPermission(UsbDevice device, boolean granted) {
    // The shadow must record the grant before the broadcast, because the module may open the
    // device as soon as the broadcast arrives.
    usb.addOrUpdateUsbDevice(device, granted);
    // The action the module's permission receiver listens for. setPackage confines the broadcast
    // to this app.
    js.context.sendBroadcast(new Intent("com.peltenia.physio.usbserial.USB_PERMISSION")
        .setPackage(js.context.getPackageName())
        .putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    // Runs the receiver now, so the pending promise has settled when this returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void getUsbDevicesListsEveryAttachedDevice() {
    JsSide.Call call = call();
    module.getUsbDevices(call);

    ReadableArray devices = (ReadableArray) call.value;
    List<Object> listed = new ArrayList<>();
    for (int i = 0; i < devices.size(); i++) {
      listed.add(devices.getMap(i).toHashMap());
    }
    // Both attached devices are listed, including the one without a driver. contains is used
    // because the listing order is not fixed.
    assertEquals(2, listed.size());
    // name and deviceName both carry the device path, and deviceId is the number derived from it,
    // here 1002.
    assertTrue(listed.contains(Map.of("name", SERIAL_NAME, "deviceId", 1002, "productId", 0xEE2A, "vendorId", 0x04D8, "deviceName", SERIAL_NAME)));
    assertTrue(listed.contains(Map.of("name", "/dev/bus/usb/002/003", "deviceId", 2003, "productId", 0x5678, "vendorId", 0x1234, "deviceName", "/dev/bus/usb/002/003")));
  }

  @Test
  public void openDeviceOpensThePortAt115200With8N1AndDtrOn() {
    ReadableMap opened = open("1002");

    assertEquals("1002", opened.getString("deviceId"));
    assertEquals("0", opened.getString("portNumber"));
    assertEquals("1", opened.getString("ports"));
    assertEquals("false", opened.getString("existingB"));
    // Opening must send exactly these two control transfers, in this order, before the port is
    // used.
    assertEquals(List.of("34:1:", "32:0:[0, -62, 1, 0, 0, 0, 8]"), Device.latest.controlTransfers);

    ReadableMap again = open("1002");
    // Opening the same device twice returns the existing connection with the same id.
    assertEquals(opened.getString("id"), again.getString("id"));
    assertEquals("true", again.getString("existing"));
    assertEquals("0", again.getString("portNumber"));
  }

  @Test
  public void openDeviceAsksForPermissionAndFailsForRefusalsAndUnknownDevices() {
    usb.addOrUpdateUsbDevice(serial, false);
    JsSide.Call granted = call();
    module.openDevice("1002", granted);
    // Without permission the module asks for it and leaves the promise pending.
    assertFalse(granted.settled);
    answerPermission(serial, true);
    assertEquals("1002", ((ReadableMap) granted.value).getString("deviceId"));

    // Closing frees the device, so the next open goes through the permission request again.
    module.closeDevice(((ReadableMap) granted.value).getString("id"));
    usb.addOrUpdateUsbDevice(serial, false);
    JsSide.Call refused = call();
    module.openDevice("1002", refused);
    answerPermission(serial, false);
    // A refusal rejects with a message naming the device path.
    assertEquals("Permission denied by user for device " + SERIAL_NAME, refused.message);

    JsSide.Call unknown = call();
    module.openDevice("2003", unknown);
    // A device with no matching driver is rejected at once, without a looper run.
    assertEquals("No driver found for deviceId '2003'", unknown.message);

    UsbDevice second = device("/dev/bus/usb/001/005", 0x1915, 0x521A);
    usb.addOrUpdateUsbDevice(second, false);
    JsSide.Call first = call();
    module.openDevice("1002", first);
    JsSide.Call other = call();
    module.openDevice("1005", other);
    // Two requests are pending at once and are answered in reverse order. Each promise must settle
    // with its own device, so pending requests are kept per device.
    answerPermission(second, true);
    answerPermission(serial, true);
    assertEquals("1005", ((ReadableMap) other.value).getString("deviceId"));
    assertEquals("1002", ((ReadableMap) first.value).getString("deviceId"));
  }

  @Test
  public void writeInDeviceSendsTheHexBytes() {
    String id = open("1002").getString("id");

    JsSide.Call written = call();
    // Hex digits of either case each pair into one byte: "00ff7A" becomes 0x00, 0xFF, 0x7A.
    module.writeInDevice(id, "00ff7A", written);
    assertArrayEquals(new byte[]{0x00, (byte) 0xFF, 0x7A}, Device.latest.received.toByteArray());
    // The write result uses the key deviceid, in lower case.
    assertEquals("1002", ((ReadableMap) written.value).getString("deviceid"));

    JsSide.Call notHex = call();
    // A bad digit rejects the whole write and names the character.
    module.writeInDevice(id, "01G2", notHex);
    assertEquals("Not a hex character G", notHex.message);
    JsSide.Call unknownId = call();
    module.writeInDevice("nope", "01", unknownId);
    assertEquals("No device opened for the id 'nope'", unknownId.message);
    // Still three bytes, so neither rejected write sent anything.
    assertEquals(3, Device.latest.received.size());
  }

  @Test
  public void setupNotificationsEmitsWhatTheDeviceSendsThenItsError() throws InterruptedException {
    String id = open("1002").getString("id");
    JsSide.Call call = call();
    module.setupNotifications(id, call);
    // Notifications resolve with a map holding the connection id.
    assertEquals(id, ((ReadableMap) call.value).getString("connectionId"));

    Thread.sleep(500); // longer than a read's timeout: a device that sends nothing for a while is no error
    Device.latest.toSend.add("hello".getBytes());
    Device.latest.toSend.add(new byte[]{1, 2, 3});
    // Each chunk the device sends becomes one UsbSerialBytes event, in order, with its bytes in
    // Base64.
    assertEquals("[UsbSerialBytes, {connectionId=" + id + ", bytes=aGVsbG8=}]", Arrays.toString(js.nextEvent()));
    assertEquals("[UsbSerialBytes, {connectionId=" + id + ", bytes=AQID}]", Arrays.toString(js.nextEvent()));

    Device.latest.gone = true;
    // Once transfers fail because the device is gone, one UsbSerialError event reports the lost
    // connection.
    assertEquals("[UsbSerialError, {connectionId=" + id + ", error=Connection lost}]", Arrays.toString(js.nextEvent()));

    module.closeDevice(id);
    JsSide.Call closed = call();
    module.setupNotifications(id, closed);
    // After closeDevice the connection id is no longer open, and setting up notifications rejects
    // with a message quoting that id.
    assertEquals("Port from device with product id " + id + " is not open", closed.message);
  }

  @Test
  public void isConnectedFollowsOpenAndClose() {
    String id = open("1002").getString("id");
    JsSide.Call open = call();
    module.isConnected(id, open);
    // isConnected resolves a boolean rather than rejecting.
    assertEquals(true, open.value);

    module.closeDevice(id);
    JsSide.Call closed = call();
    module.isConnected(id, closed);
    assertEquals(false, closed.value);
    JsSide.Call unknown = call();
    module.isConnected("nope", unknown);
    // An id that was never opened also resolves false.
    assertEquals(false, unknown.value);
  }
}
