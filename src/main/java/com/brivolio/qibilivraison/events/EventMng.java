package com.brivolio.qibilivraison.events;

import java.util.concurrent.CopyOnWriteArrayList;

public class EventMng {

    private static EventMng mInstance = null;
    /**
     * Copy-on-write, so a delegate may add events while they are being fired from any thread.
     */
    private final CopyOnWriteArrayList<MyEvent> mEvents = new CopyOnWriteArrayList<>();

    public static synchronized EventMng getInstance() {
        if (mInstance == null) {
            mInstance = new EventMng();
        }
        return mInstance;
    }

    public void addEvent(MyEvent event) {
        mEvents.add(event);
    }

    public void removeEvent(MyEvent event) {
        // MyEvent does not override equals, so the same instance that was added must be passed.
        mEvents.remove(event);
    }

    /**
     * Runs, on the calling thread, the delegate of every event added for this one.
     */
    public void fireEvent(Event event) {
        // The loop walks a snapshot, so events added by a delegate only run from the next fire.
        for (MyEvent myEvent : mEvents) {
            if (myEvent.mEvent == event) {
                myEvent.mDelegate.execute();
            }
        }
    }
}
