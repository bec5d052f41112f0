/*
 * Wraps one dispatch's payload with a consumed flag; a listener calls consume to stop
 * EventDispatcher calling any later listener.
 */
package events.core.dispatch;

public class Event {
    public final Object data;
    private boolean consumed = false;

    public Event(Object data) {
        this.data = data;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public interface Listener {
        void onEvent(Event event);
    }
}
