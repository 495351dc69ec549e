/*
 * STAND-IN for TinyPinyin (com.github.promeg), which no registry here serves. It hands each
 * character on to pinyin4j (com.belerweb:pinyin4j) and reads words of the configured lexicons
 * first.
 */
package com.github.promeg.pinyinhelper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each Chinese character's reading comes from pinyin4j, in upper case and without tones. Where
 * pinyin4j lists several readings, the first is taken, so a character with more than one reading
 * can come out differently than in TinyPinyin, which reads its own table.
 */
public final class Pinyin {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
    private static final List<PinyinDict> DICTS = new ArrayList<>();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    private Pinyin() {
    }

    public static final class Config {
        private final List<PinyinDict> dicts = new ArrayList<>();

        public Config with(PinyinDict dict) {
            if (dict != null) {
                dicts.add(dict);
            }
            return this;
        }
    }

    public static Config newConfig() {
        return new Config();
    }

    public static void init(Config config) {
        DICTS.clear();
        if (config != null) {
            DICTS.addAll(config.dicts);
        }
    }

    public static boolean isChinese(char c) {
        return c >= '\u4e00' && c <= '\u9fa5';
    }

    /** The character's pinyin in upper case; a character that is not Chinese stays as it is. */
    public static String toPinyin(char c) {
        if (!isChinese(c)) {
            return String.valueOf(c);
        }
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return readings == null || readings.length == 0 ? String.valueOf(c) : readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return String.valueOf(c);
        }
    }

    /** Each character's pinyin, joined by the separator; lexicon words keep their reading. */
    public static String toPinyin(String text, String separator) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            String[] word = null;
            for (PinyinDict dict : DICTS) {
                for (Map.Entry<String, String[]> e : dict.mapping().entrySet()) {
                    if (text.startsWith(e.getKey(), i) && (word == null || e.getValue().length > word.length)) {
                        word = e.getValue();
                    }
                }
            }
            String[] parts = word != null ? word : new String[]{toPinyin(text.charAt(i))};
            for (String part : parts) {
                if (out.length() > 0) {
                    out.append(separator);
                }
                out.append(part);
            }
            i += parts.length;
        }
        return out.toString();
    }
}
