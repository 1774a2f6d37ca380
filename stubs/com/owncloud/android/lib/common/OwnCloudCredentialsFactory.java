// Stand-in for the ownCloud Android library (com.owncloud.android.lib): credentials factory.
package com.owncloud.android.lib.common;

public class OwnCloudCredentialsFactory {
	/** The password is dropped: the stand-in checks no credentials. */
	public static OwnCloudCredentials newBasicCredentials(String username, String password) {
		return () -> username;
	}
}
