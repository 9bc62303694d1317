/*
 * A TextView subclass that adds no behaviour; each constructor only forwards to the matching
 * TextView constructor.
 */
package com.gallara.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView
{

	public CustomTextView(Context context)
	{
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

}
