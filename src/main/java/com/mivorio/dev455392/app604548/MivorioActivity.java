/*
 * Fixes the order in which every screen is built. onCreate asks the subclass for its layout before
 * looking up the toolbar; onPostCreate reads the toolbar colour and then posts the ad load to the
 * decor view so it runs after layout; onResume reports the screen. Up navigation and the parent
 * check both rest on findParentClass, which turns the subclass's list of class names into the
 * first one that is a declared activity of this app.
 */
package com.mivorio.dev455392.app604548;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen. onCreate lays out the screen's content (setContentView()) and, when
 * isToolbarEnabled(), makes the layout's R.id.toolbar the action bar, with an up button for a
 * detail screen or a screen whose parent is reachable. Once the screen is built it gets the
 * toolbar's colours (onToolbarSwatchReady) and its delayed ad load (onDelayedAdLoad); each time it
 * shows, it is reported to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Decides whether a screen's parent can be reached: one of the class names in its
	 * getParentClassNamesArray() is an activity of this app. The theme family the screens name
	 * ("material") is the only one here, so it narrows nothing.
	 */
	public static class ParentChecker
	{
		/**
		 * themeName is not read; the answer depends only on findParentClass.
		 */
		public boolean isReachable(MivorioActivity activity, String themeName)
		{
			return activity.findParentClass() != null;
		}
	}

	/** Sets the screen's layout; called by onCreate. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** A detail screen's up button goes back to the screen that opened it. */
	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Every screen answers false: the status bar keeps the theme's colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens this one is reached from (R.array.activity_000_classes). */
	public abstract String[] getParentClassNamesArray();

	/** Whether the up button shows and leads to a parent screen. */
	protected abstract boolean isParentReachable();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, which finds nothing until then. If the
		// layout has no R.id.toolbar, no action bar is set up here.
		setContentView();
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null)
		{
			setSupportActionBar(toolbar);
			// getSupportActionBar is non-null right after setSupportActionBar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null)
		{
			// Only a plain colour background yields a colour; a gradient, an image or no
			// background gives -1.
			int toolbarColor = toolbar.getBackground() instanceof ColorDrawable
					? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
			// The toolbar has no image to take a title colour from: -1 leaves it to the toolbar theme.
			onToolbarSwatchReady(toolbarColor, -1);
		}
		// Ads load once the screen has been laid out.
		getWindow().getDecorView().post(new Runnable()
		{
			public void run()
			{
				// The posted runnable may run after the screen has started finishing, for example
				// after finish() in onCreate; in that case the ads are not loaded.
				if (!isFinishing())
				{
					onDelayedAdLoad();
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The screen is reported on every resume, so coming back from another screen counts again.
		Analytics.trackScreen(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
	}

	/**
	 * The toolbar's background colour and title colour; -1 for one that is not known, in which
	 * case the screen takes it from the toolbar theme (R.attr.toolbar_theme).
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
	{
	}

	/** Called once the screen is laid out: the screen loads its ads. */
	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int resId)
	{
		// Without a support action bar, the title goes to the window instead.
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(resId);
		}
		else
		{
			setTitle(resId);
		}
	}

	/**
	 * Finishes a screen's options menu, which the screen has already inflated. The base adds no
	 * items of its own, whatever the flag (false at every call).
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		// The inflater is not used here; the superclass result decides whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	/** Up: a detail screen goes back; another goes to its first reachable parent. */
	@Override
	public boolean onSupportNavigateUp()
	{
		// Example: a detail screen only finishes, which returns to the screen that opened it. A
		// screen whose list names a reachable Home starts Home with CLEAR_TOP, which brings an
		// existing Home forward and removes the screens above it, and then finishes. With no
		// reachable parent, the screen just finishes.
		Class<?> parent = isDetailActivity() ? null : findParentClass();
		if (parent != null)
		{
			startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		finish();
		return true;
	}

	/** The first class of getParentClassNamesArray() that is an activity of this app, or null. */
	Class<?> findParentClass()
	{
		String[] names = getParentClassNamesArray();
		for (int i = 0; names != null && i < names.length; i++)
		{
			try
			{
				// Class.forName needs the fully qualified name. ComponentName(this, parent) uses
				// this app's package, so getActivityInfo throws NameNotFoundException for a class
				// not declared as an activity here, and the loop moves on to the next name. A null
				// or empty array gives null.
				Class<?> parent = Class.forName(names[i]);
				getPackageManager().getActivityInfo(new ComponentName(this, parent), 0);
				return parent;
			}
			catch (ClassNotFoundException | PackageManager.NameNotFoundException e)
			{
				// not this one
			}
		}
		return null;
	}
}
