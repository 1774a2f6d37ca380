/*
 * Keeps a local copy of the help PDF in step with a file on a remote server. The single instance
 * is made on the first getInstance call, builds an authenticated client and at once starts
 * doDownload on a background thread, and later calls return the same instance without checking
 * again. The background task lists the remote help folder and takes the first non-directory entry
 * whose path ends in help.pdf. It downloads that file when the local copy is missing or the remote
 * modification time is newer than the one stored in preferences.
 */
package de.selvolin.android.baumkontrolle.ui.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.OwnCloudClientFactory;
import com.owncloud.android.lib.common.OwnCloudCredentialsFactory;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.DownloadFileRemoteOperation;
import com.owncloud.android.lib.resources.files.ReadFolderRemoteOperation;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.ui.project.ProjectDBFileHandler;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HelpUpdater {
	private final OwnCloudClient mClient;
	/**
	 * Set on the first getInstance call. getInstance is not synchronized, so it should be called
	 * from one thread.
	 */
	private static HelpUpdater sInstance = null;
	private static final String TAG = HelpUpdater.class.getSimpleName();
	/**
	 * Set from the background task to the remote file's local ID once the help file is found.
	 */
	String mHelpFileId = "";
	
	private HelpUpdater(Context ctx){
		Uri serverUri = Uri.parse("https://cloud.example");
		Handler mHandler = new Handler();
		mClient = OwnCloudClientFactory.createOwnCloudClient(serverUri, ctx, true);
		mClient.setCredentials(OwnCloudCredentialsFactory.newBasicCredentials(ProjectDBFileHandler.NC_USERNAME, ProjectDBFileHandler.NC_PASSWORD));
		doDownload(ctx);	
	}
	
	public static HelpUpdater getInstance(Context ctx) {
		if (sInstance == null){
			sInstance = new HelpUpdater(ctx);
		}
		return sInstance;
	}
	
	public void loadHelpFileId(){
	}
	
	public void start(){
		loadHelpFileId();
	}

	/**
	 * All network and file work runs on a new single-thread executor. Any exception is only
	 * logged, so the caller gets no result or callback.
	 */
	public void doDownload(Context ctx){
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {

		try {
			ReadFolderRemoteOperation refreshOperation = new ReadFolderRemoteOperation("/iSiMAN5/help");
			RemoteOperationResult result = refreshOperation.execute(mClient);
			for (Object obj : result.getData()){
				RemoteFile rf = (RemoteFile)obj;
				String locID = rf.getLocalId();
				String etag = rf.getEtag();
				// Only the first matching entry is handled, and the loop ends after it whether or
				// not a download took place.
				if (!rf.getMimeType().equalsIgnoreCase("dir") && rf.getRemotePath().endsWith("help.pdf")){
					mHelpFileId = rf.getLocalId();
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
					long date = sharedPreferences.getLong( ctx.getString(R.string.pref_key_lasthelpdate), 0L);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					boolean download = !new File(ctx.getExternalFilesDir("iSiMAN5/help"), "help.pdf").exists();
					long modTimeStamp = rf.getModifiedTimestamp();
					// The stored timestamp is updated before the download runs and put back when the
					// download fails; a help file that is missing here (removed) is fetched again.
					if (date == 0){
						editor.putLong(ctx.getString(R.string.pref_key_lasthelpdate), modTimeStamp);
						editor.commit();
						download = true;
					} else if (date < modTimeStamp){
						editor.putLong(ctx.getString(R.string.pref_key_lasthelpdate), modTimeStamp);
						editor.commit();
						download = true;
					}
				    if (download){
				    	// do the download!
						DownloadFileRemoteOperation downloadOperation = new DownloadFileRemoteOperation(rf.getRemotePath(), ctx.getExternalFilesDir("").getAbsolutePath()); 
 						File sourceFile = new File(ctx.getExternalFilesDir("iSiMAN5/help"), "help.pdf");
						result = downloadOperation.execute(mClient);
						// Restoring the earlier timestamp makes the next run see the remote file
						// as newer again, so it retries.
						if (!result.isSuccess()){
							editor.putLong(ctx.getString(R.string.pref_key_lasthelpdate), date);
							editor.commit();
						}
				    }
					break;
				}
			}
		} catch (Exception ex){
			// ex.getMessage() can be null, so it is turned into a string before logging.
			Log.d(TAG, String.valueOf(ex.getMessage())); 
		}
		});
	}
}
