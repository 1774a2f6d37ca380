/*
 * Extends a QueryData's SQL filter and passes it to a LocalFeatureProvider, which runs the query.
 * loadFeatures can AND on a bounding-box condition and a feature-id equality, both through
 * addFilter, and changes the QueryData in place. Its bbFilterAdded flag keeps the box condition
 * from being added twice.
 */
package de.selvolin.android.feature.provider;

import android.content.Context;
import android.database.DatabaseUtils;

import com.vividsolutions.jts.geom.Envelope;

import de.selvolin.android.exception.SystemException;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.util.TableHelper;

/**
 * Selector for all application features
 *
 */
public class FeatureProvider {

	private final LocalFeatureProvider localFeatureProvider;
	private final String appId;

	public FeatureProvider(String appId) {
		this.appId = appId;
		this.localFeatureProvider = new LocalFeatureProvider();
	}

	public FeatureIterator loadFeatures(Context ctx, QueryData queryData) throws SystemException {
		// Null column and envelope skip the bounding-box filter.
		return loadFeatures(ctx, queryData, null, null);
	}

	/**
	 * Queries the local features matching the query data, optionally
	 * restricted to the given envelope.
	 *
	 * @param queryData
	 *            selects data
	 * @param geomCol
	 *            geometry column used for the envelope filter
	 * @param env
	 *            envelope for search
	 * @return result of
	 *         <code>LocalFeatureProvider.queryFeatures(ctx, queryData)</code>
	 */
	public FeatureIterator loadFeatures(Context ctx, QueryData queryData, String geomCol, Envelope env) {
		if (env != null && geomCol != null) {
			addBBFilter(ctx, geomCol, queryData, env);
		}

		String fidValue = queryData.getFidFilter();
		if (fidValue != null && fidValue.trim().length() > 0) {
			String fidColumn = "_extid";
			// Only a non-null appId other than "map.0" matches on Guid; otherwise the id column is
			// _extid.
			if (this.appId != null && !this.appId.equals("map.0")) {
				fidColumn = "Guid";
			}
			// sqlEscapeString wraps the value in quotes and doubles inner ones, so ab'c becomes
			// 'ab''c'.
			addFilter(queryData, fidColumn + " = " + DatabaseUtils.sqlEscapeString(fidValue));
		}

		return this.localFeatureProvider.queryFeatures(ctx, queryData);
	}

	private void addBBFilter(Context ctx, String geomCol, QueryData queryData, Envelope env) {
		if (queryData.isBBFilterAdded())
			return;
		StringBuilder bbFilter = new StringBuilder();

		String tablename = TableHelper.getFullTablename(ctx, this.appId, queryData.getNamespace(), queryData.getTable());
		String idCol = "ROWID";

		// A non-null result supplies, at index 0, the column compared with the index ROWIDs in
		// place of ROWID.
		String[] viewGMD = this.localFeatureProvider.getViewGeomMetadata(ctx, tablename, geomCol);
		if (viewGMD != null)
			idCol = viewGMD[0];

		// Keeps rows whose id appears in the SpatialIndex lookup for this table and column, with
		// the envelope passed to BuildMbr as minX, minY, maxX, maxY.
		bbFilter.append(tablename).append(".").append(idCol).append(" IN ( SELECT ROWID FROM SpatialIndex").append(" WHERE f_table_name = '").append(tablename).append("'")
				.append(" AND f_geometry_column = '").append(geomCol).append("'").append(" AND search_frame = BuildMbr(")
				.append(env.getMinX()).append(", ").append(env.getMinY()).append(", ").append(env.getMaxX()).append(", ").append(env.getMaxY()).append(") ").append(")");
		addFilter(queryData, bbFilter.toString());
		queryData.setBBFilterAdded(true);

	}

	/**
	 * "a=1" becomes "(a=1) and b=2"; a null filter yields just the new condition, and a blank one
	 * is kept with the new one appended after it.
	 */
	private static void addFilter(QueryData queryData, String newFilter) {
		String filter = queryData.getFilter();
		if (filter == null)
			filter = "";
		else if (filter.trim().length() > 0)
			filter = "(" + filter + ") and ";
		filter += newFilter;
		queryData.setFilter(filter);
	}
}
