/*
 * Supplies the column and table names used for tree inspection records, and serves the lookup
 * lists that pickers choose values from. Each list getter passes a table, a column array and an
 * optional sort expression to getSelectionListItemList. That method queries LocalFeatureProvider
 * and turns each row into a SelectionListItem. The getter stores the list in a static field, and
 * later calls return that same instance until resetCachedLists nulls it. A shared preference
 * decides whether botanical or localized names lead, which fixes which column becomes the item
 * value. getTreeTypeName and getTreeDamagerName search these cached lists by Guid and join both
 * names with " / ".
 */
package de.selvolin.android.baumkontrolle.dao.tree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.selectionlist.SelectionListItem;
import de.selvolin.android.selectionlist.SelectionListSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static members. The field sProjectId, which getSelectionListItemWithInactive reads
 * without declaring it, comes through CommonDao.
 */
public class TreeViewDao extends CommonDao {

  // ---TreeView
  // Felder
  public final static String TREE_TABLE = "V_TreeDetail";

  /**
   * Column names here are written as literals, and several equal TREE_ATTR_* constants below
   * ("Tag" is TREE_ATTR_ARBO, "massnahmenid" is TREE_ATTR_TREE_MEASURE_ID, "PriorityGuid" is
   * TREE_ATTR_TREE_MEASURE_PRIO_ID). A renamed column must be changed in both places.
   */
  public static final String[] TREE_ATTRS_MEASURE = {

                "Guid", "RecordState", "Tag",
                "Number", "LevelGuid", "LocalizedName",
                "BotanicalName", "massnahmenid", "PriorityGuid",
                "PriorityCode", "Type", "AcceptanceDate",
                "DoneDate", "TechnologyGuid"
  };

  public final static String TREE_VIEW_MEASURE_TABLE = "V_Task_has_trees";
  /**
   * The group geometry column is part of EXTENDED_TREE_VIEW_ATTRS, TREE_ATTRS and TREE_ATTRS_FULL.
   */
  public final static String TREE_ATTR_GEOM = "GroupGeometry";
  public final static String TREE_EXTENDED_ATTR_NUM_OF_MEDIA = "numofmedia";
  public final static String TREE_EXTENDED_ATTR_NUM_OF_OPEN_MEASURES = "numofopenmeasures";
  /**
   * This has the same column name as TREE_ATTR_DAMAGER_LOCAL_NAME. getTreeAttributes,
   * getSelectionListItemWithInactive and getTreeTypeName(Feature) read the species names through
   * this constant and TREE_EXTENDED_ATTR_BAUMART_BOTANISCH.
   */
  public final static String TREE_EXTENDED_ATTR_BAUMART_LOCALIZED = "LocalizedName";
  public final static String TREE_EXTENDED_ATTR_BAUMART_BOTANISCH = "BotanicalName";
  public final static String TREE_EXTRA_ATTR_TYPE_NAME = "typename";
  public final static String TREE_ATTR_TOTAL_RATING = "TotalResult";
  public final static String TREE_ATTR_GPS_LONG = "GpsLongitude";
  public final static String TREE_ATTR_GPS_LAT = "GpsLatitude";
  public final static String TREE_ATTR_HOEHE_GPS_Z = "GpsHeight";
  /**
   * Holds the species Guid. getTreeTypeName(Feature) resolves this value through the tree type
   * list when the feature carries neither name column.
   */
  public final static String TREE_ATTR_TYPE = "PlantSpeciesGuid";
  public final static String TREE_ATTR_LAST_CONTROL_DATE = "InspectionDate";
  public final static String TREE_ATTR_CHK_CROWN = "Cabling";
  public final static String TREE_ATTR_TREE_PROJECT = "ProjectGuid";
  /**
   * Same column name "Type" as the entry in TREE_ATTRS_MEASURE.
   */
  public final static String TREE_ATTR_INVENTORY_TYPE = "Type";

	public final static int TREE_ATTR_INVENTORY_TYPE_TREE = 0;
	public final static int TREE_ATTR_INVENTORY_TYPE_TREEGROUP = 1;

  /**
   * Status codes 0 to 2 match, by number, the Guids "0", "1" and "2" that getTreeStatus builds in
   * the same order. That list also has a "3" entry with no constant here, so both places must stay
   * in step.
   */
  public static final int TREE_STATUS_VORHANDEN = 0;
  public static final int TREE_STATUS_ARCHIV = 1;
  public static final int TREE_STATUS_GEFAELLT = 2;

  /**
   * Nummer des Baums
   */
  public final static String TREE_ATTR_TREE_NR = "Number";

  /**
   * Hoehe des Baums
   */
  public final static String TREE_ATTR_HOEHE = "Height";

  /**
   * Stammdurchmesser (bis zu 3 Werte)
   */
  public final static String TREE_ATTR_STAMMDURCHMESSER_1 = "StemDiam1";
  public final static String TREE_ATTR_STAMMDURCHMESSER_2 = "StemDiam2";
  public final static String TREE_ATTR_STAMMDURCHMESSER_3 = "StemDiam3";

  /**
   * Kronendurchmesser
   */
  public final static String TREE_ATTR_KRONENDM = "CrownDiam";

  /**
   * The damage columns for each zone follow one pattern: bark damage, wounds, cracks, decay,
   * pathogen and growth deficits. The pathogen columns (id_*_schaderreger) are in none of the
   * attribute arrays below.
   */
  public final static String TREE_ATTR_DAMAGE_STAMM_RINDENSCHAEDEN = "StemBarkDamage";
  public final static String TREE_ATTR_DAMAGE_STAMMFUSS_RINDENSCHAEDEN = "RootBarkDamage";
  public final static String TREE_ATTR_DAMAGE_STAMM_ASTUNG = "StemWounds";
  public final static String TREE_ATTR_DAMAGE_STAMMFUSS_ASTUNG = "RootWounds";
  public final static String TREE_ATTR_DAMAGE_STAMM_RISSE = "StemCracks";
  public final static String TREE_ATTR_DAMAGE_STAMMFUSS_RISSE = "RootCracks";
  public final static String TREE_ATTR_DAMAGE_STAMM_FAEULEN = "StemDecay";
  public final static String TREE_ATTR_DAMAGE_STAMMFUSS_FAEULEN = "RootDecay";
  public final static String TREE_ATTR_DAMAGE_STAMM_SCHADERREGER = "id_st_schaderreger";
  public final static String TREE_ATTR_DAMAGE_STAMMFUSS_SCHADERREGER = "id_sf_schaderreger";
  public final static String TREE_ATTR_DAMAGE_STAMM_DEFIZITE = "StemGrowthDeficits";
  public final static String TREE_ATTR_DAMAGE_STAMMFUSS_DEFIZITE = "RootGrowthDeficits";
  /** Kronenansatz */
  public final static String TREE_ATTR_KRONENANSATZ = "CrownBase";
  public final static String TREE_ATTR_DAMAGE_KRONENANSATZ_RINDENSCHAEDEN = "CrownbaseBarkDamage";
  public final static String TREE_ATTR_DAMAGE_KRONENANSATZ_ASTUNG = "CrownbaseWounds";
  public final static String TREE_ATTR_DAMAGE_KRONENANSATZ_RISSE = "CrownbaseCracks";
  public final static String TREE_ATTR_DAMAGE_KRONENANSATZ_FAEULEN = "CrownbaseDecay";
  public final static String TREE_ATTR_DAMAGE_KRONENANSATZ_SCHADERREGER = "id_sko_schaderreger";
  public final static String TREE_ATTR_DAMAGE_KRONENANSATZ_DEFIZITE = "CrownbaseGrowthDeficits";
  public final static String TREE_ATTR_DAMAGE_KRONE_SCHADERREGER = "id_sa_schaderreger";
  public final static String TREE_ATTR_DAMAGE_KRONE_DEFIZITE  = "CrownGrowthDeficits";
  public final static String TREE_ATTR_DAMAGE_KRONE_ASTUNG = "CrownWounds";
  public final static String TREE_ATTR_DAMAGE_KRONE_RINDENSCHAEDEN = "CrownBarkDamage";
  public final static String TREE_ATTR_DAMAGE_KRONE_RISSE = "CrownCracks";
  public final static String TREE_ATTR_DAMAGE_KRONE_FAEULEN = "CrownDecay";
  /**
   * These four crown condition columns are in TREE_ATTRS_FULL but not in TREE_ATTRS_DAMAGE_IDS.
   */
  public final static String TREE_ATTR_DAMAGE_KRONENZUSTAND_BELAUBUNG= "DamageFoliage";
  public final static String TREE_ATTR_DAMAGE_KRONENZUSTAND_FEINAESTE= "DamageTwigs";
  public final static String TREE_ATTR_DAMAGE_KRONENZUSTAND_GROSSAESTE= "DamageBranches";
  public final static String TREE_ATTR_DAMAGE_KRONENZUSTAND_STARKAESTE= "DamageScaffolds";

  /**
   * The four assessment columns, together with TREE_ATTR_DAMAGE_BEWERTUNG_SCHADGRAD and
   * TREE_ATTR_TOTAL_RATING, close TREE_ATTRS_DAMAGE_IDS.
   */
  public final static String TREE_ATTR_DAMAGE_BEWERTUNG_STANDSICH = "ReducedStability";
  public final static String TREE_ATTR_DAMAGE_BEWERTUNG_TOTHOLZ = "Deadwood";
  public final static String TREE_ATTR_DAMAGE_BEWERTUNG_ZWIESEL = "Codominants";
  public final static String TREE_ATTR_DAMAGE_BEWERTUNG_VITALITAET = "Vitality";

  public final static String TREE_ATTR_BEMERKUNG = "Comments";

  public final static String TREE_ATTR_KONTROLLE_VON = "Inspector";

  public final static String TREE_ATTR_FIRST_KONTROLLE_VON = "FirstInspector";
  public final static String TREE_ATTR_FIRST_CONTROL_DATE = "FirstInspectionDate";
  public final static String TREE_ATTR_DAMAGE_BEWERTUNG_SCHADGRAD = "DamageDegree";
  public final static String TREE_ATTR_ID_VERS_GRAD = "SurfaceSealingGuid";
  public final static String TREE_ATTR_ID_VERD_GRAD = "CompactionGuid";
  public final static String TREE_ATTR_ID_BAUMSCHEIBE = "TreeSiteGuid";
  public final static String TREE_ATTR_ID_LEBENSERWARTUNG = "LongevityGuid";
  public final static String TREE_ATTR_ID_ALTERSSTUFE = "AgeClassGuid";

  public final static String TREE_ATTR_CONTROL_INTERVAL_ID = "InspectionCycleGuid";
  public final static String TREE_ATTR_LEVEL_GUID = "LevelGuid";
  public final static String TREE_ATTR_BAUMGRUPPE_ID = "id_baumgruppe";


  public final static String TREE_ATTR_BDF_NUM_6 = "bdf_num_6";

  /**
   * Arbo Buchstabe
   */
  public final static String TREE_ATTR_ARBO = "Tag";

  /**
   * Massnahmen ID
   */
  public final static String TREE_ATTR_TREE_MEASURE_ID = "massnahmenid";

  /**
   * Baum Typ ID
   */
  public final static String TREE_ATTR_TREE_MEASURE_TREE_TYPE_ID = "baum_type_id";

  /**
   * Massnahmen Typ ID
   */
  public final static String TREE_ATTR_TREE_MEASURE_TYPE_ID = "id_massnahmetyp";

  /**
   * Priorität ID
   */
  public final static String TREE_ATTR_TREE_MEASURE_PRIO_ID = "PriorityGuid";
  public final static String TREE_ATTR_TREE_MEASURE_PRIO_CODE = "PriorityCode";
  public final static String TREE_ATTR_TREE_MEASURE_PRIO_DESC = "PriorityDesc";

  public final static String TREE_ATTR_TREE_MEASURE_ANGEORDNET = "massn_angeordnet";
  public static final String TREE_TABLE_GRUPPEN = "V_BaumgruppenArten";
  public static final String TREE_TABLE_GRUPPEN_TREES = "D_InventoryItemGroupSpecies";
  public static final String TREE_TABLE_INSERT = "D_InventoryItem";

  public static final String TREE_ATTR_GROUP_FID_TREE = "InventoryItemGuid";
  public static final String TREE_ATTR_GROUP_FLAECHE = "grp_flaeche";
  /**
   * TREE_ATTR_GROUP_OINDEX and TREE_ATTR_GROUP_FLAECHE are the last two entries of
   * TREE_ATTRS_FULL.
   */
  public static final String TREE_ATTR_GROUP_OINDEX = "grp_kronenueberdeckung";
  public static final String TREE_ATTR_GROUP_TREE_ANZAHL = "Count";
  public static final String TREE_ATTR_GROUP_TREE_ANTEIL = "Anteil";

  public static final String TREE_VIEW_MAP = "V_MapData";
  public static final String TREE_VIEW_EXTENDED_TABLE = "V_TreeList";

  /**
   * Species table read by getTreeTypes and getTreeTypesWithInactive, with the column order chosen
   * by getTreeAttributes.
   */
  public final static String TREE_TYPE_TABLE = "V_TreeTypes";
  public final static String TREE_TYPE_DAMAGER_TABLE = "L_Pathogen";
  /**
   * These three pathogen lookup tables are private. In this class they are used only by
   * getTreeDamagerLocations, getTreeDamagerDirections and getTreeDamagerImpacts.
   */
  private final static String TREE_TYPE_DAMAGER_LOCATION_TABLE = "L_PathogenLocation";
  private static final String TREE_TYPE_DAMAGER_DIRECTION_TABLE = "L_PathogenDirection ";
  private static final String TREE_TYPE_DAMAGER_IMPACT_TABLE = "L_PathogenImpact";
  /**
   * The site, compaction, sealing, damage degree, longevity and age class tables are all read with
   * the column array { Guid, Description, Code }.
   */
  public final static String TREE_SCHEIBEN_TYPE_TABLE = "L_TreeSite";
  public final static String TREE_VERD_TYPE_TABLE = "L_Compaction";
  public final static String TREE_VERS_TYPE_TABLE = "L_SurfaceSealing";
  public final static String TREE_SCHADENSZUSTAND_TYPE_TABLE = "L_DamageDegree";
  public final static String TREE_LEBENSERWATUNG_TYPE_TABLE = "L_Longevity";
  public final static String TREE_ALTERSKLASSE_TYPE_TABLE = "L_AgeClass";

  /**
   * Pathogen name columns. getTreeDamagerTypes puts one of them at index 1 and the other at index
   * 2, depending on the name preference.
   */
  public final static String TREE_ATTR_DAMAGER_SCIENTIFIC_NAME = "ScientificName";
  public final static String TREE_ATTR_DAMAGER_LOCAL_NAME = "LocalizedName";

  /**
   * Columns of L_InspectionCycle, used only by getIntervallTypes. Items are ordered by Months, and
   * the description becomes the short value.
   */
  private final static String INTERVAL_ATR_MONTHS = "Months";
  private final static String INTERVAL_DESCRIPTION = "Description";

  /**
   * Column set combining the base record, group geometry and GPS position, measurements, site
   * lookups, both species names, and the media and open-measure counts.
   */
  public final static String EXTENDED_TREE_VIEW_ATTRS[] = { "Guid", "RecordState", "LastChange",
                TREE_ATTR_GEOM, TREE_ATTR_ARBO, TREE_ATTR_TYPE, TREE_ATTR_LEVEL_GUID,
                TREE_ATTR_TREE_NR, TREE_ATTR_TOTAL_RATING, TREE_ATTR_GPS_LONG, TREE_ATTR_GPS_LAT,
                TREE_ATTR_GEOM, TREE_ATTR_LAST_CONTROL_DATE, TREE_ATTR_CONTROL_INTERVAL_ID, TREE_ATTR_CHK_CROWN,
                TREE_ATTR_TREE_PROJECT, TREE_EXTENDED_ATTR_NUM_OF_MEDIA, TREE_ATTR_INVENTORY_TYPE,
                TREE_ATTR_STAMMDURCHMESSER_1, TREE_ATTR_STAMMDURCHMESSER_2,
                TREE_ATTR_STAMMDURCHMESSER_3, TREE_ATTR_HOEHE, TREE_ATTR_KRONENANSATZ,
                TREE_ATTR_KRONENDM, TREE_ATTR_ID_LEBENSERWARTUNG, TREE_ATTR_ID_ALTERSSTUFE,
                TREE_ATTR_ID_VERS_GRAD, TREE_ATTR_ID_VERD_GRAD, TREE_ATTR_ID_BAUMSCHEIBE,
                TREE_EXTENDED_ATTR_BAUMART_BOTANISCH, TREE_EXTENDED_ATTR_BAUMART_LOCALIZED,
                TREE_EXTENDED_ATTR_NUM_OF_OPEN_MEASURES };

  /** Basis-Attribute des Baumdatensatz */
  public final static String TREE_ATTRS[] = { "Guid", "RecordState", "LastChange", TREE_ATTR_GEOM,
                TREE_ATTR_ARBO, TREE_ATTR_TYPE, TREE_ATTR_LEVEL_GUID, TREE_ATTR_TREE_NR,
                TREE_ATTR_CONTROL_INTERVAL_ID, TREE_ATTR_LAST_CONTROL_DATE };

  /** Attribute des kompletten Baumdatensatz für die Datnebankabfrage */
  public final static String TREE_ATTRS_FULL[] = { "Guid", "RecordState", "LastChange",
                TREE_ATTR_ARBO, TREE_ATTR_TYPE, TREE_ATTR_TREE_NR, TREE_ATTR_CONTROL_INTERVAL_ID,
                TREE_ATTR_TREE_PROJECT, TREE_ATTR_LEVEL_GUID, TREE_ATTR_INVENTORY_TYPE,
                TREE_ATTR_LAST_CONTROL_DATE, TREE_ATTR_KONTROLLE_VON, TREE_ATTR_STAMMDURCHMESSER_1,
                TREE_ATTR_STAMMDURCHMESSER_2, TREE_ATTR_STAMMDURCHMESSER_3, TREE_ATTR_HOEHE,
                TREE_ATTR_KRONENDM, TREE_ATTR_ID_LEBENSERWARTUNG, TREE_ATTR_ID_ALTERSSTUFE,
                TREE_ATTR_ID_VERS_GRAD, TREE_ATTR_ID_VERD_GRAD, TREE_ATTR_ID_BAUMSCHEIBE,
                TREE_ATTR_BEMERKUNG, TREE_ATTR_CHK_CROWN, TREE_ATTR_KRONENANSATZ,
                TREE_ATTR_DAMAGE_STAMMFUSS_ASTUNG, TREE_ATTR_DAMAGE_STAMMFUSS_RINDENSCHAEDEN,
                TREE_ATTR_DAMAGE_STAMMFUSS_FAEULEN, TREE_ATTR_DAMAGE_STAMMFUSS_RISSE,
                TREE_ATTR_DAMAGE_STAMMFUSS_DEFIZITE, TREE_ATTR_DAMAGE_STAMM_ASTUNG,
                TREE_ATTR_DAMAGE_STAMM_RINDENSCHAEDEN, TREE_ATTR_DAMAGE_STAMM_FAEULEN,
                TREE_ATTR_DAMAGE_STAMM_RISSE, TREE_ATTR_DAMAGE_STAMM_DEFIZITE,
                TREE_ATTR_DAMAGE_KRONENANSATZ_ASTUNG,
                TREE_ATTR_DAMAGE_KRONENANSATZ_RINDENSCHAEDEN, TREE_ATTR_DAMAGE_KRONENANSATZ_FAEULEN,
                TREE_ATTR_DAMAGE_KRONENANSATZ_RISSE, TREE_ATTR_DAMAGE_KRONENANSATZ_DEFIZITE,
                TREE_ATTR_DAMAGE_KRONE_ASTUNG, TREE_ATTR_DAMAGE_KRONE_RINDENSCHAEDEN,
                TREE_ATTR_DAMAGE_KRONE_FAEULEN, TREE_ATTR_DAMAGE_KRONE_RISSE,
                TREE_ATTR_DAMAGE_KRONE_DEFIZITE, TREE_ATTR_DAMAGE_KRONENZUSTAND_BELAUBUNG,
                TREE_ATTR_DAMAGE_KRONENZUSTAND_GROSSAESTE, TREE_ATTR_DAMAGE_KRONENZUSTAND_FEINAESTE,
                TREE_ATTR_DAMAGE_KRONENZUSTAND_STARKAESTE, TREE_ATTR_DAMAGE_BEWERTUNG_STANDSICH,
                TREE_ATTR_DAMAGE_BEWERTUNG_TOTHOLZ, TREE_ATTR_DAMAGE_BEWERTUNG_ZWIESEL,
                TREE_ATTR_DAMAGE_BEWERTUNG_VITALITAET, TREE_ATTR_DAMAGE_BEWERTUNG_SCHADGRAD,
                TREE_ATTR_TOTAL_RATING, TREE_ATTR_GEOM, TREE_ATTR_GPS_LONG, TREE_ATTR_GPS_LAT,
                TREE_ATTR_HOEHE_GPS_Z, TREE_ATTR_FIRST_CONTROL_DATE, TREE_ATTR_FIRST_KONTROLLE_VON,
                TREE_ATTR_GROUP_OINDEX, TREE_ATTR_GROUP_FLAECHE

  };



  /**
   * Each column in this array also appears in TREE_ATTRS_FULL. It gathers the stem base, stem,
   * crown base and crown damage columns, the assessment columns and TotalResult.
   */
  public static final String TREE_ATTRS_DAMAGE_IDS[] = {
                 TREE_ATTR_DAMAGE_STAMMFUSS_ASTUNG, TREE_ATTR_DAMAGE_STAMMFUSS_RINDENSCHAEDEN,
                 TREE_ATTR_DAMAGE_STAMMFUSS_FAEULEN, TREE_ATTR_DAMAGE_STAMMFUSS_RISSE,
                 TREE_ATTR_DAMAGE_STAMMFUSS_DEFIZITE, TREE_ATTR_DAMAGE_STAMM_ASTUNG,
                 TREE_ATTR_DAMAGE_STAMM_RINDENSCHAEDEN, TREE_ATTR_DAMAGE_STAMM_FAEULEN,
                 TREE_ATTR_DAMAGE_STAMM_RISSE, TREE_ATTR_DAMAGE_STAMM_DEFIZITE,
                 TREE_ATTR_DAMAGE_KRONENANSATZ_ASTUNG, TREE_ATTR_DAMAGE_KRONENANSATZ_RINDENSCHAEDEN,
                 TREE_ATTR_DAMAGE_KRONENANSATZ_FAEULEN, TREE_ATTR_DAMAGE_KRONENANSATZ_RISSE,
                 TREE_ATTR_DAMAGE_KRONENANSATZ_DEFIZITE, TREE_ATTR_DAMAGE_KRONE_ASTUNG,
                 TREE_ATTR_DAMAGE_KRONE_RINDENSCHAEDEN, TREE_ATTR_DAMAGE_KRONE_FAEULEN,
                 TREE_ATTR_DAMAGE_KRONE_RISSE, TREE_ATTR_DAMAGE_KRONE_DEFIZITE,
                 TREE_ATTR_DAMAGE_BEWERTUNG_STANDSICH, TREE_ATTR_DAMAGE_BEWERTUNG_TOTHOLZ,
                 TREE_ATTR_DAMAGE_BEWERTUNG_ZWIESEL, TREE_ATTR_DAMAGE_BEWERTUNG_VITALITAET,
                 TREE_ATTR_DAMAGE_BEWERTUNG_SCHADGRAD, TREE_ATTR_TOTAL_RATING
  };

                 /**
                  * Minimal six-column set: Guid, record state, tag, number, species Guid and
                  * comments.
                  */
                 public static final String TREE_ATTRS_SIMPLE[] = { "Guid", "RecordState",
                               TREE_ATTR_ARBO, TREE_ATTR_TREE_NR, TREE_ATTR_TYPE, TREE_ATTR_BEMERKUNG

                 };

  /**
   * Static caches for the lookup lists. Each one stays null until its getter first runs, then
   * keeps the list that getter built. A cached list ignores later table changes and preference
   * changes until resetCachedLists runs, because getSelectionListItemList returns any non-null
   * list unchanged.
   */
  private static List<SelectionListItem> treeTypes;
  private static List<SelectionListItem> treeTypesWithInactive;
  private static List<SelectionListItem> treeDamagerTypes;
  private static List<SelectionListItem> treeScheibenTypes;
  private static List<SelectionListItem> treeVerdichtungsGradTypes;
  private static List<SelectionListItem> treeVersiegelungsGradTypes;
  private static List<SelectionListItem> treeSchadensZustandTypes;
  private static List<SelectionListItem> treeLebenserwartungTypes;
  private static List<SelectionListItem> treeAltersklasseTypes;
  private static List<SelectionListItem> inspectorCycleTypes;
  private static List<SelectionListItem> treeDamagerDirections;
  private static List<SelectionListItem> treeDamagerImpacts;
  private static List<SelectionListItem> treeDamagerLocations;
  /**
   * Filled from fixed entries in getTreeStatus rather than from a query.
   */
  private static List<SelectionListItem> treeStatusTypes;

  /**
   * Nulls each of the thirteen caches that are filled by queries, so the next call to each getter
   * queries again. treeStatusTypes is not touched and keeps its fixed entries.
   */
  public static void resetCachedLists() {
    treeTypes = null;
    treeTypesWithInactive = null;
    treeDamagerTypes = null;
    treeScheibenTypes = null;
    treeVerdichtungsGradTypes = null;
    treeVersiegelungsGradTypes = null;
    treeSchadensZustandTypes = null;
    treeLebenserwartungTypes = null;
    treeAltersklasseTypes = null;
    inspectorCycleTypes = null;
    treeDamagerDirections = null;
    treeDamagerImpacts = null;
    treeDamagerLocations = null;
  }

   /**
    * Reads a boolean from the default shared preferences under the key held in the string resource
    * project_settings_preference_botanischer_name_key. It yields false when the preference has
    * never been set.
    */
   private static boolean IsBotanicalNameUsed(Context ctx) {
    // Get shared preferences to read from
    SharedPreferences sharedPreferences = PreferenceManager
      .getDefaultSharedPreferences(ctx);

    // How should the baum type be displayed?
    boolean botanisch = sharedPreferences.getBoolean(ctx.getString(
      R.string.project_settings_preference_botanischer_name_key), false);
    return botanisch;
  }

  /**
   * @return returns the attributes of the selection lists
   */
  private static String[] getTreeAttributes(Context ctx) {
    // How should the baum type be displayed?
    if (IsBotanicalNameUsed(ctx))       {
      // In botanical mode, index 1 (the item value) is the localized name and index 2 (the short
      // value) is the botanical name. getTreeTypeName therefore prints "botanical / localized".
      return new String[] { "Guid", TREE_EXTENDED_ATTR_BAUMART_LOCALIZED,
        TREE_EXTENDED_ATTR_BAUMART_BOTANISCH };
    }
    else {
      // Localized mode swaps the two. The value is the botanical name and the short value is the
      // localized name, so getTreeTypeName prints "localized / botanical".
      return new String[] { "Guid", TREE_EXTENDED_ATTR_BAUMART_BOTANISCH,
        TREE_EXTENDED_ATTR_BAUMART_LOCALIZED };
    }
  }

  /**
   * Builds the inspection cycle list with its own loop instead of getSelectionListItemList. It
   * uses a fixed column set and always puts an empty item first.
   */
  public static List<SelectionListItem> getIntervallTypes(Context ctx) {
    String[] attributes = new String[] { "Guid", INTERVAL_ATR_MONTHS, INTERVAL_DESCRIPTION };

    // Once built, the list is returned unchanged; only resetCachedLists clears it.
    if (inspectorCycleTypes != null) {
      return inspectorCycleTypes;
    }
    inspectorCycleTypes = new ArrayList<SelectionListItem>();
    // Empty placeholder at index 0, created with false as its last argument, so real rows start at
    // index 1.
    SelectionListItem listItem = new SelectionListItem("", "", "", "", false);
    inspectorCycleTypes.add(listItem);
    FeatureIterator fit = null;
    LocalFeatureProvider featureProvider = new LocalFeatureProvider();
    try {
      // Rows pass through the project and record-state filter and are sorted by Months ascending
      // in the query, so no Java sort follows.
      fit = featureProvider.queryFeatures(ctx, "L_InspectionCycle", attributes, NLSearchSupport
        .getProjectAndRecordStateFilter(), null, INTERVAL_ATR_MONTHS + " asc ");
      while (fit.hasNext()) {
        Feature type = fit.next();
        String value = type.getString(INTERVAL_ATR_MONTHS);
        String shvalue = type.getString(INTERVAL_DESCRIPTION);
        // The ID and code come from the feature, the month count becomes the value, and the
        // description becomes the short value.
        listItem = new SelectionListItem(type.getID(), type.getCode(), value, shvalue, true);
        inspectorCycleTypes.add(listItem);
      }
      // If the query or the iteration throws, the empty catch ends the loop. The list keeps
      // whatever was added, at least the placeholder, and stays cached.
      fit.close();
    } catch (Exception ex) {
    }
    return inspectorCycleTypes;
  }

  public static List<SelectionListItem> getTreeTypes(Context ctx) {
    // The column order depends on the name preference. See getTreeAttributes.
    String[] attributes = getTreeAttributes(ctx);

    // How should the baum type be displayed?
    // sort by common or botanic name
    if (IsBotanicalNameUsed(ctx)) {
      // The query sorts by the leading name, BotanicalName here and LocalizedName below. Because
      // an order is given, the helper does not sort again. The preference only matters on the
      // first call, since treeTypes is returned from the cache after that.
      treeTypes = getSelectionListItemList(ctx, treeTypes, TREE_TYPE_TABLE, attributes,
        TREE_EXTENDED_ATTR_BAUMART_BOTANISCH);
    }
    else {
      treeTypes = getSelectionListItemList(ctx, treeTypes, TREE_TYPE_TABLE, attributes,
        TREE_EXTENDED_ATTR_BAUMART_LOCALIZED);
    }
    return treeTypes;
  }

  public static List<SelectionListItem> getTreeTypesWithInactive(Context ctx) {
    String[] attributes = getTreeAttributes(ctx);
    // Same table, columns and filter as getTreeTypes but with no sort expression, so the helper
    // sorts the items with SelectionListSupport.VALUE_COMPARATOR. The list lives in its own cache
    // field.
    treeTypesWithInactive = getSelectionListItemList(ctx, treeTypesWithInactive, TREE_TYPE_TABLE,
      attributes, null);
    return treeTypesWithInactive;
  }

  public static List<SelectionListItem> getTreeDamagerTypes(Context ctx) {
    // How should the baum type be displayed?
    String[] attributes;
    // Botanical mode puts ScientificName at index 1 (the value) and LocalizedName at index 2 (the
    // short value); otherwise the order is reversed. getTreeDamagerName prints the short value
    // first, so botanical mode yields "local / scientific".
    if (IsBotanicalNameUsed(ctx)) {
      attributes = new String[] { "Guid", TREE_ATTR_DAMAGER_SCIENTIFIC_NAME,
        TREE_ATTR_DAMAGER_LOCAL_NAME };
    }
    else {
      attributes = new String[] { "Guid", TREE_ATTR_DAMAGER_LOCAL_NAME,
        TREE_ATTR_DAMAGER_SCIENTIFIC_NAME };
    }
    // No order is passed, so the list is sorted by value, and no empty item is added.
    treeDamagerTypes = getSelectionListItemList(ctx, treeDamagerTypes, TREE_TYPE_DAMAGER_TABLE,
      attributes, null);
    return treeDamagerTypes;
  }

  public static List<SelectionListItem> getTreeDamagerLocations(Context ctx) {
    String attributes[] = { "Guid", "Description", "Code" };
    // Ordered by Code in the query, without an empty item. The directions and impacts lists
    // instead pass true and get an empty item at the front.
    treeDamagerLocations = getSelectionListItemList(ctx, treeDamagerLocations,
      TREE_TYPE_DAMAGER_LOCATION_TABLE, attributes, "Code");
    return treeDamagerLocations;
  }

  public static List<SelectionListItem> getTreeDamagerDirections(Context ctx) {
    String attributes[] = { "Guid", "Description", "Code" };
    // Description becomes the value and Code the short value. An empty item leads the list.
    treeDamagerDirections = getSelectionListItemList(ctx, treeDamagerDirections,
      TREE_TYPE_DAMAGER_DIRECTION_TABLE, attributes, "Code", true);
    return treeDamagerDirections;
  }

  public static List<SelectionListItem> getTreeDamagerImpacts(Context ctx) {
    String attributes[] = { "Guid", "Description", "Code" };
    treeDamagerImpacts = getSelectionListItemList(ctx, treeDamagerImpacts,
      TREE_TYPE_DAMAGER_IMPACT_TABLE, attributes, "Code", true);
    return treeDamagerImpacts;
  }

  /**
   * @param ctx
   *          application context
   * @return List of SelectionListItems for the TreeSite table (Baumscheiben)
   */
  public static List<SelectionListItem> getTreeScheibenTypes(Context ctx) {
    String attributes[] = { "Guid", "Description", "Code" };
    // As with every list built from this column array, Description is the item value and Code the
    // short value. Index 0 is an empty item because addEmpty is true.
    treeScheibenTypes = getSelectionListItemList(ctx, treeScheibenTypes, TREE_SCHEIBEN_TYPE_TABLE,
      attributes, " Code ASC ", true);
    return treeScheibenTypes;
  }

  /**
   * @param ctx
   *          application context
   * @return List of SelectionListItems for the Compaction table (Verdichtungs Grade)
   */
  public static List<SelectionListItem> getTreeVerdichtungsGradTypes(Context ctx) {
    String attributes[] = { "Guid", "Description", "Code" };
    // Ordered by Code in the query with an empty first item, the same shape as the site list.
    treeVerdichtungsGradTypes = getSelectionListItemList(ctx, treeVerdichtungsGradTypes,
      TREE_VERD_TYPE_TABLE, attributes, " Code ASC ", true);
    return treeVerdichtungsGradTypes;
  }

  /**
   * @param ctx
   *          application context
   * @return List of SelectionListItems for the AgeCcass table (Altersklasse der Bäume)
   */
  public static List<SelectionListItem> getTreeAltersklasseTypes(Context ctx) {
    String attributes[] = { "Guid", "Description", "Code" };
    // Ordered by Code in the query with an empty first item.
    treeAltersklasseTypes = getSelectionListItemList(ctx, treeAltersklasseTypes,
      TREE_ALTERSKLASSE_TYPE_TABLE, attributes, " Code ASC", true);
    return treeAltersklasseTypes;
  }

  /**
   * @param ctx
   *          application context
   * @return List of SelectionListItems for the SurfaceSealing table (Versiegelungs Grade)
   */
  public static List<SelectionListItem> getTreeVersiegelungsGradTypes(Context ctx) {
    String attributes[] = { "Guid", "Description", "Code" };
    // Ordered by Code in the query with an empty first item.
    treeVersiegelungsGradTypes = getSelectionListItemList(ctx, treeVersiegelungsGradTypes,
      TREE_VERS_TYPE_TABLE, attributes, " Code ASC ", true);
    return treeVersiegelungsGradTypes;
  }

  /**
   * @param ctx
   *          application context
   * @return List of SelectionListItems for the Damage degree table (Schadenszustand)
   */
  public static List<SelectionListItem> getTreeSchadenszustandTypes(Context ctx) {
    String attributes[] = { "Guid", "Description", "Code" };
    // Uses the four-argument overload, which means no sort expression and no empty item. The rows
    // are therefore sorted by Description through VALUE_COMPARATOR.
    treeSchadensZustandTypes = getSelectionListItemList(ctx, treeSchadensZustandTypes,
      TREE_SCHADENSZUSTAND_TYPE_TABLE, attributes);
    return treeSchadensZustandTypes;
  }

  /**
   * @param ctx
   *          application context
   * @return List of SelectionListItems for the Life expectancy of a tree (Lebenserwartung)
   */
  public static List<SelectionListItem> getTreeLebenserwartungTypes(Context ctx) {
    String attributes[] = { "Guid", "Description", "Code" };
    // Ordered by Code in the query with an empty first item, like the site, compaction, sealing
    // and age class lists.
    treeLebenserwartungTypes = getSelectionListItemList(ctx, treeLebenserwartungTypes,
      TREE_LEBENSERWATUNG_TYPE_TABLE, attributes, "Code ASC", true);
    return treeLebenserwartungTypes;
  }

  /**
   * 
   * @param ctx
   * @return List of SelectionListItems for the tree status (Normal/Deleted/Fallen/removed)
   */
  public static List<SelectionListItem> getTreeStatus(Context ctx) {
    // Built once from fixed values, not from the database. Each item uses the numeric status as
    // both Guid and code, and getSelectedTreeStatusById finds an entry by that Guid.
    if (treeStatusTypes != null) {
      return treeStatusTypes;
    }
    treeStatusTypes = new ArrayList<SelectionListItem>();
    SelectionListItem listItem = new SelectionListItem("0", "0", "Vorhanden", true);
    treeStatusTypes.add(listItem);
    listItem = new SelectionListItem("1", "1", "Gelöscht", true);
    treeStatusTypes.add(listItem);
    listItem = new SelectionListItem("2", "2", "Gefällt", true);
    treeStatusTypes.add(listItem);
    listItem = new SelectionListItem("3", "3", "Parent removed", true);
    treeStatusTypes.add(listItem);

    return treeStatusTypes;
  }

  /**
   * Shorthand with no sort expression and no empty item. The result is sorted by value.
   */
  private static List<SelectionListItem> getSelectionListItemList(Context ctx,
                 List<SelectionListItem> cachedList, String table_name, String[] attributes) {

    return getSelectionListItemList(ctx, cachedList, table_name, attributes,
      null);
  }

  /**
   * Shorthand with no empty item. It is sorted by value only when order_by is null.
   */
  private static List<SelectionListItem> getSelectionListItemList(Context ctx,
                 List<SelectionListItem> cachedList, String table_name, String[] attributes,
                 String order_by) {

    return getSelectionListItemList(ctx, cachedList, table_name, attributes,
      order_by, false);
  }

  /**
   * Core list builder. Each getter passes its own static field as cachedList and assigns the
   * result back to it, which is what makes the caching work.
   */
  private static List<SelectionListItem> getSelectionListItemList(Context ctx,
                 List<SelectionListItem> cachedList, String table_name, String[] attributes,
                 String order_by, boolean addEmpty) {

    // Assigning a new list to cachedList below changes only this local parameter. The caller must
    // store the returned list for it to be reused.
    if (cachedList != null) {
      return cachedList;
    }

    cachedList = new ArrayList<SelectionListItem>();

    // The empty item is added before the query rows. Every caller that passes true here also
    // passes a sort expression, so that item stays first.
    if (addEmpty) {
      SelectionListItem listItem = new SelectionListItem("", "", "", "", false);
      cachedList.add(listItem);
    }

    FeatureIterator fit = null;
    LocalFeatureProvider featureProvider = new LocalFeatureProvider();
    try {
      // Each lookup table is filtered by NLSearchSupport.getProjectAndRecordStateFilter().
      // order_by goes to the query exactly as written, so " Code ASC " and "Code" are both passed
      // through unchanged.
      fit = featureProvider.queryFeatures(ctx, table_name, attributes, NLSearchSupport
        .getProjectAndRecordStateFilter(), null, order_by);
      while (fit.hasNext()) {
        Feature type = fit.next();
        // attributes must hold at least three names. Index 1 fills the value, index 2 fills the
        // short value, and the ID and code come from the feature. Example: { Guid, Description,
        // Code } gives value = Description and short value = Code.
        String value = type.getString(attributes[1]);
        String shvalue = type.getString(attributes[2]);
        SelectionListItem listItem = new SelectionListItem(type.getID(), type.getCode(), value,
          shvalue, true);
        cachedList.add(listItem);
      }
      fit.close();
    } catch (Exception ex) {
    }

    // sort the types alphabetically:
    if (order_by == null) {
      // Sorts only when the query had no order.
      Collections.sort(cachedList, SelectionListSupport.VALUE_COMPARATOR);
    }
    return cachedList;
  }

  /**
   * Public variant for species-style tables. It always requests the getTreeAttributes columns and
   * filters only on ProjectGuid equal to sProjectId, not on the record-state filter. It adds no
   * empty item, and the caller must keep the returned list to reuse it.
   */
  public static List<SelectionListItem> getSelectionListItemWithInactive(Context ctx,
                 List<SelectionListItem> cachedList, String table_name, String order_by) {

    if (cachedList != null) {
      return cachedList;
    }

    cachedList = new ArrayList<SelectionListItem>();
    FeatureIterator fit = null;
    LocalFeatureProvider featureProvider = new LocalFeatureProvider();
    String[] attributes = getTreeAttributes(ctx);
    try {
      // With no record-state condition, rows that the other lists filter out can appear here.
      fit = featureProvider.queryFeatures(ctx, table_name, attributes, NLSearchSupport.Is(
        "ProjectGuid", sProjectId), null, order_by);
      while (fit.hasNext()) {
        Feature type = fit.next();

        SelectionListItem listItem;
        // The preference is read again for each row. Botanical mode makes BotanicalName the value
        // and LocalizedName the short value, which is the reverse of what getTreeAttributes gives
        // getTreeTypes.
        if (IsBotanicalNameUsed(ctx)) {
          listItem = new SelectionListItem(type.getID(), type.getCode(), type
            .getString(TREE_EXTENDED_ATTR_BAUMART_BOTANISCH), type
            .getString(TREE_EXTENDED_ATTR_BAUMART_LOCALIZED), true);

        }
        else {
          listItem = new SelectionListItem(type.getID(), type.getCode(), type
            .getString(TREE_EXTENDED_ATTR_BAUMART_LOCALIZED), type
            .getString(TREE_EXTENDED_ATTR_BAUMART_BOTANISCH), true);
        }

        cachedList.add(listItem);
      }
      fit.close();
    } catch (Exception ex) {
    }
    // sort the types alphabetically:
    if (order_by == null) {
      // With no order, the list is sorted by value, so it is alphabetical by the leading name.
      Collections.sort(cachedList, SelectionListSupport.VALUE_COMPARATOR);
    }
    return cachedList;
  }

  public static String getTreeTypeName(Context ctx, String typeId, Boolean ignoreInactive) {
    List<SelectionListItem> types;
    // A null ignoreInactive counts as false. True picks treeTypesWithInactive (sorted by value);
    // otherwise treeTypes (sorted in the query).
    if (ignoreInactive != null && ignoreInactive.booleanValue()) {
      types = getTreeTypesWithInactive(ctx);
    }
    else {
      types = getTreeTypes(ctx);
    }
    // The list is loaded and cached before this check, so even an empty typeId triggers the first
    // query.
    if (TextUtils.isEmpty(typeId)) {
      return null;
    }
    for (SelectionListItem listItem : types) {
      // Guids are compared case-insensitively, and the first match wins.
      if (typeId.equalsIgnoreCase(listItem.getGuid())) {
        // The short value comes first. With botanical X and localized Y this yields "X / Y" in
        // botanical mode and "Y / X" otherwise. The separator is added even when one of the names
        // is empty.
        return listItem.getShortValue() + " / " + listItem.getValue();
      }
    }
    // Reached for an empty typeId or a Guid not found in the chosen list.
    return null;
  }

  public static String getTreeTypeName(Context ctx, Feature tree, Boolean ignoreInactive) {
    String typeId;
    if (tree != null) {
      // Name columns on the feature itself take precedence over any list lookup. Both attributes
      // are cast to String.
      String botanicalName = (String)tree.getAttribute(TREE_EXTENDED_ATTR_BAUMART_BOTANISCH);
      String localizedName = (String)tree.getAttribute(TREE_EXTENDED_ATTR_BAUMART_LOCALIZED);
      if (botanicalName != null || localizedName != null) {
        // How should the baum type be displayed?
        if (IsBotanicalNameUsed(ctx)) {
          // Botanical name first. The separator appears only when both names are present:
          // botanical X alone yields "X", and both names yield "X / Y".
          return ((botanicalName != null) ? botanicalName : "") + 
                ((localizedName != null && botanicalName != null) ? " / " : "") + 
                ((localizedName != null) ? localizedName : "");
        }
        else {
          // Localized name first, with the same rule: localized Y alone yields "Y", and both names
          // yield "Y / X".
          return ((localizedName != null) ? localizedName : "") + 
                ((botanicalName != null && localizedName != null) ? " / " : "") + 
                ((botanicalName != null) ? botanicalName : "");
        }
      }
    }
    // Reached when tree is null or carries neither name column.
    if (tree == null) {
      return null;
    }
    // Falls back to the PlantSpeciesGuid column, resolved through the String overload, which
    // returns null for an unknown Guid.
    Object typeObj = tree.getAttribute(TREE_ATTR_TYPE);
    if (typeObj != null) {
      typeId = typeObj.toString();
      return getTreeTypeName(ctx, typeId, ignoreInactive);
    }
    return null;
  }

  public static String getTreeDamagerName(Context ctx, String id) {
    // Loads or reuses the cached pathogen list, whose value and short value order follows the name
    // preference.
    List<SelectionListItem> types = getTreeDamagerTypes(ctx);
    String result;
    for (SelectionListItem listItem : types) {
      if (id.equalsIgnoreCase(listItem.getGuid())) {
        result = listItem.getShortValue();
        // The separator is used only when both parts are non-empty. Short "A" with value "B" gives
        // "A / B", short "" with "B" gives "B", and "A" with "" gives "A".
        result += (listItem.getShortValue().equals("") || listItem.getValue()
          .equals("")) ? listItem.getValue() : " / " + listItem.getValue();
        return result;
      }
    }
    // null when no pathogen in the list has this Guid.
    return null;
  }

  /**
   * Position of the first item whose Guid equals id, ignoring case, or -1. An empty id matches an
   * empty placeholder at index 0 in lists built with one.
   */
  public static int getSelectionListItemIndexById(List<SelectionListItem> list, String id) {
    for (int i = 0; i < list.size(); i++) {
      if (id.equalsIgnoreCase(list.get(i).getGuid())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Same search as getSelectionListItemIndexById, but a null id returns -1 before any comparison.
   */
  public static int getSelectedTreeStatusById(List<SelectionListItem> list, String id) {
    if (id == null) {
      return -1;
    }
    for (int i = 0; i < list.size(); i++) {
      if (id.equalsIgnoreCase(list.get(i).getGuid())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the matching item itself rather than its position, using the same case-insensitive
   * Guid match. null when nothing matches.
   */
  public static SelectionListItem getSelectionListItemById(List<SelectionListItem> list, String id) {
    for (int i = 0; i < list.size(); i++) {
      if (id.equalsIgnoreCase(list.get(i).getGuid())) {
        return list.get(i);
      }
    }
    return null;
  }
}
