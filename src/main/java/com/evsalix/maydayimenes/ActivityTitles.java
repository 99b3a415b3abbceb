/*
 * Resolves a screen title from the activity_000_classes string array. The index picks a class
 * name, which is joined to the package name with a dot to look up that activity's label in the
 * manifest.
 */
package com.evsalix.maydayimenes;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The title of a screen by its index in activity_000_classes: its label in the manifest, or the
 * app's label for an index that names no screen.
 */
final class ActivityTitles {

	private ActivityTitles() {
	}

	static String getTitle(Context context, int activityIndex) {
		PackageManager packageManager = context.getPackageManager();
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (activityIndex >= 0 && activityIndex < classes.length) {
			try {
				// A class name in the array that the manifest does not declare throws
				// NameNotFoundException, which is logged and falls through to the app label.
				return packageManager.getActivityInfo(new ComponentName(context,
						context.getPackageName() + "." + classes[activityIndex]), 0).loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
