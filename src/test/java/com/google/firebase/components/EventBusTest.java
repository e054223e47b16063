/*
 * Tests EventBus, LazyProvider and InstanceFactory. The log list is shared by the recording
 * executors and handlers, so its order shows which executor ran each delivery and when each
 * handler saw its payload. Each test builds its own bus or provider, and only log is shared
 * between steps.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Firebase components. */
public class EventBusTest {

    private final List<String> log = new ArrayList<>();

    /** An executor that runs at once and notes its name before each task. */
    private Executor executor(String name) {
        // Runs the task at once on the caller's thread, so the log order matches delivery order
        // exactly.
        return task -> {
            log.add(name);
            task.run();
        };
    }

    private <T> EventHandler<T> handler(String name) {
        return event -> log.add(name + ":" + event.getPayload());
    }

    @Test
    public void eventsWaitForStartThenGoStraightToEachHandlersExecutor() {
        EventBus bus = new EventBus(executor("default"));
        bus.subscribe(String.class, handler("text"));
        bus.subscribe(Integer.class, executor("numbers"), handler("number"));
        bus.publish(new Event<>(String.class, "a"));
        bus.publish(new Event<>(Integer.class, 1));
        bus.publish(new Event<>(String.class, "b"));
        // Events published before publishing is enabled are held back, not delivered.
        assertEquals(0, log.size());
        bus.enablePublishingAndFlushPending();
        // Pending events are flushed in publish order, each through its own handler's executor.
        // The String handler, subscribed without an executor, runs on the bus default.
        assertEquals(Arrays.asList("default", "text:a", "numbers", "number:1", "default", "text:b"), log);
        log.clear();
        // A second enable call delivers nothing again, and the Long event has no subscriber, so
        // only the String event "c" is logged.
        bus.enablePublishingAndFlushPending();
        bus.publish(new Event<>(Long.class, 5L));
        bus.publish(new Event<>(String.class, "c"));
        assertEquals(Arrays.asList("default", "text:c"), log);
    }

    @Test
    public void registeringAHandlerAgainReplacesItsExecutor() {
        EventBus bus = new EventBus(executor("default"));
        bus.enablePublishingAndFlushPending();
        EventHandler<String> text = handler("text");
        bus.subscribe(String.class, executor("first"), text);
        // Subscribing the same handler again keeps one delivery and uses only the newer executor.
        bus.subscribe(String.class, executor("second"), text);
        bus.publish(new Event<>(String.class, "a"));
        assertEquals(Arrays.asList("second", "text:a"), log);
    }

    @Test
    public void providerComputesOnceAndCachesEvenNull() {
        int[] calls = {0};
        LazyProvider<Object> nothing = new LazyProvider<>(container -> {
            calls[0]++;
            return null;
        }, null);
        assertNull(nothing.get());
        assertNull(nothing.get());
        // The factory ran once even though it returned null, so the null result was cached as
        // well.
        assertEquals(1, calls[0]);
        Object value = new Object();
        @SuppressWarnings("unchecked")
        LazyProvider<Object> same =
                new LazyProvider<>((ComponentFactory<Object>) InstanceFactory.of(value), null);
        assertSame(value, same.get());
        assertSame(value, InstanceFactory.of(value).create(null));
    }
}
