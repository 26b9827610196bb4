// Stand-in for the core SDK's ApiException: checked exception for an API call's error reply.
package cn.mucang.android.core.api.exception;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
