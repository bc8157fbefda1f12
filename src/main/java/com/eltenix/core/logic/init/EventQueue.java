/*
 * Runs a task at once if SDKClient reports it is initialized, and otherwise stores it until
 * runPending replays the stored tasks in insertion order and empties the list. Null tasks are
 * ignored.
 */
package com.eltenix.core.logic.init;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.Iterator;

public class EventQueue {
    private ArrayList<Runnable> pending = new ArrayList<>();

    public void runOrDefer(Runnable runnable) {
        if (runnable == null)
            return;

        if (SDKClient.getInstance().isInitialized()) {
            runnable.run();
        } else {
            pending.add(runnable);
        }
    }

    public void runPending() {
        CoreLog.d("ElteNix", "Run deferred events");

        Iterator<Runnable> iterator = pending.iterator();
        Runnable temp;

        while (iterator.hasNext()) {
            temp = iterator.next();

            if (temp != null)
                temp.run();

            // Each task is removed after it runs, so a later runPending never replays it.
            iterator.remove();
        }
    }
}
