/*
 * Loads rows of D_Work with the columns of TaskControlZoneDao.TASK_CONTROL_ZONE_ATTRS, filtered by
 * the caller's string.
 */
package de.selvolin.android.baumkontrolle.loader.task;

import android.content.Context;

import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.dao.task.TaskControlZoneDao;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.search.SearchresultListLoader;

public class TaskControlZonesLoader extends SearchresultListLoader {

	public TaskControlZonesLoader(final Context ctx, final String filter) {
		
		super(ctx, Konstanten.BA_APP_ID, createRequestParams(filter));
		
	}

	/**
	 * No order by is set, unlike the sibling loaders, so rows come back in the provider's default
	 * order.
	 */
	private static QueryData createRequestParams(final String filter){
		
		final QueryData requestParams = new QueryData();
		requestParams.setModuleKey( Integer.valueOf(Konstanten.BA_MODULE_KEY) );
		requestParams.setStructureKey( Integer.valueOf(Konstanten.BA_STRUCTURE_KEY) );
		requestParams.setTable("D_Work");
		requestParams.setAttributes(TaskControlZoneDao.TASK_CONTROL_ZONE_ATTRS);
		requestParams.setFilter(filter);

		return requestParams;
	}

}
