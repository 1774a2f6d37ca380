package de.selvolin.android.selectionlist;

import android.content.AsyncTaskLoader;
import android.content.Context;

import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the entries of one local table as selection items in the background and keeps the last
 * result for redelivery.
 */
public class SelectionListLoader extends AsyncTaskLoader<List<SelectionListItem>> {

	public static final String SELECTION_ATTR_VALUE = "Description";
	public static final String SELECTION_ATTR_SHORT_VALUE = "Code";
	public static final String ATTR_ACTIVE = "active";
	public static final String ATTR_EXTERNAL_ID = "external_id";

	/**
	 * Attribute set used when external ids are not read; ATTRS_EXTID is used otherwise.
	 */
	private static final String[] ATTRIBUTES = new String[] { SELECTION_ATTR_VALUE,
	    ATTR_ACTIVE };
  public static final String[] ATTRS_EXTID = new String[] {SELECTION_ATTR_VALUE,SELECTION_ATTR_SHORT_VALUE,
    ATTR_EXTERNAL_ID, ATTR_ACTIVE };
	private static final String[] ATTRS_EXTID_ONLY = new String[] {ATTR_EXTERNAL_ID};

	private final String namespace;
	private final String table;
	private final boolean useExternalId;
  private final boolean orderByValue;

	public SelectionListLoader(Context context, String appId,
	    String namespace, String table) {
	  this(context,appId,namespace,table,false,true);
  }
	
	public SelectionListLoader(Context context, String appId, String namespace,
	    String table, boolean readExternalId, boolean orderByValue) {
		super(context);
		this.namespace = namespace;
		this.table = table;
		this.useExternalId = readExternalId;
		this.orderByValue = orderByValue;
	}

	/**
	 * Only a numeric active value of exactly 1 counts as active; a missing attribute means
	 * inactive.
	 */
	public static boolean isActive(Feature f) {
    Number activeFlag = (Number) f.getAttribute(ATTR_ACTIVE);
		return activeFlag != null && activeFlag.intValue() == 1;
	}

	private String error = null;
	
	@Override
	public List<SelectionListItem> loadInBackground() {
		List<SelectionListItem> result;
		// Cleared first so getError() reflects only the latest load.
		error = null;
		LocalFeatureProvider featureProvider = new LocalFeatureProvider();
		try {
			FeatureIterator fit = featureProvider.queryFeatures(getContext(), table,
		      useExternalId ? ATTRS_EXTID : ATTRIBUTES, null, orderByValue ? SELECTION_ATTR_VALUE : null);
			result = new ArrayList<SelectionListItem>();
			while (fit.hasNext()) {
				Feature f = fit.next();
				Object value;
		    // The value picked here is passed to the item as guid.
		    if (useExternalId) {
          value = f.getAttribute(ATTR_EXTERNAL_ID);
        } else {
          value = f.getID();
        }
		    String guid = value == null ? null : value.toString();
		    String code = useExternalId ? f.getString(SELECTION_ATTR_SHORT_VALUE) : f.getCode();
				SelectionListItem featureValue = new SelectionListItem(guid, code,
				    f.getString(SELECTION_ATTR_VALUE), isActive(f));
				result.add(featureValue);
			}
		} catch (Exception e) {
			result = new ArrayList<SelectionListItem>(0);
			String errormsg = "could not retrieve selection list for " + namespace + " " + table + " - using external id " +
			    this.useExternalId + ": " + e.getMessage();
			if (e.getCause() != null) {
			  errormsg = errormsg + " - cause: " + e.getCause();
			}
			this.error = errormsg;
		}
		return result;
	}
	
	/**
	 * Returns the feature ids whose external_id matches id; a null id selects rows where
	 * external_id is null.
	 */
	public List<Integer> retrieveIds(Integer id) {
	  List<Integer> result;
	  error = null;
	  LocalFeatureProvider featureProvider = new LocalFeatureProvider();
	  // With id 7 the filter reads "external_id = 7".
	  String filter = ATTR_EXTERNAL_ID + " = " + id;
	  if (id == null) {
	    filter = ATTR_EXTERNAL_ID + " is null";
	  }
	  try {
	    FeatureIterator fit = featureProvider.queryFeatures(getContext(), 
	        table, ATTRS_EXTID_ONLY, filter, null);
	    result = new ArrayList<Integer>();
	    while (fit.hasNext()) {
        Feature f = fit.next();
        // Ids that are null or not parsable as integers are skipped rather than failing the query.
        Object idRawValue = f.getID();
        if (idRawValue == null) {
          continue;
        }
        Integer idRaw;
        if (idRawValue instanceof Integer) {
          idRaw = (Integer) idRawValue;
        } else {
          try {
            idRaw = Integer.valueOf(idRawValue.toString()); // TODO maybe slow?
          } catch (NumberFormatException e) { 
            // does not seem to be an id.
            continue;
          }
        }
        result.add(idRaw);
      }
	  } catch (Exception e) {
      result = new ArrayList<Integer>(0);
      String errormsg = "could not retrieve selection list for " + namespace + " " + table + " - filter " +
          filter + ": " +e.getMessage();
      if (e.getCause() != null) {
      	errormsg = errormsg + " - cause: " + e.getCause();
      }
      this.error = errormsg;
    }
	  return result;	  
	}

	private List<SelectionListItem> items;

	/**
	 * Starts an asynchronous load of the selection list data. When the result is
	 * ready the callbacks will be called on the UI thread. If a previous load
	 * has been completed and is still valid the result may be passed to the
	 * callbacks immediately.
	 * 
	 * Must be called from the UI thread
	 */
	@Override
	protected void onStartLoading() {
		// A cached result is delivered at once; a new load starts only when nothing is cached.
		if (items != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(items);
		}

		if (items == null) {
			// If the current data is null... then we should make it
			// non-null! :)
			forceLoad();
		}
	}

	// Runs on the UI thread
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	// Runs on the UI thread
	@Override
	public void onCanceled(List<SelectionListItem> list) {
		super.onCanceled(list);
		// At this point we can release the resources associated with 'data'
		// if needed.
		onReleaseResources(list);
	}

	/* Runs on the UI thread */
	@Override
	public void deliverResult(List<SelectionListItem> list) {
		// Resources are released when reset, but the list is still stored below.
		if (isReset()) {
			// An async query came in while the loader is stopped. We
			// don't need the result.
			if (list != null) {
				onReleaseResources(list);
			}
		}
		// oldList refers to the same list as the incoming one, so that list is also passed to
		// onReleaseResources.
		List<SelectionListItem> oldList = list;
		items = list;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(list);
		}

		// At this point we can release the resources associated with
		// 'oldList' if needed.
		if (oldList != null) {
			onReleaseResources(oldList);
		}
	}

	// Runs on UI Thread
	@Override
	protected void onReset() {
		// Ensure the loader is stopped
		super.onReset();

		// Stops and cancels any running load before the cached result is dropped.
		onStopLoading();

		// reset result of background stuff
		if (items != null) {
			onReleaseResources(items);
			items = null;
		}
		// reset last error
		this.error = null;
	}

	/**
	 * Hook for subclasses; does nothing here.
	 */
	protected void onReleaseResources(List<SelectionListItem> list) {
		// nothing to do for the moment
	}

	public String getError() {
		return error;
	}
}
