// Stand-in for the push notification SDK (no push server: nothing arrives by itself).
package unnamed;

import android.content.Context;

/** Set-up of push notifications; a received notification goes to the registered listener. */
public final class PushNotifications {

    public enum DisplayOption { Notification }

    public interface NotificationListener {
        void onNotificationReceived(ReceivedNotification notification);
    }

    private PushNotifications() {
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /** Hands a notification to the registered listener, as the push service does on arrival. */
    public static void deliver(ReceivedNotification notification) {
        NotificationListener listener = NotificationListenerHolder.INSTANCE.listener;
        if (listener != null) {
            listener.onNotificationReceived(notification);
        }
    }

    public static final class Builder {
        public final Context context;
        public DisplayOption displayOption;
        public boolean autoUnsubscribe;
        public NotificationListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setDisplayOption(DisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder setAutoUnsubscribe(boolean autoUnsubscribe) {
            this.autoUnsubscribe = autoUnsubscribe;
            return this;
        }

        public Builder setNotificationListener(NotificationListener listener) {
            this.listener = listener;
            return this;
        }

        public void init() {
            NotificationListenerHolder.INSTANCE.listener = listener;
        }
    }
}
