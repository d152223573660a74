package unnamed;

/**
 * A screen part that may handle the back key (or a close) itself before its host does.
 */
public interface BackPressHandler {
    /** @return true when the back press was handled here. */
    boolean onBackPressed(Object source);
}
