package de.selvolin.android;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

/**
 * Definition of different constants used by the application.
 */
public class Constants {

    /**
     * Application ID under which the application is known in the preferences.
     * The name is derived from the module ("map") and an ID. Example: "map.0"
     */
    public final static String APP_ID_MAP = "map.0";

    /**
     * Seperator for an application name.
     * Example: "map.0"
     * The separator would be "."
     */
    public final static String APP_ID_SEP = ".";

    /*
     * Maximum count of defined application id's we can use mostly for creating dynamic preferences.
     */
    public final static int APP_COUNT = 4;

    /*
     * Riwablue
     */
    public final static String RIWABLUE_STRING = "#004786";
    /**
     * Both color strings are parsed once when the class loads. An invalid string would make class
     * initialization fail.
     */
    public final static String RIWABLUE_LIGHT_STRING = "#dff0ff";
    public final static int RIWABLUE_COLOR = Color.parseColor(RIWABLUE_STRING);
    /**
     * This one drawable instance is shared by every caller, so changing its state affects all
     * users.
     */
    public final static ColorDrawable RIWABLUE_COLORDRAWABLE = new ColorDrawable(RIWABLUE_COLOR);
    public final static int RIWABLUE_LIGHT_COLOR = Color.parseColor(RIWABLUE_LIGHT_STRING);
    
    /** Color near standard gray background */
    public final static int COLOR_NEAR_STANDARD_BACKGROUND = Color.rgb(240, 240, 240);
    
    @Deprecated
    public static final String EXTRA_KEY_GEOMETRY = "de.selvolin.intent.extra.geometry";
    public static final String EXTRA_KEY_GEOMETRIES_POINTS = "de.selvolin.intent.extra.geoms.points";

    @Deprecated
    public static final String EXTRA_KEY_GEOMETRIES_POLYGON = "de.selvolin.intent.extra.geoms.polygon";

    public static final String EXTRA_KEY_ERROR = "de.selvolin.intent.extra.error";

    /**
     * Intent report ID that marks a specific feature.
     */
    public static final String EXTRA_KEY_FID = "de.selvolin.extra.fid";

    /**
     * String chain array to be passed that describes the attribute tags that are selected.
     * The Strings actually describe the index of the appearance in the JUMP model
     */
    public static final String EXTRA_ATTR_SELECTED = "de.selvolin.extra.attr.selected";

    /** Preference key of the connection ID. */
    public static final String PREFERENCE_KEY_CONNECTION_ID = "de.selvolin.pref.conn.connection_id";
    /** Preference key of the admin ID. */
    public static final String PREFERENCE_KEY_ADMIN_ID = "de.selvolin.pref.conn.adminid";
    /** Name of current user. */
    public static final String PREFERENCE_KEY_USER_NAME = "de.selvolin.pref.conn.usr_name";
    /** First name of current user. */
    public static final String PREFERENCE_KEY_USER_FIRST_NAME = "de.selvolin.pref.conn.usr_first_name";
    
    public static final String PREFERENCE_KEY_USE_ADMIN_DIRECTORY = "de.selvolin.pref.picture.admin_id";

    /**
     * Sub-/Pre-Folder for specified extra folder on SD-Card
     */
    public static final String UPLOAD_SUBDIR_START = "export";

    /*
     * Picture file names
     */
    public static final String PICTURE_FILENAME_SEP = "-";
    /**
     * This field is not final, so any code can reassign the prefix at runtime.
     */
    public static String PICTURE_TEMP_FILENAME_PREFIX = "temp";
    public static final String PICTURE_FILENAME_NEW_ID = "new";
    public static final String PICTURE_FILENAME_SUFF_JPG = ".jpg";
    public static final String PICTURE_FILENAME_SUFF_PNG = ".png";
    public static final String PICTURE_ERROR_DIR_PREFIX = "Selvolin-Backup-";


    /**
     * Default Offline Mode
     */
    public static final boolean DEFAULT_OFFLINE = false;


    /**
     * Board Key for Map layers that are visible in the map (and have atttributes).
     * the key is associated with a rewritable list of sub-layers in the which elements
     * are created out of a Serializable Pair object.
     */
    public static final String BOARD_KEY_VIEWCATS = "de.selvolin.board.viewcats";

    /** Board Key for Map sub-layers that are visible in the map (and have atttributes). */
    public static final String BOARD_KEY_SUBLAYERVISIBILITY = "de.selvolin.board.sublvis";
    /**
     * Joins a layer and a sub-layer into one key of the sub-layer visibility board entry.
     */
    public static final String BOARD_SUBLAYERVISIBILITY_KEY_SEP = "@";


    /**
     * The FID separator is the same character as APP_ID_SEP.
     */
    public static final String FID_SEP = ".";
    /**
     * Several FIDs are joined into one string with this separator.
     */
    public static final String FID_LIST_SEP = ",";

    
    /*
     * Default values for different settings.
     */
    public static final float DEFAULT_GPS_STDDEV_LIMIT = 3.0f;     // 3 m

    /** JUMP map file extensions */
    public static final String MAP_FILE_EXT = ".jmp";
    /**
     * The map file extensions keep their leading dot, unlike SYMBOL_SUBDIR and
     * UPLOAD_SUBDIR_START.
     */
    public static final String MAP_FILE_SER_EXT = ".ser";
    public static final String MAP_FILE_BACKUP_EXT = ".backup";

    

    /**
     * Intent Result ID for an unsuccessful operation.
     */
    public static final int RESULT_ERROR = 10;

    /** Specified Content URI for DAO for spatial index */
    public final static Uri SPATIALCONTENTURI = Uri.parse("content://de.selvolin.android.baumkontrolle.dao.provider");
    
    /** Table-Queries get $transform2d if the column contains a WKB */
    public static final String SPATIALQUERY_TRANSFORM2D = "$transform2d";
    /** Table-Queries get $transform3d if the column contains a WKB */
    public static final String SPATIALQUERY_TRANSFORM3D = "$transform3d";


    /*
     * Import settings
     */
    public static final String PREFERENCE_KEY_LAST_IMPORTED = "de.selvolin.import.last";
    /**
     * The last-import keys share the "de.selvolin.import.last" prefix, so renaming one can
     * collide with another.
     */
    public static final String PREFERENCE_KEY_LAST_IMPORTED_USER = "de.selvolin.import.last.usrn";
    public static final String PREFERENCE_KEY_LAST_IMPORTED_USER_SUB = "de.selvolin.import.last.sub_usrn";
    public static final String PREFERENCE_KEY_LAST_IMPORT_SRID = "de.selvolin.import.last.srid";
    public static final String PREFERENCE_KEY_APPVERSIONNAME = "de.selvolin.pref.appversioname";
    /**
     * A value stored under PREFERENCE_KEY_LAST_IMPORTED, not a key.
     */
    public static final String PREFERENCE_LAST_IMPORTED_VALUE_COMPLETELY = "completely";
    /**
     * The folder where the symbols reside in the sd-card data folder
     */
    public static final String SYMBOL_SUBDIR = "symbols";
}
