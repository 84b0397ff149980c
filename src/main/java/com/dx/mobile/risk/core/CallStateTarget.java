package com.dx.mobile.risk.core;

/**
 * What both call-state adapters hand each new call state to.
 */
public interface CallStateTarget {
    /**
     * Called with TelephonyManager CALL_STATE_ values.
     */
    void onCallState(int state);
}
