package lordaZa.project.graphics.mainScreen.state;

/**
 * Event carrying the device's answer to the keyed login: true when it was accepted.
 */
public class Flag {

    private final boolean value;

    public Flag(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
