// Stand-in for Fast Android Networking (com.androidnetworking): upload progress callback.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
	void onProgress(long bytesUploaded, long totalBytes);
}
