/*
 * Gathers the app's fixed codes, keys and map layer names as static constants. The app ID and
 * layer names are built from the short name and the module key. The namespace is set once, in a
 * static initializer, from a QueryData given the structure and module keys. getAppConstants packs
 * these values and MainActivity into one DefaultAppConstants that it builds on the first call and
 * returns on every later call.
 */
package de.selvolin.android.baumkontrolle;

import de.selvolin.android.AppConstants;
import de.selvolin.android.DefaultAppConstants;
import de.selvolin.android.baumkontrolle.ui.MainActivity;
import de.selvolin.android.feature.provider.QueryData;

public class Konstanten {
    /**
     * The codes 1 to 6 and 95 to 97 are all different, so no two of these request constants can be
     * mixed up when compared.
     */
    public static final int REQUEST_MAP_SELECT_SINGLE_TREE = 1;
    public static final int REQUEST_MAP_SELECT_TREES = 2;
    public static final int REQUEST_MAP_POINT = 3;
    public static final int REQUEST_MAP_POINTS = 4;
    public static final int REQUEST_MAP_POLYGON = 5;
    public static final int REQUEST_MAP_LINE = 6;

    public static final int REQUEST_CODE_DETAILVIEW_FROM_MAP = 95;
    public static final int REQUEST_MAP_DATA = 96;
    public static final int REQUEST_MAP_SHOW = 97;
    public static final int MIN_MAPP_VERSION_CODE = 1004;
    public static final int MIN_PROVIDER_VERSION_CODE = 1004;
    public static final int MAP_MIN_SCALE_GENERAL = 100;
    public static final int MAP_MIN_SCALE_TREE = 1000;

    public static final String BA_APP_SHORTNAME="ba";
    /**
     * This is built by string concatenation, so the value is "exportba".
     */
    public static final String BA_APP_PHOTODIR_UPLOAD="export"+BA_APP_SHORTNAME;

    /**
     * The structure key, the module key and the component key all hold the same number, 1046, but
     * they are set separately. A change to one of them leaves the other two as they are.
     */
    public static final int BA_STRUCTURE_KEY = 1046;
    public static final int BA_MODULE_KEY = 1046;
    public static final int COMPONENT_KEY_BA = 1046;

    /**
     * The int is turned into text during concatenation, which gives "ba.1046".
     */
    public static final String BA_APP_ID = BA_APP_SHORTNAME + "." + BA_MODULE_KEY;
    /**
     * This is a blank final field, so it must be assigned exactly once, in the static block below.
     * It cannot be a compile-time constant because its value comes from QueryData.getNamespace.
     */
    public static final String BA_NAMESPACE;

    static {
        // The static block runs in textual order during class initialization, so BA_NAMESPACE is
        // set before getAppConstants can read it.
        QueryData qData = new QueryData();
        qData.setStructureKey(BA_STRUCTURE_KEY);
        qData.setModuleKey(BA_MODULE_KEY);
        BA_NAMESPACE = qData.getNamespace();
    }
    /**
     * The int key goes first, so the expression becomes string concatenation. This gives
     * "1046_ba_baum" here, and for example "1046_ba_kapp_baum_einzel" for
     * OFFLINE_SELECTION_LAYER_SINGLE.
     */
    public static final String ONLINE_LAYER_TREE = BA_MODULE_KEY + "_" + BA_APP_SHORTNAME + "_baum";
    public static final String OFFLINE_SELECTION_LAYER= BA_MODULE_KEY + "_" + BA_APP_SHORTNAME + "_kapp_baum";
    public static final String OFFLINE_SELECTION_LAYER_SINGLE= BA_MODULE_KEY + "_" + BA_APP_SHORTNAME + "_kapp_baum_einzel";
    public static final String OFFLINE_SELECTION_LAYER_GROUP= BA_MODULE_KEY + "_" + BA_APP_SHORTNAME + "_kapp_baum_gruppe";
    public static final String OFFLINE_SELECTION_LAYER_HEIGHT= BA_MODULE_KEY + "_" + BA_APP_SHORTNAME + "_kapp_baum_hoehe";
    public static final String OFFLINE_SELECTION_LAYER_CUT_DOWN= BA_MODULE_KEY + "_" + BA_APP_SHORTNAME + "_kapp_baum_gefaellt";
    public static final String OFFLINE_SELECTION_LAYER_NUMBER= BA_MODULE_KEY + "_" + BA_APP_SHORTNAME + "_kapp_baum_nummer";
    public static final String OFFLINE_SELECTION_LAYER_CONTROL_START= BA_MODULE_KEY + "_" + BA_APP_SHORTNAME + "_kapp_baum_kontrollstart";

    public static final String RIWA_PARAM = "riwa_param";
    public static final String RIWA_PARAM_ID = "id";
    public static final String RIWA_PARAM_VALUE = "wert";
    public static final String RIWA_PARAM_PARAMETER = "parameter";
    public static final String RIWA_PARAM_VERSION = "ba_version";
    public static final String RIWA_PARAM_VER_OLD[] = { "1.2.2","1.2.1","1.2.0","1.1.3","1.1.2","1.1.1","1.1.0" };


    /**
     * The column names in order: "id", "wert", "parameter".
     */
    public static final String [] RIWA_PARAM_ATTRS = {
            Konstanten.RIWA_PARAM_ID,
            Konstanten.RIWA_PARAM_VALUE,
            Konstanten.RIWA_PARAM_PARAMETER
    };

    /**
     * All seven offline selection layers, in a fixed order. The general OFFLINE_SELECTION_LAYER
     * sits fifth, not first.
     */
    public static final String[] OFFLINE_SELECTION_LAYERS = {
            OFFLINE_SELECTION_LAYER_SINGLE,
            OFFLINE_SELECTION_LAYER_GROUP,
            OFFLINE_SELECTION_LAYER_HEIGHT,
            OFFLINE_SELECTION_LAYER_CUT_DOWN,
            OFFLINE_SELECTION_LAYER,
            OFFLINE_SELECTION_LAYER_NUMBER,
            OFFLINE_SELECTION_LAYER_CONTROL_START
    };

    /**
     * The private constructor means the class is never instantiated; it is only used through its
     * static members.
     */
    private Konstanten() {

    }
    private static AppConstants constants = null;
    /**
     * The method is synchronized, so concurrent first calls cannot create two DefaultAppConstants.
     * After the first call, every call returns the same instance.
     */
    public static synchronized AppConstants getAppConstants()  {
        if (constants == null){
            constants = new DefaultAppConstants(BA_MODULE_KEY,
                    MIN_PROVIDER_VERSION_CODE,
                    MAP_MIN_SCALE_TREE,
                    MIN_MAPP_VERSION_CODE,
                    BA_APP_SHORTNAME,
                    COMPONENT_KEY_BA,
                    BA_APP_ID,
                     BA_NAMESPACE,
                    MainActivity.class);
        }
        return constants;
    }
}
