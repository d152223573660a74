package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide user-state manager kept in memory: its listeners and its state.
 */
public class Manager {

    public enum Status {
        EMPTY,
        RECORDED
    }

    private final List<ManagerEvents.Listener> listeners = new ArrayList<>();

    public List<ManagerEvents.Listener> getListeners() {
        return listeners;
    }

    /** Clears the state; this base keeps none beyond its listeners. */
    public void reset() {
    }
}
