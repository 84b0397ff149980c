package com.dx.mobile.risk;

import java.lang.reflect.Method;

/**
 * Sees each exception raised through one of the SDK's proxies, with the proxy, its target, the
 * method and its arguments. It returns the throwable to raise, or null to swallow it.
 */
public interface ProxyExceptionFilter {

    /**
     * If the filter returns null, the proxied call returns normally and its caller goes on.
     */
    Throwable filter(Throwable throwable, Object proxy, Object target, Method method, Object[] args);
}
