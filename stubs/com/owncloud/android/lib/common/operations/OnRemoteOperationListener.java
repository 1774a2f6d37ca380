// Stand-in for the ownCloud Android library (com.owncloud.android.lib): finish callback of an operation.
package com.owncloud.android.lib.common.operations;

public interface OnRemoteOperationListener {
	void onRemoteOperationFinish(RemoteOperation operation, RemoteOperationResult result);
}
