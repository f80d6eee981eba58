package com.jaltatia.ScsCommander.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.jaltatia.ScsCommander.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for getting text with smileys, emoticon.
 */
public class EmoticonTextMaker {

	/**
	 * No key is a prefix of another, so at most one key can match at a given index and the
	 * HashMap's iteration order does not change the result.
	 */
	private static final HashMap<String, Integer> emoticons = new HashMap<String, Integer>();

	static {

		emoticons.put(":-)", R.drawable.im_chat_smiley_android_smile);
		emoticons.put(";-)", R.drawable.im_chat_smiley_android_wink);
		emoticons.put(":-(", R.drawable.im_chat_smiley_android_sad);
		emoticons.put(":'-(", R.drawable.im_chat_smiley_android_cry);
		emoticons.put(":)", R.drawable.im_chat_smiley_android_smile);
		emoticons.put(";)", R.drawable.im_chat_smiley_android_wink);
		emoticons.put(":(", R.drawable.im_chat_smiley_android_sad);
		emoticons.put(":'(", R.drawable.im_chat_smiley_android_cry);
		emoticons.put("B-)", R.drawable.im_chat_smiley_android_cool);
		emoticons.put(":-*", R.drawable.im_chat_smiley_android_kiss);
		emoticons.put(":-P", R.drawable.im_chat_smiley_android_tongue);
		emoticons.put(":P", R.drawable.im_chat_smiley_android_tongue);
		emoticons.put(":O", R.drawable.im_chat_smiley_android_angry);
		emoticons.put("O:-)", R.drawable.im_chat_smiley_android_angel);
		emoticons.put("=-O", R.drawable.im_chat_smiley_android_gasp);
		emoticons.put(":-O", R.drawable.im_chat_smiley_android_gasp);
		emoticons.put(":-[", R.drawable.im_chat_smiley_android_blush);
		emoticons.put(":-$", R.drawable.im_chat_smiley_android_money);
		emoticons.put(":$", R.drawable.im_chat_smiley_android_money);
		emoticons.put(":-!", R.drawable.im_chat_smiley_android_scared);
		emoticons.put(":-/", R.drawable.im_chat_smiley_android_undecided);
		emoticons.put(":-D", R.drawable.im_chat_smiley_android_grin);
		emoticons.put("o_O", R.drawable.im_chat_smiley_android_conf);
		emoticons.put(":-X", R.drawable.im_chat_smiley_android_wub);

	}

	/**
	 * To get text with smileys.
	 * 
	 * @param context
	 *            Context from which this method is called.
	 * @param message
	 *            Message that contain smiley names.
	 * @return Spannable object that contains smiley icons.
	 */
	public static Spannable getTextWithEmoticons(Context context, String message) {

		Spannable span = new SpannableStringBuilder(message);

		// Scans left to right, so where two emoticons overlap, the one that starts first wins.
		for (int index = 0; index < span.length(); index++) {
			for (Map.Entry<String, Integer> pairs : emoticons.entrySet()) {
				String key = pairs.getKey();

				// Keys longer than the remaining text are skipped so subSequence stays in range.
				if ((index + key.length() <= span.length())) {
					CharSequence subseq = span.subSequence(index, index + key.length());
					if (subseq.toString().equals(key)) {
						span.setSpan(new ImageSpan(context, pairs.getValue()), index, index + key.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// Skips past the matched text. With the loop's increment, ":-)" matched at
						// index 4 resumes at index 7.
						index += key.length() - 1;
						break;
					}
				}
			}
		}
		return span;
	}

	/**
	 * To get text with the smiley names removed.
	 * 
	 * @param context
	 *            Context from which this method is called.
	 * @param message
	 *            Message that contain smiley names.
	 * @return Spannable object without the smiley names.
	 */
	public static Spannable getTextWithOutEmoticons(Context context, String message) {

		SpannableStringBuilder span = new SpannableStringBuilder(message);

		for (int index = 0; index < span.length(); index++) {
			for (Map.Entry<String, Integer> pairs : emoticons.entrySet()) {
				String key = pairs.getKey();

				if ((index + key.length() <= span.length())) {
					CharSequence subseq = span.subSequence(index, index + key.length());
					if (subseq.toString().equals(key)) {
						// Removing the match shifts later text left. In "a:)b", ":)" at index 1 is
						// removed and "b" moves to index 1.
						span.replace(index, index + key.length(), "");
						span.toString().trim();
						// the text has shifted left, so check the same position again
						index--;
						break;
					}
				}
			}
		}
		return span;
	}
}
