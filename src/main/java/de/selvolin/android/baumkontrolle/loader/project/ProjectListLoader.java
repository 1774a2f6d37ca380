/*
 * Loads D_Project rows sorted by Name, filtered by the caller's string, with the columns from
 * ProjectDao.PROJECT_ATTRS. Each feature passed to setExtras gets an extra "isChecked" attribute
 * set to false.
 */
package de.selvolin.android.baumkontrolle.loader.project;

import android.content.Context;

import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.dao.project.ProjectDao;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.provider.FeatureProvider;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.search.SearchresultListLoader;

public class ProjectListLoader extends SearchresultListLoader {

    public ProjectListLoader(Context ctx, String filter) {

	super(ctx, Konstanten.BA_APP_ID, createRequestParams(filter, ctx));

    }

    /**
     * Static so it can be evaluated in the super(...) argument list; it builds the whole query
     * before the loader exists.
     */
    private static QueryData createRequestParams(String filter, Context ctx) {

	final QueryData requestParams = new QueryData();
	requestParams.setModuleKey(Integer.valueOf(Konstanten.BA_MODULE_KEY));
	requestParams.setStructureKey(Integer.valueOf(Konstanten.BA_STRUCTURE_KEY));
	requestParams.setTable("D_Project");
	requestParams.setAttributes(ProjectDao.PROJECT_ATTRS);
	requestParams.setFilter(filter);
	requestParams.setOrderBy("Name");

	return requestParams;
    }

    /**
     * Adds "isChecked" false to the feature in place; the provider argument is not read.
     */
    @Override
    protected void setExtras(FeatureProvider provider, Feature f){
        f.setExtraAttribute("isChecked" , false);
    }
}
