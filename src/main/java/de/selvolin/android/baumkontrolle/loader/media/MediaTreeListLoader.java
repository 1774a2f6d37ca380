/*
 * Loads attachment rows from D_Attachment for a list, sorted by Name, with the caller's filter
 * passed through unchanged and the columns taken from MediaDao.MEDIA_ATTRS.
 */
package de.selvolin.android.baumkontrolle.loader.media;

import android.content.Context;

import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.dao.media.MediaDao;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.search.SearchresultListLoader;

public class MediaTreeListLoader extends SearchresultListLoader {

	public MediaTreeListLoader( final Context ctx, final String filter) {
		
		super(ctx, Konstanten.BA_APP_ID, createRequestParams(filter));
		
	}

	/**
	 * Static because it is called inside the super(...) argument list, before the instance exists;
	 * module and structure keys are the app's fixed constants.
	 */
	private static QueryData createRequestParams(final String filter) {
		
		final QueryData requestParams = new QueryData();
		requestParams.setModuleKey( Integer.valueOf(Konstanten.BA_MODULE_KEY) );
		requestParams.setStructureKey( Integer.valueOf(Konstanten.BA_STRUCTURE_KEY) );
		requestParams.setTable("D_Attachment");
		requestParams.setAttributes(MediaDao.MEDIA_ATTRS);
		requestParams.setFilter(filter);
		requestParams.setOrderBy("Name");

		return requestParams;
	}

}
