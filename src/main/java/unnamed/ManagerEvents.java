package unnamed;

/**
 * Events of the app-wide managers.
 */
public class ManagerEvents {
    public interface Listener {
    }
}
