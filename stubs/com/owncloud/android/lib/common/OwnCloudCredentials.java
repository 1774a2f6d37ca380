// Stand-in for the ownCloud Android library (com.owncloud.android.lib): credentials of a client.
package com.owncloud.android.lib.common;

public interface OwnCloudCredentials {
	String getUsername();
}
