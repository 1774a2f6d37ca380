/*
 * Robolectric tests drive MainActivity's control button into ProjectLoaderActivity and check what
 * its local and online tabs do with project databases. Each test points RemoteOperation at a fresh
 * temporary folder, where a folder named after the server host holds /iSiMAN5. The tests also read
 * and write the app's projects.json directly. The helpers tap rows, checkboxes and bottom toolbar
 * actions, answer dialogs and the document picker, then idle the main looper so that posted work
 * has run before the asserts. Screens.waitFor polls for results that arrive later. setUp and
 * tearDown clear the static project list so that entries don't carry from one test to the next.
 */
package de.selvolin.android.baumkontrolle.ui.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.owncloud.android.lib.common.operations.RemoteOperation;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.testutil.AppHost;
import de.selvolin.android.baumkontrolle.testutil.SampleDb;
import de.selvolin.android.baumkontrolle.testutil.Screens;
import de.selvolin.android.baumkontrolle.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * Local project databases (list, import, open, delete, back up) and the online ones on the
 * ownCloud stand-in's server folder (list, download, upload), run from MainActivity's control button.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectDatabaseJobsTest {

	/**
	 * Indices into loader.mPages and the pager: list(), row() and shown() use them to pick a tab,
	 * and the empty-state test compares ONLINE with mPager.getCurrentItem().
	 */
	static final int LOCAL = 0, ONLINE = 1;

	/**
	 * JUnit makes a new folder for each test and deletes it afterwards, so server files never
	 * outlive a test.
	 */
	@Rule
	public TemporaryFolder servers = new TemporaryFolder();
	/** The folder /iSiMAN5 of the server the app lists. */
	File server;
	/**
	 * Set in setUp. loader stays null until openLoader runs, or until the empty-state test builds
	 * it by hand, and every tab helper dereferences it.
	 */
	MainActivity main;
	ProjectLoaderActivity loader;

	@Before
	public void setUp() {
		// The property is cleared again in tearDown so the folder path doesn't reach later test
		// classes.
		System.setProperty(RemoteOperation.ROOT_PROPERTY, servers.getRoot().getPath());
		// The server folder is named by the host of NC_SERVER_URL and is not created here:
		// onServer and the empty-state test create it, and onlineListShowsServerError relies on it
		// being absent.
		server = new File(servers.getRoot(), Uri.parse(ProjectDBFileHandler.NC_SERVER_URL).getHost() + "/iSiMAN5");
		// m_projects is static, so entries from an earlier test in the same JVM would otherwise
		// stay in it.
		ProjectDBFileHandler.m_projects.clear();
		// Registers the provider before main starts, so the app's resolver calls reach a
		// DataProvider.
		Robolectric.setupContentProvider(DataProvider.class, DataProvider.AUTHORITY);
		main = AppHost.startMain();
	}

	@After
	public void tearDown() {
		System.clearProperty(RemoteOperation.ROOT_PROPERTY);
		ProjectDBFileHandler.m_projects.clear();
		DataProvider.closeDatabase();
	}

	// ---- jobs

	@Test
	public void listsLocalDatabases() throws Exception {
		// projects.json has to exist before the loader opens, because the loader reads it on
		// start.
		listed(SampleDb.create(main));
		openLoader();

		Screens.waitFor(() -> list(LOCAL).getItemCount() == 1);
		assertEquals("sample_project.db", rowText(LOCAL, 0, R.id.project_loader_list_item_title));
		assertEquals("Beispiel", rowText(LOCAL, 0, R.id.project_loader_list_item_description));
	}

	@Test
	public void importsDatabaseAndRenamesOnNameClash() throws Exception {
		// The file is moved into external storage so that pick can address it as a primary-volume
		// document.
		File picked = onSdcard("sample_project.db");
		openLoader();
		pick(picked);
		Screens.waitFor(() -> list(LOCAL).getItemCount() == 1);
		assertEquals("Lokale Datei", rowText(LOCAL, 0, R.id.project_loader_list_item_description));

		// The second pick clashes with the name of the first import, so a dialog asks what to do.
		pick(picked);
		answer(DialogInterface.BUTTON_NEUTRAL); // "Umbenennen"
		Screens.waitFor(() -> list(LOCAL).getItemCount() == 2);
		assertTrue(new File(main.getFilesDir(), "projects/sample_project(2).db").exists());
		// Index 1 is the entry for the renamed copy, added after the first import.
		JSONObject imported = projects().getJSONObject(1);
		assertEquals("sample_project(2).db", imported.getString("name"));
		assertEquals(picked.getPath(), imported.getString("localImportSource"));
		assertEquals(1, imported.getInt("localImport"));
	}

	@Test
	public void opensLocalDatabase() throws Exception {
		listed(SampleDb.create(main));
		openLoader();
		Screens.waitFor(() -> list(LOCAL).getItemCount() == 1);

		// Tapping a local row opens that database and starts ProjectGenericDataListActivity.
		row(LOCAL, 0).performClick();
		assertProjectListShown();
	}

	@Test
	public void backsUpAndDeletesLocalDatabase() throws Exception {
		File db = listed(SampleDb.create(main));
		openLoader();
		Screens.waitFor(() -> list(LOCAL).getItemCount() == 1);
		// Backup and delete act on the checked rows, so the row is checked first.
		select(LOCAL, 0);

		menu(R.id.project_loader_toolbar_action_backup);
		answer(DialogInterface.BUTTON_POSITIVE);
		Screens.waitFor(() -> "Datenbank gesichert.".equals(ShadowToast.getTextOfLatestToast()));
		File[] zips = new File(Environment.getExternalStorageDirectory(), "isiDroid_Backup").listFiles();
		assertEquals(1, zips.length);
		// Only the end of the zip name is fixed: a space and then the database's base name.
		assertTrue(zips[0].getName().endsWith(" sample_project.zip"));
		try (ZipFile zip = new ZipFile(zips[0])) {
			// getSize is the uncompressed size, so the whole file went into the zip.
			assertEquals(db.length(), zip.getEntry("sample_project.db").getSize());
		}

		menu(R.id.project_loader_toolbar_action_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		Screens.waitFor(() -> list(LOCAL).getItemCount() == 0);
		assertFalse(db.exists());
		assertEquals(0, projects().length());
	}

	@Test
	public void listsProjectsOnServer() throws Exception {
		onServer("park");
		openLoader(); // no local databases: the online tab comes up

		Screens.waitFor(() -> list(ONLINE).getItemCount() == 1);
		assertEquals("Park", rowText(ONLINE, 0, R.id.project_loader_list_item_title));
		// The information line shows the server path of the project's JSON file.
		assertEquals("/iSiMAN5/park.json", rowText(ONLINE, 0, R.id.project_loader_list_item_information));
		assertEquals("Stadtpark", rowText(ONLINE, 0, R.id.project_loader_list_item_description));
	}

	@Test
	public void downloadsAndOpensServerProject() throws Exception {
		onServer("park");
		openLoader();
		Screens.waitFor(() -> list(ONLINE).getItemCount() == 1);

		row(ONLINE, 0).performClick();
		assertProjectListShown();
		File local = new File(main.getFilesDir(), "projects/park.db");
		JSONObject entry = projects().getJSONObject(0);
		assertEquals(local.getPath(), entry.getString("filename"));
		assertEquals("park.json", entry.getString("origjson"));
		assertFalse(entry.getString("uuid").isEmpty());
		// Once downloaded, the project no longer appears in the online list.
		assertEquals(0, list(ONLINE).getItemCount());
	}

	@Test
	public void uploadsChangedProjectBackToServer() throws Exception {
		File remote = onServer("park");
		openLoader();
		Screens.waitFor(() -> list(ONLINE).getItemCount() == 1);
		// The row is checked on the online tab, and the pager has to settle on that tab before its
		// toolbar action downloads.
		select(ONLINE, 0);
		swipeTo(ONLINE);
		menu(R.id.project_loader_toolbar_action_download);
		File local = new File(main.getFilesDir(), "projects/park.db");
		Screens.waitFor(() -> list(LOCAL).getItemCount() == 1);
		// Changing the project name in the local copy makes the upload visible in the server's
		// file.
		rename(local, "Park 2025");

		swipeTo(LOCAL);
		assertEquals(1, list(LOCAL).getSelectedItems().size()); // still checked from the online tab
		menu(R.id.project_loader_toolbar_action_upload);
		Screens.waitFor(() -> "Upload abgeschlossen.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Park 2025", projectName(remote));
		// The server's metadata still points to the same database path after the upload.
		assertEquals("/iSiMAN5/park.db", new JSONObject(read(new File(server, "park.json"))).getString("filename"));
		// A finished upload removes the local copy and its projects.json entry.
		assertFalse(local.exists());
		assertEquals(0, projects().length());
	}

	@Test
	public void writesLocalImportBackToItsSource() throws Exception {
		File picked = onSdcard("sample_project.db");
		openLoader();
		pick(picked);
		Screens.waitFor(() -> list(LOCAL).getItemCount() == 1);
		File copy = new File(main.getFilesDir(), "projects/sample_project.db");
		rename(copy, "Park 2025");

		select(LOCAL, 0);
		menu(R.id.project_loader_toolbar_action_upload);
		// For a local import, upload copies the database back to the picked file, and the toast is
		// already there once menu has idled.
		assertEquals("Die Datenbank wurde zurückkopiert.", ShadowToast.getTextOfLatestToast());
		assertEquals("Park 2025", projectName(picked));
		assertFalse(copy.exists());
		Screens.waitFor(() -> list(LOCAL).getItemCount() == 0);
	}

	// ---- rules: unique file names, projects.json in step with the files

	@Test
	public void uniqueNameOnDownloadAndOverwriteOnImport() throws Exception {
		onServer("park");
		// The import and the server project share the name park.db, so the download has to pick a
		// new name.
		File picked = onSdcard("park.db");
		openLoader();
		pick(picked);
		Screens.waitFor(() -> list(LOCAL).getItemCount() == 1);

		swipeTo(ONLINE);
		Screens.waitFor(() -> list(ONLINE).getItemCount() == 1);
		row(ONLINE, 0).performClick();
		Screens.waitFor(() -> "Download abgeschlossen.".equals(ShadowToast.getTextOfLatestToast()));
		// The downloaded copy becomes park(2).db, while the import keeps park.db.
		assertEquals("park(2).db", projects().getJSONObject(1).getString("name"));
		assertTrue(new File(main.getFilesDir(), "projects/park.db").exists());

		pick(picked);
		// Picking the same file again and choosing overwrite replaces the import in place.
		answer(DialogInterface.BUTTON_NEGATIVE); // "Überschreiben"
		assertEquals("Datenbank überschrieben.", ShadowToast.getTextOfLatestToast());
		JSONArray entries = projects();
		assertEquals(2, entries.length());
		// The overwritten entry is removed and added again at the end, so park.db now comes after
		// park(2).db.
		assertEquals("park(2).db", entries.getJSONObject(0).getString("name"));
		assertEquals("park.db", entries.getJSONObject(1).getString("name"));
	}

	@Test
	public void entriesWhoseFileIsGoneAreDropped() throws Exception {
		// The second entry points to a file that never exists.
		File db = listed(SampleDb.create(main), new File(main.getFilesDir(), "projects/gone.db"));
		openLoader(); // the start drops gone.db
		Screens.waitFor(() -> list(LOCAL).getItemCount() == 1);
		assertEquals(1, projects().length());

		// The row is fetched before the file is deleted, so the click hits a row whose database is
		// gone.
		View row = row(LOCAL, 0);
		assertTrue(db.delete());
		row.performClick();
		Screens.waitFor(() -> list(LOCAL).getItemCount() == 0);
		assertEquals(0, projects().length());
		// Tapping that row drops its entry and opens nothing.
		assertNull(AppHost.nextStarted(loader, ProjectGenericDataListActivity.class));
	}

	// ---- the lists' states

	@Test
	public void listsShowLoadingThenEmptyStates() throws Exception {
		// An empty server folder makes the online list end in its empty state instead of an error.
		server.mkdirs();
		main.findViewById(R.id.butControl).performClick();
		// Only create() runs here, so the fragment callbacks are registered before either page's
		// view exists.
		ActivityController<ProjectLoaderActivity> building = Robolectric.buildActivity(ProjectLoaderActivity.class,
				AppHost.nextStarted(main, ProjectLoaderActivity.class)).create();
		List<String> atStart = new ArrayList<>();
		building.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
				// Records the first text each page draws the moment its view is made, which shows
				// the loading state.
				atStart.add(drawn(v));
			}
		}, false);
		// The remaining lifecycle steps are the same ones setup() would run.
		loader = building.start().postCreate(null).resume().visible().get();
		assertEquals(Arrays.asList("Liste wird geladen", "Liste wird geladen"), atStart);

		// no local databases: the online tab comes up; its server folder is empty
		Screens.waitFor(() -> "Keine Datenbanken online verfügbar".equals(shown(ONLINE)));
		assertEquals("Keine Datenbanken verfügbar", shown(LOCAL));
		assertEquals(ONLINE, loader.mPager.getCurrentItem());
	}

	@Test
	public void onlineListShowsServerError() throws Exception {
		openLoader(); // the server has no folder /iSiMAN5
		Screens.waitFor(() -> shown(ONLINE).startsWith("Die Online-Projekte"));
		// A missing server folder gives the server's "Not Found" text after the fixed message.
		assertEquals("Die Online-Projekte konnten nicht geladen werden: Not Found", shown(ONLINE));
	}

	// ---- helpers

	/** Main -> control button -> the project loader, built from the intent the button sends. */
	void openLoader() {
		main.findViewById(R.id.butControl).performClick();
		Intent intent = AppHost.nextStarted(main, ProjectLoaderActivity.class);
		loader = Robolectric.buildActivity(ProjectLoaderActivity.class, intent).setup().get();
	}

	void assertProjectListShown() throws Exception {
		Intent[] started = new Intent[1];
		// A one-element array carries the intent out of the lambda; waitFor repeats until the
		// loader has started the list screen.
		Screens.waitFor(() -> (started[0] = AppHost.nextStarted(loader, ProjectGenericDataListActivity.class)) != null);
		ProjectGenericDataListActivity projects = Robolectric.buildActivity(ProjectGenericDataListActivity.class, started[0]).setup().get();
		Screens.waitFor(() -> projects.getAdapter().getCount() > 0);
		// The sample database's first project is named Beispielpark.
		assertEquals("Beispielpark", projects.getAdapter().getItem(0).getAttribute("Name"));
	}

	/**
	 * Shows the tab (it may be shown already) and lets its page scroll run to the end: the pager moves
	 * as it is drawn, and Robolectric draws no frames itself.
	 */
	void swipeTo(int tab) {
		loader.showTab(tab);
		// Twenty draws, each followed by 50 ms of looper time, give the scroll about one second to
		// run.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			loader.getWindow().getDecorView().draw(canvas);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	ProjectLoaderProjectDataListAdapter list(int tab) {
		// Each page's fragment type holds its own m_adapter, so the cast follows the tab.
		return tab == LOCAL ? ((ProjectLoaderLocalDBsFragment) loader.mPages.get(tab)).m_adapter
				: ((ProjectLoaderOnlineDBsFragment) loader.mPages.get(tab)).m_adapter;
	}

	View row(int tab, int position) throws Exception {
		RecyclerView list = loader.mPages.get(tab).getView().findViewById(R.id.recyclerView);
		// A RecyclerView has no holder for a position until it has laid out and bound that row.
		Screens.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	String rowText(int tab, int position, int id) throws Exception {
		return ((TextView) row(tab, position).findViewById(id)).getText().toString();
	}

	void select(int tab, int position) throws Exception {
		row(tab, position).findViewById(R.id.project_loader_list_item_checkbox_button).performClick();
		// Lets the main looper run 200 ms ahead so that work the click posted with a delay also
		// runs.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}

	void menu(int id) {
		// Runs the menu item's handler as a tap on the bottom toolbar would.
		loader.mBottomToolbar.getMenu().performIdentifierAction(id, 0);
		ShadowLooper.idleMainLooper();
	}

	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Import button, then the document picker returns the file as a document of the primary volume. */
	void pick(File file) {
		menu(R.id.project_loader_toolbar_action_import);
		ShadowActivity shadow = shadowOf(loader);
		Intent request;
		// Throws away other intents started before the picker request until the open-document
		// intent turns up.
		while (!Intent.ACTION_OPEN_DOCUMENT.equals((request = shadow.getNextStartedActivity()).getAction())) {
		}
		// Takes the path relative to external storage, with the +1 dropping the separator: for
		// example, <external>/isiDroid/park.db gives primary:isiDroid/park.db.
		String docId = "primary:" + file.getPath().substring(Environment.getExternalStorageDirectory().getPath().length() + 1);
		shadow.receiveResult(request, Activity.RESULT_OK,
				new Intent().setData(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", docId)));
		ShadowLooper.idleMainLooper();
	}

	/** The first text the list draws: its state display's title, or its first row's. */
	String shown(int tab) {
		return drawn(loader.mPages.get(tab).getView());
	}

	static String drawn(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// The legacy canvas shadow records drawText calls, and the first one recorded is returned;
		// if nothing was drawn, the result is "".
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		return drawn.getTextHistoryCount() == 0 ? "" : drawn.getDrawnTextEvent(0).text;
	}

	File onSdcard(String name) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "isiDroid/" + name);
		file.getParentFile().mkdirs();
		// renameTo moves the freshly created sample, and the assert checks that the move worked.
		assertTrue(SampleDb.create(main).renameTo(file));
		return file;
	}

	/** A project on the server: <name>.db and its metadata <name>.json. */
	File onServer(String name) throws IOException {
		File db = new File(server, name + ".db");
		server.mkdirs();
		assertTrue(SampleDb.create(main).renameTo(db));
		// The online list shows the metadata's name, description and server filename.
		write(new File(server, name + ".json"),
				"{\"filename\":\"/iSiMAN5/" + name + ".db\",\"name\":\"Park\",\"description\":\"Stadtpark\"}");
		return db;
	}

	static void rename(File db, String projectName) {
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Sets the name on every D_Project row of that file.
		sql.execSQL("UPDATE D_Project SET Name = ?", new Object[] { projectName });
		sql.close();
	}

	static String projectName(File db) {
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			// stringForQuery returns the first column of the first row.
			return DatabaseUtils.stringForQuery(sql, "SELECT Name FROM D_Project", null);
		} finally {
			sql.close();
		}
	}

	/** Lists the databases in projects.json as the app writes it; returns the first. */
	File listed(File... dbs) throws Exception {
		JSONArray entries = new JSONArray();
		for (File db : dbs)
			entries.put(new JSONObject().put("name", db.getName()).put("filename", db.getPath())
					.put("description", "Beispiel").put("uuid", db.getName()).put("localImport", 0));
		write(projectsJson(), new JSONObject().put("projects", entries).toString());
		// Returns dbs[0], so callers get the first file listed.
		return dbs[0];
	}

	File projectsJson() {
		// The same file name the app itself uses, under its files directory.
		return new File(main.getFilesDir(), ProjectDBFileHandler.PROJECT_DATA_FILE);
	}

	JSONArray projects() throws Exception {
		return new JSONObject(read(projectsJson())).getJSONArray("projects");
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
