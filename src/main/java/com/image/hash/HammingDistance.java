/*
 * Counts the bits that differ between two 64-bit hashes. XOR marks the differing positions, then a
 * SWAR popcount folds the set bits into 2-, 4- and 8-bit sums using the shared masks. A multiply
 * then adds the byte sums together.
 */
package com.image.hash;

import java.math.BigInteger;

/**
 * @see 计算汉明距离
 *
 */
public class HammingDistance {

    private static BigInteger m1 = new BigInteger("5555555555555555",16);// 0101..
    private static BigInteger m2 = new BigInteger("3333333333333333",16);// 00110011..
    /**
     * Multiplying by this adds every byte into the top byte, bits 56 to 63.
     */
    private static BigInteger h01 = new BigInteger("0101010101010101",16);// 00000001..
    private static BigInteger m4 = new BigInteger("0f0f0f0f0f0f0f0f",16);// 8个0f

    public static void main(String[] args) {
        HammingDistance hd = new HammingDistance();
        BigInteger hash1 = new BigInteger("15694003241546445746");
        BigInteger hash2 = new BigInteger("11068947354947580514");
        int i = hd.getDistance(hash1,hash2);
        System.out.println(i);
    }

    /**
     * 利用公式model = SWAR - popcount 计算汉明距离.
     * @param hash1 64位二进制1
     * @param hash2 64位二进制2
     * @return 汉明距离
     */
    public  int getDistance(BigInteger hash1, BigInteger hash2) {
        // 移位并异或运算
        BigInteger x = hash1.xor(hash2);
        x.setBit(64);

        // Each 2-bit pair now holds its own count: pair 11 becomes 11 - 01 = 10, which is 2.
        x = x.subtract((x.shiftRight(1)).and(m1));

        x = (x.and(m2)).add((x.shiftRight(2)).and(m2));

        // Each byte now holds 0 to 8, so the sums cannot spill into the next byte.
        x = x.add(x.shiftRight(4)).and(m4);

        // 取乘积的第56~63位, 即各字节之和
        x = x.multiply(h01).shiftRight(56).and(BigInteger.valueOf(0xff));

        // 返回统计的1的个数
        return x.intValue();
    }


}
