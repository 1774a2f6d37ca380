// Stand-in for the ownCloud Android library (com.owncloud.android.lib): uploads a local file to a server path.
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.OnDatatransferProgressListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UploadFileRemoteOperation extends RemoteOperation {
	private final String mLocalPath;
	private final String mRemotePath;
	private final String mLastModificationTimestamp;
	private final List<OnDatatransferProgressListener> mListeners = new ArrayList<>();

	/** The timestamp is in seconds and becomes the server file's modification time. */
	public UploadFileRemoteOperation(String localPath, String remotePath, String mimeType, String lastModificationTimestamp) {
		// The mimeType argument is dropped here, while the library sends it as the upload's
		// content type.
		mLocalPath = localPath;
		mRemotePath = remotePath;
		mLastModificationTimestamp = lastModificationTimestamp;
	}

	public void addDataTransferProgressListener(OnDatatransferProgressListener listener) {
		mListeners.add(listener);
	}

	@Override
	protected RemoteOperationResult run(OwnCloudClient client) {
		File target = serverFile(client, mRemotePath);
		try {
			copy(new File(mLocalPath), target, mListeners);
		} catch (IOException e) {
			return failure(e);
		}
		// The timestamp must parse as a long, or this throws after the file is already copied; the
		// library only passes it to the server as a header.
		target.setLastModified(Long.parseLong(mLastModificationTimestamp) * 1000L);
		return new RemoteOperationResult(201, "Created", new ArrayList<>());
	}
}
