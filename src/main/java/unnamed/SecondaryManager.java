package unnamed;

/**
 * The secondary manager: only listeners.
 */
public class SecondaryManager extends Manager {
    public SecondaryManager() {
    }
}
