/*
 * Loads tree rows from V_TreeList with TreeViewDao.EXTENDED_TREE_VIEW_ATTRS, filtered by the
 * caller and sorted only when an order is given. It overrides loadInBackground to query a new
 * local provider directly with the query the constructor built. It runs setExtras on each row,
 * which adds a "typename" from TreeViewDao and an "isChecked" flag of false.
 */
package de.selvolin.android.baumkontrolle.loader.tree;

import android.content.Context;
import android.text.TextUtils;

import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.FeatureProvider;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.search.SearchresultListLoader;

import java.util.ArrayList;
import java.util.List;

public class TreeViewListLoader extends SearchresultListLoader {

	public TreeViewListLoader( final Context ctx, final String filter, final String orderBy) {
		
		super(ctx, Konstanten.BA_APP_ID, createRequestParams(filter, orderBy));
		
	}

	private static QueryData createRequestParams(final String filter, final String orderBy) {
		
		final QueryData requestParams = new QueryData();
		requestParams.setModuleKey( Integer.valueOf(Konstanten.BA_MODULE_KEY) );
		requestParams.setStructureKey( Integer.valueOf(Konstanten.BA_STRUCTURE_KEY) );
		requestParams.setTable("V_TreeList");
		requestParams.setAttributes(TreeViewDao.EXTENDED_TREE_VIEW_ATTRS);
        // A null or empty orderBy leaves the order unset, so the query below gets whatever
        // getOrderBy returns for an unset order.
        if(!TextUtils.isEmpty(orderBy)){
            requestParams.setOrderBy(orderBy);
        }
		requestParams.setFilter(filter);

		return requestParams;
	}

	@Override
	public List<Feature> loadInBackground() {
		final LocalFeatureProvider featureProvider = new LocalFeatureProvider();
		final List<Feature> resultList = new ArrayList<Feature>();
		final FeatureIterator resultsIt =
				featureProvider.queryFeatures(getContext(), requestParams.getTable(), requestParams.getAttributes(),
						requestParams.getFilter(), null, requestParams.getOrderBy());
		if(null != resultsIt){
			while(resultsIt.hasNext()){
				Feature f = resultsIt.next();
				// null is passed as the provider because this class's setExtras does not read it.
				setExtras(null, f);
				resultList.add(f);
			
			}
		}
		return resultList;	}

	@Override
	protected void setExtras(final FeatureProvider provider, final Feature f) {
		// Same extras as TreeListSimpleLoader: the type name is computed with the loader's Context
		// and stored on the feature.
		f.setExtraAttribute("typename", TreeViewDao.getTreeTypeName(getContext(), f, false));
                f.setExtraAttribute("isChecked" , false);
	}

}
