/*
 * Marker type with no members, held by both call-state adapters, which forward state changes to
 * it.
 */
package com.dx.mobile.risk.core;

public interface CallStateCallback
{
}
