package com.google.firebase.components;

import com.google.firebase.b.a_2;
import com.google.firebase.b.b_2;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** J23: Firebase components. */
public class EventBusTest {

    private final List<String> log = new ArrayList<>();

    /** An executor that runs at once and notes its name before each task. */
    private Executor executor(String name) {
        return task -> {
            log.add(name);
            task.run();
        };
    }

    private <T> b_2<T> handler(String name) {
        return event -> log.add(name + ":" + event.b());
    }

    @Test
    public void eventsWaitForStartThenGoStraightToEachHandlersExecutor() {
        EventBus bus = new EventBus(executor("default"));
        bus.a(String.class, handler("text"));
        bus.a(Integer.class, executor("numbers"), handler("number"));
        bus.a(new a_2<>(String.class, "a"));
        bus.a(new a_2<>(Integer.class, 1));
        bus.a(new a_2<>(String.class, "b"));
        assertEquals(0, log.size());
        bus.a();
        assertEquals(Arrays.asList("default", "text:a", "numbers", "number:1", "default", "text:b"), log);
        log.clear();
        bus.a();
        bus.a(new a_2<>(Long.class, 5L));
        bus.a(new a_2<>(String.class, "c"));
        assertEquals(Arrays.asList("default", "text:c"), log);
    }

    @Test
    public void registeringAHandlerAgainReplacesItsExecutor() {
        EventBus bus = new EventBus(executor("default"));
        bus.a();
        b_2<String> text = handler("text");
        bus.a(String.class, executor("first"), text);
        bus.a(String.class, executor("second"), text);
        bus.a(new a_2<>(String.class, "a"));
        assertEquals(Arrays.asList("second", "text:a"), log);
    }

    @Test
    public void providerComputesOnceAndCachesEvenNull() {
        int[] calls = {0};
        q<Object> nothing = new q<>(container -> {
            calls[0]++;
            return null;
        }, null);
        assertNull(nothing.a());
        assertNull(nothing.a());
        assertEquals(1, calls[0]);
        Object value = new Object();
        @SuppressWarnings("unchecked")
        q<Object> same = new q<>((c<Object>) j.a(value), null);
        assertSame(value, same.a());
        assertSame(value, j.a(value).a(null));
    }
}
