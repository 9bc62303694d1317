/*
 * A multi-value auto-complete field with the same adjustments as CustomEditText. Every constructor
 * disables the keyboard's full-screen extract UI and, below Honeycomb, forces black text. Both
 * setError overloads render a non-null message in black font markup on those older versions, while
 * newer versions keep the themed text color and plain error text.
 */
package com.gallara.mail.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.MultiAutoCompleteTextView;

public class CustomMultiAutoCompleteTextView extends MultiAutoCompleteTextView
{
	@SuppressWarnings("deprecation")
	public CustomMultiAutoCompleteTextView(Context context)
	{
		super(context);
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// The color is forced only before Honeycomb; later versions keep whatever the theme or XML
		// attributes set.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			setTextColor(Color.BLACK);
		}
	}

	@SuppressWarnings("deprecation")
	public CustomMultiAutoCompleteTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			setTextColor(Color.BLACK);
		}
	}

	@SuppressWarnings("deprecation")
	public CustomMultiAutoCompleteTextView(Context context, AttributeSet attrs,	int defStyle)
	{
		super(context, attrs, defStyle);
		
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			setTextColor(Color.BLACK);
		}
	}

	@SuppressWarnings("deprecation")
	public void setError(CharSequence error)
	{
		CharSequence errorToShow = error;
		// Only a non-null message is wrapped, so a null still reaches the base call and clears the
		// error.
		if (error != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			errorToShow = Html.fromHtml("<font color='black'>" + error + "</font>");
		}
		super.setError(errorToShow);
	}

	@SuppressWarnings("deprecation")
	public void setError(CharSequence error, Drawable icon)
	{
		CharSequence errorToShow = error;
		// Same wrapping as the single-argument overload; the icon is passed through untouched.
		if (error != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			errorToShow = Html.fromHtml("<font color='black'>" + error + "</font>");
		}
		super.setError(errorToShow, icon);
	}
}
