package lordaZa.project.network;

import lordaZa.project.tools.SDKAbstractException;

/**
 * Exception raised by the network classes of the SDK
 *
 */
public class NetworkException extends SDKAbstractException {


    /**
     * Always throws, so every instance has to come from the two-argument constructor.
     */
    public NetworkException() throws NetworkException {
        throw new NetworkException(ERROR_SDK, "Please use the parametrized constructor : NetworkException(int type, String message)");
    }

    @Override
    public String describe() {
        // Any code other than the three checked below gives an empty description.
        String description = "";
        if (code == ERROR_UNKNOWN) {
            description = prefix + "No Exception";
        } else if (code == ERROR_INVALID_STATE) {
            description = prefix + "Task has been interrupted";
        } else if (code == ERROR_SDK) {
            description = prefix + "Wrong constructor called";
        }
        return description;
    }

    /**
     * @param type    error code of the exception
     * @param message message to be displayed with the cause of error
     */
    public NetworkException(int type, String message) {
        super(type, message);
        // Prepended to each text that describe() returns.
        this.prefix = "SDK error (XMLManager) : ";
    }
}
