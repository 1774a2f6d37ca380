/*
 * Loads measure rows from V_Massnahmen with MeasureDao.MEASURE_ATTRS_FULL and the caller's filter.
 * It builds an order clause that sorts on id_massn_abgeschl descending first, then by a caller
 * column or by massn_angeordnet.
 */
package de.selvolin.android.baumkontrolle.loader.task;

import android.content.Context;
import android.text.TextUtils;

import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.search.SearchresultListLoader;

public class TaskMeasureListLoader extends SearchresultListLoader {

	public TaskMeasureListLoader( final Context ctx, final String filter, final String order, 
			final boolean orderAsc, final String taskId) {
		
		super(ctx, Konstanten.BA_APP_ID, createRequestParams(filter, order, orderAsc, taskId));
		
	}

	private static QueryData createRequestParams(final String filter, final String order, 
			final boolean orderAsc, final String taskId) {
		
		final QueryData requestParams = new QueryData();
		requestParams.setModuleKey( Integer.valueOf(Konstanten.BA_MODULE_KEY) );
		requestParams.setStructureKey( Integer.valueOf(Konstanten.BA_STRUCTURE_KEY) );
		requestParams.setTable("V_Massnahmen");
		requestParams.setAttributes(MeasureDao.MEASURE_ATTRS_FULL);
		requestParams.setFilter(filter);
		
		String orderBy = "";
		
		// Example: order "x" with orderAsc true gives "id_massn_abgeschl DESC ,x ASC "; a null or
		// empty order ignores orderAsc and gives "id_massn_abgeschl DESC ,massn_angeordnet".
		if(!TextUtils.isEmpty(order)){
			
			// order is appended as is, so it must be a column name or expression the provider
			// accepts.
			orderBy = "id_massn_abgeschl DESC ," + order;
			orderBy += orderAsc ? " ASC " : " DESC ";
			
		} else {
			orderBy = "id_massn_abgeschl DESC ," + "massn_angeordnet";
		}
		
		requestParams.setOrderBy(orderBy);

		return requestParams;
	}

}
