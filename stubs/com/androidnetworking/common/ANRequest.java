// Stand-in for Fast Android Networking (com.androidnetworking): a multipart upload request, sent as a real
// multipart POST through the given OkHttpClient; callbacks run on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {
	private final String mUrl;
	private final MultipartBody mBody;
	private final OkHttpClient mClient;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private UploadProgressListener mUploadProgressListener;

	private ANRequest(MultiPartBuilder builder) {
		mUrl = builder.mUrl;
		mBody = builder.mBody.build();
		// A builder without setOkHttpClient leaves this null in this stub, so getAsJSONObject
		// cannot send; the library falls back to its own default client instead.
		mClient = builder.mClient;
	}

	public ANRequest setUploadProgressListener(UploadProgressListener listener) {
		mUploadProgressListener = listener;
		return this;
	}

	public void getAsJSONObject(JSONObjectRequestListener listener) {
		Request request = new Request.Builder().url(mUrl).post(new ProgressBody()).build();
		mClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				fail(listener, new ANError(e));
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					String text = response.body().string();
					if (!response.isSuccessful()) {
						// An HTTP error status gives an ANError whose message alone holds the code
						// and body; the library's ANError carries them as a separate error code
						// and error body.
						fail(listener, new ANError("HTTP " + response.code() + ": " + text));
						return;
					}
					JSONObject json = new JSONObject(text);
					mMainHandler.post(() -> listener.onResponse(json));
				} catch (IOException | JSONException e) {
					fail(listener, new ANError(e));
				} finally {
					response.close();
				}
			}
		});
	}

	private void fail(JSONObjectRequestListener listener, ANError error) {
		mMainHandler.post(() -> listener.onError(error));
	}

	/** The multipart body, counting the bytes written for the upload progress. */
	private class ProgressBody extends RequestBody {
		@Override
		public MediaType contentType() {
			return mBody.contentType();
		}

		@Override
		public long contentLength() throws IOException {
			return mBody.contentLength();
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			long total = contentLength();
			BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
				long mWritten;

				@Override
				public void write(Buffer source, long byteCount) throws IOException {
					super.write(source, byteCount);
					mWritten += byteCount;
					UploadProgressListener listener = mUploadProgressListener;
					long written = mWritten;
					if (listener != null) {
						mMainHandler.post(() -> listener.onProgress(written, total));
					}
				}
			});
			mBody.writeTo(counting);
			counting.flush();
		}
	}

	public static class MultiPartBuilder {
		private final String mUrl;
		private final MultipartBody.Builder mBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
		private OkHttpClient mClient;

		public MultiPartBuilder(String url) {
			mUrl = url;
		}

		public MultiPartBuilder addMultipartParameter(String key, String value) {
			mBody.addFormDataPart(key, value);
			return this;
		}

		public MultiPartBuilder addMultipartFile(String key, File file) {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			mBody.addFormDataPart(key, file.getName(), RequestBody.create(file, MediaType.get(type != null ? type : "application/octet-stream")));
			return this;
		}

		public MultiPartBuilder setOkHttpClient(OkHttpClient client) {
			mClient = client;
			return this;
		}

		/** Requests start at once here, so there is no queue for the priority to order. */
		public MultiPartBuilder setPriority(Priority priority) {
			return this;
		}

		public ANRequest build() {
			return new ANRequest(this);
		}
	}
}
