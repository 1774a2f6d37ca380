// Stand-in for the ownCloud Android library (com.owncloud.android.lib): transfer progress callback.
package com.owncloud.android.lib.common.network;

public interface OnDatatransferProgressListener {
	void onTransferProgress(long progressRate, long totalTransferredSoFar, long totalToTransfer, String fileAbsoluteName);
}
