/*
 * Loads measure lookup data from the local feature database and keeps it in static caches: measure
 * types (split into a single-tree list and a tree-group list), priorities, executors and workers,
 * each filtered by CommonDao.sProjectId. Every init method returns early once its cache is
 * non-null, so each table is read once until resetCacheListe() nulls the caches and the next
 * getter reloads them. Getters run the matching init on first use and hand out the cached lists.
 * The combining and lookup methods build new lists from the two type caches or scan them by Guid
 * or code. getMeasureById reads one measure row from the measure view.
 */
package de.selvolin.android.baumkontrolle.dao.measure;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.selectionlist.SelectionListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so the caches below are shared by all callers in the process and outlive
 * any single Context passed in.
 */
public class MeasureDao {

	/**
	 * Klasse zum vereinfachten Zugriff auf die Maßnahmedaten
	 */
	
	/** Feature-Attribute der Tabelle "Firma": */
	public static final String COMPANY_TABLE = "L_Contractor";
	public static final String COMPANY_ATTR_NAME = "Name";
	public static final String COMPANY_ATTR_CONTACT = "RepresentativeName";
	public static final String COMPANY_ATTR_FIRSTNAME = "OwnerName";
	public static final String COMPANY_ATTR_COMMENT = "Comments";
	public static final String COMPANY_ATTR_ID = "contractorId";
	
	public static final String[] MEASURE_COMPANY_ATTRS = new String[] { COMPANY_ATTR_CONTACT, COMPANY_ATTR_NAME, COMPANY_ATTR_COMMENT, COMPANY_ATTR_FIRSTNAME};
	
	/** Feature-Attribute der Tabelle "Mitarbeiter": */
	public static final String WORKER_TABLE = "L_Worker";
	public static final String WORKER_ATTR_NAME = "Name";	

	public static final String[] MEASURE_WORKER_ATTRS = new String[] {WORKER_ATTR_NAME};
	
	
	
	/** Feature-Attribute der Maßnahme: */
	/** SelvoLin-Auftragsnummer */
	public static final String MEASURE_ATTR_TASK_NUMBER = "auftragsnummer";
	/** erledigt = id_massn_abgeschl = 1, siehe auch MEASURE_FINISHED_YES */
	public static final String MEASURE_ATTR_FINISHED_ID = "id_massn_abgeschl";
	/** ID der Priorität */
	public static final String MEASURE_ATTR_PRIO = "id_massn_prio";
	/** Code der Priorität */
	public static final String MEASURE_ATTR_PRIO_CODE = "code_massn_prio";
	/** Referenz auf Maßnahmetyp */
	public static final String MEASURE_ATTR_MASSNAHMETYPE_ID = "id_massnahmetyp";
	public static final String MEASURE_ATTR_MASSNAHME_ID = "id_massnahme";  // es ist die ID eines Typs keiner Maßnahme (Name \"Technologie\" nicht korrekt)
	public static final String MEASURE_ATTR_MASSNAHME_ID_WORKORIG = "TechnologyGuid";  // es ist die ID eines Typs keiner Maßnahme (Name \"Technologie\" nicht korrekt)
	/** Text der Maßnahme */
	public static final String MEASURE_ATTR_MASSNAHME_SHORT_TEXT = "ShortDescription";
	public static final String MEASURE_ATTR_MASSNAHME_TEXT = "LongDescription";
	/** Code der Maßnahme */
	public static final String MEASURE_ATTR_MASSNAHME_CODE = "Code";
	/** Kommentar für die Maßnahmendetails */
	public static final String MEASURE_ATTR_MASSNAHME_COMMENT = "Comments";
	/** Erstellungsdatum */
	public static final String MEASURE_ATTR_MASSNAHME_CREATED_DATE = "CreatedDate";
	
	public static final String MEASURE_ATTR_MASSNAHME_EXECUTION_ID = "ExecutionGuid";
	public static final String MEASURE_ATTR_MASSNAHME_AUTO_ARCHIVE = "AutoArchive";
	/** Maßnahme für Einzelbäume */
	public static final String MEASURE_ATTR_MASSNAHME_FOR_TREE = "ForTree";
	public static final String MEASURE_ATTR_MASSNAHME_FOR_SHRUB = "ForShrub";
	/** Maßnahme für Baumgruppen */
	public static final String MEASURE_ATTR_MASSNAHME_FOR_TREE_GROUP = "ForTreeGroup";
	public static final String MEASURE_ATTR_MASSNAHME_FOR_SHRUB_GROUP = "ForShrubGroup";
	public static final String MEASURE_ATTR_MASSNAHME_FOR_FAVORITE = "IsFavorite";
	
	/** Zeitbedarf der Maßnahme */
	public static final String MEASURE_ATTR_MASSNAHME_ZEITBEDARF = "zeitbedarf";
	public static final String MEASURE_ATTR_MASSNAHME_ZEITBEDARF_WORKORIG = "TimeRequirements";
	
	/** Wiederholungsintervall */
	public static final String MEASURE_ATTR_MASSNAHME_WIEDERHOLUNG = "wiederholung";
	public static final String MEASURE_ATTR_MASSNAHME_WIEDERHOLUNG_WORKORIG = "Repetition";
	
	/** Material bzw. Menge */
	public static final String MEASURE_ATTR_MASSNAHME_MATERIAL = "material";
	public static final String MEASURE_ATTR_MASSNAHME_MATERIAL_WORKORIG = "Quantity";
	
	/** Kontrolleur bei der Beauftragung		*/
	public static final String MEASURE_ATTR_ANGEORDNET_VON = "angeordnet_von";
	public static final String MEASURE_ATTR_ANGEORDNET_VON_WORKORIG = "Author";
	
	/** Abnehmer 		*/
	public static final String MEASURE_ATTR_ABGENOMMEN_VON = "abnahme_von";
	public static final String MEASURE_ATTR_ABGENOMMEN_VON_WORKORIG = "Acceptor";
	/** Durchführer 		*/
	public static final String MEASURE_ATTR_DURCHGEFUEHRT_VON = "durchgefuehrt_von";
	public static final String MEASURE_ATTR_DURCHGEFUEHRT_VON_WORKORIG = "Worker";
	/** Beauftragungsdatum */
	public static final String MEASURE_ATTR_MASSNAHME_ANGEORDNET_DATE = "massn_angeordnet";
	public static final String MEASURE_ATTR_MASSNAHME_ANGEORDNET_DATE_WORKORIG = "CreatedDate";
	/** Ausführungsdatum */
	public static final String MEASURE_ATTR_MASSNAHME_DATE_AUSFUEHRUNG = "dat_erledigt";
	public static final String MEASURE_ATTR_DONE_DATE = "DoneDate";
	/** Abnahmedatum */
	public static final String MEASURE_ATTR_ACCEPTANCE_DATE = "AcceptanceDate";
	
	/** Baum, zu dem die Maßnahme gehört */
	public static final String MEASURE_ATTR_TREE_ID = "fid_baum";
	public static final String MEASURE_ATTR_TREE_ID_WORKORIG = "InventoryItemGuid ";
	
	/* Attributs for FULL Request of Service with complete list of attributes */
	public static final String[] MEASURE_ATTRS_FULL = new String[] 
	                                                             { "Guid", "RecordState", "LastChange", MEASURE_ATTR_TASK_NUMBER,
		MEASURE_ATTR_FINISHED_ID, MEASURE_ATTR_PRIO, MEASURE_ATTR_PRIO_CODE, 
		MEASURE_ATTR_MASSNAHME_ANGEORDNET_DATE, MEASURE_ATTR_MASSNAHME_ID, 	MEASURE_ATTR_MASSNAHME_WIEDERHOLUNG, 
		MEASURE_ATTR_MASSNAHME_ZEITBEDARF, MEASURE_ATTR_MASSNAHME_MATERIAL, MEASURE_ATTR_ANGEORDNET_VON, 
		MEASURE_ATTR_MASSNAHME_COMMENT, MEASURE_ATTR_ABGENOMMEN_VON, MEASURE_ATTR_DURCHGEFUEHRT_VON, 
		MEASURE_ATTR_MASSNAHMETYPE_ID,
		MEASURE_ATTR_MASSNAHME_DATE_AUSFUEHRUNG,
		MEASURE_ATTR_ACCEPTANCE_DATE, MEASURE_ATTR_DONE_DATE
		}; 
	
	/** Werte von id_massn_abgeschl */
	public static final int MEASURE_FINISHED_YES = 1;
	/**
	 * "Not finished" is stored as 2, not 0, so a test for unfinished measures must compare with
	 * this value rather than check for zero.
	 */
	public static final int MEASURE_FINISHED_NO = 2;
	/** Features-Tabelle der Maßnahmen: */
	public static final String MEASURE_TABLE = "D_Work";
	/**
	 * getMeasureById queries this view with the attribute names in MEASURE_ATTRS_FULL, which uses
	 * the names without the _WORKORIG suffix.
	 */
	public static final String MEASURE_TABLE_VIEW = "V_Massnahmen";
	public static final String MEASURE_TASK_VIEW_TABLE = "nsba1046_1046_v_m_task_tree_measurelist";
	
	/** Feature-Attribute der Tabelle "Maßnahmetyp": */
	public static final String MEASURE_TYPES_TABLE = "L_Technology";
	
	/**
	 * ForTreeGroup and ForTree are requested because initMeasureList uses them to sort each type
	 * into the group cache, the single-tree cache or both.
	 */
	public static final String[] MEASURE_TYPE_ATTRS = new String[] { "Guid", "RecordState", "LastChange", MEASURE_ATTR_MASSNAHME_TEXT, MEASURE_ATTR_MASSNAHME_CODE, MEASURE_ATTR_MASSNAHME_SHORT_TEXT, MEASURE_ATTR_MASSNAHME_FOR_TREE_GROUP, MEASURE_ATTR_MASSNAHME_FOR_TREE };

	public static final String MEASURE_PRIORITY_TABLE = "L_Priority";
	public static final String MEASURE_ATTR_PRIO_TEXT = "Description";
	public static final String MEASURE_ATTR_PRIO_SHORT_TEXT = "Code";
	public static final String MEASURE_ATTR_PRIO_SHORT_MONTHS = "Months";
	
	public static final String MEASURE_ATTR_PRIO_WORKORIG = "PriorityGuid";

	public static final String[] MEASURE_PRIO_ATTRS = new String[] { "Guid", "RecordState", "LastChange", 
		MEASURE_ATTR_PRIO_TEXT, MEASURE_ATTR_PRIO_SHORT_TEXT, MEASURE_ATTR_PRIO_SHORT_MONTHS };

    /**
     * One record shape for types, priorities and executors; mSrc records which loader filled it
     * ("measure", "prio" or "comp").
     */
    public static class MeasureData {
    	// Guid of the referenced entry (String, not Integer)
    	public String mID = "";
    	/**
    	 * For types this is the long or the short text, depending on the user setting read in
    	 * initMeasureList.
    	 */
    	public String mTitle = "";
    	public String mCode = "";
    	public String mNotice = "";
    	/**
    	 * Origin tag set by each init method; it is never read in this class.
    	 */
    	public String mSrc = "";
    	/**
    	 * Defaults to true and is not changed here; the removeInactive and getOnlyActiveEntries
    	 * filters keep only entries where it is true.
    	 */
    	public boolean mActive = true;
    }
  
    /** Cache of the measure types for single trees, filled on first use and cleared by resetCacheListe(). */
	private static ArrayList<MeasureData> sMeasureList = null;
	/** Cache of the measure types for tree groups, filled on first use and cleared by resetCacheListe(). */
	private static ArrayList<MeasureData> sMeasureGroupList = null;
	/**
	 * Priorities, in the order of their Code column.
	 */
	private static ArrayList<MeasureData> sMeasurePriorityList = null;
	private static ArrayList<MeasureData> sMeasureExecutorList = null;
	/**
	 * Worker items for getMeasureWorkers; index 0 is always the "no company" placeholder.
	 */
	private static List<CompanyListItem> sMeasureWorkers = null;
	/**
	 * Executor titles, built from sMeasureExecutorList by initExecutorArray.
	 */
	private static String[] sMeasureExecutorArray = null;
	
	 /**
     * Get a single feature specified by feature's id.
     * 
     * @param context   application's context
     * @param fId       feature's id
     * @return          a feature or null
     */
    public static Feature getMeasureById(Context context, String fId) {
        
    	//Query the features which match the filter:
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        QueryData qd = new QueryData();
        qd.setTable(MEASURE_TABLE_VIEW);
        qd.setAttributes(MEASURE_ATTRS_FULL);
        qd.setFilter(NLSearchSupport.Is("Guid", fId));
        // Ordering by Guid makes the chosen row stable if the filter ever matches more than one;
        // only the first is returned.
        qd.setOrderBy("Guid");
        
        FeatureIterator results = featureProvider.queryFeatures(context, qd);

        // A null iterator and an empty result both give null, so callers cannot tell a query
        // failure from a missing Guid.
        if (results == null) { // result broken?
        	return null;
        }
        
        if (!results.hasNext()) { // feature not found?
            return null;
        }
 
        Feature feature =  results.next();
        results.close();

        return feature;
    }
    
	public static void initExecutorList
	( Context context ) {
		// The cache is assigned before querying, so an empty or failed query still leaves a
		// non-null empty list and later calls do not retry until resetCacheListe().
		if ( sMeasureExecutorList != null ) return;
		sMeasureExecutorList = new ArrayList();
		LocalFeatureProvider featureProvider = new LocalFeatureProvider();
		QueryData qd = new QueryData();
        qd.setTable(WORKER_TABLE);
        qd.setAttributes(MEASURE_WORKER_ATTRS);
        // Only rows with RecordState 0 in the current project are loaded; getWorkerListItemList
        // reads the same table without the RecordState condition.
        qd.setFilter(NLSearchSupport.Is("RecordState", 0) + " and " + NLSearchSupport.Is("ProjectGuid", CommonDao.sProjectId));
        qd.setOrderBy(WORKER_ATTR_NAME);
        FeatureIterator results = featureProvider.queryFeatures(context, qd);
        if ( results == null || !results.hasNext() ) return;
        while (results.hasNext()) {
        	Feature feature = results.next();
        	MeasureData newData = new MeasureData();
        	newData.mSrc = "comp";
        	newData.mID = feature.getID();
        	newData.mTitle = feature.getString(WORKER_ATTR_NAME);
        	// Workers have no code, so mCode is the empty string rather than null.
        	newData.mCode = "";
        	sMeasureExecutorList.add(newData);
         }
         results.close();
         return;
	}
	private static void initExecutorArray() {
		// This needs the executor list to be loaded first, which getMeasureExecutorArray ensures;
		// an existing array is kept, so the array keeps reflecting the list it was built from.
		if ( sMeasureExecutorList == null || sMeasureExecutorArray != null ) return;
		sMeasureExecutorArray = new String[sMeasureExecutorList.size()];
		int counter = 0;
		for ( MeasureData dataEntry : sMeasureExecutorList ) {
			// Titles keep the list's order, sorted by name, so an array index maps to the same
			// position in sMeasureExecutorList.
			sMeasureExecutorArray[counter++] = dataEntry.mTitle;
		}
	}
	
	public static void initMeasurePriorityList
	( Context context ) {
		if ( sMeasurePriorityList != null ) return;
		// As with the executors, assigning the empty list first means a failed or empty query is
		// cached as an empty list.
		sMeasurePriorityList = new ArrayList();
		LocalFeatureProvider featureProvider = new LocalFeatureProvider();
		QueryData qd = new QueryData();
        qd.setTable(MEASURE_PRIORITY_TABLE);
        qd.setAttributes(MEASURE_PRIO_ATTRS);
        // Only live rows of the current project are kept; this filter spells out RecordState = 0
        // directly instead of using NLSearchSupport.
        qd.setFilter("RecordState = 0 AND " + NLSearchSupport.Is("ProjectGuid", CommonDao.sProjectId));
        qd.setOrderBy(MEASURE_ATTR_PRIO_SHORT_TEXT);
        FeatureIterator results = featureProvider.queryFeatures(context, qd);

        if (results == null) { // result broken?
        	return;
        }
        
        if (!results.hasNext()) { // feature not found?
          return;
        }

        while (results.hasNext()) {
        	Feature priority = results.next();
        	MeasureData newData = new MeasureData();
        	newData.mID = priority.getID();
        	newData.mSrc = "prio";
        	newData.mTitle = priority.getString(MEASURE_ATTR_PRIO_TEXT);
        	newData.mNotice = priority.getString(MEASURE_ATTR_PRIO_SHORT_TEXT);
        	// The short Code goes into both mNotice and mCode, while the Description becomes the
        	// title.
        	newData.mCode = priority.getString(MEASURE_ATTR_PRIO_SHORT_TEXT);
        	sMeasurePriorityList.add(newData);
        }
        results.close();
        return;
	}

	
	public static void initMeasureList
	( Context context ) {
		if ( sMeasureList != null ) return;
		// Both type caches are created together, and the getters check only sMeasureList, so the
		// group list is always non-null once the single-tree list is.
		sMeasureList = new ArrayList();
		sMeasureGroupList = new ArrayList();
		// Without a project there is nothing to filter by, so the caches stay empty.
		if ( CommonDao.sProjectId == null ) return;
		LocalFeatureProvider featureProvider = new LocalFeatureProvider();
		QueryData qd = new QueryData();
		qd.setTable(MEASURE_TYPES_TABLE);
		qd.setAttributes(MEASURE_TYPE_ATTRS);
		qd.setFilter(NLSearchSupport.Is("RecordState", 0) + " and " + NLSearchSupport.Is("ProjectGuid", CommonDao.sProjectId));
		// Sorts numerically first and then as text; in SQLite a non-numeric code times 1 gives 0,
		// so codes "10", "2" and "A" come out as "A", "2", "10".
		qd.setOrderBy("Code*1, Code");
		FeatureIterator results = featureProvider.queryFeatures(context, qd);
		if (results == null) {
			return;
		}

		if (!results.hasNext()) { // feature not found?
			return;
		}

		while (results.hasNext()) {
			Feature comp = results.next();
			MeasureData newData = new MeasureData();

			newData.mID = comp.getID();
			newData.mSrc = "measure";
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// With the preference on, the long description is the title and the short one goes to
			// mNotice; with it off, the two are swapped.
			if ( sharedPreferences.getBoolean(context.getString(R.string.project_settings_preference_leistungstext_key), false ) ) {
				newData.mTitle = comp.getString(MEASURE_ATTR_MASSNAHME_TEXT);
				newData.mNotice = comp.getString(MEASURE_ATTR_MASSNAHME_SHORT_TEXT);
			} else {
				newData.mTitle = comp.getString(MEASURE_ATTR_MASSNAHME_SHORT_TEXT);
				newData.mNotice = comp.getString(MEASURE_ATTR_MASSNAHME_TEXT);
			}
			newData.mCode = comp.getString(MEASURE_ATTR_MASSNAHME_CODE);

			// The flag must be an Integer; a type with both flags above zero goes into both caches
			// as the same object, so combined lists can contain it twice.
			if( comp.getAttribute(MEASURE_ATTR_MASSNAHME_FOR_TREE_GROUP) != null && ((Integer)comp.getAttribute(MEASURE_ATTR_MASSNAHME_FOR_TREE_GROUP)) > 0 ) {
				sMeasureGroupList.add(newData);
			}
			if( comp.getAttribute(MEASURE_ATTR_MASSNAHME_FOR_TREE) != null && ((Integer)comp.getAttribute(MEASURE_ATTR_MASSNAHME_FOR_TREE)) > 0 ) {
				sMeasureList.add(newData);
			}
		}
		results.close();
		return;
	}

	/**
	 * Clears the type, priority, worker and executor caches so the next getter reloads them from the
	 * database, for example after a project switch or a settings change.
	 */
	public static void resetCacheListe()
	{
		sMeasureList = null;
		sMeasureGroupList = null;
		sMeasureWorkers = null;
		sMeasurePriorityList = null;
		sMeasureExecutorList = null;
		sMeasureExecutorArray = null;
	}
    
	public static List<CompanyListItem> getMeasureWorkers
	( Context context ) {
		// The built list is written back into sMeasureWorkers, so only the first call queries and
		// later calls return the cached list.
		return sMeasureWorkers = getWorkerListItemList(context, sMeasureWorkers, WORKER_TABLE, WORKER_ATTR_NAME + " ASC" ); 
	}
	private static List<CompanyListItem> getWorkerListItemList
	( Context context, List<CompanyListItem> list, String tablename, String orderby ) {
    	// A non-null cached list is returned unchanged; the query below runs only when the list is
    	// null.
    	if ( list != null ) return list;
    	list = new ArrayList();
    	// The placeholder with a null id always comes first, so a selection at index 0 means no
    	// worker or company.
    	CompanyListItem item = new CompanyListItem();
    	item.mId = null;
    	item.mName = context.getResources().getString(R.string.measure_no_company);
    	list.add(item);
    	/** Get all workers of the project in the sqlite database */
		LocalFeatureProvider featureProvider = new LocalFeatureProvider();
		FeatureIterator fit;
		String[] attributes = new String[] { "Guid", WORKER_ATTR_NAME };
		try {
			fit = featureProvider.queryFeatures(
					context, 
					tablename, 
					attributes, 
					NLSearchSupport.Is("ProjectGuid", CommonDao.sProjectId), 
					null, 
					orderby);
			while (fit.hasNext()) {
				Feature type = fit.next();
				item = new CompanyListItem();
				item.mId = type.getID();
				item.mName = type.getString(WORKER_ATTR_NAME);
				list.add(item);
			}
			fit.close();
		}
		catch ( Exception e ) {
		}
		return list;
	}
					

	/** Returns List of MeasureData */
	public static ArrayList<MeasureData> getMeasureTypeList(Context context, Boolean removeInactive) {
		// Null counts as false; false returns the cached list itself, so a caller that changes it
		// changes the cache, while true builds a new list of active entries only.
		Boolean b = removeInactive == null ? false : removeInactive;
		if ( sMeasureList == null ) initMeasureList(context);
		if ( !b ) return sMeasureList;
		ArrayList<MeasureData> resultList = new ArrayList();
		for ( MeasureData mData : sMeasureList ) {
			if ( mData.mActive ) resultList.add(mData);
		}
		return resultList;
	}
	
	/** Returns List of MeasureData */
	public static ArrayList<MeasureData> getMeasureGroupTypeList(Context context, Boolean removeInactive) {
		Boolean b = removeInactive == null ? false : removeInactive;
		// sMeasureList is checked because initMeasureList fills the group cache at the same time.
		if ( sMeasureList == null ) initMeasureList(context);
		if ( !b ) return sMeasureGroupList;
		ArrayList<MeasureData> resultList = new ArrayList();
		for ( MeasureData mData : sMeasureGroupList ) {
			if ( mData.mActive ) resultList.add(mData);
		}
		return resultList;
	}
/**
 * creates a full group list containing all field and group field measures
 * @param context
 * @param removeInactive
 * @return the combined list
 */	
	public static ArrayList<MeasureData> getFullGroupList(Context context, Boolean removeInactive) {
		// A new list is built, so the caches are not changed by addAll; single-tree types come
		// first, then group types, and types in both caches appear twice.
		ArrayList<MeasureData> treeMeasureList = MeasureDao.getMeasureTypeList(context, false);
		ArrayList<MeasureData> treeGroupMeasureList = MeasureDao.getMeasureGroupTypeList(context, null);
		ArrayList<MeasureData> res = new ArrayList<MeasureData>(treeMeasureList);
		res.addAll(treeGroupMeasureList);
		return res;
	}
	public static ArrayList<MeasureData> getFullGroupListWithoutCodes(Context context, Boolean removeInactive, String[] exclude) {
		// Copying both cached lists first keeps the removals below from changing the shared
		// caches.
		ArrayList<MeasureData> treeMeasureList = new ArrayList<MeasureData>(MeasureDao.getMeasureTypeList(context, false));
		ArrayList<MeasureData> treeGroupMeasureList = new ArrayList<MeasureData>(MeasureDao.getMeasureGroupTypeList(context, null));
		// Walking backward lets remove(i) shift only entries already visited; matching ignores
		// case, so exclude {"a1"} removes code "A1", and exclude must not be null.
		for (int i = treeMeasureList.size() - 1; i >= 0; i--)
		{
			for (int u = 0; u < exclude.length; u++)
			{
				if (treeMeasureList.get(i).mCode.equalsIgnoreCase(exclude[u]))
				{
					treeMeasureList.remove(i);
					break;
				}
			}
		}
		
		for (int i = treeGroupMeasureList.size() - 1; i >= 0; i--)
		{
			for (int u = 0; u < exclude.length; u++)
			{
				if (treeGroupMeasureList.get(i).mCode.equalsIgnoreCase(exclude[u]))
				{
					treeGroupMeasureList.remove(i);
					break;
				}
			}
		}
		
		ArrayList<MeasureData> res = new ArrayList<MeasureData>(treeMeasureList);
		res.addAll(treeGroupMeasureList);
		return res;
	}
	/**
	 * creates the base measure list plus the entry with the given id from the other list
	 * @param context
	 * @param baseListIsGroup
	 * @param id
	 * @return the extended list, or the full group list if the id was not found
	 */
	public static ArrayList<MeasureData> getMeasureListPlusOne(Context context, Boolean baseListIsGroup, String id) {
		ArrayList<MeasureData> treeMeasureList;
		// The base list is the group list or the single-tree list, and the id is looked up in the
		// other one.
		if ( baseListIsGroup ) {
			treeMeasureList = MeasureDao.getMeasureGroupTypeList(context, null);
		}
		else {
			treeMeasureList = MeasureDao.getMeasureTypeList(context, null);
		}
		
		ArrayList<MeasureData> treeMeasureListSearch;
		if ( baseListIsGroup ) {
			treeMeasureListSearch = MeasureDao.getMeasureTypeList(context, null);
		}
		else {
			treeMeasureListSearch = MeasureDao.getMeasureGroupTypeList(context, null);
		}
		
		/** search for the element and add */
		MeasureData mData = null;
	    for ( MeasureData mDataSearch : treeMeasureListSearch ) {
	         // The id match here is case-sensitive, while getMeasureMeasureDataByID ignores case.
	         if ( mDataSearch.mID.equals(id) ) {
	        	 mData = mDataSearch;
	        	 break;
	         }
	     }
		
		// If the id is not in the other list, the result falls back to the full combined list
		// instead of the base list.
		if (mData == null)
		{
			return getFullGroupList(context, null);
		}
		
		// A new list is returned: the base entries plus the one found entry at the end, for
		// example the group types followed by single-tree type X.
		ArrayList<MeasureData> res = new ArrayList<MeasureData>(treeMeasureList);
		res.add(mData);
		return res;
	}
	
	/**
	 * Searches both caches, ignoring case and skipping entries without a code; a null code never
	 * matches because equalsIgnoreCase(null) is false.
	 */
	public static boolean doesMeasureCodeExist(Context context, String code) {
		ArrayList<MeasureData> list = getMeasureTypeList(context, null);
		for (int i = 0; i < list.size(); i++) {
			MeasureData item = list.get(i);
			if ( item.mCode != null && item.mCode.equalsIgnoreCase(code)) {
				return true;
			}
		}
		
		ArrayList<MeasureData> list1 = getMeasureGroupTypeList(context, null);
		for (int i = 0; i < list1.size(); i++) {
			MeasureData item = list1.get(i);
			if ( item.mCode != null && item.mCode.equalsIgnoreCase(code)) {
				return true;
			}
		}
		
		return false;
	}

	/** Returns List of SelectionListItems */
	public static ArrayList<SelectionListItem> getMeasureTypeSelectionList
	(Context context, Boolean getOnlyActiveEntries) {
		Boolean b = getOnlyActiveEntries == null ? false : getOnlyActiveEntries;
		// This also fills sMeasureGroupList, which the second loop reads directly.
		if ( sMeasureList == null ) initMeasureList(context);
		ArrayList<SelectionListItem> result = new ArrayList();
		for ( int i = 0; i < sMeasureList.size(); i++ ) {
			MeasureData data = sMeasureList.get(i);
			if ( b && !data.mActive ) continue;
			SelectionListItem item = new SelectionListItem(
					data.mID, null, data.mTitle, data.mCode, true);
			result.add(item);
		}
			// Group types are appended after the single-tree types, so a type flagged for both
			// appears twice in the selection list.
			for ( int i = 0; i < sMeasureGroupList.size(); i++ ) {
				MeasureData data = sMeasureGroupList.get(i);
				if ( b && !data.mActive ) continue;
				SelectionListItem item = new SelectionListItem(
						data.mID, null, data.mTitle, data.mCode, true);
				result.add(item);
		}
		return result;
	}
	
	/** Returns MeasureData according to id */
	public static MeasureData getMeasureMeasureDataByID(Context context, String id) {
		// Single-tree types are searched first, so a type in both caches is found there; ids are
		// compared without regard to case.
		ArrayList<MeasureData> measures = getMeasureTypeList(context, null);
		for (int i = 0; i < measures.size(); i++) {
			MeasureData measure = measures.get(i);
			if ( measure.mID.equalsIgnoreCase(id)) {
				return measure;
			}
		}
		
		measures = getMeasureGroupTypeList(context, null);
		for (int i = 0; i < measures.size(); i++) {
			MeasureData measure = measures.get(i);
			if ( measure.mID.equalsIgnoreCase(id)) {
				return measure;
			}
		}
		return null;
	}
	
	public static ArrayList<MeasureData> getMeasurePriorityList(Context context) {
		// Returns the cached list itself, so changes by the caller affect every later caller.
		if ( sMeasurePriorityList == null ) initMeasurePriorityList(context);
		return sMeasurePriorityList;
	}
	public static ArrayList<MeasureData> getMeasureExecutorList(Context context) {
		if ( sMeasureExecutorList == null ) initExecutorList(context);
		return sMeasureExecutorList;
	}
	public static String[] getMeasureExecutorArray(Context context) {
		// The executor list must exist before the array can be built from it; after
		// resetCacheListe() both are rebuilt on the next call.
		if ( sMeasureExecutorList == null ) initExecutorList(context);
		if ( sMeasureExecutorArray == null ) { initExecutorArray(); }
		return sMeasureExecutorArray;
	}

	/** Returns MeasureData according to id */
	public static MeasureData getPriorityMeasureDataByID(Context context, String id) {
		// Ids are compared without regard to case; null comes back when no priority matches.
		ArrayList<MeasureData> prios = getMeasurePriorityList(context);
		for (int i = 0; i < prios.size(); i++) {
			MeasureData prio = prios.get(i);
			if ( prio.mID.equalsIgnoreCase(id)) {
				return prio;
			}
		}
		return null;
	}
	public static String[] getMeasureWorkersArray(Context context) {
		// The names keep the order of getMeasureWorkers, so index 0 holds the "no company" text
		// and each index maps back to the same CompanyListItem.
		List<CompanyListItem> comp = getMeasureWorkers(context);
		String[] res = new String[comp.size()];
		for ( int i = 0; i < comp.size(); i++ ) {
			res[i] = comp.get(i).mName;
		}
		return res;
	}
	
}// end class MeasureDao
