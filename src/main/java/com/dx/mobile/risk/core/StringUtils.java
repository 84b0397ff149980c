/*
 * String helpers shared by this package: a null-or-empty test, a formatter that runs bytes through
 * Md5Digest and formats each result byte with a format string decoded from hexFormatEncoded, and
 * two joins that put a separator only between items. The formatter and joinVarargs do not throw;
 * on any Throwable they return a fallback or the text built so far.
 */
package com.dx.mobile.risk.core;

import com.dx.mobile.risk.core.shield.com.security.shell._sre_.StringDecoder;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class StringUtils {
    
    public static boolean isNullOrEmpty(final String s) {
        return s == null || s.length() == 0;
    }
    
    /**
     * Returns the fallback text when the digest is null or empty or when anything throws, for
     * example on a null array.
     */
    public static String bytesToHex(final byte[] array) {
        try {
            final Md5Digest md5Digest = new Md5Digest();
            md5Digest.update(ByteBuffer.wrap(array));
            final byte[] digest = md5Digest.digest();
            if (digest == null || digest.length < 1) {
                return StringDecoder.decode(StringUtils.hexFormatEncoded, "com/dx/mobile/risk/a/w".length() ^ 0x1f).toString();
            }
            final StringBuilder sb = new StringBuilder();
            for (int length = digest.length, i = 0; i < length; ++i) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 before formatting,
                // so no sign carries over.
                sb.append(String.format(StringDecoder.decode(StringUtils.hexFormatEncoded, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString(), digest[i] & 0xFF));
            }
            return sb.toString();
        }
        catch (Throwable t) {
            return StringDecoder.decode(StringUtils.hexFormatEncoded, "com/dx/mobile/risk/a/w".length() ^ 0x1f).toString();
        }
    }
    
    /**
     * Appends the separator after every item except the last: separator - and items a, b, c give
     * a-b-c. No items give an empty string, and a null array throws inside the try, is printed and
     * gives an empty string.
     */
    public static String joinVarargs(final CharSequence charSequence, final CharSequence... array) {
        final StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < array.length; ++i) {
                if (i == array.length - 1) {
                    sb.append(array[i]);
                }
                else {
                    sb.append(array[i]).append(charSequence);
                }
            }
            return sb.toString();
        }
        catch (Throwable t) {
            t.printStackTrace();
            return sb.toString();
        }
    }

    /**
     * Checks hasNext after each item so no separator trails: a, b with a comma give a,b. A failure
     * during iteration is printed and the text built so far is returned, but a null iterable
     * throws before the try.
     */
    public static String join(final CharSequence charSequence, final Iterable<? extends CharSequence> iterable) {
        final StringBuilder sb = new StringBuilder();
        final Iterator<? extends CharSequence> iterator = iterable.iterator();
        try {
            while (iterator.hasNext()) {
                sb.append(iterator.next());
                if (iterator.hasNext()) {
                    sb.append(charSequence);
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        return sb.toString();
    }
    
        /**
         * Encoded table read by bytesToHex for both its per-byte format string and its fallback
         * text.
         */
        private static final String hexFormatEncoded = "JTAyeA==~~";
}
