package com.gallara.mail.util;

import android.text.Html;

/**
 * Utility class for working with HTML.
 * 
 * 
 */
public final class HtmlUtils {

	public static String toPlainText(String html) {
		// Object-replacement characters and non-breaking spaces become plain spaces before
		// trimming.
		return Html.fromHtml(html, null, new HtmlTagHandler()).toString().replace('\uFFFC', ' ').replace('\u00A0', ' ').trim();
	}
}
