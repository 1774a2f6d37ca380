/*
 * Keeps the app's catalogue of project databases and a listing of the remote project folder. The
 * catalogue lives in the shared static list m_projects and is stored on disk as a JSON file under
 * the app files directory, with one "projects" array. init must run first, because it sets the
 * context, the handler and the remote client. Local list loads run on a single-thread executor and
 * then report to the registered delegates on the main thread. A remote folder read returns through
 * onRemoteOperationFinish, which creates online entries whose metadata arrives later through
 * onProjectDataChanged. Import, delete, upload, backup and open act on selected entries and then
 * rebuild the JSON file through updateProjectFile.
 */
package de.selvolin.android.baumkontrolle.ui.project;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.OwnCloudClientFactory;
import com.owncloud.android.lib.common.OwnCloudCredentialsFactory;
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.DownloadFileRemoteOperation;
import com.owncloud.android.lib.resources.files.ReadFolderRemoteOperation;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.util.ZipManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many methods cast the stored or passed context to ProjectLoaderActivity, so they expect to run
 * inside that activity.
 */
public class ProjectDBFileHandler  implements OnRemoteOperationListener, ProjectLoaderProjectData.OnProjectDataChangedDelegate
{
    /**
     * Both credential fields are read only in init to build basic credentials for the remote
     * client. They are public, static and non-final, so any assignment to them must happen before
     * init runs.
     */
    public static String NC_PASSWORD = "YOUR_NC_PASSWORD";
    public static String NC_USERNAME = "YOUR_NC_USERNAME";

    // Delegate interface for project list events
    public interface ProjectDBHandlerDelegate{
        /**
         * Receives the list loaded by loadLocalDBList after it has been merged into m_projects. It
         * also receives the filtered local list that onProjectDataChanged builds.
         */
        void onLocalProjectListLoaded(ArrayList<ProjectLoaderProjectData> datas);
        /**
         * Receives an empty list from processNewProjectList when the folder holds no .json file.
         * After each metadata change it receives the result of getOnlineDatas.
         */
        void onOnlineProjectListLoaded(ArrayList<ProjectLoaderProjectData> datas);
        /**
         * Called on the main thread once the changed entry has been merged into m_projects.
         */
        void onProjectDataChanged(ProjectLoaderProjectData data);
        /**
         * Called with the library's HTTP code and phrase whenever a remote operation reported to
         * this handler fails, whatever the operation type.
         */
        void onErrorHappens(int httpCode , String httpMessage);
        int getSelectedItems();
    }

    public static final String PROJECT_FOLDER = "projects";
    public static final String LOCAL_METATDATA_TEMP_FOLDER = "metadata";
    public static final String ISIMAN5_FOLDER = "iSiMAN5";
    public static final String HELP_FOLDER = "help";
    public static final String SHAPES_FOLDER = "shapes";
    /**
     * Resolved against ctx.getFilesDir(), so the JSON file sits inside the same projects folder
     * that receives imported and downloaded database files.
     */
    public static final String PROJECT_DATA_FILE = PROJECT_FOLDER + "/projects.json";
    public static final String NC_SERVER_URL = "https://cloud.example";
    /**
     * Key of the JSON array that holds one object per project, each in the form produced by
     * ProjectLoaderProjectData.toJson.
     */
    public static final String PROJECT_JSON_NODE = "projects";

    /**
     * Created in init with the no-argument Handler constructor, so it binds to the looper of the
     * thread that calls init. Remote operations deliver their results through it.
     */
    private Handler mHandler;
    private OwnCloudClient mClient;
    /**
     * A weak reference, so get() can return null once the activity has been collected. Every
     * method that reads it depends on the activity still being alive.
     */
    private WeakReference<Context> m_context;
    /**
     * Rebuilt on each successful folder read, with one entry for every non-directory remote file.
     * getRemoteIdByRemotePath uses it to turn remote paths into ids.
     */
    private static ArrayList<RemoteFileID> m_remoteDatas = new ArrayList<RemoteFileID>();

    public static class RemoteFileID
    {
        public String m_remotePath;
        public String m_remoteId;
    }

    /**
     * Static, so all instances and the static helpers share it. It holds online entries (m_online
     * true) and local entries together. The main thread changes it, and so does the delete
     * executor thread.
     */
    public static ArrayList<ProjectLoaderProjectData> m_projects = new ArrayList<>();
    /**
     * addListener keeps this list free of duplicates by equals. It is read on the main thread when
     * callbacks fire.
     */
    private final ArrayList<ProjectDBHandlerDelegate> m_delegates = new ArrayList<>();

    /**
     * When the database file is missing, nothing is opened. The JSON file is rebuilt instead,
     * which drops that entry, and the activity reloads its local list; this path needs ctx to be a
     * ProjectLoaderActivity.
     */
    public static void startProjectsWithDB(Context ctx, ProjectLoaderProjectData data)
    {
        File f = new File(data.m_filename);
        if(!f.exists()) {
            ProjectLoaderActivity activity = (ProjectLoaderActivity)ctx;
            updateProjectFile(ctx);
            activity.m_projectLoader.loadLocalDBList();
            return;
        }

        // Posting to the main looper makes setDatabaseFile and startActivity run on the main
        // thread even when the caller is on another thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                System.gc();
                DataProvider.sDataProvider.setDatabaseFile(data.m_filename, ctx);
                // correctDamageDegree runs on its own single-thread executor, so the list activity
                // can start before the correction has finished.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> {
                    DataProvider.sDataProvider.correctDamageDegree(ctx);
                });
                System.gc();

                Intent intent = new Intent(ctx, ProjectGenericDataListActivity.class);
                intent.putExtra("EXTRA_KEY_PROJECT_DATA_TYPE", 0);
                ctx.startActivity(intent);
                ((Activity)ctx).overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
            }
        });
    }

    /**
     * Starts a database download for every entry in m_projects that is both checked and online.
     */
    public void downloadOnlineProjects()
    {
        ArrayList<ProjectLoaderProjectData> selectedProjects = new ArrayList<>();

        for(int i = 0; i < m_projects.size(); i++) {
            if(!m_projects.get(i).m_checked || !m_projects.get(i).m_online) continue;
            selectedProjects.add(m_projects.get(i));
        }

        // The selection is copied first, so downloadDatabase runs on a fixed snapshot. It is
        // called once per entry, from last to first.
        for(int i = selectedProjects.size() - 1; i >= 0; i--) {
            selectedProjects.get(i).downloadDatabase(false);
        }
    }

    /**
     * Takes the selection from the adapter of the fragment on pager page 0. Entries that were
     * imported from a local file are copied back to their source path; all other selected entries
     * are uploaded.
     */
    public void uploadOnlineProjects()
    {
        ProjectLoaderActivity pa = (ProjectLoaderActivity)m_context.get();
        ProjectLoaderLocalDBsFragment f = (ProjectLoaderLocalDBsFragment)pa.mPages.get(0);
        ArrayList<ProjectLoaderProjectData> selectedProjects = new ArrayList<>(f.m_adapter.getSelectedItems());

        for(int i = 0; i < selectedProjects.size(); i++)
        {
            if(!selectedProjects.get(i).m_localImport)
                selectedProjects.get(i).uploadDatabase();
            else
                copyBackLocalDatabase(m_context.get(), selectedProjects.get(i));
        }
    }

    /**
     * Asks for confirmation first. After "yes", every selected project is zipped into its own
     * archive on a background thread, and one toast is shown on the main thread once all of them
     * are done.
     */
    public void backupProjects()
    {
        final Context ctx = m_context.get();

        ProjectLoaderActivity pa = (ProjectLoaderActivity)m_context.get();
        ProjectLoaderLocalDBsFragment f = (ProjectLoaderLocalDBsFragment)pa.mPages.get(0);
        final ArrayList<ProjectLoaderProjectData>  selectedProjects = new ArrayList<>(f.m_adapter.getSelectedItems());

        final ZipManager zipManager = new ZipManager(ctx);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        Handler handler = new Handler(Looper.getMainLooper());

                        // execute asynchronous logic
                        executor.execute(() -> {
                            for(int i = 0; i < selectedProjects.size(); i++)
                            {
                                // Each archive holds only the project's database file.
                                String filesToZip[] = new String[1];
                                ProjectLoaderProjectData project = selectedProjects.get(i);
                                filesToZip[0] = project.m_filename;

                                // Default target is an isiDroid_Backup folder on primary external
                                // storage. It is replaced only when the SD preference is set and a
                                // second storage volume is found.
                                String targetFolderPath = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "isiDroid_Backup";

                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                                boolean toSd = sharedPreferences.getBoolean(ctx.getString(R.string.project_settings_preference_backups_to_sd_key), false);

                                if(toSd)
                                {
                                    try {
                                        // App-specific external directories have the form <volume
                                        // root>/Android/data/<package>/files, so four
                                        // getParentFile calls climb to the volume root. For
                                        // example, /storage/X/Android/data/p/files becomes
                                        // /storage/X. Index 1 is the first secondary volume. Any
                                        // exception, such as a null entry for a volume that is not
                                        // mounted, lands in the catch and leaves the default path
                                        // in place.
                                        File appsDir[] = ContextCompat.getExternalFilesDirs(ctx, null);
                                        ArrayList<File> extRootPaths = new ArrayList();
                                        for(File file: appsDir) {
                                            extRootPaths.add(file.getParentFile().getParentFile().getParentFile().getParentFile());
                                        }

                                        if(extRootPaths.size() > 1) {
                                            String extPath = extRootPaths.get(1).getPath();
                                            String SDpath = extPath + "/" + "isiDroid_Backup";
                                            File isiDroidBackupFolder = new File(SDpath);
                                            if (!isiDroidBackupFolder.exists())
                                                isiDroidBackupFolder.mkdirs();
                                            targetFolderPath = SDpath;
                                        }
                                    }
                                    catch (Exception ex){
                                        // Runs on the executor thread, which has no Looper, so
                                        // this Toast is posted to the main thread.
                                        handler.post(() -> Toast.makeText(ctx, "SD nicht gefunden", Toast.LENGTH_SHORT).show());
                                    }
                                }

                                // The timestamp keeps repeated backups of the same project from
                                // overwriting each other.
                                Date d = Calendar.getInstance().getTime();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
                                String dateString = sdf.format(d);

                                // Every ".db" in the project name is removed, not only the suffix.
                                // For example, "Park.db" becomes "<yyyy-MM-dd HH-mm-ss> Park.zip"
                                // in the target folder.
                                String targetName = dateString + " " + project.m_name.replace(".db", "");
                                String fullTargetPath = targetFolderPath + File.separatorChar + targetName + ".zip";

                                zipManager.zip(filesToZip, fullTargetPath);
                            }

                            handler.post(() -> {
                                // use MainThread if you need update UI
                                Toast.makeText(ctx, ctx.getString(R.string.db_backupped), Toast.LENGTH_SHORT).show();
                            });
                        });
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(m_context.get());
        builder.setMessage(R.string.dialog_db_backup).setPositiveButton(m_context.get().getText(R.string.common_dialog_yes), dialogClickListener)
                .setNegativeButton(m_context.get().getText(R.string.common_dialog_no), dialogClickListener).show();
    }

    /**
     * Collects the selected local projects, confirms with a dialog, then deletes their files on a
     * background thread, rebuilds the JSON file and reloads the local list.
     */
    public void deleteSelectedOfflineProjects()
    {
        final ArrayList<ProjectLoaderProjectData> selectedProjects = new ArrayList<>();
        final ArrayList<ProjectLoaderProjectData> fallbackSelectedProjects = new ArrayList<>();

        // The normal selection comes from the pager fragment's adapter. If any cast or lookup
        // throws, the fallback collects checked entries from m_projects instead.
        try {
            ProjectLoaderActivity pa = (ProjectLoaderActivity) m_context.get();
            ProjectLoaderLocalDBsFragment f = (ProjectLoaderLocalDBsFragment) pa.mPages.get(0);
            selectedProjects.addAll(f.m_adapter.getSelectedItems());
        }catch (Exception e){
            for(int i = 0; i < m_projects.size(); i++) {
                // The fallback skips unchecked entries. It also skips online entries unless they
                // are local imports.
                if(!m_projects.get(i).m_checked || (m_projects.get(i).m_online
                        && !m_projects.get(i).m_localImport)) continue;
                fallbackSelectedProjects.add(m_projects.get(i));
            }
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        Handler handler = new Handler(Looper.getMainLooper());

                        // execute asynchronous logic
                        executor.execute(() -> {
                            int numberOfSelected = selectedProjects.size();
                            int numberOfFallbackSelected = fallbackSelectedProjects.size();
                            // Works on whichever list has more entries, and a tie goes to the
                            // adapter selection. When the adapter lookup succeeded, the fallback
                            // list is empty, so the adapter selection is always used.
                            if(numberOfSelected >= numberOfFallbackSelected)
                            {
                                for(int i = selectedProjects.size() - 1; i >= 0; i--) {
                                    File rm = new File(selectedProjects.get(i).m_filename);
                                    // An entry leaves m_projects only when its file existed and
                                    // was deleted. An entry whose file is already gone is still
                                    // dropped from the JSON by the rebuild that follows.
                                    if(rm.exists() && rm.delete()) {
                                        m_projects.remove(selectedProjects.get(i));
                                    }
                                }
                            }
                            else{
                                if(fallbackSelectedProjects.size() == 0) return;

                                for(int i = fallbackSelectedProjects.size() - 1; i >= 0; i--) {
                                    File rm = new File(fallbackSelectedProjects.get(i).m_filename);
                                    if (rm.exists() && rm.delete()) {
                                        m_projects.remove(fallbackSelectedProjects.get(i));
                                    }
                                }
                            }
                            // update UI via handler on UI thread
                            updateProjectFile(m_context.get());
                            handler.post(() -> {
                                // use MainThread if you need update UI
                                loadLocalDBList();
                            });
                        });
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(m_context.get());
        builder.setMessage(R.string.dialog_db_delete).setPositiveButton(m_context.get().getText(R.string.common_dialog_yes), dialogClickListener)
                .setNegativeButton(m_context.get().getText(R.string.common_dialog_no), dialogClickListener).show();
    }

    /**
     * Uses equals to detect a delegate that is already registered, so registering twice has no
     * effect.
     */
    public void addListener(ProjectDBHandlerDelegate delegate)
    {
        // checking to avoid multi entries
        if(m_delegates.contains(delegate)) return;
        m_delegates.add(delegate);
    }

    /**
     * Must run before loadOnlineDBList, loadLocalDBList and the instance actions, since they all
     * read m_context, mHandler or mClient.
     */
    public void init(Context ctx)
    {
        m_context = new WeakReference<>(ctx);
        mHandler = new Handler();

        // Makes sure the JSON file exists and is pruned before any list load reads it.
        updateProjectFile(ctx);

        // Create & init WebDAV client
        mClient = OwnCloudClientFactory.createOwnCloudClient(Uri.parse(NC_SERVER_URL), ctx, true);
        mClient.setCredentials(OwnCloudCredentialsFactory.newBasicCredentials(NC_USERNAME, NC_PASSWORD));
    }

    // Rebuilds the project file, keeping only entries whose database file still exists
    public static void updateProjectFile(Context ctx)
    {
        // store the old projects
        ArrayList<ProjectLoaderProjectData>  currentProjects = null;

        // The old entries are read first. The file is then deleted so that createProjectFile
        // writes a fresh empty skeleton. Each old entry whose database file still exists is
        // appended back. For example, three entries with one file missing leave two entries.
        File projectsfile = new File(ctx.getFilesDir().getAbsolutePath(), PROJECT_DATA_FILE);

        if(projectsfile.exists())
        {
            // Load the current ProjectData
            currentProjects = getLocalDBFileList(ctx);
            projectsfile.delete();
        }

        createProjectFile(ctx);

        // get the new projectfile
        projectsfile = new File(ctx.getFilesDir().getAbsolutePath(), PROJECT_DATA_FILE);

        try {
            String jsonStr = getStringFromFile(projectsfile.getAbsolutePath());
            final JSONObject root = new JSONObject(jsonStr);
            final JSONArray projects = root.getJSONArray(PROJECT_JSON_NODE);

            // The file is rewritten only when an old file existed. An old file that could not be
            // read gives an empty list, so it ends up as the empty skeleton.
            if(currentProjects != null) {
                for (int i = 0; i < currentProjects.size(); i++) {

                    ProjectLoaderProjectData ppd = currentProjects.get(i);
                    File dbFile = new File(ppd.m_filename);
                    if (dbFile.exists()) {
                        JSONObject n = ppd.toJson();
                        projects.put(n);
                    }
                }

                String out = root.toString();
                writeToFile(out, projectsfile);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes {"projects":[]} only when the file is missing or has zero length, and leaves any
     * existing content untouched. mkdirs creates the projects folder on first use.
     */
    private static void createProjectFile(Context ctx)
    {
        File projectsfile = new File(ctx.getFilesDir().getAbsolutePath(), PROJECT_DATA_FILE);
        if(!projectsfile.exists() || projectsfile.length() == 0) {
            try {
                (projectsfile.getParentFile()).mkdirs();
                projectsfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            final JSONObject root = new JSONObject();
            final JSONArray projects = new JSONArray();
            // Put an empty list into root
            try {
                root.put(PROJECT_JSON_NODE, projects);
                writeToFile(root.toString(), projectsfile);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Guards against overlapping folder reads. onRemoteOperationFinish clears it after a failure
     * or after processing the result.
     */
    boolean m_downloadingOnlineList = false;
    public void loadOnlineDBList() {
        if(m_downloadingOnlineList) return; // no Multiple Downloads
        m_downloadingOnlineList = true;

        // Reads the "/iSiMAN5" remote folder. The result comes back to onRemoteOperationFinish on
        // mHandler's thread.
        final ReadFolderRemoteOperation refreshOperation = new ReadFolderRemoteOperation("/iSiMAN5");
        refreshOperation.execute(mClient, this, mHandler);
    }

    /*
        Loads the local project list in a background thread and notifies the delegates.
     */
    boolean m_downloadingLocalList = false;
    /**
     * The flag stops a second load from starting while one is running. The file is read on the
     * executor thread, while the merge into m_projects, the delegate calls and the flag reset
     * happen on the main thread.
     */
    public void loadLocalDBList()
    {
        if(m_downloadingLocalList) return;
        m_downloadingLocalList = true;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {

                ArrayList<ProjectLoaderProjectData> datas = getLocalDBFileList(m_context.get());

                handler.post(() -> {
                    if(datas == null){
                        m_downloadingLocalList = false;
                        for (int i = 0; i < m_delegates.size(); i++) {
                            m_delegates.get(i).onLocalProjectListLoaded(datas);
                        }
                        return;
                    }

                    // Merging before notifying means the delegates see a list that is already
                    // reflected in m_projects.
                    addNewProjects(datas);
                    // UI Thread work here
                    for (int i = 0; i < m_delegates.size(); i++) {
                        m_delegates.get(i).onLocalProjectListLoaded(datas);
                    }

                    m_downloadingLocalList = false;
                });
            }
        });

    }

    /**
     * An entry with an empty uuid is not added. An entry counts as a duplicate only when an
     * existing entry matches both its uuid and its name, each compared case-insensitively. With
     * uuid "a1", "Park.db" and "park.DB" are duplicates, while "Park(2).db" is added. This is
     * called again from onProjectDataChanged, so an entry rejected here can still be added later.
     */
    private static void addNewProject(ProjectLoaderProjectData data) {
        String uid = data.m_uuid;
        if(!TextUtils.isEmpty(uid)){
            // checking to avoid multi entries
            boolean found = false;
            for(int z = 0; z < m_projects.size(); z++) {
                if(m_projects.get(z).m_uuid.equalsIgnoreCase(uid)) {
                    String name = data.m_name;  // DEBUG
                    String m_name = m_projects.get(z).m_name;  // DEBUG

                    if(m_projects.get(z).m_name.equalsIgnoreCase(name)) {
                        found = true;
                        break;
                    }
                }
            }
            if(!found) {
                m_projects.add(data);
            }
        }
    }

    public static void addNewProjects(ArrayList<ProjectLoaderProjectData> datas) {
        for(int i = 0; i < datas.size(); i++) {
            addNewProject(datas.get(i));
        }
    }

    /**
     * True when any non-online entry has this uuid, compared case-insensitively.
     */
    public static boolean isDownloaded(String uid)
    {
        for(int i = 0; i < m_projects.size(); i++){
            if(m_projects.get(i).m_online) continue;
            if(!m_projects.get(i).m_uuid.equalsIgnoreCase(uid)) continue;
            return true;
        }

        return false;
    }

    /**
     * Accepts only existing files whose path ends in ".db" in any case. The uuid is the MD5 of the
     * file content. When a file with the same name is already in the projects folder, a dialog
     * offers rename, overwrite or cancel, and the method returns true as soon as the dialog is
     * shown, before any choice is made.
     */
    public static boolean addNewImportDBFile(Context ctx, File source)
    {
        if(!source.getAbsolutePath().toLowerCase().endsWith(".db")) return false;
        if(!source.exists()) return false;

        try
        {
            final String md5 = MD5.calculateMD5(source);
            final File targetdbFile = new File(new File(ctx.getFilesDir().getAbsolutePath(), PROJECT_FOLDER), source.getName());
            final File finalTargetdbFile = targetdbFile;

            if(targetdbFile.exists())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(ctx.getString(R.string.dialog_attention));
                builder.setMessage(ctx.getString(R.string.dialog_db_existing));
                builder.setNeutralButton(ctx.getString(R.string.dialog_db_rename), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                            // Rename keeps both files, for example Park.db and a new Park(2).db.
                            File f = getUniqueFile(finalTargetdbFile);
                            moveDatabaseFile(ctx, source, f, md5);
                    }
                });

                builder.setNegativeButton(ctx.getString(R.string.dialog_db_overwrite), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)  {
                        // Overwrite scans m_projects from the end, deletes the file of the first
                        // entry whose filename equals the target path and removes that entry. It
                        // then rebuilds the JSON before copying, so the old entry is not kept
                        // alongside the new one.
                        String pathToRemove = targetdbFile.getPath();

                        for(int z = m_projects.size() - 1; z >= 0; z--)
                        {
                            String testPath = m_projects.get(z).m_filename;
                            File rm = new File(testPath);
                            if(testPath.equals(pathToRemove)) {
                                if(rm.exists())
                                    rm.delete();
                                m_projects.remove(m_projects.get(z));
                                break;
                            }
                        }

                        updateProjectFile(ctx);
                        moveDatabaseFile(ctx, source, finalTargetdbFile, md5);
                        Toast.makeText(ctx, ctx.getString(R.string.db_overwritten), Toast.LENGTH_SHORT).show();
                    }
                });

                // The positive button is the cancel choice; it only closes the dialog.
                builder.setPositiveButton(ctx.getString(R.string.dialog_db_cancel_overwrite), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)  {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                return moveDatabaseFile(ctx, source, targetdbFile, md5);
            }

            return true;
        }catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the file, so the source stays in place. The new entry is marked as a local import and
     * records the source path, which copyBackLocalDatabase later writes to. It then rebuilds the
     * JSON and reloads the activity's list. Any exception returns false, even when the copy has
     * already happened.
     */
    private static boolean moveDatabaseFile(Context ctx, File source, File targetdbFile, String md5) {
        try {
            FileUtils.copyFile(source, targetdbFile);

            final File projectsfile = new File(ctx.getFilesDir().getAbsolutePath(), PROJECT_DATA_FILE);
            String jsonStr = getStringFromFile(projectsfile.getAbsolutePath());
            final JSONObject root = new JSONObject(jsonStr);
            final JSONArray projects = root.getJSONArray(PROJECT_JSON_NODE);

            ProjectLoaderProjectData newData = new ProjectLoaderProjectData(ctx);
            newData.m_localImport = true;
            newData.m_localImportSourcePath = source.getPath();

            newData.m_filename = targetdbFile.getAbsolutePath();
            newData.m_name = targetdbFile.getName();
            newData.m_uuid = md5;
            newData.m_description = "Lokale Datei";

            JSONObject n = newData.toJson();
            projects.put(n);

            String out = root.toString();
            writeToFile(out, projectsfile);

            updateProjectFile(ctx);

            ProjectLoaderActivity pa = (ProjectLoaderActivity) ctx;
            pa.m_projectLoader.loadLocalDBList();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the working database back over its original import source, then deletes the working
     * copy. The entry leaves m_projects only when that delete succeeds. A toast reports the
     * outcome either way, and ctx must be a ProjectLoaderActivity for the reload.
     */
    public static boolean copyBackLocalDatabase(Context ctx, ProjectLoaderProjectData data)
    {
        try {
            File targetdbFile = new File(data.m_localImportSourcePath);
            File sourceDBFile = new File(data.m_filename);
            FileUtils.copyFile(sourceDBFile, targetdbFile);
            if(sourceDBFile.delete()) {
                m_projects.remove(data);
            }
            updateProjectFile(ctx);

            ProjectLoaderActivity pa = (ProjectLoaderActivity) ctx;
            pa.getDBFileHander().loadLocalDBList();

        } catch (Exception e) {
            Toast.makeText(ctx, ctx.getString(R.string.local_db_import_copy_back_failed), Toast.LENGTH_LONG).show();
            return false;
        }

        Toast.makeText(ctx, ctx.getString(R.string.local_db_import_copy_back_success), Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Moves the file rather than copying it, under a unique name in the projects folder. The uuid
     * is the remote id found for dbFileRemotePath in the last folder listing, or null when that
     * path is not listed. Neither updateProjectFile nor a reload runs here.
     */
    public static boolean addNewDBFile(Context ctx, File source, ProjectLoaderProjectData newData)
    {
        try
        {
            File targetdbFile = new File(new File(ctx.getFilesDir().getAbsolutePath(), PROJECT_FOLDER), source.getName());
            targetdbFile = getUniqueFile(targetdbFile);
            FileUtils.moveFile(source, targetdbFile);

            final File projectsfile = new File(ctx.getFilesDir().getAbsolutePath(), PROJECT_DATA_FILE);
            String jsonStr = getStringFromFile(projectsfile.getAbsolutePath());
            final JSONObject root = new JSONObject(jsonStr);
            final JSONArray projects = root.getJSONArray(PROJECT_JSON_NODE);

            newData.m_filename = targetdbFile.getAbsolutePath();
            newData.m_name = targetdbFile.getName();
            newData.m_uuid = getRemoteIdByRemotePath(newData.dbFileRemotePath);

            JSONObject n = newData.toJson();
            projects.put(n);

            String out = root.toString();
            writeToFile(out,projectsfile);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Returns the file unchanged when it does not exist. Otherwise it inserts "(n)" before the
     * extension, starting at 2. The extension runs from the last dot of the full path. For
     * example, if Park.db and Park(2).db both exist, the result is Park(3).db.
     */
    private static File getUniqueFile(File file)
    {
        if(file != null && !file.exists()){
            return file;
        }

        File path = file.getParentFile();
        String filename = FilenameUtils.removeExtension(file.getName());
        String extension = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));

        int i = 2;
        do {
            StringBuilder  templ = new StringBuilder();
            templ.append(filename);
            templ.append("(");
            templ.append(i);
            templ.append(")");
            templ.append(extension);
            File result = new File(path, templ.toString());

            if(!result.exists()) {
                return result;
            }
            i++;
        }while(true);
    }

    /**
     * Overwrites the whole file using the platform default charset. Failures are only logged, so
     * callers cannot tell that the write failed.
     */
    public static void writeToFile(String data, File file) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Never returns null. Entries that fromJson turns into null are skipped, and any read or parse
     * failure returns the entries collected up to that point.
     */
    private static ArrayList<ProjectLoaderProjectData> getLocalDBFileList(Context ctx)
    {
        final ArrayList<ProjectLoaderProjectData> result = new ArrayList<>();

        final File projectsfile = new File(ctx.getFilesDir().getAbsolutePath(), PROJECT_DATA_FILE);

        try {
            // getStringFromFile returns "" on failure, and JSONObject rejects that, so a missing
            // file ends in the catch with an empty result.
            String jsonStr = getStringFromFile(projectsfile.getAbsolutePath());
            final JSONObject root = new JSONObject(jsonStr);
            final JSONArray projects = root.getJSONArray(PROJECT_JSON_NODE);

            if(projects == null) return result;
            int count = projects.length();
            if(count == 0) return result;

            for (int i = 0; i < projects.length(); i++) {
                ProjectLoaderProjectData project = ProjectLoaderProjectData.fromJson(ctx,projects.getJSONObject(i));
                if (project == null) {
                    continue;
                }
                result.add(project);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads line by line and adds "\n" after every line. The result therefore ends in a newline
     * when it is not empty, and CRLF line endings become LF. The platform default charset is used.
     */
    public static String convertStreamToString(InputStream is) throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Returns the file content, or "" on any failure, and never returns null.
     */
    public static String getStringFromFile (String filePath){

        FileInputStream fin = null;
        try {
            File fl = new File(filePath);
            fin = new FileInputStream(fl);
            String ret = convertStreamToString(fin);
            //Make sure you close all streams.
            fin.close();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ("");
    }

    /**
     * Handles every remote operation result. A failure resets the folder flag when it came from a
     * folder read and reports the error to the delegates. A success is passed to processing by
     * operation type.
     */
    @Override
    public void onRemoteOperationFinish(RemoteOperation operation, RemoteOperationResult result) {

        // on failure, reset the list flag and report the error to the delegates
        if (!result.isSuccess() ) {
            if (operation instanceof ReadFolderRemoteOperation) {
                m_downloadingOnlineList = false;
            }

            for (int i = 0; i < m_delegates.size(); i++) {
                m_delegates.get(i).onErrorHappens(result.getHttpCode(), result.getHttpPhrase());
            }
        }
        else {
            if (operation instanceof ReadFolderRemoteOperation) {
                // A folder result is processed only while a read is marked as running, and the
                // flag is cleared afterwards.
                if(m_downloadingOnlineList) {
                    processNewProjectList((ReadFolderRemoteOperation) operation, result);
                    m_downloadingOnlineList = false;
                }
            }
            else if (operation instanceof DownloadFileRemoteOperation){
                onSuccessfulDownload((DownloadFileRemoteOperation)operation, result);
            }
        }
    }

    /**
     * Exact, case-sensitive match on the path against the last folder listing. Returns null when
     * the path is not found.
     */
    public static String getRemoteIdByRemotePath(String remotePath)
    {
        for(int i = 0; i < m_remoteDatas.size(); i ++){
            if(m_remoteDatas.get(i).m_remotePath.equals(remotePath))
                return  m_remoteDatas.get(i).m_remoteId;
        }
        return  null;
    }

    /**
     * Turns the path into a remote id, then looks for a non-online entry whose uuid equals that
     * id. Returns false when the path is not in the last listing.
     */
    public static boolean isRemoteDBAlreadyDownloaded(String remotePath)
    {
        String uuid = getRemoteIdByRemotePath(remotePath);
        if(TextUtils.isEmpty(uuid)) return false;

        for(int i = 0; i < m_projects.size(); i++){
            if(m_projects.get(i).m_online) continue;
            if(!m_projects.get(i).m_uuid.equalsIgnoreCase(uuid)) continue;
            return true;
        }

        return false;
    }

    /**
     * Replaces the remote id table and creates one online entry per .json file. Each entry gets
     * this handler as its delegate, so loadMetaData reports back through onProjectDataChanged. For
     * example, a folder holding Park.db and Park.json records two ids and creates one entry.
     */
    private void processNewProjectList(ReadFolderRemoteOperation operation, RemoteOperationResult result)
    {
        ArrayList<ProjectLoaderProjectData> datas = new ArrayList<>();
        m_remoteDatas = new ArrayList<>();

        for(Object obj : result.getData() )
        {
            RemoteFile rf = (RemoteFile)obj;
            // Directories are left out of both the id table and the entry list.
            if(rf.getMimeType().equalsIgnoreCase("dir")) continue;

            RemoteFileID newId = new RemoteFileID();
            newId.m_remotePath = rf.getRemotePath();
            newId.m_remoteId = rf.getRemoteId();
            m_remoteDatas.add(newId);

            // Non-JSON files, such as the databases, still get an id recorded, so
            // getRemoteIdByRemotePath can resolve their paths later.
            if(!rf.getRemotePath().endsWith(".json")) continue;

            ProjectLoaderProjectData newData = new ProjectLoaderProjectData(m_context.get());
            newData.m_online = true;
            newData.m_metaFileRemotePath = rf.getRemotePath();
            newData.m_delegate = this;
            datas.add(newData);
        }

        addNewProjects(datas);
        for(int i = 0; i < datas.size(); i++) {
            ProjectLoaderProjectData project = datas.get(i);
            project.loadMetaData();
        }
        // With no project on the server no metadata arrives, so the delegates get the empty list here.
        for(int i = 0; datas.isEmpty() && i < m_delegates.size(); i++) {
            m_delegates.get(i).onOnlineProjectListLoaded(datas);
        }
    }

    /**
     * Takes the first file that listFiles returns from the cache folder iSiMAN5 and renames it
     * into the projects folder under the same name. The JSON file is not updated here.
     */
    private void onSuccessfulDownload(DownloadFileRemoteOperation operation, RemoteOperationResult result)
    {
        File downFolder = new File(m_context.get().getCacheDir(), "iSiMAN5");
        File downloadedFile = downFolder.listFiles()[0];

        // Move & Rename.
        File target = new File(m_context.get().getFilesDir().getAbsolutePath(), ProjectDBFileHandler.PROJECT_FOLDER + "/" + downloadedFile.getName());
        downloadedFile.renameTo(target);
    }

    @Override
    public void onProjectDataChanged(ProjectLoaderProjectData data)
    {
        // The merge and all delegate calls run on the main thread, whatever thread reported the
        // change.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                addNewProject(data);
                for (int i = 0; i < m_delegates.size(); i++) {
                    m_delegates.get(i).onProjectDataChanged(data);
                    // Each delegate gets the changed entry and then both freshly filtered lists,
                    // so its online and local views are rebuilt together.
                    m_delegates.get(i).onOnlineProjectListLoaded(getOnlineDatas());
                    m_delegates.get(i).onLocalProjectListLoaded(getLocalDatas());
                }
            }
        });
    }

    /**
     * Non-online entries whose database file exists on disk.
     */
    private static ArrayList<ProjectLoaderProjectData> getLocalDatas() {
        ArrayList<ProjectLoaderProjectData> result = new ArrayList<>();
        for(int i = 0; i < m_projects.size(); i++) {
            if(m_projects.get(i).m_online) continue;
            File f = new File(m_projects.get(i).m_filename);
            if(f.exists())
                result.add(m_projects.get(i));
        }
        return result;
    }

    /**
     * Online entries for which isRemoteDBAlreadyDownloaded returns false when given the entry's
     * m_filename.
     */
    private static ArrayList<ProjectLoaderProjectData> getOnlineDatas() {
        ArrayList<ProjectLoaderProjectData> result = new ArrayList<>();
        for(int i = 0; i < m_projects.size(); i++) {
            if(!m_projects.get(i).m_online) continue;
            if(!isRemoteDBAlreadyDownloaded(m_projects.get(i).m_filename))
                result.add(m_projects.get(i));
        }
        return result;
    }
}
