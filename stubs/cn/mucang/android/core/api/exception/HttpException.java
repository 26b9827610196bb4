// Stand-in for the core SDK's HttpException: checked exception for a failed HTTP exchange.
package cn.mucang.android.core.api.exception;

public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
