// Stand-in for the ownCloud Android library (com.owncloud.android.lib): one entry of a folder listing.
package com.owncloud.android.lib.resources.files.model;

/**
 * All values are fixed at construction here, while the library class is filled through setters.
 */
public class RemoteFile {
	private final String mRemotePath;
	private final String mMimeType;
	private final String mEtag;
	private final String mRemoteId;
	private final String mLocalId;
	private final long mModifiedTimestamp;

	public RemoteFile(String remotePath, String mimeType, String etag, String remoteId, String localId, long modifiedTimestamp) {
		mRemotePath = remotePath;
		mMimeType = mimeType;
		mEtag = etag;
		mRemoteId = remoteId;
		mLocalId = localId;
		mModifiedTimestamp = modifiedTimestamp;
	}

	public String getRemotePath() {
		return mRemotePath;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public String getEtag() {
		return mEtag;
	}

	public String getRemoteId() {
		return mRemoteId;
	}

	public String getLocalId() {
		return mLocalId;
	}

	public long getModifiedTimestamp() {
		return mModifiedTimestamp;
	}
}
