/*
 * Detects use of an object from a thread other than the one that created its checker. The
 * constructor records the current thread, and check logs a warning with the calling thread's name
 * and id on a mismatch. checkedInterface wraps an object in a dynamic proxy that logs each
 * interface call and runs this check before forwarding it.
 */
package com.prilarex.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadCheck {

    private static final Logger log = Logger.getLogger(ThreadCheck.class.getName());
    private final Thread thread;
    private final String name;

    public ThreadCheck(String name) {
        thread = Thread.currentThread();
        this.name = name;
    }


    /**
     * Wraps backing in a proxy that logs every call and warns when called off the creating thread;
     * exceptions from backing reach the caller unwrapped.
     */
    public static <I,T extends I> I checkedInterface(ClassLoader loader, T backing, Class<I> iClass) {
        // The checker is bound to the thread calling checkedInterface and is named after the
        // interface.
        final ThreadCheck checker = new ThreadCheck(iClass.getName());

        return (I)Proxy.newProxyInstance(loader,
                new Class[] { iClass }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                log.log(Level.FINE, "{0} on thread {1}",
                        new Object[] { method.getName(), Thread.currentThread().getName()});
                checker.check();
                try {
                    return method.invoke(backing, args);
                } catch (InvocationTargetException e) {
                    // Rethrowing the cause lets callers see the backing object's own exception
                    // type.
                    throw e.getCause();
                }
            }
        });
    }

    public void check() {
        // A mismatch is only logged; the call still goes ahead.
        if (Thread.currentThread() != thread) {
            log.log(Level.WARNING, "{0} accessed on thread {1}: {2}",
                    new Object[] { name, Thread.currentThread().getName(),
                    Thread.currentThread().getId() });
        }
    }
}
