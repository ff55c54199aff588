/*
 * Bridges USB serial devices to React Native JavaScript: it lists attached USB devices, opens one
 * by its numeric device id, writes hex strings to it and streams received bytes back as events.
 * openDevice finds a driver for the id, opens it straight away if the app already has permission,
 * or else asks the user and settles the promise from a broadcast receiver once the reply arrives.
 * Each opened port is stored in usbSerialDriverMap under a random connection id. The other bridge
 * methods take that id, so openDevice must succeed before isConnected, setupNotifications,
 * writeInDevice or closeDevice can find the device.
 */
package com.peltenia.physio.usbserial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerialModule extends ReactContextBaseJavaModule {
    /**
     * Keyed by the connection id from generateId, not by the USB device id; lookups by device id
     * go through findUsbSerialDriver, which scans the values.
     */
    private final HashMap<String, UsbSerialDevice> usbSerialDriverMap;
    /**
     * The permission PendingIntent is built with this action, and registerBroadcastReceiver
     * filters on the same string, so the two must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.peltenia.physio.usbserial.USB_PERMISSION";
    /**
     * Runs the SerialInputOutputManager readers started by setupNotifications; it has two core
     * threads, so further readers wait in its queue until a running one ends.
     */
    private final ExecutorService mExecutorOne;

    UsbSerialModule(ReactApplicationContext context) {
        super(context);
        usbSerialDriverMap = new HashMap<>();
        mExecutorOne = Executors.newScheduledThreadPool(2);
    }

    @Override
    public String getName() {
        return "UsbSerialModule";
    }

    @ReactMethod
    public void getUsbDevices(Promise promise) {
        Log.d(getName(), "getUsbDevices -------------------------");

        UsbManager usbManager = getUsbManager();
        // The map from getDeviceList is keyed by device name; only the values are used, and "name"
        // and "deviceName" carry the same value.
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        WritableArray arrayUsbDevices = Arguments.createArray();
        for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
            UsbDevice device = entry.getValue();
            WritableMap item = Arguments.createMap();
            item.putString("name", device.getDeviceName());
            // JavaScript passes this value back to openDevice, as a string, to open the device.
            item.putInt("deviceId", device.getDeviceId());
            item.putInt("productId", device.getProductId());
            item.putInt("vendorId", device.getVendorId());
            item.putString("deviceName", device.getDeviceName());

            arrayUsbDevices.pushMap(item);
        }

        promise.resolve(arrayUsbDevices);
        Log.d(getName(), "getUsbDevices -------------------------");
    }

    @ReactMethod
    public void isConnected(String serialDeviceId, Promise promise) {
        // Unknown ids and ports that are closed or missing both resolve false instead of
        // rejecting.
        if (usbSerialDriverMap.containsKey(serialDeviceId)) {
            UsbSerialDevice serialDevice = usbSerialDriverMap.get(serialDeviceId);
            if (serialDevice.getPort() != null && serialDevice.getPort().isOpen()) {
                promise.resolve(true);
                return;
            }
        }
        promise.resolve(false);
    }

    @ReactMethod
    public void openDevice(String stringDeviceId, Promise promise) {
        try {
            // A non-numeric string throws NumberFormatException here, which the catch below turns
            // into a rejection.
            int deviceId = Integer.parseInt(stringDeviceId);
            UsbSerialDevice existing = findUsbSerialDriver(deviceId);
            // A device that already has an open port is not reopened: the promise resolves with
            // its stored connection id and existing set to "true".
            if (existing != null && existing.getPort() != null && existing.getPort().isOpen()) {
                WritableMap mp = Arguments.createMap();
                mp.putString("id", existing.getConnectionId());
                mp.putString("existing", "true");
                mp.putString("portNumber", existing.getPort().getPortNumber() + "");
                promise.resolve(mp);
                return;
            }

            UsbManager usbManager = getUsbManager();
            UsbSerialDriver driver = getUsbSerialDriver(deviceId, usbManager);
            // Without permission, the promise is handed to requestUsbPermission and settled later
            // by the broadcast receiver, not here.
            if (usbManager.hasPermission(driver.getDevice())) {
                WritableMap map = createUsbSerialDevice(deviceId, usbManager, driver);
                promise.resolve(map);
            } else {
                requestUsbPermission(deviceId, usbManager, driver.getDevice(), promise);
            }

        } catch (Exception ex) {
            promise.reject(ex);
        }
    }

    @ReactMethod
    public void closeDevice(String serialDeviceId) {
        // The port is closed but the entry stays in the map, so isConnected then resolves false
        // and a later openDevice for the same device reuses this entry. No promise is taken, and
        // close errors are dropped, so JavaScript gets no result.
        if (usbSerialDriverMap.containsKey(serialDeviceId)) {
            UsbSerialDevice serialDevice = usbSerialDriverMap.get(serialDeviceId);
            if (serialDevice.getPort() != null) {
                try {
                    serialDevice.getPort().close();
                } catch (IOException ex) {

                }
            }
        }
    }

    /**
     * Returns the first value whose device id matches, or null when none does.
     */
    private UsbSerialDevice findUsbSerialDriver(int deviceId) {
        for (UsbSerialDevice serialDevice : usbSerialDriverMap.values()) {
            if (serialDevice.getDeviceId() == deviceId) {
                return serialDevice;
            }
        }
        return null;
    }

    @ReactMethod
    public void setupNotifications(String serialDeviceId, Promise promise) {
        // An unknown id is rejected with the fixed message "What"; a null entry or a closed port
        // gets its own message.
        if (usbSerialDriverMap.containsKey(serialDeviceId)) {
            UsbSerialDevice device = usbSerialDriverMap.get(serialDeviceId);
            if (device == null) {
                promise.reject(new Exception(String.format("Device with product id %s not found", serialDeviceId)));
                return;
            }
            if (!device.getPort().isOpen()) {
                promise.reject(new Exception(String.format("Port from device with product id %s is not open", serialDeviceId)));
                return;
            }

            // The callbacks run on the executor's reader thread. Each chunk becomes a
            // UsbSerialBytes event holding the connection id and the bytes encoded by
            // Base64Converter, and a reader failure becomes a UsbSerialError event holding the
            // exception message.
            SerialInputOutputManager.Listener listener = new SerialInputOutputManager.Listener() {

                @Override
                public void onNewData(byte[] bytes) {
                    WritableMap map = Arguments.createMap();
                    map.putString("connectionId", serialDeviceId);
                    map.putString("bytes", Base64Converter.encode(bytes));
                    sendEvent("UsbSerialBytes", map);
                }

                @Override
                public void onRunError(Exception ex) {
                    WritableMap map = Arguments.createMap();
                    map.putString("connectionId", serialDeviceId);
                    map.putString("error", ex.getMessage());
                    sendEvent("UsbSerialError", map);
                }
            };

            SerialInputOutputManager usbIoManager = new SerialInputOutputManager(device.getPort(), listener);
            // Each call submits another reader for the port, so calling this twice for one id
            // starts two.
            mExecutorOne.submit(usbIoManager);

            WritableMap map = Arguments.createMap();
            map.putString("connectionId", serialDeviceId);
            map.putString("deviceId", device.getPort().getDevice().getDeviceId() + "");
            // Resolves as soon as the reader is queued, not when it starts reading.
            promise.resolve(map);
        } else {
            promise.reject(new Exception("What"));
        }

    }

    @ReactMethod
    public void writeInDevice(String serialDeviceId, String hexString, Promise promise) {
        try {
            UsbSerialDevice serialDevice = usbSerialDriverMap.get(serialDeviceId);
            if (serialDevice == null) {
                throw new Exception(String.format("No device opened for the id '%s'", serialDeviceId));
            } else {
                // writeHex receives the promise and settles it itself; this method rejects only
                // for an unknown id or an exception thrown out of the call.
                serialDevice.writeHex(hexString, promise);
            }
        } catch (Exception ex) {
            promise.reject(ex);
        }
    }

    private UsbSerialDriver getUsbSerialDriver(int deviceId, UsbManager usbManager) throws Exception {
        // A deviceId of 0 is no attached device, and is rejected.
        if (deviceId != 0) {
            // The prober built from this table matches only the two vendor and product id pairs
            // added below, both read with the CDC ACM driver, so any other device yields no
            // driver.
            ProbeTable customTable = new ProbeTable();
            customTable.addProduct(0x04D8, 0xEE2A, CdcAcmSerialDriver.class);
            customTable.addProduct(0x1915, 0x521A, CdcAcmSerialDriver.class);

            UsbSerialProber prober = new UsbSerialProber(customTable);
            List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(usbManager);
            // An empty driver list and a list without this deviceId raise separate errors, so the
            // message tells whether any supported device is attached.
            if (!availableDrivers.isEmpty()) {
                for (UsbSerialDriver driver : availableDrivers) {
                    if (driver.getDevice().getDeviceId() == deviceId) {
                        return driver;
                    }
                }
                throw new Exception(String.format("No driver found for deviceId '%s'", deviceId));
            } else {
                // There are no Probes drivers in this device
                throw new Exception("No available drivers to communicate with devices");
            }
        } else {
            throw new Exception("The deviceObject is not a valid 'UsbDevice' reference");
        }
    }

    private WritableMap createUsbSerialDevice(int deviceId, UsbManager usbManager, UsbSerialDriver driver) throws IOException {
        UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
        boolean existingB = false;

        // Only the first port is opened; how many ports the driver has is just reported in the
        // result as "ports".
        UsbSerialPort port = driver.getPorts().get(0);
        port.open(connection);
        try {
            port.setDTR(true);
            // The port is set to 115200 baud, 8 data bits, 1 stop bit and no parity. If this setup
            // fails, the port is closed before rethrowing, so no half-configured port is left
            // open.
            port.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE);
        } catch (IOException ex) {
            port.close();
            throw ex;
        }

        // A new UUID is made on every call, even when an existing entry is reused below.
        String connectionId = generateId();
        UsbSerialDevice existing = findUsbSerialDriver(deviceId);
        UsbSerialDevice serialDevice;
        // When an entry for this device id exists, it gets the new port, and the same object is
        // then stored under both its earlier key and the new connection id, which is the one
        // returned.
        if (existing != null) {
            existing.setPort(port);
            existingB = true;
            serialDevice = existing;
        } else {
            serialDevice = new UsbSerialDevice(connectionId, port);
        }
        WritableMap map = Arguments.createMap();

        usbSerialDriverMap.put(connectionId, serialDevice);
        // Every value, booleans and numbers included, is sent as a string.
        map.putString("existingB", Boolean.toString(existingB));
        map.putString("portNumber", port.getPortNumber() + "");
        map.putString("ports", driver.getPorts().size() + "");
        map.putString("serial", connection.getSerial());
        map.putString("deviceId", port.getDevice().getDeviceId() + "");
        map.putString("id", connectionId);

        return map;
    }

    private void requestUsbPermission(int deviceId, UsbManager usbManager, UsbDevice device, Promise promise) {
        try {
            ReactApplicationContext reactContext = getReactApplicationContext();
            PendingIntent permissionIntent;
            Intent permissionRequest = new Intent(ACTION_USB_PERMISSION);
            permissionRequest.setPackage(reactContext.getPackageName());
            // From Android 12 a PendingIntent must state its mutability; it is mutable so the
            // system can add the device and grant result extras to the broadcast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                permissionIntent = PendingIntent.getBroadcast(reactContext, 0, permissionRequest, 0);
            } else {
                permissionIntent = PendingIntent.getBroadcast(reactContext, 0, permissionRequest, PendingIntent.FLAG_MUTABLE);
            }
            // The receiver is registered before the request is made, so the user's reply cannot
            // arrive before anything is listening for it.
            registerBroadcastReceiver(deviceId, promise);
            usbManager.requestPermission(device, permissionIntent);
        } catch (Exception ex) {
            promise.reject(ex);
        }
    }

    private void registerBroadcastReceiver(int deviceId, Promise p) {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Every pending request's receiver hears each reply; one for another device is
                // left to that request's receiver.
                if (usbDevice.getDeviceId() != deviceId) {
                    return;
                }
                if (ACTION_USB_PERMISSION.equals(action)) {
                    // Locks on the receiver object itself, so it orders only work done inside this
                    // one receiver.
                    synchronized (this) {
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            UsbManager usbManager = getUsbManager();
                            try {
                                // On a grant the driver is probed again and the port opened, and
                                // the promise taken by openDevice resolves with the same map a
                                // direct open returns. Any probing or opening error rejects it
                                // instead.
                                UsbSerialDriver driver = getUsbSerialDriver(usbDevice.getDeviceId(), usbManager);
                                WritableMap map = createUsbSerialDevice(deviceId, usbManager, driver);
                                p.resolve(map);
                            } catch (Exception ex) {
                                p.reject(ex);
                            }
                        } else {
                            // A refusal rejects the promise with the device's name in the message.
                            Exception ex = new Exception(String.format("Permission denied by user for device %s", usbDevice.getDeviceName()));
                            p.reject(ex);
                        }
                    }
                }
                // Runs after the reply for this request's device, so each receiver settles one
                // promise and then removes itself.
                unregisterReceiver(this);
            }
        };
        // From Android 13 a receiver registered here must say whether other apps may reach it; it
        // is not exported, and the reply still arrives because this app created the PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getReactApplicationContext().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getReactApplicationContext().registerReceiver(broadcastReceiver, filter);
        }
    }

    private void unregisterReceiver(BroadcastReceiver broadcastReceiver) {
        getReactApplicationContext().unregisterReceiver(broadcastReceiver);
    }

    private UsbManager getUsbManager() {
        // The manager is fetched from the React context on each call rather than kept in a field.
        return (UsbManager) getReactApplicationContext().getSystemService(Context.USB_SERVICE);
    }

    private String generateId() {
        return UUID.randomUUID().toString();
    }

    private void sendEvent(String eventName, WritableMap params) {
        // Emits through React Native's device event emitter; this module sends UsbSerialBytes and
        // UsbSerialError.
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }
}
