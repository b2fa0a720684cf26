// Stand-in for WCH's CH34x UART library (not served by any registry).
package cn.wch.uartlib.exception;

public class UartLibException extends Exception {
    public UartLibException(String message) {
        super(message);
    }
}
