/*
 * Template for the screens: onCreate lays out the content through the subclass's setContentLayout,
 * then calls loadAd only when shouldShowAd returns true. Here loadAd does nothing unless a
 * subclass overrides it.
 */
package com.evsalix.maydayimenes;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of every screen: it lays out the screen's content, loads an ad where one is shown, and
 * declares what each screen supplies.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * A value worked out once and then reused.
	 */
	static class LazyFlag {
		/**
		 * resolved records whether value has been worked out yet; until then value keeps its
		 * default of false.
		 */
		boolean resolved;
		boolean value;
	}

	protected abstract void setAccentColors(int color, int actionBarBackgroundColor);

	public abstract String[] getActivityClasses();

	protected abstract String getScreenName();

	protected abstract String getTitleText();

	protected abstract boolean shouldShowAd();

	protected abstract void setContentLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
		if (shouldShowAd()) {
			loadAd();
		}
	}

	public void loadAd() {
	}

	/**
	 * Adds nothing to the menu and always returns true.
	 */
	protected boolean addCommonOptions(MenuInflater inflater, Menu menu) {
		return true;
	}
}
