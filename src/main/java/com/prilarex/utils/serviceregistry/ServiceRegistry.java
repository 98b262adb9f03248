/*
 * A process-wide registry that maps a service class to one shared instance. The instance is either
 * registered directly or created on first lookup from a registered Supplier. getService reads the
 * instance map without locking and takes the lock only when nothing is cached yet.
 */
package com.prilarex.utils.serviceregistry;

import com.google.common.base.Supplier;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry
{
    private static final ServiceRegistry instance = new ServiceRegistry();
    private final Map<Class<?>, Object> serviceMap = new ConcurrentHashMap<>();
    private final Map<Class<?>, Supplier<?>> serviceSupplierMap = new ConcurrentHashMap<>();

    /**
     * Creates a {@link ServiceLoader}-based service provider on the fly.
     */
    public static <T> Supplier<T> serviceLoaderSupplier(final Class<T> serviceClass, final ClassLoader classLoader)
    {
        // Each get() builds a new ServiceLoader and returns the first provider found through the
        // given class loader, or null when there is none.
        return new Supplier<T>() {

            @Override
            public T get()
            {
                ServiceLoader<T> sl = ServiceLoader.<T>load(serviceClass, classLoader);
                Iterator<T> iterator = sl.iterator();
                if (iterator.hasNext())
                {
                    return iterator.next();
                }
                else
                {
                    return null;
                }
            }
        };
    }

    public static ServiceRegistry get()
    {
        return instance;
    }

    public <T> T getService(Class<T> serviceClass)
    {
        Object service = serviceMap.get(serviceClass);
        if (service == null)
        {
            synchronized (serviceSupplierMap)
            {
                // This is read again under the lock because another thread may have cached the
                // instance after the unlocked read.
                service = serviceMap.get(serviceClass);
                // The supplier is removed only once it yields an instance, so a null result leaves
                // it in place for later lookups.
                Supplier<?> supplier = service == null ? serviceSupplierMap.get(serviceClass) : null;
                if (supplier != null)
                {
                    service = supplier.get();
                    // The check and the put run under one lock, so racing threads share one instance.
                    if (service != null)
                    {
                        serviceMap.put(serviceClass, service);
                        // The two-argument remove drops the entry only if it still maps to this
                        // same supplier, so a supplier registered in the meantime is kept.
                        serviceSupplierMap.remove(serviceClass, supplier);
                    }
                }
            }
        }
        return (T) service;
    }

    public <T> void registerService(Class<T> serviceClass, T serviceImpl)
    {
        // An instance registered here takes precedence over any supplier for the same class,
        // because getService consults suppliers only when no instance is cached.
        serviceMap.put(serviceClass, serviceImpl);
    }

    public <T> void registerService(Class<T> serviceClass, Supplier<T> supplier)
    {
        serviceSupplierMap.put(serviceClass, supplier);
    }
}
