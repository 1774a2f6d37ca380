/*
 * Reads and writes user-defined field data. Reads go through LocalFeatureProvider queries by table
 * name, and writes go through content-resolver inserts and updates on Constants.SPATIALCONTENTURI
 * plus "/table/<name>". getCustomDataFields turns the rows of the V_Udf view into CustomDataField
 * objects and filters them by tree type. getOptionsForUdfSettingId loads one setting's option
 * list. The insert and update methods write the value row in D_UdfData. In mode 2 they also add
 * the value to D_UdfOption when no existing option matches it, ignoring case; this needs
 * field.m_options to be loaded first.
 */
package de.selvolin.android.baumkontrolle.dao.customdatafields;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import de.selvolin.android.Constants;
import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;

import java.util.ArrayList;
import java.util.UUID;

public class CustomDataFieldDao {

    public static final int CUSTOM_DATA_FIELD_MODE_CHOOSE_PREDEFINED = 0; // only chooseable predefined values
    public static final int CUSTOM_DATA_FIELD_MODE_CHOOSE_PREDEFINED_AND_EDIT = 1; // edit predefined values in place
    public static final int CUSTOM_DATA_FIELD_MODE_CHOOSE_PREDEFINED_AND_EDIT_AND_ADD = 2; // edit and extend predefined values


    public static final int CUSTOM_DATA_FIELD_SUBTYPE_TEXT = 0;
    public static final int CUSTOM_DATA_FIELD_SUBTYPE_SPINNER = 1;

    /**
     * D_UdfData holds the values, D_UdfSettings holds the field definitions, D_UdfOption holds
     * each setting's option list, and V_Udf is the view that getCustomDataFields reads.
     */
    private static final String TABLE_NAME = "D_UdfData";
    private static final String TABLE_NAME_SETTINGS = "D_UdfSettings";
    private static final String TABLE_NAME_OPTIONS = "D_UdfOption";
    private static final String TABLE_VIEW = "V_Udf";

    public static final String CDF_PROJECT_SETTINGS_FK = "ProjectSettingsGuid"; // FK
    public static final String CDF_LEVEL_ITEM_FK = "LevelGuid"; // FK
    public static final String CDF_INVENTORY_ITEM_FK = "InventoryItemGuid"; // FK
    public static final String CDF_SETTING_FK = "UdfSettingsGuid"; // FK

    public static final String CDF_VALUE = "Value";
    public static final String CDF_TYPE = "Type";
    public static final String CDF_NAME = "Name";
    public static final String CDF_FORTREE = "ForTree";
    public static final String CDF_FORTREEGROUP = "ForTreeGroup";
    public static final String CDF_MODE = "Mode";
    public static final String CDF_CODE = "Code";

    /**
     * These are the columns requested from V_Udf. getCustomDataFields uses Guid, Value, Name,
     * UdfSettingsGuid, Mode, ForTree and ForTreeGroup from them.
     */
    public static final String[] CDF_ATTRS = {"Guid", "RecordState", "LastChange", CDF_VALUE, CDF_NAME, CDF_TYPE, CDF_SETTING_FK, CDF_INVENTORY_ITEM_FK, CDF_LEVEL_ITEM_FK, CDF_PROJECT_SETTINGS_FK, CDF_CODE, CDF_FORTREE, CDF_FORTREEGROUP, CDF_MODE};
    /**
     * getOptionsForUdfSettingId requests these columns but reads only Value, plus the feature id.
     */
    public static final String[] CDF_OPTION_ATTRS = {"Guid", "RecordState", "LastChange", CDF_VALUE, CDF_SETTING_FK}; //Options for DataField


    /**
     * Describes one option row. m_guid comes from the feature id and m_value from the Value
     * column.
     */
    public static class CustomDataFieldOption {
        public String m_guid;
        public String m_value;
    }

    /**
     * Writes a new value row with a random Guid, Type 0 and LevelGuid set explicitly to null,
     * linked to the field's setting and to itemGuid. Returns the Uri the provider gives back for
     * that row. Adding the option afterwards does not change the return value.
     */
    public static Uri insertNewCDFDataValue(Context context, CustomDataField field, String value, int mode, String itemGuid){
        ContentValues contentValues = new ContentValues();
        contentValues.put("Guid", UUID.randomUUID().toString());
        contentValues.put(CDF_SETTING_FK, field.mSettingsId);
        contentValues.put(CDF_INVENTORY_ITEM_FK,itemGuid);
        contentValues.put(CDF_VALUE, value);
        contentValues.put(CDF_TYPE,0);
        contentValues.putNull(CDF_LEVEL_ITEM_FK);
        Uri table = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/" + TABLE_NAME);

        Uri result = context.getContentResolver().insert(table, contentValues);
        // Modes 0 and 1 never add options. Example: with options "Oak" and "Pine", the value "oak"
        // matches "Oak", so nothing is added, while "Elm" gets a new D_UdfOption row.
        if (mode == CustomDataFieldDao.CUSTOM_DATA_FIELD_MODE_CHOOSE_PREDEFINED_AND_EDIT_AND_ADD){
            boolean contains = false;
            for(int i = 0; i < field.m_options.size(); i++) {
                if (field.m_options.get(i).m_value.equalsIgnoreCase(value)) {
                    contains = true;
                    break;
                }
            }
            if(!contains) {
                contentValues = new ContentValues();
                contentValues.put(CDF_VALUE, value);
                contentValues.put("Guid", UUID.randomUUID().toString());
                // The option row sets RecordState to 0 explicitly, whereas the value row above
                // leaves it unset.
                contentValues.put("RecordState", 0);
                contentValues.put(CDF_SETTING_FK, field.mSettingsId);
                table = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/" + TABLE_NAME_OPTIONS);
                context.getContentResolver().insert(table, contentValues);
            }
        }
        return result;
    }

    /**
     * Changes only the Value of the D_UdfData row whose Guid equals field.mDataId. Returns the
     * number of rows the update affected, or 100 whenever a new option was also inserted.
     */
    public static int updateCDFDataValue(Context context, CustomDataField field, String value, int mode){
        ContentValues contentValues = new ContentValues();

        contentValues.put(CDF_VALUE, value);
        Uri table = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/" + TABLE_NAME);
        // The filter string comes from NLSearchSupport.Is, so no separate selection arguments are
        // passed.
        int result = context.getContentResolver().update(table, contentValues, NLSearchSupport.Is("Guid", field.mDataId), null);

        // The option check matches the one in insertNewCDFDataValue: a case-insensitive comparison
        // against field.m_options.
        if (mode == CustomDataFieldDao.CUSTOM_DATA_FIELD_MODE_CHOOSE_PREDEFINED_AND_EDIT_AND_ADD) {
            // if expanding the option-list is allowed
            boolean contains = false;
            for(int i = 0; i < field.m_options.size(); i++) {
                if (field.m_options.get(i).m_value.equalsIgnoreCase(value)) {
                    contains = true;
                    break;
                }
            }
            if(!contains) {
                //if value is not in the option-list yet add it
                contentValues = new ContentValues();
                contentValues.put(CDF_VALUE, value);
                contentValues.put("Guid", UUID.randomUUID().toString());
                contentValues.put("RecordState", 0);
                contentValues.put(CDF_SETTING_FK, field.mSettingsId);
                table = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/" + TABLE_NAME_OPTIONS);
                context.getContentResolver().insert(table, contentValues);
                result = 100; // just a magic number to show that something new has been created
            }
        }
        return result;
    }

    //Method for getting the options for a Datafield
    public static ArrayList<CustomDataFieldOption> getOptionsForUdfSettingId(Context context, String udfSettingId){
        // Returns only the options linked to udfSettingId, ordered by Value ascending.
        ArrayList<CustomDataFieldOption> result = new ArrayList<CustomDataFieldOption>();
        LocalFeatureProvider localFeatureProvider = new LocalFeatureProvider();

        QueryData qd = new QueryData();
        qd.setTable(TABLE_NAME_OPTIONS);
        qd.setAttributes(CDF_OPTION_ATTRS);
        qd.setFilter(NLSearchSupport.Is(CDF_SETTING_FK, udfSettingId));//Set filter
        qd.setOrderBy(" Value asc");
        //get features from db
        FeatureIterator fi = localFeatureProvider.queryFeatures(context, qd);
        // A null iterator from the provider gives an empty list, not an error.
        if(fi != null) {
            while (fi.hasNext()) {
                CustomDataFieldOption newOption = new CustomDataFieldOption();
                Feature f = fi.next();
                newOption.m_guid = f.getID();
                newOption.m_value = f.getString(CDF_VALUE);
                result.add(newOption);
            }
        }
        return result;
    }

    /**
     * guid selects the inventory item. treeType filters out fields that are not meant for trees or
     * for tree groups. The result is ordered by field name.
     */
    public static ArrayList<CustomDataField> getCustomDataFields(Context context, String guid, int treeType){
        ArrayList<CustomDataField> result = new ArrayList<CustomDataField>();
        LocalFeatureProvider localFeatureProvider = new LocalFeatureProvider();
        QueryData qd = new QueryData();
        qd.setTable(TABLE_VIEW); //based on V_ view
        qd.setAttributes(CDF_ATTRS);
        // Besides rows bound to this item, rows whose InventoryItemGuid is null are also returned.
        qd.setFilter(NLSearchSupport.Is(CDF_INVENTORY_ITEM_FK, guid) + " or " + CDF_INVENTORY_ITEM_FK + " IS NULL "); //get fields bound to this guid or to nothing at all
        qd.setOrderBy(CDF_NAME);
        FeatureIterator fi = localFeatureProvider.queryFeatures(context, qd);

        while (fi.hasNext()) {
            Feature f = fi.next();
            CustomDataField cdf = new CustomDataField();

            // Rows with no Name are skipped and produce no field.
            if (f.getAttribute(CDF_NAME) == null) {
                continue;
            }
            // Example: for a tree, a row with ForTree = 0 is dropped even when ForTreeGroup = 1. A
            // treeType that is neither a tree nor a tree group passes both checks.
            if (treeType == TreeViewDao.TREE_ATTR_INVENTORY_TYPE_TREE && f.getInteger(CDF_FORTREE) == 0) {
                continue; // trees only get fields meant for trees
            }
            if (treeType == TreeViewDao.TREE_ATTR_INVENTORY_TYPE_TREEGROUP && f.getInteger(CDF_FORTREEGROUP) == 0) {
                continue; // tree groups only get fields meant for tree groups
            }
            cdf.mValue = f.getString(CDF_VALUE);
            cdf.mLabel = f.getString(CDF_NAME);
            cdf.mSettingsId = f.getString(CDF_SETTING_FK);
            // mDataId is the row's Guid, which updateCDFDataValue later uses to find the row to
            // change.
            cdf.mDataId = f.getString("Guid");
            // The Mode column sets the edit mode (0, 1 or 2) that getViewByType and the insert and
            // update methods check.
            cdf.setType(f.getInteger(CDF_MODE));
            result.add(cdf);
        }
        return result;
    }
}
