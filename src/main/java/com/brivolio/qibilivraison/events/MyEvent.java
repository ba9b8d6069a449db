/*
 * Pairs an Event with the delegate that EventMng.fireEvent runs when it fires.
 */
package com.brivolio.qibilivraison.events;

import com.brivolio.qibilivraison.MyDelegate;

public class MyEvent {

    final Event mEvent;
    final MyDelegate mDelegate;

    public MyEvent(Event event, MyDelegate delegate) {
        mEvent = event;
        mDelegate = delegate;
    }
}
