package com.bratador.barat.pilihan.ngono;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, installs the toolbar as the action bar and
 * offers Up when a parent screen is reachable. Subclasses override the hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Decides whether the activity has a parent screen to go Up to. */
	static class ParentNavigation {
		/**
		 * The parent is the first activity that getParentClassNamesArray lists; the first one
		 * itself has none.
		 */
		boolean isReachable(AndromoActivity activity, String style) {
			// A null or empty array means no parent, so Up stays off.
			String[] names = activity.getParentClassNamesArray();
			// The activity named first is the root and has no parent; names are compared as simple
			// class names.
			return names != null && names.length > 0
					&& !activity.getClass().getSimpleName().equals(names[0]);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById can find the toolbar.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				// Without a toolbar in the layout, the theme's own action bar, if any, stays in
				// place.
				setSupportActionBar(toolbar);
			}
		}
		// Null when the theme has no action bar and no toolbar was installed.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/** Inflates the activity's layout. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Lets a subclass that inflated its own items hand the menu on to the base activity. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		// The inflater and detail are not used; only the menu goes on to the base.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes this screen rather than starting the parent, and only when a parent is
		// reachable; otherwise the base handles the item.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Empty by default, so ParentNavigation finds no parent.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * False by default, so there is no Up button and home clicks go to the base.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	/** Called when a delayed ad may be loaded; the ad stand-in loads none. */
	public void onDelayedAdLoad() {
		AdManager.refresh();
	}

	/** Called with the toolbar's colours once they are known; -1 means no colour. */
	protected void onToolbarSwatchReady(int dominantColor, int titleColor) {
	}
}
