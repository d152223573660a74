package unnamed;

/**
 * Told when a tool panel is closed.
 */
public interface CloseListener {
    void onClose();
}
