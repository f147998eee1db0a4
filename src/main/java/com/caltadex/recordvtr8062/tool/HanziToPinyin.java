/*
 * Splits text into tokens in one left-to-right pass. get keeps a pending buffer and the kind of
 * run it holds, and flushes it whenever the kind changes or whitespace appears. Each character
 * that PinyinUtils.pinyinOf maps becomes its own upper-cased token. The shared instance keeps no
 * state between calls.
 */
package com.caltadex.recordvtr8062.tool;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 把文字分成单元: 每个汉字一个单元, 目标为它的大写拼音; 连续的拉丁字符(含数字和符号)
 * 为一个单元, 目标为原文; 其它连续字符同样原样成一个单元. 空白只用来分隔
 */
public class HanziToPinyin {

    private static final HanziToPinyin INSTANCE = new HanziToPinyin();

    public static HanziToPinyin getInstance() {
        return INSTANCE;
    }

    public static class Token {
        /** 汉字的拼音, 其它字符为原文; 不为 null */
        public String target;

        Token(String target) {
            this.target = target;
        }
    }

    private static final int LATIN = 1;
    private static final int PINYIN = 2;
    private static final int UNKNOWN = 3;

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<>();
        if (input == null) {
            return tokens;
        }
        StringBuilder pending = new StringBuilder();
        // 0 marks that no run is open, so the next character sets the kind afresh.
        int pendingType = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.isWhitespace(c)) {
                flush(tokens, pending);
                pendingType = 0;
                continue;
            }
            // Every char below 256 joins the Latin run, including Latin-1 letters and symbols. So
            // "a-1" stays one token, while "a 1" gives two.
            if (c < 256) {
                if (pendingType != LATIN) {
                    flush(tokens, pending);
                    pendingType = LATIN;
                }
                pending.append(c);
                continue;
            }
            String pinyin = PinyinUtils.pinyinOf(c);
            if (pinyin != null) {
                flush(tokens, pending);
                // The hanzi token is added directly, leaving the buffer empty under kind PINYIN.
                // So in "ab", hanzi, "cd" the next Latin character opens a fresh run, giving three
                // tokens.
                pendingType = PINYIN;
                tokens.add(new Token(pinyin.toUpperCase(Locale.US)));
            } else {
                if (pendingType != UNKNOWN) {
                    flush(tokens, pending);
                    pendingType = UNKNOWN;
                }
                pending.append(c);
            }
        }
        // Emits the last run, since the loop only flushes when the kind changes.
        flush(tokens, pending);
        return tokens;
    }

    private static void flush(ArrayList<Token> tokens, StringBuilder pending) {
        if (pending.length() > 0) {
            tokens.add(new Token(pending.toString()));
            pending.setLength(0);
        }
    }
}
