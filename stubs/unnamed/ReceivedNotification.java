// Stand-in for the push SDK's received notification.
package unnamed;

/** A notification as the push service delivers it. */
public class ReceivedNotification {
    public final Event event;

    public ReceivedNotification(NotificationPayload payload) {
        this.event = new Event(payload);
    }

    public static class Event {
        public final NotificationPayload payload;

        public Event(NotificationPayload payload) {
            this.payload = payload;
        }
    }
}
