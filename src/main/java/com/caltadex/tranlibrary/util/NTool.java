/*
 * Splits text into chunks of at most a given length, either at fixed offsets or preferring to
 * break just after the last comma or full stop, in Chinese or ASCII form, in each window. The
 * public getStrList computes a chunk count and hands it to the private overload, which uses the
 * clamping substring helper for each slice.
 */
package com.caltadex.tranlibrary.util;

import java.util.ArrayList;
import java.util.List;

public class NTool {
    static String TAG = "NTool";
    //根据长度和文字内容   计算list
    public static List<String> getStrList(String inputString, int length) {
        // The count is the length divided by the chunk size, rounded up: 10 characters with length
        // 4 gives 2 plus 1, so 3 chunks, "abcd", "efgh", "ij". Empty input gives an empty list.
        int size = inputString.length() / length;
        if (inputString.length() % length != 0) {
            size += 1;
        }
        return getStrList(inputString, length, size);
    }


    //根据长度Length和Str 计算list
    private static List<String> getStrList(String inputString, int length,
                                           int size) {
        List<String> list = new ArrayList<String>();
        for (int index = 0; index < size; index++) {
            // The end offset can pass the string's end on the last chunk, and the helper clamps it
            // there.
            String childStr = substring(inputString, index * length,
                    (index + 1) * length);
            list.add(childStr);
        }
        return list;
    }


    //安全地截取字符串
    private static String substring(String str, int f, int t) {
        if (f > str.length())
            return null;
        // The end is clamped to the string length, so the final chunk is simply shorter.
        if (t > str.length()) {
            return str.substring(f, str.length());
        } else {
            return str.substring(f, t);
        }
    }

    // 符号  ,.。，

    public static List<String> getCutText(String src, int length) {
        List<String> list = new ArrayList<String>();
        while (true) {
            // Each pass inspects a window of the first length characters and searches it for the
            // last of the four break symbols.
            String substring = src.substring(0, length);
            int index = substring.lastIndexOf("，");
            int index2 = substring.lastIndexOf("。");
            int index3 = substring.lastIndexOf(",");
            int index4 = substring.lastIndexOf(".");
            // The index is the largest of the four search results, so the split falls at whichever
            // symbol appears last in the window.
            if (index == -1) {
                index = 0;
            }
            if (index < index2)
                index = index2;
            if (index < index3)
                index = index3;
            if (index < index4)
                index = index4;

            // A symbol at position 0 also leaves the index at 0, so it is treated the same as
            // finding no symbol.
            if (index > 0) {
                substring = substring.substring(0, index + 1);
                list.add(substring);
                src = src.substring(index + 1);
                // Once the remainder fits in one window it is added whole and the loop ends. With
                // length 5 and "ab,cdefgh", the chunks are "ab,", "cdefg", "h".
                if (src.length() <= length) {
                    list.add(src);
                    break;
                }
            } else {
                // Without a usable symbol the window is cut at exactly length characters.
                substring = src.substring(0, length);
                list.add(substring);
                src = src.substring(length);
                if (src.length() <= length) {
                    list.add(src);
                    break;
                }
            }
        }
        return list;
    }


}
