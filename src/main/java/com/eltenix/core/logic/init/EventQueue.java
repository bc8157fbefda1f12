/*
 * Runs a task at once after start has run, and otherwise stores it until start replays the
 * stored tasks in insertion order and empties the list. Null tasks are ignored.
 */
package com.eltenix.core.logic.init;

import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.Iterator;

public class EventQueue {
    private ArrayList<Runnable> pending = new ArrayList<>();
    private boolean started;

    public void add(Runnable runnable) {
        if (runnable == null)
            return;

        if (started) {
            runnable.run();
        } else {
            pending.add(runnable);
        }
    }

    public void start() {
        CoreLog.d("ElteNix", "Run deferred events");
        started = true;

        Iterator<Runnable> iterator = pending.iterator();
        Runnable task;

        while (iterator.hasNext()) {
            task = iterator.next();

            if (task != null)
                task.run();

            // Each task is removed after it runs, so a later start never replays it.
            iterator.remove();
        }
    }
}
