// Stand-in for the core SDK's InternalException: checked exception for a client-side failure.
package cn.mucang.android.core.api.exception;

public class InternalException extends Exception {

    public InternalException(String message) {
        super(message);
    }

    public InternalException(String message, Throwable cause) {
        super(message, cause);
    }
}
