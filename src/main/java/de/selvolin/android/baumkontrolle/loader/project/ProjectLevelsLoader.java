/*
 * Loads rows of V_ProjectLevels sorted by Name, with the caller's filter applied as given and the
 * columns taken from ProjectLevelsDao.PROJECT_LEVELS_ATTRS.
 */
package de.selvolin.android.baumkontrolle.loader.project;

import android.content.Context;

import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.dao.project.ProjectLevelsDao;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.search.SearchresultListLoader;

public class ProjectLevelsLoader extends SearchresultListLoader {

	public ProjectLevelsLoader( final Context ctx, final String filter) {
		
		super(ctx, Konstanten.BA_APP_ID, createRequestParams(filter, ctx));
		
	}

	/**
	 * Static because it runs inside the super(...) call, before the instance exists; module and
	 * structure keys come from Konstanten and are boxed to Integer for QueryData.
	 */
	private static QueryData createRequestParams(final String filter, final Context ctx) {
		
		final QueryData requestParams = new QueryData();
		requestParams.setModuleKey( Integer.valueOf(Konstanten.BA_MODULE_KEY) );
		requestParams.setStructureKey( Integer.valueOf(Konstanten.BA_STRUCTURE_KEY) );
		requestParams.setTable("V_ProjectLevels");
		requestParams.setAttributes(ProjectLevelsDao.PROJECT_LEVELS_ATTRS);
		requestParams.setFilter(filter);
		requestParams.setOrderBy("Name");

		return requestParams;
	}

}
