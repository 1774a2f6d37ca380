package de.selvolin.android.baumkontrolle.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.ui.MainActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectDBFileHandler;
import de.selvolin.android.baumkontrolle.ui.project.ProjectGenericDataListActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectLoaderProjectData;
import de.selvolin.android.baumkontrolle.ui.tree.TreeListActivity;

/**
 * Goes down as a user does: MainActivity, the opened sample database, project, district and the
 * row of the deepest level, which starts the tree list of control zone l2.
 */
public final class ZoneHost {

	private ZoneHost() {
	}

	/** The project list as ProjectDBFileHandler.startProjectsWithDB opens it for the sample database. */
	public static ProjectGenericDataListActivity projectList() throws Exception {
		// Clears singletons and the project id, so nothing from an earlier test chooses the
		// project.
		Screens.newProcess();
		CommonDao.sProjectId = null;
		MainActivity main = AppHost.startMain();
		// The path given below must be the file SampleDb.create builds.
		SampleDb.open(main);
		ProjectLoaderProjectData data = new ProjectLoaderProjectData(null);
		data.m_filename = main.getFilesDir() + "/projects/sample_project.db";
		ProjectDBFileHandler.startProjectsWithDB(main, data);
		return Screens.open(main, ProjectGenericDataListActivity.class);
	}

	/** The intent the level list sends to TreeListActivity for zone l2 "Parkweg". */
	public static Intent treeListIntent() throws Exception {
		ProjectGenericDataListActivity list = projectList();
		// Two taps, on project and then district, each open the next list screen.
		for (int i = 0; i < 2; i++)
			list = Screens.open(tapFirst(list), ProjectGenericDataListActivity.class);
		// On the deepest level the first row, zone l2, starts the tree list instead of another
		// list.
		tapFirst(list);
		return AppHost.nextStarted(list, TreeListActivity.class);
	}

	private static ProjectGenericDataListActivity tapFirst(ProjectGenericDataListActivity list) {
		// The loader fills the adapter on a background thread, so the row may not be there yet.
		Screens.waitFor(() -> list.getAdapter().getCount() > 0);
		shadowOf(list.getListView()).performItemClick(0);
		return list;
	}
}
