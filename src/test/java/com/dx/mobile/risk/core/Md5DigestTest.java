/*
 * Compares Md5Digest with the platform's MD5 MessageDigest for every input length from 0 to 200.
 * Each input is fed in several chunk sizes, each chunk wrapped as a ByteBuffer over part of the
 * array.
 */
package com.dx.mobile.risk.core;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.Test;

public class Md5DigestTest {

    @Test
    public void matchesMessageDigestAcrossBlockEdgesAndChunkings() throws Exception {
        Random random = new Random(7);
        for (int length = 0; length <= 200; length++) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            byte[] expected = MessageDigest.getInstance("MD5").digest(data);
            // MD5 works in 64-byte blocks, and its length field stops fitting after 55 bytes. The
            // sizes 55, 56, 63, 64 and 65 land on both sides of those edges. The last chunk
            // shrinks to what is left: for example, length 10 fed in chunks of 7 gives 7 bytes,
            // then 3.
            for (int chunk : new int[] { 1, 7, 55, 56, 63, 64, 65, 200 }) {
                Md5Digest md5 = new Md5Digest();
                for (int at = 0; at < length; at += chunk) {
                    md5.update(ByteBuffer.wrap(data, at, Math.min(chunk, length - at)));
                }
                assertArrayEquals("length " + length + ", chunk " + chunk, expected, md5.digest());
            }
        }
    }
}
