package com.gallara.mail.util;

import android.text.Annotation;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.XMLReader;

/**
 * Tag handler which hides the content of some tags and renders hr tags as a
 * line.
 * 
 */
final class HtmlTagHandler implements Html.TagHandler {

	/**
	 * A collection of tags which will have their content hidden.
	 */
	private static final Set HIDDEN_TAGS;

	// Adding new tags to collection.
	static {
		Set set = new HashSet();
		set.add("style");
		set.add("script");
		set.add("title");
		set.add("!");
		HIDDEN_TAGS = Collections.unmodifiableSet(set);
	}

	@Override
	public final void handleTag(boolean opening, String htmlTag, Editable output, XMLReader xmlReader) {

		// Lower-cased with Locale.US, so matching ignores tag case regardless of the device
		// locale.
		String tag = htmlTag.toLowerCase(Locale.US);
		if (tag.equals("hr") && opening) {
			output.append("_____________________________________________\n");
			return;
		}
		if (HIDDEN_TAGS.contains(tag)) {
			int offset = output.length();
			if (opening) {
				// A zero-width SPAN_MARK_MARK annotation records where the hidden content starts.
				Annotation hiddenSpan = new Annotation("K9_ANNOTATION", "hiddenSpan");
				output.setSpan(hiddenSpan, offset, offset, Spanned.SPAN_MARK_MARK);
			} else {
				Object hiddenSpan = findHiddenSpan(output);
				if (hiddenSpan != null) {
					int where = output.getSpanStart(hiddenSpan);
					output.removeSpan(hiddenSpan);
					// Deletes everything appended since the opening tag. A closing tag with no
					// open marker is ignored.
					output.delete(where, offset);
				}
			}

		}
	}

	/**
	 * Looks for the last hidden span in the text.
	 * 
	 * @param text
	 *            text where the search spans is located
	 * @return span if one has been found - null in other case
	 */
	private static Object findHiddenSpan(Editable text) {

		Object[] spans = text.getSpans(0, text.length(), Annotation.class);
		// Scanned from the end, so the last marker returned is taken.
		for (int i = spans.length - 1; i >= 0; i--) {
			Annotation annotation = (Annotation) spans[i];
			// Flags, key and value must all match, so other annotations in the text are never
			// mistaken for markers.
			if (text.getSpanFlags(spans[i]) == Spanned.SPAN_MARK_MARK && annotation.getKey().equals("K9_ANNOTATION") && annotation.getValue().equals("hiddenSpan")) {

				return spans[i];
			}
		}

		return null;
	}

}
