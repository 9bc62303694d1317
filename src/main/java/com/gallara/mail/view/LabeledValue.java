package com.gallara.mail.view;

import android.content.Context;

public class LabeledValue
{
	public final Object value;
	private String label;

	public LabeledValue(Object value , int resId, Context context)
	{
		this.value = value;
		// The label is resolved once here. toString returns it so adapters display the label.
		this.label = context.getText(resId).toString();
	}
	
	public String toString()
	{
		return this.label;
	}
}
