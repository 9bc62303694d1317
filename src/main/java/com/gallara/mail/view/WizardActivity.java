/*
 * A base activity for step-by-step screens that hosts one WizardPage fragment at a time in a
 * single container. It drives previous, next and finish buttons and passes their clicks, and the
 * Back key, to the current page. showPage chooses which buttons show, reuses or creates the page
 * by its class's simple name, clears errors on the page it leaves and commits the swap at once.
 * The shown page's tag is saved with the activity state so onCreate can reattach that page after a
 * restart. showPage relies on the buttons onCreate looks up, so onCreate must run first.
 */
package com.gallara.mail.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gallara.mail.R;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;
import com.gallara.mail.util.ViewUtils;

public abstract class WizardActivity extends SessionActivity
{
	private static final String TAG = LogTags.tagFor(WizardActivity.class);

	private Button previousButton;
	private Button nextButton;
	private Button terminateButton;
	/**
	 * Receives button and Back key events; only showPage sets it, while the restore path in
	 * onCreate sets only currentTag.
	 */
	public WizardPage currentPage;
	/**
	 * Tag of the shown page, the simple class name, saved under page.tag.
	 */
	private String currentTag;

	public final void showPage(Class pageClass, boolean addToBack, boolean last)
	{
		showPage(pageClass, addToBack, last, null);
	}

	public final void showPage(Class pageClass, boolean addToBack, boolean last, Bundle args)
	{
		FragmentManager supportFragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = supportFragmentManager.beginTransaction();
		// The same tag is used to find an existing fragment, to replace the container and to save
		// state.
		String portionTag = pageClass.getSimpleName();
		Logger.logVerbose("Showing fragment '" + portionTag + "' in wizard activity");

		// A visible previous button goes with a back-stack entry; without one the button is hidden
		// and Back finishes the activity, as handled in onKeyDown.
		if (addToBack)
		{
			previousButton.setVisibility(View.VISIBLE);
			transaction = transaction.addToBackStack(null);
		}
		else {
			previousButton.setVisibility(View.GONE);
		}

		if (last)
		{
			nextButton.setVisibility(View.GONE);
			terminateButton.setVisibility(View.VISIBLE);
		}
		else {
			nextButton.setVisibility(View.VISIBLE);
			terminateButton.setVisibility(View.GONE);
		}

		WizardPage fragment = (WizardPage)supportFragmentManager.findFragmentByTag(portionTag);
		// An existing fragment with this tag is reused as is, so args apply only to a fresh
		// instance. Reflection needs a public no-argument constructor, and any failure is rethrown
		// unchecked with the class name.
		if (fragment == null) try
		{
			fragment = (WizardPage) pageClass.newInstance();
			fragment.setArguments(args);
		}
		catch (Exception e)
		{
			throw new UnsupportedOperationException("Error getting fragment " + pageClass.getName(), e);
		}

		// Clears error marks on the page being left, so they are gone if that page is shown again.
		if (currentPage != null)
		{
			View view = currentPage.getView();
			if (view instanceof ViewGroup)
			{
				ViewUtils.clearErrors((ViewGroup)view);
			}
		}
		
		this.currentPage = fragment;
		getSupportActionBar().setTitle(fragment.getTitleResId());
		transaction.replace(R.id.wizardLayout, fragment, portionTag);
		currentTag = portionTag;
		// Allowing state loss lets the commit run even after state was saved; executing pending
		// transactions makes the new page attached before this returns.
		transaction.commitAllowingStateLoss();
		supportFragmentManager.executePendingTransactions();
	}

	protected final void onPreviousPressed()
	{
		if (currentPage != null)
		{
			currentPage.onPrevious();
		}
	}

	protected final void onNextPressed()
	{
		if (currentPage != null)
		{
			currentPage.onNext();
		}
	}

	protected final void onTerminatePressed()
	{
		if (currentPage != null)
		{
			currentPage.onTerminate();
		}
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);
		previousButton = (Button) findViewById(R.id.previousWizardButton);
		nextButton = (Button) findViewById(R.id.nextWizardButton);
		terminateButton = (Button) findViewById(R.id.terminateWizardButton);

		WizardButtonListener buttonListener = new WizardButtonListener(this);
		previousButton.setOnClickListener(buttonListener);
		nextButton.setOnClickListener(buttonListener);
		terminateButton.setOnClickListener(buttonListener);

		// After a restart, the saved tag finds the page the fragment manager kept and reattaches
		// it with its title. With no saved tag, nothing is shown until showPage is called.
		if (savedInstanceState != null && savedInstanceState.containsKey("page.tag"))
		{
			currentTag = savedInstanceState.getString("page.tag");
			FragmentManager fm = getSupportFragmentManager();
			WizardPage currentFragment = (WizardPage) fm.findFragmentByTag(currentTag);
			if (currentFragment != null)
			{
				getSupportActionBar().setTitle(currentFragment.getTitleResId());
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.wizardLayout, currentFragment, currentTag);
				transaction.commit();
				fm.executePendingTransactions();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the wizard when the previous button is hidden, otherwise asks the current
		// page to step back; with no current page it falls through to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (previousButton.getVisibility() == View.GONE)
			{
				finish();
				return true;
			}
			if (currentPage != null)
			{
				currentPage.onPrevious();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle onSaveInstanceState)
	{
		super.onSaveInstanceState(onSaveInstanceState);
		if (onSaveInstanceState != null && currentTag != null)
		{
			onSaveInstanceState.putString("page.tag", currentTag);
		}
	}
}
