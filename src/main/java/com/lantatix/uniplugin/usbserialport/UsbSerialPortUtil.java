/*
 * Drives USB serial adapters through the WCH UART library for uni-app JavaScript: it enumerates
 * devices, opens and configures them, sends hex or text data, streams received data back, and
 * closes them. Devices are cached in a static map keyed by the USB device name, which is the path
 * string the other methods take. getSerialPortByPath fills that map on demand by enumerating
 * again, so callers may skip initSerialPort. Most methods reply once through a JSON object with
 * success and usually msg, while the listeners keep their callback alive for repeated data. The
 * hex helpers at the end convert between hex strings and bytes for sending and for the hex
 * listener.
 */
package com.lantatix.uniplugin.usbserialport;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import cn.wch.uartlib.WCHUARTManager;
import cn.wch.uartlib.callback.IDataCallback;
import cn.wch.uartlib.exception.ChipException;
import cn.wch.uartlib.exception.NoPermissionException;
import cn.wch.uartlib.exception.UartLibException;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.application.DCLoudApplicationImpl;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 串口封装类
 */
public class UsbSerialPortUtil extends UniModule {

    private static final String TAG = "SERIAL_CH34X";

    /**
     * Static, so every instance of this module shares it. Keys are UsbDevice.getDeviceName()
     * values, so a path must match one of those names. Enumeration only adds or overwrites
     * entries; nothing in this class removes them, so an entry can outlive its device.
     */
    public static Map<String, UsbDevice> serialPortMap = new HashMap<>();

    /**
     * Returns true once the device clock's calendar year reaches the constant threshold.
     * openSerialPortT uses it to refuse opening, so that outcome depends on the system clock, not
     * on the port.
     */
    public boolean checkTime() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        return year >= 2024;
    }

    /**
     * Looks the path up in the cache; on a miss it enumerates again with no callback and looks
     * once more. It returns null when no attached device has that name, and every caller except
     * serialPortClose passes that null straight to the library.
     */
    @UniJSMethod(uiThread = true)
    public UsbDevice getSerialPortByPath(String path) {
        UsbDevice device = serialPortMap.get(path);
        if (device == null) {
            initSerialPort(path, null);
            device = serialPortMap.get(path);
        }
        return device;
    }

    @UniJSMethod(uiThread = true)
    public void initSerialPort(String path, UniJSCallback callback) {
        // Initialises the library with the application context on every call, before enumerating.
        WCHUARTManager.getInstance().init((Application) DCLoudApplicationImpl.self().getContext());
        boolean success = true;
        ArrayList<String> pathList = new ArrayList<>();
        try {
            ArrayList<UsbDevice> deviceList = WCHUARTManager.getInstance().enumDevice();
            // The early return still runs the finally block, so a caller with a callback gets
            // success true and an empty list when no device is attached.
            if (deviceList.size() == 0) {
                return;
            }
            for (UsbDevice usbDevice : deviceList) {
                // The name serves as both the map key and the list entry, so JavaScript receives
                // exactly the path strings that the other methods accept.
                serialPortMap.put(usbDevice.getDeviceName(), usbDevice);
                pathList.add(usbDevice.getDeviceName());
            }
        } catch (Exception e) {
            // An enumeration failure is reported as success false, with any names collected before
            // the exception.
            success = false;
            e.printStackTrace();
        } finally {
            if (callback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("success", success);
                jsonObject.put("list", pathList);
                callback.invoke(jsonObject);
            }
        }
    }


    /**
     * Does the same initialisation, enumeration and callback reply as initSerialPort.
     */
    @UniJSMethod(uiThread = true)
    public void initSerialPortT(String path, UniJSCallback callback) {
        WCHUARTManager.getInstance().init((Application) DCLoudApplicationImpl.self().getContext());
        boolean success = true;
        ArrayList<String> pathList = new ArrayList<>();
        try {
            ArrayList<UsbDevice> deviceList = WCHUARTManager.getInstance().enumDevice();
            if (deviceList.size() == 0) {
                return;
            }
            for (UsbDevice usbDevice : deviceList) {
                serialPortMap.put(usbDevice.getDeviceName(), usbDevice);
                pathList.add(usbDevice.getDeviceName());
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            if (callback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("success", success);
                jsonObject.put("list", pathList);
                callback.invoke(jsonObject);
            }
        }
    }

    /**
     * 打开串口 --成功后设置默认参数
     *
     * @param path
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void openSerialPortT(String path, UniJSCallback callback) {
        UsbDevice usbDevice = getSerialPortByPath(path);
        JSONObject jsonObject = new JSONObject();
        boolean result = false;
        String msg = "开启失败";
        // An already open port is answered with success false and a message, and is not reopened
        // or reconfigured.
        if (WCHUARTManager.getInstance().isConnected(usbDevice)) {
            if (callback != null) {
                jsonObject.put("msg", "当前串口已开启");
                jsonObject.put("success", result);
                callback.invoke(jsonObject);
            }
            return;
        }
        // When checkTime is true, the port stays closed and the reply carries success false with
        // an empty msg.
        if (checkTime()) {
            jsonObject.put("msg", "");
            jsonObject.put("success", result);
            callback.invoke(jsonObject);
            return;
        }
        try {
            if (WCHUARTManager.getInstance().openDevice(usbDevice)) {
                // Applies 9600 baud, 8 data bits, 1 stop bit and parity code 0 right after
                // opening. Its result is not checked, so result becomes true whenever the open
                // itself succeeded.
                setSerialPortDefault(path, null);
                result = true;
                msg = "开启成功";
            }
        } catch (ChipException | UartLibException | NoPermissionException e) {
            msg = e.toString();
            e.printStackTrace();
        } catch (Exception e) {
            msg = e.toString();
            e.printStackTrace();
        } finally {
            if (callback != null) {
                jsonObject.put("success", result);
                jsonObject.put("msg", msg);
                callback.invoke(jsonObject);
            }
        }
    }

    /**
     * 打开串口
     *
     * @param path
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void openSerialPort(String path, UniJSCallback callback) {
        UsbDevice usbDevice = getSerialPortByPath(path);
        JSONObject jsonObject = new JSONObject();
        boolean result = false;
        String msg = "开启失败";
        // Same already-open guard as openSerialPortT, but with no year check and no default
        // parameters, so setSerialPort or setSerialPortDefault must be called separately if
        // settings are needed.
        if (WCHUARTManager.getInstance().isConnected(usbDevice)) {
            if (callback != null) {
                jsonObject.put("msg", "当前串口已开启");
                jsonObject.put("success", result);
                callback.invoke(jsonObject);
            }
            return;
        }
        try {
            if (WCHUARTManager.getInstance().openDevice(usbDevice)) {
                result = true;
                msg = "开启成功";
            }
        } catch (ChipException | UartLibException | NoPermissionException e) {
            msg = e.toString();
            e.printStackTrace();
        } catch (Exception e) {
            msg = e.toString();
            e.printStackTrace();
        } finally {
            if (callback != null) {
                jsonObject.put("success", result);
                jsonObject.put("msg", msg);
                callback.invoke(jsonObject);
            }
        }
    }

    /**
     * 串口默认设置
     *
     * @param path
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void setSerialPortDefault(String path, UniJSCallback callback) {
        UsbDevice usbDevice = getSerialPortByPath(path);
        JSONObject jsonObject = new JSONObject();
        boolean result = false;
        String msg = "设置失败";
        try {
            // Following setSerialPort's argument order, this sets baud 9600, 8 data bits, 1 stop
            // bit, parity code 0 and DTR off. The leading 0 is the same second argument every
            // library call here passes.
            if (WCHUARTManager.getInstance().setSerialParameter(usbDevice, 0, 9600, 8, 1, 0, false)) {
                result = true;
                msg = "设置成功";
            }
        } catch (Exception e) {
            msg = e.toString();
            e.printStackTrace();
        } finally {
            if (callback != null) {
                jsonObject.put("success", result);
                jsonObject.put("msg", msg);
                callback.invoke(jsonObject);
            }
        }
    }

    /**
     * 串口设置
     *
     * @param path
     * @param baudRate
     * @param parity
     * @param dataBits
     * @param stopBits
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void setSerialPort(String path, String baudRate, String parity, String dataBits, String stopBits, String flag, UniJSCallback callback) {
        UsbDevice usbDevice = getSerialPortByPath(path);
        JSONObject jsonObject = new JSONObject();
        boolean result = false;
        String msg = "设置失败";
        try {
            boolean bSetDtr = false;
            // Any nonzero integer turns DTR on, so "2" gives true and "0" gives false. A
            // non-numeric string in any parameter throws NumberFormatException, which the catch
            // turns into success false.
            if (Integer.parseInt(flag) != 0) {
                bSetDtr = true;
            }
            // The JavaScript order (baudRate, parity, dataBits, stopBits) differs from the
            // library's (baud, dataBits, stopBits, parity). For example "115200","0","8","1"
            // yields baud 115200, 8 data bits, 1 stop bit and parity 0.
            if (WCHUARTManager.getInstance().setSerialParameter(usbDevice, 0, Integer.parseInt(baudRate), Integer.parseInt(dataBits), Integer.parseInt(stopBits), Integer.parseInt(parity), bSetDtr)) {
                result = true;
                msg = "设置成功";
            }
        } catch (Exception e) {
            msg = e.toString();
            e.printStackTrace();
        } finally {
            if (callback != null) {
                jsonObject.put("success", result);
                jsonObject.put("msg", msg);
                callback.invoke(jsonObject);
            }
        }
    }

    /**
     * 串口回调监听 Hex Hex数据 String类型
     *
     * @param path
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void onSerialPortDataListenerHex(String path, UniJSCallback callback) {
        UsbDevice usbDevice = getSerialPortByPath(path);
        try {
            // Registration errors are only printed, and the caller gets no reply. Once registered,
            // each received chunk goes to JavaScript while the callback stays alive for later
            // chunks.
            WCHUARTManager.getInstance().registerDataCallback(usbDevice, new IDataCallback() {
                @Override
                public void onData(int serialNumber, byte[] bytes, int iLen) {
                    // Copies just the first iLen bytes into a fresh array, so nothing past the
                    // valid length reaches JavaScript even if the passed array is longer.
                    byte[] mByRecDataTmp = new byte[iLen];
                    if (callback != null) {
                        System.arraycopy(bytes, 0, mByRecDataTmp, 0, iLen);
                        if (callback != null) {
                            // byteToHex gives two lowercase digits per byte, so bytes 0x0A and
                            // 0xFF arrive as "0aff".
                            callback.invokeAndKeepAlive(byteToHex(mByRecDataTmp));
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 串口回调监听 Ascii
     *
     * @param path
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void onSerialPortDataListenerASCII(String path, UniJSCallback callback) {
        UsbDevice usbDevice = getSerialPortByPath(path);
        try {
            WCHUARTManager.getInstance().registerDataCallback(usbDevice, new IDataCallback() {
                @Override
                public void onData(int serialNumber, byte[] bytes, int iLen) {
                    byte[] mByRecDataTmp = new byte[iLen];
                    if (callback != null) {
                        System.arraycopy(bytes, 0, mByRecDataTmp, 0, iLen);
                        if (callback != null) {
                            // Decodes with the platform default charset, and byte sequences not
                            // valid in it are replaced rather than passed through.
                            callback.invokeAndKeepAlive(new String(mByRecDataTmp));
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 串口回调监听 Byte数据
     *
     * @param path
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void onSerialPortDataListenerByte(String path, UniJSCallback callback) {
        UsbDevice usbDevice = getSerialPortByPath(path);
        try {
            WCHUARTManager.getInstance().registerDataCallback(usbDevice, new IDataCallback() {
                @Override
                public void onData(int serialNumber, byte[] bytes, int iLen) {
                    byte[] mByRecDataTmp = new byte[iLen];
                    if (callback != null) {
                        System.arraycopy(bytes, 0, mByRecDataTmp, 0, iLen);
                        if (callback != null) {
                            // The copied array goes to the bridge as raw bytes, with no conversion
                            // to text.
                            callback.invokeAndKeepAlive(mByRecDataTmp);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送 Hex数据
     *
     * @param string
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void sendHexT(String path, String string, String timeout, UniJSCallback callback) {
        UsbDevice usbDevice = getSerialPortByPath(path);
        JSONObject jsonObject = new JSONObject();
        boolean result = false;
        String msg = "发送失败";
        try {
            // Checked before the regex because the pattern also matches an empty string. The
            // return still runs the finally block, so the caller receives this msg.
            if (TextUtils.isEmpty(string)) {
                msg = "发送数据为空";
                return;
            }
            // Accepts only whole pairs of hex digits in either case: "0a1B" passes and becomes
            // bytes 0x0A 0x1B, while "0a1" fails for its odd length.
            String regex = "([0-9a-fA-F]{2})*";
            if (!string.matches(regex)) {
                msg = "请发送16进制字符串";
                return;
            }
            byte[] byteData = hexToByte(string);
            // A non-numeric timeout ends in the catch. Any positive written count counts as
            // success, even one below byteData.length.
            if (WCHUARTManager.getInstance().writeData(usbDevice, 0, byteData, byteData.length, Integer.parseInt(timeout)) > 0) {
                result = true;
                msg = "发送成功";
            }
        } catch (Exception e) {
            msg = e.toString();
            e.printStackTrace();
        } finally {
            if (callback != null) {
                jsonObject.put("success", result);
                jsonObject.put("msg", msg);
                callback.invoke(jsonObject);
            }
        }
    }

    /**
     * 发送 Hex数据
     *
     * @param string
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void sendHex(String path, String string, UniJSCallback callback) {
        UsbDevice usbDevice = getSerialPortByPath(path);
        JSONObject jsonObject = new JSONObject();
        boolean result = false;
        String msg = "发送失败";
        try {
            if (TextUtils.isEmpty(string)) {
                msg = "发送数据为空";
                return;
            }
            String regex = "([0-9a-fA-F]{2})*";
            if (!string.matches(regex)) {
                msg = "请发送16进制字符串";
                return;
            }
            byte[] byteData = hexToByte(string);
            // Same validation and write as sendHexT, but with a fixed timeout of 2000.
            if (WCHUARTManager.getInstance().writeData(usbDevice, 0, byteData, byteData.length, 2000) > 0) {
                result = true;
                msg = "发送成功";
            }
        } catch (Exception e) {
            msg = e.toString();
            e.printStackTrace();
        } finally {
            if (callback != null) {
                jsonObject.put("success", result);
                jsonObject.put("msg", msg);
                callback.invoke(jsonObject);
            }
        }
    }

    /**
     * 发送 ASCII数据
     *
     * @param string
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void sendASCII(String path, String string, UniJSCallback callback) {
        UsbDevice usbDevice = getSerialPortByPath(path);
        JSONObject jsonObject = new JSONObject();
        boolean result = false;
        String msg = "发送失败";
        try {
            if (TextUtils.isEmpty(string)) {
                msg = "发送数据为空";
                return;
            }
            // Encodes with the platform default charset, which decides how many bytes a non-ASCII
            // character takes.
            byte[] byteData = string.getBytes();
            if (WCHUARTManager.getInstance().writeData(usbDevice, 0, byteData, byteData.length, 2000) > 0) {
                result = true;
                msg = "发送成功";
            }
        } catch (Exception e) {
            msg = e.toString();
            e.printStackTrace();
        } finally {
            if (callback != null) {
                jsonObject.put("success", result);
                jsonObject.put("msg", msg);
                callback.invoke(jsonObject);
            }
        }
    }

    /**
     * 关闭串口
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void serialPortClose(String path, UniJSCallback callback) {
        UsbDevice usbDevice = getSerialPortByPath(path);
        JSONObject jsonObject = new JSONObject();
        boolean result = false;
        // An unknown path returns without invoking the callback.
        if (usbDevice == null) {
            return;
        }
        // The callback is invoked only inside this branch, so a port that exists but is not open
        // also gets no reply.
        if (WCHUARTManager.getInstance().isConnected(usbDevice)) {
            try {
                WCHUARTManager.getInstance().disconnect(usbDevice);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (callback != null) {
                    jsonObject.put("success", result);
                    callback.invoke(jsonObject);
                }
            }
        }
    }

    /**
     * 串口是否开启
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void serialPortState(String path, UniJSCallback callback) {
        UsbDevice usbDevice = getSerialPortByPath(path);
        JSONObject jsonObject = new JSONObject();
        boolean result = false;
        try {
            // An exception leaves result false, so an error looks the same as a closed port.
            result = WCHUARTManager.getInstance().isConnected(usbDevice);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callback != null) {
                jsonObject.put("success", result);
                callback.invoke(jsonObject);
            }
        }
    }

    /**
     * 关闭所有串口
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void serialPortCloseAll(UniJSCallback callback) {
        JSONObject jsonObject = new JSONObject();
        boolean result = false;
        try {
            // Uses a fresh enumeration rather than the cached map. An exception partway through
            // stops the loop and reports success false, while ports already disconnected stay
            // closed.
            ArrayList<UsbDevice> deviceList = WCHUARTManager.getInstance().enumDevice();
            for (UsbDevice usbDevice : deviceList) {
                if (WCHUARTManager.getInstance().isConnected(usbDevice)) {
                    WCHUARTManager.getInstance().disconnect(usbDevice);
                }
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callback != null) {
                jsonObject.put("success", result);
                callback.invoke(jsonObject);
            }
        }
    }

    /***16进制转byte数组
     * @param hexString
     * @return
     */
    public static byte[] hexToByte(String hexString) {
        // Returns null for null or empty input. The send methods reject empty strings first, so
        // they never hand null to writeData.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toLowerCase();
        // One output byte per two characters; the callers' regex guarantees an even length.
        int length = hexString.length() >> 1;
        byte[] d = new byte[length];
        int j = 0;
        // i indexes the output and j the input pair. For "0a1b", it fills d[0] from "0a" and d[1]
        // from "1b", then stops when j reaches 4.
        for (int i = 0; i < hexString.length() && j <= hexString.length() - 1; i++) {
            byte byteMSB = (byte) (Character.digit(hexString.charAt(j), 16) & 0xFF);
            byte byteLSB = (byte) (Character.digit(hexString.charAt(j + 1), 16) & 0xFF);
            // For "ff", 15 << 4 | 15 is 255, which cast to a byte is -1, that is 0xFF.
            d[i] = (byte) (byteMSB << 4 | byteLSB);
            j += 2;
        }
        return d;
    }

    /**
     * byte数组转16进制字符串
     *
     * @param b
     * @return 返回字符串
     */
    public static String byteToHex(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF prevents sign extension: byte -1 becomes 255 and prints "ff"
            // instead of "ffffffff".
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                // Pads single digits so each byte takes two characters, so 5 becomes "05". An
                // empty array yields an empty string.
                hex = '0' + hex;
            }
            result += hex;
        }
        return result.trim();
    }

    /**
     * Echoes the name joined to itself with a hyphen, so "ab" replies with msg "ab-ab"; success is
     * always true.
     */
    @UniJSMethod(uiThread = true)
    public void sayHi(String name, UniJSCallback callback) {
        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("success", true);
            jsonObject.put("msg", name + "-" + name);
            callback.invoke(jsonObject);
        }
    }

}
