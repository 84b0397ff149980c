/*
 * Forwards call-state changes delivered through TelephonyCallback's CallStateListener to the held
 * callback, as PhoneStateAdapter does through PhoneStateListener.
 */
package com.dx.mobile.risk.core;

import android.telephony.TelephonyCallback;

public class TelephonyCallbackAdapter extends TelephonyCallback implements TelephonyCallback.CallStateListener
{
    public final CallStateCallback callback;

    public TelephonyCallbackAdapter(CallStateCallback phoneCallCountCallback) {
        this.callback = phoneCallCountCallback;
    }

    /**
     * The cast throws ClassCastException if the callback is not also a CallStateTarget.
     */
    @Override
    public void onCallStateChanged(int state) {
        ((CallStateTarget) this.callback).onCallState(state);
    }
}
