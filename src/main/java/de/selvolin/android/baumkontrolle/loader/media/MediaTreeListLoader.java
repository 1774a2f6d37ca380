package de.selvolin.android.baumkontrolle.loader.media;

import android.content.Context;

import de.selvolin.android.baumkontrolle.dao.media.MediaDao;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.search.SearchresultListLoader;

/**
 * Loads attachment rows from D_Attachment matching the given filter, sorted by Name.
 */
public class MediaTreeListLoader extends SearchresultListLoader {

	public MediaTreeListLoader( final Context ctx, final String filter) {
		
		super(ctx, "ba.1046", createRequestParams(filter));
		
	}

	private static QueryData createRequestParams(final String filter) {
		
		final QueryData requestParams = new QueryData();
		// Module and structure key both stay 1046, matching the "ba.1046" key passed to the
		// superclass.
		requestParams.setModuleKey( Integer.valueOf(1046) );
		requestParams.setStructureKey( Integer.valueOf(1046) );
		requestParams.setTable("D_Attachment");
		requestParams.setAttributes(MediaDao.MEDIA_ATTRS);
		requestParams.setFilter(filter);
		requestParams.setOrderBy("Name");

		return requestParams;
	}

}
