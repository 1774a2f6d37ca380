/*
 * Static helpers that build where-clause fragments as strings: equality and or-chains, like
 * patterns, in-lists and null checks, plus the intent extra keys and a loader id for search.
 * Values placed inside single quotes go through quoteLiteral, which doubles embedded quotes, while
 * numeric ids and or-chain ids are written unquoted. Long id lists can be split by
 * createLimitedLists so that each or-filter covers at most OR_LIMIT ids, and getIdWithoutPrefix
 * strips a leading name-plus-dot from string ids first. Several builders return null for null or
 * empty input, so callers check before joining fragments.
 */
package de.selvolin.android.search;

import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.QueryData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * static support methods for building search filters
 */
public class SearchSupport {

    public static final String PRIMARY_KEY = "_PrimaryKey" ;

    public static final String EXTRA_SEARCH_QUERY_FILTER ="de.garverex.search.filter";

    public static final String EXTRA_SEARCH_QUERYDATA ="de.garverex.search.querydata";

    public static final int LOADER_ID_SEARCHRESULT = -1;

    /**
     * Maximum number of items per chunk in createLimitedLists, and so the most terms in one
     * or-filter from createOrIdFilterLimited.
     */
    private static final int OR_LIMIT = 200;
    public static final String _OR_ =   " or ";
    public static final String _AND_ =   " and ";
    public static final String _IS_ =   " = ";
    public static final String _ISNOT_ = " <> ";
    public static final String _LIKE_ =   " like '";
    public static final String _IN_ =   " IN ";
    public static final String _IS_NULL =   " is null";
    public static final String _IS_NOT_NULL =   " is not null";
    public static final String SQLIKE_WILDCARD = "%";
    public static final String _COLLATE_NO_CASE = " COLLATE NOCASE";

    /**
     * Evaluates to " and RecordState is null", ready to append after an existing condition.
     */
    public static final String _AND_DELETED_IS_NULL = _AND_ +"RecordState"+_IS_NULL;

    /**
     * The result starts with the like keyword and an opening quote, and the quote is closed at the
     * end. For example, createLike("O'Neil", true) gives " like '%O''Neil%'"; without the leading
     * wildcard it is " like 'O''Neil%'".
     */
    public static String createLike(String filter, boolean leadingWildcard)
    {
        String result = _LIKE_;
        if (leadingWildcard) {
            result += SQLIKE_WILDCARD;
        }
        result += quoteLiteral(filter) + SQLIKE_WILDCARD + "'";

        return result;
    }

    /**
     * Appends "(col is null or col = 0)" with no " and " before it, so the caller joins it to any
     * existing filter.
     */
    public static void appendNotChecked(StringBuilder filter, String noneChkColumn){
        filter.append("(")
                .append(noneChkColumn).append(_IS_NULL)
                .append(_OR_).append(noneChkColumn).append(_IS_).append(0)
                .append(")");
    }


    /**
     * A null id leaves the builder unchanged, and " and " is added only when text is already
     * present. For example, "a = 1" plus attr "b", id 2 gives "a = 1 and b = 2".
     */
    public static void appAndId(StringBuilder filter, String attr, Integer id){
        if (id != null) {
            if (filter.length() > 0) {
                filter.append(_AND_);
            }
            filter.append(attr).append(_IS_).append(id);
        }

    }

    /**
     * Modifies requestParams in place and returns the same object. Both parts are parenthesized so
     * an "or" inside either cannot bind across: "x = 1 or y = 2" plus "z = 3" becomes "(x = 1 or y
     * = 2) and (z = 3)". A null or empty addFilter changes nothing.
     */
    public static QueryData appAndFilter(QueryData requestParams, String addFilter){
        if (addFilter != null  && !addFilter.isEmpty()) {
            String exFilter = requestParams.getFilter();
            if (exFilter != null && !exFilter.isEmpty()) {
                requestParams.setFilter("(" + exFilter + ") and (" + addFilter+")");
            } else {
                requestParams.setFilter(addFilter);
            }
        }
        return requestParams;

    }

    /**
     * Removes everything up to and including the first dot, but only when characters follow it.
     * For example, "db.42" gives "42", "a.b.c" gives "b.c", and "42." stays unchanged. A null id
     * throws NullPointerException.
     */
    public static String getIdWithoutPrefix(String id) {
        int intSep = id.indexOf(".");
        if (intSep > -1 && (id.length() > intSep +1)) {
            // remove database name from fid
            id = id.substring(intSep + 1);
        }
        return id;
    }

    /**
     * Splits the collection into consecutive chunks of at most OR_LIMIT items and keeps their
     * order. For example, 450 items give chunks of 200, 200 and 50, and null or empty input gives
     * an empty list.
     */
    public static <T>List<List<T>> createLimitedLists(Collection<T> list){
        List<List<T>> limitedLists = new ArrayList<>();
        if (list == null){
            return limitedLists;
        }
        List<T> limited = null;
        int count = 1;
        for (T t : list) {
            // count is 1 at the start of each chunk. After the 200th add, ++count reaches 201,
            // exceeds OR_LIMIT and resets, so the next item opens a new list.
            if (count == 1) {
                limited = new ArrayList<>(OR_LIMIT);
                limitedLists.add(limited);
            }
            limited.add(t);
            if (++count > OR_LIMIT) {
                count = 1;
            }
        }
        return limitedLists;
    }

    /**
     * Returns null for null or empty input. Otherwise it returns one or-chain per chunk of up to
     * 200 ids, and the caller combines them.
     */
    public static List<String> createOrIdFilterLimited(String attribute, List<String> idFilterList){
        List<String> result = null;
        if (idFilterList != null && idFilterList.size() != 0 ) {
            result = new ArrayList<>();
            List<List<String>> limitedLists = createLimitedLists(idFilterList);
            for (List<String> idFilter : limitedLists ) {
                String orOdFilter = createOrIdFilter(attribute, idFilter);
                if (orOdFilter != null) {
                    result.add(orOdFilter);
                }
            }
        }
        return result;
    }

    public static String createOrIdFilter(String attribute, List<String> idFilterList){
        String[] idFilterArray = idFilterList.toArray(new String[idFilterList.size()]);
        return createOrIdFilter(attribute, idFilterArray);
    }

    /**
     * Each id loses its prefix and is compared unquoted. For example, attribute "id" with ["db.3",
     * "7"] gives "id = 3 or id = 7", and an empty array gives null.
     */
    public static String createOrIdFilter(String attribute, String[] idFilterArray){
        StringBuilder idFilter = null;
        for (int itemIdx = 0; itemIdx < idFilterArray.length; ++itemIdx) {
            String fid = idFilterArray[itemIdx];
            fid = getIdWithoutPrefix(fid);
            StringBuilder newFilter = new StringBuilder(attribute).append(_IS_).append(fid);

            if (idFilter != null) {
                idFilter.append(_OR_).append(newFilter);
            } else {
                idFilter = newFilter;
            }
        }
        return idFilter != null ? idFilter.toString() : null;
    }

    /**
     * Produces a bare comma list without parentheses or attribute. For example, [3, 5] gives
     * "3,5", and null or empty input gives null.
     */
    public static String createFidFilter(Collection<Integer> fids){
        StringBuilder result = null;
        if (fids != null && !fids.isEmpty()) {
            for (Integer fid : fids) {
                if (result != null) {
                    result.append(",").append(fid);
                } else {
                    result = new StringBuilder(fid.toString());
                }
            }
        }else{
            return null;
        }
        return result != null ? result.toString() : null;
    }

    /**
     * Strips prefixes before joining. For example, ["db.1", "2"] gives "1,2", and both null and
     * empty arrays give null.
     */
    public static String concatFidsCommaSeparated(String[] items){
        return concat(items, ",", true);
    }

    /**
     * Returns null when items is null or empty, because the builder is created only on the first
     * element.
     */
    private static String concat(String[] items, String separator, boolean removeDDOTPrefix){
        if (items == null) {
            return null;
        }
        StringBuilder concat = null;
        for (int itemIdx = 0; itemIdx < items.length; ++itemIdx) {
            String fid = items[itemIdx];
            if (removeDDOTPrefix){
                fid = getIdWithoutPrefix(fid);
            }
            if (concat != null) {
                concat.append(separator).append(fid);
            } else {
                concat = new StringBuilder(fid);
            }
        }
        return concat != null ? concat.toString(): null;
    }

    public static String createInFilter(String attribute, Collection<? extends Number> ids){
        return createInFilter(attribute, ids, true);
    }

    /**
     * Numbers are written unquoted, with a comma after every element except the one at index
     * size-1. For example, "id" with [1, 2, 3] gives "id in (1,2,3)". For empty input,
     * nullable=true gives null and false gives "id in ()".
     */
    public static String createInFilter(String attribute, Collection<? extends Number> ids, boolean nullable){
        if (ids == null || ids.size() == 0){
            return !nullable ? attribute+" in ()" : null;
        }
        StringBuilder idsInFilter = new StringBuilder("(");
        int last = ids.size() - 1 ;

        int i =0 ;
        for (Number id : ids) {
                idsInFilter.append(id);
                if (i < last) {
                    idsInFilter.append(",");
                }
                i++;
        }
        idsInFilter.append(")");
        return attribute+" in "+idsInFilter;
    }

    public static String createInFilterFromIdStrings(String attribute, Collection<String> ids){
        return createInFilterFromIdStrings(attribute, ids, false);
    }
    /**
     * Values are quoted through concatInFilterObjects. For example, ["a", "b'c"] gives "attr in
     * ('a','b''c')", and notIn switches the keyword to " not in ".
     */
    public static String createInFilterFromIdStrings(String attribute, Collection<String> ids, boolean notIn){
        if (ids == null || ids.size() == 0){
            return null;
        }
        StringBuilder idsInFilter = new StringBuilder("(");
        concatInFilterObjects(idsInFilter, ids, false);
        idsInFilter.append(")");
        return attribute+(notIn ? " not in " : " in ")+idsInFilter;
    }

    /**
     * Wraps each value in single quotes with inner quotes doubled, and features contribute
     * String.valueOf(getID()). The comma check against the last index relies on the collection's
     * size matching its iteration count.
     */
    private static void concatInFilterObjects(StringBuilder idsInFilter, Collection objects, boolean isFeature){
        if (objects != null && objects.size() > 0 ){
            int last = objects.size() - 1 ;

            int i =0 ;
            for (Object o : objects) {
                if (isFeature) {
                    idsInFilter.append("'").append(quoteLiteral(String.valueOf(((Feature) o).getID()))).append("'");
                }else{
                    idsInFilter.append("'").append(quoteLiteral(o.toString())).append("'");
                }
                if (i < last) {
                    idsInFilter.append(",");
                }
                i++;
            }
        }
    }

    /**
     * Returns only " in (...)" without a column name, so the caller prefixes the attribute.
     * Feature ids are quoted like strings.
     */
    public static String createInFilter(List<Feature> res){
        if (res == null || res.size() == 0) {
            return null;
        }
        StringBuilder idsInFilter = new StringBuilder("(");
        concatInFilterObjects(idsInFilter, res, true);
        idsInFilter.append(")");

        return " in "+ idsInFilter;
    }

    public static String createInFilter(Collection<String> ids){
        if (ids == null || ids.size() == 0) {
            return null;
        }
        StringBuilder idsInFilter = new StringBuilder("(");
        concatInFilterObjects(idsInFilter, ids, false);
        idsInFilter.append(")");

        return " in "+ idsInFilter;
    }

    /**
     * Wraps the array with Arrays.asList and reuses the collection overload, so the result is, for
     * example, " in ('a','b')".
     */
    public static String createInFilter(String[] ids){
        if (ids == null || ids.length == 0 ) {
            return null;
        }
        return createInFilter(Arrays.asList(ids));
    }

    public static String createInFilter(FeatureIterator featureIterator){
        // An empty attribute name selects each feature's ID rather than an attribute value.
        return createInFilter(featureIterator, "");
    }

    /**
     * Never returns null: a null or empty iterator gives " in ()". Values are unquoted, the
     * iterator is consumed, and the comma depends on hasNext after each element.
     */
    public static String createInFilter(FeatureIterator featureIterator, String featureAttribute){
        StringBuilder idsInFilter = new StringBuilder("(");

        if (featureIterator != null) {
            while (featureIterator.hasNext()) {
                Feature f = featureIterator.next();
                if (featureAttribute.isEmpty()) {
                    idsInFilter.append(f.getID());
                } else {
                    // A feature without a value for this attribute gives null, which matches nothing.
                    idsInFilter.append(String.valueOf(f.getAttribute(featureAttribute)));
                }
                if (featureIterator.hasNext()) {
                    idsInFilter.append(",");
                }
            }
        }
        idsInFilter.append(")");

        return " in "+ idsInFilter;
    }

    /**
     * Wraps the escaped value in quotes, so "it's" gives "'it''s'". A null value gives "'null'"
     * because String.format prints null as "null".
     */
    public static String createSQLString(String value) {
        return String.format("'%s'", quoteLiteral(value));
    }

    /**
     * Doubles single quotes, which is how a quote is written inside a quoted SQL literal. null
     * passes through unchanged.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
