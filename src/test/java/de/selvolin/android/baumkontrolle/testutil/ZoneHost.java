package de.selvolin.android.baumkontrolle.testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.ui.MainActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectDBFileHandler;
import de.selvolin.android.baumkontrolle.ui.project.ProjectGenericDataListActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectLoaderProjectData;
import de.selvolin.android.baumkontrolle.ui.tree.TreeListActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Goes down as a user does: MainActivity, the opened sample database, project, district and the
 * row of the deepest level, which starts the tree list of control zone l2.
 */
public final class ZoneHost {

	private ZoneHost() {
	}

	/** The intent the level list sends to TreeListActivity for zone l2 "Parkweg". */
	public static Intent treeListIntent() throws Exception {
		CommonDao.sProjectId = null;
		MainActivity main = AppHost.startMain();
		SampleDb.open(main);
		ProjectLoaderProjectData data = new ProjectLoaderProjectData(null);
		data.m_filename = main.getFilesDir() + "/projects/sample_project.db";
		ProjectDBFileHandler.startProjectsWithDB(main, data);
		Intent next = AppHost.nextStarted(main, ProjectGenericDataListActivity.class);
		for (int i = 0; i < 2; i++)
			next = tapFirst(Robolectric.buildActivity(ProjectGenericDataListActivity.class, next).setup().get(), ProjectGenericDataListActivity.class);
		return tapFirst(Robolectric.buildActivity(ProjectGenericDataListActivity.class, next).setup().get(), TreeListActivity.class);
	}

	private static Intent tapFirst(ProjectGenericDataListActivity list, Class<?> next) {
		await(() -> list.getAdapter().getCount() > 0);
		shadowOf(list.getListView()).performItemClick(0);
		return AppHost.nextStarted(list, next);
	}

	/** Idles the main looper until done holds (loaders and AsyncTasks run on real threads), at most 5 s. */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
