/*
 * Turns Chinese characters into toneless lowercase pinyin with pinyin4j for filename search.
 * pinyinOf looks up one character with the shared FORMAT and keeps only its first reading.
 * getFirstSpell and getPingYin walk a string through it, keeping any character it cannot map.
 */
package com.caltadex.recordvtr8062.tool;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音(pinyin4j), 用于按拼音搜索文件名
 */
public class PinyinUtils {

    /**
     * Configured once in the static block and afterwards only read by pinyinOf.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * 每个汉字取拼音的首字母, 其它字符原样保留: "会议录音1.wav" → "hylt1.wav"(多音字取第一个读音)
     */
    public static String getFirstSpell(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String pinyin = pinyinOf(c);
            // Only the first letter of the pinyin is kept, so a character read "lu" adds 'l'.
            builder.append(pinyin != null ? pinyin.charAt(0) : c);
        }
        return builder.toString();
    }

    /**
     * 汉字转成不带声调的小写拼音(ü 写作 v), 其它字符原样保留: "录音a" → "luyina"
     */
    public static String getPingYin(String text) {
        if (text == null) {
            return "";
        }
        // The capacity is only a size hint; the builder grows when the pinyin runs longer.
        StringBuilder builder = new StringBuilder(text.length() * 3);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String pinyin = pinyinOf(c);
            if (pinyin != null) {
                builder.append(pinyin);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * 一个汉字的第一个读音(小写, 无声调); 不是汉字时为 null
     */
    static String pinyinOf(char c) {
        // ASCII never has a reading, so it skips the library call.
        if (c < 0x80) {
            return null;
        }
        try {
            String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            // A missing, empty or "none"-prefixed first reading counts as no reading, so the
            // caller keeps the original character.
            if (all == null || all.length == 0 || all[0] == null || all[0].isEmpty()
                    || all[0].startsWith("none")) {
                return null;
            }
            return all[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }
}
