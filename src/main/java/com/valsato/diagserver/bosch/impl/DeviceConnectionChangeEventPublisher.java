/*
 * Keeps a duplicate-free list of connection-change listeners and hands each published event to
 * every registered listener. Each delivery is queued as its own task on a single daemon thread, so
 * publishing returns at once and listeners run one after another in registration order.
 */
package com.valsato.diagserver.bosch.impl;

import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedEvent;
import com.valsato.beds.service.hiddriverwrapper.api.HidDeviceConnectionChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class DeviceConnectionChangeEventPublisher {

    private final List<HidDeviceConnectionChangedListener> listeners = new ArrayList<>();
    /**
     * The daemon thread does not keep the JVM alive at shutdown.
     */
    private final ScheduledExecutorService executor =  Executors.newSingleThreadScheduledExecutor(
            new BasicThreadFactory.Builder()
                    .namingPattern("BoschDeviceConnectionChangedEventPublisher-%d")
                    .daemon(true)
                    .build()
    );

    protected synchronized void addListener(HidDeviceConnectionChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    protected synchronized void removeListener(HidDeviceConnectionChangedListener listener) {
        listeners.remove(listener);
    }

    protected synchronized void publishEvent(HidDeviceConnectionChangedEvent event) {
        // The lock is held while tasks are queued, so a listener added or removed during
        // publishing only affects later events.
        listeners.forEach(listener -> executor.execute(() -> listener.onHidDeviceConnectionChanged(event)));
    }
}
