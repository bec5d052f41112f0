/*
 * Checks that EventDispatcher runs the listeners of one event name from the highest priority down,
 * that a listener calling consume ends the run, and that dispatching a name with no listeners
 * returns false.
 */
package events.core.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcherTest {

    @Test
    public void runsHighestPriorityFirstAndStopsAtConsume() {
        EventDispatcher dispatcher = new EventDispatcher();
        List<String> heard = new ArrayList<>();
        dispatcher.addListener("e", -1, event -> heard.add("low"));
        dispatcher.addListener("e", 5, event -> heard.add("high:" + event.data));
        dispatcher.addListener("e", 0, event -> {
            heard.add("mid");
            event.consume();
        });

        // Traced: priority 5 adds "high:x", priority 0 adds "mid" and consumes, so the -1 listener
        // never runs; with listeners present the test expects true.
        assertTrue(dispatcher.dispatch("e", "x"));
        assertEquals("[high:x, mid]", heard.toString());
        assertFalse(dispatcher.dispatch("other", null));
        assertFalse(dispatcher.hasListener("other"));
    }
}
