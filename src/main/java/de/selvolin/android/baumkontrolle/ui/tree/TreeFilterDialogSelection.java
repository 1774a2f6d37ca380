/*
 * Turns the tree-list dialog's choices (a filter mode, one or two bound values, a boolean option,
 * record-state flags, a sort mode and direction) into SQL fragments, and into a short label for
 * display. The dialog fills the package-private fields; the static methods then read one instance
 * and return either a WHERE fragment or an ORDER BY fragment. Every mode is chosen the same way:
 * the stored index is turned into its label from a string-array resource, and that label is
 * compared case-insensitively with single string resources. Most filter fragments then pass
 * through checkAndAddDeleteFelledFilter, which appends a RecordState condition built from the
 * show-deleted and show-felled flags. The class is Serializable, so an instance can be carried
 * between screens in a Bundle.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * Stores selected Filter, Ordering and Filter options for the TreeList View
 *
 */
public class TreeFilterDialogSelection implements Serializable {

    /**
     * Bounds used when a range end is empty or not numeric: "-2147483648" and "2147483647". With
     * these, a one-sided range stays a valid BETWEEN that in effect has no limit on the missing
     * side.
     */
    static public String FROM_DEFAULT_VALUE = String.valueOf(Integer.MIN_VALUE);
    static public String TO_DEFAULT_VALUE = String.valueOf(Integer.MAX_VALUE);

    /**
     * Index into R.array.treelist_dialog_filter_modes. Every method that builds SQL or a label
     * resolves it to a label first, so the order of that array and this value must match.
     */
    int mFilterTypeIndex = 0;
    /**
     * Each bound has two forms. The visual values feed only getInfo and equals, while the data
     * values are written into the SQL. Both pairs start at the extreme defaults, not at empty
     * strings.
     */
    String mFilterVisualValue1 = FROM_DEFAULT_VALUE;
    String mFilterDataValue1 = FROM_DEFAULT_VALUE;
    String mFilterVisualValue2 = TO_DEFAULT_VALUE;
    String mFilterDataValue2 = TO_DEFAULT_VALUE;

    /**
     * Read only by checkAndAddDeleteFelledFilter, which widens the RecordState condition with the
     * value 1 or 2 when the matching flag is set.
     */
    boolean mShowDeleted = false;
    boolean mShowFelled = false;
    boolean mSortAsc = true;
    /**
     * Selects one of two conditions in the crown, tree-group, verortet, deleted and felled modes.
     * getFilterValueStr shows it as yes/no or available/not available.
     */
    boolean mOnlyColumnFilter = false;
    /**
     * Index into R.array.treelist_dialog_sort_type, resolved the same way as mFilterTypeIndex.
     */
    int mSortTypeIndex = 0;

    /**
     * Index into the list from MeasureDao.getMeasurePriorityList, used only by the max-priority
     * filter. It starts at -1, so it must be set to a valid position before that mode builds a
     * query.
     */
    int mMassnahmenPrio = -1;

    /**
     * Maps the selected filter mode to the column the WHERE clause tests. Several modes share a
     * column: both date modes map to InspectionDate, and the deleted and felled modes both map to
     * RecordState. Any mode not listed, the "nothing" mode included, gives "".
     */
    @Nullable
    public static String convertSelectedFilterItemToFilterDatabaseColumn(@Nullable Context context,
                                                                         @NonNull TreeFilterDialogSelection filterDialogSelection) {
        // A missing Context means no resources can be read, so the caller gets null rather than
        // "".
        if (context == null) {
            return null;
        }

        Resources res = context.getResources();
        // The lookup is by label, not by index, so changing the order of the array resource does
        // not break the mapping as long as the labels stay the same.
        String indexStringValue = itemIndexToStringValue(context, R.array.treelist_dialog_filter_modes,
                filterDialogSelection.mFilterTypeIndex);

        // equalsIgnoreCase is called on the resource string, so a null label just fails every test
        // and ends in the "" fallback.
        if (res.getString(R.string.treelist_dialog_filter_mode_treetype).equalsIgnoreCase(
                indexStringValue)) {
            return "PlantSpeciesGuid";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_measure_maxprio).equalsIgnoreCase(
                indexStringValue)) {
            return "maxmassnprio";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_measure_type).equalsIgnoreCase(
                indexStringValue)) {
            return "Guid";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_hight).equalsIgnoreCase(
                indexStringValue)) {
            return "Height";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_stammumfang).equalsIgnoreCase(
                indexStringValue)) {
            return "StemDiam1";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_date).equalsIgnoreCase(
                indexStringValue)) {
            return "InspectionDate";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_nextdate).equalsIgnoreCase(
                indexStringValue)) {
            return "InspectionDate";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_crown).equalsIgnoreCase(
                indexStringValue)) {
            return "Cabling";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_deleted_trees).equalsIgnoreCase(
                indexStringValue)) {
            return "RecordState";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_felled_trees).equalsIgnoreCase(
                indexStringValue)) {
            return "RecordState";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_total_rating).equalsIgnoreCase(
                indexStringValue)) {
            return "TotalResult";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_tree_group).equalsIgnoreCase(
                indexStringValue)) {
            return "Type";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_verortet).equalsIgnoreCase(
                indexStringValue)) {
            return "GroupGeometry";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_control_interval).equalsIgnoreCase(
                indexStringValue)) {
            return "InspectionCycleGuid";
        } else {
            // An empty column name makes getSelectedFilterQueryStr fall through to its final
            // branch, which emits only the RecordState condition.
            return "";
        }
    }

    /**
     * Returns the entry at itemIndex in the given string array, in the current locale.
     */
    @Nullable
    public static String itemIndexToStringValue(@Nullable Context context,
                                                @ArrayRes int stringArrayId,
                                                int itemIndex) {
        if (context == null) {
            return null;
        }
        Resources res = context.getResources();
        List<String> sortTypeList = Arrays.asList(res.getStringArray(stringArrayId));
        // An index outside the array throws rather than returning null. Callers therefore depend
        // on the stored indexes matching the array length.
        return sortTypeList.get(itemIndex);
    }

    /**
     * Builds the WHERE fragment for the selected filter mode. Each branch writes its own
     * condition, and every mode except deleted and felled then passes the result to
     * checkAndAddDeleteFelledFilter. Values from mFilterDataValue1/2 are inserted as text, numeric
     * ranges through toNumericLiteral and dates through
     * GeneralUtils.getDBStringTimeFromStandardTime.
     */
    @Nullable
    public static String getSelectedFilterQueryStr(@Nullable Context context,
                                                   @NonNull TreeFilterDialogSelection filterDialogSelection) {
        if (context == null) {
            return null;
        }
        Resources res = context.getResources();
        String filterQueryStr = "";
        String selectedFilter = itemIndexToStringValue(context, R.array.treelist_dialog_filter_modes, 
        		filterDialogSelection.mFilterTypeIndex);
        // Resolved once here and reused by the branches that start with the column name. The
        // max-priority, stem and verortet branches write their own column names instead.
        String columName = convertSelectedFilterItemToFilterDatabaseColumn(context, 
        		filterDialogSelection);

        // mFilterDataValue1 is placed between the parentheses exactly as stored, so it must
        // already be a comma-separated list in SQL form. When it is empty, the literal " IN ( )"
        // is written instead.
        if (res.getString(R.string.treelist_dialog_filter_mode_treetype).equalsIgnoreCase(
                selectedFilter)) {
            filterQueryStr += columName;
            if (!TextUtils.isEmpty(filterDialogSelection.mFilterDataValue1)) {
                filterQueryStr += " IN (" + filterDialogSelection.mFilterDataValue1 + ")";
            } else {
                filterQueryStr += " IN ( )";
            }
            return checkAndAddDeleteFelledFilter(filterQueryStr, filterDialogSelection);

        }

        else if (res.getString(R.string.treelist_dialog_filter_mode_total_rating).equalsIgnoreCase(
                selectedFilter)) {
            // A fixed threshold with no user value: TotalResult >= 4, followed by the state
            // condition.
            return checkAndAddDeleteFelledFilter(filterQueryStr + columName + " >= 4", filterDialogSelection);

        }

        else if (res.getString(R.string.treelist_dialog_filter_mode_measure_type).equalsIgnoreCase(
                selectedFilter)) {
            // Tests the tree Guid against the fid_baum values of V_Massnahmen rows whose
            // id_massnahmetyp is in mFilterDataValue1. This turns a per-measure attribute into a
            // per-tree filter.
            filterQueryStr += columName;
            filterQueryStr += " IN ( SELECT fid_baum FROM V_Massnahmen";
            // Extra condition appended inside the subquery after the type list, so the
            // id_massn_abgeschl test applies to every type chosen.
            String openMeasuresQuery = " and id_massn_abgeschl = 2";

            if (!TextUtils.isEmpty(filterDialogSelection.mFilterDataValue1)) {
                filterQueryStr += " WHERE id_massnahmetyp IN (" + filterDialogSelection.mFilterDataValue1 + ")" +
                        openMeasuresQuery + " )";
            } else {
                filterQueryStr += " WHERE id_massnahmetyp IN ( )" + openMeasuresQuery + " )";
            }

            return checkAndAddDeleteFelledFilter(filterQueryStr, filterDialogSelection);

        }

        else if (res.getString(R.string.treelist_dialog_filter_mode_measure_maxprio).equalsIgnoreCase(
                selectedFilter)) {
            // The selected priority's mID is looked up by position, so the dialog and this call
            // must see the list in the same order.
            int index = filterDialogSelection.mMassnahmenPrio;

            String priority = ((MeasureDao.MeasureData) MeasureDao.getMeasurePriorityList(context)
                    .get(index)).mID;

            // Keeps trees that have at least one V_Massnahmen row whose priority, reached through
            // L_Priority, equals the chosen one. The closing ") " is added together with the state
            // condition below.
            filterQueryStr += "Guid IN ( ";
            filterQueryStr += "select V_Massnahmen.fid_baum from V_Massnahmen" +
                    " left join L_Priority on V_Massnahmen.id_massn_prio = L_Priority.Guid where " +
                    NLSearchSupport.Is("L_Priority.Guid", priority);
            return checkAndAddDeleteFelledFilter(filterQueryStr + ") ", filterDialogSelection);

        }

        else if (res.getString(R.string.treelist_dialog_filter_mode_hight).equalsIgnoreCase(
                selectedFilter)) {
            // Range test with each end checked by toNumericLiteral. Example: data values "5" and
            // "" give "Height BETWEEN 5 AND 2147483647", which means at least 5.
            filterQueryStr += columName;
            filterQueryStr += " BETWEEN ";
            filterQueryStr += toNumericLiteral(filterDialogSelection.mFilterDataValue1, FROM_DEFAULT_VALUE);
            filterQueryStr += " AND ";
            filterQueryStr += toNumericLiteral(filterDialogSelection.mFilterDataValue2, TO_DEFAULT_VALUE);
            return checkAndAddDeleteFelledFilter(filterQueryStr, filterDialogSelection);
        }
        else if (res.getString(R.string.treelist_dialog_filter_mode_control_interval).equalsIgnoreCase(
                selectedFilter)) {
            // Same range scheme as height, applied to InspectionCycleGuid.
            filterQueryStr += columName;
            filterQueryStr += " BETWEEN ";
            filterQueryStr += toNumericLiteral(filterDialogSelection.mFilterDataValue1, FROM_DEFAULT_VALUE);
            filterQueryStr += " AND ";
            filterQueryStr += toNumericLiteral(filterDialogSelection.mFilterDataValue2, TO_DEFAULT_VALUE);
            return checkAndAddDeleteFelledFilter(filterQueryStr, filterDialogSelection);
        }
        else if (res.getString(R.string.treelist_dialog_filter_mode_date).equalsIgnoreCase(
                selectedFilter)){
            // Dates are turned into database time strings and quoted. The lower end is set to the
            // start of its day and the upper end to the last second of its day, so both end days
            // are included.
            filterQueryStr += columName;
            filterQueryStr += " BETWEEN ";
            // An empty end is replaced by a fixed far-past or far-future date, so the BETWEEN
            // always has two quoted bounds.
            if (!TextUtils.isEmpty(filterDialogSelection.mFilterDataValue1)) {
                filterQueryStr += "'" +
                        GeneralUtils.getDBStringTimeFromStandardTime(filterDialogSelection.mFilterDataValue1, "00:00:00") +
                        "'";
            } else {
                filterQueryStr += "'" +
                        GeneralUtils.getDBStringTimeFromStandardTime("31.12.1951", "00:00:00") +
                        "'";
            }
            filterQueryStr += " AND ";
            if (!TextUtils.isEmpty(filterDialogSelection.mFilterDataValue2)) {
                filterQueryStr += "'" +
                        GeneralUtils.getDBStringTimeFromStandardTime(filterDialogSelection.mFilterDataValue2, "23:59:59") +
                        "'";
            } else {
                filterQueryStr += "'" +
                        GeneralUtils.getDBStringTimeFromStandardTime("31.12.2099", "23:59:59") +
                        "'";
            }
            return checkAndAddDeleteFelledFilter(filterQueryStr, filterDialogSelection);
        }
        else if (res.getString(R.string.treelist_dialog_filter_mode_nextdate).equalsIgnoreCase(
                selectedFilter)){
            // Same column and conversion as the date mode, with extra spaces around the quoted
            // values.
            filterQueryStr += columName;
            filterQueryStr += " BETWEEN ";
            if (!TextUtils.isEmpty(filterDialogSelection.mFilterDataValue1)) {
                filterQueryStr += " '" +
                        GeneralUtils.getDBStringTimeFromStandardTime(filterDialogSelection.mFilterDataValue1, "00:00:00") +
                        "' ";
            } else {
                filterQueryStr += " '" +
                        GeneralUtils.getDBStringTimeFromStandardTime("31.12.1951", "00:00:00") +
                        "' ";
            }
            filterQueryStr += " AND ";
            if (!TextUtils.isEmpty(filterDialogSelection.mFilterDataValue2)) {
                filterQueryStr += " '" +
                        GeneralUtils.getDBStringTimeFromStandardTime(filterDialogSelection.mFilterDataValue2, "23:59:59") +
                        "' ";
            } else {
                filterQueryStr += " '" +
                        GeneralUtils.getDBStringTimeFromStandardTime("31.12.2099", "00:00:00") +
                        "' ";
            }
            return checkAndAddDeleteFelledFilter(filterQueryStr, filterDialogSelection);
    }
        else if (res.getString(R.string.treelist_dialog_filter_mode_stammumfang).equalsIgnoreCase(
                selectedFilter)) {
            // Keeps the tree if any of stemDiam1, stemDiam2 or stemDiam3 falls in the range. The
            // loop writes three BETWEEN tests joined by OR, and the whole group is wrapped in
            // parentheses before the AND with the state condition. Example for 10 to 20: " (
            // (stemDiam1 BETWEEN 10 AND 20)  OR  (stemDiam2 …)  OR  (stemDiam3 …) ) ".
            filterQueryStr += " (";
            for (int i = 1; i <= 3; ++i) {
                filterQueryStr += " (" + "stemDiam" + i + " BETWEEN ";
                filterQueryStr += toNumericLiteral(filterDialogSelection.mFilterDataValue1, FROM_DEFAULT_VALUE);
                filterQueryStr += " AND ";
                filterQueryStr += toNumericLiteral(filterDialogSelection.mFilterDataValue2, TO_DEFAULT_VALUE);
                filterQueryStr += ") ";
                if (i != 3) {
                    filterQueryStr += " OR ";
                }
            }
            return checkAndAddDeleteFelledFilter(filterQueryStr + ") ",
                    filterDialogSelection);
        } else if (res.getString(R.string.treelist_dialog_filter_mode_crown).equalsIgnoreCase(
                selectedFilter)) {
            // Two complementary tests on the same column: "not null and <> 0" when
            // mOnlyColumnFilter is set, otherwise "null or = 0". The outer parentheses keep the OR
            // from binding with the state condition appended after it.
            filterQueryStr += "(";
            filterQueryStr += columName;

            if (filterDialogSelection.mOnlyColumnFilter) {
                filterQueryStr += " is not null";
                filterQueryStr += " and " + columName + " <> 0 ";
            } else {
                filterQueryStr += " is null or " + columName + " =0 ";
            }
            return checkAndAddDeleteFelledFilter(filterQueryStr + ")", filterDialogSelection);
        }
        else if (res.getString(R.string.treelist_dialog_filter_mode_tree_group).
                equalsIgnoreCase(selectedFilter)) {
            // Compares the column with 1 or 0 depending on mOnlyColumnFilter.
            return checkAndAddDeleteFelledFilter(filterQueryStr +
                    NLSearchSupport.Is(columName, filterDialogSelection.mOnlyColumnFilter ? 1 : 0), filterDialogSelection);
        }
        else if (res.getString(R.string.treelist_dialog_filter_mode_verortet).
                equalsIgnoreCase(selectedFilter)) {
            // The condition depends on the row's Type: Type = 1 rows are judged by GroupGeometry,
            // Type = 0 rows by both GPS coordinates. The assignments below replace the whole
            // string.
            filterQueryStr += columName;
            if (filterDialogSelection.mOnlyColumnFilter) {
                filterQueryStr = "( (Type = 1 AND GroupGeometry Is not null) OR (Type = 0 AND GpsLongitude is not null" +
                " AND GpsLatitude is not null) )";
            } else {
                filterQueryStr = "( (Type = 1 AND GroupGeometry Is null) OR (Type = 0 AND (GpsLongitude is null" +
                " OR GpsLatitude is null)))";
            }
            return checkAndAddDeleteFelledFilter(filterQueryStr, filterDialogSelection);
        }
        else if (res.getString(R.string.treelist_dialog_filter_mode_deleted_trees).
                equalsIgnoreCase(selectedFilter)) {
            // RecordState is tested directly and the string is returned without
            // checkAndAddDeleteFelledFilter. Adding that step would AND a second RecordState
            // condition onto this one.
            filterQueryStr += columName;
            if (filterDialogSelection.mOnlyColumnFilter) {
                filterQueryStr += " = 1";
            } else {
                filterQueryStr += " = 0";
            }
            return filterQueryStr;
        }
        else if (res.getString(R.string.treelist_dialog_filter_mode_felled_trees).
                equalsIgnoreCase(selectedFilter)) {
            // Same pattern as the deleted mode with the value 2. The show flags have no effect
            // here.
            filterQueryStr += columName;
            if (filterDialogSelection.mOnlyColumnFilter) {
                filterQueryStr += " = 2";
            } else {
                filterQueryStr += " = 0";
            }
            return filterQueryStr;
        }
        else {
            // Modes with no condition of their own, such as the "nothing" mode, reach this point
            // with an empty string. The result is then just the parenthesised state condition with
            // no leading " and ".
            return checkAndAddDeleteFelledFilter(filterQueryStr, filterDialogSelection);
        }
    }

    /**
     * Returns the trimmed value when BigDecimal can parse it, otherwise the given default. Only
     * text that parses as a number reaches the SQL. Example: " 12.5 " gives "12.5", while "abc" or
     * "" gives the default bound.
     */
    @NonNull
    private static String toNumericLiteral(@Nullable String value, @NonNull String defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        String trimmed = value.trim();
        try {
            // The parsed object is discarded; the parse only serves as a check that throws on bad
            // input.
            new BigDecimal(trimmed);
            return trimmed;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * ANDs a parenthesised RecordState condition onto the given fragment. The condition always
     * includes the value 0 and adds 1 and/or 2 through OR when mShowDeleted and/or mShowFelled are
     * set. Example: a fragment F with only mShowFelled set gives "F and  (<RecordState 0> or
     * <RecordState 2>) ".
     */
    private static String checkAndAddDeleteFelledFilter(@NonNull String filterQueryStr,
                                                        @NonNull TreeFilterDialogSelection filterDialogSelection) {
        String tempStr = "";
        // Kept so the original can be returned without the " and " that the next step appends.
        String origFilterQueryStr = filterQueryStr;
        // An empty fragment gets no " and ", so the state condition can stand alone as the whole
        // WHERE clause.
        if (filterQueryStr.length() > 0) {
            filterQueryStr += " and ";
        }

        //add active trees
        tempStr += NLSearchSupport.Is("RecordState", 0);

        //add deleted trees
        if (filterDialogSelection.mShowDeleted) {
            // The separator is only needed when something is already in the condition. This keeps
            // each flag's branch valid whatever was added before it.
            if (tempStr.length() > 0) {
                tempStr += " or ";
            }
            // The same NLSearchSupport.Is helper is used for each value, so all three values share
            // one comparison form.
            tempStr += NLSearchSupport.Is("RecordState", 1);

        }

        //add felled trees
        if (filterDialogSelection.mShowFelled) {
            // Same separator rule as above, so enabling either flag alone or both together gives a
            // well-formed OR list.
            if (tempStr.length() > 0) {
                tempStr += " or ";
            }
            tempStr += NLSearchSupport.Is("RecordState", 2);

        }

        // The parentheses matter because of precedence: without them, the OR terms would bind
        // loosely against the AND with the fragment before them.
        if (tempStr.length() > 0) {
            return filterQueryStr + " (" + tempStr + ") ";
        }

        // Reached only when the state condition came out empty. The fragment then goes back
        // unchanged, without the " and " added earlier.
        return origFilterQueryStr;

    }

    /**
     * Builds the ORDER BY fragment as a column followed by the direction. Example: the
     * plakettencode sort ascending gives "Tag ASC". An unmatched sort mode gives "" plus the
     * direction, e.g. " DESC".
     */
    @Nullable
    public static String getSelectedFilterOrderByStr(@Nullable Context context,
                                                     @NonNull TreeFilterDialogSelection filterDialogSelection) {
        if (context == null) {
            return null;
        }
        // The column comes from the sort mode. For the filter-attribute sort mode it comes from
        // the filter mode instead.
        String orderByStr = convertSelectedSortItemToDatabaseColumn(context, filterDialogSelection);
        // mSortAsc defaults to true, so a new selection sorts ascending.
        if (filterDialogSelection.mSortAsc) {
            orderByStr += " ASC";
        } else {
            orderByStr += " DESC";
        }
        return orderByStr;
    }

    /**
     * Maps the sort mode label to a column: plakettencode to Tag, laufnummer to Number, and the
     * filter-attribute mode to the column of the current filter mode.
     */
    @Nullable
    public static String convertSelectedSortItemToDatabaseColumn(@Nullable Context context,
                                                                 @Nullable TreeFilterDialogSelection filterDialogSelection) {
        if (context == null) {
            return null;
        }
        // This overload accepts a null selection and returns null for it, unlike the other public
        // helpers.
        if (filterDialogSelection == null) {
            return null;
        }

        Resources res = context.getResources();

        // Uses the sort-type array, not the filter-mode array, so mSortTypeIndex must stay within
        // that array's length.
        String indexStringValue = itemIndexToStringValue(context, R.array.treelist_dialog_sort_type,
                filterDialogSelection.mSortTypeIndex);

        if (res.getString(R.string.treelist_dialog_sort_type_plakettencode).equalsIgnoreCase(
                indexStringValue)) {
            return "Tag";
        } else if (res.getString(R.string.treelist_dialog_sort_type_laufnummer).equalsIgnoreCase(
                indexStringValue)) {

            return "Number";

        } else if (res.getString(R.string.treelist_dialog_sort_type_filter_attribute).equalsIgnoreCase(
                indexStringValue)) {
            // Sorting by the filter attribute orders the list by the same quantity the user is
            // filtering on.
            return convertSelectedFilterItemToSortDatabaseColumn(context, filterDialogSelection);
        } else {
            // Any other label gives an empty column, which getSelectedFilterOrderByStr then
            // suffixes with the direction alone.
            return "";
        }
    }

    /**
     * Like the filter-column mapping, but picks columns suited to ordering. Where the two differ,
     * the sort column is the one that holds a readable value.
     */
    @Nullable
    public static String convertSelectedFilterItemToSortDatabaseColumn(@Nullable Context context,
                                                                       @NonNull TreeFilterDialogSelection filterDialogSelection) {
        if (context == null) {
            return null;
        }
        Resources res = context.getResources();
        String indexStringValue = itemIndexToStringValue(context, R.array.treelist_dialog_filter_modes,
                filterDialogSelection.mFilterTypeIndex);

        // The "nothing" mode has no filter column; it sorts by Number here so that the
        // filter-attribute sort mode still has a column.
        if (res.getString(R.string.treelist_dialog_filter_mode_nothing).equalsIgnoreCase(
                indexStringValue)) {
            return "Number";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_treetype).equalsIgnoreCase(
                indexStringValue)) {
            // Tree type filters on PlantSpeciesGuid but sorts on BotanicalName, giving a readable
            // name order instead of a Guid order.
            return "BotanicalName";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_measure_maxprio).equalsIgnoreCase(
                indexStringValue)) {
            return "maxmassnprio";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_measure_type).equalsIgnoreCase(
                indexStringValue)) {
            // Measure type filters through Guid but sorts by Number.
            return "Number";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_hight).equalsIgnoreCase(
                indexStringValue)) {
            return "Height";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_stammumfang).equalsIgnoreCase(
                indexStringValue)) {
            return "StemDiam1";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_date).equalsIgnoreCase(
                indexStringValue)) {
            return "InspectionDate";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_nextdate).equalsIgnoreCase(
                indexStringValue)) {
            return "InspectionDate";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_crown).equalsIgnoreCase(
                indexStringValue)) {
            return "Cabling";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_deleted_trees).equalsIgnoreCase(
                indexStringValue)) {
            return "RecordState";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_felled_trees).equalsIgnoreCase(
                indexStringValue)) {
            return "RecordState";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_total_rating).equalsIgnoreCase(
                indexStringValue)) {
            return "TotalResult";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_tree_group).equalsIgnoreCase(
                indexStringValue)) {
            return "Type";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_verortet).equalsIgnoreCase(
                indexStringValue)) {
            return "GroupGeometry";
        } else if (res.getString(R.string.treelist_dialog_filter_mode_control_interval).equalsIgnoreCase(
                indexStringValue)) {
            return "InspectionCycleGuid";
        } else {
            return "";
        }
    }

    /**
     * Two selections are equal when every dialog field matches, including both visual and data
     * values and mMassnahmenPrio. TextUtils.equals treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        // Any other type, and null too, is unequal. Subclasses count as equal when their fields
        // match.
        if (!(o instanceof TreeFilterDialogSelection)) {
            return false;
        }
        //SortAndFilterValues
        if (mShowDeleted != ((TreeFilterDialogSelection) o).mShowDeleted)
            return false;
        if (mShowFelled != ((TreeFilterDialogSelection) o).mShowFelled)
            return false;
        if (mSortAsc != ((TreeFilterDialogSelection) o).mSortAsc)
            return false;
        if (mSortTypeIndex != ((TreeFilterDialogSelection) o).mSortTypeIndex)
            return false;
        if (mFilterTypeIndex != ((TreeFilterDialogSelection) o).mFilterTypeIndex)
            return false;
        if (mOnlyColumnFilter != ((TreeFilterDialogSelection) o).mOnlyColumnFilter)
            return false;
        if (!TextUtils.equals(mFilterVisualValue1, ((TreeFilterDialogSelection) o).mFilterVisualValue1))
            return false;
        if (!TextUtils.equals(mFilterVisualValue2, ((TreeFilterDialogSelection) o).mFilterVisualValue2))
            return false;
        if (!TextUtils.equals(mFilterDataValue1, ((TreeFilterDialogSelection) o).mFilterDataValue1))
            return false;
        if (!TextUtils.equals(mFilterDataValue2, ((TreeFilterDialogSelection) o).mFilterDataValue2))
            return false;
        // The priority index is compared even when the selected mode does not use it.
        if (mMassnahmenPrio != ((TreeFilterDialogSelection) o).mMassnahmenPrio)
            return false;

        return true;
    }

    /**
     * Compares only the filter mode index, ignoring values, flags and sorting. The argument is
     * cast directly, so it must be a TreeFilterDialogSelection.
     */
    public boolean equalFilter(Object o) {
        return ((TreeFilterDialogSelection) o).mFilterTypeIndex == mFilterTypeIndex;
    }

    /**
     * Builds a one-line summary of the filter mode label followed by its value text, or "" without
     * a Context.
     */
    @NonNull
    public String getInfo(@Nullable Context ctx) {
        if (ctx == null) {
            return "";
        }

        // Resolves the same label the query builders use, so the summary names the mode that
        // actually filters.
        String indexStringValue = itemIndexToStringValue(ctx, R.array.treelist_dialog_filter_modes,
                mFilterTypeIndex);
        String valueStr = getFilterValueStr(ctx, indexStringValue);
        // The format always inserts a space, so modes whose value text is "" give the label plus a
        // trailing space.
        return String.format("%s %s", indexStringValue, valueStr);
    }

    /**
     * Formats the visual values for the summary. Range modes show "ab" for a lower bound only,
     * "bis" for an upper bound only and "a - b" for both, each with its unit. Boolean modes show
     * yes/no or available/not available from mOnlyColumnFilter.
     */
    @NonNull
    private String getFilterValueStr(@NonNull Context ctx, @Nullable String filtermode) {
        Resources res = ctx.getResources();
        if (res.getString(R.string.treelist_dialog_filter_mode_treetype).equalsIgnoreCase(filtermode)) {
            // String concatenation turns a null mFilterVisualValue1 into the text "null" rather
            // than throwing.
            return "" + mFilterVisualValue1;
        } else if (res.getString(R.string.treelist_dialog_filter_mode_measure_maxprio).equalsIgnoreCase(filtermode)) {
            return "" + mFilterVisualValue1;
        } else if (res.getString(R.string.treelist_dialog_filter_mode_measure_type).equalsIgnoreCase(filtermode)) {
            return "" + mFilterVisualValue1;
        } else if (res.getString(R.string.treelist_dialog_filter_mode_hight).equalsIgnoreCase(filtermode)) {
            // Empty checks look at the visual values only, so empty data values alone still
            // produce a range label.
            if (TextUtils.isEmpty(mFilterVisualValue1) &&
                    TextUtils.isEmpty(mFilterVisualValue2)) {
                return "";
            }

            if (TextUtils.isEmpty(mFilterVisualValue1) &&
                    !TextUtils.isEmpty(mFilterVisualValue2)) {
                // Example: visual values "" and "12" give "bis 12m".
                return String.format("bis %sm", mFilterVisualValue2);
            }

            if (!TextUtils.isEmpty(mFilterVisualValue1) &&
                    TextUtils.isEmpty(mFilterVisualValue2)) {
                return String.format("ab %sm", mFilterVisualValue1);
            }

            // Both ends set, e.g. "3" and "8", gives "3m - 8m".
            return String.format("%sm - %sm", mFilterVisualValue1, mFilterVisualValue2);
        } else if (res.getString(R.string.treelist_dialog_filter_mode_control_interval).equalsIgnoreCase(filtermode)) {
            if (TextUtils.isEmpty(mFilterVisualValue1) &&
                    TextUtils.isEmpty(mFilterVisualValue2)) {
                return "";
            }

            if (TextUtils.isEmpty(mFilterVisualValue1) &&
                    !TextUtils.isEmpty(mFilterVisualValue2)) {
                return String.format("bis %s Mon.", mFilterVisualValue2);
            }

            if (!TextUtils.isEmpty(mFilterVisualValue1) &&
                    TextUtils.isEmpty(mFilterVisualValue2)) {
                return String.format("ab %s Mon.", mFilterVisualValue1);
            }

            return String.format("%s Mon. - %s Mon.", mFilterVisualValue1, mFilterVisualValue2);
        }

        else if (res.getString(R.string.treelist_dialog_filter_mode_stammumfang).equalsIgnoreCase(filtermode)) {
            if (TextUtils.isEmpty(mFilterVisualValue1) &&
                    TextUtils.isEmpty(mFilterVisualValue2)) {
                return "";
            }

            if (TextUtils.isEmpty(mFilterVisualValue1) &&
                    !TextUtils.isEmpty(mFilterVisualValue2)) {
                return String.format("bis %scm", mFilterVisualValue2);
            }

            if (!TextUtils.isEmpty(mFilterVisualValue1) &&
                    TextUtils.isEmpty(mFilterVisualValue2)) {
                return String.format("ab %scm", mFilterVisualValue1);
            }

            return String.format("%scm - %scm", mFilterVisualValue1, mFilterVisualValue2);
        }
		else if (res.getString(R.string.treelist_dialog_filter_mode_date).equalsIgnoreCase(filtermode)) {
			if (TextUtils.isEmpty(mFilterVisualValue1) &&
		        TextUtils.isEmpty(mFilterVisualValue2)) {
		        return "";
			}

		        if (TextUtils.isEmpty(mFilterVisualValue1) &&
		                !TextUtils.isEmpty(mFilterVisualValue2)) {
		            return String.format("bis %s", mFilterVisualValue2);
			}

			if (!TextUtils.isEmpty(mFilterVisualValue1) &&
		        	TextUtils.isEmpty(mFilterVisualValue2)) {
					return String.format("ab %s", mFilterVisualValue1);
				}

		        return String.format("%s - %s", mFilterVisualValue1, mFilterVisualValue2);
			}
        else if (res.getString(R.string.treelist_dialog_filter_mode_nextdate).equalsIgnoreCase(filtermode)) {
            if (TextUtils.isEmpty(mFilterVisualValue1) &&
                    TextUtils.isEmpty(mFilterVisualValue2)) {
                return "";
            }

            if (TextUtils.isEmpty(mFilterVisualValue1) &&
                    !TextUtils.isEmpty(mFilterVisualValue2)) {
                return String.format("bis %s", mFilterVisualValue2);
            }

            if (!TextUtils.isEmpty(mFilterVisualValue1) &&
                    TextUtils.isEmpty(mFilterVisualValue2)) {
                return String.format("ab %s", mFilterVisualValue1);
            }

            return String.format("%s - %s", mFilterVisualValue1, mFilterVisualValue2);
        }
		else if (res.getString(R.string.treelist_dialog_filter_mode_crown).equalsIgnoreCase(filtermode)) {
            // The crown mode uses available/not-available wording, while the deleted, felled and
            // verortet modes show yes/no.
            return String.format("%s", mOnlyColumnFilter ?
                    res.getString(R.string.treelist_filter_dialog_available_checkbox) :
                    res.getString(R.string.not_available));
		}
        else if (res.getString(R.string.treelist_dialog_filter_mode_deleted_trees).equalsIgnoreCase(filtermode)) {
            // Shows yes when the mode's condition (RecordState = 1) is the one applied, and no for
            // the RecordState = 0 case.
            return String.format("%s", mOnlyColumnFilter ?
                    res.getString(R.string.common_dialog_yes) :
                    res.getString(R.string.common_dialog_no));
        }
        else if (res.getString(R.string.treelist_dialog_filter_mode_felled_trees).equalsIgnoreCase(filtermode)) {
            return String.format("%s", mOnlyColumnFilter ?
                    res.getString(R.string.common_dialog_yes) :
                    res.getString(R.string.common_dialog_no));
        }
        else if (res.getString(R.string.treelist_dialog_filter_mode_total_rating).equalsIgnoreCase(filtermode)) {
            // Total rating uses a fixed threshold with no user input, so there is no value to
            // show.
            return "";
        }
        else if (res.getString(R.string.treelist_dialog_filter_mode_tree_group).equalsIgnoreCase(filtermode)) {
            return "";
        }
        else if (res.getString(R.string.treelist_dialog_filter_mode_verortet).equalsIgnoreCase(filtermode)) {
            return String.format("%s", mOnlyColumnFilter ?
                    res.getString(R.string.common_dialog_yes) :
                   res.getString(R.string.common_dialog_no));
        }
        else {
            // Unknown modes, the "nothing" mode included, add no value text.
            return "";
        }
    }
}
