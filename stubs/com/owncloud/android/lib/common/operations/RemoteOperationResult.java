// Stand-in for the ownCloud Android library (com.owncloud.android.lib): result of a remote operation.
package com.owncloud.android.lib.common.operations;

import java.util.ArrayList;

public class RemoteOperationResult {
	private final int mHttpCode;
	private final String mHttpPhrase;
	private final ArrayList<Object> mData;

	/** Success is a 2xx code; -1 stands for an exception before any answer. */
	public RemoteOperationResult(int httpCode, String httpPhrase, ArrayList<Object> data) {
		mHttpCode = httpCode;
		mHttpPhrase = httpPhrase;
		mData = data;
	}

	public boolean isSuccess() {
		return mHttpCode >= 200 && mHttpCode < 300;
	}

	public int getHttpCode() {
		return mHttpCode;
	}

	public String getHttpPhrase() {
		return mHttpPhrase;
	}

	public ArrayList<Object> getData() {
		return mData;
	}
}
