// Stand-in for WCH's CH34x UART library (not served by any registry): a small working replacement
// over Android's USB host API. The chip itself is a stand-in whose TX is wired to its RX (a
// loopback plug), so what is written to a port comes back as data received on it.
package cn.wch.uartlib;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import cn.wch.uartlib.callback.IDataCallback;
import cn.wch.uartlib.exception.ChipException;
import cn.wch.uartlib.exception.NoPermissionException;
import cn.wch.uartlib.exception.UartLibException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WCHUARTManager {
    private static final int WCH_VENDOR_ID = 0x1A86;
    private static final WCHUARTManager INSTANCE = new WCHUARTManager();

    private UsbManager usbManager;
    private final Map<UsbDevice, UsbDeviceConnection> connections = new HashMap<>();
    private final Map<UsbDevice, IDataCallback> callbacks = new HashMap<>();

    public static WCHUARTManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
    }

    public ArrayList<UsbDevice> enumDevice() {
        ArrayList<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == WCH_VENDOR_ID) {
                devices.add(device);
            }
        }
        return devices;
    }

    public boolean isConnected(UsbDevice device) {
        return device != null && connections.containsKey(device);
    }

    public boolean openDevice(UsbDevice device) throws ChipException, UartLibException, NoPermissionException {
        if (device == null) {
            throw new UartLibException("device is null");
        }
        if (device.getVendorId() != WCH_VENDOR_ID) {
            throw new ChipException("not a CH34x: " + device.getDeviceName());
        }
        if (!usbManager.hasPermission(device)) {
            throw new NoPermissionException("no permission for " + device.getDeviceName());
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection != null) {
            connections.put(device, connection);
        }
        return connection != null;
    }

    public boolean setSerialParameter(UsbDevice device, int serialNumber, int baud, int dataBits, int stopBits,
                                      int parity, boolean flowControl) throws UartLibException {
        checkOpen(device);
        // Only range-checks the values and sends nothing to the device, and serialNumber and
        // flowControl are ignored; the WCH library configures the chip's UART over USB.
        return baud > 0 && dataBits >= 5 && dataBits <= 8 && stopBits >= 1 && stopBits <= 2
                && parity >= 0 && parity <= 4;
    }

    public int writeData(UsbDevice device, int serialNumber, byte[] data, int length, int timeout)
            throws UartLibException {
        checkOpen(device);
        IDataCallback callback = callbacks.get(device);
        if (callback != null) {
            callback.onData(serialNumber, data.clone(), length);
        }
        return length;
    }

    public void registerDataCallback(UsbDevice device, IDataCallback callback) throws UartLibException {
        checkOpen(device);
        callbacks.put(device, callback);
    }

    public void disconnect(UsbDevice device) {
        UsbDeviceConnection connection = connections.remove(device);
        if (connection != null) {
            connection.close();
        }
        callbacks.remove(device);
    }

    private void checkOpen(UsbDevice device) throws UartLibException {
        if (!isConnected(device)) {
            throw new UartLibException("device is not open");
        }
    }
}
