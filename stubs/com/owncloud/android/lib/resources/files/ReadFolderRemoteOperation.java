// Stand-in for the ownCloud Android library (com.owncloud.android.lib): lists a server folder (PROPFIND depth 1).
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

public class ReadFolderRemoteOperation extends RemoteOperation {
	private final String mRemotePath;

	public ReadFolderRemoteOperation(String remotePath) {
		mRemotePath = remotePath;
	}

	/** The folder itself comes first, then its entries by name; folder paths end with "/". */
	@Override
	protected RemoteOperationResult run(OwnCloudClient client) {
		File folder = serverFile(client, mRemotePath);
		if (!folder.exists()) {
			return new RemoteOperationResult(404, "Not Found", new ArrayList<>());
		}
		String path = mRemotePath.endsWith("/") ? mRemotePath : mRemotePath + "/";
		ArrayList<Object> files = new ArrayList<>();
		files.add(toRemoteFile(folder, path));
		File[] children = folder.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				files.add(toRemoteFile(child, path + child.getName() + (child.isDirectory() ? "/" : "")));
			}
		}
		return new RemoteOperationResult(207, "Multi-Status", files);
	}

	/** The file id is derived from the path, so it stays the same while the file is rewritten. */
	private static RemoteFile toRemoteFile(File file, String remotePath) {
		CRC32 crc = new CRC32();
		crc.update(remotePath.getBytes(StandardCharsets.UTF_8));
		long fileId = crc.getValue();
		String mimeType = "DIR";
		if (!file.isDirectory()) {
			mimeType = URLConnection.guessContentTypeFromName(file.getName());
			if (mimeType == null) {
				mimeType = "application/octet-stream";
			}
		}
		String etag = Long.toHexString(file.lastModified()) + Long.toHexString(file.length());
		return new RemoteFile(remotePath, mimeType, etag, String.format("%08docstub", fileId), Long.toString(fileId), file.lastModified());
	}
}
