// Stand-in for the ownCloud Android library (com.owncloud.android.lib): client factory.
package com.owncloud.android.lib.common;

import android.content.Context;
import android.net.Uri;

public class OwnCloudClientFactory {
	public static OwnCloudClient createOwnCloudClient(Uri uri, Context context, boolean followRedirects) {
		// This stub ignores context and followRedirects and builds a bare client, while the
		// library's factory applies followRedirects to the client.
		return new OwnCloudClient(uri);
	}
}
