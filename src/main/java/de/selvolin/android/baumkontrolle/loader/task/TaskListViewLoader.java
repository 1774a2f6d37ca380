/*
 * Loads task rows from the V_WorkOrder view with the TaskListViewDao.TASK_ATTRS_FULL columns,
 * filtered by the caller and ordered by the task Number column. Table and column names all come
 * from TaskListViewDao, so the two files change together.
 */
package de.selvolin.android.baumkontrolle.loader.task;

import android.content.Context;

import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.dao.task.TaskListViewDao;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.search.SearchresultListLoader;

public class TaskListViewLoader extends SearchresultListLoader {

    public TaskListViewLoader(final Context ctx, final String filter) {

	super(ctx, Konstanten.BA_APP_ID, createRequestParams(filter));

    }

    /**
     * Static because it runs inside the super(...) call; the filter is passed on unchanged, null
     * included.
     */
    private static QueryData createRequestParams(final String filter) {
	final QueryData requestParams = new QueryData();
	requestParams.setModuleKey( Integer.valueOf(Konstanten.BA_MODULE_KEY) );
	requestParams.setStructureKey( Integer.valueOf(Konstanten.BA_STRUCTURE_KEY) );
	requestParams.setTable(TaskListViewDao.TASK_TABLE_VIEW);
	requestParams.setAttributes(TaskListViewDao.TASK_ATTRS_FULL);
	requestParams.setFilter(filter);
	requestParams.setOrderBy( TaskListViewDao.TASK_ATTR_TASK_NUMBER);
	return requestParams;
    }

}
