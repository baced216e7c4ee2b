/*
 * Base for checked exceptions that hold an integer error code and a description prefix; subclasses
 * turn the code into text in describe.
 */
package lordaZa.project.tools;

/**
 * Base of the SDK exceptions: an error code, a prefix for the description, and the message.
 */
public abstract class SDKAbstractException extends Exception {

    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_INVALID_STATE = 1;
    public static final int ERROR_SDK = 2;

    /**
     * The no-argument constructor leaves code at ERROR_UNKNOWN, the prefix empty and the message
     * unset.
     */
    protected int code = ERROR_UNKNOWN;
    protected String prefix = "";

    public SDKAbstractException() {
    }

    /**
     * @param code    error code of the exception
     * @param message message to be displayed with the cause of error
     */
    public SDKAbstractException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Text for the error code, starting with the prefix.
     */
    public abstract String describe();
}
