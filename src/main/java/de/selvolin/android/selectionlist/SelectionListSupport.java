/*
 * Keeps a static cache of selection lists keyed by full table name and looks up display values in
 * it. Nothing in this class puts entries into the map, and an unknown table yields null. It also
 * builds a spinner adapter with hint support and sorts items by value.
 */
package de.selvolin.android.selectionlist;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.selvolin.android.util.TableHelper;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectionListSupport {
	private static final Map<String, List<SelectionListItem>> cache = new HashMap<String, List<SelectionListItem>>();

	public static final String HINT_ID = null;
	public static final String EMPTY_ID = null;

	/**
	 * Orders items by value with a Collator for the default locale. The Collator is obtained once,
	 * when the class initializes, so a later locale change does not alter the ordering.
	 */
	public static final Comparator<SelectionListItem> VALUE_COMPARATOR = new Comparator<SelectionListItem>() {
		// compares the values with the collator of the default locale
		private final Collator sCollator = Collator.getInstance();

		@Override
		public int compare(SelectionListItem object1, SelectionListItem object2) {
			return sCollator.compare(object1.getValue(), object2.getValue());
		}
	};

	private SelectionListSupport() {
		// no instances of factory
	}

	private static ArrayAdapter<SelectionListItem> createAdapter(Context c,
	    Spinner spinner, boolean hasHint, int unselectedTextViewResourceId) {
		// Uses the same layout for the closed spinner and its drop-down rows. With hasHint set,
		// the adapter leaves the last item out of its count.
		ArrayAdapter<SelectionListItem> adapter = new SelectionListAdapter(c,
		    hasHint, unselectedTextViewResourceId);
		// given view id below intentionally is the same as given when creating...
		adapter.setDropDownViewResource(unselectedTextViewResourceId);
		return adapter;
	}

	public static List<SelectionListItem> get(final Context context, 
			String appId, String namespace, String table) {
		// Resolves the full table name through TableHelper, so this overload and get(String) share
		// one cache key.
		String fullTablename = TableHelper.getFullTablename(context, appId, namespace, table);
		return get(fullTablename);
	}
	
	public static List<SelectionListItem> get(String fullTablename) {
		return cache.get(fullTablename);
	}
	
	public static String getValue(String fullTablename, Integer id) {
		
		if (id == null) {
			return null;
		}
		List<SelectionListItem> listItems = get(fullTablename);
		if (listItems == null) {
			return null;
		}
		for (SelectionListItem item : listItems) {
			// Compares the String guid to the id's string form; null guids never match.
			if (id.toString().equals(item.getGuid())) {
				return item.getValue();
			}
		}
		return null;
	}
}
