// Stand-in for the ownCloud Android library (com.owncloud.android.lib): WebDAV client of one server.
// The stand-in's operations serve the server from a local folder (see RemoteOperation).
package com.owncloud.android.lib.common;

import android.net.Uri;

public class OwnCloudClient {
	private final Uri mBaseUri;
	private OwnCloudCredentials mCredentials;

	public OwnCloudClient(Uri baseUri) {
		mBaseUri = baseUri;
	}

	public Uri getBaseUri() {
		return mBaseUri;
	}

	/** Kept, not checked: the stand-in has no sign-in service. */
	public void setCredentials(OwnCloudCredentials credentials) {
		mCredentials = credentials;
	}
}
