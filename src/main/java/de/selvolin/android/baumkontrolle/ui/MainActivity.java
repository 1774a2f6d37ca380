/*
 * Runs the start screen of the app. onCreate reads an install timestamp from a hidden file on
 * external storage, or creates that file, and turns it into remaining trial days. Those days are
 * shown with the version under the buttons, and in release builds the four main buttons are
 * disabled once no days remain. It also wires the start buttons, with a shared debounce and a
 * press-highlight listener, requests storage access, and adds any missing default tile sources to
 * a JSON list kept in shared preferences. onResume refreshes stored credentials, closes the
 * DataProvider database and starts the help updater, while a preference listener clears DAO caches
 * when two settings change.
 */
package de.selvolin.android.baumkontrolle.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import de.selvolin.android.baumkontrolle.BuildConfig;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.helper.HelpUpdater;
import de.selvolin.android.baumkontrolle.ui.preferences.SettingsActivity;
import de.selvolin.android.baumkontrolle.ui.preferences.WMSPreferencesActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectDBFileHandler;
import de.selvolin.android.baumkontrolle.ui.project.ProjectLoaderActivity;
import de.selvolin.android.baumkontrolle.ui.widget.ImageTextButton;
import de.selvolin.android.baumkontrolle.util.MapSelectionHelper;
import de.selvolin.android.map.MapActivity;
import de.selvolin.android.map.ShapeConverterOnline;
import de.selvolin.android.ui.GUISupport;
import de.selvolin.android.ui.LicenseInfoActivity;
import de.selvolin.android.util.VersionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so it outlives activity recreation within the same process and the user name dialog
     * opens only once per process.
     */
    private static boolean s_userDialogShown = false;
    protected ProgressBar mWaitProgressBar;
    private HelpUpdater m_helpUpdater;
    /**
     * Shared by every OnSingleClickListener of this activity, so the one-second debounce applies
     * across all buttons, not per button.
     */
    private long lastClickTime = 0;
    // SharedPreferences keeps its listeners only weakly
    private SharedPreferences.OnSharedPreferenceChangeListener m_prefListener;

    /**
     * Matched against the request code in onRequestPermissionsResult to pick out the storage
     * permission result.
     */
    private final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL = 96;

    public MainActivity() {

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Obtains the ShapeConverterOnline singleton with the application context before any view
        // is built; the returned instance is not kept here.
        ShapeConverterOnline.getInstance(this.getApplicationContext());
        // Kept because onResume starts it and showOfflineHelp asks it to download the help file.
        m_helpUpdater = HelpUpdater.getInstance(this);

        // Logo in der Actionbar anzeigen
        ActionBar actionbar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the logo setup is
        // skipped then.
        if (actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setLogo(R.drawable.app_icon_riwabaum);
            actionbar.setDisplayUseLogoEnabled(true);
        }

        setContentView(R.layout.activity_main);

        // Testlizenz: verbleibende Tage bis zum Ablaufdatum berechnen
        SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The current time is the fallback install timestamp; it is only written to disk when no
        // stored timestamp exists yet.
        java.util.Date today = GregorianCalendar.getInstance().getTime();
        String installDateStr = timeformat.format(today);
        // Stays 0 unless a stored timestamp is read and parsed, and the display branch below
        // treats 0 like an expired trial.
        int daysDiff = 0;

        // Hidden file holding the install timestamp text, placed under the external storage root
        // and not in app-private storage.
        String path = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + ".backups" + File.separatorChar + "de.selvolin" + File.separatorChar + "d";
        File dateFile = new File(path);
        // When the file is missing, the folder is created and the current time is written; any
        // failure while writing is ignored.
        if (!dateFile.exists()){
            File isiDroidFolder = new File(Environment.getExternalStorageDirectory().getPath() + File.separatorChar + ".backups" + File.separatorChar + "de.selvolin");
            if(!isiDroidFolder.exists()){ isiDroidFolder.mkdirs(); }
            try {
                writeToFile(installDateStr, path);
            }catch(Exception e){}
        }else{
            try {
                // If reading fails, installDateStr keeps the current time, which is then parsed
                // below.
                installDateStr = readFromFile(path);
            }catch(Exception e){}

            try {
                // Both strings must match the pattern above, or a ParseException leaves daysDiff
                // at 0.
                java.util.Date instDate = timeformat.parse(installDateStr);
                java.util.Date runOutDate = timeformat.parse("2022-06-01 00:00:01");

                // Zum Parsen und Vergleichen der Unix-Zeit bringen
                long millis1 = runOutDate.getTime();
                long millis2 = instDate.getTime();
                long diff = millis1 - millis2;
                // Whole days between install and expiry, truncated by integer division: 36 hours
                // (129,600,000 ms) divided by 86,400,000 gives 1. An install after the expiry
                // gives a negative value.
                daysDiff = (int)(diff / (1000 * 60 * 60 * 24));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }



        // Version name und code in bottom anzeigen

        TextView tv = (TextView) findViewById(R.id.mainbottomtext);
        if (tv != null) {
            try {
                final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                final String version = pInfo.versionName;
                final int versionCode = pInfo.versionCode;
                int daysLeftInt = daysDiff;
                String daysLeft = "";
                // Zero or negative days shows the expired text; in release builds the control,
                // map, settings and help buttons are disabled, and the info button stays usable.
                if (daysLeftInt <= 0) {
                    daysLeft += getString(R.string.main_test_days_left_done);
                    tv.setText(getString(R.string.main_version_title) + " " + version + " " + versionCode + "\n" + getString(R.string.main_test_days_left) + daysLeft);
                    if(!BuildConfig.DEBUG) {
                        ImageTextButton b = (ImageTextButton) findViewById(R.id.butControl);
                        b.setDisabled();
                        b = (ImageTextButton) findViewById(R.id.butMap);
                        b.setDisabled();
                        b = (ImageTextButton) findViewById(R.id.butSettings);
                        b.setDisabled();
                        b = (ImageTextButton) findViewById(R.id.butHelp);
                        b.setDisabled();
                    }
                } else {
                    // Exactly one day takes the singular resource string; every other positive
                    // count takes the plural one.
                    if (daysLeftInt == 1)
                        daysLeft += " " + daysLeftInt + " " + getString(R.string.main_test_days_left_day);
                    else
                        daysLeft += " " + daysLeftInt + " " + getString(R.string.main_test_days_left_days);
                    tv.setText(getString(R.string.main_version_title) + " " + version + " " + versionCode + "\n" + getString(R.string.main_test_days_left) + daysLeft);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // default uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });

        // Einstellungen: Standardwerte setzen
        GeneralUtils.setPreferenceDefault(this,R.string.project_settings_common_detail_view_key,false);
        GeneralUtils.setPreferenceDefault(this,R.string.project_settings_common_tree_coverage_key,true);

        // Einstellungsänderungen registrieren und auf Änderungen reagieren
        createSharedPrefListener();

        // Kept protected so the progress bar can be reached outside this method.
        mWaitProgressBar = (ProgressBar) findViewById(R.id.activity_main_progressbar);

        final ImageTextButton butControl = (ImageTextButton) findViewById(R.id.butControl);
        // The click runs only if at least a second has passed since the last accepted click;
        // BackgroundChanger returns false, so the click still reaches this listener.
        butControl.setOnClickListener(new OnSingleClickListener() {
            public void onSingleClick(View v) {
                showProjectList();
            }
        });
        butControl.setOnTouchListener(new BackgroundChanger());

        final ImageTextButton butMap = (ImageTextButton) findViewById(R.id.butMap);
        butMap.setOnClickListener(new OnSingleClickListener() {
            public void onSingleClick(View v) {

                final Intent intent = new Intent(MainActivity.this, MapActivity.class);
                // Extras are read by MapActivity; the title string is passed as a literal and not
                // as a resource.
                intent.putExtra("EXTRA_ACTION_MODE", 95);
                intent.putExtra("EXTRA_TITLE", "Aktuelle Position");
                MainActivity.this.startActivity(intent);
            }
        });
        butMap.setOnTouchListener(new BackgroundChanger());

        final ImageTextButton butSettings = (ImageTextButton) findViewById(R.id.butSettings);
        butSettings.setOnClickListener(new OnSingleClickListener() {
            public void onSingleClick(View v) {
                Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
                MainActivity.this.startActivity(settings);
                MainActivity.this.overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
            }
        });
        butSettings.setOnTouchListener(new BackgroundChanger());

        final ImageTextButton butHelp = (ImageTextButton) findViewById(R.id.butHelp);
        // Long press opens the context menu registered below; a short tap opens the offline help.
        butHelp.setLongClickable(true);
        butHelp.setOnClickListener(new OnSingleClickListener() {
            public void onSingleClick(View v) {
                showOfflineHelp();

            }
        });
        butHelp.setOnTouchListener(new BackgroundChanger());

        registerForContextMenu(butHelp);

        final View butInfo = findViewById(R.id.butInfo);
        butInfo.setOnClickListener(new OnSingleClickListener() {
            public void onSingleClick(View v) {
                // A short tap on the info view opens its context menu directly, so a long press is
                // not needed.
                MainActivity.this.openContextMenu(v);
            }
        });
        butInfo.setOnTouchListener(new BackgroundChanger());

        registerForContextMenu(butInfo);

        // The dialog opens on the first onCreate of the process and is not shown again after
        // rotation or relaunch while the process lives.
        if (!s_userDialogShown) {
            UserNameInputDialog cdd = new UserNameInputDialog(this);
            cdd.show();
            s_userDialogShown = true;
        }

        // From API 30 the user is sent to the all-files-access settings page when access is
        // missing. Older versions ask for the runtime permissions, and the answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager()) {
                Uri uri = Uri.parse("package:de.selvolin.android.baumkontrolle");
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                startActivity(intent);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, REQUEST_CODE_PERMISSION_WRITE_EXTERNAL);
        }

        // Being false, the stored list is always parsed; with true it would be replaced by an
        // empty object before the defaults are added.
        final boolean clear = false;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The empty default makes the JSONObject constructor throw, so a first run falls into the
        // catch and starts from a fresh object.
        String json = sp.getString(getString(R.string.project_settings_wmsserver_list), "");
        JSONObject root;
        try {
            if (clear)
                root = new JSONObject();
            else
                root = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            root = new JSONObject();
        }

        JSONArray items;
        try {
            // A missing items key gets a new array put into root, so the entries added below are
            // included in the saved JSON.
            items = root.getJSONArray("items");
        } catch (JSONException e) {
            e.printStackTrace();
            items = new JSONArray();
            try {
                root.put("items", items);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // Each source is added only if no entry with the same title, ignoring case, exists yet.
        // Repeated launches therefore add no duplicates and keep user edits to same-titled
        // entries.
        addWMSSource(items, "OpenStreetMap", "http://tile.openstreetmap.org/{z}/{x}/{y}.png", 2, 1, 26, 90);
        addWMSSource(items, "Google Satellite", "https://mt1.google.com/vt/lyrs=s&x={x}&y={y}&z={z}", 2, 1, 26, 100);
        addWMSSource(items, "Bing Aerial", "http://ecn.t3.tiles.virtualearth.net/tiles/a{quadkey}.jpeg?g=1", 2, 1, 26, 100);

        // The merged list is written back on every onCreate; apply stores it asynchronously.
        SharedPreferences.Editor edt = sp.edit();
        edt.putString(getString(R.string.project_settings_wmsserver_list), root.toString());
        edt.apply();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSION_WRITE_EXTERNAL) {
            // Only the first result is checked, which belongs to WRITE_EXTERNAL_STORAGE as the
            // first entry of the requested array.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                Toast.makeText(this, "Storage Permission Granted", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, "Storage Permission Denied", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tile address as zoom/x/y: x grows linearly with longitude and y follows the Mercator
     * projection. For example, lat 0, lon 0, zoom 1 gives x = floor(180/360·2) = 1 and y =
     * floor((1−log(0+1)/π)/2·2) = 1, so "1/1/1".
     */
    public String getTileNumber(final double lat, final double lon, final int zoom) {
        int xtile = (int) Math.floor((lon + 180) / 360 * (1 << zoom));
        int ytile = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << zoom));
        // Clamping keeps both indices within 0 to 2^zoom−1, because latitudes near the poles or
        // longitude 180 map outside that range.
        if (xtile < 0)
            xtile = 0;
        if (xtile >= (1 << zoom))
            xtile = ((1 << zoom) - 1);
        if (ytile < 0)
            ytile = 0;
        if (ytile >= (1 << zoom))
            ytile = ((1 << zoom) - 1);
        return ("" + zoom + "/" + xtile + "/" + ytile);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Scans items linearly by title. Any exception during the scan, such as an entry without a
     * title, ends the scan and the source is appended anyway.
     */
    private void addWMSSource(JSONArray items, String name, String url, int type, int min, int max, int opacity) {
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                if (o.getString(WMSPreferencesActivity.KEY_TITLE).equalsIgnoreCase(name))
                    return;
            }
        } catch (Exception e) {
        }

        JSONObject newData = new JSONObject();
        try {
            newData.put(WMSPreferencesActivity.KEY_TITLE, name);
            newData.put(WMSPreferencesActivity.KEY_SERVER_URL, url);
            newData.put(WMSPreferencesActivity.KEY_SERVER_TYPE, type);
            newData.put(WMSPreferencesActivity.KEY_MINZ, min);
            newData.put(WMSPreferencesActivity.KEY_MAXZ, max);
            newData.put(WMSPreferencesActivity.KEY_OPACITY, opacity);
            // Appended in place, so the caller's root object, which holds this array, contains the
            // new entry when it is serialized.
            items.put(newData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this);

        // Release builds only: the static credentials on ProjectDBFileHandler are refreshed from
        // preferences on each resume and become empty strings when unset.
        if (!BuildConfig.DEBUG) {
            ProjectDBFileHandler.NC_USERNAME = sharedPreferences.getString(getString(R.string.pref_key_login), "");
            ProjectDBFileHandler.NC_PASSWORD = sharedPreferences.getString(getString(R.string.pref_key_password), "");
        }
        // Called on every return to this screen, including the first start.
        DataProvider.closeDatabase();
        m_helpUpdater.start();
    }

    // ----------------------- Kontext-Menü für Hilfe und Info ---------------------------

    /**
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     * android.view.View,
     * android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.start_title);
        MenuInflater inflater = getMenuInflater();
        // The menu is chosen by comparing the view with the help and info buttons; other views get
        // only the header title.
        if (v == findViewById(R.id.butHelp)) {
            inflater.inflate(R.menu.context_menu_help, menu);
        } else if (v == findViewById(R.id.butInfo)) {
            inflater.inflate(R.menu.context_menu_info, menu);
            MenuItem miVersion = menu.findItem(R.id.info_menu_version);
            // The version title comes from VersionHelper; any exception hides the item, and the
            // null check covers a menu without that item.
            try {
                miVersion.setVisible(true);
                miVersion.setTitle("Version " + VersionHelper.getVersionViewName(this));
            } catch (Exception e) {
                if (miVersion != null)
                    miVersion.setVisible(false);
            }

        } else {
            String sName = v.getClass().getName();
            if (v instanceof Button) {
                String sCaption = ((Button) v).getText().toString();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int menuItemId = item.getItemId();
        // Only the imprint and licence items are handled here; every other item, including the
        // version entry, goes to the superclass.
        switch (menuItemId) {

            case R.id.info_menu_impressum:
                showImpressum();
                return true;

            case R.id.info_menu_licenses:
                showThirdPartyLicences();
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String message = "";
        // Request codes 95, 2 and 1 go to MapSelectionHelper, and 2 and 1 pass on the result code
        // and data. Any other code shows a toast naming that code.
        if (requestCode == 95) {
            MapSelectionHelper.selectSingleTree(this);
        } else if (requestCode == 2) {
            MapSelectionHelper.startMapFromActivityAsSingleSelect(this, resultCode, data);
        } else if (requestCode == 1) {

            MapSelectionHelper.startMapFromActivityAsSingleSelect(this, resultCode, data);
        } else {
            message = "unhandled request code " + requestCode;
        }
        if (!TextUtils.isEmpty(message))
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies an asset to outpath, creating parent folders first. I/O errors are logged, and each
     * stream is closed in finally with its own close error ignored.
     */
    private void copyAsset(final String filename, final String outpath) {
        final AssetManager assetManager = getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            final File outFile = new File(outpath);
            outFile.getParentFile().mkdirs();
            out = new FileOutputStream(outFile);
            copyFile(in, out);
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + filename, e);
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
            if (out != null) {
                try { out.close(); } catch (IOException e) { }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1 and writes only the bytes read each time;
     * closing both streams is left to the caller.
     */
    private void copyFile(final InputStream in, final OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private void showProjectList() {
        // start project list
        Intent intent = new Intent(this, ProjectLoaderActivity.class);
        // Tells ProjectLoaderActivity which kind of project data to list.
        intent.putExtra("EXTRA_KEY_PROJECT_DATA_TYPE", 0);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    private void showThirdPartyLicences() {
        Intent infotent = new Intent(this, LicenseInfoActivity.class);
        // LicenseInfoActivity receives the licence file name from a string resource.
        infotent.putExtra(LicenseInfoActivity.EXTRA_KEY_FILENAME, getString(R.string.ba_licences_file));
        this.startActivity(infotent);
    }

    private void showImpressum() {
        GUISupport.showDialog(this, R.string.title_impressum, R.string.impressum_text);
    }

    private void saveLog() {

    }

    private void showLog() {

    }

    private void showOfflineHelp() {
        // The content URI uses the authority package name plus ".fileprovider" and points to
        // help.pdf in the app-specific external folder iSiMAN5/help. It is built before the
        // existence check.
        Uri apkURI = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".fileprovider", new File(this.getExternalFilesDir("iSiMAN5/help"), "help.pdf"));

        File f = new File(this.getExternalFilesDir("iSiMAN5/help"), "help.pdf");
        // An existing file opens in a viewer with URI grants; otherwise a toast appears and
        // HelpUpdater.doDownload fetches the file for a later tap.
        if(f.exists()) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, apkURI);
            this.grantUriPermission("de.selvolin.android.baumkontrolle", apkURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // setFlags replaces all earlier flags, so the grant flags must be added after this
            // call.
            intent.setFlags(1073741824);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(intent);
        }else{
            Toast.makeText(this, "Hilfsdatei nicht gefunden. Bitte stellen Sie sicher dass eine Internetverbindung vorhanden ist!", Toast.LENGTH_SHORT).show();
            m_helpUpdater.doDownload(this);
        }
    }

    /**
     * Registrierung eines SharedPreference Change Listeners, der bei Änderungen in den Voreinstellungen benachrichtigt wird
     */
    private void createSharedPrefListener() {
        SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Keys are compared with resource strings, so only the two named settings trigger
                // cache work.
                if (key.equals(getString(R.string.project_settings_preference_leistungstext_key))) {
                    // Liste der Leistungen neu aufbauen
                    MeasureDao.resetCacheListe();
                    // The cache is reset first so initMeasureList rebuilds the measure list from
                    // the changed setting.
                    MeasureDao.initMeasureList(MainActivity.this);
                }
                if (key.equals(getString(R.string.project_settings_preference_botanischer_name_key))) {
                    // Liste der Botanischer-Namen neu aufbauen
                    TreeViewDao.resetCachedLists();
                }
            }
        };
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        // Keeping the listener in a field holds it for the activity's lifetime, so it keeps
        // receiving changes.
        m_prefListener = preferenceChangeListener;
    }

    /**
     * Writes the string in the platform default charset. A missing path throws
     * FileNotFoundException to the caller, and write errors are ignored.
     */
    private void writeToFile(String data,String fpath) throws FileNotFoundException {
        File file = new File(fpath);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data.getBytes());
            fos.close();
        } catch (IOException e) {
        }
    }

    /**
     * The buffer is sized to the file length and filled by a single read, then decoded with the
     * platform default charset.
     */
    private String readFromFile(String fpath) throws FileNotFoundException {
        File file = new File(fpath);
        //init array with file length
        byte[] bytesArray = new byte[(int) file.length()];

        FileInputStream fis = new FileInputStream(file);
        try {
            fis.read(bytesArray); //read file into bytes[]
            fis.close();
        }catch(FileNotFoundException e){
        }catch(IOException f){
        }
        return new String(bytesArray);
    }

    /**
     * On press, the pressed border is shown; on release or cancel, the normal border comes back,
     * except for the info view, which gets a white background. Returning false lets click and
     * long-click handling go on.
     */
    private class BackgroundChanger implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                Drawable border = ContextCompat.getDrawable(view.getContext(), R.drawable.start_buttonborder_pressed);
                GeneralUtils.setViewBackgroundDrawable(view, border);
            } else if ((event.getAction() == android.view.MotionEvent.ACTION_UP) || (event.getAction() == android.view.MotionEvent.ACTION_CANCEL)) {
                if (view.getId() == R.id.butInfo) {
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    Drawable border = ContextCompat.getDrawable(MainActivity.this.getBaseContext(), R.drawable.start_buttonborder);
                    GeneralUtils.setViewBackgroundDrawable(view, border);
                }

            }
            return false;
        }

    }

    /** Abstract listener that ignores multiple clicks within short interval */
    private abstract class OnSingleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // elapsedRealtime is monotonic, so clock changes do not affect the debounce. A click
            // within 1000 ms of the last accepted click on any button is dropped.
            if (SystemClock.elapsedRealtime() - MainActivity.this.lastClickTime < 1000) {
                return;
            }
            // Only accepted clicks update the timestamp, so fast repeated taps cannot keep pushing
            // the window forward.
            MainActivity.this.lastClickTime = SystemClock.elapsedRealtime();
            onSingleClick(v);
        }

        /**
         * Subclasses put the button's action here; it runs only after the debounce check passes.
         */
        public abstract void onSingleClick(final View view);
    }
}
