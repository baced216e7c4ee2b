package lordaZa.project.graphics.mainScreen.state;

/**
 * Event telling that the device asks for authentication. Carries no data.
 */
public class Sentinel {
}
