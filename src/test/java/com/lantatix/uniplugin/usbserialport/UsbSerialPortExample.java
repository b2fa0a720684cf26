/*
 * Does the host's part end to end. It first registers a USB device with the app's UsbManager, so
 * the device exists before the module is called. It then builds the module from the class named in
 * the plugin JSON asset and calls its JS methods in the order a page would, printing every answer.
 * Last, it launches the two WeChat entry activities by component name. The static helpers plug,
 * loadModule and start are shared with UsbSerialPortUtilTest.
 */
package com.lantatix.uniplugin.usbserialport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/**
 * The start: does the hosts' part. It plugs a CH340 in, loads the module as the uni-app runtime
 * does from dcloud_uniplugins.json, calls it as a page would, and starts the two activities as
 * WeChat does. Run it with {@code mvn test -Dtest=UsbSerialPortExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbSerialPortExample {
    /**
     * Device name of the plugged device, and also the path string that every module method takes
     * to pick a port.
     */
    static final String PORT = "/dev/bus/usb/001/002";
    /**
     * Fully qualified activity names, which start resolves through the manifest.
     */
    static final String[] WECHAT_ACTIVITIES = {"uni.UNI2938E60.wxapi.WXEntryActivity", "uni.UNI2938E60.wxapi.WXPayEntryActivity"};

    /** Plugs a USB device into the app's UsbManager. */
    static UsbDevice plug(String name, int vendorId, boolean permission) {
        // Only the name and vendor id vary between calls. WCHUARTManager in this build lists and
        // opens only vendor 0x1A86, so any other id gives a device that is skipped and refused.
        UsbDevice device = new UsbDevice.Builder(name, vendorId, 0x7523, 0xFF, 0, 0, "WCH", "CH340", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // The permission flag becomes UsbManager.hasPermission for this device, which
        // WCHUARTManager.openDevice checks before opening.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Creates the class that dcloud_uniplugins.json registers (type module), as the runtime does. */
    static UsbSerialPortUtil loadModule() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("dcloud_uniplugins.json")) {
            // Takes the first plugin of the first nativePlugins entry, so the asset must have at
            // least one of each.
            JSONObject plugin = JSON.parseObject(new String(in.readAllBytes(), "UTF-8"))
                    .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
            // Needs a no-argument constructor. A class name that is not a UsbSerialPortUtil fails
            // at the cast.
            return (UsbSerialPortUtil) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
        }
    }

    /** Starts an activity by component name, as WeChat does; throws where the manifest lacks it. */
    static Activity start(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, name);
        String found = app.getPackageManager().getActivityInfo(component, 0).name;
        // setup runs the activity through its create, start and resume steps, so an activity that
        // finishes in onCreate is already finishing when returned.
        return Robolectric.buildActivity(Class.forName(found).asSubclass(Activity.class),
                new Intent().setComponent(component)).setup().get();
    }

    @Test
    public void run() throws Exception {
        plug(PORT, 0x1A86, true);
        UsbSerialPortUtil module = loadModule();
        // invoke receives one-off answers and invokeAndKeepAlive receives listener data, and the
        // two print with different prefixes so they can be told apart.
        UniJSCallback print = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("  -> " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("  listener -> " + data);
            }
        };
        System.out.println("initSerialPort");
        module.initSerialPort(PORT, print);
        System.out.println("openSerialPort " + PORT);
        module.openSerialPort(PORT, print);
        System.out.println("setSerialPort 115200 0 8 1 0");
        module.setSerialPort(PORT, "115200", "0", "8", "1", "0", print);
        System.out.println("onSerialPortDataListenerHex");
        // The listener is registered before the sends, so the bytes that loop back to the port are
        // printed as hex under the listener prefix.
        module.onSerialPortDataListenerHex(PORT, print);
        System.out.println("sendHex 0A1F");
        module.sendHex(PORT, "0A1F", print);
        System.out.println("sendASCII OK");
        module.sendASCII(PORT, "OK", print);
        System.out.println("serialPortState");
        module.serialPortState(PORT, print);
        System.out.println("serialPortClose");
        // The second serialPortState call shows the port reported as closed after serialPortClose.
        module.serialPortClose(PORT, print);
        System.out.println("serialPortState");
        module.serialPortState(PORT, print);

        for (String name : WECHAT_ACTIVITIES) {
            System.out.println(name + ": found in the manifest, finished " + start(name).isFinishing());
        }
    }
}
