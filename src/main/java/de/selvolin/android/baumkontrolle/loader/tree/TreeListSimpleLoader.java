/*
 * Loads rows of V_TreeDetail with TreeViewDao.TREE_ATTRS_SIMPLE, filtered by the caller and sorted
 * only when an order is given. Each feature passed to setExtras gets a "typename" looked up
 * through TreeViewDao and an "isChecked" flag of false.
 */
package de.selvolin.android.baumkontrolle.loader.tree;

import android.content.Context;
import android.text.TextUtils;

import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.provider.FeatureProvider;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.search.SearchresultListLoader;

public class TreeListSimpleLoader extends SearchresultListLoader {

	public TreeListSimpleLoader( final Context ctx, final String filter, final String orderBy) {
		
		super(ctx, Konstanten.BA_APP_ID, createRequestParams(filter, orderBy));
		
	}

	private static QueryData createRequestParams(final String filter, final String orderBy) {
		
		final QueryData requestParams = new QueryData();
		requestParams.setModuleKey( Integer.valueOf(Konstanten.BA_MODULE_KEY) );
		requestParams.setStructureKey( Integer.valueOf(Konstanten.BA_STRUCTURE_KEY) );
		requestParams.setTable("V_TreeDetail");
		requestParams.setAttributes(TreeViewDao.TREE_ATTRS_SIMPLE);
        // A null or empty orderBy leaves the order unset in QueryData instead of passing an empty
        // clause.
        if(!TextUtils.isEmpty(orderBy)){
            requestParams.setOrderBy(orderBy);
        }
		requestParams.setFilter(filter);

		return requestParams;
	}

	@Override
	protected void setExtras(final FeatureProvider provider, final Feature f) {
		// Stores the type name from TreeViewDao on the feature itself, using the loader's Context;
		// the provider argument is not read.
		f.setExtraAttribute("typename", TreeViewDao.getTreeTypeName(getContext(), f, false));
                f.setExtraAttribute("isChecked" , false);
	}

}
