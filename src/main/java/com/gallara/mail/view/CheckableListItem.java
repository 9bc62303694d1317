/*
 * A row layout that acts as one checkable item. Setting its state records the flag and swaps the
 * background between a selected color resource and transparent. It then pushes the same state to
 * every CheckBox nested below it at any depth, so the row and its check boxes stay in step. toggle
 * goes through setChecked and so gets the same side effects.
 */
package com.gallara.mail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.gallara.mail.R;

public class CheckableListItem extends RelativeLayout implements Checkable
{
	private boolean checked;

	public CheckableListItem(Context context)
	{
		super(context);
	}

	public CheckableListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CheckableListItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Recurses into each nested ViewGroup so check boxes at any depth follow the row; views of
	 * other kinds are left untouched.
	 */
	private void setChildrenChecked(ViewGroup viewGroup, boolean checked)
	{
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View child = viewGroup.getChildAt(i);

			if (child instanceof ViewGroup)
			{
				setChildrenChecked((ViewGroup) child, checked);
			}
			else if (child instanceof CheckBox)
			{
				((CheckBox)child).setChecked(checked);
			}
		}
	}

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public void setChecked(boolean checked)
	{
		this.checked = checked;

		if (checked)
		{
			setBackgroundColor(getContext().getResources().getColor(R.color.list_item_selected));
		}
		else
		{
			setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
		}

		// Runs on every call, even when the state is unchanged, so the check boxes are always set
		// to the new value.
		setChildrenChecked(this, checked);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
		
	}

}
