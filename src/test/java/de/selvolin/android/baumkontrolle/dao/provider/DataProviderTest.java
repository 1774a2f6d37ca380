/*
 * Checks the data layer against the sample project database that SampleDb builds and opens before
 * each test. It covers the loaders that list projects, levels and trees, the damage-degree
 * correction, and the LocalFeatureProvider calls for insert, transactions, the record-state filter
 * and reading dates. Every test starts from a rebuilt file, so changes made in one test are gone
 * in the next.
 */
package de.selvolin.android.baumkontrolle.dao.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.dao.project.ProjectDao;
import de.selvolin.android.baumkontrolle.loader.project.ProjectLevelsLoader;
import de.selvolin.android.baumkontrolle.loader.project.ProjectListLoader;
import de.selvolin.android.baumkontrolle.loader.tree.TreeViewListLoader;
import de.selvolin.android.baumkontrolle.testutil.SampleDb;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	private Context ctx;
	/**
	 * One provider object serves every call below, and each call is given the context.
	 */
	private final LocalFeatureProvider lfp = new LocalFeatureProvider();

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Registers DataProvider and rebuilds the database file from the shipped SQL, deleting any
		// file an earlier test left.
		SampleDb.open(ctx);
	}

	@After
	public void tearDown() {
		// Closes the database the provider opened, so the next test works on its own rebuilt file.
		DataProvider.closeDatabase();
	}

	/** Job: open a project file, then list projects, levels and the trees of a level. */
	@Test
	public void openedSampleProjectListsProjectsLevelsAndTrees() {
		List<Feature> projects = new ProjectListLoader(ctx, null).loadInBackground();
		assertEquals(1, projects.size());
		assertEquals("Beispielpark", projects.get(0).getString("Name"));
		// The loaders below read the opened project from this static id, and the assertion checks
		// that ProjectDao sees the sample project's id.
		CommonDao.sProjectId = projects.get(0).getID();
		assertEquals(SampleDb.PROJECT_ID, ProjectDao.sProjectId);

		// The filter names the sample project's id directly and keeps top levels only, the ones
		// with no parent.
		List<Feature> top = new ProjectLevelsLoader(ctx, "fk_project = 'p1' and ParentGuid ISNULL").loadInBackground();
		assertEquals("Nord", top.get(0).getString("Name"));
		// The next level down is found by using the first top level's id as its parent.
		List<Feature> zones = new ProjectLevelsLoader(ctx, "ParentGuid = '" + top.get(0).getID() + "'").loadInBackground();
		assertEquals("Parkweg", zones.get(0).getString("Name"));

		// Lists the trees of zone l2 with RecordState 0, ordered by Number; each row also carries
		// its count of open measures, which is one for the first tree.
		List<Feature> trees = new TreeViewListLoader(ctx, "LevelGuid = 'l2' and (RecordState = 0)", "Number").loadInBackground();
		assertEquals(3, trees.size());
		assertEquals("1001", trees.get(0).getString("Tag"));
		assertEquals("Winter-Linde", trees.get(0).getString("LocalizedName"));
		assertEquals(1, trees.get(0).getAttribute("numofopenmeasures"));

		// After the correction the test expects damage degree 2 for tree tr1.
		DataProvider.sDataProvider.correctDamageDegree(ctx);
		FeatureIterator fi = lfp.queryFeatures(ctx, "V_TreeDetail", new String[] {"DamageDegree"}, "Guid = 'tr1'", null);
		assertEquals(2, fi.next().getInteger("DamageDegree"));
		fi.close();
	}

	@Test
	public void insertReturnsGeneratedOrGivenGuid() {
		Map<String, Object> values = new HashMap<>();
		values.put("Name", "Sued");
		// With no Guid in the values the provider makes one and returns it, and the count confirms
		// that a row with that id and name exists.
		String guid = lfp.insert(ctx, "D_Level", values);
		assertNotNull(guid);
		assertEquals(1, lfp.count(ctx, "D_Level", "Guid = '" + guid + "' and Name = 'Sued'"));

		values.put("Guid", "l4");
		// When a Guid is given, that value is returned instead; the same map is reused, so Name is
		// inserted again.
		assertEquals("l4", lfp.insert(ctx, "D_Level", values));
	}

	@Test
	public void executeRunsStatementsInTheTransaction() {
		lfp.beginTransaction(ctx);
		// Both updates go in one string, split at the semicolons, and the rollback undoes both, so
		// no row has either name.
		lfp.executeSqlWithinTransaction(ctx, "UPDATE D_Level SET Name = 'x' WHERE Guid = 'l1';UPDATE D_Level SET Name = 'y' WHERE Guid = 'l2';");
		lfp.rollbackTransaction(ctx);
		assertEquals(0, lfp.count(ctx, "D_Level", "Name in ('x', 'y')"));

		lfp.beginTransaction(ctx);
		lfp.executeSqlWithinTransaction(ctx, "UPDATE D_Level SET Name = 'x' WHERE Guid = 'l1';UPDATE D_Level SET Name = 'y' WHERE Guid = 'l2';");
		// The commit keeps both updates, one row each for l1 and l2, which gives a count of 2.
		lfp.commitTransaction(ctx);
		assertEquals(2, lfp.count(ctx, "D_Level", "Name in ('x', 'y')"));
	}

	@Test
	public void recordStateSelectsActiveDeletedOrAll() {
		String filter = "LevelGuid = 'l2'";
		// The Boolean picks the record state: false gives the three active trees of l2, true the
		// one deleted tree, and null all four. The cast makes null select this overload.
		assertEquals(3, count(lfp.queryFeatures(ctx, "V_TreeDetail", new String[] {"Guid"}, filter, false, null)));
		assertEquals(1, count(lfp.queryFeatures(ctx, "V_TreeDetail", new String[] {"Guid"}, filter, true, null)));
		assertEquals(4, count(lfp.queryFeatures(ctx, "V_TreeDetail", new String[] {"Guid"}, filter, (Boolean) null, null)));
	}

	/** A stored time is read as it is; a date the pattern does not fit is read as no date, not as now. */
	@Test
	public void datesAreReadFromTheirStoredText() {
		Map<String, Object> values = new HashMap<>();
		values.put("Guid", "mx");
		values.put("CreatedDate", "2024-03-01");
		lfp.insert(ctx, "D_Work", values);
		// Ordering by Guid puts the sample row m1 before the inserted row mx.
		FeatureIterator fi = lfp.queryFeatures(ctx, "D_Work", new String[] {"CreatedDate"}, "Guid in ('m1', 'mx')", "Guid");
		// m1's stored text includes a time, and it is read back unchanged.
		assertEquals("2024-03-01 12:00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(fi.next().getDate("CreatedDate")));
		// mx's text holds a date only, which the read pattern does not fit, so the attribute is
		// null.
		assertNull(fi.next().getAttribute("CreatedDate"));
		fi.close();
	}

	/**
	 * Drains the iterator while counting rows, then closes it; an empty result gives 0.
	 */
	private static int count(FeatureIterator fi) {
		int n = 0;
		while (fi.hasNext()) {
			fi.next();
			n++;
		}
		fi.close();
		return n;
	}
}
