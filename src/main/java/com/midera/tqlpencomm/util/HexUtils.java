/*
 * Formats byte arrays as uppercase hex and checks a packet for a 0xFF marker followed by a fixed
 * four-byte sequence. isFrameValid builds on toHexString: it finds the marker in the hex text and
 * halves the text offset to get the byte index.
 */
package com.midera.tqlpencomm.util;

import java.util.Locale;

public class HexUtils {
    private final static byte[] hexChars =
            "0123456789ABCDEF".getBytes();

    //数组转换为空格分隔的16进制字符串
    public static String toSpacedHexString(byte[] array) {
        StringBuilder sb = new StringBuilder("");
        // Null or empty input yields null rather than an empty string; {0x0A, 0xFF} yields "0A
        // FF".
        if (array == null || array.length <= 0) {
            return null;
        }
        for (int i = 0; i < array.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" instead of
            // "ffffffff".
            String temp = Integer.toHexString(array[i] & 0xFF);
            if (temp.length() < 2) {
                sb.append(0);
            }

            if (i == array.length - 1) {
                sb.append(temp.toUpperCase(Locale.US));
            } else {
                sb.append(temp.toUpperCase(Locale.US)).append(" ");
            }
        }
        return sb.toString();
    }
    //获取section的值
    public static byte[] subBytes(byte[] src, int begin, int count) {
        // A count of 0, or one larger than src, gives null. A count equal to src's length returns
        // src itself and ignores begin. Otherwise begin + count must not exceed the length, or the
        // copy throws ArrayIndexOutOfBoundsException.
        if ((src.length < count) || count == 0) {
            return null;
        }
        if (src.length == count) {
            return src;
        }
        byte[] bs = new byte[count];
        for (int i=0; i<count; i++) {
            bs[i] = src[begin++];
        }
        return bs;
    }
    public static String toHexString(byte[] bytes) {
        byte[] hexBytes = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift drops the sign bits, so 0xAB maps to 'A' for the high
            // nibble and then 'B' for the low one.
            hexBytes[2 * i] = hexChars[(bytes[i] >> 4) & 0x0F];
            hexBytes[2 * i + 1] = hexChars[bytes[i] & 0x0F];
        }
        return new String(hexBytes);
    }
    public static boolean isFrameValid(byte[] pkg) {
        boolean res = false;
        String strPkg = toHexString(pkg);
        int index = -1;
        // In Java, -1 % 2 is -1, so a missing marker ends the loop below. Only the first
        // even-aligned marker is checked. Example: {0x00, 0xFF, 0x31, 0x32, 0x33, 0x34} gives hex
        // offset 2, which is byte index 1, and 1 + 4 < 6, so bytes 2 to 5 are compared.
        int hexIndex = strPkg.indexOf("FF");
        // 0xFF is a whole byte, at an even offset of the hex string; "0F F0" matches at an odd one.
        while (hexIndex % 2 == 1) {
            hexIndex = strPkg.indexOf("FF", hexIndex + 1);
        }
        // The four bytes after 0xFF must be in the packet.
        if (hexIndex >= 0 && hexIndex / 2 + 4 < pkg.length) {
            index = hexIndex / 2;
            byte[] subIDByte = {
                    pkg[index + 1], pkg[index + 2], pkg[index + 3], pkg[index + 4]
            };
            if (toHexString(subIDByte).equals("31323334")) {
                res = true;
            }
        }
        return res;
    }
}
