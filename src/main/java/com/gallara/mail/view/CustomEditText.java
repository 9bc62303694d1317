/*
 * An EditText whose constructors all turn off the soft keyboard's full-screen extract editor. On
 * versions older than Honeycomb, both setError overloads wrap a non-null message in black font
 * markup before passing it to the base class.
 */
package com.gallara.mail.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class CustomEditText extends EditText
{
	public CustomEditText(Context context)
	{
		super(context);

		// The same IME flag is set in each constructor, so the view behaves alike whether built in
		// code or inflated from XML.
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	public CustomEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	@SuppressWarnings("deprecation")
	public void setError(CharSequence error)
	{
		CharSequence errorToShow = error;
		// A null error skips the wrapping, so passing null still clears the error; for example
		// "Required" becomes a Spanned drawn in black on an old device.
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
		if (error != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			errorToShow = Html.fromHtml("<font color='black'>" + error + "</font>");
		}
		super.setError(errorToShow, icon);
	}
}
