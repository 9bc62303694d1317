/*
 * A labeled string value that sorts by its value, not its label. Comparing with anything but
 * another SortableLabeledValue throws ClassCastException.
 */
package com.gallara.mail.view;

import android.content.Context;

public final class SortableLabeledValue extends LabeledValue implements Comparable
{

	public SortableLabeledValue(String value, int labelId, Context context) {
		super(value, labelId, context);
	}

	@Override
	public final int compareTo(Object o)
	{
		SortableLabeledValue other = (SortableLabeledValue) o;
		return ((String) this.value).compareTo((String) other.value);
	}
}
