/*
 * Builds one object per class on first request, using its no-argument constructor, and caches it;
 * the class lock makes concurrent callers get the same instance.
 */
package com.torbedor.iReader.module.proxy;

import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

/**
 * One proxy instance per proxy class; null when the class can't be made.
 */
public class ProxyFactory {
    private static final Map<Class<?>, Object> sProxies = new HashMap<>();

    public static synchronized <T> T createProxy(Class<T> clazz) {
        Object proxy = sProxies.get(clazz);
        if (proxy == null) {
            try {
                // A class without an accessible no-argument constructor, or whose constructor
                // throws, ends in the catch.
                proxy = clazz.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                LOG.E("ProxyFactory", "cannot create " + clazz.getName() + ": " + e);
                // Failures aren't cached, so the next call tries again.
                return null;
            }
            sProxies.put(clazz, proxy);
        }
        return clazz.cast(proxy);
    }
}
