/*
 * Stand-in for com.pinyin4android.PinyinUtil of pinyin4android, which is not served on any public
 * registry. It hands the work on to pinyin4j (net.sourceforge.pinyin4j): each Chinese character
 * becomes its first reading, lowercase without tone (ü as "v"); syllables are separated by single
 * spaces; other characters are kept as they are (a run of them stays together); the result is
 * trimmed and never null.
 */
package com.pinyin4android;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {

	private PinyinUtil() {
	}

	/** "北京" → "bei jing"; "A医生" → "A yi sheng"; null → "". The context is not needed here. */
	public static String toPinyin(Context context, String text) {
		if (text == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder out = new StringBuilder();
		boolean lastWasSyllable = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String syllable = null;
			try {
				String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
				if (readings != null && readings.length > 0) {
					syllable = readings[0];
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				syllable = null;
			}
			if (syllable != null) {
				if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
					out.append(' ');
				}
				out.append(syllable);
				lastWasSyllable = true;
			} else {
				if (lastWasSyllable && !Character.isWhitespace(c)) {
					out.append(' ');
				}
				out.append(c);
				lastWasSyllable = false;
			}
		}
		return out.toString().trim();
	}
}
