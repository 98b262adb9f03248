/*
 * Binds to an Android service and keeps its binder cast to T. Callers that ask for the binder
 * before the connection arrives are queued, run in order when onServiceConnected fires, and then
 * dropped. getOrIgnore returns the live binder or, while none is connected, a dynamic proxy whose
 * every call returns the return type's default. bind records whether bindService succeeded, and
 * unbind acts only when that flag is set.
 */
package com.prilarex.util.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.common.base.Defaults;
import com.google.common.collect.Lists;
import com.prilarex.utils.Callback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

public class ServiceHelper<T extends IBinder> implements ServiceConnection
{
    private boolean bound;

    /**
     * Callbacks waiting for the first connection; get fills it while binder is null, and
     * onServiceConnected empties it after running each one.
     */
    private final List<Callback<T>> waiters = Lists.newArrayList();
    private T binder;
    /**
     * Interface the proxy in getOrIgnore implements; Proxy.newProxyInstance accepts only interface
     * types here.
     */
    final private Class<T> boundClass;

    public ServiceHelper(Class<T> boundClass)
    {
        this.boundClass = boundClass;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The cast is unchecked, so a binder that is not a T is not rejected at this point.
        this.binder = (T) binder;
        for (Callback<T> cb : waiters)
        {
            cb.call(this.binder);
        }
        waiters.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        binder = null;
    }

    public boolean isPresent()
    {
        return binder != null;
    }

    public void get(Callback<T> callback)
    {
        if (binder != null)
        {
            callback.call(binder);
        }
        else
        {
            waiters.add(callback);
        }
    }

    public T getOrIgnore()
    {
        if (binder != null)
        {
            return binder;
        }
        else
        {
            // no-op stand-in while the service is not connected
            return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{boundClass}, new InvocationHandler()
            {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                {
                    // Defaults.defaultValue gives 0 or false for primitives and null for reference
                    // types and void, so an int method on the proxy returns 0.
                    return Defaults.defaultValue(method.getReturnType());
                }
            });
        }
    }

    public void bind(Context context, Intent intent, int flags)
    {
        bound = context.bindService(intent, this, flags);
    }

    public void unbind(Context context)
    {
        if (bound)
        {
            context.unbindService(this);
            bound = false;
            // Cleared here because a deliberate unbind does not bring an onServiceDisconnected
            // call.
            binder = null;
        }
    }
}
