/*
 * Checks HammingDistance.getDistance on 64-bit values: a pair differing in 16 bits, and zero
 * against all ones, which differ in all 64.
 */
package com.image.hash;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

public class HammingDistanceTest {

    @Test
    public void countsDifferingBitsOfTwo64BitHashes() {
        HammingDistance hd = new HammingDistance();
        assertEquals(16, hd.getDistance(new BigInteger("15694003241546445746"), new BigInteger("11068947354947580514")));
        // every bit differs: the byte sums add up to 64 without spilling out of the top byte
        assertEquals(64, hd.getDistance(BigInteger.ZERO, new BigInteger("ffffffffffffffff", 16)));
    }
}
