/*
 * Holds one project database entry and runs its transfers through an OwnCloudClient created in the
 * constructor. Online entries fetch their JSON metadata with loadMetaData and the database with
 * downloadDatabase. Local entries write a fresh metadata JSON and upload it together with the
 * database file in uploadDatabase. Every transfer result arrives in onRemoteOperationFinish, where
 * the private state decides what a finished download means, and progress arrives in
 * onTransferProgress. Changes are reported through m_delegate, and toJson/fromJson store and
 * restore the entry's fields.
 */
package de.selvolin.android.baumkontrolle.ui.project;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.OwnCloudClientFactory;
import com.owncloud.android.lib.common.OwnCloudCredentialsFactory;
import com.owncloud.android.lib.common.network.OnDatatransferProgressListener;
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.DownloadFileRemoteOperation;
import com.owncloud.android.lib.resources.files.UploadFileRemoteOperation;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.base.BaseContentProvider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class ProjectLoaderProjectData implements OnRemoteOperationListener, OnDatatransferProgressListener {

    private static final String TAG = ProjectLoaderProjectData.class.getSimpleName();



    /**
     * Called after metadata is parsed, on each progress step of a database transfer, and after a
     * downloaded database has been installed.
     */
    public interface OnProjectDataChangedDelegate {
        void onProjectDataChanged(ProjectLoaderProjectData data);
    }

    public OnProjectDataChangedDelegate m_delegate;
    public boolean m_localImport = false;
    public String m_localImportSourcePath;
    public boolean m_online = false;
    public String m_metaFileRemotePath = "";
    public String m_filename = "";
    public String m_name = "";
    public String m_description = "";
    public String m_uuid = "";
    public String m_lastchange = "";
    public String m_origJsonFilename;
    public boolean m_checked = false;
    /**
     * Percent of the current database transfer, from 0 to 100.
     */
    public float m_progress = 0.0f;
    /**
     * When empty, downloadDatabase falls back to m_filename and stores that value here.
     */
    public String dbFileRemotePath = "";

    /**
     * Created lazily on the first transfer, using the calling thread's looper, so that first call
     * must come from a thread that has a Looper; operation callbacks are delivered on it.
     */
    private Handler mHandler;
    private OwnCloudClient mClient;
    private boolean m_startAfterDownload = false;
    private File m_metaFile;
    private File m_dbFile;

    WeakReference<Context> m_context;

    /**
     * Only loadMetaData requires STATE_IDLE before it starts. Failures and finished database moves
     * or uploads return the state to idle.
     */
    private int m_state = 0;
    private static final int STATE_IDLE = 0;
    private static final int STATE_DOWNLOADING_METADATA = 1;
    private static final int STATE_DOWNLOADING_DB = 2;
    private static final int STATE_MOVE_DB_TO_PROJECTS = 3;

    ArrayList<UploadData> m_uploads = new ArrayList<UploadData>();

    /**
     * With a null context, neither the context reference nor the client is set, so such an object
     * can hold data but cannot run transfers.
     */
    public ProjectLoaderProjectData(Context ctx) {
        if ( ctx != null ) {
            m_context = new WeakReference<>(ctx);
            mClient = OwnCloudClientFactory.createOwnCloudClient(Uri.parse(ProjectDBFileHandler.NC_SERVER_URL), ctx, true);
            mClient.setCredentials(OwnCloudCredentialsFactory.newBasicCredentials(ProjectDBFileHandler.NC_USERNAME, ProjectDBFileHandler.NC_PASSWORD));

        }
    }

    /**
     * A repeated state is ignored. The switch has no per-state actions, so the assignment is the
     * only effect.
     */
    private void setState(int newState) {
        if ( newState == m_state) {
            return;
        }
        m_state = newState;
        switch (m_state) {
            case STATE_IDLE:
            {
                break;
            }
            case STATE_DOWNLOADING_METADATA:
            {
                break;
            }
            case STATE_DOWNLOADING_DB:
            {
                break;
            }
            case STATE_MOVE_DB_TO_PROJECTS:
            {
                break;
            }
        }
    }

    /**
     * Runs only when idle. The file is downloaded under cache/metadata, and m_metaFile is set to
     * the path setMetaData reads. For example, remote path "/iSiMAN5/park.json" gives jsonFileName
     * "park.json" and m_metaFile cache/metadata/iSiMAN5/park.json.
     */
    public void loadMetaData() {
        if ( m_state != STATE_IDLE) {
            return;
        }
        setState(STATE_DOWNLOADING_METADATA);

        Uri uri = Uri.parse(m_metaFileRemotePath);
        String jsonFileName = uri.getLastPathSegment();
        m_origJsonFilename = jsonFileName;
        File cache = new File(m_context.get().getCacheDir(),"metadata");
        File cacheDB = new File(cache,"iSiMAN5");
        m_metaFile = new File(cacheDB, jsonFileName);

        DownloadFileRemoteOperation downloadOperation = new DownloadFileRemoteOperation(m_metaFileRemotePath, (new File (m_context.get().getCacheDir(),"metadata") ).getAbsolutePath() );
        downloadOperation.addDatatransferProgressListener(this);
        if ( mHandler == null ) {
            mHandler = new Handler();
        }
        downloadOperation.execute(mClient, this, mHandler);
    }

    /**
     * Only entries that are not online are uploaded. The state is set to STATE_DOWNLOADING_DB for
     * the whole upload, which makes a second call show the in-progress toast and return. The
     * metadata file is cache/iSiMAN5/<base of m_origJsonFilename>.json, so "park.json" gives
     * park.json. The database is read from files/projects/<name of m_filename>.
     */
    public  void uploadDatabase () {
        if (m_online) {
            return;
        }
        if ( m_state == STATE_DOWNLOADING_DB) {
            Toast.makeText(m_context.get(), m_context.get().getString(R.string.project_loader_loading_in_progress), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText( m_context.get(),m_context.get().getString( R.string.db_is_uploaded ), Toast.LENGTH_SHORT).show();
        setState(STATE_DOWNLOADING_DB);
        File tmpFolder = new File(m_context.get().getCacheDir(), "iSiMAN5");
        tmpFolder.mkdirs();
        File jsonFile = new File(tmpFolder, FilenameUtils.removeExtension(  new File( m_origJsonFilename).getName() ) + ".json");
        File projectsFolder = new File(m_context.get().getFilesDir().getAbsolutePath(), "projects");
        File dbFile = new File( projectsFolder, (new File(m_filename).getName()));
        String json = getOnlineMetaData().toString();
        ProjectDBFileHandler.writeToFile(json, jsonFile);
        if ( jsonFile.exists()) {
            Log.d(TAG, "ex: " + jsonFile.getAbsolutePath());
        }
        if ( dbFile.exists()) {
            Log.d(TAG, "ex: " + dbFile.getAbsolutePath());
        }
        // Both uploads run at once. Completion is handled in onRemoteOperationFinish once
        // m_uploads is empty again.
        uploadFile(jsonFile, "iSiMAN5/" + jsonFile.getName());
        uploadFile(dbFile, "iSiMAN5/" + dbFile.getName());
    }

    public void uploadFile (  File file, String remotePath) {
        // lastModified is in milliseconds and is sent as whole seconds; for example, 1234567 ms
        // becomes "1234".
        Long timeStampLong = file.lastModified()/1000;
        String timeStamp = timeStampLong.toString();

        UploadFileRemoteOperation uploadOperation = new UploadFileRemoteOperation(file.getAbsolutePath(),remotePath,
                "*/*", timeStamp );
        uploadOperation.addDataTransferProgressListener( this);

        // The operation is stored with its local file so the finish callback can find the record
        // by reference and delete the file.
        UploadData ud = new UploadData();
        ud.m_operation = uploadOperation;
        ud.m_origFile = file;
        m_uploads.add( ud);

        if ( mHandler == null ) {
            mHandler = new Handler();
        }
        uploadOperation.execute(mClient, this, mHandler);
    }

    /**
     * Only online entries are downloaded. The local target is cache/iSiMAN5 joined with the remote
     * path, which is the path m_dbFile later hands to addNewDBFile.
     */
    public void downloadDatabase( boolean startAfterDownload) {
        if ( m_online == false) {
            return;
        }
        setState(STATE_DOWNLOADING_DB);
        Toast.makeText(m_context.get(), m_context.get().getString( R.string.db_is_downloaded ), Toast.LENGTH_SHORT).show();
        m_startAfterDownload = startAfterDownload;
        File downFolder = new File( m_context.get().getCacheDir(),"iSiMAN5"  );
        downFolder.mkdir();

        if ( dbFileRemotePath.isEmpty() ) {
            dbFileRemotePath = m_filename;
        }
        m_dbFile = new File( downFolder.getAbsolutePath(), dbFileRemotePath );
        // A remote path that resolves outside the download folder, such as "/../x.db", is
        // rejected: the state goes back to idle and an error toast is shown.
        if ( !isInsideFolder(downFolder, m_dbFile) ) {
            m_dbFile = null;
            setState(STATE_IDLE);
            Toast.makeText(m_context.get(), "Fehler", Toast.LENGTH_SHORT).show();
            return;
        }
        DownloadFileRemoteOperation downloadOperation = new DownloadFileRemoteOperation(dbFileRemotePath, downFolder.getAbsolutePath() );
        downloadOperation.addDatatransferProgressListener(this);
        if ( mHandler == null ) {
            mHandler = new Handler();
        }
        downloadOperation.execute(mClient, this, mHandler);
    }


    /**
     * Canonical paths resolve ".." and symbolic links. The appended separator keeps a sibling such
     * as "iSiMAN5x" from matching "iSiMAN5", and it also means the folder itself does not count as
     * inside. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * filename, name and description are required. If one is missing, the exception leaves the
     * later fields unchanged and the delegate is not called. A filename without a leading slash
     * gets one, so "iSiMAN5/park.db" becomes "/iSiMAN5/park.db". The uuid is then derived from
     * that path.
     */
    private void setMetaData() {
        if ( m_metaFile == null) {
            return;
        }
        try {
            String jsonStr = ProjectDBFileHandler.getStringFromFile(m_metaFile.getAbsolutePath());
            JSONObject root = new JSONObject(jsonStr);
            m_filename = root.getString("filename");
            if (m_filename.startsWith("/") == false) {
                m_filename = "/" + m_filename;
            }
            m_name = root.getString("name");
            m_description = root.getString("description");
            if (root.has("lastchange")) {
                m_lastchange = root.getString("lastchange");
            } else {
                m_lastchange = BaseContentProvider.getCurDBTime();
            }
            m_uuid = ProjectDBFileHandler.getRemoteIdByRemotePath(m_filename);

            if (m_delegate != null) {
                m_delegate.onProjectDataChanged(this);
            }

        } catch (Exception ex) {

        }
    }

    /**
     * The filename is always placed in /iSiMAN5/ with only its base name, so "/projects/park.db"
     * becomes "/iSiMAN5/park.db". lastchange is stamped with the current DB time. Returns null if
     * building the JSON throws.
     */
    public JSONObject getOnlineMetaData() {
        try {
            JSONObject res = new JSONObject();
            res.put("description",m_description);
            res.put("filename", "/iSiMAN5/" + (new File( m_filename).getName()));
            res.put("lastchange", BaseContentProvider.getCurDBTime());
            res.put("name", m_name);
            return res;

        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * name and filename are required, and a missing one makes the result null. Optional keys keep
     * the field defaults. localImport is stored as an int, and any value above 0 means true.
     */
    public static ProjectLoaderProjectData fromJson(Context ctx, JSONObject jsonObject) {
        ProjectLoaderProjectData res = new ProjectLoaderProjectData(ctx);
        try {
            res.m_name = jsonObject.getString("name");
            res.m_filename = jsonObject.getString("filename");
            if (jsonObject.has("description")) {
                res.m_description = jsonObject.getString("description");
            }
            if (jsonObject.has("uuid")) {
                res.m_uuid = jsonObject.getString("uuid");
            }
            if (jsonObject.has("origjson")) {
                res.m_origJsonFilename = jsonObject.getString("origjson");
            }
            if (jsonObject.has("localImport")) {
                res.m_localImport = jsonObject.getInt("localImport") > 0;
            }
            if (jsonObject.has("localImportSource")) {
                res.m_localImportSourcePath = jsonObject.getString("localImportSource");
            }
            return res;

        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * A null m_origJsonFilename leaves the "origjson" key out, because org.json's put removes a
     * key whose value is null. localImportSource is skipped explicitly when null.
     */
    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        try {
            res.put("name",m_name);
            res.put("filename",m_filename);
            res.put("description",m_description);
            res.put("uuid",m_uuid);
            res.put("origjson",m_origJsonFilename);
            res.put("localImport",m_localImport ? 1:0);
            if ( m_localImportSourcePath != null) {
                res.put("localImportSource", m_localImportSourcePath);
            }
            return res;

        } catch (Exception ex) {

        }
        return null;
    }


    @Override
    public void onRemoteOperationFinish (RemoteOperation operation, RemoteOperationResult result ) {
        // A failure shows a toast, drops all pending uploads and returns the state to idle, so a
        // later transfer can start on this object.
        if (! result.isSuccess()) {
            m_uploads.clear();
            setState(STATE_IDLE);
            Toast.makeText(m_context.get(), "Fehler", Toast.LENGTH_SHORT).show();
        } else {
            // The same download callback serves both phases, so the current state decides between
            // parsing the metadata and installing the database.
            if ( operation instanceof DownloadFileRemoteOperation ) {
                if ( m_state == STATE_DOWNLOADING_METADATA) {
                    setMetaData();
                } else if (m_state == STATE_DOWNLOADING_DB) {
                    // While the worker thread installs the file, the state is no longer
                    // STATE_DOWNLOADING_DB, so onTransferProgress stops updating. The UI-side
                    // effects are posted back to the main looper.
                    setState(STATE_MOVE_DB_TO_PROJECTS);
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    Handler handler = new Handler(Looper.getMainLooper());

                    executor.execute(() -> {
                        //Background work here

                        ProjectDBFileHandler.addNewDBFile(m_context.get(), m_dbFile, this);
                        handler.post(() -> {
                            // After installation the entry counts as local, and its progress is
                            // reset so the row shows an empty bar.
                            m_online = false;
                            m_progress = 0.0f;
                            setState(STATE_IDLE);
                            if (m_delegate != null) {
                                m_delegate.onProjectDataChanged(this);
                            }
                            Toast.makeText(m_context.get(), m_context.get().getString(R.string.db_download_completed), Toast.LENGTH_SHORT).show();
                            if ( m_startAfterDownload ) {
                                ProjectDBFileHandler.startProjectsWithDB( m_context.get(), this);
                            }
                        });
                    });
                }

            } else if ( operation instanceof  UploadFileRemoteOperation) {
                // The finished upload's record is found by reference. Its source file is deleted
                // if it exists, and the record is removed.
                UploadFileRemoteOperation uoperation = (UploadFileRemoteOperation) operation;
                int indexToDelete = -1;
                for ( int i=0; i<m_uploads.size(); i++) {
                    if ( m_uploads.get(i).m_operation == uoperation) {
                       indexToDelete = i;
                       break;
                    }
                }
                if ( indexToDelete >= 0) {
                     if ( m_uploads.get(indexToDelete).m_origFile.exists()) {
                         m_uploads.get(indexToDelete).m_origFile.delete();
                     }
                     m_uploads.remove(indexToDelete);
                }
                // When the last pending upload finishes, every project in the handler's list whose
                // uuid matches (ignoring case) is marked online. The project file is saved and the
                // local list reloaded, which needs the context to be a ProjectLoaderActivity.
                if ( indexToDelete >= 0 && m_uploads.size() == 0) {
                    for ( int i=0; i<ProjectDBFileHandler.m_projects.size();i++) {
                        if ( ProjectDBFileHandler.m_projects.get(i).m_uuid.equalsIgnoreCase(this.m_uuid)) {
                            ProjectDBFileHandler.m_projects.get(i).m_online = true;
                        }
                    }
                    ProjectDBFileHandler.updateProjectFile(m_context.get());
                    ( (ProjectLoaderActivity) m_context.get()).getDBFileHander().loadLocalDBList();
                    setState(STATE_IDLE);
                    Toast.makeText(m_context.get(), m_context.get().getString(R.string.db_upload_completed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onTransferProgress(long progressRate, long totalTransferredSoFar, long totalToTransfer, String fileAbsoluteName){
        // Updates only in STATE_DOWNLOADING_DB, which uploadDatabase also sets. For example, 512
        // of 2048 bytes gives 25.0, and an unknown total of 0 gives 0.
        if ( m_state == STATE_DOWNLOADING_DB ) {
            m_progress = totalToTransfer > 0 ? (totalTransferredSoFar*100.0f/totalToTransfer) : 0.0f;
            if ( m_delegate != null ) {
                m_delegate.onProjectDataChanged(this);
            }
        }
    }

    /**
     * Pairs a pending upload operation with the local file it reads.
     */
    static class  UploadData {
        public UploadFileRemoteOperation m_operation;
        public File m_origFile;
    }
}
