/*
 * Receives call-state changes through PhoneStateListener and forwards only the integer state to
 * the held callback, discarding the phone number.
 */
package com.dx.mobile.risk.core;

import android.telephony.PhoneStateListener;

import java.util.concurrent.Executor;

public class PhoneStateAdapter extends PhoneStateListener
{
    public final CallStateCallback callback;

    public PhoneStateAdapter(Executor executor, CallStateCallback phoneCallCountCallback) {
        // Passing the executor to the superclass makes the listener callbacks run on that
        // executor.
        super(executor);
        this.callback = phoneCallCountCallback;
    }

    /**
     * The callback must also be a CallStateTarget, or the cast throws ClassCastException on every
     * state change.
     */
    public void onCallStateChanged(int state, String phoneNumber) {
        ((CallStateTarget) this.callback).onCallState(state);
    }
}
