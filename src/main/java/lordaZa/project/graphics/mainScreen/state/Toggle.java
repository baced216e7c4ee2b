package lordaZa.project.graphics.mainScreen.state;

/**
 * Event carrying the result of a connect or reconnect request: true when connected.
 */
public class Toggle {

    private final boolean value;

    public Toggle(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
