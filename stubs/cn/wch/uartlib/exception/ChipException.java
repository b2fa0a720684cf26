// Stand-in for WCH's CH34x UART library (not served by any registry).
package cn.wch.uartlib.exception;

public class ChipException extends Exception {
    public ChipException(String message) {
        super(message);
    }
}
