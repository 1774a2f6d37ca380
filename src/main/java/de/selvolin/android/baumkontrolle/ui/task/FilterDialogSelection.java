/*
 * Holds the filter and sort choices made in the task list dialogs and turns them into SQL
 * fragments, sort column names and a short display summary. Each query builder reads
 * mFilterTypeIndex and looks up a mode label in its own string array. It compares that label
 * case-insensitively with mode strings and builds a condition that starts with " and ", so callers
 * can append it to an existing WHERE clause. The column converters map a sort index to a column
 * name in the same way. mFilterValue1/2 feed the SQL, while mFilterVisualValue1/2 feed only the
 * readable text from getInfo.
 */
package de.selvolin.android.baumkontrolle.ui.task;

import android.content.Context;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.baumkontrolle.ui.tree.TreeFilterDialogSelection;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * All fields are Strings, ints or a boolean, so default Java serialization captures the whole
 * selection.
 */
public class FilterDialogSelection implements Serializable {
    /**
     * Display text for the chosen range or item; read only by getFilterValueStr and never placed
     * into SQL.
     */
    public String mFilterVisualValue1 = "";
    public String mFilterVisualValue2 = "";
    /**
     * Index into MeasureDao.getMeasurePriorityList used by the max-priority mode; the query
     * builders call get with it, so it must be a valid index before that mode is chosen.
     */
    public int mMassnahmenPrio = -1;

    public boolean mSortAsc = true;
    public int mSortTypeIndex = 0;

    /**
     * Position in the filter-mode array of whichever list is being filtered; each builder resolves
     * it against its own array.
     */
    public int mFilterTypeIndex = 0;
    /**
     * Raw values inserted into the SQL: range bounds, a measure type id or a comma-separated list
     * of tree type ids, depending on the mode.
     */
    public String mFilterValue1 = "";
    public String mFilterValue2 = "";

    // Aktuelle Filterkriterien aus der UI (query)
    public static String getSelectedFilterTaskTreeListQueryStr(Context context, FilterDialogSelection fselection) {
        // Returns null when there is no context; otherwise returns a fragment that is either empty
        // or starts with " and ". fselection must be non-null, and mFilterTypeIndex must lie
        // inside task_treelist_dialog_filter_modes, or get throws.
        if(context != null) {
            String queryAddon = "";     // default wenn gar keine Filterauswahl getroffen wurde
            Resources res = context.getResources();

            // Modes are told apart by label text, not by position, so the array's order may change
            // as long as its labels equal the compared strings.
            List<String> aFilterModes = Arrays.asList(res.getStringArray(R.array.task_treelist_dialog_filter_modes));
            String strFilterMode = aFilterModes.get(fselection.mFilterTypeIndex);

            // ----------------
            if(res.getString(R.string.treelist_dialog_filter_mode_nothing).equalsIgnoreCase(strFilterMode)) {
                // kein Filter -> kein AddOn in der Query
                queryAddon = "";
            }
            // ----------------
            else if(res.getString(R.string.task_dialog_filter_mode_laufnummer).equalsIgnoreCase(strFilterMode)) {
                // Either bound may be empty, which gives an open range; for example "10" and ""
                // give " and (Number >= '10')", while "10" and "20" give " and (Number BETWEEN
                // '10' and '20')".
                if (TextUtils.isEmpty(fselection.mFilterValue1) && TextUtils.isEmpty(fselection.mFilterValue2)) {
                    // nothing
                    queryAddon = "";
                } else if (!TextUtils.isEmpty(fselection.mFilterValue1) && TextUtils.isEmpty(fselection.mFilterValue2)) {
                    // sqlEscapeString wraps the value in single quotes and doubles any quote
                    // inside it, so the bound reaches SQL as a string literal.
                    queryAddon = " and (Number >= " + DatabaseUtils.sqlEscapeString(fselection.mFilterValue1) + ")";
                } else if (TextUtils.isEmpty(fselection.mFilterValue1) && !TextUtils.isEmpty(fselection.mFilterValue2)) {
                    queryAddon = " and (Number <= " + DatabaseUtils.sqlEscapeString(fselection.mFilterValue2) + ")";
                } else {
                    queryAddon = " and (Number BETWEEN " + DatabaseUtils.sqlEscapeString(fselection.mFilterValue1) + " and " + DatabaseUtils.sqlEscapeString(fselection.mFilterValue2) + ")";
                }
            }
            // ----------------
            else if (res.getString(R.string.treelist_dialog_filter_mode_measure_type).equalsIgnoreCase(strFilterMode)) {
                if (!TextUtils.isEmpty(fselection.mFilterValue1)) {
                    // An empty measure type means no restriction, the same as the nothing mode.
                    queryAddon = " and (TechnologyGuid =" + DatabaseUtils.sqlEscapeString(fselection.mFilterValue1) + " ) ";
                }
                else {
                    queryAddon = "";
                }
            }
            // ----------------
            else if (res.getString(R.string.treelist_dialog_filter_mode_measure_maxprio).equalsIgnoreCase(strFilterMode)) {
                // The priority list is loaded fresh on every call, and mMassnahmenPrio indexes
                // into it, so both must use the same ordering.
                List<MeasureDao.MeasureData> aPrioList = MeasureDao.getMeasurePriorityList(context);

                // Only the selected priority's mID goes into the IN list, wrapped in quotes by
                // hand rather than by sqlEscapeString.
                queryAddon = " and (PriorityGuid in " +
                             "('" + aPrioList.get(fselection.mMassnahmenPrio).mID + "' ))";
            }
            // ----------------
            else if (res.getString(R.string.treelist_dialog_filter_mode_treetype).equalsIgnoreCase(strFilterMode)) {
                if (!TextUtils.isEmpty(fselection.mFilterValue1)) {
                    queryAddon = " and (baum_type_id in ("
                                 + NLSearchSupport.joinGuids(",", Arrays.asList(TextUtils.split(fselection.mFilterValue1, ","))) + ") )";
                }
                else {
                    queryAddon = "";
                }
            }
            // ----------------
            else {
                // Labels that match no known mode add no condition, so a new array entry without a
                // branch here filters nothing.
                queryAddon = "";
            }

            return queryAddon;
        }
        return null;
    }

    /**
     * Liefert den DB Spaltennamen fuer den Index in den R.array.task_treelist_dialog_filter_sort_type.
     * Nicht optimal, aber halbwegs passend...
     *
     * @param context Context
     * @param itemIndex Index in die R.array.task_treelist_dialog_filter_sort_type
     *
     * @return DB Spaltenname
     */
    public static String convertSelectedTreeItemToDatabaseColumn(Context context, int itemIndex) {
        // Returns null without a context; if the label at itemIndex matches no branch, colname
        // stays "" and no sort column is produced.
        if(context != null) {
            String colname = "";
            Resources res = context.getResources();

            List<String> aSortTypes = Arrays.asList(res.getStringArray(R.array.task_treelist_dialog_filter_sort_type));
            String strSortType = aSortTypes.get(itemIndex);

            // ----------------
            if (res.getString(R.string.tasklist_dialog_sort_type_plakettencode).equalsIgnoreCase(strSortType)) {
                colname = "Tag";
            }
            // ----------------
            else if (res.getString(R.string.tasklist_dialog_sort_type_laufnummer).equalsIgnoreCase(strSortType)) {
                colname = "Number";
            }
            else if (res.getString(R.string.treelist_dialog_filter_mode_measure_type).equalsIgnoreCase(strSortType)) {
                // Sort labels are also compared with filter-mode strings, so a sort entry whose
                // text equals the measure-type mode label sorts by massnahmenid.
                colname = "massnahmenid";
            }
            else if (res.getString(R.string.treelist_dialog_filter_mode_measure_maxprio).equalsIgnoreCase(strSortType)) {
                colname = "PriorityCode";
            }
            else if(res.getString(R.string.tasklist_dialog_sort_type_status).equalsIgnoreCase(strSortType)) {
                colname = "AcceptanceDate";
            }
            //----------------

            return colname;
        }
        return null;
    }

    /*
     *  Auf der Liste der Massnahmen...
     */
    // Aktuelle Filterkriterien aus der UI (query)
    public static String getSelectedFilterTaskMeasureListQueryStr(Context context, FilterDialogSelection fselection) {
        // Same contract as the tree-list builder, but it resolves modes against
        // task_measurelist_dialog_filter_modes and targets the measure columns.
        if(context != null) {
            String queryAddon;
            Resources res = context.getResources();

            List<String> aFilterModes = Arrays.asList(res.getStringArray(R.array.task_measurelist_dialog_filter_modes));
            String strFilterMode = aFilterModes.get(fselection.mFilterTypeIndex);

            if (res.getString(R.string.treelist_dialog_filter_mode_nothing).equalsIgnoreCase(strFilterMode)) {
                queryAddon = "";
            }
            else if (res.getString(R.string.treelist_dialog_filter_mode_measure_type).equalsIgnoreCase(strFilterMode)) {
                if (!TextUtils.isEmpty(fselection.mFilterValue1)) {
                    // The single escaped value becomes a one-element IN list, for example "x"
                    // gives " and (id_massnahmetyp in ('x') )".
                    queryAddon = " and (id_massnahmetyp" + " in " + "(" + DatabaseUtils.sqlEscapeString(fselection.mFilterValue1) + ") )";
                }
                else {
                    queryAddon = "";
                }
            }
            else if (res.getString(R.string.treelist_dialog_filter_mode_measure_maxprio).equalsIgnoreCase(strFilterMode)) {
                List<MeasureDao.MeasureData> aPrioList = MeasureDao.getMeasurePriorityList(context);

                // The same priority lookup as the tree list, applied to id_massn_prio.
                queryAddon = " and (id_massn_prio" + " in " +
                        "('" + aPrioList.get(fselection.mMassnahmenPrio).mID + "' ))";
            }
            else if (res.getString(R.string.treelist_dialog_filter_mode_orderdate).equalsIgnoreCase(strFilterMode)) {
                // Open-ended ranges are handled as in the run-number filter, but these values are
                // joined without quoting, so they must already be valid SQL literals such as
                // numbers.
                if (TextUtils.isEmpty(fselection.mFilterValue1) && TextUtils.isEmpty(fselection.mFilterValue2)) {
                    // nothing
                    queryAddon = "";
                } else if (!TextUtils.isEmpty(fselection.mFilterValue1) && TextUtils.isEmpty(fselection.mFilterValue2)) {
                    queryAddon = " and (massn_angeordnet >= " + fselection.mFilterValue1 + ")";
                } else if (TextUtils.isEmpty(fselection.mFilterValue1) && !TextUtils.isEmpty(fselection.mFilterValue2)) {
                    queryAddon = " and (massn_angeordnet <= " + fselection.mFilterValue2 + ")";
                } else {
                    queryAddon = " and (massn_angeordnet BETWEEN " + fselection.mFilterValue1 + " and " + fselection.mFilterValue2 + ")";
                }

            }
            else {
                queryAddon = "";
            }

            return queryAddon;
        }
        return null;
    }

    /**
     * The same lookup as the tree-list converter; here any label that is not matched explicitly
     * yields "" through the else branch.
     */
    public static String convertSelectedMeasureItemToDatabaseColumn(Context context, int itemIndex) {
        if(context != null) {
            String colname = "";
            Resources res = context.getResources();

            List<String> aSortTypes = Arrays.asList(res.getStringArray(R.array.task_measurelist_dialog_filter_sort_type));
            String strSortType = aSortTypes.get(itemIndex);

            if (res.getString(R.string.treelist_dialog_filter_mode_measure_maxprio).equalsIgnoreCase(strSortType)) {
                colname = "code_massn_prio";
            }
            else if (res.getString(R.string.treelist_dialog_filter_mode_orderdate).equalsIgnoreCase(strSortType)) {
                colname = "massn_angeordnet";
            }
            else {
                colname = "";
            }

            return colname;
        }
        return null;
    }

    /**
     * Liefert Filterart und Wert des gewählten Filters.
     *
     * @param ctx Context
     * @param datares Ressourcen-ID des Arrays der Filtermodi
     */
    public String getInfo(final Context ctx, int datares) {
        // The result of TreeFilterDialogSelection.itemIndexToStringValue for datares and
        // mFilterTypeIndex is used twice: as the first word of the summary and as the key for
        // getFilterValueStr.
        if(ctx != null) {
            String infoStr;
            String reason;
            String value;

            reason = TreeFilterDialogSelection.itemIndexToStringValue(ctx, datares, mFilterTypeIndex);
            value  = getFilterValueStr(ctx, reason);

            // A label L with only a lower bound of 5 gives "L ab 5"; with no value the result is
            // "L " with a trailing space.
            infoStr = String.format("%s %s", reason, value);
            return infoStr;
        }
        return "";
    }

    /**
     * Liefert den bearbeiteten Filterwert.
     *
     * @param ctx Context
     * @param indexStringValue Eintrag aus dem Array der Filtermodi
     */
    private String getFilterValueStr(final Context ctx, String indexStringValue) {
        // Chooses the text by the same label matching as the query builders, but it reads the
        // visual fields instead of the SQL values.
        Resources res = ctx.getResources();

        if (res.getString(R.string.tasklist_dialog_sort_type_laufnummer).equalsIgnoreCase(indexStringValue)) {
            // Range wording: only a start gives "ab X", only an end gives "bis Y", both give "X -
            // Y", and neither gives "".
            if (TextUtils.isEmpty(mFilterVisualValue1) && TextUtils.isEmpty(mFilterVisualValue2)) {
                // nothing
                return "";
            } else if (TextUtils.isEmpty(mFilterVisualValue1) && !TextUtils.isEmpty(mFilterVisualValue2)) {
                return(String.format("bis %s", mFilterVisualValue2));
            } else if (!TextUtils.isEmpty(mFilterVisualValue1) && TextUtils.isEmpty(mFilterVisualValue2)) {
                return(String.format("ab %s", mFilterVisualValue1));
            } else {
                return(String.format("%s - %s", mFilterVisualValue1, mFilterVisualValue2));
            }
        }
        else if (res.getString(R.string.treelist_dialog_filter_mode_measure_type).equalsIgnoreCase(indexStringValue)) {
            return(mFilterVisualValue1);
        }
        else if (res.getString(R.string.treelist_dialog_filter_mode_measure_maxprio).equalsIgnoreCase(indexStringValue)) {
            return(mFilterVisualValue1);
        }
        else if (res.getString(R.string.treelist_dialog_filter_mode_treetype).equalsIgnoreCase(indexStringValue)) {
            // String concatenation turns a null mFilterVisualValue1 into the text "null".
            return("" + mFilterVisualValue1);
        }
        // fuer die Liste der Massnahmen
        else if (res.getString(R.string.treelist_dialog_filter_mode_orderdate).equalsIgnoreCase(indexStringValue)) {
            if (TextUtils.isEmpty(mFilterVisualValue1) && TextUtils.isEmpty(mFilterVisualValue2)) {
                // nothing
                return "";
            } else if (TextUtils.isEmpty(mFilterVisualValue1) && !TextUtils.isEmpty(mFilterVisualValue2)) {
                return(String.format("bis %s", mFilterVisualValue2));
            } else if (!TextUtils.isEmpty(mFilterVisualValue1) && TextUtils.isEmpty(mFilterVisualValue2)) {
                return(String.format("ab %s", mFilterVisualValue1));
            } else {
                return(String.format("%s - %s", mFilterVisualValue1, mFilterVisualValue2));
            }
        }
        else {
            // Modes without a value, including the nothing mode, add nothing after the label.
            return "";
        }
    }
}
