// Stand-in for the push SDK's holder of the registered notification listener.
package unnamed;

/** Holds the listener that PushNotifications.Builder.init registered. */
public final class NotificationListenerHolder {
    public static final NotificationListenerHolder INSTANCE = new NotificationListenerHolder();

    public PushNotifications.NotificationListener listener;

    private NotificationListenerHolder() {
    }
}
