/*
 * Computes MD5 incrementally. update consumes byte buffers, feeds each complete 64-byte block to
 * processBlock and parks any tail in the shared block buffer. digest pads the final block, appends
 * the bit length and returns the four state words as 16 little-endian bytes. blockCount counts
 * processed blocks so digest can recover the message length. digest leaves the state changed, so
 * an instance needs reset before reuse.
 */
package com.dx.mobile.risk.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

// Streaming MD5 message digest.
public class Md5Digest {
    public int stateA;
    public int stateB;
    public int stateC;
    public int stateD;
    /**
     * Holds the partial block between update calls; its position is the number of buffered bytes,
     * from 0 to 63.
     */
    public ByteBuffer block = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
    public int blockCount = 0;
    public static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    public static final int[] K_TABLE = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // Each constant is floor(|sin(i+1)| × 2^32) narrowed to int. For i=0, sin(1)≈0.8414710
            // gives 3,614,090,360, which wraps to -680,876,936.
            K_TABLE[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4.294967296E9d);
        }
    }

    public Md5Digest() {
        reset();
    }

    public void reset() {
        // The standard MD5 initial chaining values.
        this.stateA = 1732584193;
        this.stateB = -271733879;
        this.stateC = -1732584194;
        this.stateD = 271733878;
        this.block.rewind();
        this.blockCount = 0;
    }

    public void update(ByteBuffer byteBuffer) {
        ByteBuffer pending = this.block;
        if (pending.position() > 0) {
            // Fill the pending block only up to its free space.
            int count = Math.min(pending.remaining(), byteBuffer.remaining());
            // A duplicate with a narrowed limit copies exactly count bytes, because
            // put(ByteBuffer) would otherwise overflow pending; the source position is then
            // advanced by hand. For example, 60 buffered bytes plus 70 new bytes copy 4 and
            // complete the block. One 64-byte block is then hashed directly, and 2 bytes stay
            // buffered.
            ByteBuffer head = byteBuffer.duplicate();
            head.limit(head.position() + count);
            pending.put(head);
            byteBuffer.position(byteBuffer.position() + count);
            if (!pending.hasRemaining()) {
                pending.rewind();
                processBlock(pending);
                pending.rewind();
            } else {
                return;
            }
        }
        // Hashes straight from the caller's buffer. processBlock reads from the current position,
        // so the position is advanced only after it returns.
        while (byteBuffer.remaining() >= 64) {
            processBlock(byteBuffer);
            byteBuffer.position(byteBuffer.position() + 64);
        }
        if (byteBuffer.hasRemaining()) {
            pending.put(byteBuffer);
        }
    }

    public byte[] digest() {
        ByteBuffer byteBuffer = this.block;
        int remaining = byteBuffer.remaining();
        // Total message length in bytes, as a long so that its bit length cannot overflow.
        long messageLength = (this.blockCount * 64L) + byteBuffer.position();
        // Byte.MIN_VALUE is the 0x80 end marker, followed by zero fill to the end of the block.
        byteBuffer.put(Byte.MIN_VALUE);
        while (byteBuffer.hasRemaining()) {
            byteBuffer.put((byte) 0);
        }
        // The bit length needs 8 free bytes after the 0x80 padding byte.
        if (remaining > 8) {
            byteBuffer.putLong(byteBuffer.capacity() - 8, messageLength * 8);
        }
        byteBuffer.rewind();
        processBlock(byteBuffer);
        // For example, 56 buffered bytes leave remaining at 8. After the 0x80 byte only 7 bytes
        // are free, so the bit length goes into an extra all-zero block.
        if (remaining <= 8) {
            ByteBuffer lengthBlock = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
            lengthBlock.putLong(lengthBlock.capacity() - 8, messageLength * 8);
            processBlock(lengthBlock);
        }
        ByteBuffer output = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        for (int val : new int[]{this.stateA, this.stateB, this.stateC, this.stateD}) {
            output.putInt(val);
        }
        return output.array();
    }

    public final void processBlock(ByteBuffer byteBuffer) {
        // Counts every processed block, padding blocks included, which is why digest reads it
        // before hashing any padding.
        this.blockCount++;
        int val0 = this.stateA;
        int val1 = this.stateB;
        int val2 = this.stateC;
        int val3 = this.stateD;
        IntBuffer words = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        for (int round = 0; round < 64; round++) {
            // stage picks one of four 16-round groups, each with its own mixing function, word
            // order and shift row. The default branch is never reached because round stays below
            // 64.
            int stage = round >>> 4;
            int mix = 0;
            int index;
            switch (stage) {
                case 0:
                    mix = (val1 & val2) | (~val1 & val3);
                    index = round;
                    break;
                case 1:
                    mix = (val1 & val3) | (val2 & ~val3);
                    // For example, round 20 reads word 101 & 15 = 5, round 33 in the next stage
                    // reads 104 & 15 = 8, and round 50 reads 350 & 15 = 14.
                    index = (round * 5 + 1) & 0xf;
                    break;
                case 2:
                    mix = val1 ^ val2 ^ val3;
                    index = (round * 3 + 5) & 0xf;
                    break;
                case 3:
                    mix = val2 ^ (val1 | ~val3);
                    index = (round * 7) & 0xf;
                    break;
                default:
                    index = round;
                    break;
            }
            // The shift is SHIFTS[stage*4 + round%4], so round 17 uses index 5, a shift of 9. The
            // four registers then rotate so that the new value becomes val1.
            int next = Integer.rotateLeft(words.get(index) + (val0 + mix) + K_TABLE[round], SHIFTS[(stage << 2) | (round & 3)]) + val1;
            val0 = val3;
            val3 = val2;
            val2 = val1;
            val1 = next;
        }
        // Adding the working values back into the state chains this block to all earlier ones.
        this.stateA += val0;
        this.stateB += val1;
        this.stateC += val2;
        this.stateD += val3;
    }

}
