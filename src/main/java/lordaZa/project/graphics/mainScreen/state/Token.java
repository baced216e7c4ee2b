package lordaZa.project.graphics.mainScreen.state;

/**
 * Event emitted when a status frame arrived from the device.
 */
public class Token {

    /**
     * Carries no data; receivers act on the event type alone.
     */
    public Token() {
        // EMPTY
    }
}
