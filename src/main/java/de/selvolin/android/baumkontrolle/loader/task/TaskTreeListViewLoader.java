/*
 * Loads rows from V_Task_has_trees with the TreeViewDao.TREE_ATTRS_MEASURE columns, filtered by
 * the caller's string and sorted by Number.
 */
package de.selvolin.android.baumkontrolle.loader.task;

import android.content.Context;

import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.search.SearchresultListLoader;

public class TaskTreeListViewLoader extends SearchresultListLoader {

	public TaskTreeListViewLoader( final Context ctx, final String filter) {
		
		super(ctx, Konstanten.BA_APP_ID, createRequestParams(filter));
		
	}

	/**
	 * Static because it is evaluated in the super(...) argument list; module and structure keys
	 * are the app's fixed constants.
	 */
	private static QueryData createRequestParams(final String filter) {
		
		final QueryData requestParams = new QueryData();
		requestParams.setModuleKey( Integer.valueOf(Konstanten.BA_MODULE_KEY) );
		requestParams.setStructureKey( Integer.valueOf(Konstanten.BA_STRUCTURE_KEY) );
		requestParams.setTable("V_Task_has_trees");
		requestParams.setAttributes(TreeViewDao.TREE_ATTRS_MEASURE);
		requestParams.setFilter(filter);
		requestParams.setOrderBy("Number");

		return requestParams;
	}

}
