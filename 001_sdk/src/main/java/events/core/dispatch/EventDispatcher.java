/*
 * Keeps a list of listeners for each event name, sorted by descending priority. Each dispatch
 * creates a fresh Event and calls the listeners in that order until one consumes it. Registration
 * and lookup hold the singleton's lock. Dispatch copies the list under the lock but calls the
 * listeners outside it, so a listener may add listeners or dispatch again without changing the
 * loop in progress.
 */
package events.core.dispatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named events: listeners run from the highest priority down, until one consumes the event.
 */
public class EventDispatcher {
    private static final EventDispatcher instance = new EventDispatcher();

    private final Map<String, List<Entry>> listeners = new HashMap<>();

    private static class Entry {
        final int priority;
        final Event.Listener listener;

        Entry(int priority, Event.Listener listener) {
            this.priority = priority;
            this.listener = listener;
        }
    }

    public static EventDispatcher getInstance() {
        return instance;
    }

    public synchronized void addListener(String name, int priority, Event.Listener listener) {
        List<Entry> list = listeners.get(name);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(name, list);
        }
        int i = 0;
        // Steps past every entry of equal or higher priority, so equal priorities keep their
        // registration order: adding A and B at 0, then C at 5, gives C, A, B.
        while (i < list.size() && list.get(i).priority >= priority) {
            i++;
        }
        list.add(i, new Entry(priority, listener));
    }

    public synchronized boolean hasListener(String name) {
        List<Entry> list = listeners.get(name);
        return list != null && !list.isEmpty();
    }

    /** Returns true when a listener consumed the event. */
    public boolean dispatch(String name, Object data) {
        // The copy is a snapshot: listeners added during this dispatch run only from the next
        // dispatch on.
        List<Entry> list = new ArrayList<>();
        synchronized (this) {
            if (listeners.containsKey(name)) {
                list.addAll(listeners.get(name));
            }
        }
        Event event = new Event(data);
        for (Entry entry : list) {
            entry.listener.onEvent(event);
            if (event.isConsumed()) {
                break;
            }
        }
        // Also false when the name has no listeners or when none of them consumed the event.
        return event.isConsumed();
    }

    /** Drops every listener; the manager starts from none. */
    public synchronized void clear() {
        listeners.clear();
    }
}
