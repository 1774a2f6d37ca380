/*
 * Holds attribute key names shared by the DAO classes, the extra-attribute key for list check
 * state, the integer codes stored in RecordState, and a mutable static project id.
 */
package de.selvolin.android.baumkontrolle.dao;

/**
 * Diese Klasse ist für allgemeine Konstanten der Dao-Klassen gedacht
 */

public class CommonDao {

    public static final String COMMON_DAO_ATTR_DATE_MODIFIED = "LastChange";
    public static final String COMMON_DAO_ATTR_DATA_ID = "Guid";

    public static final String COMMON_DAO_PROJECT_ID =	"ProjectGuid";
    public static final String COMMON_DAO_ATTR_RECORD_STATE =  "RecordState";

    public static final String COMMON_DAO_EXTRA_ATTR_CHECKED_STATE = "isChecked";

    /**
     * RecordState codes; the tree list treats 1 and 3 alike as deleted.
     */
    public static final int COMMON_DAO_RECORD_STATE_ACTIVE = 0;
    public static final int COMMON_DAO_RECORD_STATE_DELETED = 1;
    public static final int COMMON_DAO_RECORD_STATE_FELLED = 2;
    public static final int COMMON_DAO_RECORD_STATE_PARENT_FELLED = 3;


    public static String sProjectId = null;

}
