package lordaZa.project.graphics.mainScreen.state;

/**
 * Event emitted when a status frame arrived from the device. Carries no data.
 */
public class Token {
}
