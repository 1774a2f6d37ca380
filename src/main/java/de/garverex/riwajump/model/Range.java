package de.garverex.riwajump.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Value range used as theme key of a ColorThemingStyleModel. The bounds are Numbers, other
 * Comparables or the infinity markers. The field names are those of the JUMP range that
 * VConv_Prj_V12_V13 takes over under the alias "range".
 */
@XStreamAlias("range")
public class Range implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object min;
    private boolean includingMin;
    private Object max;
    private boolean includingMax;

    /**
     * Each bound counts as included only when its flag is set. For example, min 0 exclusive and
     * max 10 inclusive contains 10 but not 0.
     */
    private boolean contains(Object value) {
        int lower = compareValues(min, value);
        int upper = compareValues(value, max);
        return (lower < 0 || (includingMin && lower == 0)) && (upper < 0 || (includingMax && upper == 0));
    }

    /** Numbers compare by value whatever their type, so Integer 10 equals Double 10.0. */
    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        // The markers compare by class: NegativeInfinity is below and PositiveInfinity above any
        // value, and each equals only its own kind.
        if (a instanceof NegativeInfinity || b instanceof PositiveInfinity) {
            return a.getClass() == b.getClass() ? 0 : -1;
        }
        if (a instanceof PositiveInfinity || b instanceof NegativeInfinity) {
            return a.getClass() == b.getClass() ? 0 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // Other bounds must be mutually comparable; a String against a Number throws
        // ClassCastException.
        return ((Comparable<Object>) a).compareTo(b);
    }

    /**
     * Ranges sort ascending by min, with an inclusive min first, then by max, with an exclusive
     * max first. Only ranges equal in all four fields share a key.
     */
    private static final Comparator<Object> RANGE_ORDER = (o1, o2) -> {
        Range r1 = (Range) o1;
        Range r2 = (Range) o2;
        int result = compareValues(r1.min, r2.min);
        if (result == 0) {
            result = Boolean.compare(r2.includingMin, r1.includingMin);
        }
        if (result == 0) {
            result = compareValues(r1.max, r2.max);
        }
        if (result == 0) {
            result = Boolean.compare(r1.includingMax, r2.includingMax);
        }
        return result;
    };

    @XStreamAlias("rangeNegativeInfinity")
    public static class NegativeInfinity implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    @XStreamAlias("rangePositiveInfinity")
    public static class PositiveInfinity implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Map keyed by ranges in ascending order. get with a range finds that range, get with any
     * other value finds the entry whose range contains the value, or null.
     */
    public static class RangeTreeMap<K, V> extends TreeMap<K, V> {

        private static final long serialVersionUID = 1L;

        public RangeTreeMap() {
            super(RANGE_ORDER);
        }

        @Override
        public V get(Object key) {
            if (key instanceof Range) {
                return super.get(key);
            }
            // Ranges are tried in ascending order, so among overlapping ranges the first that
            // contains the value wins.
            for (Map.Entry<K, V> entry : entrySet()) {
                if (((Range) entry.getKey()).contains(key)) {
                    return entry.getValue();
                }
            }
            return null;
        }
    }
}
