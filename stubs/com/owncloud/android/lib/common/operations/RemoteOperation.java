// Stand-in for the ownCloud Android library (com.owncloud.android.lib): base of the remote file operations.
// Each server is a local folder: <root>/<host of the client's base URI>/<remote path>, where <root> is the
// system property owncloud.stub.root (default: <java.io.tmpdir>/owncloud-stub).
package com.owncloud.android.lib.common.operations;

import android.os.Handler;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.OnDatatransferProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class RemoteOperation {
	public static final String ROOT_PROPERTY = "owncloud.stub.root";

	protected abstract RemoteOperationResult run(OwnCloudClient client);

	/** Runs on the calling thread. */
	public RemoteOperationResult execute(OwnCloudClient client) {
		return run(client);
	}

	/** Runs on a new thread; the listener is called through the handler. */
	public Thread execute(OwnCloudClient client, OnRemoteOperationListener listener, Handler handler) {
		// In this stub a null handler throws on the worker thread, while the library then calls
		// the listener directly there.
		Thread thread = new Thread(() -> {
			RemoteOperationResult result = run(client);
			handler.post(() -> listener.onRemoteOperationFinish(this, result));
		});
		thread.start();
		return thread;
	}

	protected static File serverFile(OwnCloudClient client, String remotePath) {
		String root = System.getProperty(ROOT_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "owncloud-stub").getPath());
		return new File(new File(root, client.getBaseUri().getHost()), remotePath);
	}

	protected static RemoteOperationResult failure(IOException e) {
		return new RemoteOperationResult(-1, e.getMessage(), new ArrayList<>());
	}

	/** Copies with a progress call per chunk, as the library reports transfers. */
	protected static void copy(File from, File to, List<OnDatatransferProgressListener> listeners) throws IOException {
		to.getParentFile().mkdirs();
		long total = from.length();
		long done = 0;
		byte[] buffer = new byte[8192];
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				done += n;
				for (OnDatatransferProgressListener l : listeners) {
					l.onTransferProgress(n, done, total, to.getAbsolutePath());
				}
			}
		}
	}
}
