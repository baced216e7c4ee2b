package lordaZa.project.graphics.mainScreen.state;

/**
 * Event reporting trouble on the device connection.
 */
public class Outcome {

    /**
     * TIMEOUT: nothing received for too long; WRONG_PORT: the connection has no port.
     */
    public enum ErrorCode {
        TIMEOUT,
        WRONG_PORT
    }

    private final ErrorCode errorCode;

    public Outcome(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
