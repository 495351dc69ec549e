/*
 * STAND-IN for TinyPinyin (com.github.promeg), which no registry here serves: a lexicon of words
 * whose reading differs from their characters' most common one.
 */
package com.github.promeg.pinyinhelper;

import java.util.Map;

public interface PinyinDict {
    /** word -> the pinyin of each of its characters, upper case */
    Map<String, String[]> mapping();
}
