/*
 * Hosts a two-page pager of project databases, with the local ones on page 0 and the online ones
 * on page 1, above a bottom toolbar. The toolbar's actions are forwarded to a shared
 * ProjectDBFileHandler, which the page fragments reach through getDBFileHander. Scrolling the
 * pager sets m_online; updateBottomButtons then shows the actions for that side and enables them
 * only when the current page reports selected items. The import action opens the system document
 * picker, and the chosen Uri is mapped back to a file path and handed to
 * ProjectDBFileHandler.addNewImportDBFile. Each resume closes the shared database through
 * DataProvider.
 */
package de.selvolin.android.baumkontrolle.ui.project;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.ui.helper.ActionAlwaysMenuInflater;

import java.io.File;
import java.util.ArrayList;

public class ProjectLoaderActivity extends AppCompatActivity {
    /**
     * Request code for the import picker; onActivityResult reacts only to this code.
     */
    public static final int REQUESTCODE_DB_GET = 10401;
    public static final int REQUESTCODE_DB_COPY_BACK = 10402;

    private static final String TAG = ProjectLoaderActivity.class.getSimpleName();
    ViewPager mPager;


    /**
     * Page indexes that match the order in which addTabs fills mPages.
     */
    private static final int PAGE_LOCAL_DATABASES = 0;
    private static final int PAGE_ONLINE_DATABASES = 1;

    /**
     * Created in onCreate before addTabs and the pager adapter, so the fragments find it set when
     * they ask for it through getDBFileHander.
     */
    public ProjectDBFileHandler m_projectLoader;
    protected Toolbar mBottomToolbar;

    protected ArrayList<Fragment> mPages;
    ProjectLoaderPagerAdapter mPagerAdapter;
    /**
     * True while the pager is more than halfway towards the online page; it decides which toolbar
     * actions updateBottomButtons shows.
     */
    public boolean m_online=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project_loader);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setLogo(R.drawable.app_icon_riwabaum);
            actionbar.setDisplayUseLogoEnabled(true);
        }

        mBottomToolbar = (Toolbar) findViewById(R.id.activity_project_loader_bottom_toolbar);
        mBottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each handled action returns true. The work itself is delegated to
                // m_projectLoader, which acts on the current selection.
                if (item.getItemId() == R.id.project_loader_toolbar_action_delete) {
                    m_projectLoader.deleteSelectedOfflineProjects();
                    return true;
                }
                if (item.getItemId() == R.id.project_loader_toolbar_action_upload) {
                    m_projectLoader.uploadOnlineProjects();
                    return true;
                }
                if (item.getItemId() == R.id.project_loader_toolbar_action_backup) {
                    // The backup folder on external storage is created first if it is missing, and
                    // then backupProjects runs.
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "isiDroid_Backup" );
                    if (!file.exists())
                    {
                        file.mkdirs();
                    }

                    m_projectLoader.backupProjects();
                    return true;
                }
                if (item.getItemId() == R.id.project_loader_toolbar_action_download) {
                    m_projectLoader.downloadOnlineProjects();
                    return true;
                }
                if (item.getItemId() == R.id.project_loader_toolbar_action_import) {
                        // Opens the system picker for any file type; the result comes back in
                        // onActivityResult under REQUESTCODE_DB_GET.
                        Intent intent = new Intent();

                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);

                    intent.setType("*/*");

                    // Creates the isiDroid folder if it is missing and passes it to the picker as
                    // the initial-location extra.
                    File newfile = new File(Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "isiDroid" );
                    if (!newfile.exists())
                    {
                        newfile.mkdirs();
                    }
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, newfile);
                    startActivityForResult(intent, REQUESTCODE_DB_GET);
                }

                return false;
            }
        });


        // Inflates the menu into the bottom toolbar, whose items updateBottomButtons later looks
        // up by id.
        ActionAlwaysMenuInflater.inflate(getMenuInflater(), R.menu.project_loader_menu, mBottomToolbar.getMenu(), false);

        m_projectLoader = new ProjectDBFileHandler();
        m_projectLoader.init(this);
        addTabs();
        mPager = (ViewPager) findViewById(R.id.project_loader_pager);
        // The adapter reads mPages, so addTabs must have run before this line.
        mPagerAdapter = new ProjectLoaderPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The limit equals the page count (2), so neither page's fragment is destroyed while
        // swiping and both keep their loaded lists.
        mPager.setOffscreenPageLimit(mPages.size());
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d(TAG, "pos: " + position + " pO: " + positionOffset + " pOx: " + positionOffsetPixels);
                // Position plus offset gives a continuous value from 0 (local) to 1 (online). At
                // position 0 with offset 0.6 the sum 0.6 is above 0.5, so the online actions apply
                // before the swipe settles.
                m_online = (position + positionOffset > 0.5);

                // The toolbar refresh is posted 100 ms later on the main looper instead of running
                // inside the scroll callback, and one post is queued for each scroll event.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                updateBottomButtons();
                            }
                        },
                        100
                );
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mPager.setAdapter(mPagerAdapter);

        PagerTitleStrip pagerTitleStrip = (PagerTitleStrip) findViewById(R.id.project_loader_pager_Strip);
        pagerTitleStrip.setNonPrimaryAlpha(0.2f);
        // From Android 11 (API 30), when all-files access is missing, the system settings page for
        // granting it is opened; onCreate carries on without waiting for the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()){
            Uri uri = Uri.parse("package:de.selvolin.android.baumkontrolle");
            // Open the settings page for granting all-files access
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
            startActivity(myIntent);
        }
        // Sets the initial toolbar state with m_online false, which means the local page.
        updateBottomButtons();



    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from the picker and from the settings page.
        DataProvider.closeDatabase();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUESTCODE_DB_GET) {
            // A cancelled picker delivers no data and is ignored silently, while a failed path
            // mapping or a failed import shows the same toast.
            if (data == null || data.getData() == null) {
                return;
            }
            
            File dbFile = convertUriToFile(data.getData());


            if (dbFile == null)
            {
                Toast.makeText(this, getString(R.string.local_db_import_failed), Toast.LENGTH_LONG).show();
                return;
            }
            boolean success =ProjectDBFileHandler.addNewImportDBFile(this, dbFile);
            if (!success)
            {
                Toast.makeText(this, getString(R.string.local_db_import_failed), Toast.LENGTH_LONG).show();
            }



        }
    }
    /**
     * Maps a document Uri to a File by its last path segment. For primary:Download/a.db the result
     * is the external storage root plus /Download/a.db. For another volume such as 1234-ABCD:a.db,
     * the app's external files dirs are searched for one whose path contains 1234-ABCD; that path
     * is cut just after the id and /a.db is appended. It returns null when no dir matches or on
     * any exception, for example a null segment or a non-primary segment without a colon.
     */
    private  File convertUriToFile(final Uri pUri) {
        try
        {
            // document ids have the form "<volume>:<relative path>"
            final String pathSegment = pUri.getLastPathSegment();
            String filePath = "";
            String fileName = pathSegment.substring(pathSegment.indexOf(':') + 1);
            if (!pathSegment.startsWith("primary")) {
                File[] list = getExternalFilesDirs("");
                String volumeId = pathSegment.substring(0, pathSegment.indexOf(':'));

                for (File file : list) {
                    String modifiedPath = file.getPath();
                    if (modifiedPath.contains(volumeId)) {
                        filePath = modifiedPath.substring(0, modifiedPath.indexOf(volumeId) + volumeId.length()) + "/" + fileName;
                        break;
                    }
                }

            } else {
                File filePathFile = Environment.getExternalStorageDirectory();

                filePath = filePathFile + "/" + fileName;
            }
            if (TextUtils.isEmpty(filePath)) {
                return null;
            }

            return new File(filePath);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public void updateBottomButtons() {


        // Looks up the delegate for the page that m_online selects; that page's fragment must
        // implement ProjectDBHandlerDelegate or the cast throws.
        ProjectDBFileHandler.ProjectDBHandlerDelegate handler = (ProjectDBFileHandler.ProjectDBHandlerDelegate) mPagerAdapter.getItem(m_online ? PAGE_ONLINE_DATABASES : PAGE_LOCAL_DATABASES);
        if (handler == null) {
            return;
        }
        int size = handler.getSelectedItems();
        MenuItem upload = mBottomToolbar.getMenu().findItem(R.id.project_loader_toolbar_action_upload);
        MenuItem download = mBottomToolbar.getMenu().findItem(R.id.project_loader_toolbar_action_download);
        MenuItem backup = mBottomToolbar.getMenu().findItem(R.id.project_loader_toolbar_action_backup);
        MenuItem delete = mBottomToolbar.getMenu().findItem(R.id.project_loader_toolbar_action_delete);
        MenuItem mimport = mBottomToolbar.getMenu().findItem(R.id.project_loader_toolbar_action_import);
        // The local page shows delete, upload, backup and import, and the online page shows only
        // download.
        delete.setVisible(!m_online);
        upload.setVisible(!m_online);
        backup.setVisible(!m_online);

        download.setVisible(m_online);
        mimport.setVisible(!m_online);
        // The selection-dependent actions need at least one selected item, while import stays
        // enabled whatever the selection.
        upload.setEnabled(size > 0);
        download.setEnabled(size > 0);
        delete.setEnabled(size > 0);
        backup.setEnabled(size > 0);

    }

    protected void addTabs() {
        mPages = new ArrayList<Fragment>();
        mPages.add(new ProjectLoaderLocalDBsFragment());
        mPages.add(new ProjectLoaderOnlineDBsFragment());
    }


    public ProjectDBFileHandler getDBFileHander()
    {
        return this.m_projectLoader;
    }

    public void showTab(int num) {
        mPager.setCurrentItem(num);
    }

    private class ProjectLoaderPagerAdapter extends FragmentStatePagerAdapter {

        String[] m_titles = new String[]{"Lokale Datenbanken", "Online"};

        public ProjectLoaderPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return m_titles[position];
        }

        @Override
        public Fragment getItem(int position) {

            // Returns the stored instance rather than a new one, so updateBottomButtons and the
            // pager work on the same fragments.
            return mPages.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the base class can hand back a restored fragment instead of the one
            // built in addTabs. Storing it keeps mPages pointing at the instance that is actually
            // on screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mPages.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

    }


}
