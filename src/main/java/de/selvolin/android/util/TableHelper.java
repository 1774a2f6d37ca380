/*
 * Builds physical table names by putting a prefix in front of a namespace and table name: "ns"
 * plus namespace plus "_" by default, or "ns" plus an extra prefix plus namespace plus "_" for
 * tables listed in a per-app Extra. Extras live in a static map keyed by app id and are mirrored
 * in the default shared preferences by setExtra. getPrefix reloads a stored Extra into the map the
 * first time it is needed, so getFullTablename and getTablenameWithoutNamespace see saved Extras,
 * while isExtraTable only sees Extras already in the map.
 */
package de.selvolin.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TableHelper {
    /**
     * Reads only the in-memory map, never preferences. The Extra's namespace must equal
     * comparableNamespace exactly, so an Extra built without a namespace never matches here; table
     * names are compared ignoring case.
     */
    public static boolean isExtraTable(String appId, String comparableNamespace, String tablename) {
        if (appId == null || comparableNamespace == null || tablename == null) {
            return false;
        }

        Extra extra = extras.get(appId);
        if (extra == null || extra.getExtraTables() == null || !comparableNamespace.equals(extra.getNamespace())) {
            return false;
        } else {
            for (String extraTable : extra.getExtraTables()) {
                if (extraTable.equalsIgnoreCase(tablename)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Vergibt ein lokales Namespace und die Tabellennamen, die geprefixt werden
     * sollen.
     *
     * @param extra Das Extra, das angewendet werden soll, oder null, um es zu
     * entfernen.
     */
    public static void setExtra(Context context, String appId, Extra extra) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The map is updated at once, while apply writes the preferences in the background; later
        // calls in this process read the map first. A null extra removes the entry and all three
        // preference keys.
        if (extra != null) {
            extras.put(appId, extra);
            editor.putString(getPrefixPrefKey(appId), extra.getExtraPrefix());
            editor.putStringSet(getTablesPrefKey(appId), asSet(extra.getExtraTables()));
            editor.putString(getNamespacePrefKey(appId), extra.getNamespace());
        } else {
            extras.remove(appId);
            editor.remove(getPrefixPrefKey(appId));
            editor.remove(getTablesPrefKey(appId));
            editor.remove(getNamespacePrefKey(appId));
        }

        editor.apply();
    }

    private static Set<String> asSet(String[] strings) {
        if (strings == null) {
            return null;
        }

        Set<String> returnValue = new HashSet<>(strings.length);
        returnValue.addAll(Arrays.asList(strings));
        return returnValue;
    }

    private static String[] asArray(Set<String> strings) {
        if (strings == null) {
            return null;
        }

        return strings.toArray(new String[strings.size()]);
    }

    private static String getPrefixPrefKey(String appId) {
        return PREFERENCE_KEY_EXTRA_PREFIX + appId;
    }

    private static String getTablesPrefKey(String appId) {
        return PREFERENCE_KEY_EXTRA_TABLES + appId;
    }

    private static String getNamespacePrefKey(String appId) {
        return PREFERENCE_KEY_EXTRA_NAMESPACE + appId;
    }

    /**
     * Example: namespace "Geo" and table "Roads" with no Extra give the prefix "nsgeo_" and the
     * result "nsgeo_roads". With an Extra of prefix "x" and tables {"roads"}, the result is
     * "nsxgeo_roads".
     */
    public static String getFullTablename(Context context, String appId, String originalNamespace, String originalTablename) {
        String baseNamespace = originalNamespace.toLowerCase();
        String baseTablename = originalTablename.toLowerCase();
        String prefix = getPrefix(context, appId, baseNamespace, baseTablename);

        // A name that already carries its prefix is returned unchanged, so calling this twice
        // gives the same name.
        if (baseTablename.startsWith(prefix)) {
            return baseTablename;
        } else {
            return prefix + baseTablename;
        }
    }

    private static String getPrefix(Context context, String appId, String originalNamespace, String originalTablename) {
        Extra extra = extras.get(appId);

        if (extra == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A stored prefix marks a saved Extra; the tables and namespace keys are read only
            // when it exists.
            final String extraPrefix = prefs.getString(getPrefixPrefKey(appId), null);

            if (extraPrefix != null) {
                final String[] extraTables = asArray(prefs.getStringSet(getTablesPrefKey(appId), null));

                final String extraNamespace = prefs.getString(getNamespacePrefKey(appId), null);

                // An Extra restored from preferences takes the namespace stored with it.
                extra = new Extra(extraPrefix, extraTables, extraNamespace);
                extras.put(appId, extra);
            }
        }

        if (extra != null && extra.getExtraTables() != null) {
            // For example, prefix "x" and namespace "geo" give "nsxgeo_".
            String extraNamespacePrefixed = "ns" + extra.getExtraPrefix() + originalNamespace + SEP;
            final String lowercaseNamespace = extra.getNamespace();

            // An Extra without a namespace applies to every namespace. Otherwise the names must
            // match case-sensitively, which is why getFullTablename lowercases its namespace
            // first.
            if (lowercaseNamespace == null || lowercaseNamespace.equals(originalNamespace)) {
                for (String extraTable : extra.getExtraTables()) {
                    // A listed table matches in three forms: the bare name ("roads"), the prefixed
                    // name ("nsxgeo_roads"), or an entry that is itself stored prefixed.
                    if (extraTable.equalsIgnoreCase(originalTablename) || extraTable.equalsIgnoreCase(extraNamespacePrefixed + originalTablename) || (extraNamespacePrefixed + extraTable).equalsIgnoreCase(originalTablename)) {
                        return extraNamespacePrefixed;
                    }
                }
            }
        }

        // Any table not covered by an Extra gets the default prefix, e.g. "nsgeo_".
        return PREFIX_NS + originalNamespace + SEP;
    }

    /**
     * Does no lowercasing, and startsWith is case-sensitive. So ("geo", "nsgeo_roads") yields
     * "roads", but ("Geo", "nsgeo_roads") throws.
     */
    public static String getTablenameWithoutNamespace(Context context, String appId, String namespace, String tablename) {
        String strPrefix = getPrefix(context, appId, namespace, tablename);

        if (tablename.startsWith(strPrefix)) {
            return tablename.substring(strPrefix.length());
        }

        throw new IllegalArgumentException("Given namespace and tablename do not fit together: " + namespace + ", " + tablename);
    }

    /**
     *
     * @param strObjectName object name - e.g. tablename
     * @param strColumnname columnname - e.g. geometry
     * @return name of the spatial index - idx_tablename_columnname
     */
    public static String getSpatialIndexTablename(String strObjectName, String strColumnname) {
        // For example, ("roads", "geom") gives "idx_roads_geom".
        return IDX_NAME + strObjectName + SEP + strColumnname;
    }

    /**
     * A ConcurrentHashMap rejects null keys, so a null appId throws NullPointerException in
     * setExtra and getPrefix. isExtraTable checks for null first.
     */
    private final static Map<String, Extra> extras;
    private final static String PREFERENCE_KEY_EXTRA_PREFIX = "de.selvolin.tables.extraprefix";
    private final static String PREFERENCE_KEY_EXTRA_TABLES = "de.selvolin.tables.extratables";
    private final static String PREFERENCE_KEY_EXTRA_NAMESPACE = "de.selvolin.tables.extranamespace";
    private final static String PREFIX_NS = "ns";
    private final static String SEP = "_";
    private final static String IDX_NAME = "idx_";

    private TableHelper() {
    }

    /**
     * Key: appid
     */
    static {
        extras = new ConcurrentHashMap<>(4);
    }

    public static class Extra {
        private final String extraPrefix;
        private final String[] extraTables;
        private final String namespace;

        /**
         * Leaving out the namespace makes the Extra apply to every namespace in getPrefix, but
         * never in isExtraTable.
         */
        public Extra(String extraPrefix, String[] extraTables) {
            this(extraPrefix, extraTables,  null);
        }

        public Extra(String extraPrefix, String[] extraTables, String namespace) {
            this.extraPrefix = extraPrefix;
            this.extraTables = extraTables;
            this.namespace = namespace;
        }

        public String getExtraPrefix() {
            return extraPrefix;
        }

        private String[] getExtraTables() {
            return extraTables;
        }

        private String getNamespace() {
            return namespace;
        }
    }
}
