/*
 * Checks UsbSerialPortUtil's JS methods against Robolectric's UsbManager and the loopback
 * WCHUARTManager. Each test plugs devices, calls methods with a callback that appends every
 * answer, from invoke and from listeners alike, to results. It then checks the success flag and
 * msg of the last JSONObject. serialPortMap is static, so it is cleared before each test, and
 * every port is closed after each test so none stays open into the next.
 */
package com.lantatix.uniplugin.usbserialport;

import static com.lantatix.uniplugin.usbserialport.UsbSerialPortExample.PORT;
import static com.lantatix.uniplugin.usbserialport.UsbSerialPortExample.plug;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialPortUtilTest {
    private static final String PORT2 = "/dev/bus/usb/001/003";

    /**
     * Holds answers in arrival order. Listener data is a String or byte[], and other answers are
     * JSONObjects.
     */
    private final List<Object> results = new ArrayList<>();
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            results.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            results.add(data);
        }
    };
    private UsbSerialPortUtil module;

    @Before
    public void setUp() throws Exception {
        UsbSerialPortUtil.serialPortMap.clear();
        module = UsbSerialPortExample.loadModule();
    }

    @After
    public void tearDown() {
        module.serialPortCloseAll(null);
    }

    /**
     * The cast assumes the last answer is a JSONObject, so this is only called after non-listener
     * calls.
     */
    private JSONObject last() {
        return (JSONObject) results.get(results.size() - 1);
    }

    private void assertLast(boolean success, String msg) {
        assertEquals(success, last().getBooleanValue("success"));
        assertEquals(msg, last().getString("msg"));
    }

    /**
     * Adds a result of its own, so it changes what last() returns and grows results by one.
     */
    private boolean isOpen(String path) {
        module.serialPortState(path, callback);
        return last().getBooleanValue("success");
    }

    @Test
    public void listsOnlyWchPorts() {
        UsbDevice first = plug(PORT, 0x1A86, true);
        UsbDevice second = plug(PORT2, 0x1A86, true);
        // The vendor 0x0403 device is plugged so that the list can be shown to leave it out.
        UsbDevice other = plug("/dev/bus/usb/001/004", 0x0403, true);
        module.initSerialPort(null, callback);
        assertTrue(last().getBooleanValue("success"));
        // Compared as sets because the listed order follows the UsbManager's device map and is not
        // fixed.
        assertEquals(new HashSet<>(Arrays.asList(PORT, PORT2)), new HashSet<>((List<?>) last().get("list")));

        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : Arrays.asList(first, second, other)) {
            shadowOf(usbManager).removeUsbDevice(device);
        }
        // With every device removed, initSerialPortT still succeeds and answers an empty list.
        module.initSerialPortT(null, callback);
        assertTrue(last().getBooleanValue("success"));
        assertEquals(List.of(), last().get("list"));
    }

    @Test
    public void opensOnceAndReportsFailures() {
        plug(PORT, 0x1A86, true);
        // PORT2 is plugged without permission, so opening it fails and the exception's class name
        // shows up in msg.
        plug(PORT2, 0x1A86, false);
        module.openSerialPort(PORT, callback);
        assertLast(true, "开启成功");
        module.openSerialPort(PORT, callback);
        assertLast(false, "当前串口已开启");
        module.openSerialPort(PORT2, callback);
        assertFalse(last().getBooleanValue("success"));
        assertTrue(last().getString("msg").contains("NoPermissionException"));
        // No device has this name, so the open fails.
        module.openSerialPort("/dev/none", callback);
        assertFalse(last().getBooleanValue("success"));
    }

    @Test
    public void openWithDefaultsStaysBehindExpiryCheck() {
        plug(PORT, 0x1A86, true);
        // checkTime is true in this environment, and with it true, openSerialPortT answers failure
        // with an empty msg and leaves the port closed.
        assertTrue(module.checkTime());
        module.openSerialPortT(PORT, callback);
        assertLast(false, "");
        assertFalse(isOpen(PORT));
    }

    @Test
    public void setsParametersOnOpenPortOnly() {
        plug(PORT, 0x1A86, true);
        module.openSerialPort(PORT, callback);
        module.setSerialPortDefault(PORT, callback);
        assertLast(true, "设置成功");
        // Numeric parameters arrive as strings, as they would from a page.
        module.setSerialPort(PORT, "115200", "2", "7", "2", "1", callback);
        assertLast(true, "设置成功");
        // A baud of "fast" cannot be parsed, and the exception name is passed back in msg.
        module.setSerialPort(PORT, "fast", "0", "8", "1", "0", callback);
        assertFalse(last().getBooleanValue("success"));
        assertTrue(last().getString("msg").contains("NumberFormatException"));
        // Nine data bits is outside the 5 to 8 that WCHUARTManager.setSerialParameter accepts. It
        // returns false, giving the plain failure message.
        module.setSerialPort(PORT, "9600", "0", "9", "1", "0", callback);
        assertLast(false, "设置失败");
        module.serialPortClose(PORT, callback);
        // After the close the port is no longer connected, so setting parameters fails.
        module.setSerialPortDefault(PORT, callback);
        assertFalse(last().getBooleanValue("success"));
    }

    @Test
    public void listenersReceiveEveryWrite() {
        plug(PORT, 0x1A86, true);
        // A null callback is passed where the answer is not checked, so results holds only
        // listener data.
        module.openSerialPort(PORT, null);
        module.onSerialPortDataListenerHex(PORT, callback);
        module.sendHex(PORT, "0A1F", null);
        // WCHUARTManager.writeData calls the listener before returning, so the data is already
        // recorded. Hex comes back in lower case.
        assertEquals(List.of("0a1f"), results);

        results.clear();
        // Registering again replaces the hex listener for the device, so only the byte listener
        // answers: one entry holding the raw bytes.
        module.onSerialPortDataListenerByte(PORT, callback);
        module.sendHex(PORT, "0A1F", null);
        assertEquals(1, results.size());
        assertArrayEquals(new byte[]{0x0A, 0x1F}, (byte[]) results.get(0));

        results.clear();
        module.onSerialPortDataListenerASCII(PORT, callback);
        module.sendASCII(PORT, "OK", null);
        module.sendASCII(PORT, "OK", null);
        assertEquals(List.of("OK", "OK"), results);
    }

    @Test
    public void sendsOnlyHexDigits() {
        plug(PORT, 0x1A86, true);
        module.openSerialPort(PORT, null);
        module.sendHex(PORT, "0A1F", callback);
        assertLast(true, "发送成功");
        // An empty string has its own message. A non-hex character such as G or | gives the hex
        // message, and sendHex and sendHexT reject each case alike.
        for (String[] rejected : new String[][]{{"", "发送数据为空"}, {"0G", "请发送16进制字符串"}, {"0|", "请发送16进制字符串"}}) {
            module.sendHex(PORT, rejected[0], callback);
            assertLast(false, rejected[1]);
            module.sendHexT(PORT, rejected[0], "2000", callback);
            assertLast(false, rejected[1]);
        }
        // The hex is valid here, but the timeout "soon" cannot be parsed.
        module.sendHexT(PORT, "0A1F", "soon", callback);
        assertFalse(last().getBooleanValue("success"));
        assertTrue(last().getString("msg").contains("NumberFormatException"));
    }

    @Test
    public void sendAsciiRejectsEmptyString() {
        plug(PORT, 0x1A86, true);
        module.openSerialPort(PORT, null);
        module.sendASCII(PORT, "", callback);
        assertLast(false, "发送数据为空");
    }

    @Test
    public void closesOneOrAllPorts() {
        plug(PORT, 0x1A86, true);
        plug(PORT2, 0x1A86, true);
        module.openSerialPort(PORT, null);
        assertTrue(isOpen(PORT));
        module.serialPortClose(PORT, callback);
        assertTrue(last().getBooleanValue("success"));
        assertFalse(isOpen(PORT));

        int count = results.size();
        // Closing a path with no open port sends no answer at all, so the result count is
        // unchanged.
        module.serialPortClose("/dev/none", callback);
        assertEquals(count, results.size());

        module.openSerialPort(PORT, null);
        module.openSerialPort(PORT2, null);
        module.serialPortCloseAll(callback);
        assertTrue(last().getBooleanValue("success"));
        assertFalse(isOpen(PORT));
        assertFalse(isOpen(PORT2));
    }

    @Test
    public void sayHiEchoesName() {
        module.sayHi("a", callback);
        assertLast(true, "a-a");
    }

    @Test
    public void convertsHex() {
        // Parsing accepts mixed case, and formatting writes two lower-case digits per byte,
        // keeping the leading zero of 0x05.
        assertArrayEquals(new byte[]{0x0A, 0x1F}, UsbSerialPortUtil.hexToByte("0A1f"));
        assertEquals("05a5", UsbSerialPortUtil.byteToHex(new byte[]{0x05, (byte) 0xA5}));
        assertNull(UsbSerialPortUtil.hexToByte(null));
        // Both null and empty input give null rather than an empty array.
        assertNull(UsbSerialPortUtil.hexToByte(""));
    }

    @Test
    public void weChatActivitiesResolveAndFinish() throws Exception {
        for (String name : UsbSerialPortExample.WECHAT_ACTIVITIES) {
            // The activities that handle WeChat callbacks finish in onCreate, so both report
            // finishing right after launch.
            assertTrue(UsbSerialPortExample.start(name).isFinishing());
        }
    }
}
