/*
 * Prepares text for a TextView. Each web URL is replaced by a short web_link label, emoticons are
 * then swapped in, and finally a URLSpan for the original URL is laid over each label. The
 * positions recorded against the raw text are shifted to account for the shorter labels.
 */
package com.qz.nearby.business.utils;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGV;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.TextView;

import com.qz.nearby.business.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class SummaryHandler {
	private static final String TAG = makeLogTag(SummaryHandler.class);
	
	public static Spannable process(Context c, String summary, TextView tv) {
		List<UrlFindResult> results = findUrl(c, summary);
		String takenString = summary;
		if (results.size() > 0) {
			takenString = replaceUrlWithTaken(results, summary);
		}
		// Emoticons are replaced after the URLs are swapped out, so the later spans use offsets in
		// takenString and line up only if this Spannable keeps those character positions.
		Spannable sp = EmoticonUtils.replaceIcons(c, takenString, tv);
		if (results.size() > 0) {
			replaceUrlWithIcon(results, sp);
		}
		return sp;
	}
	
	private static List<UrlFindResult> findUrl(Context c, String summary) {
		LOGV(TAG, "findUrl()");
		List<UrlFindResult> results = new ArrayList<UrlFindResult>();
		Matcher m = Patterns.WEB_URL.matcher(summary);
		while(m.find()) {
			String sub = m.group();
			if (!TextUtils.isEmpty(sub)) {
				int startPos = m.start();
				int endPos = m.end();
				LOGD(TAG, "findUrl() : " + sub + ", start pos=" + startPos + ", end pos=" + endPos);
				UrlFindResult result = new UrlFindResult(c);
				result.url = sub;
				result.startPos = startPos;
				result.endPos = endPos;
				results.add(result);
			}
		}
		return results;
	}
	
	private static String replaceUrlWithTaken(List<UrlFindResult> results, String summary) {
		StringBuilder temp = new StringBuilder();
		int last = 0;
		for (UrlFindResult r : results) {
			// Only the match between startPos and endPos is replaced.
			temp.append(summary, last, r.startPos).append(r.taken);
			last = r.endPos;
		}
		temp.append(summary, last, summary.length());
		return temp.toString();
	}
	
	private static void replaceUrlWithIcon(List<UrlFindResult> results, Spannable sp) {
		LOGV(TAG, "replaceUrlWithIcon()");
		int offset = 0;
		for (int i = 0; i < results.size(); ++i) {
			UrlFindResult r = results.get(i);
			int startPos = r.startPos;
			if (i > 0) {
				// 原先的startPos来自原始summary，前面的链接已被替换为较短的文字，
				// 需要减去累计的偏移量
				UrlFindResult r1 = results.get(i - 1);
				// Each earlier link shrinks the text by its URL length minus its label length.
				// With a label of 4 characters and a first URL of 20 characters, the second link's
				// start moves back by 16.
				offset += r1.url.length() - r1.taken.length(); 
				startPos -= offset;
			}
			sp.setSpan(new URLSpan(r.url), 
					startPos, 
					startPos + r.taken.length(), 
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
	}
	
	private static class UrlFindResult {
		String taken;
		String url;
		int startPos;
		int endPos;
		
		public UrlFindResult(Context c) {
			taken = c.getString(R.string.web_link);
		}
	}
}
