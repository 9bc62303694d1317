/*
 * Pairs a value with a label read once from a string resource. toString returns the label, so
 * adapters that render items through toString show it.
 */
package com.gallara.mail.view;

import android.content.Context;

public class LabeledValue<T>
{
	public final T value;
	private String label;

	public LabeledValue(T value , int resId, Context context)
	{
		this.value = value;
		this.label = context.getText(resId).toString();
	}
	
	public String toString()
	{
		return this.label;
	}
}
