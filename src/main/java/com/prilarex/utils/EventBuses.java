/*
 * Holds one shared SubscriberExceptionHandler for Guava EventBus instances, so a failing
 * subscriber leaves a SEVERE log entry.
 */
package com.prilarex.utils;

import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EventBuses
{
    /**
     * Logs an exception thrown by a subscriber, with the subscriber method and the event; the
     * event still goes on to the other subscribers.
     */
    public static final SubscriberExceptionHandler subscriberExceptionHandler = new SubscriberExceptionHandler()
    {
        @Override
        public void handleException(Throwable exception, SubscriberExceptionContext context)
        {
            // The logger is looked up on each call, and the toString values of the method and the
            // event go into the message.
            Logger.getLogger(EventBuses.class.getName()).log(Level.SEVERE,
                    "Exception thrown by subscriber " + context.getSubscriberMethod() + " on event " + context.getEvent(),
                    exception);
        }
    };
}
