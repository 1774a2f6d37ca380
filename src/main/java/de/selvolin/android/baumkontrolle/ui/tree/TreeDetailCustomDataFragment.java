/*
 * Shows the user-defined data fields for the current tree and saves their edited values.
 * onCreateView fetches the fields for the tree's ID and Type and adds one view per field to the
 * item container. doExternalSave walks the container's rows and reads the InstantAutoComplete in
 * each row. It finds the matching field through the view's tag, then inserts or updates the value
 * on a background thread.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.customdatafields.CustomDataField;
import de.selvolin.android.baumkontrolle.dao.customdatafields.CustomDataFieldDao;
import de.selvolin.android.baumkontrolle.ui.widget.InstantAutoComplete;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TreeDetailCustomDataFragment extends TreeFragment {


	/**
	 * Filled in onCreateView; getCustomFieldByUDFSettingsId and doExternalSave depend on it being
	 * loaded first.
	 */
	ArrayList<CustomDataField> m_customFields;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_tree_detail_customdata_page, container, false);

		LinearLayout ll = (LinearLayout) mRootView
				.findViewById(R.id.fragment_tree_detail_customdata_itemcontainer);
		// Get Custom fields
		m_customFields = CustomDataFieldDao.getCustomDataFields(getContext(),
				mTreeFeature.getID(),mTreeFeature.getInteger("Type"));
		// If the container or the field list is missing, the page stays empty and nothing is
		// added.
		if(ll!=null && m_customFields!=null){
			for( int i = 0 ; i<m_customFields.size() ; i++){
				View newView = m_customFields.get(i)
						.getViewByType(getContext(),
										m_customFields.get(i).mValue,
										m_customFields.get(i).mLabel);
				ll.addView(newView);
			}
		}
		
		return mRootView;
	}
	
	/**
	 * Linear, case-insensitive search on mSettingsId that returns the first match or null.
	 * m_customFields must be non-null.
	 */
	CustomDataField getCustomFieldByUDFSettingsId(String settingsid){
		for( int i = 0 ; i<m_customFields.size() ; i++){
			if(m_customFields.get(i).mSettingsId.equalsIgnoreCase(settingsid)){
				return m_customFields.get(i);
			}
		}
		return null;
	}

	@Override
	public void doExternalSave() {
		LinearLayout lp = (LinearLayout) mRootView.findViewById(R.id.fragment_tree_detail_customdata_itemcontainer);
		if (lp==null)
			return;
		// Only LinearLayout rows whose child at index 1 is an InstantAutoComplete count as fields;
		// every other child is skipped.
		for (int i = 0; i < lp.getChildCount(); i++) {
			View ll = lp.getChildAt(i);
			if (ll instanceof LinearLayout)
			{
				View v = ((LinearLayout) ll).getChildAt(1);
				if (v==null || !(v instanceof InstantAutoComplete))
					continue;
				// The tag on the input view holds the field's settings id, which links the row
				// back to its CustomDataField.
				String settingsGuid=v.getTag().toString();
				InstantAutoComplete ia = (InstantAutoComplete)v;
				// Surrounding spaces are trimmed before saving, so " 12 " is saved as "12".
				String val = ia.getText().toString().trim();
				
				final CustomDataField cf = getCustomFieldByUDFSettingsId(settingsGuid);
				if(cf!=null){
					final int mode=cf.mDataFieldType;
					Context ctx = getContext();
					// Each matching field gets its own single-thread executor, so the database
					// write runs off the UI thread.
					ExecutorService executor = Executors.newSingleThreadExecutor();

					// Save custom datafield
					executor.execute(() -> {
						// Insert/Update new value entry
						if (TextUtils.isEmpty(cf.mDataId)) {
							// The field has no data id yet, so a new value row is inserted for
							// this tree.
							CustomDataFieldDao.insertNewCDFDataValue(ctx,
									cf,
									val,mode,mTreeFeature.getID());
						} else {
							// The field already has a data row, so it is updated and the updated
							// count is logged.
							int updated = CustomDataFieldDao.updateCDFDataValue(ctx, cf, val,mode);
							Log.d("Tag", "updated: " + updated);
						}
					});
				}
			}
		}

	}
}
