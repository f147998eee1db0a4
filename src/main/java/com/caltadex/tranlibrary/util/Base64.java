/*
 * Decodes text into bytes by hand. Each accepted character adds six bits to a 24-bit buffer, and
 * each full group of four characters writes three bytes.
 */
package com.caltadex.tranlibrary.util;

import java.io.ByteArrayOutputStream;

/**
 * Base64 解码(RFC 4648). 标准字母表和 URL 安全字母表(- _)都接受, 空白和换行跳过,
 * 结尾的 = 可有可无. 内容为空或不是 Base64 时返回 null, 不抛异常.
 */
public class Base64 {

    /**
     * Maps an ASCII code to its six-bit value; -1 marks a character that belongs to neither
     * alphabet.
     */
    private static final int[] DECODE = new int[128];

    static {
        for (int i = 0; i < DECODE.length; i++) {
            DECODE[i] = -1;
        }
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < alphabet.length(); i++) {
            DECODE[alphabet.charAt(i)] = i;
        }
        // Both alphabets share one table, so a string that mixes '+' and '-' still decodes.
        DECODE['-'] = 62;
        DECODE['_'] = 63;
    }

    public static byte[] decode(String str) {
        if (str == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(str.length() * 3 / 4);
        int buffer = 0;
        int count = 0;      // 当前组里已读的字符数(0..3)
        int total = 0;      // 有效字符总数
        int padding = 0;    // 读到的 = 个数
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                continue;
            }
            if (c == '=') {
                padding++;
                continue;
            }
            // = 之后不能再有数据字符
            if (padding > 0 || c >= 128 || DECODE[c] < 0) {
                // c >= 128 is tested before the table lookup, so a non-ASCII character never
                // indexes past the 128 entries.
                return null;
            }
            buffer = (buffer << 6) | DECODE[c];
            count++;
            total++;
            if (count == 4) {
                out.write((buffer >> 16) & 0xFF);
                out.write((buffer >> 8) & 0xFF);
                out.write(buffer & 0xFF);
                buffer = 0;
                count = 0;
            }
        }
        // A single leftover character holds only six bits, which is too few for a byte, so it is
        // rejected.
        if (total == 0 || count == 1 || padding > 2) {
            return null;
        }
        // 有 = 时, 字符数加 = 数必须凑满 4 的倍数
        if (padding > 0 && (count + padding) != 4) {
            return null;
        }
        // Example: "TWE=" leaves count 3 and buffer 79236. 79236 >> 10 is 77 and (79236 >> 2) &
        // 0xFF is 97, giving two bytes. Two leftover characters give one byte, taken from buffer
        // >> 4.
        if (count == 2) {
            out.write((buffer >> 4) & 0xFF);
        } else if (count == 3) {
            out.write((buffer >> 10) & 0xFF);
            out.write((buffer >> 2) & 0xFF);
        }
        return out.toByteArray();
    }
}
