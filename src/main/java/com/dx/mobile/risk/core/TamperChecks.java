/*
 * Forwards tamper checks to Fffnkogo; matchesAny wraps its array inside an Object array.
 */
package com.dx.mobile.risk.core;

public final class TamperChecks {

    public static boolean isTampered() {
        return Fffnkogo.z(88);
    }

    public static boolean matchesAny(String... values) {
        return Fffnkogo.z(89, new Object[]{values});
    }
}
