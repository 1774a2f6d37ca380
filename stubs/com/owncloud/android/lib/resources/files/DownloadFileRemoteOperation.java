// Stand-in for the ownCloud Android library (com.owncloud.android.lib): downloads a server file to
// <local folder>/<remote path>.
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.OnDatatransferProgressListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownloadFileRemoteOperation extends RemoteOperation {
	private final String mRemotePath;
	private final String mLocalFolderPath;
	private final List<OnDatatransferProgressListener> mListeners = new ArrayList<>();

	public DownloadFileRemoteOperation(String remotePath, String localFolderPath) {
		mRemotePath = remotePath;
		mLocalFolderPath = localFolderPath;
	}

	public void addDatatransferProgressListener(OnDatatransferProgressListener listener) {
		mListeners.add(listener);
	}

	@Override
	protected RemoteOperationResult run(OwnCloudClient client) {
		File source = serverFile(client, mRemotePath);
		if (!source.isFile()) {
			return new RemoteOperationResult(404, "Not Found", new ArrayList<>());
		}
		try {
			// A failed copy leaves the partly written local file in place here, while the library
			// deletes it.
			copy(source, new File(mLocalFolderPath + mRemotePath), mListeners);
		} catch (IOException e) {
			return failure(e);
		}
		return new RemoteOperationResult(200, "OK", new ArrayList<>());
	}
}
