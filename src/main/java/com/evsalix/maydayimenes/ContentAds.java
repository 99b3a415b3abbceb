/*
 * Keeps the content area empty. load clears and hides the given layout, and reset does nothing.
 */
package com.evsalix.maydayimenes;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in: no ad network is built into this app, so the content ad layout is left empty and gone.
 */
final class ContentAds {

	private ContentAds() {
	}

	static void load(Activity activity, LinearLayout layout) {
		// A null layout is ignored, so callers need not check for it.
		if (layout != null) {
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}
	}

	static void reset() {
	}
}
