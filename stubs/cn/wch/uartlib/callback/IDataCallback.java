// Stand-in for WCH's CH34x UART library (not served by any registry): receives data read from a
// port.
package cn.wch.uartlib.callback;

public interface IDataCallback {
    void onData(int serialNumber, byte[] buffer, int length);
}
