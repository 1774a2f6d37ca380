/*
 * Holds the parameters of a feature query: module and structure keys, table, attribute list, SQL
 * filter text, feature-id value, ordering and primary-key column. FeatureProvider builds a table
 * name from the namespace and table and appends conditions to the filter, setting bbFilterAdded
 * once the box condition is present. toUpperCase returns an upper-cased copy and leaves this
 * instance unchanged.
 */
package de.selvolin.android.feature.provider;

import java.io.Serializable;
import java.util.Locale;

public class QueryData implements Serializable {

	private static final long serialVersionUID = 1L;
	private Integer moduleKey;
	private Integer structureKey;
	private String table;
	private String[] attributes;
	private String fidFilter;
	/**
	 * Set by FeatureProvider after it appends the bounding-box condition, so a reused instance
	 * does not get it twice.
	 */
	private boolean bbFilterAdded = false;
	private String filter;
	private String orderBy;
	private String pkColumn;

	public String getPkColumn() {
		return pkColumn;
	}

	public void setPkColumn(String pkColumn) {
		this.pkColumn = pkColumn;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public boolean isBBFilterAdded() {
		return bbFilterAdded;
	}

	public void setBBFilterAdded(boolean bbFilterAdded) {
		this.bbFilterAdded = bbFilterAdded;
	}

	public Integer getModuleKey() {
		return moduleKey;
	}

	/**
	 * Splits on underscores, the inverse of getNamespace: "12_3" gives ["12", "3"]. A null
	 * argument throws NullPointerException.
	 */
	public static String[] split(String datastore) {
		return datastore.split("_");
	}

	public void setModuleKey(String moduleKey) {
		// Integer.valueOf throws NumberFormatException for null or non-numeric text such as "12a".
		setModuleKey(Integer.valueOf(moduleKey));
	}

	/**
	 * Set module key
	 */
	public void setModuleKey(Integer moduleKey) {
		this.moduleKey = moduleKey;
	}

	public Integer getStructureKey() {
		return structureKey;
	}

	public void setStructureKey(String structureKey) {
		setStructureKey(Integer.valueOf(structureKey));
	}

	/**
	 * Set structure key
	 */
	public void setStructureKey(Integer structureKey) {
		this.structureKey = structureKey;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String[] getAttributes() {
		return attributes;
	}

	public void setAttributes(String[] attributes) {
		this.attributes = attributes;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getFidFilter() {
		return fidFilter;
	}

	public void setFidFilter(String fidValue) {
		this.fidFilter = fidValue;
	}

	public String getNamespace() {
		// Joins both keys with an underscore: 12 and 3 give "12_3", and a null key prints as
		// "null".
		return getModuleKey() + "_" + getStructureKey();
	}

	@Override
	public String toString() {
		// Each attribute is followed by a space, and a null array prints "null". orderBy, pkColumn
		// and bbFilterAdded are not included.
		StringBuilder attributeString = new StringBuilder();
		if (attributes == null) {
			attributeString.append("null");
		} else {
			for (String attribute : attributes) {
				attributeString.append(attribute).append(" ");
			}
		}

		return "modul struktur table attribute filter: \n" + moduleKey + ", " + structureKey + ", " + table + ", " + "\nattributes: " + attributeString + ", \nfilter: " + filter
				+ ", \nfidFilter: " + fidFilter;
	}

	/**
	 * Copies the keys and flag and upper-cases every string field under Locale.ROOT, so the result
	 * does not depend on the device language; null fields stay null. The filter is upper-cased
	 * whole, literals included: name = 'ab' becomes NAME = 'AB'.
	 */
	public QueryData toUpperCase() {
		QueryData result = new QueryData();
		result.setModuleKey(moduleKey);
		result.setStructureKey(structureKey);
		result.setBBFilterAdded(bbFilterAdded);

		if (table != null)
			result.setTable(table.toUpperCase(Locale.ROOT));

		// uppercase attributes also
		if (attributes != null) {
			// A fresh array, so later changes to this instance's array do not reach the copy; null
			// entries stay null.
			String[] newAttr = new String[attributes.length];
			for (int i = 0; i < attributes.length; i++) {
				String attr = attributes[i];
				if (attr != null)
					attr = attr.toUpperCase(Locale.ROOT);
				newAttr[i] = attr;
			}
			result.setAttributes(newAttr);
		}

		if (filter != null)
			result.setFilter(filter.toUpperCase(Locale.ROOT));

		if (fidFilter != null)
			result.setFidFilter(fidFilter.toUpperCase(Locale.ROOT));

		if (orderBy != null)
			result.setOrderBy(orderBy.toUpperCase(Locale.ROOT));
		if (pkColumn != null)
			result.setPkColumn(pkColumn.toUpperCase(Locale.ROOT));
		return result;
	}
}
