package de.selvolin.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version text of the running app.
 */
public class VersionHelper {

	/**
	 * The version name and code from the manifest, e.g. "0.49 (162)".
	 */
	public static String getVersionViewName(Context context) throws PackageManager.NameNotFoundException {
		// Flags 0 are enough, because only the version name and code are read.
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		// The result reads like "0.49 (162)": the name followed by the code in brackets.
		return info.versionName + " (" + info.versionCode + ")";
	}
}
