/*
 * Loads measure rows from V_Massnahmen with MeasureDao.MEASURE_ATTRS_FULL, optionally narrowed to
 * one task, and always orders them by id_massn_abgeschl descending first. When a task id is given,
 * the caller's filter is combined with a WorkOrderGuid condition. The order clause is built the
 * same way as in TaskMeasureListLoader.
 */
package de.selvolin.android.baumkontrolle.loader.tree;

import android.content.Context;
import android.text.TextUtils;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.search.SearchresultListLoader;

public class TreeMeasureListLoader extends SearchresultListLoader {

    public TreeMeasureListLoader(final Context ctx, final String filter, final String order,
                                 final boolean orderAsc, final String taskId) {

        super(ctx, Konstanten.BA_APP_ID, createRequestParams(filter, order, orderAsc, taskId));

    }

    /**
     * Same query without a task restriction: it passes null as taskId, so the caller's filter is
     * used untouched.
     */
    public TreeMeasureListLoader(final Context ctx, final String filter, final String order,
                                 final boolean orderAsc) {

        super(ctx, Konstanten.BA_APP_ID, createRequestParams(filter, order, orderAsc, null));

    }

    /**
     * Static because both constructors call it inside super(...).
     */
    private static QueryData createRequestParams(final String filter, final String order,
                                                 final boolean orderAsc, final String taskId) {

        final QueryData requestParams = new QueryData();
        requestParams.setModuleKey(Integer.valueOf(Konstanten.BA_MODULE_KEY));
        requestParams.setStructureKey(Integer.valueOf(Konstanten.BA_STRUCTURE_KEY));
        requestParams.setTable("V_Massnahmen");
        requestParams.setAttributes(MeasureDao.MEASURE_ATTRS_FULL);

        String correctedFilter;
        // Only a null taskId skips the task condition; any other string, empty included, adds it.
        if (null != taskId) {
            if (!TextUtils.isEmpty(filter)) {
                // Example: filter "A" and task "T" give "(A) and " followed by the WorkOrderGuid
                // condition for "T"; the filter is bracketed, so an "or" inside it stays
                // grouped.
                correctedFilter = "(" + filter + ") and " + NLSearchSupport.Is("WorkOrderGuid", taskId);
            } else {
                // A null or empty filter becomes just the task condition.
                correctedFilter = NLSearchSupport.Is("WorkOrderGuid", taskId);
            }
        } else {
            // Without a task the filter goes through unchanged, null included.
            correctedFilter = filter;
        }
        requestParams.setFilter(correctedFilter);

        String orderBy = "";

        // Example: order "x" with orderAsc false gives "id_massn_abgeschl DESC ,x DESC "; an empty
        // order gives "id_massn_abgeschl DESC ,massn_angeordnet" and orderAsc has no effect.
        if (!TextUtils.isEmpty(order)) {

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
