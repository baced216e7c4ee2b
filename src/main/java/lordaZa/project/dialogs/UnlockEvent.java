package lordaZa.project.dialogs;

/**
 * Event emitted when the {@link UnlockDialogFragment} was used to enter the correct password.
 */
public class UnlockEvent {

    /**
     * Carries no data; receivers act on the event type alone.
     */
    public UnlockEvent() {
        // EMPTY
    }
}
