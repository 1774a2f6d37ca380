/*
 * Orders features by one named attribute, chosen by that attribute's class in the left feature's
 * schema. Numbers compare as doubles, dates compare chronologically, and anything else compares by
 * lowercased getString text. Descending order multiplies the ascending result by -1.
 */
package de.selvolin.android.feature;

import java.util.Comparator;
import java.util.Date;

public class FeatureComparator implements Comparator<Feature> {

	private final String attributeName;
	private final boolean asc;

	public FeatureComparator(final String attributeName, final boolean asc) {
		this.asc = asc;
		this.attributeName = attributeName;
	}

	@Override
	public int compare(final Feature lhs, final Feature rhs) {
		// Only the left schema is consulted, so the right feature is expected to have the same
		// attribute type.
		if (Number.class.isAssignableFrom(lhs.getSchema().getAttributeClass(
				attributeName))) {

			Number lnum = (Number) lhs.getAttribute(attributeName);
			Number rnum = (Number) rhs.getAttribute(attributeName);
			// Null numbers become negative infinity, so they sort first ascending and last
			// descending, and two nulls compare equal.
			if (lnum == null)
				lnum = new Double(Double.NEGATIVE_INFINITY);
			if (rnum == null)
				rnum = new Double(Double.NEGATIVE_INFINITY);

			if (asc) {
				return new Double(lnum.doubleValue()).compareTo(new Double(
						rnum.doubleValue()));
			} else {
				return new Double(lnum.doubleValue()).compareTo(new Double(
						rnum.doubleValue()))
						* -1;
			}
		} else if (Date.class.isAssignableFrom(lhs.getSchema()
				.getAttributeClass(attributeName))) {

			Date ldate = (Date) lhs.getAttribute(attributeName);
			Date rdate = (Date) rhs.getAttribute(attributeName);
			// Null dates become Long.MIN_VALUE milliseconds, the earliest instant, which gives the
			// same null placement as numbers.
			if (ldate == null)
				ldate = new Date(Long.MIN_VALUE);
			if (rdate == null)
				rdate = new Date(Long.MIN_VALUE);
			if (asc) {
				return ldate.compareTo(rdate);
			} else {
				return ldate.compareTo(rdate) * -1;
			}
		}

		if (asc) {
			// getString returns "" for null, so null values sort before any non-empty text when
			// ascending.
			return lhs.getString(attributeName).toLowerCase().compareTo(
					rhs.getString(attributeName).toLowerCase());
		} else {
			return lhs.getString(attributeName).toLowerCase().compareTo(
					rhs.getString(attributeName).toLowerCase()) * -1;
		}

	}
}
