/*
 * Stand-in for the string-protection runtime that decodes the SDK's hidden strings. It decodes
 * nothing: each call hands back the hidden segment as it stands.
 */
package com.dx.mobile.risk.core.shield.com.security.shell._sre_;

public final class StringDecoder {

    /**
     * The segment of encoded that starts at offset and ends before the next '~', unchanged.
     */
    public static String decode(Object encoded, int offset) {
        String text = encoded.toString();
        int end = text.indexOf('~', offset);
        return end < 0 ? text.substring(offset) : text.substring(offset, end);
    }
}
