/*
 * Drives the jobs a user starts from MainActivity, each test in its own Robolectric app. It covers
 * the first start with its all-files access request, name dialog, folders and trial line, and
 * settings that must be stored with the types the code reads. It also covers adding, editing and
 * deleting WMS servers and finding them in the map's choice, the info menu, and fetching the help
 * file from a stubbed cloud folder. Static state that outlives one start is reset by reflection
 * wherever a test needs a new process.
 */
package de.selvolin.android.baumkontrolle.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.baumkontrolle.testutil.AppHost;
import de.selvolin.android.baumkontrolle.testutil.SampleDb;
import de.selvolin.android.baumkontrolle.testutil.Screens;
import de.selvolin.android.baumkontrolle.ui.helper.HelpUpdater;
import de.selvolin.android.baumkontrolle.ui.preferences.SettingsActivity;
import de.selvolin.android.baumkontrolle.ui.preferences.WMSPreferencesActivity;
import de.selvolin.android.map.MapActivity;
import de.selvolin.android.ui.LicenseInfoActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** First start, settings, WMS servers, info menu and help, all from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	/**
	 * Holds the stub server's folder for the help test; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The help test points the cloud stub at a temporary folder through this system property, and
	 * clearing it keeps later tests from reading that folder.
	 */
	@After
	public void stopServer() {
		System.clearProperty("owncloud.stub.root");
	}

	@Test
	public void firstStartAsksForTheNameAndShowsVersionAndTrial() throws Exception {
		// Resets the name-dialog flag and the help updater, so this start behaves like the first
		// one in a new process.
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		// a new install has no all-files access yet
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage", app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
		MainActivity main = AppHost.startMain();

		// Since no access is granted, the first activity the start launches is the system screen
		// for all-files access for this package.
		Intent access = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, access.getAction());
		assertEquals(Uri.parse("package:de.selvolin.android.baumkontrolle"), access.getData());

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof UserNameInputDialog);
		// Neither back nor yes with an empty name closes the dialog; the empty name shows an error
		// toast instead.
		dialog.onBackPressed();
		dialog.findViewById(R.id.btn_yes).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.error_username_is_required), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.usernameinputname)).setText("Erika Muster");
		// Once a name is entered, yes closes the dialog and stores the name in the default shared
		// preferences under the connection user-name key.
		dialog.findViewById(R.id.btn_yes).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Erika Muster", PreferenceManager.getDefaultSharedPreferences(main).getString("de.selvolin.pref.conn.usr_name", null));

		File ext = Environment.getExternalStorageDirectory();
		// The start creates its two working folders on external storage.
		assertTrue(new File(ext, "isiDroid").isDirectory() && new File(ext, "isiDroid_Backup").isDirectory());
		// first start: the app records the install date now, so the trial line reads "expired"; DEBUG keeps the buttons usable
		assertTrue(new File(ext, ".backups/de.selvolin/d").isFile());
		assertEquals("Version 0.49 162\nTestversion, verbleibende Zeit: abgelaufen",
				((TextView) main.findViewById(R.id.mainbottomtext)).getText().toString());
		for (int id : new int[] { R.id.butControl, R.id.butMap, R.id.butSettings, R.id.butHelp })
			assertTrue(main.findViewById(id).isEnabled());

		// the next start reads the recorded date (run out on 2022-06-01) and asks no name again in this process
		MainActivity again = AppHost.startMain();
		// The second activity shows the same bottom line as the first, read from the recorded
		// file.
		assertEquals(((TextView) main.findViewById(R.id.mainbottomtext)).getText().toString(), ((TextView) again.findViewById(R.id.mainbottomtext)).getText().toString());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void settingsStoreTheTypesTheCodeReadsAndReachTheListener() throws Exception {
		MainActivity main = AppHost.startMain();
		SampleDb.open(main);
		// Opening the sample database, selecting its project and clearing the measure cache makes
		// the first measure-type title come from the sample project.
		CommonDao.sProjectId = SampleDb.PROJECT_ID;
		MeasureDao.resetCacheListe();
		assertEquals("Totholz entfernen", MeasureDao.getMeasureTypeList(main, false).get(0).mTitle);

		PreferenceFragmentCompat settings = settingsScreen(openSettings(main));
		System.gc(); // the device collects garbage while the user is in the settings
		// Clicking this preference switches the measure-type titles to their longer text, and the
		// list read afterwards already shows the change.
		settings.findPreference(main.getString(R.string.project_settings_preference_leistungstext_key)).performClick();
		assertEquals("Totholz ab 3 cm entfernen", MeasureDao.getMeasureTypeList(main, false).get(0).mTitle);

		((AlertDialog) tap(settings, R.string.pref_key_mapcolor)).getListView().performItemClick(null, 2, 2);
		type(tap(settings, R.string.pref_location_key), "5");
		type(tap(settings, R.string.pref_location_stddev_key), "1.5");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// getInt and getFloat throw ClassCastException when a key holds another type. These reads
		// therefore prove that the color and the location value were stored as int and the
		// deviation as float, not as the typed text.
		assertEquals(0x550000FF, prefs.getInt(main.getString(R.string.pref_key_mapcolor), 0));
		assertEquals(5, prefs.getInt(main.getString(R.string.pref_location_key), 0));
		assertEquals(1.5f, prefs.getFloat(main.getString(R.string.pref_location_stddev_key), 0f), 0f);
	}

	@Test
	public void wmsServersCanBeAddedEditedAndDeletedAndTheMapOffersThem() {
		MainActivity main = AppHost.startMain();
		SettingsActivity settings = openSettings(main);
		PreferenceScreen screen = settingsScreen(settings).getPreferenceScreen();
		// The WMS server entry is the last preference on the screen.
		screen.getPreference(screen.getPreferenceCount() - 1).performClick();
		WMSPreferencesActivity wms = Robolectric.buildActivity(WMSPreferencesActivity.class, AppHost.nextStarted(settings, WMSPreferencesActivity.class)).setup().get();
		// The server list is the first child of the activity's content view.
		ListView list = (ListView) ((ViewGroup) wms.findViewById(android.R.id.content)).getChildAt(0);
		// A fresh app offers these three servers.
		assertEquals(Arrays.asList("OpenStreetMap", "Google Satellite", "Bing Aerial"), titles(list));

		// Menu item 1 opens the add dialog.
		shadowOf(wms).clickMenuItem(1);
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(add.isShowing()); // no name, no URL
		List<EditText> fields = editTexts(add);
		fields.get(0).setText("Stadtplan");
		fields.get(1).setText("http://127.0.0.1/tiles/{z}/{x}/{y}.png");
		// With both name and URL given, the positive button saves the server and closes the
		// dialog.
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(add.isShowing());

		// The new server is appended after the three built-in ones, at position 3, and tapping it
		// opens the edit dialog.
		list.performItemClick(null, 3, 3);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		editTexts(edit).get(0).setText("Stadtplan Nord");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// A long click on row 0 asks to delete the first server; confirming removes it, and idling
		// lets the list refresh.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The first server is gone, and the edited name has replaced the added one.
		assertEquals(Arrays.asList("Google Satellite", "Bing Aerial", "Stadtplan Nord"), titles(list));

		main.findViewById(R.id.butMap).performClick();
		MapActivity map = Robolectric.buildActivity(MapActivity.class, AppHost.nextStarted(main, MapActivity.class)).setup().get();
		// Menu item 2 of the map lists the servers, and the renamed one is the fourth entry.
		shadowOf(map).clickMenuItem(2);
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Stadtplan Nord", choices.getAdapter().getItem(3));
	}

	@Test
	public void infoMenuShowsVersionImpressumAndLicences() {
		MainActivity main = AppHost.startMain();
		ListView menu = openInfoMenu(main);
		// Row 0 of the info menu shows the version name and code.
		assertEquals("Version 0.49 (162)", ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
		menu.performItemClick(null, 1, 1);
		AlertDialog impressum = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.impressum_text), ((TextView) impressum.findViewById(android.R.id.message)).getText().toString());

		// Waits out the buttons' 1 s double-click guard, as AppHost.startMain does, so the second
		// tap on the info button counts.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		openInfoMenu(main).performItemClick(null, 2, 2);
		LicenseInfoActivity licences = Robolectric.buildActivity(LicenseInfoActivity.class, AppHost.nextStarted(main, LicenseInfoActivity.class)).setup().get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) licences.findViewById(android.R.id.content)).getChildAt(0);
		// The first view inside the licence screen's scroll container is the heading text.
		assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().startsWith("Lizenzen verwendeter Bibliotheken"));
	}

	@Test
	public void helpIsDownloadedFromTheCloudShownAndFetchedAgainWhenMissing() throws Exception {
		File server = tmp.newFolder();
		// Files under this root stand for the cloud, and the help file sits at the path the app
		// downloads it from.
		System.setProperty("owncloud.stub.root", server.getPath());
		File remote = new File(server, "cloud.example/iSiMAN5/help/help.pdf");
		remote.getParentFile().mkdirs();
		Files.write(remote.toPath(), "%PDF-1.4 Hilfe".getBytes(StandardCharsets.UTF_8));
		// With the help updater reset, this start fetches the file anew.
		newProcess();
		MainActivity main = AppHost.startMain();
		File local = new File(main.getExternalFilesDir("iSiMAN5/help"), "help.pdf");
		// The check passes once the local copy has the remote file's length; the bytes themselves
		// are compared after the view intent.
		BooleanSupplier fetched = () -> local.length() == remote.length();
		Screens.waitFor(fetched); // the start fetches it

		main.findViewById(R.id.butHelp).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The help file is opened through the app's FileProvider authority, with read permission
		// granted to the viewer.
		assertEquals(FileProvider.getUriForFile(main, "de.selvolin.android.baumkontrolle.fileprovider", local), view.getData());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));

		// With the local copy gone, the next tap after the guard reports it missing with a toast
		// and starts fetching it again, which the last wait checks.
		assertTrue(local.delete());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		main.findViewById(R.id.butHelp).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Hilfsdatei nicht gefunden"));
		Screens.waitFor(fetched);
	}

	/** Static state as a new app process has it. */
	private static void newProcess() throws Exception {
		// Clears the flag that stops the name dialog from being asked again within one process.
		Field shown = MainActivity.class.getDeclaredField("s_userDialogShown");
		shown.setAccessible(true);
		shown.set(null, false);
		// Drops the help updater's singleton, so the next start builds a new one that fetches the
		// help file.
		Field help = HelpUpdater.class.getDeclaredField("sInstance");
		help.setAccessible(true);
		help.set(null, null);
	}

	/**
	 * Taps Settings and builds the settings activity from the intent that tap started.
	 */
	private static SettingsActivity openSettings(MainActivity main) {
		main.findViewById(R.id.butSettings).performClick();
		return Robolectric.buildActivity(SettingsActivity.class, AppHost.nextStarted(main, SettingsActivity.class)).setup().get();
	}

	private static PreferenceFragmentCompat settingsScreen(SettingsActivity settings) {
		// The preferences fragment sits in the content container.
		return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps the preference with the key and returns the dialog it opens. */
	private static Dialog tap(PreferenceFragmentCompat settings, int key) {
		// Idling before the click lets work posted by the previous step run; idling after it lets
		// the dialog show before it is taken as the latest one.
		ShadowLooper.idleMainLooper();
		settings.findPreference(settings.getString(key)).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	private static void type(Dialog dialog, String text) {
		((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Typing goes into the preference dialog's edit field and the positive button confirms it;
		// idling then lets the preference store the value.
		ShadowLooper.idleMainLooper();
	}

	private static ListView openInfoMenu(MainActivity main) {
		main.findViewById(R.id.butInfo).performClick();
		// The info menu is a framework AlertDialog, not the AppCompat kind cast to elsewhere in
		// this class.
		return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add((String) list.getAdapter().getItem(i));
		return titles;
	}

	/** The text fields of a dialog's form (custom view: ScrollView > LinearLayout). */
	private static List<EditText> editTexts(Dialog dialog) {
		// Walks from the custom panel to its first child and then to that child's first child,
		// which is the form. It keeps the EditTexts in layout order, so the name comes first and
		// the URL second.
		ViewGroup form = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0);
		List<EditText> fields = new ArrayList<>();
		for (int i = 0; i < form.getChildCount(); i++)
			if (form.getChildAt(i) instanceof EditText)
				fields.add((EditText) form.getChildAt(i));
		return fields;
	}
}
