// Stand-in for WCH's CH34x UART library (not served by any registry).
package cn.wch.uartlib.exception;

public class NoPermissionException extends Exception {
    public NoPermissionException(String message) {
        super(message);
    }
}
