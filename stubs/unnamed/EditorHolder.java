// Stand-in for the push SDK's holder of the registered notification listener.
package unnamed;

/** Holds the listener that PushNotifications.Builder.init registered. */
public final class EditorHolder {
    public static final EditorHolder INSTANCE = new EditorHolder();

    public PushNotifications.NotificationListener listener;

    private EditorHolder() {
    }
}
