/*
 * Formats byte arrays as hex strings or as unsigned integers, in either byte order.
 */
package com.dorvitra.nfctool.utils;

public class Utils {

    public static String toHex(byte[] array) {
        StringBuilder builder = new StringBuilder();
        // Walks from the last byte to the first and writes two digits per byte with no separators,
        // so {0x01, 0xAB} gives "ab01".
        for (int i = array.length - 1; i >= 0; --i) {
            int b = array[i] & 0xFF;
            if (b < 16) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(b));
        }
        return builder.toString();
    }

    public static String toReversedHex(byte[] array) {
        StringBuilder builder = new StringBuilder();
        // Walks from the first byte to the last with spaces between bytes, so {0x01, 0xAB} gives
        // "01 ab".
        for (int i = 0; i < array.length; i ++) {
            if (i > 0) {
                builder.append(" ");
            }
            int b = array[i] & 0xFF;
            if (b < 16) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(b));
        }
        return builder.toString();
    }

    public static long toDec(byte[] array) {
        long result = 0;
        long factor = 1;
        // The first byte is least significant, so {0x01, 0x02} gives 1 + 2*256 = 513. After eight
        // bytes the factor wraps to 0 and later bytes add nothing, and eight bytes whose top byte
        // is 0x80 or more give a negative result.
        for (int i = 0; i < array.length; ++i) {
            long value = array[i] & 0xffl;
            result += value * factor;
            factor *= 256;
        }
        return result;
    }

    public static long toReversedDec(byte[] array) {
        long result = 0;
        long factor = 1;
        // The last byte is least significant, so {0x01, 0x02} gives 1*256 + 2 = 258.
        for (int i = array.length - 1; i >= 0; --i) {
            long value = array[i] & 0xffl;
            result += value * factor;
            factor *= 256;
        }
        return result;
    }
}
